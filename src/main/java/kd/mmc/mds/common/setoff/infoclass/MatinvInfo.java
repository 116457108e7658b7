/*
 * Holds one child line of an exploded BOM: the material's stock, planning and lead-time data, plus
 * the demand-side and supply-side setoff dimension values. It is a plain mutable bean with no
 * logic, so each getter returns exactly what the last setter stored. Long and Integer fields start
 * at 0, String fields at an empty string and BigDecimal fields at zero, so an unset value reads as
 * zero or empty rather than null. Only parentProobj starts as null. No setter checks its argument,
 * so passing null replaces these defaults with null.
 */
package kd.mmc.mds.common.setoff.infoclass;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * BOM展开的一个子项，带物料的库存、计划信息和冲减维度。
 */
public class MatinvInfo {

    /** 子项物料 */
    private Long matid = 0L;
    /** 父项物料 */
    private Long parentmatid = 0L;
    /** 顶层物料 */
    private Long topmat = 0L;
    /** 父项BOM */
    private Long bomid = 0L;
    /** BOM编号 */
    private String bomno = "";
    /** 阶次，1为直接子项 */
    private Integer bomlevel = 0;
    /** 子项物料顺序长编号 */
    private String longno = "";
    /** 短编号 */
    private String shortno = "";
    /** 每个顶层物料的用量 */
    private BigDecimal qty = BigDecimal.ZERO;
    /** 用量分子 */
    private BigDecimal usefz = BigDecimal.ZERO;
    /** 用量分母 */
    private BigDecimal usefm = BigDecimal.ZERO;
    /** 供货组织 */
    private Long bomsupplyorg = 0L;
    /** 仓库 */
    private Long bomwarehouse = 0L;
    /** 提前期类型 */
    private String leadtimetype = "";
    /** 固定提前期 */
    private Integer fixedleadtime = 0;
    /** 变动提前期 */
    private Integer changeleadtime = 0;
    /** 变动批量 */
    private Integer changebatch = 0;
    /** 物料计划信息 */
    private Long planinfoid = 0L;
    /** 计划方式 */
    private String planmode = "";
    /** 上级的固定提前期之和 */
    private Integer daysBefore = 0;
    /** 需求冲销方式 */
    private String demandoffset = "";
    /** 库存组织 */
    private Long stockorgid = 0L;
    /** 是否取父项 */
    private boolean istakefather = false;
    /** 物料库存信息 */
    private Long invinfoid = 0L;
    /** 物料库存信息id */
    private Long objid = 0L;
    /** 需求类型 */
    private Long reqtypeid = 0L;
    /** 制造策略 */
    private Long manustrategyid = 0L;
    /** 需方辅助属性 */
    private Long fauxpropertyid = 0L;
    /** 需方计划范围 */
    private Long fplanscopeid = 0L;
    /** 需方项目 */
    private Long fprojectid = 0L;
    /** 需方配置号 */
    private Long fconfigid = 0L;
    /** 供方辅助属性 */
    private Long fproauxpropertyid = 0L;
    /** 供方计划范围 */
    private Long fproplanscopeid = 0L;
    /** 供方项目 */
    private Long fproprojectid = 0L;
    /** 供方配置号 */
    private Long fproconfigid = 0L;
    /** 供方父项记录 */
    private DynamicObject parentProobj;

    /**
     * Reads 0 until set, so 0 means no child material has been assigned yet.
     */
    public Long getMatid() {
        return matid;
    }

    public void setMatid(Long matid) {
        this.matid = matid;
    }

    public Long getParentmatid() {
        return parentmatid;
    }

    public void setParentmatid(Long parentmatid) {
        this.parentmatid = parentmatid;
    }

    /**
     * getQty is measured per one unit of this top material, not per unit of the direct parent from
     * getParentmatid.
     */
    public Long getTopmat() {
        return topmat;
    }

    public void setTopmat(Long topmat) {
        this.topmat = topmat;
    }

    public Long getBomid() {
        return bomid;
    }

    public void setBomid(Long bomid) {
        this.bomid = bomid;
    }

    public String getBomno() {
        return bomno;
    }

    public void setBomno(String bomno) {
        this.bomno = bomno;
    }

    /**
     * Returns an Integer: comparing it with an int unboxes it, so a null stored through
     * setBomlevel throws NullPointerException there. A value of 0 means the level was never set.
     */
    public Integer getBomlevel() {
        return bomlevel;
    }

    public void setBomlevel(Integer bomlevel) {
        this.bomlevel = bomlevel;
    }

    public String getLongno() {
        return longno;
    }

    public void setLongno(String longno) {
        this.longno = longno;
    }

    public String getShortno() {
        return shortno;
    }

    public void setShortno(String shortno) {
        this.shortno = shortno;
    }

    /**
     * Usage per top material, kept apart from the usefz/usefm numerator and denominator; this
     * class does not derive one from the other.
     */
    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getUsefz() {
        return usefz;
    }

    public void setUsefz(BigDecimal usefz) {
        this.usefz = usefz;
    }

    /**
     * Defaults to zero, so BigDecimal.divide by this value throws ArithmeticException unless
     * setUsefm was called with a non-zero value.
     */
    public BigDecimal getUsefm() {
        return usefm;
    }

