/*
 * Runs the whole setoff on example.sql through three entry points: setOff with a log,
 * setOffByOntool2 with a tool, and setOffByOneSet2 with one setting. Each test checks the log
 * status, progress and step rows, and the counts of report, backup and record rows. Tool 31 runs
 * the settings Daily (201) and Weekly (202), whose step names toolSteps rebuilds. Several tests
 * first change settings, logs or bills with SQL to reach the refusal, claim, stop, rerun, batch
 * and failure paths.
 */
package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.setoff.fntask.FNTask;
import org.junit.jupiter.api.Test;

/** Runs of a setoff log, a tool and a setting on the example data, as the platform starts them. */
class SetoffRunTest {

    /**
     * The four step rows each setting adds to its log, in this order, between its start and end
     * rows.
     */
    private static final List<String> SETTING_STEPS = List.of("获取物料数据。", "反冲减。", "数据冲减。", "保存日志。");

    private static DynamicObject log(long id) {
        // Loads a fresh copy on every call, so assertions see what the service stored, not an
        // earlier object.
        return BusinessDataServiceHelper.loadSingle(id, "mds_setofflog");
    }

    private static DynamicObject tool() {
        return BusinessDataServiceHelper.loadSingle(31L, "mds_setofftool");
    }

    private static void exec(String sql) {
        DB.execute(DBRoute.basedata, sql, new Object[0]);
    }

    /** The log's step rows: "result name detail". */
    private static List<String> steps(long logid) {
        List<String> steps = new ArrayList<>();
        for (DynamicObject step : log(logid).getDynamicObjectCollection("logentry")) {
            steps.add(step.getString("entryresult") + " " + step.getString("entrystepname") + " " + step.getString("entrydetailmsg"));
        }
        return steps;
    }

    private static List<String> stepNames(long logid) {
        // Only the step names, so a run can be compared with toolSteps regardless of results and
        // details.
        return SetoffRows.lines(log(logid).getDynamicObjectCollection("logentry"), "entrystepname");
    }

    private static int count(String entity, String field, long value) {
        return QueryServiceHelper.query(entity, "id", new QFilter(field, "=", value).toArray()).size();
    }

    /** The tool's rows around the two settings' rows. */
    private static List<String> toolSteps() {
        // Builds the expected names: the tool's start row, then for Daily and then Weekly a start
        // row, the four setting steps and an end row, and finally the tool's end row. The start
        // and end rows use different quote marks, and the comparison is exact.
        List<String> steps = new ArrayList<>();
        steps.add("开始冲减冲减器“Forecast setoff”。");
        for (String setting : List.of("Daily", "Weekly")) {
            steps.add("开始冲减‘" + setting + "’冲减设置。");
            steps.addAll(SETTING_STEPS);
            steps.add("结束冲减“" + setting + "”冲减设置。");
        }
        steps.add("结束冲减器“Forecast setoff”的冲减。");
        return steps;
    }

    @Test
    void setOffRunsTheToolOfTheLogAndFinishesTheLog() {
        SetoffRows.load("example.sql");

        assertTrue(new FNSetoffByMatidV2().setOff(log(501L)));

        DynamicObject log = log(501L);
        // A is the finished status: progress reaches 100, the end is not before the start, and the
        // minutes are not negative.
        assertEquals("A", log.getString("execstat"));
        assertEquals(0, log.getBigDecimal("calculatepro").compareTo(BigDecimal.valueOf(100)));
        assertFalse(log.getDate("enddate").before(log.getDate("startdate")));
        assertTrue(log.getBigDecimal("summin").signum() >= 0);
        assertEquals(toolSteps(), stepNames(501L));
        // Setting 201 writes 17 report rows. The 35 backup rows under log 501 are these 17 plus
        // the 18 of setting 202.
        assertEquals(17, count("mds_fnreport", "setid", 201L));
        // the weekly window also reaches the pump forecast four days before the late order
        assertEquals(18, count("mds_fnreport", "setid", 202L));
        assertEquals(35, count("mds_fnreportbak", "logid", 501L));
    }

