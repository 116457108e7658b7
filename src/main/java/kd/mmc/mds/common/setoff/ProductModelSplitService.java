package kd.mmc.mds.common.setoff;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 产品型号拆分：按产品型号的物料比例把型号级供给拆成物料级供给。
 */
public class ProductModelSplitService {

    public static List<DynamicObject> splitProductModelToMaterial(List<DynamicObject> records) {
        throw new UnsupportedOperationException("splitProductModelToMaterial: issue #3");
    }

    public static Map<Long, Long> getMaterialToProductModelMapFromMaterial(Set<Long> matids) {
        throw new UnsupportedOperationException("getMaterialToProductModelMapFromMaterial: issue #3");
    }
}
