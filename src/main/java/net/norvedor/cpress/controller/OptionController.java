/*
 * Provides admin endpoints over the option store: a fixed list of site and SMS settings that can
 * be read and saved, and model definitions kept as JSON rows named "model.<name>". Model create,
 * update and delete write the option table directly and then clear the whole "option" cache, so
 * later lookups through OptionService read the new rows. Incoming model JSON is decoded into Model
 * and re-encoded before storage, so only what Model maps is kept.
 */
package net.norvedor.cpress.controller;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import net.norvedor.cpress.authz.Guard;
import net.norvedor.cpress.common.JsonResult;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.entity.Option;
import net.norvedor.cpress.model.Model;
import net.norvedor.cpress.service.OptionService;
import net.norvedor.sfdb.Db;
import net.norvedor.sfdb.Entity;
import net.norvedor.sfdb.SqlAndParameter;
import net.norvedor.sfdb.SqlBuilder;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OptionController {
    @Resource
    OptionService optionService;

    /**
     * The only option names that list and save touch.
     */
    private static String[] names = new String[] {
            "baseUrl",
            "site.name",
            "site.keywords",
            "site.description",
            "site.icp",
            "sms.aliyun.accessKeyId",
            "sms.aliyun.accessKeySecret",
            "sms.aliyun.verifyCodeTemplate",
            "sms.aliyun.signName"
    };

    @GetMapping("/api/option/list")
    @Guard(role = "admin")
    public JsonResult<Map<String, String>> list() {
        return JsonResult.success(optionService.getByNames(names));
    }

    @PostMapping("/api/option/save")
    @Guard(role = "admin")
    @Transactional(rollbackFor = Exception.class)
    public JsonResult<Map<String, String>> save(HttpServletRequest request) {
        // Writes every name in the list; a name missing from the request is passed to save as
        // null.
        for (String name : names) {
            optionService.save(name, request.getParameter(name));
        }
        return JsonResult.success();
    }


    /**
     * Returns one model definition by name.
     */
    @GetMapping("/api/option/model/detail")
    @Guard(role = "admin")
    public JsonResult<Model> detailModel(String name) {
        return JsonResult.success(optionService.getModel(name));
    }

    @GetMapping("/api/option/model/list")
    @Guard(role = "admin")
    public JsonResult<?> listModel() {
        return JsonResult.success(optionService.getModels());
    }

    /**
     * Replaces the stored JSON of an existing model; the name inside the JSON picks the row.
     */
    @PostMapping("/api/option/model/update")
    @Guard(role = "super")
    @CacheEvict(cacheNames = "option", allEntries = true)
    public JsonResult<?> updateModel(String json) {
        Model model = StringUtils.jsonDecode(json, Model.class);
        // Re-encoding normalises the JSON to what Model serialises.
        json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();

        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(
                SqlBuilder
                        .table("option")
                        .where(Option::getName,"=", name)
                        .findOne()
        );
        // Refuses to create a row here; only an existing definition can be updated.
        if (exists == null) {
            return JsonResult.failure("模型不存在:" + model.getName());
        }

        int rows = Db.use().execute(
                SqlBuilder
                        .table("option")
                        .where(Option::getName, "=", name)
                        .update(entity)
        );
        // Success means exactly one option row changed.
        return new JsonResult<>(rows == 1);
    }

    /**
     * Stores a new model definition after checking that its name and table are set and that the
     * table can be queried.
     */
    @PostMapping("/api/option/model/create")
    @Guard(role = "super")
    @CacheEvict(cacheNames = "option", allEntries = true)
    public JsonResult<?> createModel(String json) {
        Model model = StringUtils.jsonDecode(json, Model.class);
        json = StringUtils.jsonEncode(model);
        if (StringUtils.isEmpty(model.getName())) {
            return JsonResult.failure("操作失败，模型名不能为空");
        }
        if (StringUtils.isEmpty(model.getTable())) {
            return JsonResult.failure("操作失败，表名不能为空");
        }
        // 判定数据库是否存在指定的表; 表名作为标识符引用, 其中的 ` 双写
        try {
            // Any query error, including a missing table, ends in "表名不存在".
            Integer res = Db.use().queryScalar(
                    SqlAndParameter.builder().sql("SELECT 1 FROM `" + model.getTable().replace("`", "``") + "` LIMIT 1").build(),
                    Integer.class);
            // 空表查不到行, res 为 null
            if (res != null && res != 1) {
                return JsonResult.failure("操作失败，表名不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return JsonResult.failure("操作失败，表名不存在");
        }
        String name = "model." + model.getName();

        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(
                SqlBuilder
                        .table("option")
                        .where(Option::getName,"=", name)
                        .findOne()
        );
        // Names are unique, so an existing "model.<name>" row blocks the insert.
        if (exists != null) {
            return JsonResult.failure("操作失败，模型名已存在");
        }

        Db.use().insert(Option.class, entity);
        return JsonResult.success();
    }

    /**
     * Deletes the option row "model.<name>" and reports success only when exactly one row was
     * removed.
     */
    @PostMapping("/api/option/model/delete")
    @Guard(role = "super")
    @CacheEvict(cacheNames = "option", allEntries = true)
    public JsonResult<?> deleteModel(String name) {
        if (StringUtils.isEmpty(name)) {
            return JsonResult.failure("操作失败");
        }

        String modelName = "model." + name;

        int rows = Db.use().execute(
                SqlBuilder
                        .table("option")
                        .where(Option::getName, "=", modelName)
                        .delete()
        );
        return new JsonResult<>(rows == 1);
    }
}