    @Test
    void setOffByOntoolRunsEverySettingOfTheTool() {
        SetoffRows.load("example.sql");

        // The tool run must produce the same step names and reach 100 just as setOff does.
        assertTrue(new FNSetoffByMatidV2().setOffByOntool2(31L, log(502L), 5, 0L));

        assertEquals(toolSteps(), stepNames(502L));
        assertEquals(0, log(502L).getBigDecimal("calculatepro").compareTo(BigDecimal.valueOf(100)));
    }

    @Test
    void settingsThatCannotRunAreRefusedWithAFailureRow() {
        SetoffRows.load("example.sql");
        FNSetoffByMatidV2 service = new FNSetoffByMatidV2();
        // Four refusals in turn: status A, the setting disabled, no setoff order, and a claim by
        // log 502 through FPLANID. Each call returns false and adds one failure row; the first two
        // give the same reason.
        exec("UPDATE T_MDS_SETOFFSETTING SET FSTATUS = 'A' WHERE FID = 201");
        assertFalse(service.setOffByOneSet2(201L, log(501L), tool(), 5, 0L));
        exec("UPDATE T_MDS_SETOFFSETTING SET FSTATUS = 'C', FENABLE = '0' WHERE FID = 201");
        assertFalse(service.setOffByOneSet2(201L, log(501L), tool(), 5, 0L));
        exec("UPDATE T_MDS_SETOFFSETTING SET FENABLE = '1', FSETOFFORDERID = 0 WHERE FID = 201");
        assertFalse(service.setOffByOneSet2(201L, log(501L), tool(), 5, 0L));
        // held by log 502, whose task is still working
        exec("UPDATE T_MDS_SETOFFSETTING SET FSETOFFORDERID = 41, FPLANID = '502' WHERE FID = 201");
        // Registers a task for log 502 and stores its task id, so the claim in FPLANID counts as
        // held by a running task until waitForDone.
        FNTask other = new FNTask(0, 0, 1L, null, null, 502L, 31L, null, null, null);
        SetOffCommonUtil.updateTaskid(502L, other.taskid());
        assertFalse(service.setOffByOneSet2(201L, log(501L), tool(), 5, 0L));

        assertEquals(List.of(
                "失败 开始冲减‘Daily’冲减设置。 操作失败，失败原因：冲减设置未审核或已禁用。",
                "失败 开始冲减‘Daily’冲减设置。 操作失败，失败原因：冲减设置未审核或已禁用。",
                "失败 开始冲减‘Daily’冲减设置。 操作失败，失败原因：读取冲减顺序失败。",
                "失败 开始冲减‘Daily’冲减设置。 操作失败，失败原因：冲减设置正在运行中，本次跳过。"), steps(501L));
        // Refusals leave the log in D and write no report rows for the setting.
        assertEquals("D", log(501L).getString("execstat"));
        assertEquals(0, count("mds_fnreport", "setid", 201L));

        // once the other task is done the setting runs, and releases the claim afterwards
        other.waitForDone();
        // Once the other task is done the same claim no longer blocks. The run writes its 17 rows
        // and clears the setting's planid afterwards.
        assertTrue(service.setOffByOneSet2(201L, log(501L), tool(), 5, 0L));
        assertEquals(17, count("mds_fnreport", "setid", 201L));
        assertEquals("", BusinessDataServiceHelper.loadSingle(201L, "mds_setoffsetting").getString("planid"));
    }

