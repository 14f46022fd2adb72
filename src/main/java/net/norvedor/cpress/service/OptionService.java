/*
 * Reads and writes name/value settings in the Option table through Spring's option cache, and
 * stores each model definition as JSON under a setting named model.<name>. getByName, getByNames,
 * getModel and findByPrefix are cached, and save clears the whole cache. getModel reaches
 * getByName through the injected self reference, so that inner call is cached too. getModels and
 * tableExist go straight to the database.
 */
package net.norvedor.cpress.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import net.norvedor.cpress.common.ModelNotFoundException;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.entity.Option;
import net.norvedor.cpress.model.Model;
import net.norvedor.sfdb.Db;
import net.norvedor.sfdb.Entity;
import net.norvedor.sfdb.SqlAndParameter;
import net.norvedor.sfdb.SqlBuilder;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class OptionService {

    /**
     * Self reference through the Spring proxy; a plain this.getByName call would skip the cache
     * annotation.
     */
    @Resource
    OptionService optionService;

    // 获取单个设置
    @Cacheable(cacheNames = "option")
    public String getByName(String name, String defaultValue) {
        // Cached per name and default pair; a null or blank stored value counts as missing and
        // yields defaultValue.
        Option option = Db.use().queryObject(SqlBuilder.table(Option.class)
                .where(Option::getName, "=", name)
                .findOne(), Option.class);
        if(option != null && StringUtils.hasText(option.getValue())){
            return option.getValue();
        }
        return defaultValue;
    }

    // 获取多个设置
    @Cacheable(cacheNames = "option")
    public Map<String, String> getByNames(String... names) {
        // Found options come first, in query order, then each requested name with no row is added
        // with null, so every requested name is a key.
        Map<String, String> map = new LinkedHashMap<>();
        List<Option> options = Db.use().query(SqlBuilder.table(Option.class)
                .whereIn("name", names)
                .findAll(), Option.class);
        for(Option option : options){
            map.put(option.getName(), option.getValue());
        }
        for(String name : names){
            map.putIfAbsent(name,null);
        }
        return map;
    }

    // 保存设置
    @CacheEvict(cacheNames = "option", allEntries = true)
    public boolean save(String name, String value) {
        // Upserts by name, inserting when no row exists, and reports success only when exactly one
        // row changed. Clearing all entries also drops cached models, since getModel shares this
        // cache.
        Option option = Db.use().queryObject(SqlBuilder.table(Option.class)
                .where(Option::getName, "=", name)
                .findOne(), Option.class);
        int rows;
        Entity entity = Entity.of("name", name, "value", value);
        if(option == null){
            rows = Db.use().insert(Option.class, entity);
        }else{
            rows = Db.use().execute(SqlBuilder.table(Option.class)
                    .where(Option::getName, "=", name)
                    .update(entity));
        }
        return rows == 1;
    }

    @Cacheable(cacheNames = "option")
    public Model getModel(String name) {
        Objects.requireNonNull(name,"Model name is null");
        // With no text under model.<name>, ModelNotFoundException is thrown; JSON that won't parse
        // becomes an IllegalStateException.
        String value = optionService.getByName("model." + name,null);
        if(StringUtils.hasText(value)){
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.readValue(value, Model.class);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Invalid model: " + name, e);
            }
        }
        throw new ModelNotFoundException(name);
    }

    // 根据前缀获取数据, 缓存键带方法名, 与同名模型的 getModel 区分
    @Cacheable(cacheNames = "option", key = "{#root.methodName, #prefix}")
    public List<Option> findByPrefix(String prefix){
        return Db.use().query(SqlBuilder.table(Option.class)
                .where(Option::getName, "like",prefix +".%")
                .orderBy(Option::getId, false)
                .findAll(), Option.class);
    }

    // 获取所有模型
    public List<Map> getModels() {
        List<Option> options = Db.use().query(SqlBuilder.table(Option.class)
                .where(Option::getName, "like","model.%")
                .orderBy(Option::getId, false)
                .findAll(), Option.class);
        List<Map> list = new ArrayList<>();
        for (Option option : options){
            list.add(StringUtils.jsonDecode(option.getValue(), HashMap.class));
        }
        return list;
    }

    /**
     * Any exception from the probe, such as a missing table, is reported as false.
     */
    public boolean tableExist(String name) {
        try {
            // 空表查不到行, res 为 null, 表仍然存在
            Integer res = Db.use().queryScalar(SqlAndParameter.builder()
                    .sql("SELECT 1 FROM `" + name + "` LIMIT 1")
                    .build(),Integer.class);
            return res == null || res == 1;
        } catch (Exception exception){
            return false;
        }
    }

}