    public void setUsefm(BigDecimal usefm) {
        this.usefm = usefm;
    }

    public Long getBomsupplyorg() {
        return bomsupplyorg;
    }

    public void setBomsupplyorg(Long bomsupplyorg) {
        this.bomsupplyorg = bomsupplyorg;
    }

    public Long getBomwarehouse() {
        return bomwarehouse;
    }

    public void setBomwarehouse(Long bomwarehouse) {
        this.bomwarehouse = bomwarehouse;
    }

    public String getLeadtimetype() {
        return leadtimetype;
    }

    public void setLeadtimetype(String leadtimetype) {
        this.leadtimetype = leadtimetype;
    }

    /**
     * Fixed lead time, changing lead time and changing batch are stored separately; this class
     * never combines them into a total.
     */
    public Integer getFixedleadtime() {
        return fixedleadtime;
    }

    public void setFixedleadtime(Integer fixedleadtime) {
        this.fixedleadtime = fixedleadtime;
    }

    public Integer getChangeleadtime() {
        return changeleadtime;
    }

    public void setChangeleadtime(Integer changeleadtime) {
        this.changeleadtime = changeleadtime;
    }

    public Integer getChangebatch() {
        return changebatch;
    }

    public void setChangebatch(Integer changebatch) {
        this.changebatch = changebatch;
    }

    public Long getPlaninfoid() {
        return planinfoid;
    }

    public void setPlaninfoid(Long planinfoid) {
        this.planinfoid = planinfoid;
    }

    public String getPlanmode() {
        return planmode;
    }

    public void setPlanmode(String planmode) {
        this.planmode = planmode;
    }

    /**
     * Holds a value the caller has already summed, e.g. 5 when the two levels above have fixed
     * lead times 3 and 2; the setter does no adding.
     */
    public Integer getDaysBefore() {
        return daysBefore;
    }

    public void setDaysBefore(Integer daysBefore) {
        this.daysBefore = daysBefore;
    }

    public String getDemandoffset() {
        return demandoffset;
    }

    public void setDemandoffset(String demandoffset) {
        this.demandoffset = demandoffset;
    }

    public Long getStockorgid() {
        return stockorgid;
    }

    public void setStockorgid(Long stockorgid) {
        this.stockorgid = stockorgid;
    }

    /**
     * False until setIstakefather(true) is called.
     */
    public boolean isIstakefather() {
        return istakefather;
    }

    public void setIstakefather(boolean istakefather) {
        this.istakefather = istakefather;
    }

    public Long getInvinfoid() {
        return invinfoid;
    }

    public void setInvinfoid(Long invinfoid) {
        this.invinfoid = invinfoid;
    }

    /**
     * Writes only objid; invinfoid is a separate field and keeps its own value.
     */
    public void setObjid(Long objid) {
        this.objid = objid;
    }

    public Long getReqtypeid() {
        return reqtypeid;
    }

    public void setReqtypeid(Long reqtypeid) {
        this.reqtypeid = reqtypeid;
    }

    public Long getManustrategyid() {
        return manustrategyid;
    }

    public void setManustrategyid(Long manustrategyid) {
        this.manustrategyid = manustrategyid;
    }

    /**
     * Demand-side dimension; each demand-side value here pairs with the supply-side value of the
     * same kind further down, e.g. this one with getFproauxpropertyid.
     */
    public Long getFauxpropertyid() {
        return fauxpropertyid;
    }

    public void setFauxpropertyid(Long fauxpropertyid) {
        this.fauxpropertyid = fauxpropertyid;
    }

    public Long getFplanscopeid() {
        return fplanscopeid;
    }

    public void setFplanscopeid(Long fplanscopeid) {
        this.fplanscopeid = fplanscopeid;
    }

    public Long getFprojectid() {
        return fprojectid;
    }

    public void setFprojectid(Long fprojectid) {
        this.fprojectid = fprojectid;
    }

    public Long getFconfigid() {
        return fconfigid;
    }

    public void setFconfigid(Long fconfigid) {
        this.fconfigid = fconfigid;
    }

    /**
     * Supply-side dimension, read against the matching demand-side getter above, here
     * getFauxpropertyid.
     */
    public Long getFproauxpropertyid() {
        return fproauxpropertyid;
    }

    public void setFproauxpropertyid(Long fproauxpropertyid) {
        this.fproauxpropertyid = fproauxpropertyid;
    }

    public Long getFproplanscopeid() {
        return fproplanscopeid;
    }

    public void setFproplanscopeid(Long fproplanscopeid) {
        this.fproplanscopeid = fproplanscopeid;
    }

    public Long getFproprojectid() {
        return fproprojectid;
    }

    public void setFproprojectid(Long fproprojectid) {
        this.fproprojectid = fproprojectid;
    }

    public Long getFproconfigid() {
        return fproconfigid;
    }

    public void setFproconfigid(Long fproconfigid) {
        this.fproconfigid = fproconfigid;
    }

    /**
     * Null until set, so callers must check for null before reading fields from the returned
     * record.
     */
    public DynamicObject getParentProobj() {
        return parentProobj;
    }

    public void setParentProobj(DynamicObject parentProobj) {
        this.parentProobj = parentProobj;
    }
}