    @Test
    void aSettingHeldByThisLogOrRunByAStoppedLogDoesNoSetoff() {
        SetoffRows.load("example.sql");
        FNSetoffByMatidV2 service = new FNSetoffByMatidV2();
        exec("UPDATE T_MDS_SETOFFSETTING SET FPLANID = '501' WHERE FID = 201");
        // A setting already claimed by this same log returns true without doing anything, not even
        // adding a step row.
        assertTrue(service.setOffByOneSet2(201L, log(501L), tool(), 5, 0L));
        assertEquals(List.of(), steps(501L));

        exec("UPDATE T_MDS_SETOFFSETTING SET FPLANID = '' WHERE FID = 201");
        exec("UPDATE T_MDS_SETOFFLOG SET FEXECSTAT = 'C' WHERE FID = 501");
        // With the log at status C the run stops after the first step. It returns false, writes no
        // report rows and clears its claim.
        assertFalse(service.setOffByOneSet2(201L, log(501L), tool(), 5, 0L));
        assertEquals(List.of("获取物料数据。"), stepNames(501L));
        assertEquals(0, count("mds_fnreport", "setid", 201L));
        // the stopped run releases its claim on the setting
        assertEquals("", BusinessDataServiceHelper.loadSingle(201L, "mds_setoffsetting").getString("planid"));
    }

    @Test
    void aRerunReplacesTheEarlierResults() {
        SetoffRows.load("example.sql");
        FNSetoffByMatidV2 service = new FNSetoffByMatidV2();
        assertTrue(service.setOffByOneSet2(201L, log(501L), tool(), 5, 0L));
        // The second run sees forecast 2007 raised to 20 and a new order 1102 for material 1 at
        // day 36.
        exec("UPDATE T_PLN_FORECAST SET FQTY = 20 WHERE FID = 2007");
        exec("INSERT INTO T_SAL_ORDER (FID, FBILLID, FMATERIAL, FQTY, FDATE, FORG) VALUES (1102, 1100, 1, 5, DATEADD(DAY, 36, CURRENT_DATE), 100)");

        assertTrue(service.setOffByOneSet2(201L, log(501L), tool(), 5, 0L));

        // The records and rows are replaced rather than added: 5 request records, and the A row of
        // 2007 setting off 5 and leaving 15.
        assertEquals(5, count("mds_requestrecord", "setid", 201L));
        assertEquals(List.of("5 15"), SetoffRows.lines(QueryServiceHelper.query("mds_fnreport", "setoffqty,hwremainqty",
                new QFilter("planentryid", "=", 2007L).and(new QFilter("setofftype", "=", "A")).toArray()), "setoffqty", "hwremainqty"));
        // 19 rows in all, not the first run's 17 plus this run's rows.
        assertEquals(19, count("mds_fnreport", "setid", 201L));
    }

