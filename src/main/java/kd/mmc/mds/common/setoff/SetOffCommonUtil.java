/*
 * Static helpers shared by the setoff code: day-based date arithmetic in the default time zone,
 * saving report rows to mds_fnreport with their custom columns, backups, log lookups,
 * plan-material and product-family maps, and BOM explosion into MatinvInfo lists. The BOM passes
 * run in sequence on one list. getBomMatLst explodes depth-first and attaches plan info;
 * dealMatSetOffMethod sets each item's demand offset, which dealBomNotSetoffMat then reads;
 * dealMatAheadofday uses the lead times set by getBomMatLst. Both tree walks find children by
 * parent material plus long number, since one material can appear at several places.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.fntask.FNTask;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.SetoffFieldSet;

/**
 * 冲减公用方法：日期计算、冲减报表保存、字段设置、计划物料、BOM展开和日志查询。
 */
public class SetOffCommonUtil {

    private static final Log logger = LogFactory.getLog(SetOffCommonUtil.class);

    /** 当天零点 */
    public static Date formatDate(Date date) {
        // Calendar uses the default time zone, so the result is local midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** 日期加减天数（负数为提前） */
    public static Date cutDate(Date date, int days) {
        // Works on calendar days and keeps the time of day; e.g. days -3 moves three days back.
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    /** 日期所在周的第一天，firstDayOfWeek 为 Calendar 的星期常量（2 为周一） */
    public static Date getDateWeekMonday(Date date, int firstDayOfWeek) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(formatDate(date));
        // Steps back to the week start: Wednesday (4) with Monday (2) gives (4-2+7)%7 = 2 days
        // back, and Sunday (1) gives 6; the +7 keeps the remainder non-negative.
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
        return cal.getTime();
    }

    /** 期间的起始日期：A 周一，C 月初，其他为当天 */
    public static Date getStarDate(Date date, String qtype) {
        if ("A".equals(qtype)) {
            return getDateWeekMonday(date, Calendar.MONDAY);
        }
        // Any type other than A or C yields the same day at midnight.
        Date day = formatDate(date);
        if ("C".equals(qtype)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(day);
            // Midnight of the first day of the month.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            return cal.getTime();
        }
        return day;
    }

    /** 按时间类型加减期数：C 月，其他为天 */
    public static Date calculateEndDate(Date date, String qtype, int count) {
        if ("C".equals(qtype)) {
            // Calendar clamps the day, so 31 January plus one month lands on the last day of
            // February; the time of day is kept.
            return add(date, Calendar.MONTH, count);
        }
        return cutDate(date, count);
    }

    public static long daysBetween(Date start, Date end) {
        // Calendar days between the local dates, ignoring time of day; negative when end is before
        // start.
        return ChronoUnit.DAYS.between(localDate(start), localDate(end));
    }

    private static LocalDate localDate(Date date) {
        // The date-only checks below use this conversion in the default zone, so two instants on
        // the same local day compare equal.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** 按天比较：start <= date <= end */
    public static boolean isInAreaDate(Date start, Date end, Date date) {
        return isInAreaDate(start, end, date, true);
    }

    /** 按天比较，include 为 false 时不含两端：start < date < end */
    public static boolean isInAreaDate(Date start, Date end, Date date, boolean include) {
        LocalDate d = localDate(date);
        if (include) {
            return !d.isBefore(localDate(start)) && !d.isAfter(localDate(end));
        }
        return d.isAfter(localDate(start)) && d.isBefore(localDate(end));
    }

    /** 按天比较，左闭右开：start <= date < end */
    public static boolean isInAreaDateleftinclude(Date start, Date end, Date date) {
        LocalDate d = localDate(date);
        return !d.isBefore(localDate(start)) && d.isBefore(localDate(end));
    }

    public static boolean isSameDate(Date date1, Date date2) {
        return localDate(date1).equals(localDate(date2));
    }

    /** 耗时（分钟，两位小数） */
    public static BigDecimal calLastedTime(Date start, Date end) {
        // Milliseconds over 60000; e.g. 90000 ms gives 1.50.
        return BigDecimal.valueOf(end.getTime() - start.getTime()).divide(BigDecimal.valueOf(60000L), 2, RoundingMode.HALF_UP);
    }

    /**
     * 保存冲减报表：每条冲减记录一行 mds_fnreport，字段设置的值写入其列。
     */
    public static void SaveFNREPORT(List<FNSetOffList> lstCanSave) {
        // For a null or empty list nothing is saved and no update runs.
        if (lstCanSave == null || lstCanSave.isEmpty()) {
            return;
        }
        // The template only supplies the mds_fnreport type for the new rows.
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject("mds_fnreport").getDynamicObjectType();
        DynamicObject[] rows = new DynamicObject[lstCanSave.size()];
        for (int i = 0; i < rows.length; i++) {
            FNSetOffList item = lstCanSave.get(i);
            // Row i corresponds to list item i; the custom-column pass below relies on that index
            // match.
            DynamicObject row = new DynamicObject(type);
            row.set("billentryid", item.getForderentryid());
            row.set("billid", item.getForderid());
            row.set("billno", item.getForderno());
            row.set("rowno", item.getFrowno());
            row.set("materialid", item.getFmaterialid());
            row.set("srcmaterialid", item.getFsrcmaterialid());
            row.set("unitid", item.getFunitid());
            row.set("setid", item.getFsetid());
            row.set("toolid", item.getFtoolid());
            row.set("orgid", item.getForgid());
            row.set("billtype", item.getFbilltype());
            row.set("saleorg", item.getFsaleorg());
            row.set("orderstatus", item.getForderstatus());
            row.set("trackid", item.getFtrackid());
            row.set("reqbillid", item.getFreqbillid());
            row.set("reqorg", item.getFreqorg());
            row.set("reqmanufactureid", item.getFreqmanufactureid());
            row.set("demandoffset", item.getFdemandoffset());
            row.set("reqbill", item.getFreqbill());
            row.set("configid", item.getFconfigid());
            row.set("reqreqtype", item.getFreqreqtype());
            row.set("project", item.getFprojectid());
            row.set("srcwbs", item.getFsrcwbsid());
            row.set("planscope", item.getFplanscopeid());
            row.set("auxproperty", item.getFauxpropertyid());
            row.set("planid", item.getFplanid());
            row.set("setoffverid", item.getFsetoffverid());
            row.set("planentryid", item.getFplanentryid());
            row.set("probill", item.getFprobill());
            row.set("probillid", item.getFprobillid());
            row.set("proorg", item.getFproorg());
            row.set("promanufactureid", item.getFpromanufactureid());
            row.set("demandoffproset", item.getFdemandoffproset());
            row.set("sbilltype", item.getFsbilltype());
            row.set("billtypetxt", item.getFbilltypetxt());
            row.set("proconfigid", item.getFproconfigid());
            row.set("supreqtype", item.getFsupreqtype());
            row.set("proproject", item.getFproprojectid());
            row.set("prowbs", item.getFprowbsid());
            row.set("proplanscope", item.getFproplanscopeid());
            row.set("proauxproperty", item.getFproauxpropertyid());
            row.set("proproductmodel", item.getFproproductmodel());
            row.set("manufactureid", item.getFmanufactureid());
            row.set("setofftype", item.getFsetofftype());
            row.set("isqtysetoff", item.getFisqtysetoff());
            row.set("longno", item.getLongno());
            row.set("shortno", item.getShortno());
            row.set("setoffqty", item.getFsetoffqty());
            row.set("qty", item.getFqty());
            row.set("forecastqty", item.getFforecastqty());
            row.set("remainqty", item.getFremainqty());
            row.set("execqty", item.getFexecqty());
            row.set("hwremainqty", item.getFhwremainqty());
            row.set("salremainqty", item.getFsalremainqty());
            row.set("orderremainqty", item.getForderremainqty());
            row.set("outstockqty", item.getFoutstockqty());
            row.set("rpddate", item.getFrpddate());
            row.set("epddate", item.getFepddate());
            row.set("sendgoodsdate", item.getFsendgoodsdate());
            row.set("fordate", item.getFfordate());
            row.set("okdate", item.getFokdate());
            row.set("kqdate", item.getFkqdate());
            row.set("reqexecdate", item.getFreqexecdate());
            rows[i] = row;
        }
        // Must run before the updates below, which key each custom value on rows[i].getPkValue().
        SaveServiceHelper.save(rows);
        // 字段设置的自定义列，按列名批量写入
        Map<String, List<Object[]>> fieldSetValues = new LinkedHashMap<>();
        for (int i = 0; i < rows.length; i++) {
            for (Tuple<String, Object> value : lstCanSave.get(i).getFieldSetValues()) {
                // Each parameter array is {value, FID}, matching the two placeholders of the
                // UPDATE; a row with three custom values adds to three column lists.
                fieldSetValues.computeIfAbsent(value.getItem1(), k -> new ArrayList<>()).add(new Object[] {value.getItem2(), rows[i].getPkValue()});
            }
        }
        // One batch per distinct column name, in the order the names were first met.
        fieldSetValues.forEach((column, params) ->
                DB.executeBatch(DBRoute.of("scm"), "UPDATE T_MDS_FNREPORT SET " + column + " = ? WHERE FID = ?", params));
    }

    /** 冲减字段设置列表 */
    public static List<SetoffFieldSet> buildSetoffFieldSet() {
        List<SetoffFieldSet> res = new ArrayList<>();
        // No filter, so every field-set row is returned, in no specified order.
        for (DynamicObject row : QueryServiceHelper.query("mds_setofffieldset", "sourcetype,srcfieldkey,targetkey,targetdbkey", new QFilter[0])) {
            SetoffFieldSet fieldSet = new SetoffFieldSet();
            fieldSet.setSourceType(row.getString("sourcetype"));
            fieldSet.setSrcFieldKey(row.getString("srcfieldkey"));
            fieldSet.setTargetKey(row.getString("targetkey"));
            fieldSet.setTargetDbKey(row.getString("targetdbkey"));
            res.add(fieldSet);
        }
        return res;
    }

    /** 物料对应的计划物料 */
    public static Map<Long, Long> getPlanMat(List<Long> matids) {
        Map<Long, Long> res = new HashMap<>();
        // Only materials with a planmaterial above 0 get an entry; a missing key means no plan
        // material.
        QFilter filter = new QFilter("id", "in", matids).and(new QFilter("planmaterial", ">", 0));
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,planmaterial", filter.toArray())) {
            res.put(row.getLong("id"), row.getLong("planmaterial"));
        }
        return res;
    }

    /** 记录一条业务指标 */
    public static void bizMetrics(String name, Map<String, String> labels, long value, String appName) {
        // Written to the info log only; labels print through Map.toString.
        logger.info(appName + " " + name + "=" + value + " " + labels);
    }

    /** 物料的产品族物料（数据版本下的父项物料） */
    public static Map<Long, List<Long>> getProductSub(Long dataverid) {
        // Keyed by material, each list holding the parentmaterial values of its rows in the given
        // data version.
        return getProductSub(dataverid, "material", "parentmaterial");
    }

    /** 产品族物料下的子物料 */
    public static Map<Long, List<Long>> getProductSub2(Long dataverid) {
        // The reverse map: parentmaterial to its material values.
        return getProductSub(dataverid, "parentmaterial", "material");
    }

    private static Map<Long, List<Long>> getProductSub(Long dataverid, String keyField, String valueField) {
        Map<Long, List<Long>> res = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mrp_productsub", keyField + "," + valueField, new QFilter("dataver", "=", dataverid).toArray())) {
            // A key repeated across rows collects every value, duplicates included.
            res.computeIfAbsent(row.getLong(keyField), k -> new ArrayList<>()).add(row.getLong(valueField));
        }
        return res;
    }

