/*
 * Runs forecast setoff for a setoff log record: each distinct setoff tool listed in the log's
 * "setofftoolentry" rows is processed in turn, and within a tool each setting in its "entryentity"
 * rows is handed to setOffByOneSet2. setOff2 drives the run and stamps start and end time, elapsed
 * minutes, status and 100% progress on the log. setOffByOntool2 writes start and end messages
 * through AddtoolSpeed around every setting. The same log object is passed down the whole chain,
 * so it is reloaded before the final save. The single-argument and three- or four-argument methods
 * delegate with a time-version id of 0L.
 */
package kd.mmc.mds.common.setoff;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mds.common.setoff.fntask.FNTask;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.Seqinfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;
import kd.mmc.mds.common.setoff.infoclass.SetoffFieldSet;

public class FNSetoffByMatidV2 {

    private static final String BILLENTRYID = "billentryid";

    private static final String RPMATERIEL = "materiel";

    private static final String RECORDDATE = "recorddate";

    /**
     * Shared by all instances; every step logs the caught exception here before rethrowing it.
     */
    private static final Log logger = LogFactory.getLog(FNSetoffByMatidV2.class);

    /**
     * 冲减字段设置列表（字段映射）
     * Replaced by SetOffCommonUtil.buildSetoffFieldSet at the start of every setoff run, and in
     * setOffByBomMain before either netting pass runs, so an instance holds the field set of its
     * latest run. Configured extra field mappings read by setSetOffValueByFnReportOrderData and
     * setSetoffValueByFieldSet. When it is empty, both mapping passes do nothing, so records carry
     * only the fixed fields.
     */
    private List<SetoffFieldSet> fieldSetList = new ArrayList<>();

    /**
     * 进行全部的冲减操作
     *
     * @param setoffLog
     *            按物料冲减日志记录
     * @return boolean
     */
    public boolean setOff(DynamicObject setoffLog) {
       // Passes 0L as the time-version id, so callers without a version take the same path as
       // setOff2.
       return setOff2(setoffLog,0L);
    }


    /**
     * 进行全部的冲减操作
     *
     * @param setoffLog
     *            按物料冲减日志记录
     * @param dateverid 时间版本id
     * @return boolean
     */
    public boolean setOff2(DynamicObject setoffLog,Long dateverid) {
        // 加载按物料设置冲减（取所有的设置）
        DynamicObjectCollection entrys = setoffLog.getDynamicObjectCollection("setofftoolentry");
        // 记录时间
        Date startdate = new Date();
        // The start time and status "B" are saved before any tool runs, so the record shows this
        // state while nested calls work; startdate is reused at the end to compute "summin".
        setoffLog.set("startdate", startdate);
        setoffLog.set("execstat", "B");// 记录中状态
        SaveServiceHelper.save(new DynamicObject[] { setoffLog });

        // 按当前数量计算每个冲减器的进度步长
        int maxper = 10 * getCursize(setoffLog);
        int pre = (int)Math.ceil(100D / maxper);
        List<Long> toolidlst = new ArrayList<>();//冲减器id集合
        for (DynamicObject item : entrys) {
            // 获取按物料设置冲减
            DynamicObject dobj = item.getDynamicObject("setoffid");
            if (dobj != null) {
                // 确保同一个冲减器只执行一次
                if (!toolidlst.contains(dobj.getLong("id"))) {
                    // 进行某台设备上的冲减的分析；
                    try (TraceSpan ts = Tracer.create("setOffByOntool2", "FNSetoffByMatid")) {
                        setOffByOntool2(dobj.getLong("id"), setoffLog, pre,dateverid);
                        toolidlst.add(dobj.getLong("id"));
                    }
                }
            } else {
                // A row with no setoff tool writes a failure message with progress 0, and the
                // break skips all remaining rows; the log is still finalized below with the normal
                // end status.
                AddtoolSpeed(setoffLog, ResManager.loadKDString("未找到正确的预测冲减运算。","FNSetoffByMatid_0", "mmc-mds-common"), 0L, new Date(), new Date(),
                        ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"),
                        ResManager.loadKDString("操作失败，失败原因：未找到正确的预测冲减运算。", "FNSetoffByMatid_2", "mmc-mds-common"), // 操作失败，失败原因：未找到正确的预测冲减运算。
                        0);
                break;
            }
        }
        // setoffLog可能已变化，重新加载
        setoffLog = BusinessDataReader.loadSingle(setoffLog.getPkValue(), setoffLog.getDynamicObjectType());
        Date enddate = new Date();
        setoffLog.set("enddate", enddate);// 结束时间
        setoffLog.set("summin", SetOffCommonUtil.calLastedTime(startdate, enddate));// 耗时
        setoffLog.set("calculatepro", 100);// 置进度为100%
        String stv  = setoffLog.getString("execstat");
        // A reloaded status of "D" is kept as it is; any other status, including "B", becomes "A".
        if(!"D".equals(stv)) {
            setoffLog.set("execstat", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] { setoffLog });
        return true;
    }


    /**
     * 按物料设置冲减，进行某台设备上的冲减的分析；
     *
     * @param setofftoolid
     * 按物料设置冲减Id
     * @param setoffLog
     * 冲减日志对象（头数据为空）
     * @param per
     * 执行进度
     * @return boolean
     */
    public boolean setOffByOntool(Long setofftoolid, DynamicObject setoffLog, int per) {
        // Delegates with a time-version id of 0L.
        return setOffByOntool2(setofftoolid,setoffLog,per,0L);
    }


