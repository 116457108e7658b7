/*
 * Describes setoff dimensions as four parallel lists, where index i of each list belongs to the
 * same dimension: the demand field, the supply field, whether an empty value matches and whether
 * the value is inherited from the parent. Nothing here checks that the lists have equal length.
 * Getters return the stored list itself, so changes made through it change this object.
 */
package kd.mmc.mds.common.setoff.infoclass;

import java.util.ArrayList;
import java.util.List;

/**
 * 冲减维度：需方与供方的字段，逐位对应是否空值匹配、是否继承父项。
 */
public class SetOffDimInfo {

    private List<String> reqDimList = new ArrayList<>();
    private List<String> proDimList = new ArrayList<>();
    private List<Boolean> nullmatchList = new ArrayList<>();
    private List<Boolean> inheritList = new ArrayList<>();

    public List<String> getReqDimList() {
        return reqDimList;
    }

    public void setReqDimList(List<String> reqDimList) {
        this.reqDimList = reqDimList;
    }

    public List<String> getProDimList() {
        return proDimList;
    }

    public void setProDimList(List<String> proDimList) {
        this.proDimList = proDimList;
    }

    public List<Boolean> getNullmatchList() {
        return nullmatchList;
    }

    public void setNullmatchList(List<Boolean> nullmatchList) {
        this.nullmatchList = nullmatchList;
    }

    public List<Boolean> getInheritList() {
        return inheritList;
    }

    public void setInheritList(List<Boolean> inheritList) {
        this.inheritList = inheritList;
    }
}
