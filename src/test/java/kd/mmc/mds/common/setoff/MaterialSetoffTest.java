package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.jupiter.api.Test;

/** The material setoff of one setting, from the source bills to the report rows. */
class MaterialSetoffTest {

    private static final String[] REPORT = {"setofftype", "materialid", "billentryid", "planentryid", "setoffqty", "remainqty"};

    /** Runs the setting over the materials; its report rows, one line each, sorted. */
    static List<String> run(long setting, Long... materials) {
        SetoffRows.load("material-setoff.sql");
        new FNSetoffByMatidV2().setOffByMatidlst2(BusinessDataServiceHelper.loadSingle(setting, "mds_setoffsetting"),
                BusinessDataServiceHelper.loadSingle(41L, "mds_setofforder"), 1L, 31L, List.of(materials), null, null, new HashMap<>());
        return SetoffRows.sorted(SetoffRows.report(setting, String.join(",", REPORT)), REPORT);
    }

    @Test
    void classicSetoffConsumesOwnFamilyAndPlanMaterialsAndLeavesRemainders() {
        assertEquals(SetoffRows.sorted(
                // the pump's orders take both pump forecasts in their windows
                "A 1 1001 2001 6 0", "A 1 1001 2002 4 4", "A 1 1101 2002 1 3",
                // the valve (demand offset C) takes its plan material, the motor its family material
                "A 3 1002 2003 4 6", "A 5 1003 2004 5 0",
                // every order leaves a C row, the gear (offset A) with its whole quantity
                "C 1 1001 0 0 0", "C 1 1101 0 0 0", "C 2 1002 0 0 0", "C 4 1003 0 0 0", "C 6 1004 0 0 3",
                // every forecast leaves a D row with what is left
                "D 1 0 2001 0 0", "D 1 0 2002 0 3", "D 3 0 2003 0 6", "D 5 0 2004 0 0", "D 6 0 2005 0 2"),
                run(201L, 1L, 2L, 3L, 4L, 5L, 6L));
        // the order's priority, a custom field set column, reaches its rows
        assertEquals(List.of("high", "high", "high"), SetoffRows.lines(QueryServiceHelper.query("mds_fnreport", "custprio",
                new QFilter("billentryid", "=", 1001L).toArray()), "custprio"));
    }

    @Test
    void newCalculationByMaterialSplitsProductModelForecasts() {
        assertEquals(SetoffRows.sorted(
                "A 7 1005 2007 2 0", "A 7 1005 2006 4 8",
                "C 7 1005 0 0 0",
                // the fan forecast of 20 is split 12 / 8 into Fan S and Fan L
                "D 7 0 2007 0 0", "D 7 0 2006 0 8", "D 8 0 2006 0 8"),
                run(202L, 7L, 8L));
        // the split rows carry their own material's unit: Fan S in pieces, Fan L in sets
        assertEquals(SetoffRows.sorted("7 2006 7", "7 2006 7", "8 2006 8"),
                SetoffRows.sorted(QueryServiceHelper.query("mds_fnreport", "materialid,planentryid,unitid",
                        new QFilter("planentryid", "=", 2006L).toArray()), "materialid", "planentryid", "unitid"));
    }

    @Test
    void newCalculationByProductModelMeetsTheRestWithModelForecasts() {
        assertEquals(SetoffRows.sorted(
                // the model forecast has no material of its own
                "A 7 1005 2007 2 0", "A 0 1005 2006 4 16",
                "C 7 1005 0 0 0",
                "D 7 0 2007 0 0", "D 0 0 2006 0 16"),
                run(203L, 7L, 8L));
    }
}
