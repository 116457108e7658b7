package kd.mmc.mds.common.setoff;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;

/**
 * 低层码：按BOM展开结果计算物料的低层码。
 */
public class BomLLC {

    public static Map<Integer, Set<Long>> refreshLLC(Map<Long, List<MatinvInfo>> bomMat) {
        throw new UnsupportedOperationException("refreshLLC: issue #4");
    }
}
