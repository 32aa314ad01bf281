/*
 * The single Application.ActivityLifecycleCallbacks the SDK registers. It relays every activity
 * callback to each added SAActivityLifecycleCallbacks, in the order they were added. register
 * skips an application that is already the registered one, and addActivityLifecycleCallbacks
 * ignores null and duplicates. The copy-on-write list lets callbacks be added from any thread
 * while a dispatch loop walks its own snapshot.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 注册在 Application 上的唯一生命周期回调，把每个回调转交给加入的 SAActivityLifecycleCallbacks。
 */
public class AtlasDataActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final AtlasDataActivityLifecycleCallbacks INSTANCE = new AtlasDataActivityLifecycleCallbacks();
    /**
     * The application last registered on; it is compared by reference.
     */
    private static Application sRegisteredApplication;

    /**
     * Each loop iterates a snapshot, so a callback added during a dispatch starts receiving events
     * from the next one.
     */
    private final List<SAActivityLifecycleCallbacks> mCallbacks = new CopyOnWriteArrayList<>();

    public interface SAActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks {
        /**
         * This class never calls onNewIntent; it relays only the Application callbacks.
         */
        void onNewIntent(Intent intent);
    }

    public static AtlasDataActivityLifecycleCallbacks getInstance() {
        return INSTANCE;
    }

    /** Registers the monitor on the application once. */
    public static synchronized void register(Application application) {
        // The reference check means only a different application triggers registration, so calling
        // register on each SDK construction does not deliver callbacks twice.
        if (sRegisteredApplication != application) {
            application.registerActivityLifecycleCallbacks(INSTANCE);
            sRegisteredApplication = application;
        }
    }

    public void addActivityLifecycleCallbacks(SAActivityLifecycleCallbacks callbacks) {
        // contains uses equals, so the same object added twice is kept only once.
        if (callbacks != null && !mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (SAActivityLifecycleCallbacks callbacks : mCallbacks) {
            callbacks.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (SAActivityLifecycleCallbacks callbacks : mCallbacks) {
            callbacks.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (SAActivityLifecycleCallbacks callbacks : mCallbacks) {
            callbacks.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (SAActivityLifecycleCallbacks callbacks : mCallbacks) {
            callbacks.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (SAActivityLifecycleCallbacks callbacks : mCallbacks) {
            callbacks.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (SAActivityLifecycleCallbacks callbacks : mCallbacks) {
            callbacks.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (SAActivityLifecycleCallbacks callbacks : mCallbacks) {
            callbacks.onActivityDestroyed(activity);
        }
    }
}
