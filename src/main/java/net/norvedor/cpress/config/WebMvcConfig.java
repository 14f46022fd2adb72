package net.norvedor.cpress.config;

import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * Empty subclass that adds no MVC configuration of its own.
 */
public class WebMvcConfig extends WebMvcConfigurerAdapter {
}
