/*
 * Holds one row of the setoff report before it is written to mds_fnreport: requirement-side and
 * provider-side bill data, quantities, dates, and extra (column, value) pairs. SaveFNREPORT copies
 * each property into a report column that is mostly the same name without the leading f, then
 * updates the extra columns by row id. Ids default to 0, texts to empty strings and quantities to
 * zero, so a property never set is saved as that default. Dates have no default and stay null.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.Tuple;

/**
 * 冲减报表（mds_fnreport）的一行：需方与供方的单据信息、冲减数量和剩余数量。
 * 字段设置的自定义列以（列名，值）记在 fieldSetValues 中。
 */
public class FNSetOffList {

    /**
     * Saved to column billentryid rather than orderentryid; forderid goes to billid and forderno
     * to billno.
     */
    private Long forderentryid = 0L;
    private Long forderid = 0L;
    /**
     * fmaterialid and fsrcmaterialid go to two separate columns, materialid and srcmaterialid.
     */
    private Long fmaterialid = 0L;
    private Long fsrcmaterialid = 0L;
    private Long funitid = 0L;
    private Long fsetid = 0L;
    private Long ftoolid = 0L;
    private Long forgid = 0L;
    /**
     * Numeric bill type id, saved to billtype; fbilltypetxt holds a text saved to billtypetxt.
     */
    private Long fbilltype = 0L;
    private Long fsaleorg = 0L;
    private Long ftrackid = 0L;
    /**
     * Requirement-side ids saved to reqbillid, reqorg and reqmanufactureid; freqbill holds the
     * matching text and goes to reqbill.
     */
    private Long freqbillid = 0L;
    private Long freqorg = 0L;
    private Long freqmanufactureid = 0L;
    /**
     * Saved to configid, the requirement-side counterpart of fproconfigid.
     */
    private Long fconfigid = 0L;
    /**
     * Saved to reqreqtype.
     */
    private Long freqreqtype = 0L;
    /**
     * fprojectid and fsrcwbsid are saved to project and srcwbs, the requirement-side counterparts
     * of fproprojectid and fprowbsid.
     */
    private Long fprojectid = 0L;
    private Long fsrcwbsid = 0L;
    /**
     * fplanscopeid and fauxpropertyid go to planscope and auxproperty; the provider side has its
     * own pair.
     */
    private Long fplanscopeid = 0L;
    private Long fauxpropertyid = 0L;
    /**
     * fplanid, fsetoffverid and fplanentryid go to planid, setoffverid and planentryid.
     */
    private Long fplanid = 0L;
    private Long fsetoffverid = 0L;
    private Long fplanentryid = 0L;
    /**
     * Provider-side ids from here to fproproductmodel are saved to columns with the pro prefix,
     * e.g. probillid, proorg and promanufactureid.
     */
    private Long fprobillid = 0L;
    private Long fproorg = 0L;
    private Long fpromanufactureid = 0L;
    /**
     * Saved to sbilltype, separate from the requirement bill type in billtype.
     */
    private Long fsbilltype = 0L;
    private Long fproconfigid = 0L;
    /**
     * Saved to supreqtype, the provider counterpart of freqreqtype.
     */
    private Long fsupreqtype = 0L;
    private Long fproprojectid = 0L;
    private Long fprowbsid = 0L;
    private Long fproplanscopeid = 0L;
    private Long fproauxpropertyid = 0L;
    /**
     * Saved to proproductmodel.
     */
    private Long fproproductmodel = 0L;
    /**
     * Saved to manufactureid, a column separate from reqmanufactureid and promanufactureid.
     */
    private Long fmanufactureid = 0L;
    /**
     * Text properties start empty rather than null.
     */
    private String forderno = "";
    private String frowno = "";
    private String forderstatus = "";
    /**
     * Saved to demandoffset; fdemandoffproset goes to demandoffproset.
     */
    private String fdemandoffset = "";
    private String freqbill = "";
    private String fprobill = "";
    private String fdemandoffproset = "";
    private String fbilltypetxt = "";
    /**
     * fsetofftype and fisqtysetoff are texts saved to setofftype and isqtysetoff.
     */
    private String fsetofftype = "";
    private String fisqtysetoff = "";
    /**
     * longno and shortno carry no f prefix and keep their names as column names.
     */
    private String longno = "";
    private String shortno = "";
    /**
     * Quantities start at BigDecimal.ZERO, so an unset quantity is saved as 0 rather than null.
     */
    private BigDecimal fsetoffqty = BigDecimal.ZERO;
    private BigDecimal fqty = BigDecimal.ZERO;
    /**
     * fforecastqty, fremainqty and fexecqty go to forecastqty, remainqty and execqty.
     */
    private BigDecimal fforecastqty = BigDecimal.ZERO;
    private BigDecimal fremainqty = BigDecimal.ZERO;
    private BigDecimal fexecqty = BigDecimal.ZERO;
    /**
     * fhwremainqty, fsalremainqty, forderremainqty and foutstockqty go to the same names without
     * the f.
     */
    private BigDecimal fhwremainqty = BigDecimal.ZERO;
    private BigDecimal fsalremainqty = BigDecimal.ZERO;
    private BigDecimal forderremainqty = BigDecimal.ZERO;
    private BigDecimal foutstockqty = BigDecimal.ZERO;
    /**
     * Dates start null and are saved as null unless set; each maps to the column of its name
     * without the f.
     */
    private Date frpddate;
    private Date fepddate;
    private Date fsendgoodsdate;
    private Date ffordate;
    private Date fokdate;
    private Date fkqdate;
    private Date freqexecdate;
    /**
     * Created once per row and never replaced; SaveFNREPORT uses item1 as a column name of
     * T_MDS_FNREPORT and item2 as the value written to it for this row.
     */
    private final List<Tuple<String, Object>> fieldSetValues = new ArrayList<>();

