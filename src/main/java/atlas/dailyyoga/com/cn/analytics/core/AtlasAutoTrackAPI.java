/*
 * Plugs the auto-track module into the analytics mediator. install wraps the given ContextManager
 * in an AutoTrackContextHelper, and if that construction throws, it logs the exception instead of
 * rethrowing it, so mAutoTrackHelper stays unset.
 */
package atlas.dailyyoga.com.cn.analytics.core;

import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;
import atlas.dailyyoga.com.cn.analytics.sdk.core.mediator.protocol.ModuleProtocol;

public class AtlasAutoTrackAPI implements ModuleProtocol {
    private AutoTrackContextHelper mAutoTrackHelper;

    @Override
    public String getModuleName() {
        return "atlas_analytics_module_autotrack";
    }

    @Override
    public void install(ContextManager eventListener) {
        try {
            mAutoTrackHelper = new AutoTrackContextHelper(eventListener);
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);

        }

    }

    @Override
    public int getPriority() {
        return 5;
    }

}
