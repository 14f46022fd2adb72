/*
 * Registers two Spring beans: a Db built on the container's DataSource and a captcha image
 * producer.
 */
package net.norvedor.cpress.config;

import com.google.code.kaptcha.impl.DefaultKaptcha;
import com.google.code.kaptcha.util.Config;

import java.util.Properties;

import javax.sql.DataSource;

import net.norvedor.sfdb.Db;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppConfig {

    /**
     * Db.use() 使用的数据源
     */
    @Bean
    public Db db(DataSource dataSource) {
        return new Db(dataSource);
    }

    /**
     * 图形验证码生成器, 使用 kaptcha 默认配置
     */
    @Bean
    public DefaultKaptcha captchaProducer() {
        DefaultKaptcha kaptcha = new DefaultKaptcha();
        // Adding keys to this Properties object is how individual kaptcha settings are overridden.
        kaptcha.setConfig(new Config(new Properties()));
        return kaptcha;
    }
}
