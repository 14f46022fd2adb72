/*
 * Defines the plugin class loader bean. It scans ./plugins/, resolved against the working
 * directory, for subfolders holding a JAR named after the folder, and keeps each JAR that has a
 * manifest. findPluginPaths fills the returned path list and the caller's names list together, one
 * entry each per accepted JAR, so the two stay aligned. The loader is built over those file URLs
 * with this class's loader as parent, and the names are then added to it.
 */
package net.norvedor.cpress.plugin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PluginConfig {

    /**
     * 获取全部一级子文件夹里的 子文件夹名字.jar
     */
    @Bean
    public PluginClassLoader pluginClassLoader() throws MalformedURLException {
        List<String> names = new ArrayList<>();
        // names is filled as a side effect, in the same order as the returned paths.
        List<String> pluginPaths = findPluginPaths("./plugins/", names);
        URL[] urls = new URL[pluginPaths.size()];
        for (int i = 0; i < pluginPaths.size(); i++) {
            // Converts each absolute path into a file: URL as URLClassLoader expects.
            urls[i] = new File(pluginPaths.get(i)).toURI().toURL();
        }

        PluginClassLoader pluginClassLoader = new PluginClassLoader(urls, getClass().getClassLoader());
        pluginClassLoader.add(names);
        return pluginClassLoader;
    }

    public List<String> findPluginPaths(String directory, List<String> names) {
        List<String> pluginPaths = new ArrayList<>();
        File pluginsDir = new File(directory);
        if (pluginsDir.exists() && pluginsDir.isDirectory()) {
            // listFiles returns null on an I/O error, which yields an empty result. Its order is
            // not specified, so the plugin start order is not fixed.
            File[] subDirectories = pluginsDir.listFiles(File::isDirectory);
            if (subDirectories == null) {
                return pluginPaths;
            }

            for (File subDir : subDirectories) {
                // For example, plugins/blog/blog.jar qualifies, while plugins/blog/other.jar is
                // ignored.
                File pluginFile = new File(subDir, subDir.getName() + ".jar");
                if (pluginFile.exists() && pluginFile.isFile()) {
                    try (JarFile jarFile = new JarFile(pluginFile)) {
                        Manifest manifest = jarFile.getManifest();
                        // 如果 JAR 文件的 Manifest 不为空，表示这个 JAR 文件是一个合法的插件
                        if (manifest != null) {
                            pluginPaths.add(pluginFile.getAbsolutePath());
                            names.add(subDir.getName());
                        }
                    } catch (IOException e) {
                        // A JAR that cannot be opened is printed and skipped, and the scan goes on
                        // to the next folder.
                        e.printStackTrace();
                    }
                }
            }
        }
        return pluginPaths;
    }
}
