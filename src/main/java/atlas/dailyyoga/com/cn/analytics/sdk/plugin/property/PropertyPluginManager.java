/*
 * Runs the property plugins listed in the SDK options against the SAPropertiesFetcher that
 * EventProcessor builds for each event, so each plugin edits the properties of the event being
 * assembled.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.plugin.property;

import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.ReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.TrackReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;
import atlas.dailyyoga.com.cn.analytics.sdk.plugin.property.beans.SAPropertiesFetcher;

import java.util.List;

/**
 * 属性插件管理：让每个已注册的插件为事件添加属性。
 */
public class PropertyPluginManager {
    private final List<SAPropertyPlugin> mPlugins;

    public PropertyPluginManager(ContextManager contextManager) {
        // Read once when the manager is built; a null list means events skip plugins entirely.
        mPlugins = contextManager.getInternalConfigs().saConfigOptions.getPropertyPlugins();
    }

    /** Runs the plugins in registration order; one that throws is reported and skipped. */
    public void propertiesHandler(SAPropertiesFetcher fetcher) {
        if (mPlugins == null) {
            return;
        }
        for (SAPropertyPlugin plugin : mPlugins) {
            try {
                // Changes a plugin made before throwing stay in the properties, and the next
                // plugin still runs.
                plugin.properties(fetcher);
            } catch (Exception e) {
                AnalyticsLog.printStackTrace(e);
                TrackReportError.getInstance().trackReportError(ReportError.DATA_PREP_FAILED,
                        "PropertyPluginManager: " + e.getMessage());
            }
        }
    }
}
