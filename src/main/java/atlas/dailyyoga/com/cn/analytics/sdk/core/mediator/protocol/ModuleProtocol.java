package atlas.dailyyoga.com.cn.analytics.sdk.core.mediator.protocol;

import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;

/**
 * SDK 功能模块：启动时由 ModuleManager 安装。
 */
public interface ModuleProtocol {
    String getModuleName();

    void install(ContextManager contextManager);

    /** Modules with a higher priority are installed first. */
    int getPriority();
}