    /** 日志的作业是否在运行 */
    public static boolean getTaskIsWork(Long logid) {
        DynamicObjectCollection logs = QueryServiceHelper.query("mds_setofflog", "taskid", new QFilter("id", "=", logid).toArray());
        // False when the log id has no row; otherwise the stored task id decides through
        // FNTask.isWorking.
        return !logs.isEmpty() && FNTask.isWorking(logs.get(0).getString("taskid"));
    }

    /** 日志的执行状态 */
    public static String getExecStat(Long logid) {
        DynamicObjectCollection logs = QueryServiceHelper.query("mds_setofflog", "execstat", new QFilter("id", "=", logid).toArray());
        // Empty when the log id has no row.
        return logs.isEmpty() ? "" : logs.get(0).getString("execstat");
    }

    public static void updateTaskid(Long logid, String taskid) {
        // Updates the log table with plain SQL on the scm route.
        DB.execute(DBRoute.of("scm"), "UPDATE T_MDS_SETOFFLOG SET FTASKID = ? WHERE FID = ?", new Object[] {taskid, logid});
    }

    /** 把冲减设置的报表行备份到 mds_fnreportbak，记下日志，返回条数 */
    public static Long backupSetoffData(Long setoffsetid, Long logid) {
        DynamicObjectType bakType = BusinessDataServiceHelper.newDynamicObject("mds_fnreportbak").getDynamicObjectType();
        List<String> fields = new ArrayList<>();
        for (String property : BusinessDataServiceHelper.newDynamicObject("mds_fnreport").getDynamicObjectType().getProperties()) {
            // Copies only properties present on both entities and leaves out id, so each backup
            // row gets its own id.
            if (!"id".equals(property) && bakType.hasProperty(property)) {
                fields.add(property);
            }
        }
        // All report rows of the setoff set, in no specified order.
        DynamicObjectCollection rows = QueryServiceHelper.query("mds_fnreport", String.join(",", fields), new QFilter("setid", "=", setoffsetid).toArray());
        DynamicObject[] baks = new DynamicObject[rows.size()];
        for (int i = 0; i < baks.length; i++) {
            baks[i] = new DynamicObject(bakType);
            for (String field : fields) {
                baks[i].set(field, rows.get(i).get(field));
            }
            // Each backup row carries the log id passed in.
            baks[i].set("logid", logid);
        }
        SaveServiceHelper.save(baks);
        // Count of rows backed up; when the set has no report rows an empty array is saved and 0
        // is returned.
        return (long) baks.length;
    }

