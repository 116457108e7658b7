/*
 * Maps one source field to a custom report column: the source entity, the field key read from it,
 * and the report field and column written to. All four values start as empty strings, and the
 * setters store whatever they are given.
 */
package kd.mmc.mds.common.setoff.infoclass;

/**
 * 冲减字段设置：把需方或供方记录的字段写入报表的自定义列。
 */
public class SetoffFieldSet {

    /** 来源实体 mds_requestrecord 或 mds_providerrecord */
    private String sourceType = "";
    /** 来源字段 */
    private String srcFieldKey = "";
    /** 报表字段 */
    private String targetKey = "";
    /** 报表列名 */
    private String targetDbKey = "";

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }

    public void setSrcFieldKey(String srcFieldKey) {
        this.srcFieldKey = srcFieldKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public String getTargetDbKey() {
        return targetDbKey;
    }

    public void setTargetDbKey(String targetDbKey) {
        this.targetDbKey = targetDbKey;
    }

    public String gettargetKey() {
        return targetKey;
    }
}
