package net.norvedor.sfdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import cn.hutool.core.util.StrUtil;

/**
 * 单表 SQL 构造器: 条件以 ? 占位, 参数按出现顺序收集
 */
public class SqlBuilder {
    private final String table;
    private String fields = "*";
    private final List<String> joins = new ArrayList<>();
    private final List<Object> joinParams = new ArrayList<>();
    private final List<String> wheres = new ArrayList<>();
    private final List<Object> whereParams = new ArrayList<>();
    private String order;
    private String limit;

    private SqlBuilder(String table) {
        this.table = table.startsWith("`") ? table : "`" + table + "`";
    }

    public static SqlBuilder table(String table) {
        return new SqlBuilder(table);
    }

    /**
     * 类名即表名, 如 Option -> option
     */
    public static SqlBuilder table(Class<?> clazz) {
        return new SqlBuilder(tableName(clazz));
    }

    static String tableName(Class<?> clazz) {
        return StrUtil.toUnderlineCase(StrUtil.lowerFirst(clazz.getSimpleName()));
    }

    public SqlBuilder field(String field) {
        this.fields = field;
        return this;
    }

    public SqlBuilder field(List<String> fields) {
        return field(String.join(", ", fields));
    }

    public SqlBuilder join(String table, String on, Object... params) {
        joins.add(" LEFT JOIN " + table + " ON " + on);
        joinParams.addAll(Arrays.asList(params));
        return this;
    }

    /**
     * 空条件被忽略
     */
    public SqlBuilder where(String where, Object... params) {
        if (StrUtil.isBlank(where)) {
            return this;
        }
        wheres.add("(" + where + ")");
        whereParams.addAll(Arrays.asList(params));
        return this;
    }

    public SqlBuilder where(boolean condition, String where, Object... params) {
        return condition ? where(where, params) : this;
    }

    public <T> SqlBuilder where(SFunction<T, ?> column, String op, Object value) {
        return where("`" + column.columnName() + "` " + op + " ?", value);
    }

    /**
     * 集合类型的值会被展开, 空列表不匹配任何行
     */
    public SqlBuilder whereIn(String column, Object[] values) {
        List<Object> list = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Collection) {
                list.addAll((Collection<?>) value);
            } else {
                list.add(value);
            }
        }
        if (list.isEmpty()) {
            return where("1 = 0");
        }
        return where("`" + column + "` IN (" + StrUtil.repeatAndJoin("?", list.size(), ", ") + ")", list.toArray());
    }

    public SqlBuilder orderBy(String order) {
        this.order = order;
        return this;
    }

    public <T> SqlBuilder orderBy(SFunction<T, ?> column, boolean asc) {
        return orderBy("`" + column.columnName() + "` " + (asc ? "ASC" : "DESC"));
    }

    public SqlBuilder limit(Long limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public SqlBuilder limit(Pagination pagination) {
        this.limit = pagination.getLimit() + " OFFSET " + (long) Math.max(0, pagination.getPage() - 1) * pagination.getLimit();
        return this;
    }

    public SqlAndParameter findOne() {
        if (limit == null) {
            limit = "1";
        }
        return findAll();
    }

    public SqlAndParameter findAll() {
        StringBuilder sql = new StringBuilder("SELECT " + fields + " FROM " + table);
        joins.forEach(sql::append);
        sql.append(whereSql());
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return build(sql.toString(), joinParams, whereParams);
    }

    public SqlAndParameter count() {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM " + table);
        joins.forEach(sql::append);
        sql.append(whereSql());
        return build(sql.toString(), joinParams, whereParams);
    }

    public SqlAndParameter insert(Map<String, ?> data) {
        List<String> columns = new ArrayList<>();
        for (String key : data.keySet()) {
            columns.add("`" + key + "`");
        }
        String sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + StrUtil.repeatAndJoin("?", columns.size(), ", ") + ")";
        return build(sql, new ArrayList<>(data.values()));
    }

    public SqlAndParameter update(Map<String, ?> data) {
        List<String> sets = new ArrayList<>();
        for (String key : data.keySet()) {
            sets.add("`" + key + "` = ?");
        }
        return build("UPDATE " + table + " SET " + String.join(", ", sets) + whereSql(),
                new ArrayList<>(data.values()), whereParams);
    }

    public SqlAndParameter delete() {
        return build("DELETE FROM " + table + whereSql(), whereParams);
    }

    private String whereSql() {
        return wheres.isEmpty() ? "" : " WHERE " + String.join(" AND ", wheres);
    }

    @SafeVarargs
    private static SqlAndParameter build(String sql, List<Object>... paramLists) {
        List<Object> params = new ArrayList<>();
        for (List<Object> list : paramLists) {
            params.addAll(list);
        }
        return SqlAndParameter.builder().sql(sql).params(params).build();
    }
}
