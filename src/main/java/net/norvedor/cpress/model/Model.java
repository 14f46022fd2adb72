/*
 * Describes one content model and carries out its persistence. The property list decides which
 * values live in the model's own table and which in the table_attr side table, and a Groovy
 * subclass of the base entity is generated to hold them. loadFromRequest builds entities from
 * request parameters via convertAttr; insert, update, delete and loadAttr write and read rows
 * through Db. Relationship data is saved after the main row because link rows and children need
 * its id. Column, field and attribute lists are computed lazily per instance, while generated
 * classes are shared process-wide.
 */
package net.norvedor.cpress.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cn.hutool.core.date.DateUtil;

import groovy.lang.GroovyClassLoader;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.tools.GroovyClass;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;
import lombok.SneakyThrows;

import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.common.Action;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.dto.Property;
import net.norvedor.cpress.entity.BaseEntity;
import net.norvedor.cpress.entity.Document;
import net.norvedor.cpress.service.OptionService;
import net.norvedor.sfdb.Db;
import net.norvedor.sfdb.Entity;
import net.norvedor.sfdb.SqlBuilder;

/**
 * 内容模型: 以JSON保存在 option 表的 model.名称 中.
 * 属性对应表中的列时为字段, 否则保存在 表名_attr(fk, name, value) 中.
 */
@Data
public class Model implements Serializable {
    /**
     * 按模型定义生成的实体类, 定义不变时复用
     */
    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();
    /**
     * Suffix counter that gives each generated class a new name, e.g. ArticleModel1 then
     * ArticleModel2 when the article definition changes.
     */
    private static final AtomicInteger CLASS_COUNT = new AtomicInteger();

    private String name;
    private String table;
    private String title;
    private List<Action> actions;
    /**
     * Starts empty so a definition without props yields empty field and attribute lists.
     */
    private List<Property> props = new ArrayList<>();
    private List<Entity> manageList;
    private List<Entity> manageSearch;
    private List<String> query;

    /**
     * Lazily filled caches; transient and JsonIgnore keep them out of serialization, so a freshly
     * loaded model recomputes them on first use.
     */
    @JsonIgnore
    private transient List<String> columns;
    @JsonIgnore
    private transient List<String> fields;
    @JsonIgnore
    private transient List<String> attrs;
    @JsonIgnore
    private transient Class<?> modelClass;

    /**
     * Resolves a model by name through the OptionService bean, which is how relationship code
     * finds related models.
     */
    public static Model create(String name) {
        return AppContext.getBean(OptionService.class).getModel(name);
    }

    /**
     * 模型表的列名
     */
    @JsonIgnore
    public List<String> getColumns() {
        // Read from the database once per instance; schema changes made later are not seen by this
        // object.
        if (columns == null) {
            columns = Db.use().getColumns(table);
        }
        return columns;
    }

    /**
     * 保存在模型表中的属性
     */
    @JsonIgnore
    public List<String> getFields() {
        if (fields == null) {
            fields = plainProps(true);
        }
        return fields;
    }

    /**
     * 保存在附加属性表中的属性
     */
    @JsonIgnore
    public List<String> getAttrs() {
        if (attrs == null) {
            attrs = plainProps(false);
        }
        return attrs;
    }

    /**
     * Relationship properties are in neither list; a plain property is a field when its
     * underscore-cased name is a column, e.g. categoryId matches category_id, otherwise it is an
     * attribute.
     */
    private List<String> plainProps(boolean inTable) {
        return props.stream()
                .filter(p -> p.getRelationship() == null
                        && getColumns().contains(StringUtils.toUnderlineCase(p.getName())) == inTable)
                .map(Property::getName)
                .collect(Collectors.toList());
    }

