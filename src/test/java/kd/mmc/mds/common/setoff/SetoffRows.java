/*
 * Helpers shared by the setoff tests. load runs a classpath script through RUNSCRIPT. requests,
 * providers and report query the record and report entities of one setting. lines and sorted turn
 * query rows into space-separated strings that assertions compare. dims and dataBag build a
 * dimension set and a supply bag by hand, so tests can call the lower-level setoff steps directly.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;

/** Test data: loads scripts and reads records the way the setoff steps read them. */
final class SetoffRows {

    /**
     * The request record columns read by the tests, including joined values such as
     * materiel.baseunit and toolid.createorg.
     */
    static final String REQUEST_FIELDS = "id,billentryid,billid,billno,billrowno,qty,setoffqty,accoutqty,recorddate,materiel,"
            + "materiel.baseunit,deleverydate,bstatus,billtype,rpd,epd,setid,toolid,toolid.createorg,billorg,configid,trackid,"
            + "stockorg,manustrategy,demandoffset,requiretypefield,project,planscope,auxproperty,billtag,wbs,sxh";
    static final String PROVIDER_FIELDS = "id,billentryid,billid,billno,billrowno,qty,setoffqty,recorddate,materiel,"
            + "materiel.baseunit,setid,toolid,toolid.createorg,bstatus,billtype,fcvrnnum,manustrategy,demandoffset,"
            + "requiretypefield,configid,project,planscope,stockorg,auxproperty,billtag,wbs,billtypetxt,productmodel";

    private SetoffRows() {
    }

    static void load(String script) {
        // The script name is inserted into the SQL text as it is, inside quotes.
        DB.execute(DBRoute.basedata, "RUNSCRIPT FROM 'classpath:" + script + "'", new Object[0]);
    }

    static DynamicObjectCollection requests(long setid) {
        // Sorted by recorddate, so the first row is the earliest record of the setting.
        return QueryServiceHelper.query("mds_requestrecord", REQUEST_FIELDS, new QFilter("setid", "=", setid).toArray(), "recorddate");
    }

    static DynamicObjectCollection providers(long setid) {
        return QueryServiceHelper.query("mds_providerrecord", PROVIDER_FIELDS, new QFilter("setid", "=", setid).toArray(), "recorddate");
    }

    static DynamicObjectCollection report(long setid, String fields) {
        // Sorted by id, so the rows come in insertion order, assuming ids are assigned in that
        // order.
        return QueryServiceHelper.query("mds_fnreport", fields, new QFilter("setid", "=", setid).toArray(), "id");
    }

    /** One line a row: the fields' values, quantities without trailing zeros. */
    static List<String> lines(DynamicObjectCollection rows, String... fields) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder();
            for (String field : fields) {
                Object v = row.get(field);
                // BigDecimal values lose trailing zeros, so 15.0000 prints as 15, and a null
                // prints as "null". The space goes in only once the line has content, so an empty
                // first value also drops the space before the second.
                line.append(line.length() > 0 ? " " : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** The lines of the rows, sorted. */
    static List<String> sorted(DynamicObjectCollection rows, String... fields) {
        List<String> lines = lines(rows, fields);
        // Sorted as strings, so "A 10 ..." comes before "A 2 ...".
        Collections.sort(lines);
        return lines;
    }

    /** The lines, sorted. */
    static List<String> sorted(String... lines) {
        // Copied into an ArrayList because List.of gives a list that cannot be sorted in place.
        List<String> res = new ArrayList<>(List.of(lines));
        Collections.sort(res);
        return res;
    }

    /** Dimensions given as field names; a leading "?" marks a null-match dimension. */
    static SetOffDimInfo dims(String... fields) {
        SetOffDimInfo info = new SetOffDimInfo();
        for (String field : fields) {
            // Removes every "?", not only a leading one.
            String name = field.replace("?", "");
            info.getReqDimList().add(name);
            info.getProDimList().add(name);
            // The four lists grow in step, one entry per field: the same name on the request and
            // provider side, null-match from the "?", and inheritance always off.
            info.getNullmatchList().add(field.startsWith("?"));
            info.getInheritList().add(false);
        }
        return info;
    }

    /** The supply data bag: provider rows by dimension key, in date order, as the material setoff builds it. */
    static Map<String, List<NDBInfo>> dataBag(DynamicObjectCollection providers, SetOffDimInfo dims) {
        Map<String, List<NDBInfo>> bag = new HashMap<>();
        for (DynamicObject row : providers) {
            NDBInfo item = new NDBInfo();
            item.setItemobj(row);
            item.setReDate(row.getDate("recorddate"));
            StringBuilder key = new StringBuilder();
            for (String dim : dims.getProDimList()) {
                // Key parts are joined with "_split_" in dimension order, and a null value becomes
                // "null". With a single "materiel" dimension the key is just the material value.
                key.append(key.length() > 0 ? "_split_" : "").append(row.get(dim));
            }
            // Rows keep the input order within a key, so the bag is in date order only if the
            // provider rows were, as providers delivers them.
            bag.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(item);
        }
        return bag;
    }
}
