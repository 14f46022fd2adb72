/*
 * Serves generic REST endpoints for models defined at runtime: each request names a model,
 * OptionService supplies its Model definition, and checkAction matches the requested action (list,
 * create, update, delete) against the current user's roles and tasks before DocumentService or the
 * Model touches rows. Listing builds a parameterised WHERE clause from request parameters that the
 * model's query config allows, and the owner role limits rows to the current user. Write endpoints
 * check the CSRF token first and run in a transaction. They may answer with a redirect to a local
 * _redirect URL, and when they do, failures are returned rather than rethrown and the transaction
 * is marked rollback-only. runAction dispatches by reflection to annotated static methods on the
 * model class.
 */
package net.norvedor.cpress.controller;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.authz.Guard;
import net.norvedor.cpress.authz.GuardService;
import net.norvedor.cpress.common.BusinessException;
import net.norvedor.cpress.common.JsonResult;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.config.CPressInterceptor;
import net.norvedor.cpress.dto.PageListDto;
import net.norvedor.cpress.dto.Property;
import net.norvedor.cpress.entity.BaseEntity;
import net.norvedor.cpress.model.Model;
import net.norvedor.cpress.service.DocumentService;
import net.norvedor.cpress.service.OptionService;
import net.norvedor.cpress.template.Func;
import net.norvedor.cpress.validation.Validator;
import net.norvedor.sfdb.Entity;
import net.norvedor.sfdb.Pagination;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 自定义模型api
 */
@RestController
public class ModelController {
    /**
     * Looks up Model definitions by name for every endpoint.
     */
    @Resource
    OptionService optionService;

    @Resource
    GuardService guardService;

    @Resource
    DocumentService documentService;

    /**
     * Per-request context that supplies the current user, the user id and whether the login came
     * from a cookie.
     */
    @Resource
    AppContext app;

    /**
     * Lists one page of a model's rows, filtered by query parameters, with attribute and
     * relationship data filled in on each returned entity.
     */
    @GetMapping("/api/model/{modelName}")
    public JsonResult<?> index(Pagination pagination, @PathVariable String modelName, HttpServletRequest request) {
        Model model = optionService.getModel(modelName);
        // The permission check runs before any SQL is built, and the returned action later decides
        // whether the owner filter applies.
        net.norvedor.cpress.common.Action action = checkAction(model, "list");
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();

        // 查询参数结构：
        // 字段名: 条件 1| 条件 2| In 示例：
        // field:eq|in|like|ge
        // 当前条件包含：{等于、不等于、大于、小于、大于等于、小于等于、in、like} eq、ne、gt、lt、ge、le、in、like
        List<String> query = model.getQuery();
        if (query != null) {
            for (String s : query) {
                int ind = s.indexOf(':');
                // Skips config entries with no colon or an empty field name (colon at index 0).
                if (ind < 1) {
                    continue;
                }
                String field = s.substring(0, ind);
                // The request parameter shares the field's name, and an absent or empty value adds
                // no condition.
                String val = request.getParameter(field);
                if (StringUtils.isEmpty(val)) {
                    continue;
                }
                String ops = s.substring(ind + 1);
                List<String> symbols = Arrays.asList(ops.split("\\|"));
                Map<String, String> parseQuery = parseQuery(val);
                // A request operator that is not in the field's allowed list drops the condition
                // silently; for example, config "title:eq|like" with title=gt:5 adds nothing.
                if (symbols.contains(parseQuery.get("symbol"))) {
                    if (parseQuery.get("symbol").equals("in")) {
                        String value = parseQuery.get("value");
                        String[] split = value.split(",");
                        StringBuilder sb = new StringBuilder();
                        sb.append(" (");
                        // Writes n-1 "?, " and then a final "?)", so "1,2,3" gives "#status IN (?,
                        // ?, ?)" with params "1","2","3", and a single value gives " (?)".
                        for (int i = 0; i < split.length-1; i ++) {
                            sb.append("?, ");
                        }
                        sb.append("?)");
                        where.add("#"+field+" "+parseQuery.get("op")+  sb);
                        params.addAll(Arrays.asList(split));
                        continue;
                    }
                    where.add("#"+field+" "+parseQuery.get("op")+" ?");
                    params.add(parseQuery.get("value"));
                }
            }
        }

        // With the owner role, only rows whose userId is the caller's are listed, and
        // requireUserId fails the request when nobody is logged in.
        if (action.getRoles().contains("owner")) {
            where.add("#userId = ?");
            params.add(requireUserId());
        }

        // The where entry is a two-element list holding the joined clause and its bound values in
        // the same order as the placeholders; with no conditions the clause is an empty string.
        PageListDto<BaseEntity> pageListDto = documentService.find(modelName, new HashMap<String, Object>() {{
            put("where", new LinkedList<Object>() {{
                add(String.join(" AND ",where));
                add(params);
            }});
            // Newest rows come first, ordered by the id of the model's own table with its name in
            // backticks.
            put("order", "`" + model.getTable() + "`.id DESC");
            // Passes the raw "field" parameter through, and it is null when the request does not
            // send one.
            put("field", request.getParameter("field"));
            put("limit", pagination.getLimit());
            put("page", pagination.getPage());
        }});

        // 处理属性
        model.loadAttr(pageListDto.getList());
        // 处理关联属性的数据
        for (BaseEntity item : pageListDto.getList()) {
            // For each relationship property, reading the attribute yields either a list (to-many)
            // or a single entity, which the related model then fills in.
            for (Property property : model.getProps()) {
                if (property.getRelationship() != null) {
                    Object attr = item.getAttr(property.getName());
                    String relationModelName = property.getRelationship().getModel();
                    Model relationModel = AppContext.getBean(OptionService.class).getModel(relationModelName);
                    if (attr instanceof List) {
                        relationModel.loadAttr((List<BaseEntity>)attr);
                    } else {
                        relationModel.loadAttr((BaseEntity)attr);
                    }
                }
            }
        }
        // Returns the page DTO after its entities have been enriched in place.
        return JsonResult.success(pageListDto);
    }

