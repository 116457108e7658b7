/*
 * Generates request or provider records from the rows of a source entity named in a
 * mds_billfieldchange configuration, and collects the materials those source rows carry. The
 * configuration's entries form a target-to-source field map. Each generator builds a QFilter over
 * the source field mapped to materiel. genRecords then queries the source, copies each mapped
 * value, stamps the set, tool, sequence and source entity, fills strategy and demand offset
 * through SetOtherProp when they are unmapped, saves and returns the records. getBillMat reads the
 * same configuration to list the materials on the source rows, expanding bare product models when
 * asked.
 */
package kd.mmc.mds.common.setoff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;

/**
 * 单据转换：按转换配置（mds_billfieldchange）把来源单据的行生成需方记录（mds_requestrecord）或供方记录
 * （mds_providerrecord）。配置的分录把来源字段映射到目标字段，物料取映射到 materiel 的字段，单据取映射到 billid 的字段。
 */
public class BillFieldChange {

    /**
     * Compared with the configuration's targetentity to decide whether orderidlst or mdsidlist
     * restricts the source bills.
     */
    private static final String REQUEST_RECORD = "mds_requestrecord";

    /**
     * 来源单据中物料在 matidlst 内的行各生成一条记录；需方配置只取 orderidlst 内的单据，供方配置只取 mdsidlist 内的单据，
     * 为 null 时不限。
     */
    public static void genSetoffSourceRecords(Long billFieldId, Long toolid, Long setoffsetid, Long dataverid, Integer sxh,
                                              List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(billFieldId, "mds_billfieldchange");
        Map<String, String> fields = getFieldMap(config);
        QFilter filter = new QFilter(fields.get("materiel"), "in", matidlst);
        // Any target entity other than mds_requestrecord is treated as the provider side and
        // filtered by mdsidlist.
        Set<Long> billids = REQUEST_RECORD.equals(config.getString("targetentity")) ? orderidlst : mdsidlist;
        // A null id set leaves the query restricted by material only; an empty set still adds the
        // in-condition on the field mapped to billid.
        if (billids != null) {
            filter.and(new QFilter(fields.get("billid"), "in", billids));
        }
        genRecords(config, fields, filter, toolid, setoffsetid, sxh);
    }

    /**
     * Passes a fresh two-element flag array, so the split-out flags are computed and then
     * discarded.
     */
    public static void genSetoffSourceRecordsByPro(Long billFieldId, Long toolid, Long setoffsetid, Long dataverid, Integer sxh,
                                                   List<Long> matidlst, Set<Long> proModelIds) {
        genSetoffSourceRecordsByPro(billFieldId, toolid, setoffsetid, dataverid, sxh, matidlst, proModelIds, new boolean[2]);
    }

