/*
 * Checks that getPolicyAndMatidLst maps each material id to a MatinvInfo holding its manufacturing
 * strategy and demand offset. Of ids 1 to 3 only 1 and 2 come back, with 11/B and 12/D, so
 * material 3 is expected to lack audited, enabled inventory info in records.sql.
 */
package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import org.junit.jupiter.api.Test;

class PolicyTest {

    @Test
    void materialsGetTheStrategyAndDemandOffsetOfTheirAuditedEnabledInventoryInfo() {
        SetoffRows.load("records.sql");

        Map<Long, MatinvInfo> policies = new FNSetoffByMatidV2().getPolicyAndMatidLst(List.of(1L, 2L, 3L));

        assertEquals(Set.of(1L, 2L), policies.keySet());
        assertEquals(11L, policies.get(1L).getManustrategyid());
        assertEquals("B", policies.get(1L).getDemandoffset());
        assertEquals(12L, policies.get(2L).getManustrategyid());
        assertEquals("D", policies.get(2L).getDemandoffset());
    }
}