    /** 冲减设置的需方、供方分录 id -> 其来源单据上有制造策略的物料 */
    public static Map<Long, Set<Long>> getPolicymatidlst(DynamicObject setoffset, Long dataverid) {
        Map<Long, Set<Long>> res = new HashMap<>();
        FNSetoffByMatidV2 service = new FNSetoffByMatidV2();
        // Requirement entries (entryentitys/salesetid) first, then provider entries
        // (entryentityg/providersetid); both fill one map keyed by entry row id.
        for (String[] entry : new String[][] {{"entryentitys", "salesetid"}, {"entryentityg", "providersetid"}}) {
            for (DynamicObject row : setoffset.getDynamicObjectCollection(entry[0])) {
                Set<Long> matids = BillFieldChange.getBillMat(row.getDynamicObject(entry[1]).getPkValue(), false);
                // Materials missing from the policy map are dropped, so the set can be smaller
                // than the source bill's materials.
                res.put(row.getLong("id"), new HashSet<>(service.getPolicyAndMatidLst(new ArrayList<>(matids)).keySet()));
            }
        }
        return res;
    }

    /**
     * 物料的BOM（本组织的，没有则取任一组织的）逐层展开：每个子项带父项、顶层物料、父项BOM、阶次（1 为直接子项）、
     * 短编号（分录序号）、长编号（父项长编号.短编号）、用量分子分母、每个顶层物料的用量、供货组织、仓库、辅助属性，
     * 以及物料计划信息中的提前期。
     */
    public static List<MatinvInfo> getBomMatLst(Long orgid, Long matid, Long auxpropertyid, Long bomexpid, BigDecimal qty, Long wbsid) {
        List<MatinvInfo> res = new ArrayList<>();
        // The top material is both topmat and the first parent; level 1 marks its direct children,
        // and the long number starts empty.
        explodeBom(res, orgid, matid, matid, "", 1, qty);
        if (!res.isEmpty()) {
            // One plan-info row per material, the one created by orgid preferred; items without
            // plan info keep their defaults.
            Map<Long, DynamicObject> planinfos = ofOrg(QueryServiceHelper.query("bd_materialplaninfo",
                    "id,masterid,createorg,leadtimetype,fixedleadtime,changeleadtime,changebatch,planmode",
                    new QFilter("masterid", "in", getMatids(res)).toArray()), "masterid", orgid);
            for (MatinvInfo item : res) {
                DynamicObject planinfo = planinfos.get(item.getMatid());
                if (planinfo != null) {
                    item.setPlaninfoid(planinfo.getLong("id"));
                    item.setLeadtimetype(planinfo.getString("leadtimetype"));
                    item.setFixedleadtime(planinfo.getInt("fixedleadtime"));
                    item.setChangeleadtime(planinfo.getInt("changeleadtime"));
                    item.setChangebatch(planinfo.getInt("changebatch"));
                    item.setPlanmode(planinfo.getString("planmode"));
                }
            }
        }
        return res;
    }

