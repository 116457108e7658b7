/*
 * Runs setoffSelf on the orders and forecasts of set 1 from records.sql, grouped by material, with
 * setoff order 41. It then passes the second map of its result to CreateRemainOrder and checks the
 * report of set 1 row by row.
 */
package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;
import org.junit.jupiter.api.Test;

class SetoffSelfTest {

    @Test
    void ordersConsumeForecastsInTheirWindowAndLeaveRemainderRows() {
        SetoffRows.load("records.sql");
        FNSetoffByMatidV2 service = new FNSetoffByMatidV2();
        SetOffDimInfo dims = SetoffRows.dims("materiel");
        DynamicObjectCollection orders = SetoffRows.requests(1);
        Map<String, List<NDBInfo>> forecasts = SetoffRows.dataBag(SetoffRows.providers(1), dims);

        List<Map<Long, BigDecimal>> used = service.setoffSelf(orders, forecasts,
                BusinessDataServiceHelper.loadSingle(41L, "mds_setofforder"), new HashMap<>(), dims, 31L);
        service.CreateRemainOrder(orders, used.get(1), forecasts, new HashMap<>(), dims, 31L);

        // Order 51 took 6 from plan 61 and 4 from plan 62 (the A rows below), so 6 + 4 = 10;
        // compareTo ignores scale.
        assertEquals(0, new BigDecimal(10).compareTo(used.get(1).get(51L)));
        // The fields in each line follow the names given to lines, not the select order, so
        // salremainqty is read but never shown.
        assertEquals(List.of(
                        "A 61 51 6 0 0 0 1",
                        "A 62 51 4 4 4 4 1",
                        "C 0 51 0 0 0 0 1",
                        "C 0 52 0 5 0 0 0"),
                SetoffRows.lines(SetoffRows.report(1, "setofftype,planid,reqbillid,setoffqty,remainqty,hwremainqty,salremainqty,isqtysetoff,execqty"),
                        "setofftype", "planid", "reqbillid", "setoffqty", "remainqty", "hwremainqty", "execqty", "isqtysetoff"));
    }
}
