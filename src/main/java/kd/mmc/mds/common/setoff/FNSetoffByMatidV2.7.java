/*
 * Nets remaining demand and supply for one setoff set through the bill of materials (BOM).
 * setOffByBomMain runs the steps in a fixed order: it expands the BOMs, writes the BOM ids back to
 * the records, loads the remaining demand ("R") and supply ("P") rows, and packs the supply into
 * data bags. It then nets demand components and finally supply components. Each step runs inside
 * its own trace span, and any failure is logged and rethrown as a KDBizException with a localized
 * message naming that step. The map returned by the demand pass is handed to the supply pass, so
 * quantities netted first are visible to the second pass.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.Seqinfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;
import kd.mmc.mds.common.setoff.infoclass.SetoffFieldSet;

public class FNSetoffByMatidV2 {

    private static final Log logger = LogFactory.getLog(FNSetoffByMatidV2.class);

    /**
     * Starts empty and is replaced with SetOffCommonUtil.buildSetoffFieldSet() inside
     * setOffByBomMain before either netting pass runs.
     */
    private List<SetoffFieldSet> fieldSetList = new ArrayList<>();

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
                    ResManager.loadKDString("BOM展开失败，失败原因：%s。", "FNSetoffByMatid_71", "mmc-mds-common",
                            new Object[0]),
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
                            "mmc-mds-common", new Object[0]),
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
                            "mmc-mds-common", new Object[0]),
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
                            "mmc-mds-common", new Object[0]),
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
                    ResManager.loadKDString("供方数据组装失败，失败原因：%s。", "FNSetoffByMatid_75", "mmc-mds-common",
                            new Object[0]),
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
                    ResManager.loadKDString("供需方组件冲减失败，失败原因：%s。", "FNSetoffByMatid_76", "mmc-mds-common",
                            new Object[0]),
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
                    ResManager.loadKDString("供方组件冲减失败，失败原因：%s。", "FNSetoffByMatid_77", "mmc-mds-common",
                            new Object[0]),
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
     * Builds an id-to-record index of demand records. A null collection gives an empty map, and a
     * duplicate id keeps the last record.
     */
    private Map<Long, DynamicObject> getRequestDataMap(Long setoffsetid, List<String> reqDimList) {
        DynamicObjectCollection reqRecords = this.getRequestData(setoffsetid, reqDimList);
        if (reqRecords == null) {
            return new HashMap<>(16);
        }
        Map<Long, DynamicObject> reqRecordsMap = new HashMap<>(reqRecords.size());
        for (DynamicObject reqRecord : reqRecords) {
            if (reqRecord == null) {
                return new HashMap<>(16);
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

}