    /**
     * 按物料设置冲减，进行某台设备上的冲减的分析；
     *
     * @param setofftoolid
     * 按物料设置冲减Id
     * @param setoffLog
     * 冲减日志对象（头数据为空）
     * @param per
     * 执行进度
     * @param dataverid
     * 时间版本id
     * @return boolean
     */
    public boolean setOffByOntool2(Long setofftoolid, DynamicObject setoffLog, int per,Long dataverid) {
        // The tool is loaded by id from "mds_setofftool"; its name labels the start and end
        // messages.
        DynamicObject setofftool = BusinessDataServiceHelper.loadSingle(setofftoolid, "mds_setofftool");
        String toolname = setofftool.getString("name");
        // Start messages and per-setting messages pass -1 as the progress value. Only the closing
        // message carries this tool's share of progress.
        AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减冲减器“%s”。", "FNSetoffByMatid_42", "mmc-mds-common"), toolname), 0L, new Date(), new Date(),
                ResManager.loadKDString("开始", "FNSetoffByMatid_4", "mmc-mds-common"), "", -1);
        DynamicObjectCollection setenrys = setofftool.getDynamicObjectCollection("entryentity");
        // 依次冲减每个按物料设置冲减。
        for (DynamicObject setid : setenrys) {
            // Settings run in row order, and each is passed the same log, tool, step and version
            // id.
            String setname = setid.getDynamicObject("setid").getString("name");
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common"), setname), 0L,
                    new Date(), new Date(), ResManager.loadKDString("开始", "FNSetoffByMatid_4", "mmc-mds-common"),
                    String.format(ResManager.loadKDString("开始冲减设置：%s。", "FNSetoffByMatid_32", "mmc-mds-common"), setname), -1);
            // 进行某设备上 某个冲减设置的分析；
            try (TraceSpan ts = Tracer.create("setOffByOneSet2", "FNSetoffByMatid")) {
                setOffByOneSet2(setid.getDynamicObject("setid").getLong("id"), setoffLog, setofftool, per,dataverid);
            }
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("结束冲减“%s”冲减设置。", "FNSetoffByMatid_33", "mmc-mds-common"), setname), 0L,
                    new Date(), new Date(), ResManager.loadKDString("结束", "FNSetoffByMatid_9", "mmc-mds-common"),
                    String.format(ResManager.loadKDString("结束冲减设置：%s。", "FNSetoffByMatid_34", "mmc-mds-common"), setname), -1);
        }
        // The progress passed is per times the setting count; for example, per 4 with 3 settings
        // gives 12.
        AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("结束冲减器“%s”的冲减。", "FNSetoffByMatid_35", "mmc-mds-common"), toolname), 0L,
                new Date(), new Date(), ResManager.loadKDString("结束", "FNSetoffByMatid_9", "mmc-mds-common"), "",per * setenrys.size());
        return true;
    }


    /**
     * 进行一个设备上的一个 按物料设置冲减的分析
     *
     * @param setoffsetid
     * 冲减设置分录Id
     * @param setoffLog
     * 按物料设置日志记录对象
     * @param setofftool
     * 按物料设置对象
     * @param per
     * 报表的执行进度
     * @return boolean
     */
    public boolean setOffByOneSet(Long setoffsetid, DynamicObject setoffLog, DynamicObject setofftool, int per) {
        // Delegates with a time-version id of 0L.
        return setOffByOneSet2(setoffsetid, setoffLog, setofftool,per,0L);
    }


    /*
     * Runs one setoff setting from start to finish. It loads and checks the setting, then gathers the
     * materials that take part and reverses the setting's earlier setoff results. Next it feeds the
     * materials in batches to an FNTask, waits for the task, runs BOM setoff and backs up the results.
     * Each stage writes a success or failure row to the setoff log through AddtoolSpeed, weighted by
     * multiples of per. The setting's planid and task id are shared state: updateSetbill stamps them
     * while this log runs and clears them on every exit from the work. Between stages, getExecStat is
     * read so that a log status of "C" stops the run.
     */
    /**
     * Returns true when every stage succeeds, or at once when the setting is already held by this
     * same log. It returns false when the setting is not audited or enabled, is running under
     * another log, lacks a setoff order, fails at any stage, or the log is stopped.
     */
    public boolean setOffByOneSet2(Long setoffsetid, DynamicObject setoffLog, DynamicObject setofftool, int per, Long erpDateid) {
        DynamicObject setoffset = BusinessDataServiceHelper.loadSingle(setoffsetid, "mds_setoffsetting");
        // The data version is chosen in order: a positive erpDateid wins, otherwise the setting's
        // dataver id, otherwise 0. For example, erpDateid 0 with no dataver gives 0.
        Long mrpdateid = 0l;
        if (erpDateid.compareTo(0l) > 0) {
            mrpdateid = erpDateid;
        } else {
            DynamicObject mrpdate = setoffset.getDynamicObject("dataver");
            if (mrpdate != null) {
                mrpdateid = mrpdate.getLong("id");
            }
        }
        boolean isnewpmcalc = setoffset.getBoolean("isnewpmcalc");
        String setname = setoffset.getString("name");
        String planid = setoffset.getString("planid");
        String xplanid = String.valueOf(setoffLog.getPkValue());
        // planid holds the pk of the log currently running this setting, so a match means this log
        // already owns the run and nothing is redone.
        if (planid.equals(xplanid)) {
            return true;
        }
        // Only a setting with status "C" and enable "1" is processed; anything else falls to the
        // failure row at the end.
        if ("C".equals(setoffset.getString("status")) && "1".equals(setoffset.getString("enable"))) {
            // 判断当前设置是否执行毕。
            if (!"".equals(setoffset.getString("planid"))) {
                Long llogid = 0l;
                try {
                    llogid = Long.valueOf(setoffset.getString("planid"));
                } catch (Exception e1) {
                    llogid = 0l;
                    logger.warn(e1);
                }
                // When the holding log's task is still working, this run records a failure with
                // the full per*9 weight and skips the setting rather than running alongside it.
                if (SetOffCommonUtil.getTaskIsWork(llogid)) {
                    AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common"), setname), 0l, new Date(), new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), ResManager.loadKDString("操作失败，失败原因：冲减设置正在运行中，本次跳过。", "FNSetoffByMatid_13", "mmc-mds-common"), per * 9);
                    return false;
                }
            }
            // A setoff order is required; without one, the else branch near the end reports that
            // reading the setoff order failed.
            DynamicObject tmpseq = setoffset.getDynamicObject("setofforderid");
            DynamicObject setseq = null;
            if (tmpseq != null) {
                try {
                    setseq = BusinessDataServiceHelper.loadSingle(tmpseq.getPkValue(), "mds_setofforder");
                    // Claims the setting for this log before any work starts, so a concurrent run
                    // sees a non-empty planid at the check above.
                    updateSetbill(setoffset, "", xplanid);
                } catch (Exception e1) {
                    AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common"), setname), 0l, new Date(), new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), ResManager.loadKDString("操作失败，失败原因：读取冲减顺序失败。", "FNSetoffByMatid_14", "mmc-mds-common"), per * 9);
                    return false;
                }
                // icount stays 0 until unSetOff returns its count, so the early progress rows
                // report 0.
                Long icount = 0l;
                Date aDate = new Date();
                // Fallback query: every audited, enabled material in T_BD_Material.
                String sqlk = "select fid from T_BD_Material where fstatus='C' and fenable='1' ";
                List<Long> idList = new ArrayList<>(1000);
                Map<Long, Set<Long>> manumasterids = new HashMap<>(1000);
                Set<Long> setoffReqMat = new HashSet<>(1000);
                Set<Long> setoffProMat = new HashSet<>(1000);
                // The material list normally comes from the setting's requirement materials plus
                // its product materials. If either lookup throws, the code falls back to all
                // audited, enabled materials and fills manumasterids from getPolicymatidlst. On
                // the normal path manumasterids stays an empty map. The outer catch handles only a
                // failure of the fallback itself.
                try (TraceSpan ts = Tracer.create("setOffByOneSet2-getSetoffReqMat-getSetoffProMat", "FNSetoffByMatid")) {
                    try {
                        setoffReqMat = BillFieldChange.getSetoffReqMat(setoffset);
                        setoffProMat = BillFieldChange.getSetoffProMat(setoffset, isnewpmcalc);
                        // A material in both sets appears twice in idList; duplicates are removed
                        // only on the batching path below.
                        idList.addAll(setoffReqMat);
                        idList.addAll(setoffProMat);
                    } catch (Exception e) {
                        logger.error(e);
                        manumasterids = SetOffCommonUtil.getPolicymatidlst(setoffset, mrpdateid);
                        idList = DB.query(DBRoute.basedata, sqlk, (rs) -> {
                            List<Long> ret = new LinkedList<>();
                            while (rs.next()) {
                                ret.add(rs.getLong(1));
                            }
                            return ret;
                        });
                    }
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("获取物料数据。", "FNSetoffByMatid_15", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common"), ResManager.loadKDString("获取参与冲减的所有物料。", "FNSetoffByMatid_17", "mmc-mds-common"), per);
                } catch (Exception e) {
                    logger.error(e);
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("获取物料数据。", "FNSetoffByMatid_15", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), String.format(ResManager.loadKDString("操作失败，失败原因：%s。", "FNSetoffByMatid_36", "mmc-mds-common"), e.getMessage()), per * 9);
                    // Clears planid and task id so a later run is not blocked by the check above.
                    updateSetbill(setoffset, "", "");
                    return false;
                }
                // Stops quietly, with no failure row, when the log was stopped during material
                // loading, and releases the claim.
                String execstat = SetOffCommonUtil.getExecStat(setoffLog.getLong("id"));
                if ("C".equals(execstat)) {
                    updateSetbill(setoffset, "", "");
                    return false;
                }
                aDate = new Date();
                try (TraceSpan ts = Tracer.create("setOffByOneSet2-unSetOff", "FNSetoffByMatid")) {
                    // Reverses the data this setting produced earlier before recomputing it; the
                    // returned count is reused in the later progress rows.
                    icount = unSetOff(setoffsetid);
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("反冲减。", "FNSetoffByMatid_19", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common"), ResManager.loadKDString("反冲减当前冲减设置数据。", "FNSetoffByMatid_20", "mmc-mds-common"), per);
                } catch (Exception e) {
                    logger.error(e);
                    updateSetbill(setoffset, "", "");
                    // Failures after the first stage log per*8, while failures before it log
                    // per*9, as one per was already recorded for material loading.
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("反冲减。", "FNSetoffByMatid_19", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), String.format(ResManager.loadKDString("操作失败，失败原因：%s。", "FNSetoffByMatid_36", "mmc-mds-common"), e.getMessage()), per * 8);
                    return false;
                }
                // 检查日志是否为终止
                execstat = SetOffCommonUtil.getExecStat(setoffLog.getLong("id"));
                if ("C".equals(execstat)) {
                    updateSetbill(setoffset, "", "");
                    return false;
                }
                // 初始化作业数据。
                int maxper = per * 6;
                Long toolid = setofftool.getLong("id");
                // The task is sized by the material count, and getRuncount supplies the batch size
                // setoffcount used below. The task id is written to both the log and the setting
                // so that getTaskIsWork can see it from other runs.
                FNTask fn = new FNTask(maxper, idList.size(), mrpdateid, setoffset, setseq, (Long) setoffLog.getPkValue(), toolid, null, null, manumasterids);
                String taskid = fn.taskid();
                int setoffcount = fn.getRuncount();
                try (TraceSpan ts = Tracer.create("setOffByOneSet2-FNTask-setoff", "FNSetoffByMatid")) {
                    // 设置作业id。
                    SetOffCommonUtil.updateTaskid(setoffLog.getLong("id"), taskid);
                    updateSetbill(setoffset, taskid, xplanid);
                    List<Long> armatid = new ArrayList<>(setoffcount);
                    // Batching applies only when there are more materials than one batch holds.
                    // Otherwise idList goes to FNTask as it is, in one call, with no related or
                    // plan materials added and no duplicate removal.
                    if (idList.size() > setoffcount) {
                        // 获取直接父子关系。
                        Map<Long, List<Long>> hsSub = SetOffCommonUtil.getProductSub(mrpdateid);
                        Map<Long, List<Long>> hsSub2 = SetOffCommonUtil.getProductSub2(mrpdateid);
                        // repeatid spans all batches, so each material, related material and plan
                        // material is submitted at most once in the whole run.
                        Set<Long> repeatid = new HashSet<>(10000);
                        for (Long matid : idList) {
                            if (!repeatid.add(matid)) {
                                continue;
                            }
                            armatid.add(matid);
                            for (Long piditem : getPidlist(matid, hsSub, hsSub2)) {
                                if (repeatid.add(piditem)) {
                                    armatid.add(piditem);
                                }
                            }
                            // The batch is sent only when it exceeds setoffcount, so it can
                            // overshoot. With setoffcount 500 and 498 queued, a material bringing
                            // itself plus 5 related ones makes 504, and all of them go, plus plan
                            // materials.
                            if (armatid.size() > setoffcount) {
                                // 批次已满：补入计划物料后提交冲减
                                Map<Long, Long> planMat = SetOffCommonUtil.getPlanMat(armatid);
                                // A plan material joins the batch only when no batch has taken
                                // it yet; repeatid keeps later iterations from queuing it again.
                                for (Long planmatid : planMat.values()) {
                                    if (repeatid.add(planmatid)) {
                                        armatid.add(planmatid);
                                    }
                                }
                                try(TraceSpan ts1 = Tracer.create("FNTask-setOffByOneSet2-setoff", "FNTask")){
                                    // A copy is passed because armatid is cleared right after and
                                    // reused for the next batch.
                                    fn.setoff(new ArrayList<>(armatid));
                                }
                                armatid.clear();
                            }
                        }
                    } else {
                        armatid.addAll(idList);
                    }
                    // Submits whatever is left after the loop, or the whole list on the
                    // non-batching path; the plan-material step is not applied here.
                    if (!armatid.isEmpty()) {
                        try(TraceSpan ts1 = Tracer.create("FNTask-setOffByOneSet2-setoff", "FNTask")){
                            fn.setoff(armatid);
                        }
                    }
                    // Blocks until all submitted batches finish, so BOM setoff and the backup
                    // start only after the material setoff is done.
                    fn.waitForDone();
                    // 按BOM冲减
                    try (TraceSpan ts1 = Tracer.create("setOffByOneSet2-setOffByBomMain", "FNSetoffByMatid")) {
                        // BOM setoff has its own catch, so its failure is reported as a data
                        // setoff failure with its own message instead of falling to the outer
                        // catch.
                        setOffByBomMain(setoffset, setseq, toolid);
                    } catch (Exception e1) {
                        logger.error(e1);
                        updateSetbill(setoffset, "", "");
                        AddtoolSpeed(setoffLog, ResManager.loadKDString("数据冲减。", "FNSetoffByMatid_21", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), e1.getMessage(), per * 8);
                        return false;
                    }
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("数据冲减。", "FNSetoffByMatid_21", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common"), "", -1);
                    // 备份冲减数据
                    aDate = new Date();
                    Long bakcount;
                    try (TraceSpan ts1 = Tracer.create("SetOffCommonUtil-setOffByOneSet2-backupSetoffData", "SetOffCommonUtil")) {
                        // The returned row count only feeds the message of the final log row.
                        bakcount = SetOffCommonUtil.backupSetoffData(setoffsetid, (Long) setoffLog.getPkValue());
                    }
                    // 记录结果
                    String backupResult = String.format(ResManager.loadKDString("备份冲减数据%s条。", "FNSetoffByMatid_45", "mmc-mds-common"), bakcount);
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("保存日志。", "FNSetoffByMatid_24", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common"), backupResult, per);
                    return true;
                } catch (Exception e1) {
                    logger.error(e1);
                    updateSetbill(setoffset, "", "");
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("数据冲减。", "FNSetoffByMatid_21", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), String.format(ResManager.loadKDString("操作失败，失败原因：%s。", "FNSetoffByMatid_66", "mmc-mds-common"), e1.getMessage()), per * 8);
                    return false;
                } finally {
                    // Runs on success too, releasing planid and the task id so that the next run's
                    // busy check sees an empty planid. The catch paths above already cleared them,
                    // so there they are cleared twice.
                    updateSetbill(setoffset, "", "");
                }
            } else {
                AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common"), setname), 0l, new Date(), new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), ResManager.loadKDString("操作失败，失败原因：读取冲减顺序失败。", "FNSetoffByMatid_14", "mmc-mds-common"), per * 9);
                return false;
            }
        } else {
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common"), setname), 0l, new Date(), new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), ResManager.loadKDString("操作失败，失败原因：冲减设置未审核或已禁用。", "FNSetoffByMatid_12", "mmc-mds-common"), per * 9);
            return false;
        }
    }

    /**
     * Builds the related materials of matid. First come its hsSub entries, each followed by that
     * entry's own hsSub2 entries, and then matid's own hsSub2 entries. Example: hsSub {1:[2]},
     * hsSub2 {2:[3], 1:[3,4]} gives [2,3,4] for matid 1. hsSub entries are added without a
     * duplicate check, and the caller's repeatid removes those. contains is a linear scan, so long
     * lists cost quadratic time.
     */
    private List<Long> getPidlist(Long matid, Map<Long, List<Long>> hsSub, Map<Long, List<Long>> hsSub2) {
        List<Long> res = new ArrayList<>();
        List<Long> pidlst = hsSub.get(matid);
        List<Long> pidlst2 = hsSub2.get(matid);
        if (pidlst != null) {
            for (Long item : pidlst) {
                res.add(item);
                // 加入该项在hsSub2中关联的物料
                List<Long> lstchild = hsSub2.get(item);
                if (lstchild != null) {
                    for (Long itemcid : lstchild) {
                        if (!res.contains(itemcid)) {
                            res.add(itemcid);
                        }
                    }
                }
            }
        }
        if (pidlst2 != null) {
            for (Long item : pidlst2) {
                if (!res.contains(item)) {
                    res.add(item);
                }
            }
        }
        return res;
    }

    /**
     * 按自制物料ID过滤物料列表，manumatids为空时返回原列表
     * 
     * @param manumatids
     * @param matidlst
     * @return
     */
    private List<Long> getPolicymatidlst(Set<Long> manumatids, List<Long> matidlst) {
        // Only a null set returns matidlst itself, the same instance; an empty set filters out
        // every material and returns an empty list.
        List<Long> res = new ArrayList<>();
        if (manumatids == null) {
            return matidlst;
        }
        for (Long matid : matidlst) {
            if (manumatids.contains(matid)) {
                res.add(matid);
            }
        }
        return res;
    }

    /**
     * 按物料列表冲减数据。
     * 
     * @param setoffset
     * @param setseq
     * @param toolid
     * @param matidlst
     * @param orderidlst
     * @param mdsidlist
     * @param manumasterids
     * @return
     */
    public boolean setOffByMatidlst(DynamicObject setoffset, DynamicObject setseq, Long toolid, List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids) {
        // Passes data version 0, so callers of this overload never pass a version.
        return setOffByMatidlst2(setoffset, setseq, 0L, toolid, matidlst, orderidlst, mdsidlist, manumasterids);
    }

    public boolean setOffByMatidlst2(DynamicObject setoffset, DynamicObject setseq, Long dataverid, Long toolid, List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids) {
        // The setting's isnewpmcalc flag picks the calculation path; both calls pass null as the
        // last argument.
        if (setoffset.getBoolean("isnewpmcalc")) {
            return setOffByMatidlstByNewPmCalc(setoffset, setseq, dataverid, toolid, matidlst, orderidlst, mdsidlist, manumasterids, null);
        } else {
            return setOffByMatidlst2(setoffset, setseq, dataverid, toolid, matidlst, orderidlst, mdsidlist, manumasterids, null);

        }
    }


    /*
     * Runs one setoff pass for a setoff set over a list of materials. Demand source records are
     * generated for each demand entry, then supply source records for each supply entry, and both are
     * read back filtered by the setoff dimension. Supply rows are sorted by record date and grouped by
     * supply dimension key. setoffSelf then matches demand against these groups and returns remaining
     * plan and order quantities, which drive CreateRemainOrder and CreateRemainPlan in that order.
     * Each step turns any exception into a KDBizException carrying a localized message, and the run is
     * reported as a timing metric.
     */
    /**
     * Always returns true on completion, because every failure is rethrown as a KDBizException.
     * The steps must run in order, since later ones read the collections and maps built by earlier
     * ones.
     */
    public boolean setOffByMatidlst2(DynamicObject setoffset, DynamicObject setseq, Long dataverid, Long toolid,
                                     List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids, Map<String, QFilter> materialQFilter) {
        long startTime = System.currentTimeMillis();      // 记录开始时间

        long setoffsetid = setoffset.getLong("id");
        DynamicObject setOffDim = setoffset.getDynamicObject("setoffdim");
        // The dimension info is built from the mds_setoffdim record loaded from cache by the
        // referenced key, not from the referenced object itself.
        setOffDim = BusinessDataServiceHelper.loadSingleFromCache(setOffDim.getPkValue(), "mds_setoffdim");
        SetOffDimInfo setOffDimInfo = buildSetOffDimInfo(setOffDim);
        fieldSetList = SetOffCommonUtil.buildSetoffFieldSet();

        DynamicObjectCollection sentrys = setoffset.getDynamicObjectCollection("entryentitys");

        // 需求数据
        DynamicObjectCollection odb = new DynamicObjectCollection();
        // Holds the name of the last demand entry reached, so the step-1 error message points at
        // the entry that was being processed.
        String sname = "";
        // The supply loop never updates this value, so supply records get the sxh of the last
        // demand entry, or 0 when entryentitys is empty.
        Integer sxh = 0;
        // The data version is used both to generate source records and to load the parent-child
        // product relations in step 3.
        Long mrpdateid = dataverid;
        List<Long> polimatlst = new ArrayList<>();
        try (TraceSpan ts = Tracer.create("setOffByMatidlst2-step1", "FNSetoffByMatid")) {
            for (DynamicObject sitem : sentrys) {
                sname = sitem.getDynamicObject("salesetid").getString("name");
                sxh = sitem.getInt("sxh");
                polimatlst = getPolicymatidlst(manumasterids.get(sitem.getLong("id")), matidlst);
                // Demand records are generated only for entries that resolve to at least one
                // material; the supply loop below does not apply this check.
                if (!polimatlst.isEmpty()) {
                    try (TraceSpan ts1 = Tracer.create("BillFieldChange", "setOffByMatidlst2-step1-genSetoffSourceRecords")) {
                        BillFieldChange.genSetoffSourceRecords(sitem.getDynamicObject("salesetid").getLong("id"), toolid, setoffsetid, mrpdateid, sxh, polimatlst, orderidlst, mdsidlist);
                    }
                }
            }
            // 根据冲减批次，提取需求维度的数据
            try (TraceSpan ts1 = Tracer.create("setOffByMatidlst2-step1-getRequestData", "FNSetoffByMatid")) {
                // Demand rows are read back only after all demand entries have generated their
                // records, so this query sees the output of every entry.
                odb = getRequestData(setoffsetid, matidlst, setOffDimInfo.getReqDimList());
            }
        } catch (
                Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("设置“%1$s”获取需方数据失败，失败原因：%2$s。",
                            "FNSetoffByMatid_43", "mmc-mds-common"),
                    sname, e.getMessage()));
        }

        // 获取供给维度匹配的供给信息
        DynamicObjectCollection gentrys = setoffset.getDynamicObjectCollection("entryentityg");
        DynamicObjectCollection ndb = new DynamicObjectCollection();
        // 构建Map
        String gname = "";
        Map<String, List<NDBInfo>> thisNdb = new HashMap<>(64);
        try (TraceSpan ts = Tracer.create("setOffByMatidlst2-step2", "FNSetoffByMatid")) {
            for (DynamicObject gitem : gentrys) {
                // 取供方的物料
                polimatlst = getPolicymatidlst(manumasterids.get(gitem.getLong("id")), matidlst);
                // Like sname, this tells the error message which supply entry was last reached.
                gname = gitem.getDynamicObject("providersetid").getString("name");
                try (TraceSpan ts1 = Tracer.create("BillFieldChange", "setOffByMatidlst2-step2-BillFieldChange")) {
                    BillFieldChange.genSetoffSourceRecords(gitem.getDynamicObject("providersetid").getLong("id"), toolid, setoffsetid, mrpdateid, sxh, polimatlst, orderidlst, mdsidlist);
                }
            }
            // 获取供给数据
            try (TraceSpan ts1 = Tracer.create("setOffByMatidlst2-step2-getProviderRecord", "FNSetoffByMatid")) {
                ndb = getProviderRecord(setoffsetid, matidlst, setOffDimInfo.getProDimList());
            }
            // 按时间排序
            ndb.sort((v1, v2) -> v1.getString("recorddate").compareTo(v2.getString("recorddate")));
            for (DynamicObject obj : ndb) {
                Long omatid = obj.getLong("materiel");
                NDBInfo nitem = new NDBInfo();
                nitem.setItemobj(obj);
                nitem.setReDate(obj.getDate("recorddate"));
                nitem.setMatid(omatid);
                nitem.setEntryid(obj.getLong("billentryid"));
                nitem.setMainid(obj.getLong("id"));
                nitem.setVerid(obj.getLong("fcvrnnum"));
                // Rows whose values on the supply dimension fields match share a key and end up in
                // one list that setoffSelf consumes.
                String dimKey = buildProDimKey(obj, setOffDimInfo.getProDimList(), null);
                // Creates the list the first time a key is seen; putting it back again is harmless
                // because it is the same list. For example, rows A, B, C with keys k1, k2, k1 give
                // k1 → [A, C] and k2 → [B].
                List<NDBInfo> tmplst = thisNdb.get(dimKey);
                if (tmplst == null) {
                    tmplst = new ArrayList<>();
                }
                tmplst.add(nitem);
                thisNdb.put(dimKey, tmplst);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("设置'%1$s'获取供方数据失败，原因：%2$s",
                    "FNSetoffByMatid_44", "mmc-mds-common"), gname, e.getMessage()));
        }

        List<Map<Long, BigDecimal>> remainData = new ArrayList<>();
        Map<Long, BigDecimal> planhsMap = new HashMap<>();
        Map<Long, BigDecimal> orderhsMap = new HashMap<>();
        Map<Long, List<Long>> matidSub = new HashMap<>();
        try (TraceSpan ts = Tracer.create("setOffByMatidlst2-step3", "FNSetoffByMatid")) {
            // 获取版本物料父子版本关系
            matidSub = SetOffCommonUtil.getProductSub(mrpdateid);
            // 自己进行冲减
            remainData = setoffSelf(odb, thisNdb, setseq, matidSub, setOffDimInfo, toolid);
            // Index 0 holds the remaining plan quantities passed to CreateRemainPlan, and index 1
            // holds the remaining order quantities passed to CreateRemainOrder.
            planhsMap = remainData.get(0);
            orderhsMap = remainData.get(1);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("冲减失败，失败原因：%s。",
                    "FNSetoffByMatid_39", "mmc-mds-common"), e.getMessage()));
        }
        try (TraceSpan ts = Tracer.create("setOffByMatidlst2-step4-CreateRemainOrder", "FNSetoffByMatid")) {
            // Runs after setoffSelf because it needs orderhsMap and the supply groups as that pass
            // left them.
            CreateRemainOrder(odb, orderhsMap, thisNdb, matidSub, setOffDimInfo, toolid);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("处理订单剩余物料失败，失败原因：%s。",
                    "FNSetoffByMatid_40", "mmc-mds-common"), e.getMessage()));
        }
        try (TraceSpan ts = Tracer.create("setOffByMatidlst2-step4-CreateRemainPlan", "FNSetoffByMatid")) {
            // Works on the flat sorted supply collection rather than the grouped map.
            CreateRemainPlan(ndb, planhsMap, toolid);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("处理预测剩余物料失败，失败原因：%s。",
                    "FNSetoffByMatid_41", "mmc-mds-common"), e.getMessage()));
        }

        // The elapsed time covers every step, including source-record generation and both
        // remainder steps.
        long elapsedTime = System.currentTimeMillis() - startTime;
        Map<String, String> metricsLabels = new HashMap<>(8);
        metricsLabels.put("toolid", String.valueOf(toolid));
        metricsLabels.put("setoffsetid", String.valueOf(setoffsetid));
        //物料数量
        metricsLabels.put("matCount", String.valueOf(matidlst != null ? matidlst.size() : 0));
        //需求数据量
        metricsLabels.put("demandCount", String.valueOf(odb.size()));
        //供给数据量
        metricsLabels.put("supplyCount", String.valueOf(ndb.size()));
        //总数据量
        metricsLabels.put("dataCount", String.valueOf((matidlst != null ? matidlst.size() : 0) + odb.size() + ndb.size()));
        //耗时
        metricsLabels.put("cost", String.valueOf(elapsedTime));
        SetOffCommonUtil.bizMetrics("setOffByMatidlst2V2_elapsed_time", metricsLabels, elapsedTime, "mds_FNSetoffByMatid2");
        return true;
    }

    /**
     * 按冲减类型（物料或产品模型）分派冲减逻辑，类型为空时按物料处理
     **/
    private boolean setOffByMatidlstByNewPmCalc(DynamicObject setoffset, DynamicObject setseq, Long dataverid, Long toolid,
                                                List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids, Map<String, QFilter> materialQFilter) {
        // An empty setofftype is treated as material. Any value other than material or
        // productmodel returns true without running a setoff.
        String setofftype = setoffset.getString("setofftype");
        if(setofftype.isEmpty()){
            setofftype = "material";
        }
        if ("material".equals(setofftype)) {
            return setOffByMatidlstByMaterial(setoffset, setseq, dataverid, toolid, matidlst, orderidlst, mdsidlist, manumasterids, materialQFilter);
        } else if("productmodel".equals(setofftype)) {
            return setOffByMatidlstByProductModel(setoffset, setseq,  dataverid,  toolid,  matidlst,  orderidlst,  mdsidlist,  manumasterids,  materialQFilter);
        }
        return true;
    }


    /*
     * Runs a material-based setoff for one setoff scheme in four ordered steps. First it generates
     * demand source records for each demand entry and loads the pending demand data. Next it generates
     * supply records, including product-model records that are split into materials, and groups the
     * supply ledger by dimension key. It then offsets demand against supply and writes records for the
     * remaining order and forecast quantities. Each step reads the previous step's output (odb,
     * thisNdb, and the consumed-quantity maps from setoffSelf) and wraps any exception in a
     * KDBizException, so one failure stops all later steps.
     */
    /**
     * 物料预测冲减方法
     *
     * @param setoffset  冲减方案
     * @param setseq     冲减配置
     * @param dataverid  数据版本
     * @param toolid     引用工具ID
     * @param matidlst   物料
     * @param orderidlst 需求订单ID列表
     * @param mdsidlist  需求预测ID列表
     * @return boolean
     */
    @SuppressWarnings("java:S3776")
    private boolean setOffByMatidlstByMaterial(DynamicObject setoffset, DynamicObject setseq,
                                               Long dataverid, Long toolid, List<Long> matidlst,
                                               Set<Long> orderidlst, Set<Long> mdsidlist,
                                               Map<Long, Set<Long>> manumasterids,
                                               Map<String, QFilter> materialQFilter) {
        long startTime = System.currentTimeMillis();
        long setoffsetid = setoffset.getLong("id");
        DynamicObject setOffDim = setoffset.getDynamicObject("setoffdim");

        // Reloads the dimension definition from cache by primary key, so dimension fields are read
        // from the mds_setoffdim record rather than from the reference stored on the scheme.
        setOffDim = BusinessDataServiceHelper.loadSingleFromCache(setOffDim.getPkValue(), "mds_setoffdim");

        // 获取冲减方案中的维度关系
        SetOffDimInfo setOffDimInfo = buildSetOffDimInfo(setOffDim);
        fieldSetList = SetOffCommonUtil.buildSetoffFieldSet();
        DynamicObjectCollection sentrys = setoffset.getDynamicObjectCollection("entryentitys");
        DynamicObjectCollection odb = new DynamicObjectCollection();
        // sname tracks the demand setting being processed, so the step-1 error message names the
        // entry that failed.
        String sname = "";
        // After the demand loop, sxh holds the last demand entry's sequence value, and step 2
        // passes that value to supply record generation.
        Integer sxh = 0;
        // The data version id is passed to record generation and later to getProductSub for the
        // material hierarchy.
        Long mrpdateid = dataverid;
        List<Long> polimatlst = new ArrayList<>();
        //step1 需求记录生成
        try (TraceSpan ts = Tracer.create("setOffByMatidlstByMaterial-step1", "FNSetoffByMatid")){
            for (DynamicObject sitem : sentrys) {
                sname = sitem.getDynamicObject("salesetid").getString("name");
                sxh = sitem.getInt("sxh");
                // manumasterids is keyed by the entry's own id; the entry's material list is
                // narrowed against matidlst, and entries left with no materials generate nothing.
                polimatlst = getPolicymatidlst(manumasterids.get(sitem.getLong("id")), matidlst);
                if (!polimatlst.isEmpty()) {
                    try (TraceSpan ts1 = Tracer.create("BillFieldChange", "setOffByMatidlstByMaterial-step1-gen")) {
                        BillFieldChange.genSetoffSourceRecords(sitem.getDynamicObject("salesetid").getLong("id"),
                                toolid, setoffsetid, mrpdateid, sxh,
                                polimatlst, orderidlst, mdsidlist);
                    }
                }
            }
            // Demand data is fetched once, after every demand entry has generated its records, and
            // is filtered by scheme id, the materials and the demand dimension list.
            try (TraceSpan ts1 = Tracer.create("setOffByMatidlstByMaterial-step1-getRequestData", "FNSetoffByMatid")){
                // 提取待冲减的需方数据
                odb = getRequestData(setoffsetid, matidlst, setOffDimInfo.getReqDimList());
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("设置“%1$s”获取需方数据失败，失败原因：%2$s。", "FNSetoffByMatid_43", "mmc-mds-common"), sname, e.getMessage()));
        }

        DynamicObjectCollection gentrys = setoffset.getDynamicObjectCollection("entryentityg");
        DynamicObjectCollection ndb = new DynamicObjectCollection();
        String gname = "";

        Map<String, List<NDBInfo>> thisNdb = new HashMap<>(64); // 维度Key和同维度下的计划信息
        List<DynamicObject> processedNdbList = new ArrayList<>();
        Set<Long> proModelIds = new HashSet<>(); // 产品型号收集的容器
        // This two-element array is handed to genSetoffSourceRecordsByPro and later read as the
        // two flags for SetOtherProp, so any values written during generation reach the split
        // records.
        boolean[] splitOutFlags = {false, false};

        // step2 供方记录生成
        try (TraceSpan ts = Tracer.create("setOffByMatidlstByMaterial-step2", "FNSetoffByMatid")) {
            for (DynamicObject gitem : gentrys) {
                polimatlst = getPolicymatidlst(manumasterids.get(gitem.getLong("id")), matidlst);
                gname = gitem.getDynamicObject("providersetid").getString("name");
                long billFieldId = gitem.getDynamicObject("providersetid").getLong("id");
                try (TraceSpan ts1 = Tracer.create("BillFieldChange", "setOffByMatidlstByMaterial-step2-gen")) {
                    // proModelIds accumulates product model ids across all supply entries and is
                    // used once below to load the supply ledger.
                    BillFieldChange.genSetoffSourceRecordsByPro(billFieldId, toolid, setoffsetid,
                            mrpdateid, sxh, polimatlst, proModelIds, splitOutFlags);
                }
            }

            // 提取供给台帐
            try (TraceSpan ts1 = Tracer.create("setOffByMatidlstByMaterial-step2-getProviderRecord", "FNSetoffByMatid")) {
                // The loaded ledger is then sorted by recorddate compared as strings, so earlier
                // supply comes first in every dimension list built below.
                ndb = getProviderRecord(setoffsetid, matidlst, new ArrayList<>(proModelIds),
                    setOffDimInfo.getProDimList());
            }
            // ndb按记录日期重新排序
            ndb.sort((v1, v2) -> v1.getString("recorddate")
                .compareTo(v2.getString("recorddate")));

            List<DynamicObject> proModelRecords = new ArrayList<>();
            for (DynamicObject obj : ndb) {
                // Records with a positive productmodel are at product-model level and must be
                // split into materials; all others go straight into processedNdbList.
                if (obj.getLong("productmodel") > 0L) {
                    proModelRecords.add(obj);
                } else {
                    processedNdbList.add(obj);
                }
            }
            if (!proModelRecords.isEmpty()) {
                List<DynamicObject> splitRecords = ProductModelSplitService.splitProductModelToMaterial(proModelRecords);
                BillFieldChange.SetOtherProp(splitRecords, splitOutFlags[0], splitOutFlags[1]);
                // 给拆分出的记录分配临时ID
                long splitIdBase = System.nanoTime();
                // Split records get temporary ids from one nanoTime base plus their index, e.g.
                // base 5000 gives 5000, 5001, 5002; these ids become NDBInfo mainid and are the
                // keys CreateRemainPlan looks up in planhsMap.
                for (int i = 0; i < splitRecords.size(); i++) {
                    splitRecords.get(i).set("id", splitIdBase + i);
                }
                processedNdbList.addAll(splitRecords);
                // The list is sorted again after merging, so split records fall into date order
                // among the direct supply records.
                processedNdbList.sort((v1, v2) -> v1.getString("recorddate").compareTo(v2.getString("recorddate")));
            }

            for (DynamicObject obj : processedNdbList) {
                Long omatid = obj.getLong("materiel");
                NDBInfo nitem = new NDBInfo();
                nitem.setItemobj(obj);
                nitem.setReDate(obj.getDate("recorddate"));
                nitem.setMatid(omatid);
                nitem.setEntryid(obj.getLong("billentryid"));
                nitem.setMainid(obj.getLong("id"));
                nitem.setVerid(obj.getLong("fcvrnnum"));
                
                // Supply records with equal values on the supply dimensions share one key, and
                // each key's list keeps recorddate order because processedNdbList is already
                // sorted.
                String dimKey = buildProDimKey(obj, setOffDimInfo.getProDimList(), null);
                List<NDBInfo> tmplst = thisNdb.get(dimKey);
                // The first record of a key creates its list; putting the list back on every
                // iteration keeps the map entry pointing to it.
                if (tmplst == null) {
                    tmplst = new ArrayList<>();
                }
                tmplst.add(nitem);
                thisNdb.put(dimKey, tmplst);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("设置'%1$s'获取供方数据失败，原因：%2$s", "FNSetoffByMatid_44", "mmc-mds-common"), gname, e.getMessage()));
        }

        List<Map<Long, BigDecimal>> remainData = new ArrayList<>();
        Map<Long, BigDecimal> planhsMap = new HashMap<>();
        Map<Long, BigDecimal> orderhsMap = new HashMap<>();
        // Material-to-subordinate-material hierarchy for the data version, used both by the offset
        // and by the order remainder step.
        Map<Long, List<Long>> matidSub = new HashMap<>();

        // step3 冲减过程
        try (TraceSpan ts = Tracer.create("setOffByMatidlstByMaterial-step3", "FNSetoffByMatid")) {
            // 获取物料的上下阶关系
            matidSub = SetOffCommonUtil.getProductSub(mrpdateid);
            // setoffSelf returns two maps: index 0 holds quantity consumed per supply record id,
            // and index 1 holds quantity consumed per demand record.
            remainData = setoffSelf(odb, thisNdb, setseq, matidSub, setOffDimInfo, toolid);
            planhsMap = remainData.get(0);
            orderhsMap = remainData.get(1);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("冲减失败，失败原因：%s。", "FNSetoffByMatid_39", "mmc-mds-common"), e.getMessage()));
        }

        // step4 处理订单的剩余物料 处理预测的剩余物料
        // 处理订单的剩余物料
        try (TraceSpan ts = Tracer.create("setOffByMatidlstByMaterial-step4-CreateRemainOrder", "FNSetoffByMatid")) {
            // Order remainders are computed from odb and the demand-side consumed quantities, with
            // thisNdb and the hierarchy also supplied.
            CreateRemainOrder(odb, orderhsMap, thisNdb, matidSub, setOffDimInfo, toolid);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("处理订单剩余物料失败，失败原因：%s。", "FNSetoffByMatid_40", "mmc-mds-common"), e.getMessage()));
        }

        // 处理预测的剩余物料
        try (TraceSpan ts = Tracer.create("setOffByMatidlstByMaterial-step4-CreateRemainPlan", "FNSetoffByMatid")) {
            // Forecast remainders cover processedNdbList, so split product-model records get
            // remainder rows under their temporary ids.
            CreateRemainPlan(processedNdbList, planhsMap, toolid);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("处理预测剩余物料失败，失败原因：%s。", "FNSetoffByMatid_41", "mmc-mds-common"), e.getMessage()));
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        Map<String, String> metricsLabels = new HashMap<>(8);
        metricsLabels.put("toolid", String.valueOf(toolid));
        metricsLabels.put("setoffsetid", String.valueOf(setoffsetid));
        // A null material list counts as zero here and in dataCount.
        metricsLabels.put("matCount", String.valueOf(matidlst != null ? matidlst.size() : 0));
        metricsLabels.put("demandCount", String.valueOf(odb.size()));
        metricsLabels.put("supplyCount", String.valueOf(ndb.size()));
        // dataCount adds materials, demand rows and supply rows, e.g. 10 + 40 + 25 = 75.
        metricsLabels.put("dataCount", String.valueOf((matidlst != null ? matidlst.size() : 0) + odb.size() + ndb.size()));
        metricsLabels.put("cost", String.valueOf(elapsedTime));
        SetOffCommonUtil.bizMetrics("setOffByMatidlstByMaterial_elapsed_time", metricsLabels, elapsedTime, "mds_FNSetoffByMatid2");
        // Failures surface only as KDBizException from the steps above, so any normal return is
        // true.
        return true;
    }

    /**
     * 处理预测剩余物料
     *
     * @return boolean
     */
    private boolean CreateRemainPlan(List<DynamicObject> ndbList, Map<Long, BigDecimal> PlanMap, Long toolid) {
        // Builds one setoff row per supply record from its consumed quantity in PlanMap, then
        // saves all rows together.
        List<FNSetOffList> lstCanSave = new ArrayList<>(16);
        // 预测未冲减的剩余数量生成冲减记录
        for (DynamicObject ndbitem : ndbList) {
            Long nid = ndbitem.getLong("id");
            BigDecimal hasqty = PlanMap.get(nid);
            // A supply record never matched during the offset has consumed zero and keeps its full
            // quantity as remainder.
            if (hasqty == null) {
                hasqty = BigDecimal.ZERO;
            }
            BigDecimal qty = ndbitem.getBigDecimal("qty");
            // Remainder is forecast quantity minus consumed, e.g. 100 - 30 = 70, and is written as
            // remaining, executable and hw remaining quantity.
            BigDecimal rqty = qty.subtract(hasqty);
            // No demand record is passed, so the row's base values come from the supply record
            // alone.
            FNSetOffList sOff = setSetOffValue(null, ndbitem, false);
            sOff.setFforecastqty(qty);
            sOff.setFremainqty(rqty);
            sOff.setFexecqty(rqty);
            sOff.setFhwremainqty(rqty);
            // Rows are marked as quantity setoff "1" with setoff type "D".
            sOff.setFisqtysetoff("1");
            sOff.setFsetofftype("D");
            sOff.setFokdate(null);
            sOff.setFproorg(ndbitem.getLong("stockorg"));
            // Demand org is 0 and demand offset is blank because these rows have no demand side.
            sOff.setFreqorg(0L);
            sOff.setFdemandoffset("");
            sOff.setFproauxpropertyid(ndbitem.getLong("auxproperty"));
            sOff.setFproconfigid(ndbitem.getLong("configid"));
            sOff.setFproplanscopeid(ndbitem.getLong("planscope"));
            sOff.setFproprojectid(ndbitem.getLong("project"));
            sOff.setFtoolid(toolid);
            // An empty demand-offset provider set defaults to "A".
            if ("".equals(sOff.getFdemandoffproset())) {
                sOff.setFdemandoffproset("A");
            }
            lstCanSave.add(sOff);
        }
        // All rows are saved in one call after the loop, which receives an empty list when there
        // is no supply.
        save(lstCanSave);
        return true;
    }


    /*
     * Offsets one offset setting's demand rows against its supply rows in stages, and records metrics
     * on the run. First it generates source records for each demand-side and supply-side entry and
     * loads the demand rows (odb) and supply rows (ndb). Next it offsets them by material. It then
     * matches demand still left over to supply rows that carry only a product model, and finally
     * writes out the remaining demand and supply. Two maps keyed by row id, planhsMap for supply and
     * orderhsMap for demand, hold the quantity already offset. They are filled by the material offset
     * and then changed in place by each later stage, so the stages must run in this order. Each stage
     * turns any failure into a KDBizException with its own message.
     */
    /**
     * The only state is fieldSetList, which is replaced on every offset run, so calls on the same
     * instance share it.
     */
    /**
     * 按物料列表冲减，并在物料冲减后按产品型号继续冲减
     */
    private boolean setOffByMatidlstByProductModel(DynamicObject setoffset, DynamicObject setseq, Long dataverid, Long toolid
            , List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids, Map<String, QFilter> materialQFilter) {
        // The start time is taken before any loading, so the elapsed-time metric at the end covers
        // every stage, including the data queries.
        long startTime = System.currentTimeMillis();
        long setoffsetid = setoffset.getLong("id");
        DynamicObject setOffDim = setoffset.getDynamicObject("setoffdim");
        // The dimension is reloaded as a full mds_setoffdim record by its primary key, and the
        // demand and supply dimension lists are built from that cached record.
        setOffDim = BusinessDataServiceHelper.loadSingleFromCache(setOffDim.getPkValue(), "mds_setoffdim");
        SetOffDimInfo setOffDimInfo = buildSetOffDimInfo(setOffDim);

        // Rebuilt on each run, so every run sees the field set as it is at that moment.
        fieldSetList = SetOffCommonUtil.buildSetoffFieldSet();

        DynamicObjectCollection sentrys = setoffset.getDynamicObjectCollection("entryentitys");
        DynamicObjectCollection odb = new DynamicObjectCollection();
        // sname and sxh live outside the loop. If step 1 fails, the error names the entry being
        // processed, or an empty name if the failure came before the first entry. The last entry's
        // sxh is also the value passed to every supply-side generation call in step 2.
        String sname= "";
        Integer sxh = 0;
        // The data version id is used throughout as the MRP date version, both for source
        // generation and for the substitute lookup.
        Long mrpdateid = dataverid;

        List<Long> polimatlst = new ArrayList<>();
        try {
            try (TraceSpan ts = Tracer.create("setOffByMatidlstByProductModel-step1", "FNSetoffByMatid")) {
                // For each demand-side entry, getPolicymatidlst combines that entry's
                // manufacturing-master set, looked up by entry id, with matidlst.
                for (DynamicObject sitem : sentrys) {
                    sname = sitem.getDynamicObject("salesetid").getString("name");
                    sxh = sitem.getInt( "sxh");//序号
                    polimatlst = getPolicymatidlst(manumasterids.get(sitem.getLong("id")),matidlst);
                    // Source generation is skipped for an entry whose material list comes out
                    // empty.
                    if (!polimatlst.isEmpty()) {
                        try (TraceSpan ts1 = Tracer.create("BillFieldChange", "setOffByMatidlstByProductModel-step1-gen")) {
                            BillFieldChange.genSetoffSourceRecords(
                                    sitem.getDynamicObject("salesetid").getLong("id"),  //配置
                                    toolid,
                                    setoffsetid,
                                    mrpdateid,
                                    sxh,
                                    polimatlst,
                                    orderidlst,
                                    mdsidlist
                            );
                        }
                    }
                }

                try (TraceSpan ts1 = Tracer.create("setOffByMatidlstByProductModel-step1-getRequestData", "FNSetoffByMatid")) {
                    // Demand rows are loaded once, after every entry's source records exist, and
                    // are filtered by setting id, materials and the demand dimensions.
                    odb = getRequestData(setoffsetid, matidlst, setOffDimInfo.getReqDimList());
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("设置“%1$s”获取需方数据失败，失败原因：%2$s。", "FNSetoffByMatid_43",
                                    "mmc-mds-common"),
                            sname,e.getMessage())
            );
        }


        DynamicObjectCollection gentrys = setoffset.getDynamicObjectCollection("entryentityg");
        DynamicObjectCollection ndb = new DynamicObjectCollection();
        String gname ="";
        Map<String, List<NDBInfo>> thisNdb = new HashMap<>(64);
        Set<Long> proModelIds = new HashSet<>();
        try {
            try (TraceSpan ts = Tracer.create("setOffByMatidlstByProductModel-step2", "FNSetoffByMatid")) {
                for (DynamicObject gitem : gentrys) {
                    // Unlike step 1, generation runs even when the material list is empty. The
                    // same proModelIds set is given to every call and then to getProviderRecord,
                    // so any ids added to it widen the supply query.
                    polimatlst = getPolicymatidlst(manumasterids.get(gitem.getLong("id")),matidlst);
                    gname = gitem.getDynamicObject( "providersetid").getString("name");

                    try (TraceSpan ts1 = Tracer.create("BillFieldChange", "setOffByMatidlstByProductModel-step2-gen")) {
                        BillFieldChange.genSetoffSourceRecordsByPro(
                                gitem.getDynamicObject("providersetid").getLong("id"), //配置
                                toolid,
                                setoffsetid,
                                mrpdateid,
                                sxh,
                                polimatlst,
                                proModelIds
                        );
                    }
                }

                try (TraceSpan ts1 = Tracer.create("setOffByMatidlstByProductModel-step2-getProviderRecord", "FNSetoffByMatid")) {
                    ndb = getProviderRecord(setoffsetid, matidlst, new ArrayList<>(proModelIds), setOffDimInfo.getProDimList());
                }


                // Supply rows are sorted by the recorddate string in ascending order. Both the
                // per-dimension lists below and the product-model groups keep this order, so
                // earlier supply is used up first.
                ndb.sort((d1, d2) -> d1.getString("recorddate").compareTo(d2.getString("recorddate")));

                for (DynamicObject obj : ndb) {
                    Long omatid = obj.getLong("materiel");
                    // Only rows with a real material and a non-negative quantity go into thisNdb.
                    // Product-model-only rows (materiel <= 0) stay in ndb, and matchByProductModel
                    // reads them from there.
                    if (omatid > 0 && obj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) >= 0) {
                        NDBInfo nitem = new NDBInfo();
                        nitem.setItemobj(obj);
                        nitem.setReDate(obj.getDate("recorddate"));
                        nitem.setMatid(omatid);
                        nitem.setEntryid(obj.getLong("billentryid"));
                        nitem.setMainid(obj.getLong("id"));
                        nitem.setVerid(obj.getLong("fcvrnnum"));
                        // Rows with the same supply-dimension key are collected into one list in
                        // date order. The list is put back into the map after each add, which also
                        // stores a newly created list.
                        String dimKey = buildProDimKey(obj, setOffDimInfo.getProDimList(), null);
                        List<NDBInfo> tmplst = thisNdb.get(dimKey);
                        if (tmplst == null) {
                            tmplst = new ArrayList<>();
                        }
                        tmplst.add(nitem);
                        thisNdb.put(dimKey, tmplst);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("设置'%1$s'获取供方数据失败，原因：%2$s", "FNSetoffByMatid_44",
                                    "mmc-mds-common"),
                            gname, e.getMessage())
            );
        }
        // 执行冲减
        List<Map<Long, BigDecimal>> remainData = new ArrayList<>();//0为供方，1为需方
        Map<Long,BigDecimal> planhsMap = new HashMap<>(); //供方（预测或采购计划）
        Map<Long,BigDecimal> orderhsMap = new HashMap<>();//需方（销售或独立需求）
        Map<Long, List<Long>> matidSub = new HashMap<>(); //替代件
        try {
            try (TraceSpan ts = Tracer.create("setOffByMatidlstByProductModel-step3a", "FNSetoffByMatid")) {
                // Substitute materials are loaded for this data version, and the same map is used
                // again when the remaining demand is created.
                matidSub = SetOffCommonUtil.getProductSub(mrpdateid);
                // setoffSelf returns the offset quantity per row id: index 0 holds supply rows,
                // index 1 holds demand rows.
                remainData = setoffSelf(odb, thisNdb, setseq, matidSub, setOffDimInfo,toolid);
                planhsMap = remainData.get(0);
                orderhsMap = remainData.get(1);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("冲减失败，失败原因：%s。","FNSetoffByMatid_39", "mmc-mds-common"),
                            e.getMessage())
            );
        }

        // 产品型号冲减：将剩余未满足量按产品型号继续冲减
        try (TraceSpan ts = Tracer.create("setOffByMatidlstByProductModel-step3b", "FNSetoffByMatid")) {
            // This runs after the material offset and changes orderhsMap and planhsMap in place,
            // so the remainder steps see quantities already used by product-model matching.
            matchByProductModel(odb, ndb, orderhsMap, planhsMap, toolid, setOffDimInfo);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("产品型号冲减失败，失败原因：%s。","FNSetoffByMatid_49", "mmc-mds-common"),
                            e.getMessage())
            );
        }

        //处理需方剩余物料（即供方物料不足的物料）
        try (TraceSpan ts = Tracer.create("setOffByMatidlstByProductModel-step4-CreateRemainOrder", "FNSetoffByMatid")) {
            // Remaining demand is worked out from orderhsMap, which already includes both the
            // material offset and the product-model offset.
            CreateRemainOrder(odb,orderhsMap,thisNdb,matidSub, setOffDimInfo, toolid);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("处理订单剩余物料失败，失败原因：%s。","FNSetoffByMatid_40", "mmc-mds-common"),
                            e.getMessage())
            );
        }
        //处理供方剩余物料
        try (TraceSpan ts = Tracer.create("setOffByMatidlstByProductModel-step4-CreateRemainPlan", "FNSetoffByMatid")) {
            // Remaining supply uses planhsMap, so product-model supply consumed by
            // matchByProductModel is not reported again as left over.
            CreateRemainPlan(ndb,planhsMap, toolid);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("处理预测剩余物料失败，失败原因：%s。","FNSetoffByMatid_41", "mmc-mds-common"),
                            e.getMessage())
            );
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        // 标签 (Map<String, String>)
        Map<String, String> metricsLabels = new HashMap<>(8);
        metricsLabels.put("toolid", String.valueOf(toolid));
        metricsLabels.put("setoffsetid", String.valueOf(setoffsetid));
        metricsLabels.put("matCount", String.valueOf(matidlst != null ? matidlst.size() : 0));
        metricsLabels.put("demandCount", String.valueOf(odb.size()));
        metricsLabels.put("supplyCount", String.valueOf(ndb.size()));
        // dataCount adds materials, demand rows and supply rows, for example 10 + 5 + 3 = 18. A
        // null matidlst counts as 0.
        metricsLabels.put("dataCount", String.valueOf((matidlst != null ? matidlst.size() : 0) + odb.size() + ndb.size()));

        // 附加单一数字记录 (elapsedTime)
        metricsLabels.put("cost", String.valueOf(elapsedTime));
        // The elapsed time is sent both as the metric value and as the "cost" label.
        SetOffCommonUtil.bizMetrics("setOffByMatidlstByProductModel_elapsed_time", metricsLabels, elapsedTime,"mds_FNSetoffByMatid2");

        // Success always returns true. Every failure leaves this method as a KDBizException
        // instead.
        return true;
    }

    // ==================== 产品型号冲减 ====================

    /**
     * 产品型号冲减：将ndb中产品型号供应与odb中物料需求按产品型号匹配
     *
     * @param odb 需方单据
     * @param ndb 供方单据
     * @param orderhsMap 需方冲减量
     * @param planhsMap 供方冲减量（产品型号冲减在 planhsMap 中记账）
     * @param toolid 工具ID
     * @param setOffDimInfo 维度配置
     */
    private void matchByProductModel(DynamicObjectCollection odb,
                                      DynamicObjectCollection ndb,
                                      Map<Long, BigDecimal> orderhsMap,
                                      Map<Long, BigDecimal> planhsMap,
                                      Long toolid,
                                      SetOffDimInfo setOffDimInfo) {

        // With no dimension info, both lists are null and are passed to buildDimKeyWithPM as they
        // are.
        List<String> proDimList = setOffDimInfo != null ? setOffDimInfo.getProDimList() : null;
        List<String> reqDimList = setOffDimInfo != null ? setOffDimInfo.getReqDimList() : null;

        // 1. ndb中产品型号供应（productmodel不为空且material为空）
        List<DynamicObject> pmSupplyObjs = new ArrayList<>();
        for (DynamicObject obj : ndb) {
            // A supply row counts as product-model supply only when it has no material (materiel
            // <= 0) and a product model greater than 0.
            if (obj.getLong("materiel") <= 0 && obj.getLong("productmodel") > 0) {
                pmSupplyObjs.add(obj);
            }
        }

        if (pmSupplyObjs.isEmpty()) {
            return; // 无产品型号供应，直接返回
        }

        // 2. 按维度key + pmId分组，构建 pmSupplyMap
        Map<String, List<DynamicObject>> pmSupplyMap = new LinkedHashMap<>();
        for (DynamicObject supply : pmSupplyObjs) {
            // The key is built from the supply dimensions plus the row's product model. The demand
            // side builds its key from reqDimList plus the mapped product model, so both lists
            // must produce equal keys for a match.
            String dimKey = buildDimKeyWithPM(supply, proDimList, supply.getLong("productmodel"));
            pmSupplyMap.computeIfAbsent(dimKey, k -> new ArrayList<>()).add(supply);
        }

        // 3. 筛选有剩余未满足量的需方物料，收集 matId 并批量查询 matToPmMap
        Set<Long> demandMatIds = new HashSet<>();
        // This first pass only collects materials that still have unmet demand, which keeps the
        // material-to-product-model lookup small.
        for (DynamicObject odbItem : odb) {
            Long oid = odbItem.getLong("id");
            BigDecimal totalQty = odbItem.getBigDecimal("qty");
            BigDecimal offsetQty = orderhsMap.getOrDefault(oid, BigDecimal.ZERO);
            if (totalQty.subtract(offsetQty).compareTo(BigDecimal.ZERO) > 0) {
                long matid = odbItem.getLong("materiel");
                if (matid > 0) {
                    demandMatIds.add(matid);
                }
            }
        }

        if (demandMatIds.isEmpty()) {
            return; // 无有剩余量的需方物料，直接返回
        }

        Map<Long, Long> matToPmMap = ProductModelSplitService.getMaterialToProductModelMapFromMaterial(demandMatIds);
        if (matToPmMap.isEmpty()) {
            return; // 无有效产品型号映射，直接返回
        }

        // 4. 构建 lstCanSave
        List<FNSetOffList> lstCanSave = new ArrayList<>();

        for (DynamicObject odbItem : odb) {
            String setofftype = odbItem.getString("demandoffset");
            // A blank demandoffset is treated as "B". Rows of type "A" (in any case) never take
            // part in product-model matching.
            if ("".equals(setofftype)) setofftype = "B";
            if ("A".equalsIgnoreCase(setofftype)) {
                continue;
            }

            Long oid = odbItem.getLong("id");
            BigDecimal totalQty = odbItem.getBigDecimal("qty");
            BigDecimal offsetQty = orderhsMap.getOrDefault(oid, BigDecimal.ZERO);
            // For example, qty 100 with 60 already offset in orderhsMap leaves a remainQty of 40.
            BigDecimal remainQty = totalQty.subtract(offsetQty);

            if (remainQty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            // 通过 matToPmMap 获取需方物料的产品型号
            Long matid = odbItem.getLong("materiel");
            Long demandPmId = matToPmMap.get(matid);
            // Demand whose material has no product model, or has one that is not positive, is
            // skipped.
            if (demandPmId == null || demandPmId <= 0) {
                continue;
            }

            // 产品型号匹配
            String reqDimKey = buildDimKeyWithPM(odbItem, reqDimList, demandPmId);
            List<DynamicObject> matchedSupplies = pmSupplyMap.get(reqDimKey);
            if (matchedSupplies == null || matchedSupplies.isEmpty()) {
                continue;
            }

            for (DynamicObject supply : matchedSupplies) {
                // Once the demand is fully met, no further supply rows are used for it.
                if (remainQty.compareTo(BigDecimal.ZERO) <= 0) {
                    break;
                }

                long supplyId = supply.getLong("id");
                // The supply still available is its qty minus what planhsMap already records for
                // it. This total grows across demand rows within this method, so one supply row
                // can be shared by several demands.
                BigDecimal hasqty = planhsMap.getOrDefault(supplyId, BigDecimal.ZERO);
                BigDecimal nqty = supply.getBigDecimal("qty");
                BigDecimal reqty = nqty.subtract(hasqty);

                if (reqty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                // 构建冲减记录
                FNSetOffList sOff = setSetOffValue(odbItem, supply, false);
                // Product-model records are marked with type "A" and fisqtysetoff "1", and they
                // carry the supply's product model.
                sOff.setFsetofftype("A");
                sOff.setFisqtysetoff("1");
                sOff.setFtoolid(toolid);
                sOff.setFproproductmodel(supply.getLong("productmodel"));

                BigDecimal setoffQty;
                // Example: 50 available against a remaining demand of 40 offsets 40 and leaves the
                // demand at 0. With 30 available, it offsets 30 and leaves 10. In both cases
                // planhsMap grows by the amount offset.
                if (reqty.compareTo(remainQty) > 0) {
                    setoffQty = remainQty;
                    remainQty = BigDecimal.ZERO;
                    planhsMap.put(supplyId, hasqty.add(setoffQty));
                } else {
                    setoffQty = reqty;
                    remainQty = remainQty.subtract(reqty);
                    planhsMap.put(supplyId, hasqty.add(setoffQty));
                }

                sOff.setFsetoffqty(setoffQty);
                sOff.setFforecastqty(supply.getBigDecimal("qty"));
                sOff.setFqty(odbItem.getBigDecimal("qty"));
                // The remaining, hwremaining and execution quantities all hold the supply row's
                // leftover after this record. fsalremainqty holds the demand left after it.
                BigDecimal supplyRemain = reqty.subtract(setoffQty);
                sOff.setFremainqty(supplyRemain);
                sOff.setFhwremainqty(supplyRemain);
                sOff.setFexecqty(supplyRemain);
                sOff.setFsalremainqty(remainQty);
                lstCanSave.add(sOff);
            }

            // 更新需方已满足量
            if (totalQty.compareTo(remainQty) > 0) {
                orderhsMap.put(oid, totalQty.subtract(remainQty));
            }
        }

        // 批量写入 + 更新可执行量
        save(updateExecqty(lstCanSave));
    }


    /*
     * Expands each demand and supply record's material into its BOM component list and groups the
     * results by supply/demand dimension key for set-off matching. getAllBomExpMatinfo explodes each
     * distinct material once and caches it by material id. Later records of the same material get a
     * field-by-field copy, and the per-record steps are re-applied to that copy. Both loops share one
     * cache, so supply records reuse demand explosions. The returned entry-keyed map can then go to
     * setBomIdtoRecord, which writes the chosen BOM id back to both record tables. getProDatatoDatabag
     * separately groups positive-quantity supply rows by dimension key.
     */
	/**
	 * 获取物料所有bom展开结果
	 * 传入参数：主数据、流水、匹配维度
	 * 区分需求和供给维度
	 * 结果：汇总物料维度
	 */
	public Map<Long,List<MatinvInfo>> getAllBomExpMatinfo(
			DynamicObject setoffset,
			Map<Integer, Set<Long>> refreshLLCReq,
			Map<Integer, Set<Long>> refreshLLCPro,
			SetOffDimInfo setOffDimInfo,
			Map<String, List<MatinvInfo>> bomMatOffDimPro,
			Map<String, List<MatinvInfo>> bomMatOffDimReq,
			Map<Long,DynamicObject> reqRecordsMap,
			Map<Long,DynamicObject> providerRecordsMap) {
		
		long setoffsetid = setoffset.getLong("id");
		long curorgid = RequestContext.get().getOrgId();
		DynamicObject BomExpobj = setoffset.getDynamicObject("bomexpid");
		Long bomexpid = 0L;
		if(BomExpobj != null) bomexpid = BomExpobj.getLong("id");
		// BomMat caches the exploded list per material id and is shared by both loops. BomMatreq
		// is the per-entry result. MatandPlanscope is handed to every setPlanscope call.
		Map<Long,List<MatinvInfo>> BomMat = new HashMap<>(500);
		Map<Long,List<MatinvInfo>> BomMatreq = new HashMap<>(500);
		Map<String,Long> MatandPlanscope = new HashMap<>(500);
		List<String> proDimList =  setOffDimInfo.getProDimList();
		List<String> reqDimList =  setOffDimInfo.getReqDimList();
		DynamicObjectCollection componentMatReq = getComponentMatReq(setoffsetid);
		DynamicObjectCollection componentMatPro = getComponentMatPro(setoffsetid);
		// After this if/else the flag is true only when isKeyNotInherit returned false and the
		// demand dimensions list planscope. For example, returned false with ["planscope"] gives
		// true, and returned true gives false whatever the list holds.
		boolean ishasreqplanscope = this.isKeyNotInherit("planscope", setOffDimInfo, "R");
		if(ishasreqplanscope == false && !reqDimList.isEmpty() && reqDimList.contains("planscope")){
			//需求不存在继承维度，需求维度存在 规划范围
			ishasreqplanscope = true;
		}else{
			ishasreqplanscope = false;
		}
		
		boolean ishasproplanscope = this.isKeyNotInherit("planscope", setOffDimInfo, "P");
		if(ishasproplanscope == false && !proDimList.isEmpty() && proDimList.contains("planscope")){
			//供给不存在继承维度，供给维度存在 规划范围
			ishasproplanscope = true;
		}else{
			ishasproplanscope = false;
		}
		
		if(componentMatReq != null && !componentMatReq.isEmpty()) {
			for(DynamicObject matitem : componentMatReq) {
				Long billid = matitem.getLong("billentryid");
				Long omatid = matitem.getLong("materialid");
				DynamicObject reqRecord = reqRecordsMap.get(matitem.getLong("reqbillid"));
				if(reqRecord == null) {
					continue;
				}
				String reqDimKey = buildReqDimKeyStr(reqRecord, setOffDimInfo, omatid, null);
				long orgId = matitem.getLong("reqorg") > 0 ? matitem.getLong("reqorg") : curorgid;
				// A null here means this material has not been exploded yet, in either loop.
				List<MatinvInfo> bomItems = BomMat.get(omatid);
				Long wbsid = matitem.getLong("srcwbs");
				if(bomItems == null) {
					List<MatinvInfo> bomMatLst;
					try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getBomMatLst", "SetOffCommonUtil");) {
						bomMatLst = SetOffCommonUtil.getBomMatLst(orgId, omatid, 0L, bomexpid,
								BigDecimal.ONE, wbsid); //生成结果
					}
					// An empty explosion is still cached below, so later rows with this material
					// take the else branch and work on an empty copy.
					if(!bomMatLst.isEmpty()) {
						try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getAllBomExpMatinfo-dealMatSetOffMethod", "SetOffCommonUtil");) {
							SetOffCommonUtil.dealMatSetOffMethod(bomMatLst,orgId);
						}
						 
						try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getAllBomExpMatinfo-dealBomNotSetoffMat", "SetOffCommonUtil");) {
							SetOffCommonUtil.dealBomNotSetoffMat(bomMatLst,omatid,"",0);//处理不参与冲销物料
						}
						 
						try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getAllBomExpMatinfo-dealMatAheadofday", "SetOffCommonUtil");) {
							SetOffCommonUtil.dealMatAheadofday(bomMatLst,omatid,0,"",0);//提前期
						}
						
						try(final TraceSpan ts = Tracer.create("getAllBomExpMatinfo-SetReqMatParentInfo", "FNSetoffByMatid");) {
							SetReqMatParentInfo(bomMatLst,reqRecord, matitem.getLong("reqbillid")  ,setOffDimInfo);//需求维度信息
						}
						
						if(ishasreqplanscope == true) {
							try(final TraceSpan ts = Tracer.create("getAllBomExpMatinfo-setPlanscope", "FNSetoffByMatid");) {
								setPlanscope(bomMatLst,orgId,MatandPlanscope);//规划范围
							}
						}
						
						// The first explosion always overwrites any list already under this key,
						// while copies further down only fill a key that is still absent.
						if(reqDimKey != null && !reqDimKey.isEmpty()) {
							bomMatOffDimReq.put(reqDimKey, bomMatLst);
						}
					}
					// Cached even when reqDimKey is empty, so the entry still gets a result and
					// later rows of this material reuse it.
					BomMatreq.put(billid, bomMatLst);
					BomMat.put(omatid, bomMatLst);
				}else {
					// With no dimension key a repeated material records nothing for this entry,
					// not even in BomMatreq.
					if(reqDimKey == null || reqDimKey.isEmpty()) {
					}else {
						// A copy keeps per-record steps from changing the cached list.
						// dealMatSetOffMethod is not re-run here, so the copy keeps whatever
						// fields CopyMatinvInfo carried over.
						List<MatinvInfo> bomitems = CopyMatinvInfo(bomItems);
						SetOffCommonUtil.dealBomNotSetoffMat(bomitems,omatid,"",0);
						SetOffCommonUtil.dealMatAheadofday(bomitems,omatid,0,"",0);
						SetReqMatParentInfo(bomitems,reqRecord, matitem.getLong("reqbillid"),setOffDimInfo);
						if(ishasreqplanscope == true) {
							try(final TraceSpan ts = Tracer.create("getAllBomExpMatinfo-setPlanscope", "FNSetoffByMatid");) {
								setPlanscope(bomitems,orgId,MatandPlanscope);//规划范围
							}
						}
						BomMatreq.put(billid, bomitems);
						if(! bomMatOffDimReq.containsKey(reqDimKey)) {
							bomMatOffDimReq.put(reqDimKey, bomitems);
						}
					}
				}
			}
			// Runs on the whole cache after the demand loop. BomMat is still filled further during
			// the supply loop, but that is not passed here.
			refreshLLCReq.putAll(BomLLC.refreshLLC(BomMat));
		}
		
		if(componentMatPro != null && !componentMatPro.isEmpty()) {
			// Holds only the first list recorded per material among supply rows, and feeds the
			// supply LLC refresh.
			Map<Long,List<MatinvInfo>> BomMatPro = new HashMap<>(500);
			// Declared outside the loop and set again on each path, so a key from an earlier row
			// never carries over.
			String proDimKey = null;
			for(DynamicObject matitem : componentMatPro) {
				Long billid = matitem.getLong("billentryid");
				Long omatid = matitem.getLong("materialid");
				Long wbsid = matitem.getLong("prowbs");
				List<MatinvInfo> Bomitem = BomMat.get(omatid);
				
				DynamicObject providerRecord = providerRecordsMap.get(matitem.getLong("probillid"));
				if(providerRecord == null) {
					continue;
				}
				long orgId = matitem.getLong("proorg") > 0 ? matitem.getLong("proorg") : curorgid;
				if(Bomitem == null) {
					try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getAllBomExpMatinfo-Bomitem == null", "SetOffCommonUtil");) {
						List<MatinvInfo> bomMatLst;
						bomMatLst = SetOffCommonUtil.getBomMatLst(orgId, omatid, 0L, bomexpid,BigDecimal.ONE, wbsid); //生成结果
						proDimKey = null;
						// Unlike the demand branch this also guards against a null list. A null
						// list is then cached as-is, and a later row of the same material would
						// pass it to CopyMatinvInfo.
						if(bomMatLst != null && !bomMatLst.isEmpty()) {
							SetOffCommonUtil.dealMatSetOffMethod(bomMatLst,orgId);
							SetOffCommonUtil.dealBomNotSetoffMat(bomMatLst,omatid,"",0);//处理不参与冲销物料
							SetOffCommonUtil.dealMatAheadofday(bomMatLst,omatid,0,"",0);//提前期
							SetProMatParentInfo(bomMatLst,providerRecord,setOffDimInfo);
							
							if(ishasproplanscope == true) {
								try(final TraceSpan ts1 = Tracer.create("getAllBomExpMatinfo-setPlanscope", "FNSetoffByMatid");) {
									setPlanscope(bomMatLst,orgId,MatandPlanscope);//规划范围
								}
							}
							// The key is only built for a non-empty explosion, so an empty result
							// is cached but not placed in bomMatOffDimPro.
							proDimKey = buildProDimKey(providerRecord, proDimList,omatid);
						}
						BomMatreq.put(billid, bomMatLst);
						BomMat.put(omatid, bomMatLst);
						BomMatPro.put(omatid, bomMatLst);
						if(proDimKey != null && !proDimKey.isEmpty()) {
							bomMatOffDimPro.put(proDimKey, bomMatLst);
						}
					}
				}else {
					try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getAllBomExpMatinfo-Bomitem != null", "SetOffCommonUtil");) {
						proDimKey = buildProDimKey(providerRecord, proDimList,omatid);
						if(proDimKey == null || proDimKey.isEmpty()) {
						}else {
							List<MatinvInfo> bomitems = CopyMatinvInfo(Bomitem);
							SetOffCommonUtil.dealBomNotSetoffMat(bomitems,omatid,"",0);
							SetOffCommonUtil.dealMatAheadofday(bomitems,omatid,0,"",0);
							SetProMatParentInfo(bomitems,providerRecord, setOffDimInfo);
							if(ishasproplanscope == true) {
								try(final TraceSpan ts1 = Tracer.create("getAllBomExpMatinfo-setPlanscope", "FNSetoffByMatid");) {
									setPlanscope(bomitems,orgId,MatandPlanscope);//规划范围
								}
							}
							BomMatreq.put(billid, bomitems);
							// If the material was first exploded in the demand loop, the first
							// supply row takes this branch and fills BomMatPro here.
							if(BomMatPro.get(omatid) == null) {// 如果父物料存在关联多个（这里只取符合供给维度第一的）
								BomMatPro.put(omatid, bomitems);
							}
							if(! bomMatOffDimPro.containsKey(proDimKey)) {
								bomMatOffDimPro.put(proDimKey, bomitems);
							}
						}
					}
				}
			}
			refreshLLCPro.putAll(BomLLC.refreshLLC(BomMatPro));
		}
		return BomMatreq;
	}
	
	/**
	 * 复制bom
	 * @param bomitem
	 */
	private List<MatinvInfo> CopyMatinvInfo(List<MatinvInfo> bomitem) {
		// Builds new objects with only the listed properties copied. Any property not set here
		// stays at its MatinvInfo constructor default in the copy.
		List<MatinvInfo> res = new ArrayList<>(bomitem.size());
		for (MatinvInfo matinvInfo : bomitem) {
			MatinvInfo matinvInfoNew = new MatinvInfo();
			matinvInfoNew.setQty(matinvInfo.getQty());//标准用量
			matinvInfoNew.setBomno(matinvInfo.getBomno());//单据编号
			matinvInfoNew.setBomlevel(matinvInfo.getBomlevel());//阶次
			matinvInfoNew.setUsefz(matinvInfo.getUsefz());//用量分子
			matinvInfoNew.setUsefm(matinvInfo.getUsefm());//用量分母
			
			matinvInfoNew.setTopmat(matinvInfo.getTopmat());//顶层物料
			matinvInfoNew.setLongno(matinvInfo.getLongno());//子项物料顺序编号
			matinvInfoNew.setMatid(matinvInfo.getMatid());//子项物料
			matinvInfoNew.setParentmatid(matinvInfo.getParentmatid());//父项物料
			matinvInfoNew.setBomid(matinvInfo.getBomid());//bomid
			matinvInfoNew.setShortno(matinvInfo.getShortno());// 短编号
			matinvInfoNew.setFauxpropertyid(matinvInfo.getFauxpropertyid());//辅助属性
			
			matinvInfoNew.setBomsupplyorg(matinvInfo.getBomsupplyorg());//供货组织
			matinvInfoNew.setBomwarehouse(matinvInfo.getBomwarehouse());//仓库
			
			//提前期
			matinvInfoNew.setLeadtimetype(matinvInfo.getLeadtimetype());//提前期类型
			matinvInfoNew.setFixedleadtime(matinvInfo.getFixedleadtime());//固定提前期
			matinvInfoNew.setChangeleadtime(matinvInfo.getChangeleadtime());//变动提前期
			matinvInfoNew.setPlaninfoid(matinvInfo.getPlaninfoid());//物料计划信息
			
			matinvInfoNew.setChangebatch(matinvInfo.getChangebatch());//变动批量
			matinvInfoNew.setDemandoffset(matinvInfo.getDemandoffset());//需求偏移
			
			matinvInfoNew.setStockorgid(matinvInfo.getStockorgid());//库存组织
			matinvInfoNew.setIstakefather(matinvInfo.isIstakefather());//是否取父项
			
			matinvInfoNew.setInvinfoid(matinvInfo.getInvinfoid());//物料库存信息
			
			//物料计划信息
			matinvInfoNew.setReqtypeid(matinvInfo.getReqtypeid());//需求类型
			matinvInfoNew.setManustrategyid(matinvInfo.getManustrategyid());//制造策略
			res.add(matinvInfoNew);
		}
		return res;
	}

	
 
	/**
	 * 获取物料固定提前期
	 */
	public Integer getMatAheadDay(Map<String, DynamicObject> matPlanInfo,Long org,Long matid) {
		// Looks up the plan info by "matid;;org": material 1001 in org 5 gives "1001;;5". The
		// fixed lead time is returned only when leadtimetype is "A", and 0 in every other case,
		// including no entry.
		Integer res = 0;
		StringBuilder skey = new StringBuilder();
		skey.append(matid);
		skey.append(";;");
		skey.append(org);
		DynamicObject planinfo = matPlanInfo.get(skey.toString());
		if(planinfo != null) {
			String atype = planinfo.getString("leadtimetype");
			if("A".equals(atype)) {
				res = planinfo.getInt("fixedleadtime");
			}
		}
		return res;
	}

	// 将总体bom数据结果 回写到 供需记录单据
	public void setBomIdtoRecord(Map<Long,List<MatinvInfo>> BomMatreq,Long setoffsetid){
		// An empty map issues no SQL.
		if(!BomMatreq.isEmpty()) {
			Iterator<Map.Entry<Long, List<MatinvInfo>>> entryIts = BomMatreq.entrySet().iterator();
			List<Object[]> updateBomid = new ArrayList<>(100);
			// Deduplicates by parent material across all entries, so only the first component seen
			// for each parent, in HashMap iteration order, decides that parent's BOM id.
			Set<Long> matExists = new HashSet<>(100);
			while(entryIts.hasNext()){
				Map.Entry<Long, List<MatinvInfo>> entry = entryIts.next();
				for(MatinvInfo bomitem:entry.getValue()) {
					Long pid = bomitem.getParentmatid();
					if(matExists.add(pid)){
						Long bomid = bomitem.getBomid(); //单据的供给物料一致 需要更新的BOMID相同，分组取第一个即可
						// Parameter order must match the placeholders: FBOMID, FMATERIEL, FSETID.
						updateBomid.add(new Object[] { bomid, pid, setoffsetid });
					}
				}
			}
			
			logger.info("setBomIdtoRecord updateBomid" + updateBomid.size());
			if(!updateBomid.isEmpty()) {
				// Splits the rows into batches of at most 10000. Each batch updates the supply
				// table and then the demand table with the same parameter rows.
				Lists.partition(updateBomid, 10000).forEach(batch -> {
					DB.executeBatch(DBRoute.of("scm"),
							"UPDATE T_MDS_PROVIDERRECORD SET FBOMID=? WHERE FMATERIEL =? AND FSETID =?",
							batch);
					
					DB.executeBatch(DBRoute.of("scm"),
							"UPDATE T_MDS_REQUESTRECORD SET FBOMID=? WHERE FMATERIEL =? AND FSETID =?",batch);
				});
			}
		}
	}
	
	/**
	 * Groups supply rows by supply dimension key, keeping their order within each key. Rows are
	 * skipped when their quantity is zero or less, when no supply record is found for them, or
	 * when their key is empty.
	 */
	public Map<String,List<NDBInfo>> getProDatatoDatabag(DynamicObjectCollection ndb,Map<Long,DynamicObject> providerRecordsMap,SetOffDimInfo setOffDimInfo){
		Map<String,List<NDBInfo>> thisNdb = new HashMap<>(64);
		for(DynamicObject obj: ndb) {
			if(obj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			String dimKey = "";
			Long probillid = obj.getLong("probillid");
			DynamicObject item = providerRecordsMap.get(probillid);
			if(item==null) {
				continue;
			}
			// Passing null as the material id builds the key without a material part, unlike the
			// calls in getAllBomExpMatinfo.
			dimKey = buildProDimKey(item, setOffDimInfo.getProDimList(),null);
			if("".equals(dimKey)) {
				continue;
			}
			Long omatid = obj.getLong("materiel");
			Long entryid = obj.getLong("billentryid");
			NDBInfo nitem = new NDBInfo();
			nitem.setItemobj(obj);
			nitem.setReDate(obj.getDate("recorddate"));
			nitem.setMatid(omatid);
			nitem.setEntryid(entryid);
			nitem.setMainid(obj.getLong("id"));
			
			// Get-or-create followed by put, so the first row of a key creates its list and later
			// rows of that key append to it.
			List<NDBInfo> tmplst = thisNdb.get(dimKey);
			if(tmplst == null) {
				tmplst = new ArrayList<>();
			}
			tmplst.add(nitem);
			thisNdb.put(dimKey, tmplst);
		}
		return thisNdb;
	}


    /*
     * Nets remaining demand and supply for one setoff set through the bill of materials (BOM).
     * setOffByBomMain runs the steps in a fixed order: it expands the BOMs, writes the BOM ids back to
     * the records, loads the remaining demand ("R") and supply ("P") rows, and packs the supply into
     * data bags. It then nets demand components and finally supply components. Each step runs inside
     * its own trace span, and any failure is logged and rethrown as a KDBizException with a localized
     * message naming that step. The map returned by the demand pass is handed to the supply pass, so
     * quantities netted first are visible to the second pass.
     */
    /**
     * Entry point for one setoff set. The steps depend on each other's output, so their order must
     * be kept. If BOM expansion yields no component lists, the method returns before anything is
     * written back or saved.
     */
    public void setOffByBomMain(DynamicObject setoffset, DynamicObject setseq, Long toolid) {

        Long setoffsetid = setoffset.getLong("id");

        // Flattened BOM component lists keyed by the billentryid of a top-level row, as
        // setoffBomMatReq looks them up with BomMat.get(oid).
        Map<Long, List<MatinvInfo>> BomMatreq = new HashMap<>(100);
        // 记录当前需要求解的物料
        Map<Integer, Set<Long>> refreshLLCPro = new HashMap<>(100);
        Map<Integer, Set<Long>> refreshLLCReq = new HashMap<>(100);

        // 根据维度分别取 BOM列表
        DynamicObject setOffDim = setoffset.getDynamicObject("setoffdim");
        // Reloads the dimension by primary key so the full mds_setoffdim object is read, not just
        // the reference held on setoffset.
        setOffDim = BusinessDataServiceHelper.loadSingleFromCache(setOffDim.getPkValue(), "mds_setoffdim");
        // 供需维度
        SetOffDimInfo setOffDimInfo = buildSetOffDimInfo(setOffDim);
        // 获取所有BOM
        // 获取每个物料在当前维度下的BOM
        Map<String, List<MatinvInfo>> BomMatOffDimPro = new HashMap<>(500);
        // Component lists keyed by a dimension key string; the demand pass reads them with the key
        // from buildReqDimKeyStr.
        Map<String, List<MatinvInfo>> bomMatOffDimReq = new HashMap<>(500);

        // Record maps are keyed by record id; the demand pass later finds its record through each
        // row's reqbillid.
        Map<Long, DynamicObject> reqRecordsMap = this.getRequestDataMap(setoffsetid, setOffDimInfo.getReqDimList());
        Map<Long, DynamicObject> providerRecordsMap = this.getProviderRecordMap(setoffsetid, setOffDimInfo.getReqDimList());
        try (TraceSpan span = Tracer.create("setOffByBomMain-step1-getAllBomExpMatinfo", "FNSetoffByMatid")) {
            // 获取所有需求组件
            BomMatreq = this.getAllBomExpMatinfo(setoffset, refreshLLCReq, refreshLLCPro, setOffDimInfo,
                    BomMatOffDimPro, bomMatOffDimReq, reqRecordsMap, providerRecordsMap);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("BOM展开失败，失败原因：%s。", "FNSetoffByMatid_71", "mmc-mds-common"),
                    e.getMessage()));
        }

        // No expanded BOM means nothing to net, so no write-back, fetch or save happens.
        if (BomMatreq.isEmpty()) {
            logger.info("setOffByBomMain BomMatreq.isEmpty()");
            return;
        }

        try (TraceSpan span = Tracer.create("setOffByBomMain-step2-setBomIdtoRecord", "FNSetoffByMatid")) {
            // 反写单据记录实体的所有顶层物料对应的父项BOM
            this.setBomIdtoRecord(BomMatreq, setoffsetid);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("BOM编码反写，失败原因：%s。", "FNSetoffByMatid_72",
                            "mmc-mds-common"),
                    e.getMessage()));
        }

        setOffDim = BusinessDataServiceHelper.loadSingleFromCache(setOffDim.getPkValue(), "mds_setoffdim");

        try (TraceSpan span = Tracer.create("SetOffCommonUtil-setOffByBomMain-step2-buildSetoffFieldSet", "SetOffCommonUtil")) {
            this.fieldSetList = SetOffCommonUtil.buildSetoffFieldSet();
        }

        // 需求取数
        DynamicObjectCollection reqdb = null;
        try (TraceSpan span = Tracer.create("setOffByBomMain-step3-getBomSetOffData", "FNSetoffByMatid")) {
            // "R" selects the remaining demand rows for this setoff set.
            reqdb = this.getBomSetOffData(setoffsetid, "R", setOffDimInfo.getReqDimList());
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("获取需方剩余数据失败，失败原因：%s。", "FNSetoffByMatid_73",
                            "mmc-mds-common"),
                    e.getMessage()));
        }

        // 供方取数
        DynamicObjectCollection prodb = null;
        try (TraceSpan span = Tracer.create("setOffByBomMain-step4-getBomSetOffData", "FNSetoffByMatid")) {
            prodb = this.getBomSetOffData(setoffsetid, "P", setOffDimInfo.getReqDimList());
            // Sorts supply ascending by comparing recorddate as strings. A null recorddate throws
            // inside this try and surfaces as the supply-fetch business exception.
            prodb.sort((v1, v2) -> v1.getString("recorddate").compareTo(v2.getString("recorddate")));
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("获取供方剩余数据失败，失败原因：%s。", "FNSetoffByMatid_74",
                            "mmc-mds-common"),
                    e.getMessage()));
        }

        // The packed supply is shared by both netting passes as their oldProdb argument.
        Map<String, List<NDBInfo>> thisNdb = new HashMap<>(1000);// 记录供方解包后的数据包
        try (TraceSpan span = Tracer.create("setOffByBomMain-step5-getProDatatoDatabag", "FNSetoffByMatid")) {
            if (prodb != null) {
                thisNdb = this.getProDatatoDatabag(prodb, providerRecordsMap, setOffDimInfo);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("供方数据组装失败，失败原因：%s。", "FNSetoffByMatid_75", "mmc-mds-common"),
                    e.getMessage()));
        }

        // Filled by the demand pass and then passed into the supply pass, which carries the netted
        // quantities forward.
        Map<Long, BigDecimal> planhsMap = new HashMap<>(100);// 记录某个物料当前已经冲减的
        try (TraceSpan span = Tracer.create("setOffByBomMain-step6-setoffBomMatReq", "FNSetoffByMatid")) {
            // 先处理需求组件
            if (reqdb != null) {
                // Demand components are netted first, with setoff type "A".
                planhsMap = this.setoffBomMatReq(reqdb, thisNdb, BomMatreq, setseq, setOffDimInfo, "A", planhsMap, refreshLLCReq,
                        bomMatOffDimReq, reqRecordsMap);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("供需方组件冲减失败，失败原因：%s。", "FNSetoffByMatid_76", "mmc-mds-common"),
                    e.getMessage()));
        }

        try (TraceSpan span = Tracer.create("setOffByBomMain-step7-setoffBomMatPro", "FNSetoffByMatid")) {
            // 再处理供方组件
            if (prodb != null) {
                // Supply components come second, with type "B", reusing planhsMap from the demand
                // pass.
                this.setoffBomMatProCopy(prodb, thisNdb, BomMatreq, setseq, setOffDimInfo, "B", planhsMap, refreshLLCPro,
                        BomMatOffDimPro, providerRecordsMap);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("供方组件冲减失败，失败原因：%s。", "FNSetoffByMatid_77", "mmc-mds-common"),
                    e.getMessage()));
        }
    }

    /**
     * Builds an id-to-record index. A null collection gives an empty map, null rows are skipped,
     * and a duplicate id keeps the last record.
     */
    private Map<Long, DynamicObject> getProviderRecordMap(Long setoffsetid, List<String> proDimList) {
        DynamicObjectCollection providerRecords = this.getProviderRecord(setoffsetid, proDimList);
        if (providerRecords == null) {
            return new HashMap<>(16);
        }
        Map<Long, DynamicObject> providerRecordsMap = new HashMap<>(providerRecords.size());
        for (DynamicObject providerRecord : providerRecords) {
            if (providerRecord == null) {
                continue;
            }
            Long id = providerRecord.getLong("id");
            providerRecordsMap.put(id, providerRecord);
        }
        return providerRecordsMap;
    }

    /**
     * Builds an id-to-record index of demand records. A null collection gives an empty map, null
     * rows are skipped, and a duplicate id keeps the last record.
     */
    private Map<Long, DynamicObject> getRequestDataMap(Long setoffsetid, List<String> reqDimList) {
        DynamicObjectCollection reqRecords = this.getRequestData(setoffsetid, reqDimList);
        if (reqRecords == null) {
            return new HashMap<>(16);
        }
        Map<Long, DynamicObject> reqRecordsMap = new HashMap<>(reqRecords.size());
        for (DynamicObject reqRecord : reqRecords) {
            if (reqRecord == null) {
                continue;
            }
            Long id = reqRecord.getLong("id");
            reqRecordsMap.put(id, reqRecord);
        }
        return reqRecordsMap;
    }

    /**
     * 组件冲减
     */
    public Map<Long, BigDecimal> setoffBomMatReq(DynamicObjectCollection prodb,
            Map<String, List<NDBInfo>> oldProdb,
            Map<Long, List<MatinvInfo>> BomMat,
            DynamicObject setoffseq,
            SetOffDimInfo setOffDimInfo,
            String Setofftype,
            Map<Long, BigDecimal> planremainMap,
            Map<Integer, Set<Long>> refreshLLC, Map<String, List<MatinvInfo>> bomMatOffDimReq,
            Map<Long, DynamicObject> reqRecordsMap) {

        // Groups rows by billentryid as a string, so that the sorted "oid;;longno" keys can be
        // split and lead back to their rows.
        Map<String, List<DynamicObject>> ttoid2OdbitemsMap = new HashMap<>(4);

        for (DynamicObject odbitem : prodb) {
            Long oid = odbitem.getLong("billentryid");
            List<DynamicObject> prodbs = ttoid2OdbitemsMap.computeIfAbsent(oid.toString(), v -> new ArrayList<>(4));
            prodbs.add(odbitem);
        }
        // Collects every setoff line across all levels; they are saved together at the end.
        List<FNSetOffList> lstCanSave = new ArrayList<>();

        // Same map object as the argument, so updates made during netting reach the caller through
        // the return value as well.
        Map<Long, BigDecimal> planhsMap = planremainMap;
        Seqinfo setoffseqinfo = new Seqinfo();
        // Without a setoff sequence, null is passed to setoffBomMatReqItem instead of a filled
        // Seqinfo.
        if (setoffseq != null) {
            setoffseqinfo.setQtype(setoffseq.getString("qtype"));
            setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
            setoffseqinfo.setTails(setoffseq.getLong("tails"));
            setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
        } else {
            setoffseqinfo = null;
        }

        // 每个组件在每个顶层下用量,如果一个计划此类被分配过，请减去
        Map<String, BigDecimal> ReqUseQty = new HashMap<>(1000);
        // 将提前期数据放入一个map暂存，提高处理速度
        Map<String, Integer> changeAheadDayreq = new HashMap<>();

        Integer llcMax = this.getLLCMax(refreshLLC);
        // Visits low-level codes from 0 up to the maximum inclusive; levels that are absent or
        // have no materials are skipped.
        for (int i = 0; i <= llcMax; i++) {
            Set<Long> Mats = refreshLLC.get(i);
            if (Mats == null || Mats.isEmpty()) {
                continue;
            }
            for (Long matitem : Mats) {
                // 计算当前物料下的所有计划提前期,先记录，后一并处理
                Map<String, Date> allChildMatDate = new HashMap<>(100);
                // 遍历每个顶层物料
                for (DynamicObject odbitem : prodb) {
                    Long oid = odbitem.getLong("billentryid");
                    List<MatinvInfo> listBomMat = BomMat.get(oid);
                    // 因为之前已经拍平，如果BOM下该物料，同理该物料的所有母件也应该包含
                    if ((listBomMat == null || listBomMat.isEmpty()) || !this.BomHasMat(listBomMat, matitem)) {
                        continue;
                    }

                    // BOM中，需要关注物料的 所有单据下的层级顺序
                    for (MatinvInfo childitem : listBomMat) {
                        if (!childitem.getMatid().equals(matitem)) {// 只处理相同物料，
                            continue;
                        }
                        String setoffmethod = childitem.getDemandoffset();// 满足方式
                        // An empty satisfaction method is treated as "B"; method "A" means the
                        // component is not netted at all.
                        if ("".equals(setoffmethod)) {// 如果空，那么就是默认提前期冲减
                            setoffmethod = "B";
                        }
                        // 这两类不处理，不冲减
                        if ("".equals(setoffmethod) || "A".equalsIgnoreCase(setoffmethod)) {
                            continue;
                        }

                        // A null date means the need is already fully netted or the accumulated
                        // ahead days exceed the limit, so the component is left out.
                        Date thisChildMatDate = this.getThisMatChangeDate("R", childitem, BomMat, odbitem,
                                changeAheadDayreq,
                                ReqUseQty, prodb);
                        if (thisChildMatDate == null) {
                            continue;
                        }

                        // Key example: billentryid 1001 with longno "1.2" gives "1001;;1.2"; the
                        // same format is used in getThisMatChangeDate.
                        StringBuilder sckey = new StringBuilder();
                        sckey.append(oid);
                        sckey.append(";;");
                        sckey.append(childitem.getLongno());

                        // A repeated key overwrites the entry, so only the last date found for
                        // that position is kept.
                        allChildMatDate.put(sckey.toString(), thisChildMatDate);
                    }
                }

                if (allChildMatDate.isEmpty()) {
                    continue;
                }

                // 下面对物料按需求日期进行排序
                allChildMatDate = allChildMatDate.entrySet().stream().sorted(Map.Entry.comparingByValue())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                (oldValue, newValue) -> oldValue, LinkedHashMap::new));

                Iterator<Map.Entry<String, Date>> entryIts = allChildMatDate.entrySet().iterator();
                while (entryIts.hasNext()) {
                    Map.Entry<String, Date> item = entryIts.next();
                    String[] oidAndLongno = item.getKey().split(";;");
                    String ttoid = "";
                    String ttLongno = "";
                    // A longno that itself contains ";;" splits into more than two parts, and that
                    // entry is skipped.
                    if (oidAndLongno.length == 2) {
                        ttoid = oidAndLongno[0];
                        ttLongno = oidAndLongno[1];
                    } else {
                        continue;
                    }
                    List<DynamicObject> odbitems = ttoid2OdbitemsMap.get(ttoid);
                    if (odbitems == null || odbitems.isEmpty()) {
                        continue;
                    }

                    for (DynamicObject odbitem : odbitems) {
                        Long oid = odbitem.getLong("billentryid");
                        // 顶层物料
                        Long topmatid = odbitem.getLong("materiel");
                        // 通过维度获取父项BOM信息
                        String proDimKey = "";
                        Long reqBillId = odbitem.getLong("reqbillid");

                        // Rows whose demand record was not loaded are not netted.
                        DynamicObject reqRecord = reqRecordsMap.get(reqBillId);
                        if (reqRecord == null) {
                            continue;
                        }
                        // Picks the component list for this record's dimension, which is a
                        // different source from the billentryid-keyed BomMat used to collect the
                        // dates.
                        proDimKey = this.buildReqDimKeyStr(reqRecord, setOffDimInfo, null, null);
                        List<MatinvInfo> listBomMat = null;
                        // 获取子物料
                        if (bomMatOffDimReq != null && bomMatOffDimReq.size() > 0) {
                            listBomMat = bomMatOffDimReq.get(proDimKey);
                        }
                        if ((listBomMat == null || listBomMat.isEmpty()) || !this.BomHasMat(listBomMat, matitem)) {
                            continue;
                        }

                        for (MatinvInfo childitem : listBomMat) {
                            // Both the material and the longno must match, so only the exact BOM
                            // position selected by the sorted key is netted.
                            if (!childitem.getMatid().equals(matitem) || !childitem.getLongno().equals(ttLongno)) {// 只处理相同物料，
                                continue;
                            }
                            String setoffmethod = childitem.getDemandoffset();// 满足方式
                            if ("".equals(setoffmethod)) {// 如果空，那么就是默认提前期冲减
                                setoffmethod = "B";
                            }
                            // 这两类不处理，不冲减
                            if ("".equals(setoffmethod) || "A".equalsIgnoreCase(setoffmethod)) {
                                continue;
                            }

                            // Produces the setoff lines for one component position. It also
                            // receives planhsMap and ReqUseQty, which it shares with the rest of
                            // this pass.
                            List<FNSetOffList> bomItemSetoff = this
                                    .setoffBomMatReqItem(childitem, BomMat, odbitem, oldProdb, planhsMap, setoffseqinfo,
                                            setOffDimInfo, changeAheadDayreq, ReqUseQty, reqRecord);
                            if (bomItemSetoff.isEmpty()) {
                                continue;
                            }

                            // Every line produced for this component gets the top-level row's
                            // quantity, material, organization and date.
                            BigDecimal pqty = odbitem.getBigDecimal("qty");
                            Date toptime = odbitem.getDate("recorddate");
                            for (FNSetOffList sOff : bomItemSetoff) {
                                sOff.setFoutstockqty(pqty);// 供应可用量，继承顶层供应量就行
                                sOff.setFqty(pqty);// 供方在冲减后剩下的数量，
                                sOff.setFsalremainqty(pqty);// 需方未冲减部分，
                                sOff.setFsrcmaterialid(topmatid);// 顶层物料
                                sOff.setFreqorg(odbitem.getLong("org"));// 需方的组织
                                sOff.setFokdate(toptime);
                            }
                            lstCanSave.addAll(bomItemSetoff);
                        }

                    }
                }
            }
        }
        // Saves first, then updates remaining quantities, both only after every level has been
        // processed.
        this.save(lstCanSave);
        this.updateRemainqty(lstCanSave);
        return planhsMap;
    }

    /**
     * 计算当前顶层产品情况下的当前组件需求日期
     */
    private Date getThisMatChangeDate(String ptype, MatinvInfo childitem,
            Map<Long, List<MatinvInfo>> BomMat,
            DynamicObject odbitem,
            Map<String, Integer> changeAheadDayreq,
            Map<String, BigDecimal> ReqUseQty,
            DynamicObjectCollection dbarr) {

        // Demand rows ("R") take qty; any other type takes forecastqty as the top-level quantity.
        BigDecimal pqty = BigDecimal.ZERO;
        if ("R".equals(ptype)) {
            pqty = odbitem.getBigDecimal("qty");
        } else {
            pqty = odbitem.getBigDecimal("forecastqty");
        }

        // 顶层产品多少个
        BigDecimal qty = pqty.multiply(childitem.getQty());
        // 分析当前顶层物料已经冲减过了
        Long oid = odbitem.getLong("billentryid");
        StringBuilder skey = new StringBuilder();
        skey.append(oid);
        skey.append(";;");
        skey.append(childitem.getLongno());
        // 是否已经冲减过
        BigDecimal thisuseqty = ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO);
        // Example: top qty 10 with a per-unit usage of 2 needs 20; if 20 is already recorded under
        // this key, 0 remains and null is returned.
        qty = qty.subtract(thisuseqty);
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            return null;// 如果已经冲减满足了，就不再冲减
        }

        Date pctime = odbitem.getDate("recorddate");// 需求时间
        // Normalizes the demand date through formatDate before any day shifts are applied.
        pctime = SetOffCommonUtil.formatDate(pctime);
        // 考虑默认提前期
        if (childitem.getDaysBefore() > 0) {
            // Applies the component's default days before. With daysBefore 3, the date passes
            // through cutDate(date, -3).
            pctime = SetOffCommonUtil.cutDate(pctime, -1 * childitem.getDaysBefore());
        }

        // Reads ahead days cached for this key by an earlier call. A cached value is applied in
        // addition to the value computed below.
        Integer changeAheadDayS = this.getChangeAheadDayByMap(childitem.getLongno(), oid.toString(), changeAheadDayreq);
        if (changeAheadDayS > 0) {
            pctime = SetOffCommonUtil.cutDate(pctime, -1 * changeAheadDayS);
        }

        StringBuilder sckey = new StringBuilder();
        sckey.append(oid);
        sckey.append(";;");
        sckey.append(childitem.getLongno());

        /* 得到当前顶层在父项的提前期，先算该子再算父 */
        Integer thisAheadDay = this.getChangeAheadDay(dbarr, ptype, odbitem, BomMat, childitem, ReqUseQty,
                changeAheadDayreq);
        // Only a positive result shifts the date and is cached for later calls on the same key.
        if (thisAheadDay > 0) {
            pctime = SetOffCommonUtil.cutDate(pctime, -1 * thisAheadDay);
            changeAheadDayreq.put(sckey.toString(), thisAheadDay);
        }

        // When cached plus computed ahead days exceed 10000, null is returned and the caller drops
        // the position.
        if (thisAheadDay + changeAheadDayS > 10000) {
            return null;
        }

        return pctime;
    }

    /**
     * 获取最大低层码
     */
    private Integer getLLCMax(Map<Integer, Set<Long>> refreshLLC) {
        // Starts at 0, so a null or empty map yields 0 and the caller still checks level 0. For
        // keys {0, 2, 5} the result is 5.
        Integer res = 0;
        if (refreshLLC == null || refreshLLC.isEmpty()) {
            return res;
        }
        for (Integer item : refreshLLC.keySet()) {
            if (item > res) {
                res = item;
            }
        }
        return res;
    }

    /**
     * 判断BOM下是否包含该物料
     */
    private boolean BomHasMat(List<MatinvInfo> listBomMat, Long matid) {
        // Returns true on the first entry where the material appears as either the parent or the
        // component.
        for (MatinvInfo matinvInfo : listBomMat) {
            if (matinvInfo.getParentmatid().equals(matid) || matinvInfo.getMatid().equals(matid)) {
                return true;
            }
        }
        return false;
    }


    /*
     * Matches BOM child-level demand from order rows against dated supply plan rows, and traces parent
     * chains through per-order BOM lists. setoffBomMatReqItem works out what a child still needs,
     * moves its required date earlier and pulls candidate plan rows. It then emits one setoff record
     * for each plan it draws from. Three maps are shared, mutable state across calls. planhsMap holds
     * how much of each plan id is already used. ReqUseQty holds demand already met, keyed by order
     * entry id, two semicolons and long number. setBomChildUseQty pushes each setoff down to
     * descendant keys, so later calls for those children ask for less.
     */
	/**
	 * Walks up the parent chain from firstParentmatid and returns true only if topmatid is reached
	 * before any material on the way that has its own row in prodb. The topmatid check comes
	 * first, so a first parent equal to topmatid gives true even if that material has a row. A
	 * repeated material or a missing parent gives false.
	 */
	private boolean isDirectOrNearestExistingParent(Long firstParentmatid, Long topmatid,
			List<MatinvInfo> listBomMat, DynamicObjectCollection prodb) {
		Set<Long> visited = new HashSet<>(8);
		Long parentId = firstParentmatid;
		while (parentId != null) {
			if (parentId.equals(topmatid)) {
				return true;
			}
			if (!visited.add(parentId)) {
				return false;
			}
			if (matExistsAsIndependentRow(parentId, prodb)) {
				return false;
			}
			parentId = findParentmatidByMatid(listBomMat, parentId);
		}
		return false;
	}

	/**
	 * 判断物料是否作为独立行存在于 prodb 中
	 */
	private boolean matExistsAsIndependentRow(Long matid, DynamicObjectCollection prodb) {
		if (matid == null) {
			return false;
		}
		for (DynamicObject row : prodb) {
			// Any row with this material counts, whatever its date.
			Long rowTopmatid = row.getLong("materiel");
			if (matid.equals(rowTopmatid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 在 listBomMat 中查找 matid 的直接上级 parentmatid
	 */
	private Long findParentmatidByMatid(List<MatinvInfo> listBomMat, Long matid) {
		if (matid == null || listBomMat == null) {
			return null;
		}
		// The first entry for matid wins, so later duplicates in the list are ignored.
		for (MatinvInfo item : listBomMat) {
			if (matid.equals(item.getMatid())) {
				return item.getParentmatid();
			}
		}
		return null;
	}

	/**
	 * 查找物料在当前期间的直接父级订单行（支持跨层穿透）。
	 * 从 targetMatid 向上逐层查找其父级，直到找到订单行或确定无父级为止。
	 *
	 * @param targetMatid 目标物料ID
	 * @param targetDate  当前期间日期
	 * @param prodb       订单行
	 * @param BomMat      BOM 数据（订单分录ID -> BOM 子项列表）
	 * @return 目标物料直接/中间父级对应的订单行，未匹配时返回 null
	 */
	private DynamicObject findDirectParentRow(Long targetMatid, Date targetDate,
											   DynamicObjectCollection prodb,
											   Map<Long, List<MatinvInfo>> BomMat) {
		if (targetMatid == null) {
			return null;
		}
		// Dates are normalized here and for each candidate, so rows compare by formatDate's
		// result. A null target date turns off the period filter in both helpers.
		Date formatTargetDate = targetDate == null ? null : SetOffCommonUtil.formatDate(targetDate);
		Set<Long> visited = new HashSet<>(8);

		Long currentMatid = targetMatid;
		while (currentMatid != null) {
			// A material seen twice means the BOM links form a cycle, so the walk stops with null.
			if (!visited.add(currentMatid)) {
				return null;
			}
			// 在 BomMat 中查找 currentMatid 的 parentmatid
			Long parentId = findParentmatidInPeriod(currentMatid, formatTargetDate, prodb, BomMat);
			if (parentId == null) {
				return null;
			}
			// 在 prodb 中查找该父级对应的订单行
			DynamicObject candidateRow = findRowByTopmatidInPeriod(parentId, formatTargetDate, prodb);
			if (candidateRow != null) {
				return candidateRow;
			}
			// 未找到该父级对应的订单行，继续向上穿透
			currentMatid = parentId;
		}
		return null;
	}

	/**
	 * 在 BomMat 中查找 matid 的 parentmatid（同一期间）。
	 */
	private Long findParentmatidInPeriod(Long matid, Date formatTargetDate,
										  DynamicObjectCollection prodb,
										  Map<Long, List<MatinvInfo>> BomMat) {
		for (DynamicObject candidate : prodb) {
			if (formatTargetDate != null) {
				Date candidateDate = candidate.getDate("recorddate");
				if (candidateDate == null || !formatTargetDate.equals(SetOffCommonUtil.formatDate(candidateDate))) {
					continue;
				}
			}
			// BOM lists are keyed by order entry id. The first same-period row whose list knows
			// matid decides the parent, so prodb order matters when lists disagree.
			Long candidateOid = candidate.getLong("billentryid");
			List<MatinvInfo> candidateListBomMat = BomMat.get(candidateOid);
			if (candidateListBomMat == null || candidateListBomMat.isEmpty()) {
				continue;
			}
			Long parentId = findParentmatidByMatid(candidateListBomMat, matid);
			if (parentId != null) {
				return parentId;
			}
		}
		return null;
	}

	/**
	 * 在当前期间内，在 prodb 中查找物料自身作为独立订单行（materiel == matid）。
	 */
	private DynamicObject findRowByTopmatidInPeriod(Long matid, Date formatTargetDate,
													 DynamicObjectCollection prodb) {
		if (matid == null) {
			return null;
		}
		for (DynamicObject candidate : prodb) {
			if (formatTargetDate != null) {
				Date candidateDate = candidate.getDate("recorddate");
				if (candidateDate == null || !formatTargetDate.equals(SetOffCommonUtil.formatDate(candidateDate))) {
					continue;
				}
			}
			Long candidateTopmatid = candidate.getLong("materiel");
			if (matid.equals(candidateTopmatid)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * 产品阶需求结转到BOM子项阶
	 */
	private List<FNSetOffList> setoffBomMatReqItem(MatinvInfo childitem, Map<Long, List<MatinvInfo>> BomMat,
			DynamicObject odbitem, Map<String, List<NDBInfo>> thisNdb, Map<Long, BigDecimal> planhsMap,
			Seqinfo setoffseqinfo, SetOffDimInfo setOffDimInfo, Map<String, Integer> changeAheadDayreq,
			Map<String, BigDecimal> ReqUseQty, DynamicObject reqRecord) {
		List<FNSetOffList> lstCanSave = new ArrayList<>();
		BigDecimal pqty = odbitem.getBigDecimal("qty");
		// 子项需求数量
		BigDecimal qty = pqty.multiply(childitem.getQty());

		Long oid = odbitem.getLong("billentryid");
		StringBuilder skey = new StringBuilder();
		skey.append(oid);
		skey.append(";;");
		skey.append(childitem.getLongno());
		// This key may already hold amounts pushed down from an ancestor. Example: order qty 10
		// times child qty 2 gives 20; minus 5 already used, 15 is left. Zero or less returns an
		// empty list.
		BigDecimal thisuseqty = ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO);
		qty = qty.subtract(thisuseqty);
		if (qty.compareTo(BigDecimal.ZERO) <= 0) {
			return lstCanSave;
		}

		// topmat is the order row's material, stored as the source material id on every record.
		Long topmat = odbitem.getLong("materiel");
		// 订单对应的BOM子项列表
		List<MatinvInfo> listBomMat = BomMat.get(oid);
		Long omatid = childitem.getMatid();
		Date pctime = odbitem.getDate("recorddate");
		pctime = SetOffCommonUtil.formatDate(pctime);
		// The required date moves earlier by the item's lead days and then by any change-ahead
		// days, each only when positive. For example, 3 and 2 days move the order date back 5
		// days.
		if (childitem.getDaysBefore().intValue() > 0) {
			pctime = SetOffCommonUtil.cutDate(pctime, -1 * childitem.getDaysBefore().intValue());
		}
		// 按变更提前天数调整需求日期
		Integer changeAheadDayS = getChangeAheadDayByMap(childitem.getLongno(), oid.toString(), changeAheadDayreq);
		if (changeAheadDayS.intValue() > 0) {
			pctime = SetOffCommonUtil.cutDate(pctime, -1 * changeAheadDayS.intValue());
		}
		// 构建子项维度键
		Map<String, Object> childinfo = new HashMap<>(5);
		childinfo.put("auxproperty", childitem.getFauxpropertyid());
		childinfo.put("planscope", childitem.getFplanscopeid());

		List<String> dimKeyList = buildReqDimKey(reqRecord, setOffDimInfo, omatid, childinfo);
		if (dimKeyList.isEmpty()) {
			// 无维度键时直接返回
			return lstCanSave;
		}

		// Candidate plan rows come from filterDataByFdate using the adjusted date and the
		// dimension keys, and they are used up in the order it returns them.
		DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);

		BigDecimal pmatQty = pqty;
		for (DynamicObject ndbitem : xdb) {

			if (qty.compareTo(BigDecimal.ZERO) <= 0) {
				break;
			}

			String setoffmethod = ndbitem.getString("settype");
			// A blank settype counts as method B, and plans with method A are never drawn from.
			if ("".equals(setoffmethod)) {
				setoffmethod = "B";
			}
			if ("".equals(setoffmethod)) {
				// 不需要计划，直接进入下一条记录
				continue;
			}
			if ("A".equalsIgnoreCase(setoffmethod)) {
				continue;
			}

			Long nid = ndbitem.getLong("id");
			// planhsMap is shared across calls, so a plan already drawn on by an earlier order or
			// child offers only nqty minus the stored amount.
			BigDecimal hasqty = planhsMap.get(nid);
			if (hasqty == null) {
				hasqty = BigDecimal.ZERO;
			}

			// 当前计划数
			BigDecimal nqty = ndbitem.getBigDecimal("qty");
			if (nqty.compareTo(hasqty) <= 0) {
				// 该条计划数已匹配
				continue;
			}
			// 有效剩余可供应的数量
			BigDecimal reqty = nqty.subtract(hasqty);

			FNSetOffList sOff = setSetOffValueByFnReport(ndbitem, false);

			sOff = setSetOffValueByFnReportOrderData(odbitem, ndbitem, childitem, sOff, "R");

			Long polid = ndbitem.getLong("manufactureid");
			sOff.setLongno(childitem.getLongno());
			sOff.setShortno(childitem.getShortno());
			sOff.setFmanufactureid(polid);

			// These three fields carry the parent order quantity, not the child's; the setoff
			// quantity and remainders are set below.
			sOff.setFoutstockqty(pmatQty);
			sOff.setFqty(pmatQty);
			sOff.setFsalremainqty(pmatQty);
			sOff.setFisqtysetoff("1");
			sOff.setFsrcmaterialid(topmat);
			sOff.setFreqexecdate(pctime);
			sOff.setFsetofftype("A");
			sOff.setFdemandoffproset(setoffmethod);
			sOff.setFdemandoffset("D");
			sOff.setFokdate(pctime);

			lstCanSave.add(sOff);

			// 记录子项的需求信息
			BigDecimal orDefault = ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO);

			// 判断当前计划需求数量和子项的需求数量
			if (reqty.compareTo(qty) <= 0) {
				// Here the plan is fully used. Example: 15 needed against a plan of 30 with 20
				// used gives reqty 10. So 10 is set off, the plan is marked 30, and 5 is still
				// needed from the next plan.
				hasqty = nqty;
				planhsMap.put(nid, hasqty);
				qty = qty.subtract(reqty);
				sOff.setFsetoffqty(reqty);// 结转数量 = 计划剩余可供数量
				sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
				sOff.setFremainqty(BigDecimal.ZERO);// 剩余数量 = 0
				sOff.setFhwremainqty(BigDecimal.ZERO);
				sOff.setFexecqty(BigDecimal.ZERO);// 执行数量 = 0

				if (sOff.getFsetoffqty().compareTo(BigDecimal.ZERO) > 0) {
					// Recording the setoff and pushing it to descendants stops later child calls
					// from asking for material already covered at this level.
					ReqUseQty.put(skey.toString(), orDefault.add(sOff.getFsetoffqty()));
					// 根据ReqUseQty更新下层子项的用量代表需求量的消耗
					setBomChildUseQty(ReqUseQty, listBomMat, 0, oid, childitem.getMatid(), childitem.getLongno(),
							sOff.getFsetoffqty());
				}
			} else {
				// Here the plan covers the rest. Example: 5 needed against reqty 8 sets off 5,
				// leaves 3 on the plan, and ends the loop.
				hasqty = hasqty.add(qty);
				planhsMap.put(nid, hasqty);
				sOff.setFsetoffqty(qty);// 结转数量 = 子项剩余需求数量
				sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
				sOff.setFremainqty(reqty.subtract(qty));// 剩余数量 = 计划剩余数量 - 结转量
				sOff.setFhwremainqty(reqty.subtract(qty));
				sOff.setFexecqty(reqty.subtract(qty));
				qty = BigDecimal.ZERO;

				if (sOff.getFsetoffqty().compareTo(BigDecimal.ZERO) > 0) {
					ReqUseQty.put(skey.toString(), orDefault.add(sOff.getFsetoffqty()));
					// 根据ReqUseQty更新下层子项的用量代表需求量的消耗
					setBomChildUseQty(ReqUseQty, listBomMat, 0, oid, childitem.getMatid(), childitem.getLongno(),
							sOff.getFsetoffqty());
				}
				break;
			}
		}

		return lstCanSave;
	}

	/**
	 * 根据ReqUseQty更新下层子项的用量代表需求量的消耗
	 */
	private void setBomChildUseQty(Map<String, BigDecimal> ReqUseQty, List<MatinvInfo> listBomMat, Integer index,
			Long oid, Long Matid, String Longno, BigDecimal useqty) {
		// Only depths 0 through 10 are processed, so at most eleven levels below the starting item
		// are updated.
		if (index.intValue() <= 10) {// 限制递归深度
			for (MatinvInfo childitem : listBomMat) {
				// A child matches when its parent material is Matid and its long number contains
				// the parent's long number, which keeps the update on this branch.
				if (childitem.getParentmatid().equals(Matid) && childitem.getLongno().indexOf(Longno) >= 0) {
					StringBuilder skey = new StringBuilder();
					skey.append(oid);
					skey.append(";;");
					skey.append(childitem.getLongno());
					// The amount converts by usefz over usefm, rounded half up to two places.
					// Division is skipped when the product or usefm is not positive. Example: 5
					// times 3 over 2 gives 7.50.
					BigDecimal thisqty = useqty.multiply(childitem.getUsefz());
					if (thisqty.compareTo(BigDecimal.ZERO) > 0) {
						if (childitem.getUsefm().compareTo(BigDecimal.ZERO) > 0) {
							thisqty = thisqty.divide(childitem.getUsefm(), 2, RoundingMode.HALF_UP);
						}
					}
					BigDecimal orDefault = ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO);
					// Amounts add to what is stored, so repeated setoffs add up, and the converted
					// amount is passed to the next level.
					ReqUseQty.put(skey.toString(), orDefault.add(thisqty));
					Integer level = index.intValue() + 1;
					setBomChildUseQty(ReqUseQty, listBomMat, level, oid, childitem.getMatid(), childitem.getLongno(),
							thisqty);
				}
			}
		}
	}


    /*
     * Offsets demand lines (thisNdb) against BOM child requirements that come from production order
     * rows (prodb), one material at a time and one low-level code at a time, starting at level 0. For
     * each material, a first pass collects a change date for every order-line and long-number pair.
     * Those pairs are then sorted by date, and each one consumes demand rows in the order
     * filterDataByFdate returns them. Each consumption is recorded as an FNSetOffList, and the running
     * offset total per demand id is kept in a shared map. Records are built in memory and only passed
     * to save and then updateRemainqty after every level is done. setoffBomMatProCopy follows the same
     * path but hands each row's quantity to setoffBomMatProCopyBySource and can add a second share
     * taken from a parent row.
     */
	/**
	 *
	 * @param refreshLLC 根据低阶码分组并排序后的物料
	 */
	public Map<Long, BigDecimal> setoffBomMatPro(DynamicObjectCollection prodb, Map<String, List<NDBInfo>> thisNdb, Map<Long, List<MatinvInfo>> BomMat, DynamicObject setoffseq,
												 SetOffDimInfo setOffDimInfo, String Setofftype, Map<Long, BigDecimal> planremainMap,
												 Map<Integer, Set<Long>> refreshLLC,
												 Map<String, List<MatinvInfo>> bomMatOffDimPro
												 ,Map<Long, DynamicObject> providerRecordsMap){
		//按需求行ID分组订单行
		Map<String, List<DynamicObject>> ttoid2OdbitemsMap = new HashMap<>(4);
		// Groups order rows by billentryid as a string, so the id part of a sorted "oid;;longno"
		// key can find its rows again later. Several rows can share one billentryid, and each of
		// them is processed.
		for (DynamicObject odbitem : prodb) {
			Long oid = odbitem.getLong("billentryid");
			List<DynamicObject> prodbs = ttoid2OdbitemsMap.computeIfAbsent(oid.toString(), v ->new ArrayList<>(4));
			prodbs.add(odbitem);
		}
		List<FNSetOffList> lstCanSave = new ArrayList<FNSetOffList>();
		// This is the caller's own map object, not a copy, so every put below is visible to the
		// caller and to later calls that receive the same map.
		Map<Long, BigDecimal> planhsMap = planremainMap;
		//按周期有效日期头尾数格式化序列对象
		Seqinfo setoffseqinfo = new Seqinfo();
		boolean isnew = false;

		// When no offset sequence is given, a null Seqinfo is passed to filterDataByFdate.
		if(setoffseq != null){
			setoffseqinfo.setQtype(setoffseq.getString("qtype"));
			setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
			setoffseqinfo.setTails(setoffseq.getLong("tails"));
			setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
		}else {
			setoffseqinfo = null;
		}
		//填写是否为新对象的标识

		List<String> reqDimList =setOffDimInfo.getReqDimList();
		// isnew is only handed to setSetOffValueByFnReport when each record is created.
		if(reqDimList!=null && reqDimList.contains("undefinefield")) isnew = true;


		Map<String, BigDecimal> ReqUseQty = new HashMap<>(10);
		// The key is built from the material, the demand id and the changed lead time. The map is
		// passed to getThisMatChangeDate in the collection pass and read with
		// getChangeAheadDayByMap in the offset pass, so both passes share it for the whole call.
		Map<String, Integer> changeAheadDayreq = new HashMap<>(100);//缓存：物料、需求ID、变更的提前期
		Integer llcMax = getLLCMax(refreshLLC);
		// The bound is inclusive, so llcMax itself is processed. Levels that are absent or empty
		// are skipped, so gaps in the numbering are harmless.
		for(int i=0 ;i<=llcMax;i++){
			Set<Long> Mats = refreshLLC.get(i);
			if (Mats== null || Mats.isEmpty())continue;
			//收集单个低阶码层（按周期和日期顺序排序）里面所有物料变更量,这里封装成"需求ID+;;+长编码"组成字段，因为需要需求信息和物料信息

			for (Long matitem : Mats) {
				// Created fresh for each material, so dates from one material never mix into
				// another's ordering. Keys are "billentryid;;longno".
				Map<String, Date> allChildMatDate = new HashMap<>(100);
				for (DynamicObject odbitem : prodb) {
					Long oid = odbitem.getLong("billentryid");
					List<MatinvInfo> listBomMat = BomMat.get(oid);
					//物料下面的子键有该物料ID
					if(listBomMat == null || listBomMat.isEmpty()) {
						continue;
					}
					// BomHasMat checks the whole list first, so order rows whose BOM does not
					// contain the material skip the per-child scan.
					if(!BomHasMat(listBomMat,matitem))continue;
					for (MatinvInfo childitem : listBomMat) {
						if(!childitem.getMatid().equals(matitem))continue;
						String setoffmethod = childitem.getDemandoffset();
						//如果为''，那么视为B；A:不冲减
						// 如果B:全额冲减；C:可部分冲减
						if ("".equals(setoffmethod)) setoffmethod = "B";
						if ("".equals(setoffmethod) || "A".equalsIgnoreCase(setoffmethod)) continue;
						// The "P" source type is passed, together with the same caches used in the
						// offset pass.
						Date thisChildMatDate = getThisMatChangeDate("P", childitem, BomMat,odbitem, changeAheadDayreq, ReqUseQty, prodb);
						if(thisChildMatDate!=null){
							StringBuilder  sckey = new StringBuilder();
							sckey.append(oid);
							sckey.append(";;");
							sckey.append(childitem.getLongno());
							allChildMatDate.put(sckey.toString(), thisChildMatDate);
						}
					}

				}
				//在一阶物料层里面，按照日期进行排序，日期从小开始
				if(!allChildMatDate.isEmpty()){//如存在单阶物料生产需求
					// Sorts by date ascending and rebuilds the map as a LinkedHashMap to keep that
					// order. Keys are already unique, so the merge function is never chosen
					// between values. Entries with equal dates keep the HashMap's iteration order.
					allChildMatDate = allChildMatDate.entrySet().stream().sorted(Entry.comparingByValue()).collect(Collectors.toMap(Entry::getKey, Entry::getValue, (oldValue, newValue) ->
					oldValue, () -> new LinkedHashMap<>()));
					Iterator<Entry<String, Date>> entryIts = allChildMatDate.entrySet().iterator();
					while (entryIts.hasNext()) {
						Entry<String, Date> item = entryIts.next();
						//拆分Mapkey 1 需求ID 2 长编码
						String[] oidAndLongno = item.getKey().split(";;");
						String ttoid="",ttLongno="";
						if (oidAndLongno.length==2) {
							ttoid=oidAndLongno[0];
							ttLongno=oidAndLongno[1];
							List<DynamicObject>	odbitems = ttoid2OdbitemsMap.get(ttoid);
							if(odbitems!=null && !odbitems.isEmpty()) {
								for (DynamicObject odbitem : odbitems) {
									Long oid = odbitem.getLong("billentryid");
									Long topmatid = odbitem.getLong("materiel");

									String proDimKey="";
									Long probillid = odbitem.getLong("probillid");
									// 使用缓存的服务商信息
									DynamicObject providerRecord = providerRecordsMap.get(probillid);
									if (providerRecord == null) {
										continue;
									}
									// In this pass the BOM list comes from bomMatOffDimPro under
									// the provider dimension key, not from BomMat by order line
									// id. A row can therefore qualify in the collection pass and
									// still be skipped here.
									proDimKey= buildProDimKey(providerRecord, setOffDimInfo.getProDimList(),null);

									List<MatinvInfo> listBomMat = null;
									if(bomMatOffDimPro != null && bomMatOffDimPro.size() > 0){
										listBomMat = bomMatOffDimPro.get(proDimKey);
									}
									if(listBomMat == null || listBomMat.isEmpty()) continue;
									if(!BomHasMat(listBomMat,matitem))continue;

									//条件 下单类型为计数
									String settype = odbitem.getString("settype");

									//非D类型订单不冲减，只能记录需求
									if(!"D".equals(settype)) continue;

									// This quantity is the parent's forecastqty. It is used as the
									// multiplier for the BOM ratio and is also written to several
									// fields of each record.
									BigDecimal pmatQty = odbitem.getBigDecimal("forecastqty");//TODO: 这里目前没有实际分析父件的可用情况。

									//多级下用来处理订单行控制日期
									Date toptime = odbitem.getDate("recorddate");
									for (MatinvInfo childitem : listBomMat) {
										// Only the child matching both the material and the long
										// number of the current sorted entry is offset. This way
										// the same material under different BOM paths is handled
										// once per path.
										if(!childitem.getMatid().equals(matitem) || !childitem.getLongno().equals(ttLongno))continue;
										//冲减部分为BOM中的父子关系乘以订单下单数量
										BigDecimal qty = childitem.getQty().multiply(pmatQty);//TODO:这里是否需要乘1.05

										Long omatid = childitem.getMatid();

										//剩余未冲减数量为0，不处理
										if(qty.compareTo(BigDecimal.ZERO)<=0)continue;
										String setoffmethod = childitem.getDemandoffset();
										//如果为''，那么视为B；A:不冲减
										// 如果B:全额冲减；C:可部分冲减
										if("".equals(setoffmethod)) setoffmethod = "B";
										if("".equals(setoffmethod) || "A".equalsIgnoreCase(setoffmethod)) continue;

										// The requirement date starts from the record date passed
										// through formatDate. cutDate is then applied with the
										// negated days-before value, and again with the cached
										// changed lead time, each only when it is positive.
										Date pctime = odbitem.getDate("recorddate");
										pctime = SetOffCommonUtil.formatDate(pctime);
										if(childitem.getDaysBefore().intValue() >0) {
											pctime = SetOffCommonUtil.cutDate(pctime, -1 * childitem.getDaysBefore().intValue());
										}
										Integer changeAheadDayS = getChangeAheadDayByMap(childitem.getLongno(), oid.toString(), changeAheadDayreq);
										if(changeAheadDayS.intValue()>0){
											pctime = SetOffCommonUtil.cutDate(pctime, -1 * changeAheadDayS.intValue());
										}

										//避免每次取值都要去订单查询, 维度属性取子项的
										Map<String, Object> childinfo = new HashMap<>(5);
										childinfo.put("auxproperty", childitem.getFproauxpropertyid());
										childinfo.put("planscope", childitem.getFproplanscopeid());

										List<String> dimKeyList = buildReqDimKey(childitem.getParentProobj(), setOffDimInfo, omatid,childinfo);
										if(dimKeyList.isEmpty()) continue;
										//按开始日期排序
										DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb,setoffseqinfo);
										//日期比较法开始冲减
										for (DynamicObject ndbitem : xdb) {
											// Stops as soon as the child quantity is used up, so
											// later demand rows keep their remaining quantity.
											if(qty.compareTo(BigDecimal.ZERO)<=0)break;
											String setofftype = ndbitem.getString("settype");
											if("".equals(setofftype)) setofftype = "B";
											if("".equals(setofftype) || "A".equalsIgnoreCase(setofftype)) continue;

											//剩余量数量 = 需求单数量  减去累计冲减掉的数量
											//已冲销数量按需求单行缓存，并使用需求单ID作为key
											Long nid = ndbitem.getLong("id");
											// A demand id with no entry yet counts as having
											// nothing offset. The map accumulates across all
											// materials, levels and order rows in this call.
											BigDecimal hasqty = planhsMap.get(nid);
											if(hasqty == null) hasqty = BigDecimal.ZERO;
											BigDecimal nqty = ndbitem.getBigDecimal("qty");

											//需求还有剩余数量时才冲减
											if(nqty.compareTo(hasqty) > 0){
												BigDecimal reqty = nqty.subtract(hasqty);
												//日期比较法 填充冲销记录
												FNSetOffList sOff = setSetOffValueByFnReport(ndbitem, isnew);
												sOff = setSetOffValueByFnReportOrderData(odbitem, ndbitem, childitem, sOff,"P");

												Long polid = ndbitem.getLong("manufactureid");
												sOff.setLongno(childitem.getLongno());
												sOff.setShortno(childitem.getShortno());
												sOff.setFmanufactureid(polid);
												sOff.setFoutstockqty(pmatQty);

												//需求数量取父件的数量
												sOff.setFqty(pmatQty);

												sOff.setFsalremainqty(pmatQty);

												sOff.setFisqtysetoff("1");//物料冲销方式为数量冲销
												sOff.setFsrcmaterialid(topmatid);
												//填充计划执行日期

												sOff.setFreqexecdate(pctime);

												//填写分录字段
												sOff.setFsetofftype(Setofftype);
												sOff.setFdemandoffproset(setofftype);//需求方案的冲销设置
												sOff.setFdemandoffset("D");//需求冲销，

												sOff.setFreqorg(odbitem.getLong("org"));
												sOff.setFokdate(toptime);

												// The record is added before its quantity fields are
												// set. The branch below finishes this same object,
												// and since save runs after all loops, it sees the
												// final values.
												lstCanSave.add(sOff);

												//如果订单剩下的数量小于需求剩余数量
												if(reqty.compareTo(qty) > 0){
													// 使用共享变量
													planhsMap.put(nid, hasqty.add(qty));
													sOff.setFsetoffqty(qty);
													sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
													sOff.setFremainqty(reqty.subtract(qty));
													sOff.setFhwremainqty(reqty.subtract(qty));
													sOff.setFexecqty(reqty.subtract(qty));
													//订单数量全部冲减掉
													qty = BigDecimal.ZERO;
													break;
												}else {
													// 使用共享变量
													planhsMap.put(nid, nqty);
													//订单数量减去已冲减的量
													qty = qty.subtract(reqty);
													//订单剩余量  等于 未冲减量
													sOff.setFsetoffqty(reqty);//本次需求实际冲销的数量
													sOff.setFexecqty(BigDecimal.ZERO);//需求可执行量
													sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
													sOff.setFremainqty(BigDecimal.ZERO);//订单剩余量
													sOff.setFhwremainqty(BigDecimal.ZERO);//执行后清0
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		//如果有需求对象，那么批量保存
		save(lstCanSave);
		//冲减后订单剩余量更新
		updateRemainqty(lstCanSave);
		// This is the same map the caller passed in, now holding the accumulated offset per demand
		// id.
		return planhsMap;
	}
	/**
	 * 本栈生产订单对子件的需求冲减算法（客户专用）
	 */
	public Map<Long, BigDecimal> setoffBomMatProCopy(DynamicObjectCollection prodb, Map<String, List<NDBInfo>> thisNdb, Map<Long, List<MatinvInfo>> BomMat, DynamicObject setoffseq,
												 SetOffDimInfo setOffDimInfo, String Setofftype, Map<Long, BigDecimal> planremainMap,
												 Map<Integer, Set<Long>> refreshLLC, Map<String, List<MatinvInfo>> bomMatOffDimPro,Map<Long, DynamicObject> providerRecordsMap){

		// Same grouping by billentryid as in setoffBomMatPro. The sorted keys are resolved against
		// it later.
		Map<String, List<DynamicObject>> ttoid2OdbitemsMap = new HashMap<>(4);
		for (DynamicObject odbitem : prodb) {
			Long oid = odbitem.getLong("billentryid");
			List<DynamicObject> prodbs = ttoid2OdbitemsMap.computeIfAbsent(oid.toString(), v -> new ArrayList<>(4));
			prodbs.add(odbitem);
		}
		List<FNSetOffList> lstCanSave = new ArrayList<>();
		Map<Long, BigDecimal> planhsMap = planremainMap;
		//按周期有效日期头尾数格式化序列对象
		Seqinfo setoffseqinfo = new Seqinfo();
		boolean isnew = false;

		if(setoffseq != null){
			setoffseqinfo.setQtype(setoffseq.getString("qtype"));
			setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
			setoffseqinfo.setTails(setoffseq.getLong("tails"));
			setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
		}else {
			setoffseqinfo = null;
		}
		//填写是否为新对象的标识

		List<String> reqDimList =setOffDimInfo.getReqDimList();
		if(reqDimList!=null && reqDimList.contains("undefinefield")) isnew = true;


		Map<String, BigDecimal> ReqUseQty = new HashMap<>(10);
		Map<String, Integer> changeAheadDayreq = new HashMap<>(100);//缓存：物料、需求ID、变更的提前期
		Integer llcMax = getLLCMax(refreshLLC);

		//按需求行ID记录剩余合并量
		Map<Long, BigDecimal> billIdToReQty = new HashMap<>(16);

		for(int i=0 ;i<=llcMax;i++){
			Set<Long> Mats = refreshLLC.get(i);
			if (Mats== null || Mats.isEmpty())continue;
			//收集单个低阶码层（按周期和日期顺序排序）里面所有物料变更量,这里封装成"需求ID+;;+长编码"组成字段，因为需要需求信息和物料信息

			for (Long matitem : Mats) {
				Map<String, Date> allChildMatDate = new HashMap<>(100);
				for (DynamicObject odbitem : prodb) {
					Long oid = odbitem.getLong("billentryid");
					List<MatinvInfo> listBomMat = BomMat.get(oid);
					//物料下面的子键有该物料ID
					if(listBomMat == null || listBomMat.isEmpty()) {
						continue;
					}
					if(!BomHasMat(listBomMat,matitem))continue;
					Long topmatid = odbitem.getLong("materiel");
					for (MatinvInfo childitem : listBomMat) {
						//父子件的上下层关系需要判断是否当前顶层单据直接的父物料
						if(!childitem.getMatid().equals(matitem) ||
								!isDirectOrNearestExistingParent(childitem.getParentmatid(),topmatid,listBomMat,prodb))continue;
						String setoffmethod = childitem.getDemandoffset();
						//如果为''，那么视为B；A:不冲减
						// 如果B:全额冲减；C:可部分冲减
						if ("".equals(setoffmethod)) setoffmethod = "B";
						if ("".equals(setoffmethod) || "A".equalsIgnoreCase(setoffmethod)) continue;
						Date thisChildMatDate = getThisMatChangeDate("P", childitem, BomMat,odbitem, changeAheadDayreq, ReqUseQty, prodb);
						if(thisChildMatDate!=null){
							StringBuilder  sckey = new StringBuilder();
							sckey.append(oid);
							sckey.append(";;");
							sckey.append(childitem.getLongno());
							allChildMatDate.put(sckey.toString(), thisChildMatDate);
						}
					}

				}
				//在一阶物料层里面，按照日期进行排序，日期从小开始
				if(!allChildMatDate.isEmpty()){//如存在单阶物料生产需求
					allChildMatDate = allChildMatDate.entrySet().stream().sorted(Entry.comparingByValue()).collect(Collectors.toMap(Entry::getKey, Entry::getValue, (oldValue, newValue) ->
					oldValue, () -> new LinkedHashMap<>()));
					Iterator<Entry<String, Date>> entryIts = allChildMatDate.entrySet().iterator();
					while (entryIts.hasNext()) {
						Entry<String, Date> item = entryIts.next();
						//拆分Mapkey 1 需求ID 2 长编码
						String[] oidAndLongno = item.getKey().split(";;");
						String ttoid="",ttLongno="";
						if (oidAndLongno.length==2) {
							ttoid=oidAndLongno[0];
							ttLongno=oidAndLongno[1];
							List<DynamicObject>	odbitems = ttoid2OdbitemsMap.get(ttoid);
							if(odbitems!=null && !odbitems.isEmpty()) {
								for (DynamicObject odbitem : odbitems) {
									Long oid = odbitem.getLong("billentryid");
									Long topmatid = odbitem.getLong("materiel");

									String proDimKey = "";
									Long probillid = odbitem.getLong("probillid");
									// 使用缓存的服务商信息
									DynamicObject providerRecord = providerRecordsMap.get(probillid);
									if (providerRecord == null) {
										continue;
									}
									proDimKey = buildProDimKey(providerRecord, setOffDimInfo.getProDimList(), null);

									List<MatinvInfo> listBomMat = null;
									if(bomMatOffDimPro != null && bomMatOffDimPro.size() > 0){
										listBomMat = bomMatOffDimPro.get(proDimKey);
									}
									if(listBomMat == null || listBomMat.isEmpty()) continue;
									if(!BomHasMat(listBomMat,matitem))continue;

									//条件 下单类型为计数
									String settype = odbitem.getString("settype");

									//非D类型订单不冲减，只能记录需求
									if(!"D".equals(settype)) continue;

									// This is the row's remaining combined quantity, as recorded
									// in billIdToReQty by earlier offsets.
									BigDecimal ownRemainQty = billIdToReQty.get(oid);
									// Unlike setoffBomMatPro, the quantity used here is the row's
									// qty field, not forecastqty.
									BigDecimal ownForecastQty = odbitem.getBigDecimal("qty");//本行合并量

									//多级下用来处理订单行控制日期
									Date toptime = odbitem.getDate("recorddate");
									// 本行无剩余合并量时，取上阶需求行与本行合并量的差额
									DynamicObject grandParentRow = null;
									BigDecimal grandParentForecastQty = BigDecimal.ZERO;
									BigDecimal grandParentDiffQty = BigDecimal.ZERO;
									// A parent row is looked up only when the row has no remaining
									// combined quantity. Example: parent forecastqty 120 and own
									// qty 100 give a difference of 20, which is offset in a second
									// call. If no parent row is found, the parent quantity is zero
									// and the difference is negative, so no second call is made.
									if(ownRemainQty == null || ownRemainQty.compareTo(BigDecimal.ZERO) <= 0) {

										grandParentRow = findDirectParentRow(odbitem.getLong("materiel"), toptime, prodb, BomMat);
										grandParentForecastQty = grandParentRow !=null ? grandParentRow.getBigDecimal("forecastqty") : BigDecimal.ZERO;
										grandParentDiffQty = grandParentForecastQty.subtract(ownForecastQty);
									}

									// The row's own quantity is always offset first, so the
									// parent's difference is applied only against what remains
									// afterwards.
									setoffBomMatProCopyBySource(odbitem,ownForecastQty,ttLongno,matitem,listBomMat, thisNdb, setoffseqinfo ,setOffDimInfo,
											changeAheadDayreq,Setofftype, planhsMap,billIdToReQty, lstCanSave,isnew);


									// 处理上阶对本件的量：
									if(grandParentRow != null && grandParentDiffQty.compareTo(BigDecimal.ZERO)>0) {
										// The parent row is passed as the source, so the records
										// for this share carry the parent row's data, with only
										// the difference as the quantity.
										setoffBomMatProCopyBySource(grandParentRow,grandParentDiffQty,ttLongno,matitem,listBomMat, thisNdb, setoffseqinfo ,setOffDimInfo,
												changeAheadDayreq,Setofftype, planhsMap,billIdToReQty, lstCanSave,isnew);
									}
								}
							}
						}
					}
				}
			}
		}
		//如果有需求对象，那么批量保存
		save(lstCanSave);
		//冲减后订单剩余量更新
		updateRemainqty(lstCanSave);
		// This is the map the caller passed in, now also holding this pass's offsets.
		return planhsMap;
	}


    /*
     * Offsets demand rows against plan rows that match on date and on configured offset dimensions,
     * and records each match as an FNSetOffList record. setoffSelf runs two passes over the demand
     * rows: the first matches on the row's own dimensions; the second matches on product-family or
     * plan materials. A BOM variant converts a parent quantity to child quantities before matching.
     * Every path shares one map of quantity already consumed per plan row id, so a plan row is never
     * offset beyond its own quantity across orders, passes or BOM children. A separate routine
     * rebuilds remaining forecast quantities from the offset sums stored in T_MDS_FNREPORT.
     */
	/**
	 * Offsets the BOM child lines of one source row. Consumption goes into the shared planhsMap,
	 * each match is appended to lstCanSave, and the plan row's leftover demand is written to
	 * billIdToReQty.
	 */
	private void setoffBomMatProCopyBySource(DynamicObject sourceRow,
											 BigDecimal pqty,
											 String ttLongno,
											 Long matitem,
											 List<MatinvInfo> listBomMat,
											 Map<String, List<NDBInfo>> thisNdb,
											 Seqinfo setoffseqinfo,
											 SetOffDimInfo setOffDimInfo,
											 Map<String, Integer> changeAheadDayreq,
											 String Setofftype,
											 Map<Long, BigDecimal> planhsMap,
											 Map<Long, BigDecimal> billIdToReQty,
											 List<FNSetOffList> lstCanSave,
											 boolean isnew) {

		Long oid = sourceRow.getLong("billentryid");
		Long topmatid = sourceRow.getLong("materiel");
		Date toptime = sourceRow.getDate("recorddate");
		
		for (MatinvInfo childitem : listBomMat) {
			// Only children whose material and long number both equal matitem and ttLongno are
			// processed.
			if (childitem.getMatid().equals(matitem) && childitem.getLongno().equals(ttLongno)) {// 物品与当前物品不一致，跳过
				BigDecimal qty = childitem.getQty().multiply(pqty);// 按父项数量折算子项数量

				Long omatid = childitem.getMatid();
				if (qty.compareTo(BigDecimal.ZERO) <= 0) {
					continue;
				}
				// An empty offset method counts as B, so only children explicitly marked A are
				// skipped.
				String setoffmethod = childitem.getDemandoffset();
				if ("".equals(setoffmethod)) {
					setoffmethod = "B";
				}
				if ("".equals(setoffmethod) || (!"".equals(setoffmethod) && "A".equalsIgnoreCase(setoffmethod))) {
					continue;
				}
				// The requirement date moves back by the child's days-before and then by the
				// change-ahead days; for example, a record date of the 10th with 2 and 3 days
				// gives the 5th.
				Date pctime = sourceRow.getDate("recorddate");// 取原单的日期
				pctime = SetOffCommonUtil.formatDate(pctime);
				if (childitem.getDaysBefore().intValue() > 0) {
					pctime = SetOffCommonUtil.cutDate(pctime, childitem.getDaysBefore().intValue() * -1);
				}
				Integer changeAheadDayS = getChangeAheadDayByMap(childitem.getLongno(), oid.toString(),
						changeAheadDayreq);
				if (changeAheadDayS.intValue() > 0) {
					pctime = SetOffCommonUtil.cutDate(pctime, -1 * changeAheadDayS.intValue());
				}
				// A non-inherited dimension takes its value from these child values rather than
				// from the parent object when building the key.
				Map<String, Object> childinfo = new HashMap<String, Object>(5);
				childinfo.put("auxproperty", childitem.getFproauxpropertyid());
				childinfo.put("planscope", childitem.getFproplanscopeid());
				List<String> dimKeyList = buildReqDimKey(childitem.getParentProobj(), setOffDimInfo, omatid, childinfo);
				if (dimKeyList.isEmpty()) {
					continue;
				}
				// 按日期和抵消维度筛选可抵消的数据
				DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);
				// The record stores the parent quantity, not the child quantity being consumed.
				BigDecimal pmatQty = pqty;

				for (DynamicObject ndbitem : xdb) {
					if (qty.compareTo(BigDecimal.ZERO) <= 0) {
						break;
					}

					// A plan row with an empty offset type counts as B; one with type A is skipped.
					String setofftype = ndbitem.getString("settype");
					if ("".equals(setofftype)) {
						setofftype = "B";
					}
					if ("".equals(setofftype) || (!"".equals(setofftype) && "A".equalsIgnoreCase(setofftype))) {
						continue;
					}
					Long nid = ndbitem.getLong("id");
					// hasqty is what earlier matches in this run already took from this plan row;
					// reqty below is what is still free.
					BigDecimal hasqty = planhsMap.get(nid);
					if (hasqty == null) {
						hasqty = BigDecimal.ZERO;
					}
					BigDecimal nqty = ndbitem.getBigDecimal("qty");
					if (nqty.compareTo(hasqty) <= 0) {
						continue;
					}
					BigDecimal reqty = nqty.subtract(hasqty);
					FNSetOffList sOff = setSetOffValueByFnReport(ndbitem, isnew);
					sOff = setSetOffValueByFnReportOrderData(sourceRow, ndbitem, childitem, sOff, "P");

					Long polid = ndbitem.getLong("manufactureid");
					sOff.setLongno(childitem.getLongno());
					sOff.setShortno(childitem.getShortno());
					sOff.setFmanufactureid(polid);
					sOff.setFoutstockqty(pmatQty);// 父库存
					sOff.setFqty(pmatQty);
					sOff.setFsalremainqty(pmatQty);
					sOff.setFisqtysetoff("1");
					sOff.setFsrcmaterialid(topmatid);// 原单物品
					sOff.setFreqexecdate(pctime);
					sOff.setFsetofftype(Setofftype);
					sOff.setFdemandoffproset(setofftype);
					sOff.setFdemandoffset("D");
					sOff.setFreqorg(sourceRow.getLong("org"));
					sOff.setFokdate(toptime);
					// The record is added before its quantities are set; the later setters still
					// reach it because the list holds the same object.
					lstCanSave.add(sOff);
					// Partial case: if reqty is 8 and qty is 5, the record offsets 5, leaves 3
					// remaining and stops. Otherwise the whole 8 is taken from a need of 10 and
					// the loop continues with 2.
					if (reqty.compareTo(qty) > 0) {
						planhsMap.put(nid, hasqty.add(qty));
						sOff.setFsetoffqty(qty);
						sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
						sOff.setFremainqty(reqty.subtract(qty));
						sOff.setFhwremainqty(reqty.subtract(qty));		// 抵消后的剩余需求数量
						sOff.setFexecqty(reqty.subtract(qty));
						// Keyed by the plan row's billentryid; a later match on the same entry
						// overwrites this value.
						billIdToReQty.put(ndbitem.getLong("billentryid"), reqty.subtract(qty));
						qty = BigDecimal.ZERO;
						break;
					} else {
						planhsMap.put(nid, nqty);
						qty = qty.subtract(reqty);
						sOff.setFsetoffqty(reqty);
						sOff.setFexecqty(BigDecimal.ZERO);
						sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
						sOff.setFremainqty(BigDecimal.ZERO);
						sOff.setFhwremainqty(BigDecimal.ZERO);	// 抵消后的剩余需求数量
						billIdToReQty.put(ndbitem.getLong("billentryid"), BigDecimal.ZERO);
					}

				}
			}
		}

	}
	
	/**
	 * 更新剩余数量和可执行数量
	 * 剩余数量=预测数量-该方案下所有的抵消数量，小于0时取0
	 * @param lstCanSave
	 */
	private void updateRemainqty(List<FNSetOffList> lstCanSave) {
		// Recomputes each plan's remaining quantity as its forecast minus all offsets stored for
		// the set, floored at zero, and writes the result to both the remaining and the executable
		// column.
		if (lstCanSave == null || lstCanSave.isEmpty())
			return;

		// One set id serves both the query and the update, taken from the last item, so all items
		// are expected to share the same set.
		Long setid = 0L;
		// 收集预测ID与预测数量之间的映射关系，key-预测id, val-预测数量
		Map<Long, BigDecimal> forecastQtyMap = new HashMap<>(100);
		// 参与抵消的预测单Ids
		Set<Long> fplanentids = new HashSet<>(100);
		for (FNSetOffList item : lstCanSave) {
			setid = item.getFsetid();
			Long fplanentid = item.getFplanid();
			fplanentids.add(fplanentid);
			// For a plan that appears several times, the forecast quantity of its first record is
			// kept; a null forecast counts as zero.
			if (forecastQtyMap.containsKey(fplanentid))
				continue;
			// 预测单剩余数量(表单属性)
			BigDecimal forecastQty = item.getFforecastqty();
			forecastQtyMap.put(fplanentid, forecastQty == null ? BigDecimal.ZERO : forecastQty);
		}
		if (forecastQtyMap.isEmpty()) return;

		// 从t_mds_fnreport表查询该方案下预测抵消集合中各预测单参与过抵消的抵消数量总和
		Map<Long, BigDecimal> setoffQtySumMap = querySetoffQtySumByPlanId(fplanentids, setid);
		
		// 计算预测单id与剩余数量之间的映射关系
		Map<Long, BigDecimal> remainqty = new HashMap<>(100);
		for (Map.Entry<Long, BigDecimal> entry : forecastQtyMap.entrySet()) {
			Long fplanentid = entry.getKey();
			BigDecimal forecastQty = entry.getValue();
			// 和该方案下预测抵消集合中的抵消数量取差值
			BigDecimal totalSetoffQty = setoffQtySumMap.getOrDefault(fplanentid, BigDecimal.ZERO);
			// For example, a forecast of 100 with offsets summing to 30 leaves 70, while offsets
			// summing to 120 give -20, which becomes 0.
			BigDecimal hwremainQty = forecastQty.subtract(totalSetoffQty);
			if (hwremainQty.compareTo(BigDecimal.ZERO) < 0) {
				hwremainQty = BigDecimal.ZERO;
			}
			remainqty.put(fplanentid, hwremainQty);
		}
        // 抵消后，倒写预测抵消集合中的剩余数量,使该预测抵消集合再次抵消时,使用最新的剩余数量;
		//更新计划可执行需求
		List<Object[]> updateqty = new ArrayList<>(100);
		Iterator<Map.Entry<Long, BigDecimal>> entryIts = remainqty.entrySet().iterator();
		while (entryIts.hasNext()) {
			Map.Entry<Long, BigDecimal> entry = entryIts.next();
			// The array order matches the placeholders: the remainder fills both columns, then the
			// plan id and the set id.
			updateqty.add(new Object[] {entry.getValue(), entry.getValue(), entry.getKey(), setid});
		}
		if (!updateqty.isEmpty()) {
			DB.executeBatch(DBRoute.of("scm"), "UPDATE T_MDS_FNREPORT SET FHWREMAINQTY=?,FEXECQTY = ? WHERE FPLANID =? AND FSETID =?", updateqty);
		}
	}
	
	/**
	 * Returns the summed FSETOFFQTY per plan id within one set. Plans with no rows get no entry,
	 * so callers must default missing keys to zero.
	 */
	private Map<Long, BigDecimal> querySetoffQtySumByPlanId(Set<Long> fplanids, Long setid){
		Map<Long, BigDecimal> result = new HashMap<>(16);
		if (fplanids == null || fplanids.isEmpty()) {
			return result;
		}

		// 支持较大的fplanids集合，避免构造超长的IN(...)。
		final int BATCH_SIZE = 1000;
		// Ids are queried in chunks of at most 1000; for example, 2500 ids run three queries of
		// 1000, 1000 and 500, and the results merge into one map.
		List<Long> idList = new ArrayList<>(fplanids);
		for (int start = 0; start < idList.size(); start += BATCH_SIZE) {
			List<Long> subList = idList.subList(start, Math.min(start + BATCH_SIZE, idList.size()));
			StringBuilder sql = new StringBuilder(128);
			sql.append("SELECT FPLANID, SUM(FSETOFFQTY) FSETOFFQTYSUM ");
			sql.append("FROM T_MDS_FNREPORT ");
			sql.append("WHERE FSETID = ? AND FPLANID IN (");
			
			// Slot 0 holds the set id for the first placeholder, and the plan ids follow in the
			// same order as the IN placeholders.
			Object[] params = new Object[subList.size() + 1];
			params[0] = setid;
			for (int i = 0; i < subList.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
				params[i + 1] = subList.get(i);
			}
			sql.append(") GROUP BY FPLANID");

			try (DataSet ds = DB.queryDataSet("querySetoffQtySumByPlanId",
					DBRoute.of("scm"), sql.toString(), params)) {
				while (ds.hasNext()) {
					Row row = ds.next();
					Long planId = row.getLong("FPLANID");
					BigDecimal sum = row.getBigDecimal("FSETOFFQTYSUM");
					// A null SQL sum is stored as zero.
					result.put(planId, sum == null ? BigDecimal.ZERO : sum);
				}
			}
		}
		return result;
	}

	/**
	 * 进行设置和抵消
	 * 
	 * @param odb
	 * @param thisNdb
	 * @param setoffseq
	 * @param hsSub
	 * @param setOffDimInfo
	 * @param toolid
	 */
	public List<Map<Long, BigDecimal>> setoffSelf(DynamicObjectCollection odb, Map<String, List<NDBInfo>> thisNdb,
			DynamicObject setoffseq, Map<Long, List<Long>> hsSub, SetOffDimInfo setOffDimInfo, Long toolid) {

		// Matches each demand row against plan rows, collects the records, saves them, and returns
		// the consumption maps for the caller to reuse.
		List<FNSetOffList> lstCanSave = new ArrayList<FNSetOffList>();
		Map<Long, BigDecimal> planhsMap = new HashMap<Long, BigDecimal>();
		Map<Long, BigDecimal> orderhsMap = new HashMap<Long, BigDecimal>();
		// The result is always two maps: index 0 holds quantity consumed per plan row id, and
		// index 1 holds quantity offset per demand row id.
		List<Map<Long, BigDecimal>> res = new ArrayList<Map<Long, BigDecimal>>();
		res.add(planhsMap);
		res.add(orderhsMap);
		Seqinfo setoffseqinfo = new Seqinfo();

		// Without a sequence definition, a null Seqinfo is passed to filterDataByFdate.
		if (setoffseq != null) {
			setoffseqinfo.setQtype(setoffseq.getString("qtype"));
			setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
			setoffseqinfo.setTails(setoffseq.getLong("tails"));
			setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
		} else {
			setoffseqinfo = null;
		}
		boolean isnew = false;
		List<String> reqDimList = setOffDimInfo.getReqDimList();
		// The isnew flag is set only when the configured request dimensions contain undefinefield;
		// it is passed to setSetOffValue for every record.
		if (reqDimList != null && reqDimList.contains("undefinefield")) {
			isnew = true;
		}
		// 逻辑处理 实际需求逐条匹配
		List<Long> allmats = new ArrayList<Long>(100);
		for (DynamicObject odbitem : odb) {
			BigDecimal qty = odbitem.getBigDecimal("qty");

			Long omatid = odbitem.getLong("materiel");
			Long polid = odbitem.getLong("manustrategy");// 变更计划策略

			allmats.add(omatid);

			if (qty.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			String setofftype = odbitem.getString("demandoffset");
			if ("".equals(setofftype)) {
				setofftype = "B";
			}
			// An empty type counts as B; only demand rows of type A are left out of offsetting.
			if ("A".equalsIgnoreCase(setofftype))
				continue;
			Long oid = odbitem.getLong("id");
			// 取变更单日期循环查需求
			Date pctime = odbitem.getDate("recorddate");
			pctime = SetOffCommonUtil.formatDate(pctime);
			List<String> dimKeyList = buildReqDimKey(odbitem, setOffDimInfo, null);
			if (dimKeyList.isEmpty()) {
				continue;
			}

			// 按日期和抵消维度筛选可抵消的数据
			DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);
			// Plan rows are consumed in the order the filter returns them until this demand is
			// used up.
			for (DynamicObject ndbitem : xdb) {
				if (qty.compareTo(BigDecimal.ZERO) <= 0) {
					break;
				}
				String setofftypepro = ndbitem.getString("demandoffset");
				if ("".equals(setofftypepro)) {
					setofftypepro = "B";
				}
				if ("A".equalsIgnoreCase(setofftypepro))
					continue;
				Long nid = ndbitem.getLong("id");
				BigDecimal hasqty = planhsMap.get(nid);
				if (hasqty == null) {
					hasqty = BigDecimal.ZERO;
				}
				BigDecimal nqty = ndbitem.getBigDecimal("qty");
				if (nqty.compareTo(hasqty) <= 0) {
					continue;
				}
				BigDecimal reqty = nqty.subtract(hasqty);
				FNSetOffList sOff = setSetOffValue(odbitem, ndbitem, isnew);
				sOff.setFsetofftype("A");
				sOff.setFmanufactureid(polid);
				sOff.setFisqtysetoff("1");
				sOff.setFtoolid(toolid);
				lstCanSave.add(sOff);
				// Full case: if 6 is free and the need is 10, the plan row is used up and 4
				// carries over to the next plan row. The remaining need is also stored as the
				// sales remainder.
				if (reqty.compareTo(qty) <= 0) {// 小于等于时整条计划被抵消完
					planhsMap.put(nid, nqty);
					qty = qty.subtract(reqty);
					sOff.setFsetoffqty(reqty);
					sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
					sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
					sOff.setFremainqty(BigDecimal.ZERO);
					sOff.setFsalremainqty(qty);
				} else {
					planhsMap.put(nid, hasqty.add(qty));
					sOff.setFsetoffqty(qty);
					sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
					sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
					sOff.setFremainqty(reqty.subtract(qty));
					qty = BigDecimal.ZERO;
					break;
				}
			}
			// qty now holds the unmet need, so the amount stored is what this pass offset; nothing
			// is stored when nothing matched.
			BigDecimal xqty = odbitem.getBigDecimal("qty");
			if (xqty.compareTo(qty) > 0) {
				orderhsMap.put(oid, xqty.subtract(qty));
			}

		}
		// 获取产品/计划物品对应关系
		Map<Long, Long> planMat = SetOffCommonUtil.getPlanMat(allmats);
		// 使用同产品族/计划物品的物品逐条匹配
		for (DynamicObject odbitem : odb) {
			// The second pass retries the unmet part of each demand using substitute materials
			// instead of the row's own material.
			String setofftype = odbitem.getString("demandoffset");
			Long polid = odbitem.getLong("manustrategy");// 变更计划策略
			if ("".equals(setofftype)) {
				setofftype = "B";
			}
			if ("A".equalsIgnoreCase(setofftype))
				continue;
			BigDecimal qty = odbitem.getBigDecimal("qty");
			if (qty.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			Long oid = odbitem.getLong("id");
			BigDecimal selfqty = orderhsMap.get(oid);
			if (selfqty == null) {
				selfqty = BigDecimal.ZERO;
			}
			// The amount already offset in the first pass is removed so that the same demand is
			// not offset twice.
			qty = qty.subtract(selfqty);
			if (qty.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			Long omatid = odbitem.getLong("materiel");
			List<Long> lstSub = new ArrayList<Long>();
			// Type C uses the plan material mapped from the demand material; any other type uses
			// the substitute list in hsSub.
			if ("C".equalsIgnoreCase(setofftype)) {
				Long planmat = planMat.get(omatid);
				if (planmat != null) {
					lstSub.add(planmat);
				}
			} else {
				lstSub = hsSub.get(omatid);
			}
			if (lstSub == null || lstSub.isEmpty())
				continue;
			// 取变更单日期循环查需求
			List<String> dimKeyList = buildDimKeyByProductFamily(odbitem, setOffDimInfo, lstSub);
			Date pctime = odbitem.getDate("recorddate");
			pctime = SetOffCommonUtil.formatDate(pctime);
			// 按日期和抵消维度筛选可抵消的数据
			DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);
			for (DynamicObject ndbitem : xdb) {
				if (qty.compareTo(BigDecimal.ZERO) <= 0) {
					break;
				}
				String setofftypepro = ndbitem.getString("demandoffset");
				if ("".equals(setofftypepro)) {
					setofftypepro = "B";
				}
				if ("A".equalsIgnoreCase(setofftypepro))
					continue;
				Long nid = ndbitem.getLong("id");
				BigDecimal hasqty = planhsMap.get(nid);
				if (hasqty == null) {
					hasqty = BigDecimal.ZERO;
				}
				BigDecimal nqty = ndbitem.getBigDecimal("qty");
				if (nqty.compareTo(hasqty) <= 0) {
					continue;
				}
				BigDecimal reqty = nqty.subtract(hasqty);
				FNSetOffList sOff = setSetOffValue(odbitem, ndbitem, isnew);
				sOff.setFmanufactureid(polid);
				sOff.setFisqtysetoff("1");
				sOff.setFsetofftype("A");
				// 只保留计划物品的信息，产品族信息舍弃
				Long planmat = ndbitem.getLong("materiel");
				sOff.setFmaterialid(planmat);
				sOff.setFtoolid(toolid);
				lstCanSave.add(sOff);
				// The split is the same as in the first pass, but the record's material is
				// replaced with the plan row's own material.
				if (reqty.compareTo(qty) > 0) {
					planhsMap.put(nid, hasqty.add(qty));
					sOff.setFsetoffqty(qty);
					sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
					sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
					sOff.setFremainqty(reqty.subtract(qty));
					qty = BigDecimal.ZERO;
					break;
				} else {
					planhsMap.put(nid, nqty);
					qty = qty.subtract(reqty);
					sOff.setFsetoffqty(reqty);
					sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
					sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
					sOff.setFremainqty(BigDecimal.ZERO);
					sOff.setFsalremainqty(qty);
				}
			}
			// xqty is the original quantity, so the stored value covers both passes; for example,
			// 10 with 6 offset first and 4 offset here stores 10.
			BigDecimal xqty = odbitem.getBigDecimal("qty");
			if (xqty.compareTo(qty) > 0) {
				orderhsMap.put(oid, xqty.subtract(qty));
			}
		}
		// 更新可执行数量后保存
		save(updateExecqty(lstCanSave));
		return res;
	}
	/**
	 * 组装抵消维度的关联关系
	 * @param setOffDim
	 * @return
	 */
	private SetOffDimInfo buildSetOffDimInfo(DynamicObject setOffDim) {
		// The four lists are filled in step from enabled rows only, so the same index refers to
		// one dimension in every list. A null definition yields four empty lists.
		SetOffDimInfo setOffDimInfo = new SetOffDimInfo();
		List<String> reqDimList = new ArrayList<String>();
		List<String> proDimList = new ArrayList<String>();
		List<Boolean> nullmatchList =new ArrayList<Boolean>();
		List<Boolean> inheritList = new ArrayList<Boolean>();
		setOffDimInfo.setReqDimList(reqDimList);
		setOffDimInfo.setProDimList(proDimList);
		setOffDimInfo.setNullmatchList(nullmatchList);
		setOffDimInfo.setInheritList(inheritList);
		if (setOffDim == null) {
			return setOffDimInfo;
		}
		DynamicObjectCollection entry = setOffDim.getDynamicObjectCollection("fieldsettingentry");
		for (DynamicObject row : entry) {
			boolean enableStatus = row.getBoolean("enablestatus");
			if (!enableStatus) {
				continue;
			}
			String reqFieldKey = row.getString("reqfieldkey");
			reqDimList.add(reqFieldKey);
			String proFieldKey = row.getString("profieldkey");
			proDimList.add(proFieldKey);
			//是否匹配为空 是否继承父项
			nullmatchList.add(row.getBoolean("isnullmatch"));
			inheritList.add(row.getBoolean("inheritparent"));
		}
		return setOffDimInfo;
	}
	/**
	 * Joins the values of the request dimensions with _split_ and returns null when there are no
	 * dimensions or every value is empty.
	 */
	private String buildReqDimKeyStr(DynamicObject setOffObj, SetOffDimInfo setOffDimInfo, Long productFamilyMaterialId, Map<String, Object> childinfo) {
		StringBuilder dimKey = new StringBuilder();
		List<String> setOffDimList = setOffDimInfo.getReqDimList();
		List<Boolean> inheritList = setOffDimInfo.getInheritList();
		String res=null;
		if (setOffObj == null || setOffDimList == null || setOffDimList.isEmpty()) {
			return res;
		}
		int i = 0;
		for (String dim : setOffDimList) {
			String str = "";
			i++;
			// When a product-family material is given, it replaces the object's own materiel
			// value.
			if ("materiel".equals(dim) && productFamilyMaterialId != null) {
				str = productFamilyMaterialId.toString();
			} else {
				// Uses i - 1 because i was already incremented; this relies on the inherit list
				// lining up with the dimension list.
				Boolean isinh = inheritList.get(i - 1);
				Object tmpobj = null;
				if (!isinh && childinfo != null) {
					tmpobj = childinfo.get(dim);
				}
				if (tmpobj != null) {
					str = tmpobj.toString();
				} else {
					Object dimObj = null;
					// A field that cannot be read is dropped from the key entirely, adding neither
					// a value nor a separator.
					try {
						dimObj = setOffObj.get(dim);
					} catch (Exception e) {
						continue;// 防止程序出错
					}
					// A reference field contributes its primary key; any other value contributes
					// its string form.
					if (dimObj instanceof DynamicObject) {
						str = ((DynamicObject) dimObj).getPkValue().toString();
					} else if (dimObj != null) {
						str = (dimObj).toString();//基础资料字段没有区分开
					} else {
						str = "";
					}
				}

			}
			// The separator is added only after a non-empty prefix, so with values "", "x" the key
			// is x, and with "x", "" it is x_split_.
			if (dimKey.length() > 0) {
				dimKey.append("_split_");
			}
			dimKey.append(str);
		}
		if(!dimKey.toString().isEmpty()) {
			res=dimKey.toString();
		}
		return res;
	}
	/**
	 * Passes no child values, so every dimension other than the material comes from the object
	 * itself.
	 */
	private List<String> buildReqDimKey(DynamicObject setOffObj, SetOffDimInfo setOffDimInfo, Long productFamilyMaterialId) {
		return buildReqDimKey(setOffObj,setOffDimInfo,productFamilyMaterialId,null);
	}


    /*
     * Builds the matching keys and fill-in records for matching supply against demand. Dimension
     * values from a bill row, or from a child-info map, are joined with "_split_" into keys.
     * buildReqDimKey also emits looser variants where null-match dimensions are replaced by "0" or an
     * empty segment. getPolicyAndMatidLst loads each material's manufacturing strategy and demand
     * offset with two queries. The setSetOff* methods copy fixed fields from a request row (odb) and a
     * provider row (ndb) into an FNSetOffList, then append extra values described by the shared
     * fieldSetList.
     */
	/**
	 * Returns distinct, non-empty keys in this order: the full key, then one key per null-match
	 * dimension with that dimension blanked, then (with three or more) one key per null-match
	 * dimension keeping only it, then (with two or more) one key with all of them blanked.
	 * inheritList and nullmatchList are read by position and must be at least as long as
	 * reqDimList. Example: dims [materiel, planscope, project] with nullmatch [false, true, true]
	 * and numeric values M, P, J gives "M_P_J", "M_0_J", "M_P_0", "M_0_0".
	 */
	private List<String> buildReqDimKey(DynamicObject setOffObj, SetOffDimInfo setOffDimInfo, Long productFamilyMaterialId,Map<String,Object> childinfo)
    {
        StringBuilder dimKey = new StringBuilder();
        List<String> setOffDimList = setOffDimInfo.getReqDimList();
        List<Boolean> inheritList = setOffDimInfo.getInheritList();
        List<String> res = new ArrayList<>();
        // With no source object or no dimensions, no key can be built and an empty list is
        // returned.
        if (setOffObj == null || setOffDimList == null || setOffDimList.isEmpty())
        {
            return res;
        }
        // i is a 1-based position into setOffDimList, used to read the matching inheritList flag.
        int i=0;
        for (String dim : setOffDimList)
        {
        	String str = "";
        	i++;
            // A product family material id replaces the row's own material in every key, whatever
            // the inherit flag says.
            if ("materiel".equals(dim) && productFamilyMaterialId != null)
            {
                str = productFamilyMaterialId.toString();
            }
            else
            {
            	Boolean isinh = inheritList.get(i-1);
            	Object tmpobj = null;
            	// For inherited dimensions only planscope is looked up in childinfo; non-inherited
            	// dimensions always try childinfo first. A non-null childinfo value wins over the
            	// row's own field.
            	if(isinh && "planscope".equals(dim) && childinfo != null)
            	{
            		tmpobj = childinfo.get(dim);
            		
            	}else if(!isinh && childinfo != null)
            	{
            		tmpobj = childinfo.get(dim);
            	}	
            	if(tmpobj != null)
            	{
            		str = tmpobj.toString();
            	}else
            	{             		
                    Object dimObj = null;
                    // get throws when the row has no such field. The dimension is then dropped
                    // entirely, with no segment and no separator, so the key has fewer segments
                    // than dimensions.
                    try
                    {
                        dimObj = setOffObj.get(dim);
                    }
                    catch (Exception e)
                    {
                        // 取不到该维度字段时跳过
                        continue;
                    }
                    // Reference fields contribute their primary key. A null field still produces
                    // an empty segment between separators, e.g. "A_split__split_B", so segment
                    // positions are kept.
                    if (dimObj instanceof DynamicObject)
                    {
                        str = ((DynamicObject) dimObj).getPkValue().toString();
                    }
                    else
                    {
                        if (dimObj != null)
                        {
                            str = dimObj.toString();
                        }
                        else
                        {
                            str = "";
                        }
                    }	
            	}
            		
            }
            // The separator goes only between segments, never before the first one.
            if (dimKey.length() > 0)
            {
                dimKey.append("_split_");
            }
            dimKey.append(str);
        }
        // The full key is added first. It is dropped only when every segment came out empty, for
        // example a single dimension with a null value.
        if (!res.contains(dimKey.toString()) && !"".equals(dimKey.toString()))
        {
            res.add(dimKey.toString());
        }
        //有组匹配维度，每个组匹配维度，把组内的所有维度都组成key;
        List<Boolean> nullmatchList = setOffDimInfo.getNullmatchList();
        i = 0;
        int k = 0;
        //目标匹配的index，匹配时0用0替代
        List<Integer> nullindex = new ArrayList<>();
        // First relaxed pass: each null-match dimension i produces a key where only position i is
        // blanked.
        for(Boolean nullmatch : nullmatchList)
        {
        	i++;
        	k = 0;
        	if(nullmatch)
            {
        		nullindex.add(i);
        		dimKey = new StringBuilder();
        		for (String dim : setOffDimList)
                {
                	k++;
                    String str;
                    if ("materiel".equals(dim) && productFamilyMaterialId != null)
                    {
                        str = productFamilyMaterialId.toString();
                    }
                    else
                    {
                    	Boolean isinh = inheritList.get(k-1);
                    	Object tmpobj = null;
                    	// Unlike the full-key pass, this pass consults childinfo only for
                    	// non-inherited dimensions. An inherited planscope is therefore read from
                    	// setOffObj here.
                    	if(!isinh && childinfo != null)
                    	{
                    		tmpobj = childinfo.get(dim);
                    	}
                    	if(tmpobj != null)
                    	{  
                    		// A value taken from childinfo is always blanked as "0", regardless of
                    		// its type.
                    		if(i==k)
                    		{
                    			str = "0";
                    		}else
                    		{
                    			str = tmpobj.toString();
                    		}                    		
                    	}else
                    	{
	                         Object dimObj = null;
	
	                        try
	                        {
	                            dimObj = setOffObj.get(dim);
	                        }catch (Exception e)
	                        {
	                            // 取不到该维度字段时跳过
	                            continue;
	                        }
	                        // The material segment is never blanked. It always carries the row's
	                        // real material, even when its nullmatch flag is true.
	                        if("materiel".equals(dim))
	                        {
	                    		if (dimObj instanceof DynamicObject)
	                            {
	                                str = ((DynamicObject) dimObj).getPkValue().toString();
	                            }
	                            else
	                            {
	                                if (dimObj != null)
	                                {
	                                    str = dimObj.toString();
	                                }
	                                else
	                                {
	                                    str = "";
	                                }
	                            }
	                    	}else
	                    	{
	                    		// For a blanked row value, reference, Long and BigDecimal fields
	                    		// become "0" and every other type becomes "". A null value is
	                    		// matched by none of the instanceof checks, so it also becomes "".
	                    		if(i==k)
	                    		{
	                    			if(dimObj instanceof DynamicObject || dimObj instanceof Long || dimObj instanceof BigDecimal)
	                    			{
	                    				str = "0";
	                    			}else
	                    			{
	                    				str = "";
	                    			}
	                    		}
	                    		else
	                    		{
		                    		if (dimObj instanceof DynamicObject)
		                            {
		                                str = ((DynamicObject) dimObj).getPkValue().toString();
		                            }
		                            else
		                            {
		                                if (dimObj != null)
		                                {
		                                    str = dimObj.toString();
		                                }
		                                else
		                                {
		                                    str = "";
		                                }
		                            }
	                    		}
	                    	}
                    	}
                   }
                    if (dimKey.length() > 0)
                   {
                       dimKey.append("_split_");
                   }
                   dimKey.append(str);
                }
                // If the blanked dimension already held "0", the variant equals the full key, and
                // the contains check stops it being added twice.
                if (!res.contains(dimKey.toString()) && !"".equals(dimKey.toString()))
                {
                    res.add(dimKey.toString());
                }
            }
        	
        }
        //nullindex.size()>=3 时，每次保留一个空匹配维度，其余空匹配维度用0组合;
        if(nullindex.size()>=3)
        {
        	for(Integer x:nullindex)
        	{
        		dimKey = new StringBuilder();
        		k = 0;
        		for (String dim : setOffDimList)
                {
                	k++;
                    String str;
                    if ("materiel".equals(dim) && productFamilyMaterialId != null)
                    {
                        str = productFamilyMaterialId.toString();
                    }
                    else
                    {
                    	Boolean isinh = inheritList.get(k-1);
                    	Object tmpobj = null;
                    	if(!isinh && childinfo != null)
                    	{
                    		tmpobj = childinfo.get(dim);
                    	}
                    	if(tmpobj != null)
                    	{
                    		// The same blanking rule applies to childinfo values: "0" at every
                    		// null-match position except x, and the real value at x.
                    		if(nullindex.contains(k) && x.intValue() != k)
                    		{
                    			str = "0";
                    		}else
                    		{
                    			str = tmpobj.toString();
                    		}
                    	}else
                    	{
	                         Object dimObj = null;
		                        try
		                        {
		                            dimObj = setOffObj.get(dim);
		                        }
		                        catch (Exception e)
		                        {
		                            // 取不到该维度字段时跳过
		                            continue;
		                        }
		                        // As in the earlier pass, material is exempt from blanking even
		                        // when it is listed in nullindex.
		                        if("materiel".equals(dim))
		                        {
		                    		if (dimObj instanceof DynamicObject)
		                            {
		                                str = ((DynamicObject) dimObj).getPkValue().toString();
		                            }
		                            else
		                            {
		                                if (dimObj != null)
		                                {
		                                    str = dimObj.toString();
		                                }
		                                else
		                                {
		                                    str = "";
		                                }
		                            }
		                    	}else
		                    	{
		                    		// Row values follow the same type rule as before: "0" for
		                    		// reference, Long and BigDecimal values, "" otherwise.
		                    		if(nullindex.contains(k) && x.intValue() != k)
		                    		{
		                    			if(dimObj instanceof DynamicObject || dimObj instanceof Long || dimObj instanceof BigDecimal)
		                    			{
		                    				str = "0";
		                    			}else
		                    			{
		                    				str = "";
		                    			}
		                    		}
		                    		else
		                    		{
			                    		if (dimObj instanceof DynamicObject)
			                            {
			                                str = ((DynamicObject) dimObj).getPkValue().toString();
			                            }
			                            else
			                            {
			                                if (dimObj != null)
			                                {
			                                    str = dimObj.toString();
			                                }
			                                else
			                                {
			                                    str = "";
			                                }
			                            }
		                    		}
		                    	}
                    	}
                   }
                    if (dimKey.length() > 0)
                   {
                       dimKey.append("_split_");
                   }
                   dimKey.append(str);
                }
                if (!res.contains(dimKey.toString()) && !"".equals(dimKey.toString()))
                {
                    res.add(dimKey.toString());
                }
        	}
        	
        }
        // With two or more null-match dimensions, a final key blanks all of them at once. With
        // exactly one, that key would equal the single-variant key already added, so this pass is
        // skipped.
        if(nullindex.size()>=2)
        {
        	k = 0;
    		dimKey = new StringBuilder();
    		for (String dim : setOffDimList)
            {
            	k++;
                 String str;
                if ("materiel".equals(dim) && productFamilyMaterialId != null)
                {
                    str = productFamilyMaterialId.toString();
                }
                else
                {
                	Boolean isinh = inheritList.get(k-1);
                	Object tmpobj = null;
                	if(!isinh && childinfo != null)
                	{
                		tmpobj = childinfo.get(dim);
                	}
                	if(tmpobj!=null)
                	{
                		// Every null-match position is blanked here, with no position kept.
                		if(nullindex.contains(k))
                		{
                			str = "0";
                		}else
                		{
                			str = tmpobj.toString();
                		}
                	}else
                	{
	                    Object dimObj = null;
	                    try
	                    {
	                        dimObj = setOffObj.get(dim);
	                    }catch (Exception e)
	                    {
	                        // 取不到该维度字段时跳过
	                        continue;
	                    }  
	                    if("materiel".equals(dim))
	                    {
                    		if (dimObj instanceof DynamicObject)
	                        {
	                            str = ((DynamicObject) dimObj).getPkValue().toString();
	                        }
	                        else
	                        {
	                            if (dimObj != null)
	                            {
	                                str = dimObj.toString();
	                            }
	                            else
	                            {
	                                str = "";
	                            }
	                        }
	                	}else
	                	{
	                		if(nullindex.contains(k))
	                		{
	                			// The type-dependent blank keeps this key consistent with the
	                			// per-dimension variants built above.
	                			if(dimObj instanceof DynamicObject || dimObj instanceof Long || dimObj instanceof BigDecimal)
	                			{
	                				str = "0";
	                			}else
	                			{
	                				str = "";
	                			}
	                		}
	                		else
	                		{
	                    		if (dimObj instanceof DynamicObject)
	                            {
	                                str = ((DynamicObject) dimObj).getPkValue().toString();
	                            }
	                            else
	                            {
	                                if (dimObj != null)
	                                {
	                                    str = dimObj.toString();
	                                }
	                                else
	                                {
	                                    str = "";
	                                }
	                            }
	                		}
	                	}
                	}
               }
                if (dimKey.length() > 0)
               {
                   dimKey.append("_split_");
               }
               dimKey.append(str);
            }
            // Deduplication matters here, because an all-blank key can equal an earlier variant
            // when some null-match values were already "0" or empty.
            if (!res.contains(dimKey.toString()) && !"".equals(dimKey.toString()))
            {
                res.add(dimKey.toString());
            }
        }
        // Keys run from the most specific to the most relaxed.
        return res;
    }
	
	/**
	 * Collects the keys built for each product family material id, in list order. Keys that
	 * different ids produce alike are not removed, and an empty id list gives an empty result.
	 */
	private List<String> buildDimKeyByProductFamily(DynamicObject setOffObj,SetOffDimInfo setOffDimInfo,
			List<Long> productFamilyMaterialIdList)
     {
         List<String> dimKeyList = new ArrayList<>(productFamilyMaterialIdList.size());
         for (Long productFamilyMaterialId : productFamilyMaterialIdList)
         {
             dimKeyList.addAll(buildReqDimKey(setOffObj, setOffDimInfo,productFamilyMaterialId));
         }
         return dimKeyList;
     }
	 /**
	  * Builds a single exact key with no null-match variants and no childinfo lookup. The segment
	  * rules match the full-key pass: an absent field is skipped, and null gives an empty segment.
	  */
	 private String buildProDimKey(DynamicObject setOffObj, List<String> setOffDimList,
	            Long productFamilyMaterialId)
	    {
	        StringBuilder dimKey = new StringBuilder();
	        if (setOffObj == null || setOffDimList == null || setOffDimList.isEmpty())
	        {
	            return dimKey.toString();
	        }
	        for (String dim : setOffDimList)
	        {
	            String str;
	            // When a product family material id is given, it stands in for the row's material.
	            if ("materiel".equals(dim) && productFamilyMaterialId != null)
	            {
	                str = productFamilyMaterialId.toString();
	            }
	            else
	            {
	                Object dimObj = null;
	                try
	                {
	                    dimObj = setOffObj.get(dim);
	                }
	                catch (Exception e)
	                {
	                    // 取不到该维度字段时跳过
	                    continue;
	                }
	                if (dimObj instanceof DynamicObject)
	                {
	                    str = ((DynamicObject) dimObj).getPkValue().toString();
	                }
	                else
	                {
	                    if (dimObj != null)
	                    {
	                        str = dimObj.toString();
	                    }
	                    else
	                    {
	                        str = "";
	                    }
	                }
	            }
	            if (dimKey.length() > 0)
	            {
	                dimKey.append("_split_");
	            }
	            dimKey.append(str);
	        }
	        return dimKey.toString();
	    }
	 
	 /**
	  * Unlike the other builders, material is always taken from productModelId, with "" when it is
	  * null, and an absent field still adds an empty segment. Example: dims [materiel, project]
	  * with productModelId 7 and no project field give "7_split_".
	  */
	 private String buildDimKeyWithPM(DynamicObject obj, List<String> dimList, Long productModelId)
	    {
	        if (obj != null && dimList != null && !dimList.isEmpty())
	        {
	            StringBuilder sb = new StringBuilder();

	            for (String dim : dimList)
	            {
	                String str;
	                if ("materiel".equals(dim))
	                {
	                    str = productModelId != null ? productModelId.toString() : "";
	                }
	                else
	                {
	                    Object dimObj = null;
	                    try
	                    {
	                        dimObj = obj.get(dim);
	                    }
	                    catch (Exception e)
	                    {
	                        // 取不到该维度字段时按空值拼接
	                        str = "";
	                        // The separator is appended before continuing, so the missing
	                        // dimension keeps its position in the key.
	                        if (sb.length() > 0)
	                        {
	                            sb.append("_split_");
	                        }
	                        sb.append(str);
	                        continue;
	                    }
	                    if (dimObj instanceof DynamicObject)
	                    {
	                        str = ((DynamicObject)dimObj).getPkValue().toString();
	                    }
	                    else
	                    {
	                        str = dimObj != null ? dimObj.toString() : "";
	                    }
	                }
	                if (sb.length() > 0)
	                {
	                    sb.append("_split_");
	                }
	                sb.append(str);
	            }
	            return sb.toString();
	        } else
	        {
	            // With no row or no dimensions, the key is just the product model id, or ""
	            // without one.
	            return productModelId != null ? productModelId.toString() : "";
	        }
	    }
	 
	 
	 /**
	  * Maps each material master id to its inventory info. First it queries audited (status C),
	  * enabled inventory rows that have a positive manufacturing strategy. It then queries those
	  * strategies' demandoffset and copies it onto every material using each strategy. Materials
	  * with no qualifying row are absent from the map.
	  */
	 public Map<Long,MatinvInfo> getPolicyAndMatidLst(List<Long> matidlst)
	 {
		 Map<Long,MatinvInfo> res = new HashMap<>();
		 QFilter qfilter = new QFilter("masterid","in",matidlst);
		 qfilter.and(new QFilter("status","=","C"));
		 qfilter.and(new QFilter("enable","=","1"));
		 qfilter.and(new QFilter("manustrategy",">",0));
		 DynamicObjectCollection hasmatlst = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid,manustrategy", new QFilter[] {qfilter});
		 Set<Long> manustr = new HashSet<>();
		 for(DynamicObject obj : hasmatlst)
		 {
			 MatinvInfo clsmatinv = new MatinvInfo();
			 Long matid = obj.getLong("masterid");
			 Long polid = obj.getLong("manustrategy");
			 // Strategy ids are collected from every returned row, including rows later skipped as
			 // duplicates. The set removes repeats before the second query.
			 manustr.add(polid);
			 clsmatinv.setObjid(obj.getLong("id"));
			 clsmatinv.setManustrategyid(polid);
			 // The first row returned for a master wins, and later rows for the same master are
			 // ignored.
			 if(!res.containsKey(matid) && polid>0)
			 {
				 res.put(matid, clsmatinv);
			 }
		 }
		 QFilter qfilter2 = new QFilter("id","in",manustr);
		 DynamicObjectCollection manustrinfo = QueryServiceHelper.query("bd_manustrategy",
				    "id,demandoffset",
				    qfilter2.toArray());
		 for(DynamicObject obj : manustrinfo)
		 {
			 Long manuid = obj.getLong("id");
			 String settypes = obj.getString("demandoffset");
			 // Each strategy row is matched against all collected materials, so the cost is
			 // strategies times materials. A material whose strategy is not returned keeps its
			 // demand offset unset.
			 for(MatinvInfo item : res.values())
			 {
				 if(item != null && item.getManustrategyid().equals(manuid))
				 {
					 item.setDemandoffset(settypes);
				 }
			 }
		 }
		 return res;
	 }
	 /**
	  * For a new record, an empty FNSetOffList is returned without any field mapping. Otherwise
	  * request fields are set first, then provider fields overwrite the overlapping ones (order
	  * no, record date, set, tool, org, unit, material), and the configured mappings run last.
	  */
	 public FNSetOffList setSetOffValue(DynamicObject odbitem,DynamicObject ndbitem,boolean isnew)
	 {
		 FNSetOffList sOff = new FNSetOffList();
		 if(isnew)
		 {
			 return sOff;
		 }
		 if(odbitem != null)
		 {
			 sOff.setForderentryid(odbitem.getLong("billentryid"));
			 sOff.setFsetid(odbitem.getLong("setid"));
			 sOff.setFtoolid(odbitem.getLong("toolid"));
			 sOff.setForgid(odbitem.getLong("toolid.createorg"));
			 sOff.setForderno(odbitem.getString("billno"));
			 sOff.setFrowno(odbitem.getString("billrowno"));
			 sOff.setForderid(odbitem.getLong("id"));
			 sOff.setFunitid(odbitem.getLong("materiel.baseunit"));
			 sOff.setFmaterialid(odbitem.getLong("materiel"));
			 // The source material starts as the request's material. The provider branch keeps it
			 // unless it is not positive.
			 sOff.setFsrcmaterialid(odbitem.getLong("materiel"));
			 sOff.setFrpddate(odbitem.getDate("rpd"));
			 sOff.setFepddate(odbitem.getDate("epd"));
			 sOff.setFoutstockqty(odbitem.getBigDecimal("accoutqty"));
			 sOff.setFsendgoodsdate(odbitem.getDate("deleverydate"));
			 sOff.setForderstatus(odbitem.getString("bstatus"));
			 sOff.setFbilltype(odbitem.getLong("billtype"));
			 sOff.setFsaleorg(odbitem.getLong("billorg"));
			 sOff.setFfordate(odbitem.getDate("recorddate"));
			 // Three dates all start from the request's record date. The provider branch later
			 // replaces ffordate and fkqdate, leaving fokdate as the request's date.
			 sOff.setFokdate(odbitem.getDate("recorddate"));
			 sOff.setFkqdate(odbitem.getDate("recorddate"));
			 sOff.setFtrackid(odbitem.getLong("trackid"));
			 sOff.setFreqbillid(odbitem.getLong("id"));
			 sOff.setFreqorg(odbitem.getLong("stockorg"));
			 sOff.setFreqmanufactureid(odbitem.getLong("manustrategy"));
			 sOff.setFdemandoffset(odbitem.getString("demandoffset"));
			 sOff.setFreqbill(odbitem.getString("billtag"));
			 sOff.setFconfigid(odbitem.getLong("configid"));
			 sOff.setFreqreqtype(odbitem.getLong("requiretypefield"));
			 sOff.setFprojectid(odbitem.getLong("project"));
			 sOff.setFsrcwbsid(odbitem.getLong("wbs"));
			 sOff.setFplanscopeid(odbitem.getLong("planscope"));	
			 sOff.setFauxpropertyid(odbitem.getLong("auxproperty"));	
			 
		 }
		 if(ndbitem != null)
		 {
			 // The provider's material becomes the source material only when the request supplied
			 // none, i.e. the value is still not positive.
			 if(sOff.getFsrcmaterialid()<=0)
			 {
				 sOff.setFsrcmaterialid(ndbitem.getLong("materiel"));
			 }
			 sOff.setForderno(ndbitem.getString("billno"));
			 sOff.setFfordate(ndbitem.getDate("recorddate"));
			 sOff.setFplanid(ndbitem.getLong("id"));
			 sOff.setFsetoffverid(ndbitem.getLong("fcvrnnum"));
			 sOff.setFplanentryid(ndbitem.getLong("billentryid"));
			 sOff.setFkqdate(ndbitem.getDate("recorddate"));
			 sOff.setFsetid(ndbitem.getLong("setid"));
			 sOff.setFtoolid(ndbitem.getLong("toolid"));
			 sOff.setForgid(ndbitem.getLong("toolid.createorg"));
			 sOff.setFunitid(ndbitem.getLong("materiel.baseunit"));
			 sOff.setFmaterialid(ndbitem.getLong("materiel"));
			 sOff.setFprobill(ndbitem.getString("billtag"));
			 sOff.setFprobillid(ndbitem.getLong("id"));
			 //未找到对应订单时，清空需求日期和需求冲销方式；
			 if(odbitem == null)
			 {
				 // These resets run after nothing from a request was copied, so they clear
				 // whatever FNSetOffList holds by default.
				 sOff.setFrpddate(null);
				 sOff.setFepddate(null);
				 sOff.setFsendgoodsdate(null);
				 sOff.setFdemandoffset("");
			 }
			 sOff.setFproorg(ndbitem.getLong("stockorg"));
			 sOff.setFpromanufactureid(ndbitem.getLong("manustrategy"));
			 sOff.setFdemandoffproset(ndbitem.getString("demandoffset"));			 
			 sOff.setFsbilltype(ndbitem.getLong("billtype"));
			 sOff.setFbilltypetxt(ndbitem.getString("billtypetxt"));
			 sOff.setFproconfigid(ndbitem.getLong("configid"));
			 sOff.setFsupreqtype(ndbitem.getLong("requiretypefield"));
			 sOff.setFproprojectid(ndbitem.getLong("project"));
			 sOff.setFprowbsid(ndbitem.getLong("wbs"));
			 sOff.setFproplanscopeid(ndbitem.getLong("planscope"));
			 sOff.setFproauxpropertyid(ndbitem.getLong("auxproperty"));
			 sOff.setFproproductmodel(ndbitem.getLong("productmodel"));
		 }
		 // Configured mappings are appended after all fixed fields, using both rows when present.
		 setSetoffValueByFieldSet(sOff,odbitem,ndbitem);
		 return sOff;
	 }
	 // 根据报表数据设置基础信息；
	 public FNSetOffList setSetOffValueByFnReport(DynamicObject ndbitem,boolean isnew)
	 {
		 // Fills only the provider side, using report column names (planid, planbackid, unitid,
		 // org, manufactureid, settype) rather than provider bill field names. Request-side fields
		 // are added later by setSetOffValueByFnReportOrderData on the same object.
		 FNSetOffList sOff = new FNSetOffList();
		 sOff.setFsrcmaterialid(ndbitem.getLong("materiel"));
		 sOff.setFfordate(ndbitem.getDate("recorddate"));
		 sOff.setFplanid(ndbitem.getLong("planid"));
		 sOff.setFsetoffverid(ndbitem.getLong("setoffverid"));
		 sOff.setFplanentryid(ndbitem.getLong("planbackid"));
		 sOff.setFkqdate(ndbitem.getDate("recorddate"));
		 sOff.setFsetid(ndbitem.getLong("setid"));
		 sOff.setFtoolid(ndbitem.getLong("toolid"));
		 sOff.setForgid(ndbitem.getLong("toolid.createorg"));
		 sOff.setFunitid(ndbitem.getLong("unitid"));
		 sOff.setFmaterialid(ndbitem.getLong("materiel"));
		 sOff.setFprobill(ndbitem.getString("billtag"));
		 sOff.setFproorg(ndbitem.getLong("org"));
		 sOff.setFpromanufactureid(ndbitem.getLong("manufactureid"));
		 sOff.setFdemandoffproset(ndbitem.getString("settype"));		 
		 return sOff;		 
	 }
	 /**
	  * Adds order data to an existing record. odbitem, ndbitem and childitem are dereferenced
	  * without checks, so all three must be non-null. ptype "R" takes the request-side values from
	  * childitem; any other ptype, including null, takes childitem's provider-side values.
	  */
	 public FNSetOffList setSetOffValueByFnReportOrderData(DynamicObject odbitem,DynamicObject ndbitem,MatinvInfo childitem,FNSetOffList sOff,String ptype)
	 {
		 sOff.setForderno(odbitem.getString("billno"));
		 sOff.setFrowno(odbitem.getString("rowno"));
		 sOff.setFbilltype(odbitem.getLong("billtype"));
		 sOff.setForderremainqty(odbitem.getBigDecimal("orderremainqty"));
		
		
		 // Provider-side values always come from the report row's "pro*" columns; only the
		 // request-side value depends on ptype.
		 sOff.setFproconfigid(ndbitem.getLong("proconfigid"));
		 if("R".equals(ptype))
		 {
			 sOff.setFconfigid(childitem.getFconfigid());
		 }else
		 {
			 sOff.setFconfigid(childitem.getFproconfigid());
		 }
		 
		 sOff.setFproprojectid(ndbitem.getLong("proproject"));
		 if("R".equals(ptype))
		 {
			 sOff.setFprojectid(childitem.getFprojectid());
		 }else
		 {
			 sOff.setFprojectid(childitem.getFproprojectid());
		 }
		
		 sOff.setFproplanscopeid(ndbitem.getLong("proplanscope"));
		 if("R".equals(ptype))
		 {
			 sOff.setFplanscopeid(childitem.getFplanscopeid());
		 }else
		 {
			 sOff.setFplanscopeid(childitem.getFproplanscopeid());
		 }
		 
		 sOff.setFproauxpropertyid(ndbitem.getLong("proauxproperty"));
		 if("R".equals(ptype))
		 {
			 sOff.setFauxpropertyid(childitem.getFauxpropertyid());
		 }else
		 {
			 sOff.setFauxpropertyid(childitem.getFproauxpropertyid());
		 }
		
		 // In this mapping pass the value is read from each row by targetKey, whereas
		 // setSetoffValueByFieldSet reads it by srcFieldKey.
		 if(fieldSetList != null && !fieldSetList.isEmpty())
		 {
			 for(SetoffFieldSet  fieldSet :fieldSetList)
			 {
				 String targetDbKey = fieldSet.getTargetDbKey(); 
				 String targetKey = fieldSet.gettargetKey();
				 String sourceType = fieldSet.getSourceType();
				 String srcFieldKey = fieldSet.getSrcFieldKey();
				 // An entry with any blank key is skipped, including srcFieldKey, even though this
				 // pass does not read it.
				 if(StringUtils.isBlank(targetDbKey) ||
						 StringUtils.isBlank(targetKey) ||
						 StringUtils.isBlank(sourceType)||
						 StringUtils.isBlank(srcFieldKey)
					 )
				 {
					 continue;
				 }
				 // sourceType chooses which row supplies the value. Any other source type adds
				 // nothing, and a null row is skipped.
				 if("mds_providerrecord".equals(sourceType))
				 {
					 if(ndbitem != null)
					 {
						 sOff.addFieldSetValue(new Tuple<>(targetDbKey, ndbitem.get(targetKey)));
					 }
				 }else if("mds_requestrecord".equals(sourceType))
				 {
					 if(odbitem != null)
					 {
						 sOff.addFieldSetValue(new Tuple<>(targetDbKey, odbitem.get(targetKey)));
					 }
				 }
			 }
		 }
		 return sOff;
	 }
	 /**
	  * Appends one (targetDbKey, value) pair per usable mapping. The value is read by srcFieldKey
	  * from the provider or the request row according to sourceType.
	  */
	 private void setSetoffValueByFieldSet(FNSetOffList sOff,DynamicObject odbItem,DynamicObject ndbItem)
	 {
		 if(fieldSetList == null || fieldSetList.isEmpty())
		 {
			 return;
		 }
		 for(SetoffFieldSet  fieldSet :fieldSetList)
		 {
			 String targetDbKey = fieldSet.getTargetDbKey(); 
			 String sourceType = fieldSet.getSourceType();
			 String srcFieldKey = fieldSet.getSrcFieldKey();
			 // Mappings with a blank target, source type or source field are ignored rather than
			 // reported.
			 if(StringUtils.isBlank(targetDbKey) ||
					 StringUtils.isBlank(sourceType)||
					 StringUtils.isBlank(srcFieldKey)
				 )
			 {
				 continue;
			 }
			 // A mapping whose row is null (for example a provider row with no matching request)
			 // adds nothing, so the number of pairs can vary between records.
			 if("mds_providerrecord".equals(sourceType))
			 {
				 if(ndbItem != null)
				 {
					 sOff.addFieldSetValue(new Tuple<>(targetDbKey, ndbItem.get(srcFieldKey)));
				 }
			 }else if("mds_requestrecord".equals(sourceType))
			 {
				 if(odbItem != null)
				 {
					 sOff.addFieldSetValue(new Tuple<>(targetDbKey, odbItem.get(srcFieldKey)));
				 }
			 }
		 }		 
	 }


    /*
     * Selects and orders forecast rows for a first linked period, clears a version's setoff records,
     * builds report rows for unmatched forecasts and orders, recomputes execution and remaining
     * quantities, and queries provider records. filterDataByFdate returns, for each dimension key, the
     * forecast item objects in the order they should be consumed. CreateRemainPlan and
     * CreateRemainOrder turn matched quantity maps into FNSetOffList rows and pass them to save, which
     * hands them to SetOffCommonUtil.SaveFNREPORT. updateExecqty rewrites quantities on a list of such
     * rows and keeps the list order.
     */
    /**
     * 按物料关联预测计划的处理类
     */
	/**
	 * Builds one combined collection across all dimension keys, in dimKeyList order. Each key's
	 * NDBInfo list is scanned in several passes, and each pass breaks once a reDate passes the
	 * window end, so every list must be sorted ascending by reDate. Returns an empty collection
	 * when thisNdb is empty, and skips keys with no list.
	 */
	private DynamicObjectCollection filterDataByFdate(
			Date curPerioddate,
			List<String> dimKeyList,
			Map<String, List<NDBInfo>> thisNdb,
			Seqinfo setoffseq
	) {
		DynamicObjectCollection resdb = new DynamicObjectCollection();
		if (thisNdb.isEmpty()) {
			return resdb;
		}
		// With no setoffseq, ordertype and qtype both default to "B" and the window spans 10000
		// days on each side of the period.
		String ordertype = "B";//下达类型  C-提前下达，D-延迟下达
		String qtype = "B";//时间类型
		Long aheads = -10000L;//上下提前天数
		Long tails = 10000L;//上下延迟天数
		if (setoffseq != null) {
			qtype = setoffseq.getQtype();
			// aheads is negated so that cutDate moves backward; for example, getAheads() of 3
			// becomes -3.
			aheads = setoffseq.getAheads() * -1L;
			tails = setoffseq.getTails();
			ordertype = setoffseq.getOrdertype();
		}
		Date curxdate = SetOffCommonUtil.formatDate(new Date());//当前日期
		Date xdate = SetOffCommonUtil.formatDate(curPerioddate);//第一关联期
		// For week type the offsets count weeks. aheads of -2 becomes -14 days, and tails of 1
		// becomes 13 days, because the extra 6 reaches to the end of the last week. Both reference
		// dates are then moved to their week's Monday.
		if ("A".equals(qtype)) {//时间类型是周
			aheads *= 7;
			tails = tails * 7 + 6;
			//周转换为周一日期
			curxdate = SetOffCommonUtil.getDateWeekMonday(new Date(), 2);
			xdate = SetOffCommonUtil.getDateWeekMonday(curPerioddate, 2);
		} else if ("C".equals(qtype)) {//月
			//月天数处理
			Date monthFirstDate = SetOffCommonUtil.getStarDate(curxdate, qtype);
			// For month type the month offsets become day counts by stepping from the first day of
			// the current month and counting the days between.
			Date aheadsEndDate = SetOffCommonUtil.calculateEndDate(monthFirstDate, qtype, aheads.intValue());
			Date tailsEndDate = SetOffCommonUtil.calculateEndDate(monthFirstDate, qtype, tails.intValue());
			aheads = SetOffCommonUtil.daysBetween(monthFirstDate, aheadsEndDate);
			tails = SetOffCommonUtil.daysBetween(monthFirstDate, tailsEndDate);
			//月转换为月首日期
			xdate = SetOffCommonUtil.getStarDate(curPerioddate, qtype);
		}
			// Every ordertype branch below replaces at least one of these dates.
			Date sDate = curPerioddate;//起始日期
			Date eDate = curPerioddate;//截至日期
			// For ordertypes A, B and E the window runs from xdate plus aheads to xdate plus
			// tails. If the window ends before today, curxdate is pulled back to eDate, so later
			// "up to today" ranges stay inside the window.
			if ("A".equals(ordertype) || "B".equals(ordertype) || "E".equals(ordertype)) {//舍弃规则：均衡和拉动型，获取起始区间、截止区间
				sDate = SetOffCommonUtil.cutDate(xdate, aheads.intValue());
				eDate = SetOffCommonUtil.cutDate(xdate, tails.intValue());
				if (eDate.before(curxdate)) {
					// 截止日期小于当前日期则取截止日期
					curxdate = eDate;
				}
			} else if ("C".equals(ordertype) || "F".equals(ordertype)) {//提前
				if (xdate.before(curxdate)) {
					//如果xdate小于当前日期，则以xdate为基准，否则以当前日期为基准
					curxdate = xdate;
				}
				sDate = SetOffCommonUtil.cutDate(xdate, aheads.intValue());
				eDate = curxdate;
			} else {//滞后
				sDate = xdate;
				eDate = SetOffCommonUtil.cutDate(xdate, tails.intValue());
			}
			// index is a row's position in xxdb and must be reset to 0 before each pass so
			// positions line up. addlst holds the positions already emitted, so later passes skip
			// them.
			for (String dimKey : dimKeyList) {
				//计数器,标识排序部分已加入列表
				Long index = 0L;
				Set<Long> addlst = new HashSet<>();
				List<NDBInfo> xxdb = thisNdb.get(dimKey);
				if (xxdb == null) {
					continue;
				}
				// Except for ordertypes E and F, rows dated inside the first period come first.
				// For week type that is its seven days, for month type its calendar month, and for
				// day type the same day.
				if (!"E".equals(ordertype) && !"F".equals(ordertype)) {
					//---是否相等
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();//提料日期
						//时间类型是周/月的情况，如果提料日期在第一关联期所在的周/月，加入列表
						if ("A".equals(qtype)) {
							if (SetOffCommonUtil.isInAreaDate(xdate, SetOffCommonUtil.cutDate(xdate, 6), brkdate)) {
								resdb.add(obj.getItemobj());
								addlst.add(index);
							}
						} else if ("C".equals(qtype)) {
							// The month's last day is one day before the next month's start.
							if (SetOffCommonUtil.isInAreaDate(xdate, subOneDay(SetOffCommonUtil.calculateEndDate(xdate, "C", 1)), brkdate)) {
								resdb.add(obj.getItemobj());
								addlst.add(index);
							}
						} else {//时间类型为日 提料日期晚于第一关联期
							if (SetOffCommonUtil.isSameDate(xdate, brkdate)) {
								resdb.add(obj.getItemobj());
								addlst.add(index);
							}
						}
						//如果时间类型是周/月，且提料日期晚于第一关联周所在日期/所在月首的下一月首，结束--------->保证取数区间在第一关联期附近
						if ("A".equals(qtype)) {
							// Rows after the first period can't match, so the scan stops there.
							if (brkdate.compareTo(SetOffCommonUtil.cutDate(xdate, 6)) > 0) {
								break;
							}
						} else if ("C".equals(qtype)) {
							if (brkdate.compareTo(subOneDay(SetOffCommonUtil.calculateEndDate(xdate, "C", 1))) > 0) {
								break;
							}
						} else {//如果时间类型为日，且提料日期晚于第一关联期
							if (brkdate.compareTo(xdate) > 0) {
								break;
							}
						}
						index++;
					}
				}
				// Output order for type A: first-period rows, then rows from xdate to eDate, then
				// rows from sDate up to curxdate, then rows between curxdate and xdate.
				if ("A".equals(ordertype)) {// 均衡型
					//从后向前排序，均衡型：Tm>Dm,1<m<K
					// 将提料日期在起始区间和截止区间的物料按行号顺序排列
					index = 0L;
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
							// addlst.add returns false for a position already present, so checking
							// and recording take one call.
							if (addlst.add(index)) { //实现排重
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(eDate) > 0) {
							break;
						}
						index++;
					}
					index = 0L;
					//提料日期在起始和第一关联期的物料 按行号顺序排列--
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						// For month type curxdate is reset to today on each row, which replaces
						// the earlier clamp to eDate.
						if ("C".equals(qtype)) { //月要跟着当前日期改变
							curxdate = SetOffCommonUtil.formatDate(new Date());
						}
						if (SetOffCommonUtil.isInAreaDateleftinclude(sDate, curxdate, brkdate)) {
							if (!addlst.contains(index)) {
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(xdate) > 0) {
							break;
						}
						index++;
					}
					//提料日期在在第一关联期和当前日期的物料 按行号顺序排列++
					if (curxdate.before(xdate)) {
						int insertindex = resdb.size();
						index = 0L;
						for (NDBInfo obj : xxdb) {
							Date brkdate = obj.getReDate();
							if (SetOffCommonUtil.isInAreaDate(curxdate, xdate, brkdate)) {
								//排重且结束时间>=起始时间，再插入数据中部
								if (!addlst.contains(index) && !brkdate.before(sDate)) {
									resdb.add(insertindex, obj.getItemobj());
								}
							}
							if (brkdate.compareTo(xdate) > 0) {
								break;
							}
							index++;
						}
					}
				} else if ("D".equals(ordertype)) {//从前向后排序，滞后型：Dm>Tm,1<m<K
					// 将提料日期在当前日期左闭右开的物料按行号顺序排列
					index = 0L;
					// Type D emits rows from sDate up to curxdate (left-closed) first, then rows
					// from xdate to eDate, each in list order.
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDateleftinclude(sDate, curxdate, brkdate)) {
							if (addlst.add(index)) { //实现排重
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(xdate) > 0) {
							break;
						}
						index++;
					}
					index = 0L;
					//提料日期在在起始和截止区间的物料 按行号顺序排列
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
							if (!addlst.contains(index)) {
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(eDate) > 0) {
							break;
						}
						index++;
					}
				} else if ("E".equals(ordertype) || "F".equals(ordertype)) {//拉动型
					//从前向后排序，拉动型：
					// 将提料日期在起始日期和当前日期之间的物料按行号顺序排列
					index = 0L;
					// Types E and F have no first-period pass. They emit rows from sDate to
					// curxdate, then the spliced gap rows, then rows from xdate to eDate.
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if ("C".equals(qtype)) {
							curxdate = SetOffCommonUtil.formatDate(new Date());
						}
						if (SetOffCommonUtil.isInAreaDate(sDate, curxdate, brkdate)) {
							if (addlst.add(index)) { //实现排重
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(xdate) > 0) {
							break;
						}
						index++;
					}
					if (curxdate.before(xdate)) {
						int insertindex = resdb.size();
						index = 0L;
						for (NDBInfo obj : xxdb) {
							Date brkdate = obj.getReDate();
							Date brkdatezy = brkdate;
							// For week type the gap test uses the Monday of the row's week instead
							// of its reDate. A row later in the same week as curxdate is therefore
							// judged by that week's start.
							if ("A".equals(qtype)) {
								brkdatezy = SetOffCommonUtil.getDateWeekMonday(brkdate, 2);
							}
							if (SetOffCommonUtil.isInAreaDate(curxdate, xdate, brkdatezy, false)) {
								if (!brkdatezy.before(sDate)) {
									if (addlst.add(index)) { //实现排重
										// As in type A, repeated inserts at the same index reverse
										// the order of the gap rows.
										resdb.add(insertindex, obj.getItemobj());
									}
								}
							}
							if (brkdate.compareTo(xdate) > 0) {
								break;
							}
							index++;
						}
					}

					//提料日期在第一关联期和截止日期之间的物料 按行号顺序排列
					index = 0L;
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
							if (!addlst.contains(index)) {
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(eDate) > 0) {
							break;
						}
						index++;
					}

				} else {//C-提前 B-均衡
					// 将提料日期在起始日期和当前日期之间（左闭右开）的物料按行号顺序排列
					index = 0L;
					// This branch serves B, C and any ordertype not matched above. It emits rows
					// from sDate up to curxdate (left-closed), then the gap rows, then rows from
					// xdate to eDate.
					for (NDBInfo obj : xxdb) {
						// For month type the range end is today on every row, not the clamped
						// curxdate.
						if ("C".equals(qtype)) {
							curxdate = SetOffCommonUtil.formatDate(new Date());
						}
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDateleftinclude(sDate, curxdate, brkdate)) {
							if (addlst.add(index)) { //实现排重
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(xdate) > 0) {
							break;
						}
						index++;
					}

					if (curxdate.before(xdate)) {
						index = 0L;
						int insertindex = resdb.size();
						for (NDBInfo obj : xxdb) {
							Date brkdate = obj.getReDate();
							Date brkdatezy = brkdate;
							if ("A".equals(qtype)) {
								brkdatezy = SetOffCommonUtil.getDateWeekMonday(brkdate, 2);
							}
							// Rows whose week start falls before sDate are kept out even when they
							// lie in the gap.
							if (SetOffCommonUtil.isInAreaDate(curxdate, xdate, brkdatezy)) {
								if (!brkdatezy.before(sDate)) {
									if (addlst.add(index)) { //实现排重
										resdb.add(insertindex, obj.getItemobj());
									}
								}
							}
							if (brkdate.compareTo(xdate) > 0) {
								break;
							}
							index++;
						}

					}

					//提料日期在第一关联期和截止日期之间的物料 按行号顺序排列
					index = 0L;
					// This final pass fills in later-period rows that no earlier pass emitted.
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
							if (!addlst.contains(index)) {
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(eDate) > 0) {
							break;
						}
						index++;
					}


				}
			}
			return resdb;
		}

		//清除物料关联预测计划数据
		private Long unSetOff(long verid) {
			// Removes the request, provider and report rows whose fsetid equals verid on the "scm"
			// route, as three statements run one after another. Always returns 0.
			StringBuilder sb = new StringBuilder();
			sb.append("delete from t_mds_requestrecord  where fsetid=? ");
			DB.execute(DBRoute.of("scm"), sb.toString(), new Object[]{verid});

			sb = new StringBuilder();
			sb.append("delete from t_mds_providerrecord where fsetid=? ");
			DB.execute(DBRoute.of("scm"), sb.toString(), new Object[]{verid});

			sb = new StringBuilder();
			sb.append("delete from t_mds_fnreport  where fsetid=? ");
			DB.execute(DBRoute.of("scm"), sb.toString(), new Object[]{verid});

			return 0L;
		}

		/**
		 * Each forecast row's remaining quantity is qty minus the quantity already matched in
		 * PlanMap, with 0 when there is no entry. For example, qty 100 with 30 matched gives 70,
		 * which is written to remainqty, execqty and hwremainqty. The rows are saved with
		 * setofftype "D", qty-setoff flag "1" and request org 0. Always returns true.
		 */
		private boolean CreateRemainPlan(DynamicObjectCollection ndb, Map<Long, BigDecimal> PlanMap, Long toolid) {
			List<FNSetOffList> lstCanSave = new ArrayList<>();
			for (DynamicObject ndbitem : ndb) {
				Long nid = ndbitem.getLong("id");
				BigDecimal hasqty = PlanMap.get(nid);
				if (hasqty == null) {
					hasqty = BigDecimal.ZERO;
				}
				BigDecimal qty = ndbitem.getBigDecimal("qty");
				BigDecimal rqty = qty.subtract(hasqty);
				FNSetOffList sOff = setSetOffValue(null, ndbitem, false);
				sOff.setFforecastqty(qty);
				sOff.setFremainqty(rqty);
				sOff.setFexecqty(rqty);
				sOff.setFhwremainqty(rqty);
				sOff.setFisqtysetoff("1");
				sOff.setFsetofftype("D");
				sOff.setFokdate(null);
				sOff.setFproorg(ndbitem.getLong("stockorg"));
				sOff.setFreqorg(0l);
				sOff.setFdemandoffset("");
				sOff.setFproauxpropertyid(ndbitem.getLong("auxproperty"));
				sOff.setFproconfigid(ndbitem.getLong("configid"));
				sOff.setFproplanscopeid(ndbitem.getLong("planscope"));
				sOff.setFproprojectid(ndbitem.getLong("project"));
				sOff.setFproproductmodel(ndbitem.getLong("productmodel"));

				sOff.setFtoolid(toolid);
				// An empty demand-offset setting on the provider side defaults to "A".
				if ("".equals(sOff.getFdemandoffproset())) {
					sOff.setFdemandoffproset("A");
				}
				lstCanSave.add(sOff);
			}
			save(lstCanSave);
			return true;
		}

		//生成计划，无法预测上
		public boolean CreateRemainOrder(DynamicObjectCollection odb, Map<Long, BigDecimal> orderMap, Map<String, List<NDBInfo>> thisNdb, Map<Long, List<Long>> matidSub, SetOffDimInfo setOffDimInfo, Long toolid) {
			List<FNSetOffList> lstCanSave = new ArrayList<>();
			for (DynamicObject odbitem : odb) {
				BigDecimal qty = odbitem.getBigDecimal("qty");
				Long polid = odbitem.getLong("manustrategy");
				Long oid = odbitem.getLong("id");
				BigDecimal selfqty = orderMap.get(oid);
				if (selfqty == null) {
					selfqty = BigDecimal.ZERO;
				}
				// isnew depends only on setOffDimInfo, so it has the same value for every row.
				boolean isnew = false;//维度不生效
				List<String> reqDimList = setOffDimInfo.getReqDimList();
				if (reqDimList != null && reqDimList.contains("undefinefield")) {
					isnew = true;
				}
				BigDecimal rqty = qty.subtract(selfqty);
				FNSetOffList sOff = setSetOffValue(odbitem, null, isnew);
				Long nmatid = odbitem.getLong("materiel");
				sOff.setFmanufactureid(polid);
				sOff.setFqty(odbitem.getBigDecimal("setoffqty"));//订单，需求这里的成品数量需要抓一个到关联表
				sOff.setFremainqty(rqty);
				sOff.setFsalremainqty(rqty);
				sOff.setFsetofftype("C");
				sOff.setFdemandoffproset("");
				if ("".equals(sOff.getFdemandoffset())) {
					sOff.setFdemandoffset("A");
				}
				sOff.setFreqorg(odbitem.getLong("stockorg"));
				sOff.setFproorg(0L);
				sOff.setFokdate(odbitem.getDate("recorddate"));
				sOff.setFfordate(null);
				sOff.setFreqbillid(odbitem.getLong("id"));
				sOff.setFauxpropertyid(odbitem.getLong("auxproperty"));
				sOff.setFconfigid(odbitem.getLong("configid"));
				sOff.setFplanscopeid(odbitem.getLong("planscope"));
				sOff.setFprojectid(odbitem.getLong("project"));
				sOff.setFsrcwbsid(odbitem.getLong("wbs"));//wbs
				sOff.setFreqreqtype(odbitem.getLong("requiretypefield"));
				sOff.setFtrackid(odbitem.getLong("trackid"));
				sOff.setFtoolid(toolid);
				// If remaining equals qty, nothing was matched; for example, qty 50 with no
				// orderMap entry. The flag then becomes "1" only when a required-dimension key or
				// a product-family key exists in thisNdb. An empty key list from either builder
				// skips the row, so it is not saved.
				if (qty.compareTo(rqty) == 0) {//没找到，所以相同都是没找到
					sOff.setFisqtysetoff("0");
					List<String> dimKeyListx = buildReqDimKey(odbitem, setOffDimInfo, null);
					if (dimKeyListx.isEmpty()) {
						continue;
					}
					for (String key : dimKeyListx) {
						if (thisNdb.containsKey(key)) {
							sOff.setFisqtysetoff("1");
						}
					}
					List<Long> lstSub = matidSub.get(nmatid);
					if (lstSub != null) {
						List<String> dimKeyList = buildDimKeyByProductFamily(odbitem, setOffDimInfo, lstSub);
						if (dimKeyList.isEmpty()) {
							continue;
						}
						for (String key : dimKeyList) {
							if (thisNdb.containsKey(key)) {
								sOff.setFisqtysetoff("1");
								break;
							}
						}
					}
				} else {
					sOff.setFisqtysetoff("1");
				}
				lstCanSave.add(sOff);
			}
			save(lstCanSave);
			return true;
		}

		/**
		 * Adds up the entryentity sizes of every mds_setofftool referenced from setofftoolentry,
		 * loading each tool once per entry. Entries with no setoffid are skipped, and a missing
		 * collection gives 0.
		 */
		private int getCursize(DynamicObject setoffLog) {
			int res = 0;
			DynamicObjectCollection logentrys = setoffLog.getDynamicObjectCollection("setofftoolentry");
			if (logentrys == null) {
				return 0;
			}
			for (DynamicObject item : logentrys) {
				DynamicObject dobj = item.getDynamicObject("setoffid");
				if (dobj == null) {
					continue;
				}
				DynamicObject setofftool = BusinessDataServiceHelper.loadSingle(dobj.getLong("id"), "mds_setofftool");
				res += setofftool.getDynamicObjectCollection("entryentity").size();
			}
			return res;
		}

		/**
		 * The first pass sums setoffqty per planid, counting null as 0, and keeps the setid of the
		 * last row for the stored-quantity lookup. The second pass walks backward, and add(0)
		 * rebuilds the result in the original order. Returns an empty list for null or empty
		 * input.
		 */
		private List<FNSetOffList> updateExecqty(List<FNSetOffList> lstCanSave) {
			List<FNSetOffList> res = new ArrayList<>();
			if (lstCanSave == null || lstCanSave.isEmpty()) {
				return res;
			}
			Set<String> issame = new HashSet<>(500);

			Map<Long, BigDecimal> salqtymap = new HashMap<>();
			StringBuilder sb = new StringBuilder();

			// 单次循环：累加setoffqty + 收集planid集合 + 获取setid
			Map<Long, BigDecimal> localSetoffQtySumMap = new HashMap<>(500);
			Set<Long> fplanids = new HashSet<>(500);
			Long setid = 0L;
			for (FNSetOffList sOffList : lstCanSave) {
				Long fplanid = sOffList.getFplanid();
				fplanids.add(fplanid);
				setid = sOffList.getFsetid(); // 赋值最后一个遍历到的setid
				// 累加setoffqty（处理null值）
				BigDecimal sumQty = localSetoffQtySumMap.getOrDefault(fplanid, BigDecimal.ZERO);
				BigDecimal setoffQty = sOffList.getFsetoffqty();
				if (setoffQty == null) {
					setoffQty = BigDecimal.ZERO;
				}
				localSetoffQtySumMap.put(fplanid, sumQty.add(setoffQty));
			}
			// 获取已记录的setoffqty（传入planid集合 + setid）
			Map<Long, BigDecimal> committedSetoffQtySumMap = querySetoffQtySumByPlanId(fplanids, setid);
			// 逆序遍历
			for (int i = lstCanSave.size() - 1; i >= 0; i--) {
				FNSetOffList sOffList = lstCanSave.get(i);
				sb.setLength(0);
				sb.append(sOffList.getFmaterialid()).append(',').append(sOffList.getFfordate());
				// Walking from the end, the last row of each orderentryid fixes salremainqty, and
				// earlier rows with that orderentryid are overwritten with it.
				if (salqtymap.containsKey(sOffList.getForderentryid())) {
					sOffList.setFsalremainqty(salqtymap.get(sOffList.getForderentryid()));
				} else {
					salqtymap.put(sOffList.getForderentryid(), sOffList.getFsalremainqty());
				}
				String samekey = sb.toString();
				// execqty is replaced only for a positive remainder on the last row of each
				// material and fordate pair. Earlier rows of the same pair keep their execqty.
				if (sOffList.getFremainqty().compareTo(BigDecimal.ZERO) > 0 && !issame.contains(samekey)) {
					sOffList.setFexecqty(sOffList.getFremainqty());
				}
				// 计算fhwremainqty并设置
				Long fplanid = sOffList.getFplanid();
				BigDecimal forecastQty = sOffList.getFforecastqty();
				if (forecastQty == null) {
					forecastQty = BigDecimal.ZERO;
				}
				// 获取该planid的setoffqty（已记录 + 当前业务逻辑中累加的）
				BigDecimal committedQty = committedSetoffQtySumMap.getOrDefault(fplanid, BigDecimal.ZERO);
				BigDecimal localQty = localSetoffQtySumMap.getOrDefault(fplanid, BigDecimal.ZERO);
				// 硬关联预留量 = 预测量 - 已记录setoffqty - 当前业务逻辑setoffqty
				BigDecimal hwremainQty = forecastQty.subtract(committedQty).subtract(localQty);
				// 剩余量不小于0
				if (hwremainQty.compareTo(BigDecimal.ZERO) < 0) {
					hwremainQty = BigDecimal.ZERO;
				}
				sOffList.setFhwremainqty(hwremainQty);
				issame.add(samekey);
				res.add(0, sOffList);
			}
			return res;
		}

		public void save(List<FNSetOffList> setoff) {
			SetOffCommonUtil.SaveFNREPORT(setoff);
		}

		/**
		 * Returns provider records for one setid whose material is in matidlst, with columns
		 * chosen from setOffDimList.
		 */
		private DynamicObjectCollection getProviderRecord(Long setid, List<Long> matidlst, List<String> setOffDimList) {
			QFilter qFilter1 = new QFilter("setid", "=", setid);
			QFilter qFilter2 = new QFilter("materiel", "in", matidlst);
			QFilter[] qfs = new QFilter[]{
					qFilter1, qFilter2
			};
			String providerSelectors = getProviderSelectors(setOffDimList);
			return QueryServiceHelper.query("mds_providerrecord", providerSelectors, qfs);
		}

		/**
		 * Matches provider records of the setid whose material or product model is in the given
		 * lists. An empty or null list drops its condition, and when both are empty only setid
		 * filters.
		 */
		private DynamicObjectCollection getProviderRecord(Long setid, List<Long> matidlst, List<Long> productModelIds, List<String> setOffDimList) {
			QFilter qFilter1 = new QFilter("setid", "=", setid);
			// 匹配物料编码（在主料集合中）
			QFilter matFilter = null;
			if (matidlst != null && !matidlst.isEmpty()) {
				matFilter = new QFilter("materiel", "in", matidlst);
			}
			// 匹配型号（在产品型号集合中）
			QFilter pmFilter = null;
			if (productModelIds != null && !productModelIds.isEmpty()) {
				pmFilter = new QFilter("productmodel", "in", productModelIds);
			}
			// 组合条件：物料编码 OR 型号（满足任一即可）
			QFilter combinedFilter;
			if (matFilter != null && pmFilter != null) {
				combinedFilter = matFilter.or(pmFilter);
			} else if (matFilter != null) {
				combinedFilter = matFilter;
			} else if (pmFilter != null) {
				combinedFilter = pmFilter;
			} else {
				// 均为空则只按setid查询
				String providerSelectors = getProviderSelectors(setOffDimList);
				return QueryServiceHelper.query("mds_providerrecord", providerSelectors, qFilter1.toArray());
			}
			qFilter1.and(combinedFilter);
			String providerSelectors = getProviderSelectors(setOffDimList);
			return QueryServiceHelper.query("mds_providerrecord", providerSelectors, qFilter1.toArray());
		}


    /*
     * Reads rows that share one setid from mds_requestrecord, mds_providerrecord and mds_fnreport. It
     * also does the date and quantity arithmetic used when BOM child materials are offset against
     * parent demand. The query builders all read fieldSetList, so mapped custom fields must be in it
     * before any select string is built. getChangeAheadDay calls getBatchQty, and both walk the same
     * change-ahead map keyed "entryId;;longno", so callers must fill that map before asking for lead
     * times. Other helpers copy inherited dimensions and plan scopes onto MatinvInfo children and
     * append step logs and progress to the running bill.
     */
    /**
     * Holds no state besides fieldSetList, which every select builder reads. The queries below are
     * read-only; only updateSetbill and AddtoolSpeed write data back.
     */
    /**
     * Returns every supply record of the setid. The columns come from getProviderSelectors, so the
     * dimension keys in setOffDimList and mapped provider fields are included.
     */
    private DynamicObjectCollection getProviderRecord(Long setid, List<String> setOffDimList) {

        QFilter qFilter1 = new QFilter("setid", "=", setid);

        String providerSelectors = getProviderSelectors(setOffDimList);

        return QueryServiceHelper.query("mds_providerrecord", providerSelectors, qFilter1.toArray());

    }

    /**
     * Filters only by setid and gives no ordering, unlike the overload below.
     */
    private DynamicObjectCollection getRequestData(Long setid, List<String> setOffDimList) {
        QFilter qFilter1 = new QFilter("setid", "=", setid);
        String selstring = getRequestSelectors(setOffDimList);
        return QueryServiceHelper.query("mds_requestrecord", selstring, qFilter1.toArray());

    }

    /**
     * Loads request records of the listed materials only, sorted by sxh and then recorddate, with
     * the same column set as the setid-only overload.
     */
    private DynamicObjectCollection getRequestData(Long setid, List<Long> matidlst, List<String> setOffDimList) {
        QFilter qFilter1 = new QFilter("setid", "=", setid);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // A lenient SimpleDateFormat accepts the single-digit month and day. A parse failure
            // is only logged, which leaves date null.
            date = sdf.parse("1900-1-1");
        } catch (Exception e) {
            logger.warn(e);
        }
        // Keeps only rows dated after the cutoff and, with the next filter, rows whose materiel id
        // is above zero.
        qFilter1.and(new QFilter("recorddate", ">", date));
        qFilter1.and(new QFilter("materiel", ">", 0));

        QFilter qFilter2 = new QFilter("materiel", "in", matidlst);

        // Both filters are passed together as an array, and the sort string names sxh first so
        // that it drives the order.
        QFilter[] qfs = new QFilter[]{qFilter1, qFilter2};

        String selstring = getRequestSelectors(setOffDimList);
        return QueryServiceHelper.query("mds_requestrecord", selstring, qfs, "sxh,recorddate");

    }

    // 取场需替代子件物料的需求
    private DynamicObjectCollection getComponentMatReq(Long setid) {

        // Only rows with salremainqty above zero and demandoffset D are read. The alias "id
        // billentryid" exposes the report row id under the key billentryid.
        QFilter qFilter1 = new QFilter("setid", "=", setid);
        qFilter1.and(new QFilter("salremainqty", ">", 0));
        qFilter1.and(new QFilter("demandoffset", "=", "D"));

        return QueryServiceHelper.query("mds_fnreport",
                "materialid,reqbill,probill,probillid,reqbillid,proorg,reqorg,salremainqty,id billentryid,srcwbs",
                qFilter1.toArray());

    }

    // 取供给子件物料头信息
    private DynamicObjectCollection getComponentMatPro(Long setid) {

        // Has no quantity filter, unlike getComponentMatReq, so rows whose hwremainqty is zero
        // come back too. It also returns proproject and proconfigid.
        QFilter qFilter1 = new QFilter("setid", "=", setid);
        qFilter1.and(new QFilter("demandoffproset", "=", "D"));

        return QueryServiceHelper.query("mds_fnreport",
                "materialid,reqbill,probill,probillid,reqbillid," +
                        "proorg,reqorg,hwremainqty,id billentryid,prowbs" +
                        ",proproject,proconfigid",
                qFilter1.toArray());

    }

    /**
     * Both branches alias different report columns to the same names (materiel, recorddate, org,
     * qty, planbackid, settype, billtag, manufactureid), so later code reads either result with
     * one set of keys. Example: stype "R" maps salremainqty to qty and okdate to recorddate, while
     * any other value maps hwremainqty and fordate.
     */
    private DynamicObjectCollection getBomSetOffData(Long setid, String stype, List<String> setOffDimList) {
        QFilter qFilter1 = new QFilter("setid", "=", setid);
        StringBuilder sqlfiled = new StringBuilder();
        // The "R" branch also requires salremainqty > 0, setofftype C and demandoffset D. The
        // other branch checks only setofftype D, whatever quantity remains.
        if ("R".equals(stype)) {
            qFilter1.and(new QFilter("salremainqty", ">", 0));
            qFilter1.and(new QFilter("setofftype", "=", "C"));
            qFilter1.and(new QFilter("demandoffset", "=", "D"));
            sqlfiled.append("materialid materiel");
            sqlfiled.append(",id ");
            sqlfiled.append(",okdate recorddate");
            sqlfiled.append(",reqorg org");
            sqlfiled.append(",forecastqty");
            sqlfiled.append(",salremainqty qty");
            sqlfiled.append(",billentryid planbackid");
            sqlfiled.append(",demandoffset settype");
            sqlfiled.append(",reqbill billtag");
            sqlfiled.append(",promanufactureid manufactureid");

        } else {
            qFilter1.and(new QFilter("setofftype", "=", "D"));
            sqlfiled.append("materialid materiel");
            sqlfiled.append(",id ");
            sqlfiled.append(",fordate recorddate");
            sqlfiled.append(",proorg org");
            sqlfiled.append(",forecastqty");
            sqlfiled.append(",hwremainqty qty");
            sqlfiled.append(",planentryid planbackid");
            sqlfiled.append(",demandoffproset settype");
            sqlfiled.append(",probill billtag");
            sqlfiled.append(",reqmanufactureid manufactureid");
        }
        // The report id is selected a second time as billentryid. That is the key getBatchQty and
        // getChangeAheadDay use to match rows with BomMat and the change-ahead map.
        sqlfiled.append(",id billentryid");
        sqlfiled.append(",configid");
        sqlfiled.append(",project");
        sqlfiled.append(",srcwbs");
        sqlfiled.append(",planscope");
        sqlfiled.append(",auxproperty");
        sqlfiled.append(",proconfigid");
        sqlfiled.append(",proproject");
        sqlfiled.append(",prowbs");
        sqlfiled.append(",proplanscope");
        sqlfiled.append(",proauxproperty");
        sqlfiled.append(",billno");
        sqlfiled.append(",rowno");
        sqlfiled.append(",billtype");
        sqlfiled.append(",planid");
        sqlfiled.append(",billid");
        sqlfiled.append(",setoffverid");
        sqlfiled.append(",setid");
        sqlfiled.append(",toolid");
        sqlfiled.append(",toolid.createorg");
        sqlfiled.append(",unitid");
        sqlfiled.append(",probillid");
        sqlfiled.append(",reqbillid");
        sqlfiled.append(",orderremainqty");

        // 追加映射的自定义字段
        if (fieldSetList != null && !fieldSetList.isEmpty()) {
            // Each mapped targetKey is appended once. A key is skipped when its comma-prefixed
            // text already appears in the select string, and empty keys are ignored.
            for (SetoffFieldSet item : fieldSetList) {
                if (!"".equals(item.gettargetKey())) {
                    StringBuilder fset = new StringBuilder();
                    fset.append(',');
                    fset.append(item.gettargetKey());
                    if (sqlfiled.toString().indexOf(fset.toString()) < 0)
                        sqlfiled.append(fset);
                }
            }
        }
        // Loads all qualifying report rows of the setid in one query.
        return QueryServiceHelper.query("mds_fnreport", sqlfiled.toString(),
                qFilter1.toArray());

    }

    /**
     * The HashSet drops duplicates between the fixed columns, setOffDimList and the mapped source
     * fields, so column order in the joined string is not fixed and fields must be read by name.
     * setOffDimList must not be null, because addAll rejects null.
     */
    private String getProviderSelectors(List<String> setOffDimList) {
        Set<String> selectors = new HashSet<>(32);
        selectors.add("billentryid");
        selectors.add("billid");
        selectors.add("setoffqty");
        selectors.add("billno");
        selectors.add("id");
        selectors.add("qty");
        selectors.add("recorddate");
        selectors.add("materiel");
        selectors.add("billrowno");
        selectors.add("billunit");
        selectors.add("materiel.baseunit");
        selectors.add("setid");
        selectors.add("toolid");
        selectors.add("toolid.createorg");
        selectors.add("bstatus");
        selectors.add("org");
        selectors.add("billtype");
        selectors.add("fcvrnnum");
        selectors.add("manustrategy");
        selectors.add("demandoffset");
        selectors.add("requiretypefield");
        selectors.add("configid");
        selectors.add("project");
        selectors.add("planscope");
        selectors.add("stockorg");
        selectors.add("auxproperty");
        selectors.add("billtag");
        selectors.add("wbs");
        selectors.add("billtypetxt");
        selectors.add("productmodel");
        selectors.addAll(setOffDimList);
        // Only mappings whose source type is mds_providerrecord contribute, through their source
        // field key.
        if (fieldSetList != null && !fieldSetList.isEmpty()) {
            List<String> requestField = fieldSetList.stream().filter(v -> "mds_providerrecord".equals(v.getSourceType()))
                    .map(SetoffFieldSet::getSrcFieldKey).collect(Collectors.toList());
            selectors.addAll(requestField);
        }

        return String.join(",", selectors);
    }

    /**
     * Works like getProviderSelectors but adds request-only columns such as sxh, rpd, epd and
     * deleverydate. sxh must stay because the material-filtered query sorts by it.
     */
    private String getRequestSelectors(List<String> setOffDimList) {
        Set<String> selectors = new HashSet<>(32);
        selectors.add("billentryid");
        selectors.add("billid");
        selectors.add("setoffqty");
        selectors.add("billno");
        selectors.add("id");
        selectors.add("qty");
        selectors.add("accoutqty");
        selectors.add("recorddate");
        selectors.add("materiel");
        selectors.add("materiel.baseunit");
        selectors.add("deleverydate");
        selectors.add("billrowno");
        selectors.add("billunit");
        selectors.add("bstatus");
        selectors.add("org");
        selectors.add("billtype");
        selectors.add("rpd");
        selectors.add("epd");
        selectors.add("setid");
        selectors.add("toolid");
        selectors.add("toolid.createorg");
        selectors.add("sxh");
        selectors.add("billorg");
        selectors.add("configid");
        selectors.add("trackid");
        selectors.add("stockorg");
        selectors.add("manustrategy");
        selectors.add("demandoffset");
        selectors.add("requiretypefield");
        selectors.add("project");
        selectors.add("planscope");
        selectors.add("auxproperty");
        selectors.add("billtag");
        selectors.add("wbs");
        selectors.addAll(setOffDimList);
        // Only mappings whose source type is mds_requestrecord are added here.
        if (fieldSetList != null && !fieldSetList.isEmpty()) {
            List<String> requestField = fieldSetList.stream().filter(v -> "mds_requestrecord".equals(v.getSourceType()))
                    .map(SetoffFieldSet::getSrcFieldKey).collect(Collectors.toList());
            selectors.addAll(requestField);
        }

        return String.join(",", selectors);
    }

    /**
     * Reloads the settings record by the pk of setbill instead of saving setbill itself. Only
     * jobid and planid change, and other edits made to the passed object are not written.
     */
    private void updateSetbill(DynamicObject setbill, String jobid, String planid) {

        // 重新加载设置单据，记录jobid和planid
        DynamicObject setoffset = BusinessDataServiceHelper.loadSingle(setbill.getPkValue(), "mds_setoffsetting");
        setoffset.set("jobid", jobid);
        setoffset.set("planid", planid);

        SaveServiceHelper.update(setoffset);
    }


    // 计算变更提前天数
    private Integer getChangeAheadDay(DynamicObjectCollection dbarr, String ptype, DynamicObject odbitem
            , Map<Long, List<MatinvInfo>> BomMat, MatinvInfo childitem
            , Map<String, BigDecimal> ReqUseQty, Map<String, Integer> changeAheadDayreq) {
        // Returns 0 unless all three preconditions hold and the parent row quantity is positive.
        Integer res = 0;

        // 前提条件：冲销方式不为A，提前期类型为B，变更提前天数大于0
        if (!"A".equals(childitem.getDemandoffset()) &&
                "B".equals(childitem.getLeadtimetype()) &&
                childitem.getChangeleadtime().intValue() > 0) {
            // "R" reads qty and any other type reads forecastqty, matching the aliases built by
            // getBomSetOffData.
            BigDecimal pqty = BigDecimal.ZERO;
            if ("R".equals(ptype))
                pqty = odbitem.getBigDecimal("qty");
            else
                pqty = odbitem.getBigDecimal("forecastqty");

            if (pqty.compareTo(BigDecimal.ZERO) > 0) {
                Date toptime = odbitem.getDate("recorddate");
                Long oid = odbitem.getLong("billentryid");
                Date thisdate = toptime;
                // The date shifts by the value of every entry whose key text contains this row id
                // and whose longno part occurs in the child's longno, so several matches add up.
                // Keys that do not split into exactly two parts are ignored.
                Iterator<Map.Entry<String, Integer>> entryIts = changeAheadDayreq.entrySet().iterator();

                while (entryIts.hasNext()) {
                    Map.Entry<String, Integer> item = entryIts.next();
                    if (!"".equals(item.getKey())) {
                        if (item.getKey().indexOf(oid.toString()) >= 0) {
                            String[] oidAndLongno = item.getKey().split(";;");
                            if (oidAndLongno.length == 2)
                                if (childitem.getLongno().indexOf(oidAndLongno[1]) >= 0)
                                    thisdate = SetOffCommonUtil.cutDate(thisdate, -1 * item.getValue().intValue());

                        }
                    }
                }
                // When daysBefore is positive, it shifts the date further.
                if (childitem.getDaysBefore().intValue() > 0)
                    thisdate = SetOffCommonUtil.cutDate(thisdate, -1 * childitem.getDaysBefore().intValue());
                // 得到使用批量
                BigDecimal qtys = getBatchQty(thisdate, childitem.getParentmatid(), dbarr, ptype, BomMat, ReqUseQty, changeAheadDayreq);
                // Lead time grows with every started batch: days = ceil(qtys / changebatch) *
                // changeleadtime. Example: qtys 250, changebatch 100 and changeleadtime 3 give
                // ceil(2.5)=3 batches, so 9 days. With changebatch 0 or less, the plain lead time
                // is returned.
                if (childitem.getChangebatch().compareTo(0) > 0) {
                    BigDecimal days = qtys.divide(BigDecimal.valueOf(childitem.getChangebatch().intValue()), 0
                            , RoundingMode.UP).multiply(BigDecimal.valueOf(childitem.getChangeleadtime().intValue()));

                    res = days.intValue();
                } else
                    res = childitem.getChangeleadtime();
            }
        }

        return res;
    }

    /**
     * Sums the quantity of material matid due exactly on sametime across dbarr. A top-level row
     * counts in full when its material and date match. Otherwise its BOM children from BomMat
     * (looked up by billentryid) count when demandoffset is D, matid matches and the shifted date
     * equals sametime.
     */
    private BigDecimal getBatchQty(Date sametime, Long matid, DynamicObjectCollection dbarr, String ptype
            , Map<Long, List<MatinvInfo>> BomMat
            , Map<String, BigDecimal> ReqUseQty, Map<String, Integer> changeAheadDayreq) {
        BigDecimal res = BigDecimal.ZERO;

        for (DynamicObject odbitem : dbarr) {
            Long oid = odbitem.getLong("billentryid");
            Long topmatid = odbitem.getLong("materiel");
            Date toptime = odbitem.getDate("recorddate");
            BigDecimal pqty = BigDecimal.ZERO;
            if ("R".equals(ptype))
                pqty = odbitem.getBigDecimal("qty");
            else
                pqty = odbitem.getBigDecimal("forecastqty");
            // The comparison is exact Date equality, time included, so rows that differ only in
            // time of day are not summed.
            if (topmatid.equals(matid) && sametime.compareTo(toptime) == 0)
                res = res.add(pqty);
            else {
                // Rows with no BOM list, an empty list or a non-positive quantity add nothing
                // beyond the top-level check.
                List<MatinvInfo> listBomMat = BomMat.get(oid);
                if (listBomMat != null) {
                    if (!listBomMat.isEmpty()) {
                        if (pqty.compareTo(BigDecimal.ZERO) > 0) {
                            for (MatinvInfo childitem : listBomMat) {
                                Date thistime = toptime;

                                if ("D".equals(childitem.getDemandoffset())) {
                                    if (childitem.getMatid().equals(matid)) {

                                        // Here daysBefore is applied before the map entries, the
                                        // reverse of the order in getChangeAheadDay.
                                        if (childitem.getDaysBefore().intValue() > 0)
                                            thistime = SetOffCommonUtil.cutDate(thistime, -1 * childitem.getDaysBefore().intValue());

                                        Iterator<Map.Entry<String, Integer>> entryIts = changeAheadDayreq.entrySet().iterator();

                                        while (entryIts.hasNext()) {
                                            Map.Entry<String, Integer> item = entryIts.next();
                                            if (!"".equals(item.getKey())) {
                                                if (item.getKey().indexOf(oid.toString()) >= 0) {
                                                    String[] oidAndLongno = item.getKey().split(";;");
                                                    if (oidAndLongno.length == 2)
                                                        if (childitem.getLongno().indexOf(oidAndLongno[1]) >= 0)
                                                            thistime = SetOffCommonUtil.cutDate(thistime, -1 * item.getValue().intValue());

                                                }
                                            }
                                        }
                                        // Child demand is the child qty per parent times the
                                        // parent qty, minus what ReqUseQty records as already used
                                        // under "oid;;longno". Only positive remainders count.
                                        // Example: child qty 2, parent qty 10 and used 5 add 15,
                                        // but used 25 adds nothing.
                                        if (sametime.compareTo(thistime) == 0) {
                                            BigDecimal qtys = childitem.getQty().multiply(pqty);
                                            StringBuilder skey = new StringBuilder();
                                            skey.append(oid);
                                            skey.append(";;");
                                            skey.append(childitem.getLongno());
                                            qtys = qtys.subtract(ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO));
                                            if (qtys.compareTo(BigDecimal.ZERO) > 0)
                                                res = res.add(qtys);

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Sums the values of all entries whose key contains oid and whose part after ";;" occurs
     * within longno. Example: entries "101;;1.2"→3 and "101;;1"→2, with oid "101" and longno
     * "1.2.5", both match and give 5. Empty keys and keys without exactly two parts are skipped.
     */
    private Integer getChangeAheadDayByMap(String longno, String oid, Map<String, Integer> changeAheadDayreq) {
        Integer res = 0;

        Iterator<Map.Entry<String, Integer>> entryIts = changeAheadDayreq.entrySet().iterator();

        while (entryIts.hasNext()) {
            Map.Entry<String, Integer> item = entryIts.next();
            if (!"".equals(item.getKey())) {
                if (item.getKey().indexOf(oid) >= 0) {
                    String[] oidAndLongno = item.getKey().split(";;");
                    if (oidAndLongno.length == 2)
                        if (longno.indexOf(oidAndLongno[1]) >= 0)
                            res = res + item.getValue().intValue();
                }
            }
        }

        return res;
    }

    /***
     * 记录计算步骤日志并更新计算进度
     *
     * @param bill
     * @param stepname
     * @param datacount
     * @param sDate
     * @param eDate
     * @param reString
     * @param remrk
     * @param per
     */
    private void AddtoolSpeed(DynamicObject bill, String stepname, Long datacount
            , Date sDate, Date eDate, String reString, String remrk, int per) {
        // Reloads the bill so the log row and progress are applied to stored data. The caller's
        // object is not updated.
        bill = BusinessDataReader.loadSingle(bill.getPkValue(), bill.getDynamicObjectType());
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("logentry");
        DynamicObjectType sType = entrys.getDynamicObjectType();
        DynamicObject entry = new DynamicObject(sType);
        // Progress only moves forward by per and is capped at 100; for example, 95 plus 10 stores
        // 100.
        if (per > 0) {
            BigDecimal bval = bill.getBigDecimal("calculatepro").add(new BigDecimal(per));
            if (bval.compareTo(new BigDecimal(100)) > 0)
                bill.set("calculatepro", 100);
            else
                bill.set("calculatepro", bval);
        }
        // execstat becomes D only when the result text equals the localized failure string.
        if (ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common").equals(reString))
            bill.set("execstat", "D");
        // The new entry's step number and seq are the existing entry count plus one.
        entry.set("entrystepseq", String.valueOf(entrys.size() + 1));
        entry.set("seq", entrys.size() + 1);
        entry.set("entrystepname", stepname);
        entry.set("entryprocessdata", datacount);
        entry.set("entryoperatmin", SetOffCommonUtil.calLastedTime(sDate, eDate));
        entry.set("entryresult", reString);
        // Messages longer than 1000 characters are cut to their first 900.
        if (remrk.length() > 1000)
            entry.set("entrydetailmsg", remrk.substring(0, 900));
        else
            entry.set("entrydetailmsg", remrk);

        entrys.add(entry);

        // Saves the whole reloaded bill, so every call is a separate write.
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    // 用父级需求补充子件的辅助属性、计划范围、项目和配置号
    private void SetReqMatParentInfo(List<MatinvInfo> bomMatLst, DynamicObject query, Long pid, SetOffDimInfo setOffDim) {
        // Each flag is true when the dimension is not inherited, so a parent value is copied only
        // where the flag is false. A null parent leaves the children unchanged.
        boolean isauxproperty = isKeyNotInherit("auxproperty", setOffDim, "R");
        boolean isplanscope = isKeyNotInherit("planscope", setOffDim, "R");
        boolean isproject = isKeyNotInherit("project", setOffDim, "R");
        boolean isconfigid = isKeyNotInherit("configid", setOffDim, "R");
        if (query != null) {
            for (MatinvInfo item : bomMatLst) {
                if (!isauxproperty)
                    item.setFauxpropertyid(query.getLong("auxproperty"));
                if (!isplanscope)
                    item.setFplanscopeid(query.getLong("planscope"));
                if (!isproject)
                    item.setFprojectid(query.getLong("project"));

                if (!isconfigid)
                    item.setFconfigid(query.getLong("configid"));

            }
        }
    }

    //供给项的父级信息
    private void SetProMatParentInfo(List<MatinvInfo> bomMatLst, DynamicObject query, SetOffDimInfo setOffDim) {
        boolean isauxproperty = isKeyNotInherit("auxproperty", setOffDim, "P");
        boolean isplanscope = isKeyNotInherit("planscope", setOffDim, "P");
        boolean isproject = isKeyNotInherit("project", setOffDim, "P");
        boolean isconfigid = isKeyNotInherit("configid", setOffDim, "P");

        if (query != null) {
            for (MatinvInfo item : bomMatLst) {
                // The parent row is stored on every child, even for dimensions that are not
                // inherited.
                item.setParentProobj(query);
                if (!isauxproperty)
                    item.setFproauxpropertyid(query.getLong("auxproperty"));
                if (!isplanscope)
                    item.setFproplanscopeid(query.getLong("planscope"));
                if (!isproject)
                    item.setFproprojectid(query.getLong("project"));
                if (!isconfigid)
                    item.setFproconfigid(query.getLong("configid"));
            }
        }
    }

    /**
     * MatandPlanscope is a cache keyed "matid;;orgid" that lives across calls. Only materials not
     * yet cached are collected for lookup.
     */
    public void setPlanscope(List<MatinvInfo> bomMatLst, Long orgid, Map<String, Long> MatandPlanscope) {
        // 按物料和组织匹配计划范围，已缓存的不再查询
        Set<Long> matids = new HashSet<>(4);
        Set<Long> bomsupplyorgids = new HashSet<>(4);
        Set<Long> bomwarehouseids = new HashSet<>(4);
        Set<String> planmodes = new HashSet<>(4);
        Map<Long, String> mat2bomOrgWarehouseMap = new HashMap<>(4);
        for (MatinvInfo matinvInfo : bomMatLst) {
            Long matid = matinvInfo.getMatid();
            Long bomsupplyorgid = matinvInfo.getBomsupplyorg();
            Long bomwarehouseid = matinvInfo.getBomwarehouse();
            String planmode = matinvInfo.getPlanmode();
            StringBuilder skey = new StringBuilder();
            skey.append(matid);
            skey.append(";;");
            skey.append(orgid);
            if (MatandPlanscope.containsKey(skey.toString()))
                continue;
            matids.add(matid);
            bomsupplyorgids.add(bomsupplyorgid);
            bomwarehouseids.add(bomwarehouseid);
            planmodes.add(planmode);
            // Holds one org#warehouse pair per material; a repeated material keeps its last pair.
            mat2bomOrgWarehouseMap.put(matid, bomsupplyorgid+"#"+bomwarehouseid);
        }
        if (!matids.isEmpty()) {
            // The results are read back from MatandPlanscope below, so this call must add entries
            // under the same "matid;;orgid" key format.
            SetOffCommonUtil.getPlanScope(matids, orgid, bomsupplyorgids, bomwarehouseids, planmodes, MatandPlanscope, mat2bomOrgWarehouseMap);
        }
        for (MatinvInfo matinvInfo : bomMatLst) {
            StringBuilder skey = new StringBuilder();
            skey.append(matinvInfo.getMatid());
            skey.append(";;");
            skey.append(orgid);
            Long scopid = MatandPlanscope.get(skey.toString());
            // A found scope is written to both the request and supply scope fields. Materials with
            // no scope keep their previous values.
            if (scopid != null) {
                matinvInfo.setFplanscopeid(scopid);
                matinvInfo.setFproplanscopeid(scopid);
            }
        }
    }

    /**
     * Returns false only when propkey is in the chosen dimension list and its position has a true
     * flag in getInheritList; every other case, including a null list, returns true. "P" picks the
     * supply list and any other value the request list, while one flag list is shared by index.
     * Example: dims [project, configid] with flags [false, true] give false for configid and true
     * for project.
     */
    private boolean isKeyNotInherit(String propkey, SetOffDimInfo setOffDim, String pkey) {

        List<String> DimList = setOffDim.getReqDimList();
        if ("P".equals(pkey))
            DimList = setOffDim.getProDimList();
        if (DimList != null) {
            if (DimList.contains(propkey)) {
                int i = 0;
                for (String dimkey : DimList) {
                    // The inherit list needs an entry at every index of the dimension list. A
                    // missing entry throws, and a null flag fails on unboxing.
                    Boolean isinher = setOffDim.getInheritList().get(i);
                    if (isinher) {
                        if (dimkey.equalsIgnoreCase(propkey))
                            return false;
                    }
                    i++;
                }
                return true;
            } else
                return true;
        } else
            return true;
    }

    // 将时间减去1天
    public Date subOneDay(Date date) {
        // Works in the system default zone and returns the start of the previous day, so the time
        // of day is dropped: an afternoon time becomes midnight one day earlier.
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate dayBefore = localDate.plusDays(-1);
        return Date.from(dayBefore.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

}
