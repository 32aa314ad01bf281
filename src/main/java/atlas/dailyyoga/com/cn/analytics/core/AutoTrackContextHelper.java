package atlas.dailyyoga.com.cn.analytics.core;

import android.app.Activity;
import android.content.Context;

import atlas.dailyyoga.com.cn.analytics.core.autotrack.ActivityLifecycleCallbacks;
import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;
import atlas.dailyyoga.com.cn.analytics.sdk.monitor.AtlasDataActivityLifecycleCallbacks;

/**
 * 自动采集模块：把 App 启动/退出的生命周期回调加入监听。
 */
public class AutoTrackContextHelper {
    private final ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    public AutoTrackContextHelper(ContextManager contextManager) {
        mActivityLifecycleCallbacks = new ActivityLifecycleCallbacks(contextManager);
        AtlasDataActivityLifecycleCallbacks.getInstance().addActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        // Started from an activity that has already started: count it, since its start callback
        // came before the SDK listened.
        Context context = contextManager.getInternalConfigs().context;
        if (context instanceof Activity) {
            mActivityLifecycleCallbacks.onDelayInitStarted((Activity) context);
        }
    }
}
