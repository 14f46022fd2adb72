/*
 * Base entity for models without their own class; its URL is computed on every call through
 * ContentService.
 */
package net.norvedor.cpress.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.norvedor.cpress.template.ContentService;

/**
 * 文档, 未单独定义实体类的模型的基类
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Document extends BaseEntity {

    public String getUrl() {
        return ContentService.buildUrl(this);
    }
}
