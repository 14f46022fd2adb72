package net.norvedor.sfdb;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一条 SQL 及其按 ? 顺序排列的参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAndParameter {
    private String sql;

    @Builder.Default
    private List<Object> params = new ArrayList<>();
}
