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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mds.common.setoff.infoclass.SetoffFieldSet;

public class FNSetoffByMatidV2 {

    private static final String BILLENTRYID = "billentryid";

    private static final String RPMATERIEL = "materiel";

    private static final String RECORDDATE = "recorddate";

    private static final Log logger = LogFactory.getLog(FNSetoffByMatidV2.class);

    /**
     * 冲减字段设置列表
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
        double dp = 100D;
        double dmaxper = maxper;
        Double tmpcount = dp/dmaxper;
        int pre = (int)Math.ceil(tmpcount);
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
                AddtoolSpeed(setoffLog, ResManager.loadKDString("未找到正确的预测冲减运算。","FNSetoffByMatid_0", "mmc-mds-common", new Object[0]), Long.valueOf(0), new Date(), new Date(),
                        ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]),
                        ResManager.loadKDString("操作失败，失败原因：未找到正确的预测冲减运算。", "FNSetoffByMatid_2", "mmc-mds-common", new Object[0]), // 操作失败，失败原因：未找到正确的预测冲减运算。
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
        AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减冲减器“%s”。", "FNSetoffByMatid_42", "mmc-mds-common", new Object[0]), toolname), Long.valueOf(0), new Date(), new Date(),
                ResManager.loadKDString("开始", "FNSetoffByMatid_4", "mmc-mds-common", new Object[0]), "", -1);
        DynamicObjectCollection setenrys = setofftool.getDynamicObjectCollection("entryentity");
        // 依次冲减每个按物料设置冲减。
        for (DynamicObject setid : setenrys) {
            // Settings run in row order, and each is passed the same log, tool, step and version
            // id.
            String setname = setid.getDynamicObject("setid").getString("name");
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。", "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]), setname), Long.valueOf(0),
                    new Date(), new Date(), ResManager.loadKDString("开始", "FNSetoffByMatid_4", "mmc-mds-common", new Object[0]),
                    String.format(ResManager.loadKDString("开始冲减设置：%s。", "FNSetoffByMatid_32", "mmc-mds-common", new Object[0]), setname), -1);
            // 进行某设备上 某个冲减设置的分析；
            try (TraceSpan ts = Tracer.create("setOffByOneSet2", "FNSetoffByMatid")) {
                setOffByOneSet2(setid.getDynamicObject("setid").getLong("id"), setoffLog, setofftool, per,dataverid);
            }
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("结束冲减“%s”冲减设置。", "FNSetoffByMatid_33", "mmc-mds-common", new Object[0]), setname), Long.valueOf(0),
                    new Date(), new Date(), ResManager.loadKDString("结束", "FNSetoffByMatid_9", "mmc-mds-common", new Object[0]),
                    String.format(ResManager.loadKDString("结束冲减设置：%s。", "FNSetoffByMatid_34", "mmc-mds-common", new Object[0]), setname), -1);
        }
        // The progress passed is per times the setting count; for example, per 4 with 3 settings
        // gives 12.
        AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("结束冲减器“%s”的冲减。", "FNSetoffByMatid_35", "mmc-mds-common", new Object[0]), toolname), Long.valueOf(0),
                new Date(), new Date(), ResManager.loadKDString("结束", "FNSetoffByMatid_9", "mmc-mds-common", new Object[0]), "",per * setenrys.size());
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

}
