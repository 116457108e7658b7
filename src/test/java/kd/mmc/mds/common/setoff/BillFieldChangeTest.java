/*
 * Checks BillFieldChange against rows that SetoffRows loads from one SQL script: generating setoff
 * source records, filling manufacturing strategy and demand offset, and collecting the materials a
 * setting covers. Each test loads the script before it acts.
 */
package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;

/** Records generated from the source bills by a config. */
class BillFieldChangeTest {

    @Test
    void recordsComeOnlyFromTheGivenMaterialsAndBills() {
        SetoffRows.load("material-setoff.sql");

        // Two calls write into set 299 with tool 31, each with its own materials and bill id sets.
        // The assertions expect exactly two request rows and one provider row in total, so rows
        // outside the given materials and bills must not be generated.
        BillFieldChange.genSetoffSourceRecords(101L, 31L, 299L, 1L, 1, List.of(1L, 2L), Set.of(1000L), Set.of(2100L));
        BillFieldChange.genSetoffSourceRecords(102L, 31L, 299L, 1L, 1, List.of(1L), Set.of(1000L), Set.of(2000L));

        assertEquals(List.of("1001 1 299 31 1 sal_order", "1002 2 299 31 1 sal_order"),
                SetoffRows.lines(SetoffRows.requests(299), "billentryid", "materiel", "setid", "toolid", "sxh", "billtag"));
        assertEquals(List.of("2001 1 6"), SetoffRows.lines(SetoffRows.providers(299), "billentryid", "materiel", "qty"));
    }

    @Test
    void strategyAndDemandOffsetAreFilledFromTheMaterialUnlessKept() {
        SetoffRows.load("material-setoff.sql");
        BillFieldChange.genSetoffSourceRecords(101L, 31L, 299L, 1L, 1, List.of(1L, 2L), null, null);
        DynamicObjectCollection records = SetoffRows.requests(299);
        assertEquals(List.of("11 B", "12 C", "11 B"), SetoffRows.lines(records, "manustrategy", "demandoffset"));

        for (DynamicObject record : records) {
            record.set("manustrategy", 13L);
            record.set("demandoffset", "");
        }
        // Every record now has strategy 13 and an empty offset. The flags (false, true) keep
        // strategy 13 and fill offset A; (true, false) then refills strategy 11 or 12 from the
        // material and keeps offset A.
        BillFieldChange.SetOtherProp(records, false, true);
        assertEquals(List.of("13 A", "13 A", "13 A"), SetoffRows.lines(records, "manustrategy", "demandoffset"));
        BillFieldChange.SetOtherProp(records, true, false);
        assertEquals(List.of("11 A", "12 A", "11 A"), SetoffRows.lines(records, "manustrategy", "demandoffset"));
    }

    @Test
    void settingMaterialsAreThoseOnItsSourceBills() {
        SetoffRows.load("material-setoff.sql");
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(202L, "mds_setoffsetting");

        // The two sets share only 1, 6 and 7. Materials 2 and 4 come only from demand bills, and 3
        // and 5 only from supply bills.
        assertEquals(Set.of(1L, 2L, 4L, 6L, 7L), BillFieldChange.getSetoffReqMat(setting));
        assertEquals(Set.of(1L, 3L, 5L, 6L, 7L), BillFieldChange.getSetoffProMat(setting, false));
        // with the new calculation a forecast of a product model brings the model's materials
        assertEquals(Set.of(1L, 3L, 5L, 6L, 7L, 8L), BillFieldChange.getSetoffProMat(setting, true));
    }
}
