package atlas.dailyyoga.com.cn.analytics.sdk.internal.beans;

import android.content.Context;

import atlas.dailyyoga.com.cn.analytics.sdk.SAConfigOptions;

/**
 * SDK 内部配置：启动时的 context 与配置项。
 */
public class InternalConfigOptions {
    /** The context the SDK was started with, until the modules are installed; then the application context. */
    public Context context;
    public SAConfigOptions saConfigOptions;
}
