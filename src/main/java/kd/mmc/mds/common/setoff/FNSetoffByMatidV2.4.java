/*
 * Runs a material-based setoff for one setoff scheme in four ordered steps. First it generates
 * demand source records for each demand entry and loads the pending demand data. Next it generates
 * supply records, including product-model records that are split into materials, and groups the
 * supply ledger by dimension key. It then offsets demand against supply and writes records for the
 * remaining order and forecast quantities. Each step reads the previous step's output (odb,
 * thisNdb, and the consumed-quantity maps from setoffSelf) and wraps any exception in a
 * KDBizException, so one failure stops all later steps.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
    private static final Log logger = LogFactory.getLog(FNSetoffByMatidV2.class);
    /**
     * Replaced by SetOffCommonUtil.buildSetoffFieldSet at the start of every setoff run, so the
     * empty list it starts with only lasts until the first call.
     */
    private List<SetoffFieldSet> fieldSetList = new ArrayList<>();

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
            throw new KDBizException(String.format(ResManager.loadKDString("设置“%1$s”获取需方数据失败，失败原因：%2$s。", "FNSetoffByMatid_43", "mmc-mds-common", new Object[0]), sname, e.getMessage()));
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
            throw new KDBizException(String.format(ResManager.loadKDString("设置'%1$s'获取供方数据失败，原因：%2$s", "FNSetoffByMatid_44", "mmc-mds-common", new Object[0]), gname, e.getMessage()));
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
            throw new KDBizException(String.format(ResManager.loadKDString("冲减失败，失败原因：%s。", "FNSetoffByMatid_39", "mmc-mds-common", new Object[0]), e.getMessage()));
        }

        // step4 处理订单的剩余物料 处理预测的剩余物料
        // 处理订单的剩余物料
        try (TraceSpan ts = Tracer.create("setOffByMatidlstByMaterial-step4-CreateRemainOrder", "FNSetoffByMatid")) {
            // Order remainders are computed from odb and the demand-side consumed quantities, with
            // thisNdb and the hierarchy also supplied.
            CreateRemainOrder(odb, orderhsMap, thisNdb, matidSub, setOffDimInfo, toolid);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("处理订单剩余物料失败，失败原因：%s。", "FNSetoffByMatid_40", "mmc-mds-common", new Object[0]), e.getMessage()));
        }

        // 处理预测的剩余物料
        try (TraceSpan ts = Tracer.create("setOffByMatidlstByMaterial-step4-CreateRemainPlan", "FNSetoffByMatid")) {
            // Forecast remainders cover processedNdbList, so split product-model records get
            // remainder rows under their temporary ids.
            CreateRemainPlan(processedNdbList, planhsMap, toolid);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("处理预测剩余物料失败，失败原因：%s。", "FNSetoffByMatid_41", "mmc-mds-common", new Object[0]), e.getMessage()));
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
                hasqty = new BigDecimal(0);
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
}
