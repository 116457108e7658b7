/*
 * Checks how FNSetOffList rows are filled from records. setSetOffValue copies the order side and
 * the forecast side of a request and a provider record, or only one side when the other is null.
 * setSetOffValueByFnReportOrderData fills a component row from a C report row, a D report row and
 * a child MatinvInfo, on top of the row that setSetOffValueByFnReport built from the forecast.
 * Every test loads records.sql and reads the records of setting 1.
 */
package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import org.junit.jupiter.api.Test;

class ReportRowTest {

    @Test
    void setoffRowTakesTheOrderThenTheForecastOverTheOrder() {
        SetoffRows.load("records.sql");
        FNSetoffByMatidV2 service = new FNSetoffByMatidV2();
        // requests and providers sort by recorddate, so get(0) is the earliest record on each
        // side.
        DynamicObject order = SetoffRows.requests(1).get(0);
        DynamicObject forecast = SetoffRows.providers(1).get(0);

        FNSetOffList row = service.setSetOffValue(order, forecast, false);

        // The order-side values come from entry 501 of bill 51 in org 100. The forecast-side
        // values come from entry 601 of plan 61 in org 200. The row's own org is the order's org,
        // 100.
        assertEquals(501L, row.getForderentryid());
        assertEquals(51L, row.getFreqbillid());
        assertEquals(100L, row.getFreqorg());
        assertEquals("sal_order", row.getFreqbill());
        assertEquals(order.getDate("recorddate"), row.getFokdate());
        assertEquals("FC-1", row.getForderno());
        assertEquals(forecast.getDate("recorddate"), row.getFfordate());
        assertEquals(61L, row.getFplanid());
        assertEquals(601L, row.getFplanentryid());
        assertEquals(3L, row.getFsetoffverid());
        assertEquals(200L, row.getFproorg());
        assertEquals("pln_forecast", row.getFprobill());
        assertEquals(7L, row.getFunitid());
        assertEquals(100L, row.getForgid());
    }

    @Test
    void remainderRowOfAForecastHasNoOrderSide() {
        SetoffRows.load("records.sql");
        FNSetoffByMatidV2 service = new FNSetoffByMatidV2();

        // With no order side, the order entry is 0, the demand offset is empty and the order date
        // is null, while the source material still comes from the forecast.
        FNSetOffList row = service.setSetOffValue(null, SetoffRows.providers(1).get(0), false);

        assertEquals(1L, row.getFsrcmaterialid());
        assertEquals(0L, row.getForderentryid());
        assertEquals("", row.getFdemandoffset());
        assertNull(row.getFokdate());
        // With an order but no forecast, and true as the third argument, the material id stays 0.
        assertEquals(0L, service.setSetOffValue(SetoffRows.requests(1).get(0), null, true).getFmaterialid());
    }

    @Test
    void componentRowTakesTheReportRowsAndTheChildValuesOfItsSide() {
        SetoffRows.load("records.sql");
        FNSetoffByMatidV2 service = new FNSetoffByMatidV2();
        // The C row of setting 2 supplies only the bill number, row number, bill type and order
        // remainder.
        DynamicObject order = QueryServiceHelper.query("mds_fnreport", "billno,rowno,billtype,orderremainqty",
                new QFilter("setofftype", "=", "C").and(new QFilter("setid", "=", 2L)).toArray()).get(0);
        // The D row is read under the provider record aliases, here with promanufactureid as
        // manufactureid, so the component row can take its supply values from it.
        DynamicObject forecast = QueryServiceHelper.query("mds_fnreport", "materialid materiel,id,fordate recorddate,"
                + "proorg org,forecastqty,hwremainqty qty,planentryid planbackid,demandoffproset settype,probill billtag,"
                + "promanufactureid manufactureid,proconfigid,proproject,proplanscope,proauxproperty,planid,setoffverid,"
                + "setid,toolid,toolid.createorg,unitid", new QFilter("setofftype", "=", "D").toArray()).get(0);
        // The child carries two different project ids so the test can tell which one each row type
        // picks.
        MatinvInfo child = new MatinvInfo();
        child.setFprojectid(15L);
        child.setFproprojectid(25L);

        FNSetOffList row = service.setSetOffValueByFnReportOrderData(order, forecast, child,
                service.setSetOffValueByFnReport(forecast, false), "R");

        // Material, plan, orgs, unit, offset, manufacture id, config and product project come from
        // the forecast row. Bill number, bill type and the remainder of 3 come from the C row.
        assertEquals(3L, row.getFmaterialid());
        assertEquals(61L, row.getFplanid());
        assertEquals(601L, row.getFplanentryid());
        assertEquals(200L, row.getFproorg());
        assertEquals(9L, row.getFunitid());
        assertEquals(100L, row.getForgid());
        assertEquals("D", row.getFdemandoffproset());
        assertEquals(11L, row.getFpromanufactureid());
        assertEquals("SO-1", row.getForderno());
        assertEquals(9L, row.getFbilltype());
        assertEquals(0, new BigDecimal(3).compareTo(row.getForderremainqty()));
        assertEquals(4L, row.getFproconfigid());
        assertEquals(5L, row.getFproprojectid());
        // With row type "R" the project comes from the child's project id, 15. With "P", in the
        // last check, it comes from the child's product project id, 25.
        assertEquals(15L, row.getFprojectid());
        assertEquals(25L, service.setSetOffValueByFnReportOrderData(order, forecast, child, new FNSetOffList(), "P").getFprojectid());
    }
}
