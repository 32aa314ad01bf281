/*
 * Runs submitted tasks one after another on a single daemon thread named
 * AtlasData.TrackTaskManager, so tasks added from any thread execute in the order they were
 * submitted.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.core;

import atlas.dailyyoga.com.cn.AnalyticsLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 埋点任务队列：任务在一个后台线程上按提交顺序执行。
 */
public class TrackTaskManager {
    private static final TrackTaskManager INSTANCE = new TrackTaskManager();

    /**
     * A daemon thread does not keep the process alive when the app's other threads end.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AtlasData.TrackTaskManager");
        thread.setDaemon(true);
        return thread;
    });

    public static TrackTaskManager getInstance() {
        return INSTANCE;
    }

    public void addTrackEventTask(Runnable task) {
        // Catching Throwable keeps a failing task from reaching the thread's uncaught-exception
        // handler, so the error is only logged and the next task still runs.
        mExecutor.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                AnalyticsLog.printStackTrace(e);
            }
        });
    }
}