    /**
     * Linear scan by exact name; returns null when absent, and the first match wins on duplicate
     * names.
     */
    public Property getPropertyByName(String name) {
        for (Property property : props) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public Property getRelationProperty(String name) {
        Property property = getPropertyByName(name);
        return property != null && property.getRelationship() != null ? property : null;
    }

    public boolean isProperty(String name) {
        return getPropertyByName(name) != null;
    }

    /**
     * True only for plain properties backed by a table column, not for relationships or
     * attributes.
     */
    public boolean isNativeProperty(String name) {
        return getFields().contains(name);
    }

    /**
     * 实体类: 继承 app.package 中与模型同名的实体类(如 Article), 没有时继承 Document, 并为每个属性生成 groovy 属性
     */
    @JsonIgnore
    @SuppressWarnings("unchecked")
    public <T> Class<T> getModelClass() {
        // The key covers name, table and the JSON of every property, so changing any of these
        // builds a new class while identical definitions share one.
        if (modelClass == null) {
            String key = name + ":" + table + ":" + StringUtils.jsonEncode(props);
            // computeIfAbsent builds once per key even with concurrent callers.
            modelClass = CLASSES.computeIfAbsent(key, k -> buildModelClass());
        }
        return (Class<T>) modelClass;
    }

    private Class<?> buildModelClass() {
        String appPackage = AppContext.getInstance().getAppPackage();
        Class<?> base = Document.class;
        try {
            // Looks for a class named after the model in the entity subpackage of the app package,
            // e.g. model article in package p gives p.entity.Article; it becomes the base only if
            // it extends BaseEntity and is concrete.
            Class<?> found = Class.forName(appPackage + ".entity." + StringUtils.ucfirst(name), true, Model.class.getClassLoader());
            if (BaseEntity.class.isAssignableFrom(found) && !Modifier.isAbstract(found.getModifiers())) {
                base = found;
            }
        } catch (ClassNotFoundException ignored) {
        }
        String className = StringUtils.ucfirst(name) + "Model" + CLASS_COUNT.incrementAndGet();
        // The class is declared in BaseEntity's package because defineClass through the lookup
        // below only accepts classes of the lookup's own package.
        StringBuilder source = new StringBuilder("package " + BaseEntity.class.getPackage().getName() + "\n");
        source.append("class ").append(className).append(" extends ").append(base.getName()).append(" {\n");
        // Declares a Groovy property only when the base has no public setter of that name, e.g. a
        // base with setTitle means property title is not redeclared.
        for (Property property : props) {
            String setter = "set" + StringUtils.ucfirst(property.getName());
            boolean exists = false;
            for (java.lang.reflect.Method method : base.getMethods()) {
                exists |= method.getName().equals(setter);
            }
            if (!exists) {
                // Emits a line such as "    Long categoryId", with the type chosen by
                // propertyType.
                source.append("    ").append(propertyType(property)).append(' ').append(property.getName()).append('\n');
            }
        }
        source.append("}\n");
        // 定义在实体类所在的类加载器和包中, cglib 代理才能在同一个类加载器中生成
        CompilationUnit unit = new CompilationUnit(new CompilerConfiguration(), null,
                new GroovyClassLoader(Model.class.getClassLoader()));
        // Compiling up to class generation produces bytecode without loading it; get(0) below is
        // taken as the single declared class.
        unit.addSource(className + ".groovy", source.toString());
        unit.compile(Phases.CLASS_GENERATION);
        try {
            // Access failures from the lookup are rethrown as IllegalStateException, which callers
            // of getModelClass see unchecked.
            return MethodHandles.privateLookupIn(BaseEntity.class, MethodHandles.lookup())
                    .defineClass(((GroovyClass) unit.getClasses().get(0)).getBytes());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * belongsTo maps to Object, other relationships to List, a missing dataType to String, Decimal
     * to BigDecimal, and any other data type is used as the Groovy type name, e.g. Long or Date.
     */
    private static String propertyType(Property property) {
        if (property.getRelationship() != null) {
            return "belongsTo".equals(property.getRelationship().getType()) ? "Object" : "List";
        }
        if (property.getDataType() == null) {
            return "String";
        }
        return "Decimal".equals(property.getDataType()) ? "BigDecimal" : property.getDataType();
    }

    @SneakyThrows
    public Object createEntity() {
        // Instantiates through the no-argument constructor and tags the entity with the model
        // name; reflective failures are rethrown unchecked by SneakyThrows.
        BaseEntity entity = (BaseEntity) getModelClass().getDeclaredConstructor().newInstance();
        entity.set_model(name);
        return entity;
    }

    /**
     * 把文本值转为属性定义的类型, 非字符串类型的空值为null
     */
    public Object convertAttr(String name, Object value) {
        Property property = getPropertyByName(name);
        // Without a value, a matching property or a dataType the result is the plain text, or null
        // for a null value.
        if (value == null || property == null || property.getDataType() == null) {
            return value == null ? null : value.toString();
        }
        String text = value.toString().trim();
        // Blank text keeps its untrimmed form for String type; other types get null, e.g. " " for
        // a Long property returns null.
        if (text.isEmpty()) {
            return "String".equals(property.getDataType()) ? value.toString() : null;
        }
        switch (property.getDataType()) {
            case "Long":
                // Parsing failures throw NumberFormatException to the caller; e.g. "12" becomes
                // 12L.
                return Long.valueOf(text);
            case "Integer":
                return Integer.valueOf(text);
            case "Double":
                return Double.valueOf(text);
            case "Decimal":
                return new BigDecimal(text);
            case "Date":
                if (value instanceof Date) {
                    return value;
                }
                // All-digit text is read as epoch milliseconds, e.g. "0" gives the epoch start;
                // anything else is parsed by Hutool DateUtil.
                return text.matches("\\d+") ? new Date(Long.parseLong(text)) : new Date(DateUtil.parse(text).getTime());
            default:
                return value.toString();
        }
    }

    /**
     * 请求参数中的多个值, 支持 name 与 name[] 两种写法
     */
    public List<String> getListFromArray(HttpServletRequest request, String name) {
        List<String> list = new ArrayList<>();
        // Reads the plain key first and then the bracketed one, concatenating their values in that
        // order; blank values are dropped and the rest trimmed.
        for (String key : new String[]{name, name + "[]"}) {
            String[] values = request.getParameterValues(key);
            if (values == null) {
                continue;
            }
            for (String value : values) {
                if (StringUtils.hasText(value)) {
                    list.add(value.trim());
                }
            }
        }
        return list;
    }

    /**
     * 从请求参数创建实体: 属性名为参数名, belongsToMany 取 "属性名.id", hasMany 取 "属性名.子属性名"
     */
    public Object loadFromRequest(HttpServletRequest request) {
        BaseEntity entity = (BaseEntity) createEntity();
        for (Property property : props) {
            String propName = property.getName();
            Relationship relationship = property.getRelationship();
            if (relationship == null) {
                String value = request.getParameter(propName);
                // Properties with an acquisition setting are skipped here, uid ones being filled
                // in by insert; a missing parameter leaves the attribute unset.
                if (value != null && property.getAcquisition() == null) {
                    entity.setAttr(propName, convertAttr(propName, value));
                }
            } else if ("belongsToMany".equals(relationship.getType())) {
                List<String> ids = getListFromArray(request, propName + ".id");
                if (!ids.isEmpty()) {
                    // Ids are parsed as Long, so a non-numeric id throws NumberFormatException.
                    entity.setAttr(propName, ids.stream().map(Long::valueOf).collect(Collectors.toList()));
                }
            } else if ("hasMany".equals(relationship.getType())) {
                Model relationModel = create(relationship.getModel());
                List<BaseEntity> items = new ArrayList<>();
                // Children are assembled column-wise: the i-th value of each child parameter goes
                // to the i-th child, e.g. items.title=[a,b] and items.price=[1] yield two
                // children, the second without a price.
                for (Property child : relationModel.getProps()) {
                    List<String> values = getListFromArray(request, propName + "." + child.getName());
                    for (int i = 0; i < values.size(); i++) {
                        if (items.size() <= i) {
                            items.add((BaseEntity) relationModel.createEntity());
                        }
                        items.get(i).setAttr(child.getName(), relationModel.convertAttr(child.getName(), values.get(i)));
                    }
                }
                if (!items.isEmpty()) {
                    entity.setAttr(propName, items);
                }
            }
        }
        return entity;
    }

    public <T> T findOne(String where, Object... args) {
        return new QueryBuilder(name).where(where, args).findOne();
    }

    public void insert(BaseEntity entity) {
        for (Property property : props) {
            // uid-acquired properties left empty take the current user id before beforeCreate
            // runs.
            if ("uid".equals(property.getAcquisition()) && entity.getAttr(property.getName()) == null) {
                entity.setAttr(property.getName(), AppContext.getInstance().getUserId());
            }
        }
        // Order is beforeCreate, main row, attribute rows, relations, afterCreate; everything
        // after the main insert depends on the id it returns.
        entity.beforeCreate();
        Date now = new Date();
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        Map<String, Object> data = entity.primaryTableData(false);
        // Timestamp columns are written only if the table has them, while the entity fields are
        // set in any case.
        putTimes(data, now, "created_at", "updated_at");
        entity.setId(Db.use().insertGetId(SqlBuilder.table(table).insert(data)));
        // Attribute rows are built with the new id for their fk column, so they must follow
        // insertGetId.
        for (Map<String, Object> attr : entity.attrTableData(entity.getId(), false)) {
            Db.use().insert(table + "_attr", attr);
        }
        saveRelations(entity);
        entity.afterCreate();
    }

    public void update(BaseEntity entity) {
        entity.beforeUpdate();
        Map<String, Object> data = entity.primaryTableData(true);
        putTimes(data, new Date(), "updated_at");
        // An empty change set skips the UPDATE; updated_at is added only when that column exists,
        // so a table without it and no changes issues no statement.
        if (!data.isEmpty()) {
            Db.use().execute(SqlBuilder.table(table).where("id = ?", entity.getId()).update(data));
        }
        // Each attribute is replaced by deleting its existing rows for this fk and name, then
        // inserting the new one.
        for (Map<String, Object> attr : entity.attrTableData(entity.getId(), true)) {
            Db.use().execute(SqlBuilder.table(table + "_attr")
                    .where("fk = ?", entity.getId())
                    .where("name = ?", attr.get("name"))
                    .delete());
            Db.use().insert(table + "_attr", attr);
        }
        saveRelations(entity);
        entity.afterUpdate();
    }

    /**
     * 表中有 status 列时标记为 delete, 否则删除该行
     */
    public void delete(BaseEntity entity) {
        entity.beforeDelete();
        SqlBuilder sqlBuilder = SqlBuilder.table(table).where("id = ?", entity.getId());
        // The before and after hooks run whichever of the two statements is chosen.
        Db.use().execute(getColumns().contains("status")
                ? sqlBuilder.update(Entity.of("status", BaseEntity.STATUS_DELETE))
                : sqlBuilder.delete());
        entity.afterDelete();
    }

    private void putTimes(Map<String, Object> data, Date now, String... names) {
        for (String column : names) {
            if (getColumns().contains(column)) {
                data.put(column, now);
            }
        }
    }

    /**
     * belongsToMany 重写关系表中指向该关系模型的记录, hasMany 保存尚未保存的子项
     */
    private void saveRelations(BaseEntity entity) {
        for (Property property : props) {
            Relationship relationship = property.getRelationship();
            // belongsTo is skipped; only belongsToMany and hasMany write to other tables.
            if (relationship == null || "belongsTo".equals(relationship.getType())) {
                continue;
            }
            Model relationModel = create(relationship.getModel());
            List<?> values = (List<?>) entity.getAttr(property.getName());
            if ("belongsToMany".equals(relationship.getType())) {
                String relationTable = relationship.relationTable(this);
                String key = table + "_id";
                String relationKey = relationModel.getTable() + "_id";
                // Clears this entity's existing links first; when the related table has a _model
                // column, only links to rows of the related model are cleared, so models sharing
                // one table keep each other's links.
                Db.use().execute(SqlBuilder.table(relationTable)
                        .where(key + " = ?", entity.getId())
                        .where(relationModel.getColumns().contains("_model"),
                                relationKey + " IN (SELECT id FROM `" + relationModel.getTable() + "` WHERE _model = ?)",
                                relationModel.getName())
                        .delete());
                for (Object value : values) {
                    // Values may be entities or raw ids, as loadFromRequest stores Long ids.
                    Object id = value instanceof BaseEntity ? ((BaseEntity) value).getId() : value;
                    Db.use().insert(relationTable, Entity.of(key, entity.getId(), relationKey, id));
                }
            } else if ("hasMany".equals(relationship.getType()) && values != null) {
                for (Object value : values) {
                    BaseEntity child = (BaseEntity) value;
                    // Only children without an id are inserted, with the foreign key set to the
                    // parent id, e.g. model article sets articleId; children that already have an
                    // id are left as they are.
                    if (child.getId() == null) {
                        child.setAttr(relationship.getForeignKey(name), entity.getId());
                        relationModel.insert(child);
                    }
                }
            }
        }
    }

    /**
     * 加载附加属性的值, 已有值的属性保持不变
     */
    public void loadAttr(BaseEntity entity) {
        if (entity != null) {
            loadAttr(Collections.singletonList(entity));
        }
    }

    public void loadAttr(List<BaseEntity> list) {
        // Returns early when the model has no attribute properties, so no query is run.
        if (list == null || list.isEmpty() || getAttrs().isEmpty()) {
            return;
        }
        Map<Long, BaseEntity> entities = new HashMap<>();
        for (BaseEntity entity : list) {
            // Entities without an id cannot match an fk and are skipped; the rest are marked
            // loaded and indexed by id.
            if (entity.getId() != null) {
                entity.setAttrLoaded(true);
                entities.put(entity.getId(), entity);
            }
        }
        // One query fetches the attribute rows of all entities at once.
        List<Map<String, Object>> rows = Db.use().query(SqlBuilder.table(table + "_attr")
                .whereIn("fk", entities.keySet().toArray())
                .findAll());
        for (Map<String, Object> row : rows) {
            BaseEntity entity = entities.get(((Number) row.get("fk")).longValue());
            // Stored names are camel-cased before matching, e.g. category_id becomes categoryId;
            // rows for names not defined as attributes are ignored.
            String attrName = StringUtils.toCamelCase(String.valueOf(row.get("name")));
            // Values already on the entity win over stored rows, and with several rows for one
            // name the first non-null converted value stays.
            if (getAttrs().contains(attrName) && entity.getAttr(attrName) == null) {
                entity.setAttr(attrName, convertAttr(attrName, row.get("value")));
            }
        }
    }
}
