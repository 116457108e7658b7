/*
 * Loads example.sql, runs setOff on log 501, then prints the log and every report row as plain
 * columns. The log is loaded again after the run, so the printout shows what setOff stored rather
 * than the object handed to it. Report rows are ordered by setting, type and id, so each setting's
 * A, C and D rows print together.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The platform's part, as the host does it: the example data is in the database, the user works
 * in org 100, a setoff log (501) names the tool to run; the log is handed to setOff. Prints the
 * log's status, progress and steps, and the report rows.
 */
public final class SetoffExample {

    private SetoffExample() {
    }

    public static void main(String[] args) {
        DB.execute(DBRoute.basedata, "RUNSCRIPT FROM 'classpath:example.sql'", new Object[0]);
        // Set before the run, so setOff runs with org 100 in the request context.
        RequestContext.get().setOrgId(100L);

        new FNSetoffByMatidV2().setOff(BusinessDataServiceHelper.loadSingle(501L, "mds_setofflog"));

        DynamicObject log = BusinessDataServiceHelper.loadSingle(501L, "mds_setofflog");
        System.out.printf("Setoff log %s: status %s, progress %s%%, %s min%n", log.getPkValue(), log.getString("execstat"),
                plain(log.getBigDecimal("calculatepro")), plain(log.getBigDecimal("summin")));
        for (DynamicObject step : log.getDynamicObjectCollection("logentry")) {
            System.out.printf("  %2s %-4s %s %s%n", step.getString("entrystepseq"), step.getString("entryresult"),
                    step.getString("entrystepname"), step.getString("entrydetailmsg"));
        }
        System.out.println();
        // The header uses the same widths as the row format below, so the columns line up.
        System.out.printf("%-8s %-4s %-9s %-10s %-10s %6s %6s %6s %6s%n", "setting", "type", "material", "bill", "forecast",
                "qty", "fcst", "setoff", "remain");
        for (DynamicObject row : QueryServiceHelper.query("mds_fnreport", "setid.name,setofftype,materialid.number,billno,rowno,"
                + "planentryid,qty,forecastqty,setoffqty,remainqty,hwremainqty,salremainqty", new QFilter[0], "setid,setofftype,id")) {
            String type = row.getString("setofftype");
            System.out.printf("%-8s %-4s %-9s %-10s %-10s %6s %6s %6s %6s%n", row.getString("setid.name"), type,
                    row.getString("materialid.number"), "D".equals(type) ? "" : row.getString("billno") + "/" + row.getString("rowno"),
                    row.getLong("planentryid") == 0L ? "" : String.valueOf(row.getLong("planentryid")), plain(row.getBigDecimal("qty")),
                    plain(row.getBigDecimal("forecastqty")), plain(row.getBigDecimal("setoffqty")),
                    plain(row.getBigDecimal("C".equals(type) ? "salremainqty" : "hwremainqty")));
        }
    }

    private static String plain(BigDecimal value) {
        // Strips trailing zeros and avoids exponent notation, so 100.00 prints as 100 and 1E+2
        // also as 100. A null value would throw here.
        return value.stripTrailingZeros().toPlainString();
    }
}
