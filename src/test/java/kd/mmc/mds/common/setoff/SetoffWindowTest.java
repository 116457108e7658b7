package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;
import org.junit.jupiter.api.Test;

/**
 * Which forecasts an order consumes, and in what order: the date window of the setoff order
 * (time type and release type) and the dimension keys with null-match variants.
 */
class SetoffWindowTest {

    private static final Date TODAY = SetOffCommonUtil.formatDate(new Date());

    /** Forecast ids 1..n at the given dates, all of material 1; the ids the order took, in order. */
    private static List<Long> consumed(String qtype, long aheads, long tails, String ordertype, Date orderDate, Date... forecasts) {
        SetoffRows.load("records.sql");
        DB.execute(DBRoute.basedata, "INSERT INTO T_MDS_SETOFFORDER (FID, FQTYPE, FAHEADS, FTAILS, FORDERTYPE) VALUES (42, ?, ?, ?, ?)",
                new Object[] {qtype, aheads, tails, ordertype});
        DB.execute(DBRoute.basedata, "INSERT INTO T_MDS_REQUESTRECORD (FID, FSETID, FMATERIEL, FQTY, FRECORDDATE) VALUES (90, 3, 1, 1000, ?)",
                new Object[] {orderDate});
        for (int i = 0; i < forecasts.length; i++) {
            DB.execute(DBRoute.basedata, "INSERT INTO T_MDS_PROVIDERRECORD (FID, FSETID, FMATERIEL, FQTY, FRECORDDATE) VALUES (?, 3, 1, 1, ?)",
                    new Object[] {i + 1, forecasts[i]});
        }
        return takenBy(SetoffRows.dims("materiel"), BusinessDataServiceHelper.loadSingle(42L, "mds_setofforder"));
    }

    private static List<Long> takenBy(SetOffDimInfo dims, DynamicObject setoffOrder) {
        new FNSetoffByMatidV2().setoffSelf(SetoffRows.requests(3), SetoffRows.dataBag(SetoffRows.providers(3), dims),
                setoffOrder, new HashMap<>(), dims, 31L);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : SetoffRows.report(3, "planid")) {
            ids.add(row.getLong("planid"));
        }
        return ids;
    }

    private static Date day(Date from, int days) {
        return SetOffCommonUtil.cutDate(from, days);
    }

    @Test
    void dayWindowOrdersTheForecastsByReleaseType() {
        Date[] forecasts = {day(TODAY, -1), day(TODAY, 1), day(TODAY, 2), day(TODAY, 3), day(TODAY, 4), day(TODAY, 6)};
        Date order = day(TODAY, 3);
        // balanced: the order's day, up to the window end, then back towards today
        assertEquals(List.of(4L, 5L, 3L, 2L), consumed("B", 2, 2, "A", order, forecasts));
        // the order's day, back towards today, then the rest of the window
        assertEquals(List.of(4L, 3L, 2L, 5L), consumed("B", 2, 2, "B", order, forecasts));
        // ahead: nothing later than the order's day
        assertEquals(List.of(4L, 3L, 2L), consumed("B", 2, 2, "C", order, forecasts));
        // delayed: nothing before the order's day
        assertEquals(List.of(4L, 5L), consumed("B", 2, 2, "D", order, forecasts));
        // pull: earlier days first, then the order's day onwards
        assertEquals(List.of(3L, 2L, 4L, 5L), consumed("B", 2, 2, "E", order, forecasts));
        assertEquals(List.of(3L, 2L), consumed("B", 2, 2, "F", order, forecasts));
    }

    @Test
    void weekWindowTakesTheOrdersWeekFirstAndWholeWeeksAfter() {
        Date monday = SetOffCommonUtil.getDateWeekMonday(TODAY, 2);
        // this week, next week, the order's week (twice), the week after, and one beyond the window
        Date[] forecasts = {day(monday, 2), day(monday, 9), day(monday, 15), day(monday, 18), day(monday, 22), day(monday, 30)};
        assertEquals(List.of(3L, 4L, 2L, 5L), consumed("A", 1, 1, "B", day(monday, 16), forecasts));
    }

    @Test
    void monthWindowTakesTheOrdersWholeMonthFirstAndReachesAMonthEitherSide() {
        // the order's month starts in two months; the window is a month either side of that day
        Date orderMonth = SetOffCommonUtil.calculateEndDate(SetOffCommonUtil.getStarDate(TODAY, "C"), "C", 2);
        Date fourBefore = SetOffCommonUtil.calculateEndDate(orderMonth, "C", -4);
        Date fourAfter = SetOffCommonUtil.calculateEndDate(orderMonth, "C", 4);
        Date order = day(orderMonth, 10);
        // balanced: the order's month, then on to the window end, then back before the month
        assertEquals(List.of(3L, 4L, 2L), consumed("C", 1, 1, "A", order,
                fourBefore, day(orderMonth, -20), day(orderMonth, 10), day(orderMonth, 28), fourAfter));
        // ahead: from the window start up to the order's month
        assertEquals(List.of(3L, 2L), consumed("C", 1, 1, "C", order, fourBefore, day(orderMonth, -20), day(orderMonth, 10)));
        // delayed: from the order's month to the window end
        assertEquals(List.of(1L, 2L), consumed("C", 1, 1, "D", order, day(orderMonth, 10), day(orderMonth, 28), fourAfter));
    }

    @Test
    void nullMatchDimensionsAlsoMatchForecastsWithoutThem() {
        SetoffRows.load("records.sql");
        Date date = day(TODAY, 3);
        DB.execute(DBRoute.basedata, "INSERT INTO T_MDS_REQUESTRECORD (FID, FSETID, FMATERIEL, FQTY, FRECORDDATE, FPROJECT, FAUXPROPERTY, FCONFIGID) "
                + "VALUES (90, 3, 1, 1000, ?, 5, 9, 4)", new Object[] {date});
        long[][] forecasts = {{5, 9, 4}, {6, 9, 4}, {0, 0, 0}, {5, 0, 0}, {0, 9, 4}};
        for (int i = 0; i < forecasts.length; i++) {
            DB.execute(DBRoute.basedata, "INSERT INTO T_MDS_PROVIDERRECORD (FID, FSETID, FMATERIEL, FQTY, FRECORDDATE, FPROJECT, FAUXPROPERTY, FCONFIGID) "
                    + "VALUES (?, 3, 1, 1, ?, ?, ?, ?)", new Object[] {i + 1, date, forecasts[i][0], forecasts[i][1], forecasts[i][2]});
        }
        // exact key, one dimension blank, only one dimension kept, all blank; never another project
        assertEquals(List.of(1L, 5L, 4L, 3L),
                takenBy(SetoffRows.dims("materiel", "?project", "?auxproperty", "?configid"), null));
    }
}