    /**
     * 供方记录：物料在 matidlst 内的行，以及只有产品型号、型号属于这些物料的行；记录的产品型号加入 proModelIds。
     * splitOutFlags 返回配置是否未映射制造策略、未映射需求冲销方式，供拆分后的记录补齐。
     */
    public static void genSetoffSourceRecordsByPro(Long billFieldId, Long toolid, Long setoffsetid, Long dataverid, Integer sxh,
                                                   List<Long> matidlst, Set<Long> proModelIds, boolean[] splitOutFlags) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(billFieldId, "mds_billfieldchange");
        Map<String, String> fields = getFieldMap(config);
        // Model ids of the requested materials; the HashSet collapses duplicates when several
        // materials share one model.
        Set<Long> models = new HashSet<>(ProductModelSplitService.getMaterialToProductModelMapFromMaterial(new HashSet<>(matidlst)).values());
        // Matches rows whose material is in matidlst, plus rows with material 0 whose product
        // model lists one of those materials; e.g. matidlst {101} with 101 under model 7 picks
        // rows (101, any model) and (0, 7).
        QFilter filter = new QFilter(fields.get("materiel"), "in", matidlst)
                .or(new QFilter(fields.get("materiel"), "=", 0L).and(new QFilter(fields.get("productmodel"), "in", models)));
        // genRecords has already saved these records; the loop only reads the model each one
        // received from its source row.
        for (DynamicObject record : genRecords(config, fields, filter, toolid, setoffsetid, sxh)) {
            // A model id of 0 means the row carried none, so it is not added.
            if (record.getLong("productmodel") > 0) {
                proModelIds.add(record.getLong("productmodel"));
            }
        }
        // Same test that genRecords passed to SetOtherProp, so true here means that record field
        // was filled by lookup rather than copied from the source.
        splitOutFlags[0] = !fields.containsKey("manustrategy");
        splitOutFlags[1] = !fields.containsKey("demandoffset");
    }

    /** 目标字段 -> 来源字段 */
    private static Map<String, String> getFieldMap(DynamicObject config) {
        // Insertion order keeps the entries' order for the select list; if two entries name the
        // same target field, the later source field wins.
        Map<String, String> fields = new LinkedHashMap<>();
        for (DynamicObject entry : config.getDynamicObjectCollection("entryentity")) {
            fields.put(entry.getString("targetfield"), entry.getString("srcfield"));
        }
        return fields;
    }

    private static List<DynamicObject> genRecords(DynamicObject config, Map<String, String> fields, QFilter filter,
                                                  Long toolid, Long setoffsetid, Integer sxh) {
        String srcentity = config.getString("srcentity");
        // The select list holds each distinct source field once, in entry order, so two targets
        // mapped from one source field read the same column.
        DynamicObjectCollection rows = QueryServiceHelper.query(srcentity, String.join(",", new LinkedHashSet<>(fields.values())), filter.toArray());
        // A throwaway object only supplies the target entity's type for the new records.
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject(config.getString("targetentity")).getDynamicObjectType();
        List<DynamicObject> records = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject record = new DynamicObject(type);
            // Copies the source value of every mapped pair, including materiel, billid and
            // productmodel when they are mapped.
            fields.forEach((target, source) -> record.set(target, row.get(source)));
            // Set after the mapped values, so these four overwrite any entry mapping to the same
            // target names; billtag holds the source entity key.
            record.set("setid", setoffsetid);
            record.set("toolid", toolid);
            record.set("sxh", sxh);
            record.set("billtag", srcentity);
            records.add(record);
        }
        // Runs before saving so the filled strategy and offset are stored with the records.
        SetOtherProp(records, !fields.containsKey("manustrategy"), !fields.containsKey("demandoffset"));
        // All records of this configuration are saved in one call before being returned.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return records;
    }

    /**
     * 补齐记录的制造策略（物料库存信息的制造策略）和需求冲销方式（记录的制造策略的冲销方式）。
     */
    public static void SetOtherProp(List<DynamicObject> records, boolean noManustrategy, boolean noDemandoffset) {
        // Strategy comes from the policy lookup by material; a material with no policy gets 0.
        if (noManustrategy) {
            List<Long> matids = new ArrayList<>();
            for (DynamicObject record : records) {
                matids.add(record.getLong("materiel"));
            }
            Map<Long, MatinvInfo> policies = new FNSetoffByMatidV2().getPolicyAndMatidLst(matids);
            for (DynamicObject record : records) {
                MatinvInfo policy = policies.get(record.getLong("materiel"));
                record.set("manustrategy", policy == null ? 0L : policy.getManustrategyid());
            }
        }
        // Reads manustrategy after the block above, so a strategy just filled in is the one used
        // for the offset lookup; the order of the two blocks matters.
        if (noDemandoffset) {
            Set<Long> manuids = new HashSet<>();
            for (DynamicObject record : records) {
                manuids.add(record.getLong("manustrategy"));
            }
            Map<Long, String> offsets = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("bd_manustrategy", "id,demandoffset", new QFilter("id", "in", manuids).toArray())) {
                offsets.put(row.getLong("id"), row.getString("demandoffset"));
            }
            for (DynamicObject record : records) {
                // A strategy of 0, or one not found in bd_manustrategy, yields an empty demand
                // offset.
                record.set("demandoffset", offsets.getOrDefault(record.getLong("manustrategy"), ""));
            }
        }
    }

    /** 需方配置的来源单据上的物料 */
    public static Set<Long> getSetoffReqMat(DynamicObject setoffset) {
        return getSetoffMat(setoffset.getDynamicObjectCollection("entryentitys"), "salesetid", false);
    }

    /** 供方配置的来源单据上的物料；isnewpmcalc 时只有产品型号的行带入型号下的物料 */
    public static Set<Long> getSetoffProMat(DynamicObject setoffset, boolean isnewpmcalc) {
        return getSetoffMat(setoffset.getDynamicObjectCollection("entryentityg"), "providersetid", isnewpmcalc);
    }

    /**
     * Union over all entries of the collection; a material reached through several configurations
     * appears once.
     */
    private static Set<Long> getSetoffMat(DynamicObjectCollection entrys, String configKey, boolean withModels) {
        Set<Long> matids = new HashSet<>();
        for (DynamicObject entry : entrys) {
            matids.addAll(getBillMat(entry.getDynamicObject(configKey).getPkValue(), withModels));
        }
        return matids;
    }

    /** 一个转换配置的来源单据上的物料；withModels 时只有产品型号的行带入型号下的物料 */
    static Set<Long> getBillMat(Object billFieldId, boolean withModels) {
        // The source entity is queried with no filter, so every row of it is read.
        Set<Long> matids = new HashSet<>();
        Set<Long> models = new HashSet<>();
        DynamicObject config = BusinessDataServiceHelper.loadSingle(billFieldId, "mds_billfieldchange");
        Map<String, String> fields = getFieldMap(config);
        String matField = fields.get("materiel");
        // modelField stays null when withModels is false or the configuration maps no productmodel
        // field, and then only the material column is selected.
        String modelField = withModels ? fields.get("productmodel") : null;
        for (DynamicObject row : QueryServiceHelper.query(config.getString("srcentity"),
                modelField == null ? matField : matField + "," + modelField, new QFilter[0])) {
            // A positive material wins; only a row without one contributes its model.
            if (row.getLong(matField) > 0) {
                matids.add(row.getLong(matField));
            } else if (modelField != null && row.getLong(modelField) > 0) {
                models.add(row.getLong(modelField));
            }
        }
        if (!models.isEmpty()) {
            // Each collected model adds every material on its entries; e.g. a row with material 0
            // and model 5, whose entries hold 201 and 202, adds 201 and 202.
            for (DynamicObject row : QueryServiceHelper.query("bd_productmodel", "entryentity.material material", new QFilter("id", "in", models).toArray())) {
                matids.add(row.getLong("material"));
            }
        }
        return matids;
    }
}