    public Long getForderentryid() {
        return forderentryid;
    }

    public void setForderentryid(Long forderentryid) {
        this.forderentryid = forderentryid;
    }

    public Long getForderid() {
        return forderid;
    }

    public void setForderid(Long forderid) {
        this.forderid = forderid;
    }

    public Long getFmaterialid() {
        return fmaterialid;
    }

    public void setFmaterialid(Long fmaterialid) {
        this.fmaterialid = fmaterialid;
    }

    public Long getFsrcmaterialid() {
        return fsrcmaterialid;
    }

    public void setFsrcmaterialid(Long fsrcmaterialid) {
        this.fsrcmaterialid = fsrcmaterialid;
    }

    public Long getFunitid() {
        return funitid;
    }

    public void setFunitid(Long funitid) {
        this.funitid = funitid;
    }

    public Long getFsetid() {
        return fsetid;
    }

    public void setFsetid(Long fsetid) {
        this.fsetid = fsetid;
    }

    public Long getFtoolid() {
        return ftoolid;
    }

    public void setFtoolid(Long ftoolid) {
        this.ftoolid = ftoolid;
    }

    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public Long getFbilltype() {
        return fbilltype;
    }

    public void setFbilltype(Long fbilltype) {
        this.fbilltype = fbilltype;
    }

    public Long getFsaleorg() {
        return fsaleorg;
    }

    public void setFsaleorg(Long fsaleorg) {
        this.fsaleorg = fsaleorg;
    }

    public Long getFtrackid() {
        return ftrackid;
    }

    public void setFtrackid(Long ftrackid) {
        this.ftrackid = ftrackid;
    }

    public Long getFreqbillid() {
        return freqbillid;
    }

    public void setFreqbillid(Long freqbillid) {
        this.freqbillid = freqbillid;
    }

    public Long getFreqorg() {
        return freqorg;
    }

    public void setFreqorg(Long freqorg) {
        this.freqorg = freqorg;
    }

    public Long getFreqmanufactureid() {
        return freqmanufactureid;
    }

    public void setFreqmanufactureid(Long freqmanufactureid) {
        this.freqmanufactureid = freqmanufactureid;
    }

    public Long getFconfigid() {
        return fconfigid;
    }

    public void setFconfigid(Long fconfigid) {
        this.fconfigid = fconfigid;
    }

    public Long getFreqreqtype() {
        return freqreqtype;
    }

    public void setFreqreqtype(Long freqreqtype) {
        this.freqreqtype = freqreqtype;
    }

