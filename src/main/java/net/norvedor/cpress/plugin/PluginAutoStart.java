/*
 * After Spring Boot finishes starting, passes each plugin name held by the class loader to the
 * executor, one at a time and in list order.
 */
package net.norvedor.cpress.plugin;

import javax.annotation.Resource;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 执行所有插件 start()
 */
@Component
public class PluginAutoStart implements ApplicationRunner {

    @Resource
    PluginExecutor pluginExecutor;
    @Resource
    PluginClassLoader pluginClassLoader;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // executePlugin catches and prints its own failures, so one broken plugin does not stop
        // the rest from starting.
        for (String pluginName : pluginClassLoader.getPlugins()) {
            pluginExecutor.executePlugin(pluginName);
        }
    }
}
