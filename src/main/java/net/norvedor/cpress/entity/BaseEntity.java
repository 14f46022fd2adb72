/*
 * Base for content entities whose values are read and written by name through reflection. getAttr
 * tries a relation first, then the matching getter, then extra attributes that are loaded once
 * from the model's attribute storage. setAttr looks for a setter with a matching name.
 * primaryTableData and attrTableData split the values into one main-table row and a list of
 * fk/name/value rows, driven by the model's field and attr lists. The model comes from _model
 * through OptionService and is cached on first use; subclasses override the lifecycle hooks, whose
 * default only prints a line.
 */
package net.norvedor.cpress.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.dto.PageListDto;
import net.norvedor.cpress.dto.Property;
import net.norvedor.cpress.model.DynamicModel;
import net.norvedor.cpress.model.Model;
import net.norvedor.cpress.service.DocumentService;
import net.norvedor.cpress.service.OptionService;
import net.norvedor.sfdb.Db;
import net.norvedor.sfdb.Entity;
import net.norvedor.sfdb.SqlBuilder;

/**
 * 内容实体基类.
 */
@Data
@SuppressWarnings("all")
abstract public class BaseEntity {
    public static final String STATUS_NORMAL = "normal";
    public static final String STATUS_DELETE = "delete";

    /**
     * The id is written to JSON as a string rather than a number.
     */
    @JsonSerialize(using= ToStringSerializer.class)
    private Long id;
    private String name;
    @JsonIgnore
    private String _model;
    private String status;
    private Date createdAt;
    private Date updatedAt;

    /**
     * Guards loadAttrData so extra attributes are fetched at most once per instance.
     */
    @JsonIgnore
    private boolean attrLoaded;
    @JsonIgnore
    private Model _modelObj;

    @JsonIgnore
    public Model model(){
        // The model is cached on the first call, so _model must be set before anything calls
        // model(); a later change to _model is not picked up.
        if(_modelObj == null) {
            _modelObj = AppContext.getBean(OptionService.class).getModel(get_model());
        }
        return _modelObj;
    }


    /**
     * 获得一个属性值,包含关系类型
     * @param name 属性名称
     * @return 属性值,不存在则返回null
     */
    @JsonIgnore
    public Object getAttr(String name) {
        // 判断是否为关系类型属性
        Property property = model().getRelationProperty(name);
        // A relation value that comes back null falls through to the plain getter; for hasMany,
        // getRelation stores the list and returns null, so the getter below then returns that
        // stored list.
        if(property!=null) {
            Object val = getRelation(property);
            if(val != null) return val;
        }

        // 获取属性
        Object val = getNative(name);

        if(val != null) return val;

        // 判断是否为附加属性 附加属性模型
        if(model().getAttrs().contains(name)) {
            loadAttrData();
            return getNative(name);
        }

        return null;
    }

