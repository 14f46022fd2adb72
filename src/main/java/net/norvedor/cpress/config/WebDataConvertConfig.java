/*
 * Declares an empty WebMvcConfigurationSupport subclass that adds no settings of its own.
 */
package net.norvedor.cpress.config;

import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

public class WebDataConvertConfig extends WebMvcConfigurationSupport {
}