    public Long getFprojectid() {
        return fprojectid;
    }

    public void setFprojectid(Long fprojectid) {
        this.fprojectid = fprojectid;
    }

    public Long getFsrcwbsid() {
        return fsrcwbsid;
    }

    public void setFsrcwbsid(Long fsrcwbsid) {
        this.fsrcwbsid = fsrcwbsid;
    }

    public Long getFplanscopeid() {
        return fplanscopeid;
    }

    public void setFplanscopeid(Long fplanscopeid) {
        this.fplanscopeid = fplanscopeid;
    }

    public Long getFauxpropertyid() {
        return fauxpropertyid;
    }

    public void setFauxpropertyid(Long fauxpropertyid) {
        this.fauxpropertyid = fauxpropertyid;
    }

    public Long getFplanid() {
        return fplanid;
    }

    public void setFplanid(Long fplanid) {
        this.fplanid = fplanid;
    }

    public Long getFsetoffverid() {
        return fsetoffverid;
    }

    public void setFsetoffverid(Long fsetoffverid) {
        this.fsetoffverid = fsetoffverid;
    }

    public Long getFplanentryid() {
        return fplanentryid;
    }

    public void setFplanentryid(Long fplanentryid) {
        this.fplanentryid = fplanentryid;
    }

    public Long getFprobillid() {
        return fprobillid;
    }

    public void setFprobillid(Long fprobillid) {
        this.fprobillid = fprobillid;
    }

    public Long getFproorg() {
        return fproorg;
    }

    public void setFproorg(Long fproorg) {
        this.fproorg = fproorg;
    }

    public Long getFpromanufactureid() {
        return fpromanufactureid;
    }

    public void setFpromanufactureid(Long fpromanufactureid) {
        this.fpromanufactureid = fpromanufactureid;
    }

    public Long getFsbilltype() {
        return fsbilltype;
    }

    public void setFsbilltype(Long fsbilltype) {
        this.fsbilltype = fsbilltype;
    }

    public Long getFproconfigid() {
        return fproconfigid;
    }

    public void setFproconfigid(Long fproconfigid) {
        this.fproconfigid = fproconfigid;
    }

    public Long getFsupreqtype() {
        return fsupreqtype;
    }

    public void setFsupreqtype(Long fsupreqtype) {
        this.fsupreqtype = fsupreqtype;
    }

    public Long getFproprojectid() {
        return fproprojectid;
    }

    public void setFproprojectid(Long fproprojectid) {
        this.fproprojectid = fproprojectid;
    }

    public Long getFprowbsid() {
        return fprowbsid;
    }

    public void setFprowbsid(Long fprowbsid) {
        this.fprowbsid = fprowbsid;
    }

    public Long getFproplanscopeid() {
        return fproplanscopeid;
    }

    public void setFproplanscopeid(Long fproplanscopeid) {
        this.fproplanscopeid = fproplanscopeid;
    }

    public Long getFproauxpropertyid() {
        return fproauxpropertyid;
    }

    public void setFproauxpropertyid(Long fproauxpropertyid) {
        this.fproauxpropertyid = fproauxpropertyid;
    }

    public Long getFproproductmodel() {
        return fproproductmodel;
    }

    public void setFproproductmodel(Long fproproductmodel) {
        this.fproproductmodel = fproproductmodel;
    }

    public Long getFmanufactureid() {
        return fmanufactureid;
    }

    public void setFmanufactureid(Long fmanufactureid) {
        this.fmanufactureid = fmanufactureid;
    }

    public String getForderno() {
        return forderno;
    }

    public void setForderno(String forderno) {
        this.forderno = forderno;
    }

    public String getFrowno() {
        return frowno;
    }

    public void setFrowno(String frowno) {
        this.frowno = frowno;
    }

    public String getForderstatus() {
        return forderstatus;
    }

    public void setForderstatus(String forderstatus) {
        this.forderstatus = forderstatus;
    }

    public String getFdemandoffset() {
        return fdemandoffset;
    }

    public void setFdemandoffset(String fdemandoffset) {
        this.fdemandoffset = fdemandoffset;
    }

    public String getFreqbill() {
        return freqbill;
    }

    public void setFreqbill(String freqbill) {
        this.freqbill = freqbill;
    }

