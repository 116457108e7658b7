package kd.mmc.mds.common.setoff.fntask;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 冲减作业：按批次在后台执行物料冲减，并把进度记到冲减日志。
 */
public class FNTask {

    public FNTask(int maxper, int matcount, Long dataverid, DynamicObject setoffset, DynamicObject setseq, Long logid,
                  Long toolid, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids) {
        throw new UnsupportedOperationException("FNTask: issue #5");
    }

    public String taskid() {
        throw new UnsupportedOperationException("FNTask: issue #5");
    }

    public int getRuncount() {
        throw new UnsupportedOperationException("FNTask: issue #5");
    }

    public void setoff(List<Long> matidlst) {
        throw new UnsupportedOperationException("FNTask: issue #5");
    }

    public void waitForDone() {
        throw new UnsupportedOperationException("FNTask: issue #5");
    }
}
