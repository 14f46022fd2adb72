/*
 * Serializable description of where a property's candidate values come from, with an optional
 * condition and an inline list of string maps.
 */
package net.norvedor.cpress.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 属性的候选数据来源: provider 为模型名或 dataList(使用 data)
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataSource implements Serializable {
    private String provider;
    private String condition;
    private List<Map<String, String>> data;
}
