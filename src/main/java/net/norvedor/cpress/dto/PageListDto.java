/*
 * Pairs one page of results with its pagination details; getFirst offers the first item without
 * being serialized to JSON.
 */
package net.norvedor.cpress.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.norvedor.sfdb.Pagination;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageListDto<T> {
    private Pagination pagination;
    private List<T> list;

    /**
     * 第一条数据, 列表为空时为null
     */
    @JsonIgnore
    public T getFirst() {
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
