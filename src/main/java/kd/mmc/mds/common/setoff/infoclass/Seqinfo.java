/*
 * Holds one setoff sequence rule: a time unit code, the number of periods covered before and after
 * a date, and an order type code. Every field starts non-null, as an empty string or 0, so an
 * unset rule reads as zero periods on either side.
 */
package kd.mmc.mds.common.setoff.infoclass;

/**
 * 冲减顺序：时间类型、提前与延后的期数和下达类型。
 */
public class Seqinfo {

    /** 时间类型 A 周，B 日，C 月 */
    private String qtype = "";
    /** 提前期数 */
    private Long aheads = 0L;
    /** 延后期数 */
    private Long tails = 0L;
    /** 下达类型 A-F */
    private String ordertype = "";

    public String getQtype() {
        return qtype;
    }

    public void setQtype(String qtype) {
        this.qtype = qtype;
    }

    public Long getAheads() {
        return aheads;
    }

    public void setAheads(Long aheads) {
        this.aheads = aheads;
    }

    public Long getTails() {
        return tails;
    }

    public void setTails(Long tails) {
        this.tails = tails;
    }

    public String getOrdertype() {
        return ordertype;
    }

    public void setOrdertype(String ordertype) {
        this.ordertype = ordertype;
    }
}
