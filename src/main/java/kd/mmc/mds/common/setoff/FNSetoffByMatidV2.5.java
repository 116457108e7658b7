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
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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

/**
 * The only state is fieldSetList, which is replaced on every offset run, so calls on the same
 * instance share it.
 */
public class FNSetoffByMatidV2 {
    private static final Log logger = LogFactory.getLog(FNSetoffByMatidV2.class);

    //field列表
    private List<SetoffFieldSet> fieldSetList = new ArrayList<SetoffFieldSet>();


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
                    odb = getRequestData(((Long)setoffsetid), matidlst, setOffDimInfo.getReqDimList());
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("设置“%1$s”获取需方数据失败，失败原因：%2$s。", "FNSetoffByMatid_43",
                                    "mmc-mds-common", new Object[0]),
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
                    ndb = getProviderRecord(((Long)setoffsetid), matidlst, new ArrayList<>(proModelIds), setOffDimInfo.getProDimList());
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
                    if (omatid > 0 && obj.getBigDecimal("qty").compareTo(new BigDecimal(0)) >= 0) {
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
                                    "mmc-mds-common", new Object[0]),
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
                    String.format(ResManager.loadKDString("冲减失败，失败原因：%s。","FNSetoffByMatid_39", "mmc-mds-common", new Object[0]),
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
                    String.format(ResManager.loadKDString("产品型号冲减失败，失败原因：%s。","FNSetoffByMatid_49", "mmc-mds-common", new Object[0]),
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
                    String.format(ResManager.loadKDString("处理订单剩余物料失败，失败原因：%s。","FNSetoffByMatid_40", "mmc-mds-common", new Object[0]),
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
                    String.format(ResManager.loadKDString("处理预测剩余物料失败，失败原因：%s。","FNSetoffByMatid_41", "mmc-mds-common", new Object[0]),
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

}