    private static void explodeBom(List<MatinvInfo> res, Long orgid, Long topmat, Long parentmatid, String parentLongno,
                                   int level, BigDecimal parentQty) {
        // Ordered by id: without a BOM from orgid the lowest id is used, and among several from
        // orgid the last one, with the highest id.
        DynamicObjectCollection boms = QueryServiceHelper.query("bd_bom", "id,material,createorg", new QFilter("material", "=", parentmatid).toArray(), "id");
        if (boms.isEmpty()) {
            return;
        }
        // Every row has material equal to parentmatid, so the map holds exactly that key.
        DynamicObject bom = BusinessDataServiceHelper.loadSingle(ofOrg(boms, "material", orgid).get(parentmatid).getLong("id"), "bd_bom");
        for (DynamicObject entry : bom.getDynamicObjectCollection("entryentity")) {
            MatinvInfo item = new MatinvInfo();
            item.setMatid(entry.getDynamicObject("material").getLong("id"));
            item.setParentmatid(parentmatid);
            item.setTopmat(topmat);
            item.setBomid(bom.getLong("id"));
            item.setBomno(bom.getString("number"));
            item.setBomlevel(level);
            item.setShortno(entry.getString("seq"));
            // e.g. parent long number 1.2 and seq 3 give 1.2.3; a direct child of the top gets
            // just 3.
            item.setLongno(parentLongno.isEmpty() ? item.getShortno() : parentLongno + "." + item.getShortno());
            item.setUsefz(entry.getBigDecimal("qtynumerator"));
            item.setUsefm(entry.getBigDecimal("qtydenominator"));
            // Quantity per top = parent quantity × numerator / denominator, 10 decimals, half up;
            // parent 2 with 3/4 gives 1.5000000000.
            item.setQty(parentQty.multiply(item.getUsefz()).divide(item.getUsefm(), 10, RoundingMode.HALF_UP));
            item.setBomsupplyorg(entry.getLong("supplyorg"));
            item.setBomwarehouse(entry.getLong("warehouse"));
            item.setFauxpropertyid(entry.getLong("auxproperty"));
            item.setFproauxpropertyid(entry.getLong("auxproperty"));
            res.add(item);
            // Depth-first: each child is explored before its next sibling, stopping at materials
            // with no BOM.
            explodeBom(res, orgid, topmat, item.getMatid(), item.getLongno(), level + 1, item.getQty());
        }
    }

