/*
 * Drives the BOM component setoff end to end. Each case loads bom-setoff.sql, optionally alters
 * the data with SQL, and runs the material setoff of setting 201 with setOffByMatidlst2. It then
 * runs either setOffByBomMain or the lower-level path through getAllBomExpMatinfo and
 * setoffBomMatPro. The mds_fnreport rows are read back as sorted "type material setoffqty
 * hwremainqty" lines. The material setoff must run first, because the BOM step works on the
 * records and the D rows it leaves in the database.
 */
package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;
import org.junit.jupiter.api.Test;

/** The BOM component setoff after a material setoff of setting 201. */
class BomSetoffTest {

    /**
     * Computed once through formatDate and used as the base of every cutDate expectation, so all
     * tests compare against the same day.
     */
    private static final Date TODAY = SetOffCommonUtil.formatDate(new Date());
    /**
     * The order of the fields in each line. It matches expected strings such as "A 4 15 85": type,
     * material, setoff quantity and remaining forecast quantity.
     */
    private static final String[] ROWS = {"setofftype", "materialid", "setoffqty", "hwremainqty"};

    /** The material setoff of all materials; then, with bomMain, the BOM setoff. */
    private static void materialSetoff(String... sql) {
        SetoffRows.load("bom-setoff.sql");
        for (String statement : sql) {
            // The extra statements run after the script and before the setoff, so one test can add
            // or change materials, BOMs, orders and forecasts without touching the others.
            DB.execute(DBRoute.basedata, statement, new Object[0]);
        }
        // Runs setting 201 under order 41 and tool 31 over materials 1 to 9. Ids 7 to 9 only
        // produce rows when a test inserts those materials.
        new FNSetoffByMatidV2().setOffByMatidlst2(setting(), order(), 1L, 31L, List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L),
                null, null, new HashMap<>());
    }

    private static DynamicObject setting() {
        return BusinessDataServiceHelper.loadSingle(201L, "mds_setoffsetting");
    }

    private static DynamicObject order() {
        return BusinessDataServiceHelper.loadSingle(41L, "mds_setofforder");
    }

    /** Component rows (A: order components, B: forecast components) and forecast remainders (D). */
    private static List<String> bomSetoff(String... sql) {
        materialSetoff(sql);
        // The BOM step runs on a new service instance, so everything it needs from the material
        // setoff has to come through the database, not through fields of the earlier instance.
        new FNSetoffByMatidV2().setOffByBomMain(setting(), order(), 31L);
        // Reads only A, B and D rows, so the C rows of the orders stay out of the comparison.
        return SetoffRows.sorted(QueryServiceHelper.query("mds_fnreport", String.join(",", ROWS),
                new QFilter("setofftype", "in", List.of("A", "B", "D")).toArray()), ROWS);
    }

    private static Date execDate(long material) {
        // Takes the first type A row of the material; get(0) throws if the setoff produced none.
        return QueryServiceHelper.query("mds_fnreport", "reqexecdate", new QFilter("materialid", "=", material)
                .and(new QFilter("setofftype", "=", "A")).toArray()).get(0).getDate("reqexecdate");
    }

    @Test
    void remainingOrdersNetTheirComponentsLevelByLevel() {
        // Expects A rows only for materials 2, 3 and 4, one B row for material 6 against its
        // forecast, and a D row with the remainder for each forecast.
        assertEquals(List.of(
                // 20 housings are needed: 15 forecast; the bolts of the other 5 (x3) two days earlier
                "A 2 15 0", "A 3 3 0", "A 4 15 85",
                // the fan set forecast (offset D) nets its blades
                "B 6 8 12",
                "D 2 0 0", "D 3 0 0", "D 4 0 85", "D 5 0 4", "D 6 0 12"), bomSetoff());
        // the component rows carry the order's priority through the field set
        assertEquals(List.of("rush", "rush", "rush"), SetoffRows.lines(QueryServiceHelper.query("mds_fnreport", "custprio",
                new QFilter("setofftype", "=", "A").toArray()), "custprio"));
        // Material 2 is expected at today plus 10 and material 4 two days earlier, at today plus
        // 8, both measured from TODAY with cutDate.
        assertEquals(SetOffCommonUtil.cutDate(TODAY, 10), execDate(2L));
        assertEquals(SetOffCommonUtil.cutDate(TODAY, 8), execDate(4L));
        // the parents' BOMs are written back to the records
        assertEquals(List.of("1 301"), SetoffRows.lines(QueryServiceHelper.query("mds_requestrecord", "materiel,bomid", new QFilter[0]), "materiel", "bomid"));
        // The request side has a single record, material 1 with BOM 301. The provider record of
        // material 2 carries BOM 302.
        assertEquals(302L, QueryServiceHelper.query("mds_providerrecord", "bomid", new QFilter("materiel", "=", 2L).toArray()).get(0).getLong("bomid"));
    }

    @Test
    void forecastComponentsNetWithTheStandardVariant() {
        // Runs only the material setoff, so standardVariant nets the forecast components itself.
        // Its result must equal the B row that setOffByBomMain gives in the first test.
        materialSetoff();
        assertEquals(List.of("B 6 8 12"), standardVariant());
    }

    @Test
    void aComponentForecastWithABlankOffsetTypeIsNettedAsB() {
        // An empty demand offset on material 6's report row must be netted as B by both entry
        // points. The update runs after the material setoff because it targets the row that run
        // writes.
        String blank = "UPDATE T_MDS_FNREPORT SET FDEMANDOFFPROSET = '' WHERE FMATERIALID = 6";
        materialSetoff();
        DB.execute(DBRoute.basedata, blank, new Object[0]);
        new FNSetoffByMatidV2().setOffByBomMain(setting(), order(), 31L);
        assertEquals(List.of("B 6 8 12"), componentRows());
        // Loads the script and runs the material setoff again, so the standard variant starts from
        // the same state the first half did.
        materialSetoff();
        DB.execute(DBRoute.basedata, blank, new Object[0]);
        assertEquals(List.of("B 6 8 12"), standardVariant());
    }

    /** The forecast components that setoffBomMatPro nets after the material setoff. */
    private static List<String> standardVariant() {
        // Prepares by hand the inputs setoffBomMatPro takes: a single materiel dimension, the
        // request and provider records of setting 201 indexed by id, and the BOM expansion.
        FNSetoffByMatidV2 service = new FNSetoffByMatidV2();
        SetOffDimInfo dims = SetoffRows.dims("materiel");
        Map<Long, DynamicObject> requests = byId(SetoffRows.requests(201));
        Map<Long, DynamicObject> providers = byId(SetoffRows.providers(201));
        Map<Integer, Set<Long>> llcPro = new HashMap<>();
        Map<String, List<MatinvInfo>> bomByDimPro = new HashMap<>();
        // The same llcPro and bomByDimPro instances go to both calls, so whatever the expansion
        // stores in them reaches the netting. Calling them in the other order would hand
        // setoffBomMatPro empty maps.
        Map<Long, List<MatinvInfo>> bom = service.getAllBomExpMatinfo(setting(), new HashMap<>(), llcPro, dims, bomByDimPro,
                new HashMap<>(), requests, providers);
        // The aliases rename report columns to record field names, for example materialid as
        // materiel and hwremainqty as qty, so the D rows read like provider records. Sorting by
        // fordate hands them over in date order.
        DynamicObjectCollection forecasts = QueryServiceHelper.query("mds_fnreport", "materialid materiel,id,fordate recorddate,"
                + "proorg org,forecastqty,hwremainqty qty,planentryid planbackid,demandoffproset settype,probill billtag,"
                + "reqmanufactureid manufactureid,id billentryid,proconfigid,proproject,proplanscope,proauxproperty,billno,rowno,"
                + "billtype,planid,setoffverid,setid,toolid,toolid.createorg,unitid,probillid,orderremainqty",
                new QFilter("setofftype", "=", "D").toArray(), "fordate");

        // getProDatatoDatabag groups the same forecast rows into the supply bag. The rows this
        // netting writes are then read back as type B.
        service.setoffBomMatPro(forecasts, service.getProDatatoDatabag(forecasts, providers, dims), bom, order(), dims, "B",
                new HashMap<>(), llcPro, bomByDimPro, providers);

        return componentRows();
    }

    @Test
    void aComponentUsedOnTwoLevelsIsNettedAtTheDeeperOne() {
        // R has C5 directly and under C6; the C6 forecast covers C6 and so the C5 below it
        List<String> rows = bomSetoff(
                "INSERT INTO T_BD_MATERIAL (FID, FNUMBER) VALUES (7, 'R'), (8, 'C5'), (9, 'C6')",
                "INSERT INTO T_BD_MATERIALINVENTORYINFO (FID, FMASTERID, FCREATEORG, FMANUSTRATEGY) VALUES (27, 7, 100, 11), (28, 8, 100, 12), (29, 9, 100, 12)",
                "INSERT INTO T_BD_BOM (FID, FNUMBER, FMATERIAL, FCREATEORG) VALUES (304, 'BOM-R', 7, 100), (305, 'BOM-C6', 9, 100)",
                "INSERT INTO T_BD_BOM_ENTRYENTITY (FENTRYID, FID, FSEQ, FMATERIAL) VALUES (341, 304, 1, 8), (342, 304, 2, 9), (351, 305, 1, 8)",
                "INSERT INTO T_SAL_ORDER (FID, FBILLID, FMATERIAL, FQTY, FDATE, FORG) VALUES (1002, 1000, 7, 10, DATEADD(DAY, 10, CURRENT_DATE), 100)",
                "INSERT INTO T_PLN_FORECAST (FID, FBILLID, FMATERIAL, FQTY, FDATE, FORG) VALUES "
                        + "(2006, 2000, 8, 100, DATEADD(DAY, 10, CURRENT_DATE), 100), (2007, 2000, 9, 10, DATEADD(DAY, 10, CURRENT_DATE), 100)");
        // C5 (material 8) is used directly under R and again under C6, yet it is expected in only
        // one A row: 10 set off from its forecast of 100, leaving 90. C6 (material 9) nets all 10
        // of its own forecast.
        assertEquals(List.of("A 8 10 90", "A 9 10 0"), filter(rows, "A 8", "A 9"));
    }

    @Test
    void aParentForecastTakesNothingThatTheOrderComponentsUsedUp() {
        // TR (order 5) needs 7.5 AX and uses up the AX forecast of 4; then the CT forecast (3) needs 6 AX on the same day
        List<String> rows = bomSetoff(
                "INSERT INTO T_BD_MATERIAL (FID, FNUMBER) VALUES (7, 'TR'), (8, 'CT'), (9, 'AX')",
                "INSERT INTO T_BD_MATERIALINVENTORYINFO (FID, FMASTERID, FCREATEORG, FMANUSTRATEGY) VALUES (27, 7, 100, 11), (28, 8, 100, 11), (29, 9, 100, 12)",
                "INSERT INTO T_BD_BOM (FID, FNUMBER, FMATERIAL, FCREATEORG) VALUES (304, 'BOM-TR', 7, 100), (305, 'BOM-CT', 8, 100)",
                "INSERT INTO T_BD_BOM_ENTRYENTITY (FENTRYID, FID, FSEQ, FMATERIAL, FQTYNUMERATOR, FQTYDENOMINATOR) VALUES (341, 304, 1, 9, 3, 2), (351, 305, 1, 9, 2, 1)",
                "INSERT INTO T_SAL_ORDER (FID, FBILLID, FMATERIAL, FQTY, FDATE, FORG) VALUES (1002, 1000, 7, 5, DATEADD(DAY, 10, CURRENT_DATE), 100)",
                "INSERT INTO T_PLN_FORECAST (FID, FBILLID, FMATERIAL, FQTY, FDATE, FORG) VALUES "
                        + "(2006, 2000, 9, 4, DATEADD(DAY, 10, CURRENT_DATE), 100), (2007, 2000, 8, 3, DATEADD(DAY, 10, CURRENT_DATE), 100)");
        // TR's order of 5 at 3/2 per unit needs 7.5 AX, so the whole AX forecast of 4 goes to one
        // A row. No B row for AX may follow from the CT forecast.
        assertEquals(List.of("A 9 4 0"), filter(rows, "A 9", "B 9"));
        // no component forecast is set off beyond its quantity
        Map<Long, BigDecimal> taken = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mds_fnreport", "planentryid,setoffqty,forecastqty",
                new QFilter("setofftype", "in", List.of("A", "B")).toArray())) {
            // Adds up the setoff quantities per forecast entry over A and B rows. After each row,
            // the running sum may not exceed that forecast's quantity.
            BigDecimal sum = taken.merge(row.getLong("planentryid"), row.getBigDecimal("setoffqty"), BigDecimal::add);
            assertTrue(sum.compareTo(row.getBigDecimal("forecastqty")) <= 0, "forecast " + row.getLong("planentryid"));
        }
    }

    @Test
    void nothingBelowAComponentThatIsNotSetOffIsNetted() {
        // Strategy 13 on material 2 keeps the housing out of the setoff. As a result, no A row
        // appears for it or for material 4 below it, and only the bolt row with 3 remains.
        List<String> rows = bomSetoff("UPDATE T_BD_MATERIALINVENTORYINFO SET FMANUSTRATEGY = 13 WHERE FMASTERID = 2");
        assertEquals(List.of("A 3 3 0"), filter(rows, "A"));
    }

    @Test
    void aChangingLeadTimeMovesTheComponentDemandByBatches() {
        // C2 takes 1 day per started batch of 4 sets: 10 sets, 3 batches, 3 days
        bomSetoff("INSERT INTO T_BD_MATERIALPLANINFO (FID, FMASTERID, FCREATEORG, FLEADTIMETYPE, FCHANGELEADTIME, FCHANGEBATCH) VALUES (33, 3, 100, 'B', 1, 4)",
                "UPDATE T_PLN_FORECAST SET FDATE = DATEADD(DAY, 7, CURRENT_DATE) WHERE FID = 2002");
        // Ten sets in batches of 4 round up to 3 batches of 1 day each. With the forecast moved to
        // day 7, material 3 is expected to execute at today plus 7.
        assertEquals(SetOffCommonUtil.cutDate(TODAY, 7), execDate(3L));
    }

    private static List<String> componentRows() {
        // Reads the B rows in the query's own order, unsorted. The callers compare lists of a
        // single row.
        return SetoffRows.lines(QueryServiceHelper.query("mds_fnreport", String.join(",", ROWS),
                new QFilter("setofftype", "=", "B").toArray()), ROWS);
    }

    /**
     * Keeps a row when it starts with any prefix followed by a space, so "A 9" does not pick up "A
     * 90 ...". Rows keep their incoming order, and a row that matches two prefixes is added twice.
     */
    private static List<String> filter(List<String> rows, String... prefixes) {
        List<String> res = new ArrayList<>();
        for (String row : rows) {
            for (String prefix : prefixes) {
                if (row.startsWith(prefix + " ")) {
                    res.add(row);
                }
            }
        }
        return res;
    }

    private static Map<Long, DynamicObject> byId(DynamicObjectCollection rows) {
        // Indexes rows by their id column; if two rows share an id, the later one wins.
        Map<Long, DynamicObject> res = new HashMap<>();
        for (DynamicObject row : rows) {
            res.put(row.getLong("id"), row);
        }
        return res;
    }
}
