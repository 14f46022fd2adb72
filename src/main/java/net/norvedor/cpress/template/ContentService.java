/*
 * Serves site pages: handle logs and records the request, then plain decides whether this service
 * answers the URL or leaves it to other handling. The root path picks an article, category, page
 * or home listing from query parameters, each rendered from a theme template with a fallback to
 * index and cached as HTML outside dev mode. Other paths are matched, through app.segment(1), to a
 * theme template of that name. render builds a fresh Jinjava engine per call with the site's tags,
 * filter and functions, and passes the shared app object to every template as app.
 */
package net.norvedor.cpress.template;

import com.hubspot.jinjava.Jinjava;
import com.hubspot.jinjava.JinjavaConfig;
import com.hubspot.jinjava.interpret.Context;
import com.hubspot.jinjava.interpret.JinjavaInterpreter;
import com.hubspot.jinjava.interpret.TemplateError;
import com.hubspot.jinjava.lib.fn.ELFunctionDefinition;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.config.CacheConfig;
import net.norvedor.cpress.entity.BaseEntity;
import net.norvedor.cpress.service.DocumentService;
import net.norvedor.cpress.service.OptionService;
import net.norvedor.sfdb.Pagination;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class ContentService {
    @Resource
    AppContext app;

    @Resource
    DocumentService documentService;

    @Resource
    OptionService optionService;

    @Resource
    CacheManager cacheManager;

    @Value("${app.themes.path}")
    private String themesPath;

    /**
     * 获取网站Url，如 https://site.example
     * @return 网站Url
     */
    public String getBaseUrl() {
        // A configured baseUrl option wins; only when it is empty is the URL derived from the
        // current request.
        String baseUrl = optionService.getByName("baseUrl", "");
        if (StringUtils.isEmpty(baseUrl)) {
            return parseBaseUrl();
        }
        return baseUrl;
    }

    /**
     * 解析当前主机的baseUrl
     * @return baseUrl，不在请求线程中返回空字符串
     */
    private String parseBaseUrl() {
        String str = "";
        try {
            ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            if (requestAttributes == null) {
                // 不是Request线程，没有请求上下文
                return str;
            }
            HttpServletRequest request = requestAttributes.getRequest();
            int port = request.getServerPort();
            String scheme = request.getScheme();
            // A proxy's X-Forwarded-Proto header replaces the scheme when it starts with "http",
            // so "https" from a proxy in front of a plain-HTTP server yields https links.
            String proto = request.getHeader("X-Forwarded-Proto");
            if (proto != null && proto.startsWith("http")) {
                scheme = proto;
            }
            str = scheme + "://" + request.getServerName() + (port == 80 || port == 443 ? "" : (":" + port));
        } catch (Exception e) {
            // str is assigned only at the end, so after any failure the caller still gets "".
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 获取主题路径
     * @return 以/结尾的主题路径
     */
    public String getThemesPath() {
        // Adds a trailing slash when missing: "themes" becomes "themes/" and "themes/" is returned
        // unchanged.
        return themesPath.endsWith("/") ? themesPath : (themesPath + "/");
    }

    /**
     * 获取当前主题
     * @return 当前主题名
     */
    public String getCurrentTheme() {
        // Passes "classic" as the default for the currentTheme option.
        return optionService.getByName("currentTheme", "classic");
    }

    /**
     * Returns false when it has written the response itself and true when the request should go on
     * to other handling.
     */
    public boolean plain(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if ("/".equals(request.getRequestURI())) {
            // 首页
            String articleId = request.getParameter("aid");
            String pageId = request.getParameter("pid");
            String categoryId = request.getParameter("cid");

            // Parameters are tested in a fixed order, aid, then cid, then pid, so "/?aid=5&cid=2"
            // renders article 5; with none of them the home list is shown. Each branch sets its
            // flag on app before rendering, and render passes app to the template.
            if (articleId != null) {
                app.setVal("isSingle", true);
                String html = detail(articleId, request);
                response.setHeader("Content-Type","text/html;charset=UTF-8");
                response.getWriter().write(html);
                return false;
            }
            if (categoryId != null) {
                app.setVal("isCategory", true);
                String html = category(categoryId, request);
                response.setHeader("Content-Type","text/html;charset=UTF-8");
                response.getWriter().write(html);
                return false;
            }
            if (pageId != null) {
                app.setVal("isPage", true);
                String html = page(pageId, request);
                response.setHeader("Content-Type","text/html;charset=UTF-8");
                response.getWriter().write(html);
                return false;
            }

            // 首页列表
            app.setVal("isHome", true);
            String html = home(request);
            response.setHeader("Content-Type","text/html;charset=UTF-8");
            response.getWriter().write(html);
            return false;
        }

        String templateName = app.segment(1);// 获取路径
        // Names starting with an underscore, and index, are left to other handling, so those
        // templates are never rendered through this path and the home page stays reachable only at
        // "/".
        if (templateName.startsWith("_") || "index".equals(templateName)) {
            // 以_开头的和index将不会被处理
            return true;
        }
        // Only 1 to 50 letters, digits, underscores or hyphens pass: "about-us" passes, while
        // "a.b" or an empty name does not, which keeps dots and slashes out of the template file
        // name.
        if (!Pattern.matches("^[\\w-]{1,50}$", templateName)) {
            // 非法url将不会被处理
            return true;
        }
        // 如果URL没有对应的模板文件则跳过
        if (!TemplateLoader.templateExists(templateName)) {
            return true;
        }

        // 直接渲染访问的模板
        Map<String, Object> objectMap = new HashMap<>();
        // Rendered with an empty model and without the HTML cache, so such templates are built on
        // every request.
        String html = render(templateName, objectMap);
        response.setHeader("Content-Type","text/html;charset=UTF-8");
        response.getWriter().write(html);
        return false;
    }

    private String firstSegment(String pathInfo) {
        int slashIndex = pathInfo.indexOf('/', 1);
        if (slashIndex == -1) {
            // 没有找到下一个斜杠，可能是路径只有一级（如"/foo"）
            return pathInfo.substring(1);
        } else {
            // 返回从开始到下一个斜杠之间的部分
            return pathInfo.substring(1, slashIndex);
        }
    }

    /**
     * Builds the public link for a document from its _model, returning "" for null or for any
     * model not listed.
     */
    public static String buildUrl(BaseEntity document) {
        if (document == null) {
            return "";
        }
        Object s = document.getAttr("slug");
        String slug = StringUtils.isEmpty(s) ? document.getId().toString() : s.toString();
        switch (document.get_model()) {
            case "category":
                // Categories, articles and pages link by id through the query parameters plain
                // dispatches on; a category with id 7 gives Func.url("/?cid=7").
                return Func.url("/?cid=" + document.getId());
            case "article":
                // 链接
                Object link = document.getAttr("link");
                // A non-empty link attribute makes the article point to that address, returned
                // as-is without Func.url.
                if (link != null && !"".equals(link)) {
                    return String.valueOf(link);
                }
                return Func.url("/?aid=" + document.getId());
            case "page":
                return Func.url("/?pid=" + document.getId());
            case "attachment":
                return Func.url("/uploads/" + document.getAttr("content"));
            case "menu":
                // A menu item needs both menuType and menuDetail; category, page and article menus
                // look up menuDetail as an id or slug and recurse, so a missing target yields "",
                // while link menus pass menuDetail through Func.url.
                if (!StringUtils.isEmpty(document.getAttr("menuType")) && !StringUtils.isEmpty(document.getAttr("menuDetail"))) {
                    String menuType = (String) document.getAttr("menuType");
                    String menuDetail = (String) document.getAttr("menuDetail");
                    switch (menuType) {
                        case "category":
                            return buildUrl(AppContext.getBean(DocumentService.class).findByIdOrSlug(menuDetail, "category"));
                        case "page":
                        case "article":
                            return buildUrl(AppContext.getBean(DocumentService.class).findByIdOrSlug(menuDetail, menuType));
                        case "link":
                            return Func.url(menuDetail);
                    }
                    return "";
                }
                return "";
        }
        return "";
    }

    public boolean handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        // In dev mode every request except those under /themes/ and /uploads/ is logged to
        // standard output.
        if (AppContext.getInstance().isDev() && !path.startsWith("/themes/") && !path.startsWith("/uploads/")) {
            // 开发模式打印请求信息
            System.out.println("\n" + StringUtils.formatDate(new Date()) + " " + request.getMethod() + " " + request.getRequestURI());
        }
        // The request is stored on app before dispatch so code and templates reading app can reach
        // it.
        app.setVal("request", request);
        return plain(request, response);
    }

    public String home(HttpServletRequest request) {
        // The home list has a single entry under this fixed key in the htmlList cache, shared by
        // all visitors.
        String cacheKey = "cache";
        Cache cache = null;
        // Caching is skipped entirely in dev mode, so template edits show at once.
        if (!app.isDev()) {
            cache = cacheManager.getCache(CacheConfig.Caches.htmlList.name());
            Cache.ValueWrapper valueWrapper = cache.get(cacheKey);
            if (valueWrapper != null) {
                return valueWrapper.get().toString();
            }
        }

        Map<String, Object> objectMap = new HashMap<>();

        String html = render("index", objectMap);
        if (cache != null) {
            cache.put(cacheKey, html);
        }
        return html;
    }

    public String page(String pageIdOrSlug, HttpServletRequest request) {
        // Pages are cached in htmlDetail keyed by the id or slug as given, so a request by id and
        // one by slug for the same page are stored separately.
        String cacheKey = "page:" + pageIdOrSlug;
        Cache cache = null;
        if (!app.isDev()) {
            cache = cacheManager.getCache(CacheConfig.Caches.htmlDetail.name());
            Cache.ValueWrapper valueWrapper = cache.get(cacheKey);
            if (valueWrapper != null) {
                return valueWrapper.get().toString();
            }
        }

        Map<String, Object> objectMap = new HashMap<>();

        BaseEntity doc = documentService.findByIdOrSlug(pageIdOrSlug, "page");
        if (doc == null) {
            // An unknown page raises a RuntimeException with message 404, and nothing is cached.
            throw new RuntimeException("404");
        }
        objectMap.put("article", doc);

        // Falls back to index when the theme has no page template; the page is passed as article,
        // the same name the article view uses.
        String html = render(TemplateLoader.templateExists("page") ?  "page" : "index", objectMap);
        if (cache != null) {
            cache.put(cacheKey, html);
        }
        return html;
    }

    public String category(String categoryIdOrSlug, HttpServletRequest request) {
        // Categories share the htmlList cache with the home list; the category: prefix keeps their
        // keys apart from the home key "cache".
        String cacheKey = "category:" + categoryIdOrSlug;
        Cache cache = null;
        if (!app.isDev()) {
            cache = cacheManager.getCache(CacheConfig.Caches.htmlList.name());
            Cache.ValueWrapper valueWrapper = cache.get(cacheKey);
            if (valueWrapper != null) {
                return valueWrapper.get().toString();
            }
        }

        Map<String, Object> objectMap = new HashMap<>();

        BaseEntity category = AppContext.getBean(DocumentService.class).findByIdOrSlug(categoryIdOrSlug, "category");
        if (category == null) {
            throw new RuntimeException("404");
        }
        objectMap.put("category", category);

        String html = render(TemplateLoader.templateExists("category") ?  "category" : "index", objectMap);
        if (cache != null) {
            cache.put(cacheKey, html);
        }
        return html;
    }

    public String detail(String articleIdOrSlug, HttpServletRequest request) {
        // Articles share htmlDetail with pages; the detail: and page: prefixes keep an article and
        // a page with the same id from colliding.
        String cacheKey = "detail:" + articleIdOrSlug;
        Cache cache = null;
        if (!app.isDev()) {
            cache = cacheManager.getCache(CacheConfig.Caches.htmlDetail.name());
            Cache.ValueWrapper valueWrapper = cache.get(cacheKey);
            if (valueWrapper != null) {
                return valueWrapper.get().toString();
            }
        }

        Map<String, Object> objectMap = new HashMap<>();

        BaseEntity article = documentService.findByIdOrSlug(articleIdOrSlug, "article");
        if (article == null) {
            throw new RuntimeException("404");
        }
        objectMap.put("article", article);

        String html = render(TemplateLoader.templateExists("single") ?  "single" : "index", objectMap);
        if (cache != null) {
            cache.put(cacheKey, html);
        }
        return html;
    }

    @SneakyThrows
    public String render(String tpl, Map<String, Object> values) {
        // The caller's map is modified: app is added to it, replacing any value already under that
        // key.
        values.put("app", app);
        JinjavaConfig.Builder builder = JinjavaConfig.newBuilder();
        JinjavaConfig config;

        // With nested interpretation off, values containing template syntax are printed rather
        // than evaluated, and rendering is limited to a depth of 10.
        builder.withNestedInterpretationEnabled(false);
        // Dates in templates use a fixed UTC+8 offset and a Simplified Chinese locale regardless
        // of the server's settings.
        builder.withTimeZone(ZoneId.ofOffset("UTC", ZoneOffset.ofHours(8)));
        builder.withCharset(StandardCharsets.UTF_8);
        builder.withLocale(Locale.SIMPLIFIED_CHINESE);
        builder.withMaxRenderDepth(10);
        // JinjavaConfig的构造方法不是公开的，通过反射创建
        Constructor<JinjavaConfig> constructor = JinjavaConfig.class.getDeclaredConstructor(JinjavaConfig.Builder.class);
        constructor.setAccessible(true);
        config = constructor.newInstance(builder);

        // A new engine is built on every call, so each render registers its tags, filter and
        // functions again; TemplateLoader resolves resources the template loads.
        Jinjava jinjava = new Jinjava(config);
        jinjava.setResourceLocator(new TemplateLoader());// 设置资源加载器
        jinjava.getGlobalContext().registerTag(new MyCustomTag());
        jinjava.getGlobalContext().registerTag(new Redirect());
        jinjava.getGlobalContext().registerFilter(new MyAwesomeFilter());
        // Functions are registered with an empty namespace, so templates call them without a
        // prefix, as url(...) or csrfToken().
        jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition("", "url",
                Func.class, "url", String.class, Object[].class));
        jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition("", "asset",
                Func.class, "asset", String.class, Object[].class));
        jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition("", "plugin",
                Func.class, "plugin", String.class, Object[].class));
        jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition("", "fetch",
                Func.class, "fetch", String.class, Object[].class));
        jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition("", "query",
                Func.class, "query", String.class, Object[].class));
        jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition("", "pageLink",
                Func.class, "pageLink", String.class, Pagination.class, Object[].class));
        jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition("", "config",
                Func.class, "config"));
        jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition("", "csrfToken",
                Func.class, "csrfToken"));

        // The .twig extension is added here, so callers pass bare names such as "index".
        String template = TemplateLoader.templateLoad(tpl + ".twig");
        // Values go into a copy of the global context, so per-request data stays out of the
        // engine's shared context.
        Context context = jinjava.getGlobalContextCopy();
        context.putAll(values);
        // Autoescaping is on, so values printed in templates are HTML-escaped unless marked
        // otherwise.
        context.setAutoEscape(true);

        JinjavaInterpreter interpreter = new JinjavaInterpreter(jinjava, context, config);
        String render = interpreter.render(template);
        // Template errors are only printed; the rendered output is still returned and may then be
        // cached by the caller.
        List<TemplateError> errors = interpreter.getErrors();
        for (TemplateError error : errors) {
            System.out.println(error.getFieldName() + " " + error.getLineno() + " " + error.getMessage());
            Exception e = error.getException();
            if (e != null) {
                e.printStackTrace();
            }
        }
        return render;
    }
}
