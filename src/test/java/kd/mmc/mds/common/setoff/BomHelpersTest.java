/*
 * Checks three helpers of FNSetoffByMatidV2 that the BOM setoff uses. setPlanscope fills plan
 * scope ids on MatinvInfo items and records them in a cache the caller supplies. getMatAheadDay
 * reads a lead time from plan info rows keyed by master id and org. subOneDay steps a date back to
 * the start of the previous day. The first two tests load bom-setoff.sql first, so they start from
 * the same data.
 */
package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import org.junit.jupiter.api.Test;

class BomHelpersTest {

    /**
     * Builds a component item with only the material, BOM supply org and BOM warehouse set; every
     * other field keeps MatinvInfo's defaults.
     */
    private static MatinvInfo item(long matid, long supplyorg, long warehouse) {
        MatinvInfo item = new MatinvInfo();
        item.setMatid(matid);
        item.setBomsupplyorg(supplyorg);
        item.setBomwarehouse(warehouse);
        return item;
    }

    @Test
    void planScopeOfTheSupplyOrgAndWarehouseElseOfTheOrg() {
        SetoffRows.load("bom-setoff.sql");
        MatinvInfo supplied = item(2L, 300L, 7L);
        MatinvInfo otherWarehouse = item(3L, 300L, 8L);
        MatinvInfo own = item(4L, 0L, 0L);
        Map<String, Long> cache = new HashMap<>();

        // Item 2, with supply org 300 and warehouse 7, gets scope 402 in both fields. Item 3 at
        // warehouse 8 and item 4 with zeros fall back to 401, the scope of org 100. The cache
        // entry checked is the hit for material 2, under the key "2;;100".
        new FNSetoffByMatidV2().setPlanscope(List.of(supplied, otherWarehouse, own), 100L, cache);

        assertEquals(402L, supplied.getFplanscopeid());
        assertEquals(402L, supplied.getFproplanscopeid());
        assertEquals(401L, otherWarehouse.getFplanscopeid());
        assertEquals(401L, own.getFplanscopeid());
        assertEquals(402L, cache.get("2;;100"));
    }

    @Test
    void aheadDaysAreTheFixedLeadTimeOfTypeA() {
        SetoffRows.load("bom-setoff.sql");
        Map<String, DynamicObject> planinfo = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialplaninfo", "masterid,createorg,leadtimetype,fixedleadtime", new QFilter[0])) {
            // Keys each row as "masterid;;createorg", the shape the cache key in the first test
            // has, so the call for material 2 in org 100 looks up "2;;100".
            planinfo.put(row.getLong("masterid") + ";;" + row.getLong("createorg"), row);
        }
        FNSetoffByMatidV2 service = new FNSetoffByMatidV2();

        // Material 2 gives its fixed lead time of 2, and materials 6 and 4 give 0.
        assertEquals(2, service.getMatAheadDay(planinfo, 100L, 2L));
        assertEquals(0, service.getMatAheadDay(planinfo, 100L, 6L));
        assertEquals(0, service.getMatAheadDay(planinfo, 100L, 4L));
    }

    @Test
    void subOneDayGivesTheStartOfThePreviousDay() {
        Calendar cal = Calendar.getInstance();
        // A mid-afternoon time on the first of a month in a non-leap year must become the last day
        // of the previous month at midnight, so the test checks both the day shift across the
        // month end and the clearing of the time.
        cal.set(2026, Calendar.MARCH, 1, 15, 30, 0);
        Calendar expected = Calendar.getInstance();
        expected.setTime(new FNSetoffByMatidV2().subOneDay(cal.getTime()));
        assertEquals(List.of(2026, Calendar.FEBRUARY, 28, 0, 0), List.of(expected.get(Calendar.YEAR), expected.get(Calendar.MONTH),
                expected.get(Calendar.DAY_OF_MONTH), expected.get(Calendar.HOUR_OF_DAY), expected.get(Calendar.MINUTE)));
    }
}
