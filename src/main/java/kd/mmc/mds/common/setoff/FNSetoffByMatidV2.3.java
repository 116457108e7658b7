/*
 * Runs one setoff pass for a setoff set over a list of materials. Demand source records are
 * generated for each demand entry, then supply source records for each supply entry, and both are
 * read back filtered by the setoff dimension. Supply rows are sorted by record date and grouped by
 * supply dimension key. setoffSelf then matches demand against these groups and returns remaining
 * plan and order quantities, which drive CreateRemainOrder and CreateRemainPlan in that order.
 * Each step turns any exception into a KDBizException carrying a localized message, and the run is
 * reported as a timing metric.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;
import kd.mmc.mds.common.setoff.infoclass.SetoffFieldSet;

public class FNSetoffByMatidV2 {

    /**
     * Shared by all instances; every step logs the caught exception here before rethrowing it.
     */
    private static final Log logger = LogFactory.getLog(FNSetoffByMatidV2.class);
    /**
     * Replaced on each setOffByMatidlst2 call, so an instance holds the field set of its latest
     * run.
     */
    private List<SetoffFieldSet> fieldSetList = new ArrayList<>();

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

}
