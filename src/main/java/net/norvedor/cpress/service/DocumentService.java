/*
 * Turns a model name and a loose parameter map into SQL over the model's table, and wraps each row
 * in a DynamicModel proxy. In find, plain keys become equality filters, then an optional where
 * clause, pagination, ordering and column choice are added to one SqlBuilder in that order.
 * parseFieldWhere rewrites #name and #relation.field references into real columns and adds the
 * joins they need. findByIdOrSlug and findById load single rows, and migrateAttr moves values from
 * the model's _attr side table into real columns.
 */
package net.norvedor.cpress.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.common.BusinessException;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.dto.PageListDto;
import net.norvedor.cpress.dto.Property;
import net.norvedor.cpress.entity.BaseEntity;
import net.norvedor.cpress.model.DynamicModel;
import net.norvedor.cpress.model.Model;
import net.norvedor.cpress.model.Relationship;
import net.norvedor.sfdb.Db;
import net.norvedor.sfdb.Pagination;
import net.norvedor.sfdb.SqlAndParameter;
import net.norvedor.sfdb.SqlBuilder;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DocumentService {

    /**
     * Whitelist for the final ORDER BY text: comma-separated items, each an identifier that may be
     * backtick-quoted and table-qualified, with an optional asc or desc. For example
     * `post`.create_time desc, id matches, while text with parentheses, quotes or other keywords
     * fails and find throws.
     */
    private static final Pattern ORDER_PATTERN = Pattern.compile(
            "`?\\w+`?(\\.`?\\w+`?)?(\\s+(asc|desc))?(\\s*,\\s*`?\\w+`?(\\.`?\\w+`?)?(\\s+(asc|desc))?)*",
            Pattern.CASE_INSENSITIVE);

    @Resource
    OptionService optionService;

    /**
     * 搜索文档
     * @param param  page,limit,order,where,field 及字段条件
     */
    public PageListDto<BaseEntity> find(String modelName, Map<String, Object> param) {
        Set<String> keys = param.keySet();
        Model model = optionService.getModel(modelName);
        List<String> fields = model.getFields();
        List<String> attrs = model.getAttrs();
        List<String> cols = model.getColumns();
        // Deleted rows are excluded, and so are rows of other models in a shared table; each
        // condition is added only when the table has that column.
        SqlBuilder sqlBuilder = SqlBuilder.table(model.getTable())
                .where(cols.contains("status"), "`"+model.getTable()+"`.status != ? ", "delete")
                .where(cols.contains("_model"), "`"+model.getTable()+"`._model = ?", modelName);
        // attrField is shared by every parseFieldWhere call of one find, so each attr or relation
        // join is added at most once, even when a name appears both as a plain key and in where.
        Map<String, String> attrField = new HashMap<>();
        // 基础字段
        for (String key : keys) {
            switch (key) {
                case "page", "limit", "order", "where", "field" -> {
                }
                default -> {
                    if (StringUtils.isEmpty(param.get(key))) {
                        continue;
                    }
                    // Main-table fields compare directly, with the key passed through
                    // toUnderlineCase to form the column name.
                    if (fields.contains(key)) {
                        // #field, 主表字段
                        sqlBuilder.where("`"+model.getTable()+"`." + StringUtils.toUnderlineCase(key) + " = ?",
                                param.get(key));
                    } else if (attrs.contains(key)) {
                        // #attr, 扩展属性字段
                        String whereSql = parseFieldWhere("#"+key+" = ?", sqlBuilder, attrField, model);
                        // parseFieldWhere rewrites #key to attr_key.`value` and joins that attr's
                        // row, so the parameter is compared with the stored attribute value.
                        sqlBuilder.where(whereSql, param.get(key));
                    } else {
                        String whereSql = parseFieldWhere("#"+key+" = ?", sqlBuilder, attrField, model);
                        sqlBuilder.where(whereSql, param.get(key));
                    }
                }
            }
        }
        // 高级查询
        List<?> where = (List<?>) param.get("where");
        if (where != null && where.size() > 0) {
            // The first element is the clause text, which may use #field, #attr and
            // #relation.field references; it is rewritten before the parameters are bound.
            String whereSql = parseFieldWhere(String.valueOf(where.get(0)), sqlBuilder, attrField, model);
            if (where.size() == 1) {
                sqlBuilder.where(whereSql);
            } else if (where.size() > 1) {
                List<?> subList = where.subList(1, where.size());
                // Parameters may be one nested list or the remaining elements, so ["#price > ? AND
                // #price < ?", [10, 20]] and ["#price > ? AND #price < ?", 10, 20] bind the same
                // two values.
                if (subList.get(0) instanceof List<?>) {
                    sqlBuilder.where(whereSql, ((List<?>) subList.get(0)).toArray());
                } else {
                    sqlBuilder.where(whereSql, subList.toArray());
                }
            }
        }
        // pagination
        int page = param.get("page") == null ? 1 : Integer.parseInt(String.valueOf(param.get("page")));
        // Defaults are page 1 and 20 rows; non-numeric values make parseInt throw
        // NumberFormatException.
        int limit = param.get("limit") == null ? 20 : Integer.parseInt(String.valueOf(param.get("limit")));
        Pagination pagination = new Pagination();
        pagination.setPage(page);
        pagination.setLimit(limit);
        // A page of -1 skips the count query, so the total stays unset.
        if (page != -1) {
            // The count is taken before order, fields and limit are applied, so it covers every
            // matching row, not just this page.
            pagination.setTotal(Db.use().queryScalar(sqlBuilder.count(), Integer.class));
        }
        // order
        if (param.get("order") != null) {
            String order = String.valueOf(param.get("order")).trim();
            // # marks are stripped and direction words lower-cased before toUnderlineCase, so the
            // pattern checks exactly the text later passed to orderBy.
            order = order.replaceAll("#", "");
            order = order.replaceAll("(?i)\\bdesc\\b", "desc");
            order = order.replaceAll("(?i)\\basc\\b", "asc");
            order = StringUtils.toUnderlineCase(order).trim();
            if (!ORDER_PATTERN.matcher(order).matches()) {
                throw new BusinessException("order error");
            }
            sqlBuilder.orderBy(order);
        } else {
            sqlBuilder.orderBy("`"+model.getTable()+"`.id DESC");
        }
        // fields
        String field = (String) param.get("field");
        // Names not in the model's fields are dropped without error; id, and _model when the table
        // has it, are always added so every returned row carries them.
        if (field != null) {
            List<String> useFields = new ArrayList<>();
            List<String> modelFields = model.getFields();
            String[] split = field.split(",");
            for (String s : split) {
                if (modelFields.contains(s)) {
                    useFields.add("`"+model.getTable()+"`." + StringUtils.toUnderlineCase(s));
                }
            }
            useFields.add("`"+model.getTable()+"`.id");
            if (cols.contains("_model")) {
                useFields.add("`"+model.getTable()+"`._model");
            }
            sqlBuilder.field(useFields);
        } else {
            sqlBuilder.field("`"+model.getTable()+"`.*");
        }
        // List
        if (limit > 0) {
            sqlBuilder.limit(pagination);
        }
        SqlAndParameter sp = sqlBuilder.findAll();
        Class<BaseEntity> modelClass = model.getModelClass();
        List<BaseEntity> list = Db.use().query(sp, modelClass);
        List<BaseEntity> result = new LinkedList<>();
        for (BaseEntity item : list) {
            // Tables without a _model column don't store the model name, so it is set from the
            // model before wrapping.
            if (!model.getColumns().contains("_model")) {
                item.set_model(model.getName());
            }
            result.add(new DynamicModel(item, model).getProxy());
        }
        return new PageListDto<>(pagination, result);
    }

    // 解析文档字段
    private String parseFieldWhere(String where, SqlBuilder sqlBuilder, Map<String, String> attrField,
                                   Model model) {
        // Rewrites # references in two passes: #name.field first, then #name, because the second
        // pattern would also match the first part of #name.field. \B means # counts only when it
        // does not follow a letter, digit or underscore, and each replaceFirst rewrites the
        // leftmost reference still left in the string.
        String table = model.getTable();
        // 匹配 # 关联字段
        Pattern p1 = Pattern.compile("\\B#(\\w+)\\.(\\w+)");
        Matcher m1 = p1.matcher(where);
        while (m1.find()) {
            String relationName = m1.group(1); // 文档关联字段
            String relationField = m1.group(2); // 关联表字段
            Property property = model.getRelationProperty(relationName);
            if (property != null) {
                Relationship relationship = property.getRelationship();
                // For a belongsTo property category whose related table is term, #category.title
                // becomes `term_category`.`title`. term is joined as term_category on
                // term_category.id = #categoryId, which this method resolves itself, whether
                // categoryId is a column or an attr.
                if (relationship.getType().equals("belongsTo")) {
                    Model modelRelation =
                            AppContext.getBean(OptionService.class).getModel(property.getRelationship().getModel());
                    String joinTable = modelRelation.getTable();
                    String as = joinTable + "_" + property.getName();
                    // The alias is recorded before the recursive call, so the join cannot be added
                    // twice.
                    if (!attrField.containsKey(as)) {
                        attrField.put(as, as);
                        String f = parseFieldWhere("#" + property.getName() + "Id", sqlBuilder,
                                attrField, model);
                        sqlBuilder.join("`" + joinTable + "` AS " + as, as + ".id = " + f);
                    }
                    where = where.replaceFirst("\\B#(\\w+)\\.(\\w+)",
                            "`" + as + "`.`" + StringUtils.toUnderlineCase(relationField) + "`");
                } else if (relationship.getType().equals("belongsToMany")) {
                    // belongsToMany goes through the link table named by relationTable: the link
                    // table is joined on its <table>_id against this row's id, then the related
                    // table on its id against the link table's <relatedTable>_id.
                    Model modelRelation =
                            AppContext.getBean(OptionService.class).getModel(property.getRelationship().getModel());
                    String joinTable = modelRelation.getTable();
                    String as = joinTable + "_" + property.getName();
                    if (!attrField.containsKey(as)) {
                        attrField.put(as, as);
                        String relationTable = relationship.relationTable(model);
                        String relationAs = relationTable + "_" + property.getName();
                        sqlBuilder.join("`" + relationTable + "` AS " + relationAs,
                                relationAs + "." + model.getTable() + "_id = `" + model.getTable() + "`.id");
                        sqlBuilder.join("`" + joinTable + "` AS " + as,
                                as + ".id = " + relationAs + "." + modelRelation.getTable() + "_id");
                    }
                    where = where.replaceFirst("\\B#(\\w+)\\.(\\w+)",
                            "`" + as + "`.`" + StringUtils.toUnderlineCase(relationField) + "`");
                }
            }
        }
        // 匹配单独 # 字段
        Pattern p = Pattern.compile("\\B#(\\w+)");
        Matcher m = p.matcher(where);
        while (m.find()) {
            String fieldName = m.group(1);
            // Each attr lives in <table>_attr rows keyed by fk and name and gets its own alias
            // attr_<name>. So #color = ? on table post joins post_attr as attr_color and becomes
            // attr_color.`value` = ?. Any other name becomes a quoted main-table column.
            if (model.getAttrs().contains(fieldName)) { // 扩展属性字段
                if (!attrField.containsKey(fieldName)) {
                    String asTable = "attr_" + fieldName;
                    attrField.put(fieldName, asTable);
                    sqlBuilder.join(table + "_attr as " + asTable,
                            asTable + ".fk = " + table + ".id AND " + asTable + ".name = ?",
                            StringUtils.toUnderlineCase(fieldName));
                }
                // 替换where
                where = where.replaceFirst("\\B#(\\w+)", attrField.get(fieldName) + ".`value`");
            } else {
                where = where.replaceFirst("\\B#(\\w+)",
                        "`" + table + "`.`" + StringUtils.toUnderlineCase(fieldName) + "`");
            }
        }
        return where;
    }

    /**
     * Loads a row, limited to status normal when the table has a status column: all-digit input
     * tries id and then slug, other input goes straight to the slug query. The proxy is cast
     * unchecked to T.
     */
    public <T> T findByIdOrSlug(String idOrSlug, String modelName) {
        Model model = optionService.getModel(modelName);
        List<String> cols = model.getColumns();
        SqlBuilder sqlBuilder = SqlBuilder.table(model.getTable())
                .where(cols.contains("status"), "status = ?", "normal")
                .where(cols.contains("_model"), "_model = ?", modelName)
                .where("id = ?", idOrSlug);
        // 只有纯数字才按id查找, 否则MySQL会把 "12-abc" 转成 12 去比较
        BaseEntity document = idOrSlug.matches("\\d+")
                ? Db.use().queryObject(sqlBuilder.findOne(), model.getModelClass()) : null;
        if (document != null) {
            if (!model.getColumns().contains("_model")) {
                document.set_model(model.getName());
            }
            return (T) new DynamicModel(document, model).getProxy();
        } else {
            document = Db.use().queryObject(SqlBuilder.table(model.getTable())
                    .where(cols.contains("status"), "status = ?", "normal")
                    .where(cols.contains("_model"), "_model = ?", modelName)
                    .where("slug = ?", idOrSlug).findOne(), model.getModelClass());
            if (document == null) {
                return null;
            }
            if (!model.getColumns().contains("_model")) {
                document.set_model(model.getName());
            }
            return (T) new DynamicModel(document, model).getProxy();
        }
    }

    /**
     * Unlike findByIdOrSlug, takes a Model directly and accepts any status except delete; returns
     * null when no row matches.
     */
    public <T> T findById(long id, Model model) {
        SqlAndParameter sp = SqlBuilder.table(model.getTable())
                .where(model.getColumns().contains("status"), "status != ?", "delete")
                .where(model.getColumns().contains("_model"), "_model =? ", model.getName())
                .where("id = ?", id)
                .findOne();
        BaseEntity obj = Db.use().queryObject(sp, model.getModelClass());
        if (obj == null) {
            return null;
        }
        if (!model.getColumns().contains("_model")) {
            obj.set_model(model.getName());
        }
        return (T) new DynamicModel(obj, model).getProxy();
    }

    /**
     * One transaction, so a failure on any row rolls back every earlier update and delete. field
     * is passed through toUnderlineCase, then split on commas, and every name must already be a
     * column, or nothing is touched.
     */
    @Transactional(rollbackFor = Exception.class)
    public long migrateAttr(String modelName, String field) {
        List<String> fields = Arrays.asList(StringUtils.toUnderlineCase(field).split(","));
        Model model = optionService.getModel(modelName);
        List<String> cols = model.getColumns();
        if (!cols.containsAll(fields)) {
            throw new BusinessException("请先在模型表中添加对应字段:" + field);
        }
        String primaryTable = model.getTable();
        long count = 0;
        // Walks rows one at a time, each time asking for the first id greater than the last one
        // seen, starting after 0, and stops when no row is left.
        Object id = 0;
        while (true) {
            SqlBuilder sqlBuilder = SqlBuilder.table(primaryTable).orderBy("id")
                    .where(cols.contains("_model"), "`"+model.getTable()+"`._model = ?", modelName)
                    .where("id > ?", id).limit(1L);
            Map<String, Object> map = Db.use().queryMap(sqlBuilder.findOne());
            if (map == null) {
                System.out.println("已处理 " + count);
                break;
            }
            id = map.get("id");
            count++;
            // Only attr rows whose name is in fields are read, and those names were checked to be
            // columns, so the name-to-value map can be used as the update.
            List<Map<String, Object>> attrList = Db.use().query(SqlBuilder.table(primaryTable + "_attr")
                    .where("fk = ?", id)
                    .whereIn("name", new Object[] { fields })
                    .findAll());
            Map<String, Object> values = new HashMap<>();
            for (Map<String, Object> attr : attrList) {
                values.put(String.valueOf(attr.get("name")), attr.get("value"));
            }
            if (values.size() > 0) {
                Db.use().execute(SqlBuilder.table(primaryTable)
                        .where("id = ?", id)
                        .where(cols.contains("_model"), "`"+model.getTable()+"`._model = ?", modelName)
                        .update(values));
            }
            // The attr rows are deleted even when no values were copied, so a second run finds
            // nothing left for these names.
            Db.use().execute(SqlBuilder.table(primaryTable + "_attr")
                    .where("fk = ?", id)
                    .whereIn("name", new Object[] { fields })
                    .delete());
            if (count % 100 == 0) {
                System.out.println("已处理 " + count);
            }
        }
        return count;
    }

}
