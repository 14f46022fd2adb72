/*
 * Loads template files for Jinjava from the current theme's templates directory, which it finds
 * through a ContentService taken from the static application context. Jinjava calls getString with
 * the template name, and templateLoad reads that file line by line. A missing file prints a
 * message and yields an empty string rather than an exception. templateExists builds the same
 * directory path but appends .twig, so it takes names without the extension.
 */
package net.norvedor.cpress.template;

import com.hubspot.jinjava.interpret.JinjavaInterpreter;
import com.hubspot.jinjava.loader.LocationResolver;
import com.hubspot.jinjava.loader.ResourceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.norvedor.cpress.common.StringUtils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class TemplateLoader implements ResourceLocator, ApplicationContextAware {

    /**
     * Set by Spring when the bean is created; both static methods need it before use.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        TemplateLoader.applicationContext = applicationContext;
    }

    /**
     * 模板是否存在
     * @param template
     * @return
     */
    public static boolean templateExists(String template) {
        ContentService contentService = applicationContext.getBean(ContentService.class);
        final String theme = contentService.getCurrentTheme();
        final String file = contentService.getThemesPath() + theme + "/templates/" + template + ".twig";
        return new File(file).exists();
    }

    /**
     * 读取模板内容
     * @param template
     * @return
     */
    public static String templateLoad(String template) {
        ContentService contentService = applicationContext.getBean(ContentService.class);
        final String theme = contentService.getCurrentTheme();
        // Unlike templateExists, the name is used exactly as given, so callers include the
        // extension here.
        final String file = contentService.getThemesPath() + theme + "/templates/" + template;
        StringBuilder result = new StringBuilder();
        try {
            // Read as UTF-8, the charset ContentService.render configures.
            BufferedReader br = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
            String s = null;
            while ((s = br.readLine()) != null) {
                // The separator goes before each line, so the text starts with one and has none at
                // the end: lines a and b give a newline, a, a newline, b.
                result.append(System.lineSeparator() + s);
            }
            br.close();
        } catch (FileNotFoundException e) {
            System.out.println(StringUtils.consoleColor("Template not found: '"+template+"'", 31, 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a missing file or a read error, whatever was read so far is returned, possibly
        // empty.
        return result.toString();
    }

    @Override
    public String getString(String template, Charset charset, JinjavaInterpreter jinjavaInterpreter) throws IOException {
        // The charset argument is not used; reading is always UTF-8.
        return templateLoad(template);
    }

    @Override
    public Optional<LocationResolver> getLocationResolver() {
        return Optional.empty();
    }
}
