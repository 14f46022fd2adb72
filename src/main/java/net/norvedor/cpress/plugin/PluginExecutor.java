/*
 * Starts one plugin by name. It loads the class Starter from the package named after the plugin,
 * creates it with its no-arg constructor, and lets Spring autowire its fields. It then calls its
 * public no-arg start method. Any exception on the way is printed and swallowed, so callers never
 * see a failure.
 */
package net.norvedor.cpress.plugin;

import java.lang.reflect.Method;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class PluginExecutor {

    @Resource
    private PluginClassLoader pluginClassLoader;

    @Resource
    private ApplicationContext applicationContext;

    /**
     * 调用插件的 Starter 类的 start()
     * @param pluginName 插件名 === jar包名 === Starter类包名
     */
    public void executePlugin(String pluginName) {
        try {
            // For example, a plugin named blog resolves to blog.Starter.
            String pluginEntryName = pluginName + ".Starter";
            Class<?> pluginClass = pluginClassLoader.loadPluginClass(pluginEntryName);

            // 创建插件实例并为其注入 Spring 依赖
            Object plugin = pluginClass.newInstance();
            applicationContext.getAutowireCapableBeanFactory().autowireBean(plugin);

            // getMethod finds only a public start with no parameters, including an inherited one.
            Method run = pluginClass.getMethod("start");
            run.invoke(plugin);
        } catch (Exception e) {
            // 处理反射异常
            e.printStackTrace();
        }
    }
}