    public String getFprobill() {
        return fprobill;
    }

    public void setFprobill(String fprobill) {
        this.fprobill = fprobill;
    }

    public String getFdemandoffproset() {
        return fdemandoffproset;
    }

    public void setFdemandoffproset(String fdemandoffproset) {
        this.fdemandoffproset = fdemandoffproset;
    }

    public String getFbilltypetxt() {
        return fbilltypetxt;
    }

    public void setFbilltypetxt(String fbilltypetxt) {
        this.fbilltypetxt = fbilltypetxt;
    }

    public String getFsetofftype() {
        return fsetofftype;
    }

    public void setFsetofftype(String fsetofftype) {
        this.fsetofftype = fsetofftype;
    }

    public String getFisqtysetoff() {
        return fisqtysetoff;
    }

    public void setFisqtysetoff(String fisqtysetoff) {
        this.fisqtysetoff = fisqtysetoff;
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

    public BigDecimal getFsetoffqty() {
        return fsetoffqty;
    }

    public void setFsetoffqty(BigDecimal fsetoffqty) {
        this.fsetoffqty = fsetoffqty;
    }

    public BigDecimal getFqty() {
        return fqty;
    }

    public void setFqty(BigDecimal fqty) {
        this.fqty = fqty;
    }

    public BigDecimal getFforecastqty() {
        return fforecastqty;
    }

    public void setFforecastqty(BigDecimal fforecastqty) {
        this.fforecastqty = fforecastqty;
    }

    public BigDecimal getFremainqty() {
        return fremainqty;
    }

    public void setFremainqty(BigDecimal fremainqty) {
        this.fremainqty = fremainqty;
    }

    public BigDecimal getFexecqty() {
        return fexecqty;
    }

    public void setFexecqty(BigDecimal fexecqty) {
        this.fexecqty = fexecqty;
    }

    public BigDecimal getFhwremainqty() {
        return fhwremainqty;
    }

    public void setFhwremainqty(BigDecimal fhwremainqty) {
        this.fhwremainqty = fhwremainqty;
    }

    public BigDecimal getFsalremainqty() {
        return fsalremainqty;
    }

    public void setFsalremainqty(BigDecimal fsalremainqty) {
        this.fsalremainqty = fsalremainqty;
    }

    public BigDecimal getForderremainqty() {
        return forderremainqty;
    }

    public void setForderremainqty(BigDecimal forderremainqty) {
        this.forderremainqty = forderremainqty;
    }

    public BigDecimal getFoutstockqty() {
        return foutstockqty;
    }

    public void setFoutstockqty(BigDecimal foutstockqty) {
        this.foutstockqty = foutstockqty;
    }

    public Date getFrpddate() {
        return frpddate;
    }

    public void setFrpddate(Date frpddate) {
        this.frpddate = frpddate;
    }

    public Date getFepddate() {
        return fepddate;
    }

    public void setFepddate(Date fepddate) {
        this.fepddate = fepddate;
    }

    public Date getFsendgoodsdate() {
        return fsendgoodsdate;
    }

    public void setFsendgoodsdate(Date fsendgoodsdate) {
        this.fsendgoodsdate = fsendgoodsdate;
    }

    public Date getFfordate() {
        return ffordate;
    }

    public void setFfordate(Date ffordate) {
        this.ffordate = ffordate;
    }

    public Date getFokdate() {
        return fokdate;
    }

    public void setFokdate(Date fokdate) {
        this.fokdate = fokdate;
    }

    public Date getFkqdate() {
        return fkqdate;
    }

    public void setFkqdate(Date fkqdate) {
        this.fkqdate = fkqdate;
    }

    public Date getFreqexecdate() {
        return freqexecdate;
    }

    public void setFreqexecdate(Date freqexecdate) {
        this.freqexecdate = freqexecdate;
    }

    /**
     * Returns the live list, so entries added through it are saved as well.
     */
    public List<Tuple<String, Object>> getFieldSetValues() {
        return fieldSetValues;
    }

    /**
     * Appends without checking for an existing pair for the same column.
     */
    public void addFieldSetValue(Tuple<String, Object> value) {
        fieldSetValues.add(value);
    }
}
