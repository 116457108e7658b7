/*
 * Runs one setoff setting from start to finish. It loads and checks the setting, then gathers the
 * materials that take part and reverses the setting's earlier setoff results. Next it feeds the
 * materials in batches to an FNTask, waits for the task, runs BOM setoff and backs up the results.
 * Each stage writes a success or failure row to the setoff log through AddtoolSpeed, weighted by
 * multiples of per. The setting's planid and task id are shared state: updateSetbill stamps them
 * while this log runs and clears them on every exit from the work. Between stages, getExecStat is
 * read so that a log status of "C" stops the run.
 */
package kd.mmc.mds.common.setoff;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mds.common.setoff.fntask.FNTask;

public class FNSetoffByMatidV2 {
    private static final Log logger = LogFactory.getLog(FNSetoffByMatidV2.class);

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
                    AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]), setname), 0l, new Date(), new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), ResManager.loadKDString("操作失败，失败原因：冲减设置正在运行中，本次跳过。", "FNSetoffByMatid_13", "mmc-mds-common", new Object[0]), per * 9);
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
                    AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]), setname), 0l, new Date(), new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), ResManager.loadKDString("操作失败，失败原因：读取冲减顺序失败。", "FNSetoffByMatid_14", "mmc-mds-common", new Object[0]), per * 9);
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
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("获取物料数据。", "FNSetoffByMatid_15", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common", new Object[0]), ResManager.loadKDString("获取参与冲减的所有物料。", "FNSetoffByMatid_17", "mmc-mds-common", new Object[0]), per);
                } catch (Exception e) {
                    logger.error(e);
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("获取物料数据。", "FNSetoffByMatid_15", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), String.format(ResManager.loadKDString("操作失败，失败原因：%s。", "FNSetoffByMatid_36", "mmc-mds-common", new Object[0]), e.getMessage()), per * 9);
                    // Clears planid and task id so a later run is not blocked by the check above.
                    updateSetbill(setoffset, "", "");
                    return false;
                }
                // Stops quietly, with no failure row, when the log was stopped during material
                // loading.
                String execstat = SetOffCommonUtil.getExecStat(setoffLog.getLong("id"));
                if ("C".equals(execstat)) {
                    return false;
                }
                aDate = new Date();
                try (TraceSpan ts = Tracer.create("setOffByOneSet2-unSetOff", "FNSetoffByMatid")) {
                    // Reverses the data this setting produced earlier before recomputing it; the
                    // returned count is reused in the later progress rows.
                    icount = unSetOff(setoffsetid);
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("反冲减。", "FNSetoffByMatid_19", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common", new Object[0]), ResManager.loadKDString("反冲减当前冲减设置数据。", "FNSetoffByMatid_20", "mmc-mds-common", new Object[0]), per);
                } catch (Exception e) {
                    logger.error(e);
                    updateSetbill(setoffset, "", "");
                    // Failures after the first stage log per*8, while failures before it log
                    // per*9, as one per was already recorded for material loading.
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("反冲减。", "FNSetoffByMatid_19", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), String.format(ResManager.loadKDString("操作失败，失败原因：%s。", "FNSetoffByMatid_36", "mmc-mds-common", new Object[0]), e.getMessage()), per * 8);
                    return false;
                }
                // 检查日志是否为终止
                execstat = SetOffCommonUtil.getExecStat(setoffLog.getLong("id"));
                if ("C".equals(execstat)) {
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
                                // Plan materials are added to repeatid so that later loop
                                // iterations do not queue them again.
                                repeatid.addAll(planMat.values());
                                armatid.addAll(planMat.values());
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
                        AddtoolSpeed(setoffLog, ResManager.loadKDString("数据冲减。", "FNSetoffByMatid_21", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), e1.getMessage(), per * 8);
                        return false;
                    }
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("数据冲减。", "FNSetoffByMatid_21", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common", new Object[0]), "", -1);
                    // 备份冲减数据
                    aDate = new Date();
                    Long bakcount;
                    try (TraceSpan ts1 = Tracer.create("SetOffCommonUtil-setOffByOneSet2-backupSetoffData", "SetOffCommonUtil")) {
                        // The returned row count only feeds the message of the final log row.
                        bakcount = SetOffCommonUtil.backupSetoffData(setoffsetid, (Long) setoffLog.getPkValue());
                    }
                    // 记录结果
                    StringBuilder sBuilders = new StringBuilder();
                    sBuilders.append(String.format(ResManager.loadKDString("备份冲减数据%s条。", "FNSetoffByMatid_45", "mmc-mds-common", new Object[0]), bakcount));
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("保存日志。", "FNSetoffByMatid_24", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common", new Object[0]), sBuilders.toString(), per);
                    return true;
                } catch (Exception e1) {
                    logger.error(e1);
                    updateSetbill(setoffset, "", "");
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("数据冲减。", "FNSetoffByMatid_21", "mmc-mds-common", new Object[0]), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), String.format(ResManager.loadKDString("操作失败，失败原因：%s。", "FNSetoffByMatid_66", "mmc-mds-common", new Object[0]), e1.getMessage()), per * 8);
                    return false;
                } finally {
                    // Runs on success too, releasing planid and the task id so that the next run's
                    // busy check sees an empty planid. The catch paths above already cleared them,
                    // so there they are cleared twice.
                    updateSetbill(setoffset, "", "");
                }
            } else {
                AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]), setname), 0l, new Date(), new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), ResManager.loadKDString("操作失败，失败原因：读取冲减顺序失败。", "FNSetoffByMatid_14", "mmc-mds-common", new Object[0]), per * 9);
                return false;
            }
        } else {
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]), setname), 0l, new Date(), new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]), ResManager.loadKDString("操作失败，失败原因：冲减设置未审核或已禁用。", "FNSetoffByMatid_12", "mmc-mds-common", new Object[0]), per * 9);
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

}
