package atlas.dailyyoga.com.cn.analytics.sdk.plugin.property;

import atlas.dailyyoga.com.cn.analytics.sdk.plugin.property.beans.SAPropertiesFetcher;

/**
 * 属性插件：App 实现它并通过 SAConfigOptions.registerPropertyPlugin 注册，为每个事件添加属性。
 */
public abstract class SAPropertyPlugin {

    /**
     * Adds or changes the event's properties through fetcher.getProperties().
     */
    public abstract void properties(SAPropertiesFetcher fetcher);
}