    @Test
    void moreThanABatchOfMaterialsRunInBatchesWithTheirRelatedAndPlanMaterials() {
        SetoffRows.load("example.sql");
        // 1,100 more materials ordered, so three batches; the gear's family material is only on a forecast, like the valve's plan material
        exec("INSERT INTO T_BD_MATERIAL (FID, FNUMBER) SELECT X, 'M' || X FROM SYSTEM_RANGE(1000, 2099)");
        exec("INSERT INTO T_SAL_ORDER (FID, FBILLID, FMATERIAL, FQTY, FDATE, FORG) SELECT 10000 + X, 1000, X, 1, DATEADD(DAY, 3, CURRENT_DATE), 100 FROM SYSTEM_RANGE(1000, 2099)");
        exec("INSERT INTO T_BD_MATERIAL (FID, FNUMBER) VALUES (8, 'GEAR'), (9, 'GEAR-FAM')");
        exec("INSERT INTO T_BD_MATERIALINVENTORYINFO (FID, FMASTERID, FCREATEORG, FMANUSTRATEGY) VALUES (28, 8, 100, 11), (29, 9, 100, 11)");
        // Links gear 8 to family material 9, so the gear order 1004 can net forecast 2008 of
        // material 9.
        exec("INSERT INTO T_MRP_PRODUCTSUB (FID, FDATAVER, FPARENTMATERIAL, FMATERIAL) VALUES (85, 1, 9, 8)");
        exec("INSERT INTO T_SAL_ORDER (FID, FBILLID, FMATERIAL, FQTY, FDATE, FORG) VALUES (1004, 1000, 8, 2, DATEADD(DAY, 3, CURRENT_DATE), 100)");
        exec("INSERT INTO T_PLN_FORECAST (FID, FBILLID, FMATERIAL, FQTY, FDATE, FORG) VALUES (2008, 2000, 9, 2, DATEADD(DAY, 3, CURRENT_DATE), 100)");
        // bolt 10 (first batch) and bolt 1700 (second batch) share the plan material 11, forecast 10
        exec("INSERT INTO T_BD_MATERIAL (FID, FNUMBER, FPLANMATERIAL) VALUES (10, 'BOLT-A', 11), (11, 'BOLT-PL', 0)");
        exec("UPDATE T_BD_MATERIAL SET FPLANMATERIAL = 11 WHERE FID = 1700");
        exec("INSERT INTO T_BD_MATERIALINVENTORYINFO (FID, FMASTERID, FCREATEORG, FMANUSTRATEGY) VALUES (30, 10, 100, 12), (31, 1700, 100, 12), (32, 11, 100, 11)");
        exec("INSERT INTO T_SAL_ORDER (FID, FBILLID, FMATERIAL, FQTY, FDATE, FORG) VALUES (1005, 1000, 10, 6, DATEADD(DAY, 3, CURRENT_DATE), 100)");
        // 11700 is the generated order of material 1700, raised to 7.
        exec("UPDATE T_SAL_ORDER SET FQTY = 7 WHERE FID = 11700");
        exec("INSERT INTO T_PLN_FORECAST (FID, FBILLID, FMATERIAL, FQTY, FDATE, FORG) VALUES (2009, 2000, 11, 10, DATEADD(DAY, 3, CURRENT_DATE), 100)");

        assertTrue(new FNSetoffByMatidV2().setOffByOneSet2(201L, log(501L), tool(), 5, 0L));

        // 1,106 C rows are expected across all batches.
        assertEquals(1106, QueryServiceHelper.query("mds_fnreport", "id", new QFilter("setofftype", "=", "C").toArray()).size());
        // Order 1002 nets 4 of material 3, gear order 1004 nets 2 of material 9, and bolt order
        // 1005 nets 6 of plan material 11. Order 11700 has no A row, because the shared forecast
        // was used in the other batch.
        assertEquals(List.of("1002 3 4", "1004 9 2", "1005 11 6"), SetoffRows.lines(QueryServiceHelper.query("mds_fnreport", "billentryid,materialid,setoffqty",
                new QFilter("billentryid", "in", List.of(1002L, 1004L, 1005L, 11700L)).and(new QFilter("setofftype", "=", "A")).toArray(), "billentryid"),
                "billentryid", "materialid", "setoffqty"));
        // the shared plan material went to one batch only: one record, one remainder row
        assertEquals(1, count("mds_providerrecord", "billentryid", 2009L));
        // Forecast 2009 leaves one D row with 10 - 6 = 4.
        assertEquals(List.of("D 4"), SetoffRows.lines(QueryServiceHelper.query("mds_fnreport", "setofftype,hwremainqty",
                new QFilter("planentryid", "=", 2009L).and(new QFilter("setofftype", "=", "D")).toArray()), "setofftype", "hwremainqty"));
    }

    @Test
    void aFailingBatchShowsAsAFailedStepAndTheLogEndsInD() {
        SetoffRows.load("example.sql");
        // Adds a second dimension entry that names a field the records do not have, so fetching
        // the demand data of the Sales orders setting fails.
        exec("INSERT INTO T_MDS_SETOFFDIM_FIELDSETTINGENTRY (FENTRYID, FID, FSEQ, FREQFIELDKEY, FPROFIELDKEY) VALUES (53, 51, 2, 'nosuchfield', 'nosuchfield')");

        // setOff still returns true. The failure shows only as log status D and exactly two failed
        // step rows whose detail names the Sales orders setting.
        assertTrue(new FNSetoffByMatidV2().setOff(log(501L)));

        assertEquals("D", log(501L).getString("execstat"));
        assertEquals(2, steps(501L).stream().filter(step -> step.startsWith("失败 数据冲减。 操作失败，失败原因：设置“Sales orders”获取需方数据失败")).count());
    }
}