    /**
     * Turns a request value into symbol, SQL operator and value: "gt:5" gives symbol gt, op ">",
     * value "5"; a value with no known prefix means equality with the whole string.
     */
    private Map<String, String> parseQuery(String value) {
        Map<String, String> res = new LinkedHashMap<>();
        // A leading backslash forces plain equality on the rest, so "\gt:5" matches the literal
        // text "gt:5".
        if (value.startsWith("\\")) {
            res.put("symbol", "eq");
            res.put("op", "=");
            res.put("value", value.substring(1));
            return res;
        }
        // The pattern needs at least one character after the colon, so "gt:" falls through to
        // equality with the value "gt:".
        Pattern r = Pattern.compile("^(eq|ne|gt|lt|ge|le|in|like):(.+)");
        Matcher m = r.matcher(value);
        if (m.find()) {
            res.put("symbol", m.group(1));
            res.put("value", m.group(2));
            switch (m.group(1)) {
                case "eq":
                    res.put("op", "=");
                    break;
                case "ne":
                    res.put("op", "!=");
                    break;
                case "gt":
                    res.put("op", ">");
                    break;
                case "lt":
                    res.put("op", "<");
                    break;
                case "ge":
                    res.put("op", ">=");
                    break;
                case "le":
                    res.put("op", "<=");
                    break;
                case "in":
                    res.put("op", "IN");
                    break;
                case "like":
                    res.put("op", "LIKE");
                    break;
            }
        } else {
            // Any other value, including "foo" or "xx:1", is an equality test on the full text.
            res.put("symbol", "eq");
            res.put("op", "=");
            res.put("value", value);
        }
        return res;
    }

    /**
     * Returns the logged-in user's id, or throws INVALID_TOKEN when no user is set.
     */
    private long requireUserId() {
        Long userId = app.getUserId();
        if (userId == null) {
            throw new BusinessException("INVALID_TOKEN");
        }
        return userId;
    }

    /**
     * Creates a row from request parameters after the CSRF, permission and validation checks, in
     * that order.
     */
    @PostMapping("/api/model/{modelName}")
    @Transactional(rollbackFor = Exception.class)
    public JsonResult<?> create(@PathVariable String modelName, HttpServletRequest request, HttpServletResponse response) {
        try {
            checkCsrf(request);
            Model model = optionService.getModel(modelName);
            checkAction(model, "create");
            // The model maps request parameters onto its entity class, and the validator must pass
            // before the insert runs.
            BaseEntity entity = (BaseEntity) model.loadFromRequest(request);
            AppContext.getBean(Validator.class).validateEntity(entity);
            model.insert(entity);
            // After a successful insert, the redirect URL gets the new id appended; the JSON body
            // is still returned.
            redirect(request, response, Entity.of("id", entity.getId()));
            return JsonResult.success(entity);
        } catch (Exception e) {
            // An exception with no message is reported by its simple class name, for example
            // "NullPointerException".
            String error = e.getMessage();
            if (StringUtils.isEmpty(error)) {
                error = e.getClass().getSimpleName();
            }
            if (redirect(request, response, Entity.of("error", error))) {
                // 异常未抛出, 回滚已写入的数据
                TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                return JsonResult.failure(error);
            }
            // With no redirect sent, rethrowing lets the rollbackFor = Exception transaction undo
            // the insert and lets the error reach the caller.
            throw e;
        }
    }

