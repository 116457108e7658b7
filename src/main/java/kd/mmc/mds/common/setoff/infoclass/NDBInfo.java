/*
 * Carries one row of a supply data package: the supply record object and its date, plus material,
 * entry, main and version ids. The ids start at 0, and the record and date start at null.
 */
package kd.mmc.mds.common.setoff.infoclass;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供方数据包中的一行：供给记录及其日期、物料和单据标识。
 */
public class NDBInfo {

    private DynamicObject itemobj;
    private Date reDate;
    private Long matid = 0L;
    private Long entryid = 0L;
    private Long mainid = 0L;
    private Long verid = 0L;

    public DynamicObject getItemobj() {
        return itemobj;
    }

    public void setItemobj(DynamicObject itemobj) {
        this.itemobj = itemobj;
    }

    /**
     * Null until setReDate is called, so date comparisons need a null check.
     */
    public Date getReDate() {
        return reDate;
    }

    public void setReDate(Date reDate) {
        this.reDate = reDate;
    }

    public void setMatid(Long matid) {
        this.matid = matid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public void setMainid(Long mainid) {
        this.mainid = mainid;
    }

    public void setVerid(Long verid) {
        this.verid = verid;
    }
}
