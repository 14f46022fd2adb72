/*
 * Adds the interceptor without path patterns and maps two URL prefixes to folders on disk taken
 * from configuration.
 */
package net.norvedor.cpress.config;

import java.io.File;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * Registers CPressInterceptor for every request and serves the themes and upload folders.
 */
@Configuration
public class WebMvcConfig extends WebMvcConfigurerAdapter {
    @Resource
    CPressInterceptor cPressInterceptor;

    @Value("${app.themes.path}")
    private String themesPath;

    @Value("${app.upload.path}")
    private String uploadPath;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(cPressInterceptor);
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/themes/**").addResourceLocations(location(themesPath));
        registry.addResourceHandler("/uploads/**").addResourceLocations(location(uploadPath));
    }

    /**
     * Builds a "file:" location from the absolute, normalized path with a trailing slash, so the
     * folder is resolved as a directory. For example, "./uploads" run from /srv gives
     * "file:/srv/uploads/".
     */
    private static String location(String path) {
        return "file:" + new File(path).getAbsoluteFile().toPath().normalize() + "/";
    }
}
