/*
 * Finds every ModuleProtocol implementation registered for ServiceLoader, sorts them by priority,
 * and installs each one with the same ContextManager.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.core.mediator;

import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;
import atlas.dailyyoga.com.cn.analytics.sdk.core.mediator.protocol.ModuleProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * 模块管理：找到库中的模块（META-INF/services 中登记），按优先级安装。
 */
public class ModuleManager {
    private static final String TAG = "DataAnalyticsSDK.ModuleManager";
    private static final ModuleManager INSTANCE = new ModuleManager();

    public static ModuleManager getInstance() {
        return INSTANCE;
    }

    public void installService(ContextManager contextManager) {
        // All modules are collected into a list first, because sorting needs the full set before
        // any install runs.
        List<ModuleProtocol> modules = new ArrayList<>();
        for (ModuleProtocol module : ServiceLoader.load(ModuleProtocol.class, ModuleProtocol.class.getClassLoader())) {
            modules.add(module);
        }
        // Comparing b to a gives descending order, so priority 10 installs before priority 5;
        // equal priorities keep the loader's order because List.sort is stable.
        modules.sort((a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
        for (ModuleProtocol module : modules) {
            AnalyticsLog.i(TAG, "install module: " + module.getModuleName());
            // An exception from install propagates out of this loop, and the modules after it are
            // not installed.
            module.install(contextManager);
        }
    }
}
