/*
 * Assigns each material a low-level code, the deepest BOM level at which it appears, and groups
 * materials by that code. The input maps a key material to its expanded items, each carrying
 * parent, material and level.
 */
package kd.mmc.mds.common.setoff;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;

/**
 * 低层码：物料作为子项出现的最深阶次；从不作为子项的父项物料为 0。
 */
public class BomLLC {

    /** 低层码 -> 物料 */
    public static Map<Integer, Set<Long>> refreshLLC(Map<Long, List<MatinvInfo>> bomMat) {
        Map<Long, Integer> llc = new HashMap<>();
        for (Map.Entry<Long, List<MatinvInfo>> entry : bomMat.entrySet()) {
            // Keys and parents start at 0 only if unseen, so a level already recorded is kept.
            llc.putIfAbsent(entry.getKey(), 0);
            for (MatinvInfo item : entry.getValue()) {
                llc.putIfAbsent(item.getParentmatid(), 0);
                // e.g. level 1 under one key and level 3 under another gives 3.
                llc.merge(item.getMatid(), item.getBomlevel(), Math::max);
            }
        }
        Map<Integer, Set<Long>> res = new HashMap<>();
        llc.forEach((matid, code) -> res.computeIfAbsent(code, k -> new HashSet<>()).add(matid));
        return res;
    }
}
