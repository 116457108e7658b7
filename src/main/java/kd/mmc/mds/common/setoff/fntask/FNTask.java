/*
 * Runs a setoff job in batches on one background thread: each setoff call queues a batch of
 * material ids, sets it off against the job's shared orderidlst, mdsidlist and manumasterids, then
 * adds that batch's share of maxper to the progress on the log row. Call waitForDone after the
 * last setoff call; it waits for every batch, rethrows the first failure and unregisters the job.
 */
package kd.mmc.mds.common.setoff.fntask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.mmc.mds.common.setoff.FNSetoffByMatidV2;

/**
 * 冲减作业：每批物料在后台线程上按物料冲减（setOffByMatidlst2），完成后把本批所占的进度加到冲减日志。
 * 作业从创建到 waitForDone 返回都算运行中。
 */
public class FNTask {

    /** 每批物料数 */
    private static final int RUNCOUNT = 500;

    /**
     * Ids of jobs that have been constructed but whose waitForDone has not yet returned; shared by
     * all jobs and threads, so it is a concurrent set.
     */
    private static final Set<String> WORKING = ConcurrentHashMap.newKeySet();

    private final String taskid = UUID.randomUUID().toString();
    /**
     * A single thread, so batches run one after another in submission order and one job's progress
     * updates never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Future<?>> batches = new ArrayList<>();
    private final int maxper;
    private final int matcount;
    private final Long dataverid;
    private final DynamicObject setoffset;
    private final DynamicObject setseq;
    private final Long logid;
    private final Long toolid;
    private final Set<Long> orderidlst;
    private final Set<Long> mdsidlist;
    private final Map<Long, Set<Long>> manumasterids;

    public FNTask(int maxper, int matcount, Long dataverid, DynamicObject setoffset, DynamicObject setseq, Long logid,
                  Long toolid, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids) {
        this.maxper = maxper;
        this.matcount = matcount;
        this.dataverid = dataverid;
        this.setoffset = setoffset;
        this.setseq = setseq;
        this.logid = logid;
        this.toolid = toolid;
        this.orderidlst = orderidlst;
        this.mdsidlist = mdsidlist;
        this.manumasterids = manumasterids;
        WORKING.add(taskid);
    }

    /** 作业是否在运行 */
    public static boolean isWorking(String taskid) {
        return WORKING.contains(taskid);
    }

    public String taskid() {
        return taskid;
    }

    public int getRuncount() {
        return RUNCOUNT;
    }

    /** 在后台冲减一批物料 */
    public void setoff(List<Long> matidlst) {
        // Fails once waitForDone has run, because the shut-down executor rejects new work.
        batches.add(executor.submit(() -> {
            new FNSetoffByMatidV2().setOffByMatidlst2(setoffset, setseq, dataverid, toolid, matidlst, orderidlst, mdsidlist, manumasterids);
            // Example: maxper 80, matcount 1200 and 500 ids give 33.33. The long cast keeps the
            // product from overflowing int, and a matcount of 0 is treated as 1.
            BigDecimal share = BigDecimal.valueOf((long) maxper * matidlst.size()).divide(BigDecimal.valueOf(Math.max(matcount, 1)), 2, RoundingMode.HALF_UP);
            // The SQL caps progress at 100, so shares that were rounded up cannot push the stored
            // value past it.
            DB.execute(DBRoute.of("scm"), "UPDATE T_MDS_SETOFFLOG SET FCALCULATEPRO = CASE WHEN FCALCULATEPRO + ? > 100 THEN 100 ELSE FCALCULATEPRO + ? END WHERE FID = ?",
                    new Object[] {share, share, logid});
        }));
    }

    /** 等待各批完成，有批次失败时抛出第一个失败 */
    public void waitForDone() {
        try {
            for (Future<?> batch : batches) {
                batch.get();
            }
        } catch (ExecutionException e) {
            // Runtime causes are rethrown unchanged and other causes are wrapped. Later batches
            // still run, because shutdown lets already submitted tasks finish.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } finally {
            executor.shutdown();
            WORKING.remove(taskid);
        }
    }
}
