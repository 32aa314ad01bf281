/*
 * Process-wide entry point that hands each event to whichever ContextManager was last set, and
 * queues other work on the shared TrackTaskManager thread. setContextManager must run before
 * trackEvent; the field is volatile so that a manager set on one thread is seen on the others.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.core;

import atlas.dailyyoga.com.cn.analytics.sdk.core.event.InputData;

/**
 * 事件入口：事件经当前的 ContextManager 处理，排队任务与 track 共用一个队列。
 */
public class CoreHelper {
    private static final CoreHelper INSTANCE = new CoreHelper();

    private volatile ContextManager mContextManager;

    public static CoreHelper getInstance() {
        return INSTANCE;
    }

    public void setContextManager(ContextManager contextManager) {
        mContextManager = contextManager;
    }

    public void trackEvent(InputData inputData) {
        mContextManager.trackEvent(inputData);
    }

    public void trackQueueEvent(Runnable runnable) {
        TrackTaskManager.getInstance().addTrackEventTask(runnable);
    }
}