    /**
     * 获取一个本地已定义的字段属性,不包含关系类型属性
     * @param name  属性名称
     * @return  如果不存在则返回null,类型在定义的时候已确定
     */
    @JsonIgnore
    protected Object getNative(String name) {
        try {
            // The name is turned into a getter name, e.g. "createdAt" becomes getCreatedAt. If
            // there is no such getter, the stack trace is printed and null is returned.
            Method method = getClass().getMethod("get"+ StringUtils.ucfirst(name));
            return method.invoke(this);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取关系属性模型
     * @param property 关系属性
     * @return 关系数据,hasMany类型返回null
     */
    @JsonIgnore
    protected Object getRelation(Property property){
        // 获取本地内存中的数据
        Object o = getNative(property.getName());
        // A relation that was loaded before was stored through setAttr, so repeat calls stop here
        // without a query.
        if(o!=null) return o;

        // 获取关系数据
        if (property.getRelationship().getType().equals("belongsTo")) {
            OptionService optionService = AppContext.getBean(OptionService.class);
            Model relationModel = optionService.getModel(property.getRelationship().getModel());

            // The foreign key is read from "<property>Id", e.g. property "category" reads
            // "categoryId"; without it there is nothing to load.
            Object fk = getAttr(property.getName() + "Id");

            if(fk == null) return null;

            Class<?> modelClass = relationModel.getModelClass();
            o = Db.use().queryObject(SqlBuilder.table(relationModel.getTable()).where("id = ?", fk).findOne(),modelClass );
            if(o != null) {
                // Tables without a _model column give rows with no model name, so it is set here
                // for the loaded entity's model() to resolve.
                if(!relationModel.getColumns().contains("_model") && o instanceof BaseEntity){
                    ((BaseEntity) o).set_model(relationModel.getName());
                }
                // The entity is wrapped in a DynamicModel proxy before it is cached on this entity
                // and returned.
                o = new DynamicModel((BaseEntity) o,relationModel).getProxy();
                setAttr(property.getName(),o);
            }
            return o;
        } else if(property.getRelationship().getType().equals("belongsToMany")) {
            Model relationModel = AppContext.getBean(OptionService.class).getModel(property.getRelationship().getModel());
            String relationTable = property.getRelationship().relationTable(model());
            // With join table R, related table T and this table S, this selects T.* where T.id =
            // R.T_id and R.S_id is this id, adding a T._model filter only when T has that column.
            List<BaseEntity> list = Db.use().query(SqlBuilder.table(relationTable)
                    .field("`" + relationModel.getTable() + "`.*")
                    .join("`" + relationModel.getTable() + "`", "`" + relationModel.getTable() + "`.id = `" + relationTable + "`." + relationModel.getTable() + "_id")
                    .where("`" + relationTable + "`." + model().getTable() + "_id = ?", getId())
                    .where(relationModel.getColumns().contains("_model"),"`" + relationModel.getTable() + "`._model = ?", property.getRelationship().getModel())
                    .findAll(), relationModel.getModelClass());
            List<BaseEntity> result = new LinkedList<>();
            for(BaseEntity item : list){
                // Rows from a table without a _model column get the relation model's name so their
                // own model() calls work.
                if(!relationModel.getColumns().contains("_model") ){
                    item.set_model(relationModel.getName());
                }

                result.add(new DynamicModel(item,relationModel).getProxy());
            }
            setAttr(property.getName(),result);
            return result;

        } else if(property.getRelationship().getType().equals("hasMany")) {
            Model relationModel = AppContext.getBean(OptionService.class).getModel(property.getRelationship().getModel());
            // The foreign key comes from the relationship for this model's name, and an optional
            // condition is appended with AND.
            String whereStr = "#" + property.getRelationship().getForeignKey(model().getName()) + " = ?";
            if(property.getRelationship().getCondition() != null){
                whereStr += " AND " + property.getRelationship().getCondition();
            }

            List where = new LinkedList();
            where.add(whereStr);
            where.add(getId());
            Map<String,Object> params = new HashMap<>();
            params.put("where",where);
            // At most 500 related documents are fetched.
            params.put("limit",500);
            PageListDto<BaseEntity> pageListDto = AppContext.getBean(DocumentService.class).find(relationModel.getName(),params);
            setAttr(property.getName(),pageListDto.getList());
        }

        return null;
    }

    public void setAttr(Map<String,Object> attr){
        for(String key : attr.keySet()){
            // Keys are converted to camel case first, e.g. "created_at" becomes setCreatedAt.
            setAttr(StringUtils.toCamelCase(key),attr.get(key));
        }
    }

    /**
     *  设置属性
     * @param name  属性名称 驼峰法
     * @param value 属性值
     */
    public void setAttr(String name,Object value) {
        // setXXX
        String setterName = "set"+StringUtils.ucfirst(name);
        // Three lookups are tried in turn, and any failure falls through silently. The first needs
        // a setter whose parameter is exactly the value's runtime class, so an ArrayList does not
        // match a setter taking a List. The second tries every setter of that name declared on the
        // class. The third tries inherited public methods. A null value skips the first step.
        try {
            if(value != null) {
                Method method = getClass().getMethod(setterName, value.getClass());
                method.invoke(this, value);
                return;
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {

        }

        Method[] declaredMethods = getClass().getDeclaredMethods();
        for(Method method : declaredMethods){
            if(method.getName().equals(setterName)){
                try {
                    method.invoke(this,value);
                    return;
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                }
            }
        }

        Method[] methods = getClass().getMethods();
        for(Method method : methods){
            if(method.getName().equals(setterName)){
                try {
                    method.invoke(this,value);
                    return;
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                }
            }
        }

        // 未匹配
        System.out.println(StringUtils.consoleColor("未匹配 "+get_model()+"::"+setterName,31,1));
    }

    /**
     * 加载附加属性数据
     */
    public void loadAttrData(){
        if(attrLoaded) return;
        // Entities without an id are skipped without setting the flag, so loading can still happen
        // once an id is assigned.
        if(getId() == null) return;
        attrLoaded = true;

        Model model = model();
        model.loadAttr(this);
    }

    @JsonIgnore
    public Map<String,Object> primaryTableData(boolean ignoreNull){
        Map<String,Object> primaryTableData = new HashMap<>();
        for(String k : model().getFields()){
            Object val = getAttr(k);
            if(ignoreNull) {

                if(val != null) {
                    primaryTableData.put(StringUtils.toUnderlineCase(k),val);
                }
                continue;
            }

            Property property = model().getPropertyByName(k);
            if("biz".equals(property.getAcquisition()) || "uid".equals(property.getAcquisition())){
                if(val != null) {
                    primaryTableData.put(StringUtils.toUnderlineCase(k),val);
                }
            } else {
                primaryTableData.put(StringUtils.toUnderlineCase(k),val);
            }
        }

        // _model is written only when the table has a column for it.
        if(model().getColumns().contains("_model")) {
            primaryTableData.put("_model", get_model());
        }

        return primaryTableData;
    }

    @JsonIgnore
    public List<Map<String,Object>> attrTableData(long id,boolean ignoreNull){
        List<Map<String, Object>> attrTableData = new ArrayList<>();
        List<String> attrs = model().getAttrs();
        for (String k : attrs) {
            Object val = getAttr(k);
            Map<String,Object> entityAttr = Entity.of("fk",id,"name",StringUtils.toUnderlineCase(k),"value",val);

            if(ignoreNull) {

                if(val != null) {
                    attrTableData.add(entityAttr);
                }
                continue;
            }

            Property property = model().getPropertyByName(k);
            if("biz".equals(property.getAcquisition()) || "uid".equals(property.getAcquisition())){
                if(val != null) {
                    attrTableData.add(entityAttr);
                }
            } else {
                attrTableData.add(entityAttr);
            }
        }

        return attrTableData;
    }

    /**
     * Default hooks only print the model name and id; subclasses that override them call super to
     * keep this output.
     */
    public void beforeCreate(){
        System.out.println("beforeCreate: "+get_model());
    }

    public void afterCreate(){
        System.out.println("afterCreate: "+get_model()+" #"+getId());
    }

    public void beforeUpdate(){
        System.out.println("beforeUpdate: "+get_model()+" #"+getId());
    }

    public void afterUpdate() {
        System.out.println("afterUpdate: "+get_model()+" #"+getId());
    }

    public void beforeDelete() {
        System.out.println("beforeDelete: "+get_model()+" #"+getId());
    }

    public void afterDelete() {
        System.out.println("afterDelete: "+get_model()+" #"+getId());
    }
}
