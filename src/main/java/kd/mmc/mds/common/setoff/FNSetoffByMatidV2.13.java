/*
 * Reads rows that share one setid from mds_requestrecord, mds_providerrecord and mds_fnreport. It
 * also does the date and quantity arithmetic used when BOM child materials are offset against
 * parent demand. The query builders all read fieldSetList, so mapped custom fields must be in it
 * before any select string is built. getChangeAheadDay calls getBatchQty, and both walk the same
 * change-ahead map keyed "entryId;;longno", so callers must fill that map before asking for lead
 * times. Other helpers copy inherited dimensions and plan scopes onto MatinvInfo children and
 * append step logs and progress to the running bill.
 */
package kd.mmc.mds.common.setoff;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;
import kd.mmc.mds.common.setoff.infoclass.SetoffFieldSet;

/**
 * Holds no state besides fieldSetList, which every select builder reads. All shown queries are
 * read-only; only updateSetbill and AddtoolSpeed write data back.
 */
public class FNSetoffByMatidV2 {

    private static final Log logger = LogFactory.getLog(FNSetoffByMatidV2.class);

    // 字段映射
    private List<SetoffFieldSet> fieldSetList = new ArrayList<>();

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
        if (ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common", new Object[0]).equals(reString))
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
                    Boolean isinher = (Boolean) setOffDim.getInheritList().get(i);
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
        LocalDate today = localDate.plusDays(-1);
        return Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }


}
