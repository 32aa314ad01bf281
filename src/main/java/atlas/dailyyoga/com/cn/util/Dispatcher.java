/*
 * Each instance wraps a ScheduledThreadPoolExecutor with a core size of one, so work posted to one
 * Dispatcher never runs two tasks at once, while different instances run side by side. The
 * constructor is private, so the seven static fields are the only instances, and every caller of
 * the same getter shares one queue. post is postDelayed with a delay of zero.
 */
package atlas.dailyyoga.com.cn.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import atlas.dailyyoga.com.cn.AnalyticsLog;

/**
 * 后台任务分发器：每个实例各有一个后台线程，任务按提交顺序执行。
 */
public class Dispatcher {
    /**
     * Log tag used when a posted task throws.
     */
    private static final String TAG = "Dispatcher";

    private static final Dispatcher ATLAS_REMOTE = new Dispatcher("atlas-remote");
    private static final Dispatcher ADVERT_REMOTE = new Dispatcher("advert-remote");
    private static final Dispatcher ADVERT = new Dispatcher("advert");
    private static final Dispatcher ERROR_REPORT = new Dispatcher("error-report");
    private static final Dispatcher ERROR_REPORT_NETWORK = new Dispatcher("error-report-network");
    private static final Dispatcher ADVERT_ERROR_REPORT = new Dispatcher("advert-error-report");
    private static final Dispatcher ADVERT_ERROR_REPORT_NETWORK = new Dispatcher("advert-error-report-network");

    /**
     * One executor per instance, created in the constructor and never replaced.
     */
    private final ScheduledExecutorService executor;

    /**
     * Private, so callers reach a queue only through the static getters.
     */
    private Dispatcher(String name) {
        executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            // The name becomes, for example, "AtlasDispatcher-error-report", which tells the
            // queues apart in thread dumps.
            Thread thread = new Thread(runnable, "AtlasDispatcher-" + name);
            // A daemon thread does not keep the JVM from exiting while tasks are still queued.
            thread.setDaemon(true);
            return thread;
        });
    }

    public static Dispatcher getAtlasRemoteInstance() {
        return ATLAS_REMOTE;
    }

    public static Dispatcher getAdvertRemoteInstance() {
        return ADVERT_REMOTE;
    }

    public static Dispatcher getAdvertInstance() {
        return ADVERT;
    }

    public static Dispatcher getErrorReportInstance() {
        return ERROR_REPORT;
    }

    public static Dispatcher getErrorReportNetworkInstance() {
        return ERROR_REPORT_NETWORK;
    }

    public static Dispatcher getAdvertErrorReportInstance() {
        return ADVERT_ERROR_REPORT;
    }

    public static Dispatcher getAdvertErrorReportNetworkInstance() {
        return ADVERT_ERROR_REPORT_NETWORK;
    }

    /**
     * A zero delay runs the task as soon as the single thread is free, after work already due.
     */
    public void post(Runnable task) {
        postDelayed(task, 0);
    }

    /**
     * A task that throws is logged, so the thread keeps running later tasks.
     */
    public void postDelayed(Runnable task, long delayMillis) {
        // The wrapper catches Throwable, including Errors, so nothing escapes to the executor.
        executor.schedule(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                AnalyticsLog.e(TAG, "task failed", e);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
