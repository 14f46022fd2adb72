/*
 * Reads a Groovy script from disk and runs it: the source is compiled by a fresh class loader, the
 * class is instantiated and the result of its run() is returned.
 */
package net.norvedor.cpress.groovy;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GroovyUtils {

    /**
     * 读取脚本文件内容(UTF-8)
     */
    public static String getGroovyScript(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 编译脚本文件中实现 CallAnalysis 的类并执行其 run()
     */
    public static Object execute(String file) throws IllegalAccessException, InstantiationException {
        // The loader is parented to this class's loader so the script can resolve application
        // types such as CallAnalysis, and it is closed when the block exits; IO failures are
        // rethrown unchecked.
        try (GroovyClassLoader loader = new GroovyClassLoader(GroovyUtils.class.getClassLoader())) {
            Class<?> clazz = loader.parseClass(getGroovyScript(file));
            return ((CallAnalysis) clazz.newInstance()).run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
