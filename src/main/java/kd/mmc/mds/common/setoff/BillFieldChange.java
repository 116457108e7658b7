package kd.mmc.mds.common.setoff;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据转换：按转换配置把来源单据生成需方记录（mds_requestrecord）或供方记录（mds_providerrecord）。
 */
public class BillFieldChange {

    public static void genSetoffSourceRecords(Long billFieldId, Long toolid, Long setoffsetid, Long dataverid, Integer sxh,
                                              List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist) {
        throw new UnsupportedOperationException("genSetoffSourceRecords: issue #3");
    }

    public static void genSetoffSourceRecordsByPro(Long billFieldId, Long toolid, Long setoffsetid, Long dataverid, Integer sxh,
                                                   List<Long> matidlst, Set<Long> proModelIds) {
        throw new UnsupportedOperationException("genSetoffSourceRecordsByPro: issue #3");
    }

    public static void genSetoffSourceRecordsByPro(Long billFieldId, Long toolid, Long setoffsetid, Long dataverid, Integer sxh,
                                                   List<Long> matidlst, Set<Long> proModelIds, boolean[] splitOutFlags) {
        throw new UnsupportedOperationException("genSetoffSourceRecordsByPro: issue #3");
    }

    public static void SetOtherProp(List<DynamicObject> records, boolean noManustrategy, boolean noDemandoffset) {
        throw new UnsupportedOperationException("SetOtherProp: issue #3");
    }

    public static Set<Long> getSetoffReqMat(DynamicObject setoffset) {
        throw new UnsupportedOperationException("getSetoffReqMat: issue #3");
    }

    public static Set<Long> getSetoffProMat(DynamicObject setoffset, boolean isnewpmcalc) {
        throw new UnsupportedOperationException("getSetoffProMat: issue #3");
    }
}
