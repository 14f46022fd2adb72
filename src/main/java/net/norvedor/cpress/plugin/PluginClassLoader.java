/*
 * Loads classes from plugin JAR URLs and also keeps a list of discovered plugin names. The names
 * are stored apart from the URLs, so the caller must keep the two consistent.
 */
package net.norvedor.cpress.plugin;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class PluginClassLoader extends URLClassLoader {
    // 已发现的插件名
    private final List<String> plugins = new ArrayList<>();

    public void add(List<String> names) {
        plugins.addAll(names);
    }

    public void add(String name) {
        plugins.add(name);
    }

    public List<String> getPlugins() {
        // Returns the live list, so later add calls are visible to holders of it.
        return plugins;
    }

    // 构造函数接受插件的 JAR 文件列表和父类加载器
    public PluginClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * 按类名加载插件中的类（先委托父加载器）
     * @param className className
     * @return 加载到的class
     * @throws ClassNotFoundException CNF
     */
    public Class<?> loadPluginClass(String className) throws ClassNotFoundException {
        // Uses normal parent-first delegation, so a class with the same name on the parent loader
        // wins over one inside a plugin JAR.
        return super.loadClass(className);
    }
}
