/*
 * Serializable definition of one model property: display and validation settings, the data type
 * used to convert text values, how the value is filled in, an optional source of candidate values
 * and an optional relationship to another model.
 */
package net.norvedor.cpress.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.norvedor.cpress.entity.DataSource;
import net.norvedor.cpress.model.Relationship;

/**
 * 模型属性定义
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Property implements Serializable {
    private String name;
    private String label;
    private String spec;
    private String type;
    private String layout;
    private String status;
    private String rule;
    private Integer sort;
    /**
     * String(默认), Long, Integer, Double, Decimal, Date
     */
    private String dataType;
    private String defaultValue;
    /**
     * biz: 由业务写入, uid: 取当前登录用户Id
     */
    private String acquisition;
    private DataSource dataSource;
    private Relationship relationship;
}