    /**
     * Sends a redirect to the _redirect parameter, with optional query values added, and returns
     * true only if one was actually sent; a missing, non-local or failing redirect returns false.
     */
    private boolean redirect(HttpServletRequest request, HttpServletResponse response, Map<String, Object> append) {
        try {
            String redirectUrl = request.getParameter("_redirect");
            if (redirectUrl == null || redirectUrl.length() <= 0) {
                return false;
            }
            if (!isLocalRedirect(request, redirectUrl)) {
                return false;
            }
            if (append != null) {
                redirectUrl = Func.buildQueryString(redirectUrl, append);
            }
            response.sendRedirect(redirectUrl);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Accepts relative URLs and absolute http/https URLs whose host matches the request's server
     * name. "/list?p=1" passes; "//other.host/x" has an authority but no scheme and fails.
     */
    private boolean isLocalRedirect(HttpServletRequest request, String url) {
        // Any backslash rejects the URL before it is parsed.
        if (url.indexOf('\\') >= 0) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // A URL with neither scheme nor authority is a path on the same server.
            if (scheme == null && uri.getRawAuthority() == null) {
                return true;
            }
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            // A URL that cannot be parsed is treated as not local.
            return false;
        }
    }

    /**
     * cookie鉴权时验证csrf
     * @param request 客户端请求
     */
    private void checkCsrf(HttpServletRequest request) {
        // The token is checked only when the login came from a cookie; other logins skip it.
        if (!Boolean.TRUE.equals(app.getVal(AppContext.LOGIN_FROM_COOKIE_KEY))) {
            return;
        }
        String csrfToken = (String)request.getSession().getAttribute(Func.CSRF_TOKEN_KEY);
        // Uses the X-CSRF-TOKEN header first and falls back to the _token parameter.
        String token = request.getHeader("X-CSRF-TOKEN");
        if (token == null) {
            token = request.getParameter("_token");
        }
        // Fails when either the session token or the supplied token is empty, or when they differ.
        if (StringUtils.isEmpty(csrfToken) || StringUtils.isEmpty(token) || !csrfToken.equals(token)) {
            throw new BusinessException("csrf token invalid");
        }
    }

    /**
     * Finds the named action on the model and lets it through only if the user has at least one of
     * its roles and every one of its tasks; otherwise it throws "Unknown action." or "Access is
     * denied.".
     */
    private net.norvedor.cpress.common.Action checkAction(Model model, String actionName) {
        net.norvedor.cpress.common.Action action = null;
        List<net.norvedor.cpress.common.Action> actions = model.getActions();
        if (actions == null) {
            throw new BusinessException("Unknown action.");
        }
        for (net.norvedor.cpress.common.Action candidate : actions) {
            if (candidate.getName().equals(actionName)) {
                action = candidate;
                break;
            }
        }
        if (action == null) {
            throw new BusinessException("Unknown action.");
        }

        // An action that lists no roles denies everyone rather than allowing everyone.
        if (action.getRoles() == null || action.getRoles().size() == 0) {
            throw new BusinessException("Access is denied.");
        }

        boolean pass = false;
        // Roles are alternatives, so the first one the guard grants is enough.
        for (String role : action.getRoles()) {
            if (guardService.can("role", app.getUser(), role)) {
                pass = true;
                break;
            }
        }

        if (!pass) {
            throw new BusinessException("Access is denied.");
        }
        if (action.getTasks() == null) {
            return action;
        }
        // 开始检查任务
        for (String task : action.getTasks()) {
            // Tasks are all required, so one denied task fails the whole check.
            if (guardService.can("task", app.getUser(), task)) {
                continue;
            }
            throw new BusinessException("Access is denied.");
        }
        return action;
    }

    /**
     * Returns one row with its relationship and attribute data; it is permitted through the "list"
     * action.
     */
    @GetMapping("/api/model/{modelName}/{id}")
    public JsonResult<?> show(@PathVariable String modelName, @PathVariable long id) {
        Model model = optionService.getModel(modelName);
        // Runs the lookup before the permission check, so an unknown id gives "Data not found"
        // before any access decision is made.
        BaseEntity entity = documentService.findById(id, model);
        if (entity == null) {
            return JsonResult.failure("Data not found");
        }

        net.norvedor.cpress.common.Action action = checkAction(model, "list");
        if (action.getRoles().contains("owner")) {
            // Owner-restricted models show a row only to the user stored in its userId.
            if ((long)entity.getAttr("userId") != requireUserId()) {
                throw new BusinessException("Access is denied.");
            }
        }
        for (Property property : model.getProps()) {
            if (property.getRelationship() == null) {
                continue;
            }
            // 读取一次以加载关联数据
            entity.getAttr(property.getName());
        }
        // Fills in attribute data after the relationships have been read, before the entity is
        // serialised.
        entity.loadAttrData();
        return JsonResult.success(entity);
    }

    /**
     * Updates an existing row from request parameters, with the same redirect and rollback
     * handling as create.
     */
    @PutMapping("/api/model/{modelName}/{id}")
    @Transactional(rollbackFor = Exception.class)
    public JsonResult<?> update(@PathVariable String modelName, @PathVariable Long id, HttpServletRequest request, HttpServletResponse response) {
        try {
            checkCsrf(request);
            Model model = optionService.getModel(modelName);
            // The row must already exist, because the owner check reads its stored userId.
            BaseEntity entity = documentService.findById(id, model);
            if (entity == null) {
                return JsonResult.failure("Data not found");
            }

            net.norvedor.cpress.common.Action action = checkAction(model, "update");
            if (action.getRoles().contains("owner")) {
                if ((long)entity.getAttr("userId") != requireUserId()) {
                    throw new RuntimeException("Access is denied.");
                }
            }

            BaseEntity updateEntity = (BaseEntity) model.loadFromRequest(request);
            // The target id always comes from the path, whatever id the request parameters carry.
            updateEntity.setId(id);
            AppContext.getBean(Validator.class).validateEntity(updateEntity);
            model.update(updateEntity);
            // A successful update redirects without adding any query values.
            redirect(request, response, null);
            return JsonResult.success();
        } catch (Exception e) {
            String error = e.getMessage();
            if (StringUtils.isEmpty(error)) {
                error = e.getClass().getSimpleName();
            }
            if (redirect(request, response, Entity.of("error", error))) {
                // 异常未抛出, 回滚已写入的数据
                TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                return JsonResult.failure(error);
            }
            throw e;
        }
    }

    /**
     * Deletes one row after the CSRF, existence, permission and owner checks.
     */
    @DeleteMapping("/api/model/{modelName}/{id}")
    @Transactional(rollbackFor = Exception.class)
    public JsonResult<?> delete(@PathVariable String modelName, @PathVariable long id, HttpServletRequest request, HttpServletResponse response) {
        try {
            checkCsrf(request);
            Model model = optionService.getModel(modelName);
            BaseEntity entity = documentService.findById(id, model);
            if (entity == null) {
                return JsonResult.failure("Data not found");
            }
            net.norvedor.cpress.common.Action action = checkAction(model, "delete");
            if (action.getRoles().contains("owner")) {
                // Compares the stored userId with the current user id via Objects.equals instead
                // of requireUserId, so no INVALID_TOKEN is raised here.
                if (!Objects.equals(entity.getAttr("userId"), app.getUserId())) {
                    throw new RuntimeException("Access is denied.");
                }
            }
            // The model removes the loaded entity; on success the redirect, if any, adds no
            // values.
            model.delete(entity);
            redirect(request, response, null);
            return JsonResult.success();
        } catch (Exception e) {
            String error = e.getMessage();
            if (StringUtils.isEmpty(error)) {
                error = e.getClass().getSimpleName();
            }
            if (redirect(request, response, Entity.of("error", error))) {
                // 异常未抛出, 回滚已写入的数据
                TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                return JsonResult.failure(error);
            }
            throw e;
        }
    }

    /**
     * Calls a custom action on the model class, addressed by method name, for any HTTP method.
     */
    @RequestMapping("/api/model/{modelName}/action/{action}")
    public Object runAction(@PathVariable String modelName, @PathVariable String action, HttpServletRequest request, HttpServletResponse response) throws Throwable {
        // GET, OPTIONS and HEAD skip the CSRF check; every other method goes through it.
        String method = request.getMethod().toUpperCase();
        if (!"GET".equals(method) && !"OPTIONS".equals(method) && !"HEAD".equals(method)) {
            checkCsrf(request);
        }
        Model model = optionService.getModel(modelName);
        Class<Object> modelClass = model.getModelClass();
        // The method must be public and take exactly (HttpServletRequest, HttpServletResponse);
        // otherwise the NoSuchMethodException propagates.
        Method actionMethod = modelClass.getMethod(action, HttpServletRequest.class, HttpServletResponse.class);
        // This unqualified Action is the annotation type in this package, not common.Action, and a
        // method without it answers "404 Not Found.".
        Action annotation = actionMethod.getAnnotation(Action.class);
        if (annotation == null) {
            throw new BusinessException("404 Not Found.");
        }
        Guard guard = actionMethod.getAnnotation(Guard.class);
        if (guard != null) {
            // A Guard annotation on the method is enforced by the interceptor before the call.
            AppContext.getBean(CPressInterceptor.class).check(guard);
        }
        try {
            // Invoking with a null receiver means action methods must be static.
            return actionMethod.invoke(null, request, response);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // Rethrows the action's own exception instead of the reflection wrapper.
            throw e.getCause();
        }
    }
}
