package net.norvedor.sfdb;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * 数据库访问入口, 构造后通过 Db.use() 取得. 在 Spring 事务中使用同一连接.
 */
public class Db {
    private static Db instance;

    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedJdbcTemplate;

    public Db(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
        instance = this;
    }

    public static Db use() {
        return instance;
    }

    public int execute(SqlAndParameter sp) {
        return jdbcTemplate.update(sp.getSql(), params(sp));
    }

    public int insert(String table, Map<String, ?> data) {
        return execute(SqlBuilder.table(table).insert(data));
    }

    public int insert(Class<?> clazz, Map<String, ?> data) {
        return execute(SqlBuilder.table(clazz).insert(data));
    }

    public Long insertGetId(SqlAndParameter sp) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            PreparedStatement ps = connection.prepareStatement(sp.getSql(), Statement.RETURN_GENERATED_KEYS);
            new ArgumentPreparedStatementSetter(params(sp)).setValues(ps);
            return ps;
        }, keyHolder);
        return ((Number) keyHolder.getKeyList().get(0).values().iterator().next()).longValue();
    }

    /**
     * 表的全部列名
     */
    public List<String> getColumns(String table) {
        return jdbcTemplate.query("SELECT * FROM `" + table + "` LIMIT 1", rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            return columns;
        });
    }

    public List<Map<String, Object>> query(SqlAndParameter sp) {
        return jdbcTemplate.queryForList(sp.getSql(), params(sp));
    }

    public <T> List<T> query(SqlAndParameter sp, Class<T> clazz) {
        return jdbcTemplate.query(sp.getSql(), BeanPropertyRowMapper.newInstance(clazz), params(sp));
    }

    /**
     * 命名参数查询, 如 "id = :id"
     */
    public List<Map<String, Object>> query(String sql, Map<String, ?> params) {
        return namedJdbcTemplate.queryForList(sql, params);
    }

    public Map<String, Object> queryMap(SqlAndParameter sp) {
        List<Map<String, Object>> list = query(sp);
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> T queryObject(SqlAndParameter sp, Class<T> clazz) {
        List<T> list = query(sp, clazz);
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> T queryScalar(SqlAndParameter sp, Class<T> clazz) {
        List<T> list = jdbcTemplate.queryForList(sp.getSql(), clazz, params(sp));
        return list.isEmpty() ? null : list.get(0);
    }

    private static Object[] params(SqlAndParameter sp) {
        return sp.getParams() == null ? new Object[0] : sp.getParams().toArray();
    }
}