    /** 每个物料（matField）一行，本组织（createorg）的优先 */
    private static Map<Long, DynamicObject> ofOrg(DynamicObjectCollection rows, String matField, Long orgid) {
        Map<Long, DynamicObject> res = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Long matid = row.getLong(matField);
            // The first row for a material is kept unless a later row comes from orgid, which
            // replaces it.
            if (!res.containsKey(matid) || row.getLong("createorg") == orgid) {
                res.put(matid, row);
            }
        }
        return res;
    }

    private static Set<Long> getMatids(List<MatinvInfo> bomMatLst) {
        Set<Long> matids = new HashSet<>();
        for (MatinvInfo item : bomMatLst) {
            matids.add(item.getMatid());
        }
        return matids;
    }

    /** 子项的库存信息、制造策略、库存组织和需求冲销方式 */
    public static void dealMatSetOffMethod(List<MatinvInfo> bomMatLst, Long orgid) {
        // Only inventory info with status C and enable 1 is considered.
        QFilter filter = new QFilter("masterid", "in", getMatids(bomMatLst)).and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        Map<Long, DynamicObject> invinfos = ofOrg(QueryServiceHelper.query("bd_materialinventoryinfo",
                "id,masterid,createorg,manustrategy,manustrategy.demandoffset", filter.toArray()), "masterid", orgid);
        for (MatinvInfo item : bomMatLst) {
            DynamicObject invinfo = invinfos.get(item.getMatid());
            if (invinfo != null) {
                item.setInvinfoid(invinfo.getLong("id"));
                item.setManustrategyid(invinfo.getLong("manustrategy"));
                item.setStockorgid(invinfo.getLong("createorg"));
                // Items with no matching inventory info keep whatever strategy and demand offset
                // they already had.
                item.setDemandoffset(invinfo.getString("manustrategy.demandoffset"));
            }
        }
    }

    private static boolean isChild(MatinvInfo item, Long matid, String longno) {
        // A direct child of matid placed right under longno; the long number tells apart copies of
        // one material under different parents.
        return item.getParentmatid().equals(matid)
                && item.getLongno().equals(longno.isEmpty() ? item.getShortno() : longno + "." + item.getShortno());
    }

    /** 需求冲销方式为 A（不冲减）的子项之下的各阶子项都不冲减 */
    public static void dealBomNotSetoffMat(List<MatinvInfo> bomMatLst, Long matid, String longno, int level) {
        for (MatinvInfo item : bomMatLst) {
            if (!isChild(item, matid, longno)) {
                continue;
            }
            if ("A".equals(item.getDemandoffset())) {
                for (MatinvInfo below : bomMatLst) {
                    // The trailing dot keeps 1.1 from matching 1.10; recursion stops on this
                    // branch because everything below is already A.
                    if (below.getLongno().startsWith(item.getLongno() + ".")) {
                        below.setDemandoffset("A");
                    }
                }
            } else {
                dealBomNotSetoffMat(bomMatLst, item.getMatid(), item.getLongno(), level + 1);
            }
        }
    }

    /** 子项的提前天数 = 顶层以下各阶上级的固定提前期（提前期类型 A）之和 */
    public static void dealMatAheadofday(List<MatinvInfo> bomMatLst, Long matid, int days, String longno, int level) {
        for (MatinvInfo item : bomMatLst) {
            if (isChild(item, matid, longno)) {
                // The item gets the days accumulated above it; its own fixed lead time, when its
                // type is A, is added only for its children. e.g. days 0 and a child with lead 5
                // (A): the child gets 0, its children 5.
                item.setDaysBefore(days);
                int lead = "A".equals(item.getLeadtimetype()) ? item.getFixedleadtime() : 0;
                dealMatAheadofday(bomMatLst, item.getMatid(), days + lead, item.getLongno(), level + 1);
            }
        }
    }

    /**
     * 物料的计划范围，按 "matid;;orgid" 记入 MatandPlanscope：分录含子项供货组织及其仓库（分录仓库为 0 时不限仓库）的
     * 计划范围，没有则取分录含该组织的计划范围。
     */
    public static void getPlanScope(Set<Long> matids, Long orgid, Set<Long> bomsupplyorgids, Set<Long> bomwarehouseids,
                                    Set<String> planmodes, Map<String, Long> MatandPlanscope, Map<Long, String> mat2bomOrgWarehouseMap) {
        // orgid is added so the fallback lookup below has rows to match.
        Set<Long> orgs = new HashSet<>(bomsupplyorgids);
        orgs.add(orgid);
        DynamicObjectCollection scopes = QueryServiceHelper.query("bd_planscope", "id,entryentity.org org,entryentity.warehouse warehouse",
                new QFilter("entryentity.org", "in", orgs).toArray(), "id");
        for (Long matid : matids) {
            // Each matid needs an org#warehouse entry with two numeric parts, or this line throws.
            String[] orgAndWarehouse = mat2bomOrgWarehouseMap.get(matid).split("#");
            Long scope = findPlanScope(scopes, Long.parseLong(orgAndWarehouse[0]), Long.parseLong(orgAndWarehouse[1]));
            if (scope == null) {
                // Fallback: warehouse 0 matches any warehouse, so any scope listing orgid
                // qualifies.
                scope = findPlanScope(scopes, orgid, 0L);
            }
            if (scope != null) {
                // Keyed by orgid even when the scope was found through the supply org.
                MatandPlanscope.put(matid + ";;" + orgid, scope);
            }
        }
    }

    private static Long findPlanScope(DynamicObjectCollection scopes, long org, long warehouse) {
        for (DynamicObject scope : scopes) {
            // First scope, in id order, whose entry has the org and either no warehouse, the same
            // warehouse, or a request for any warehouse.
            if (scope.getLong("org") == org && (scope.getLong("warehouse") == 0L || scope.getLong("warehouse") == warehouse || warehouse == 0L)) {
                return scope.getLong("id");
            }
        }
        return null;
    }
}
