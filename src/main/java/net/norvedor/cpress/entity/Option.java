/*
 * One name-value settings row with its numeric id.
 */
package net.norvedor.cpress.entity;

import lombok.Data;

/**
 * 系统设置, 表 option
 */
@Data
public class Option {
    private Long id;
    private String name;
    private String value;
}
