/*
 * Splits records held at product model level into material-level records, using the model entries
 * of bd_productmodel, and maps materials to the model that lists them.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产品型号拆分：产品型号（bd_productmodel）的分录给出型号下的物料及其占型号数量的百分比。
 */
public class ProductModelSplitService {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * 型号级的供给记录按型号的每条物料分录拆成一条物料级记录：物料取分录物料（基本单位随之），数量 = 型号数量 × 比例 / 100。
     */
    public static List<DynamicObject> splitProductModelToMaterial(List<DynamicObject> records) {
        Set<Long> models = new HashSet<>();
        for (DynamicObject record : records) {
            models.add(record.getLong("productmodel"));
        }
        Map<Long, List<DynamicObject>> modelEntries = new HashMap<>();
        Map<Long, Long> baseUnits = new HashMap<>();
        // Sorted by entry sequence, so the split records of one record follow the model's entry
        // order.
        for (DynamicObject row : QueryServiceHelper.query("bd_productmodel", "id,entryentity.material material,entryentity.ratio ratio",
                new QFilter("id", "in", models).toArray(), "entryentity.seq")) {
            // Entries without a material are skipped; a record whose model has no material entry
            // produces no split record.
            if (row.getLong("material") > 0) {
                modelEntries.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(row);
                // 0 is a placeholder replaced by the bd_material query below; a material not found
                // there keeps 0.
                baseUnits.put(row.getLong("material"), 0L);
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,baseunit", new QFilter("id", "in", baseUnits.keySet()).toArray())) {
            baseUnits.put(row.getLong("id"), row.getLong("baseunit"));
        }
        List<DynamicObject> res = new ArrayList<>();
        for (DynamicObject record : records) {
            for (DynamicObject entry : modelEntries.getOrDefault(record.getLong("productmodel"), new ArrayList<>())) {
                DynamicObject split = new DynamicObject(record.getDynamicObjectType());
                // Copies every property first so the split keeps the source record's other values;
                // materiel, its base unit and qty are overwritten next.
                for (String property : record.getDynamicObjectType().getProperties()) {
                    split.set(property, record.get(property));
                }
                split.set("materiel", entry.getLong("material"));
                split.set("materiel.baseunit", baseUnits.get(entry.getLong("material")));
                // The ratio is a percentage: qty 50 with ratio 30 gives 15.
                split.set("qty", record.getBigDecimal("qty").multiply(entry.getBigDecimal("ratio")).divide(HUNDRED));
                res.add(split);
            }
        }
        return res;
    }

    /** 物料 -> 所属产品型号 */
    public static Map<Long, Long> getMaterialToProductModelMapFromMaterial(Set<Long> matids) {
        Map<Long, Long> res = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_productmodel", "id,entryentity.material material",
                new QFilter("entryentity.material", "in", matids).toArray())) {
            // A material listed under several models keeps the model of the first row returned.
            res.putIfAbsent(row.getLong("material"), row.getLong("id"));
        }
        return res;
    }
}
