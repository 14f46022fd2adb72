/*
 * Static helper functions for templates: running SQL with positional or named parameters, fetching
 * published documents, building asset, page and pagination links, issuing a CSRF token into the
 * session, calling a function in a plugin's Groovy script, and escaping or stripping HTML. Spring
 * creates the bean and calls setApplicationContext, which stores the context in a static field.
 * fetch, asset, url and pageLink look up services through that field, so they need it set first.
 * url and asset end in buildQueryString, and pageLink calls url for every link and buildTag for
 * every element, so a change to either shows up in all pagination markup. fetch, asset, url,
 * pageLink and plugin catch any exception, print its stack trace and return null.
 */
package net.norvedor.cpress.template;

import com.hubspot.jinjava.objects.SafeString;

import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.entity.Option;
import net.norvedor.cpress.groovy.GroovyUtils;
import net.norvedor.cpress.model.Model;
import net.norvedor.cpress.service.DocumentService;
import net.norvedor.cpress.service.OptionService;
import net.norvedor.sfdb.Db;
import net.norvedor.sfdb.Pagination;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring bean so the context gets injected; every helper is static and is called
 * without an instance.
 */
@Component
public class Func implements ApplicationContextAware {

    /**
     * Shared by all static helpers and null until Spring calls setApplicationContext, so the bean
     * lookups in fetch, asset, url and pageLink fail before then.
     */
    private static ApplicationContext applicationContext;
    /**
     * CSRF token
     */
    public static final String CSRF_TOKEN_KEY = "_csrf_token";

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // An instance method writes the static field, so the last context injected is the one
        // every helper uses.
        Func.applicationContext = applicationContext;
    }

    /**
     * 字符统计
     * @param mainStr
     * @param subStr
     * @return
     */
    private static int substrCount(String mainStr,String subStr){
        // Counts non-overlapping occurrences of subStr; query uses it to learn how many '?'
        // placeholders the SQL has.
        int count = 0;
        int index = 0;
        int mainStrLength = mainStr.length();
        int subStrLength = subStr.length();
        // A needle longer than the text cannot occur, so it returns before searching.
        if(subStrLength > mainStrLength){
            return 0;
        }
        while((index = mainStr.indexOf(subStr,index))!=-1){
            count ++;
            // Skipping past the whole match keeps counts non-overlapping: "aaaa" with "aa" gives
            // 2, not 3.
            index +=subStrLength;
        }
        return count;
    }

    /**
     * 执行sql
     * @param sql      sql语句(例子1: select * from document where (status=? or status=?) limit ? 例子2: select * from document where type=:type and status=:status limit :limit)
     * @param args     第一种情况: (参数(0) 参数(1) 参数(limit))  第二种情况: ({type: 具体类型, status: 状态值, limit: 分页})
     * @return
     */
    public static Object query(String sql, Object... args) {
        // LinkedHashMap keeps parameters in placeholder order. With no args the SQL runs unchanged
        // with an empty map.
        Map<String, Object> params = new LinkedHashMap<>();
        if (args.length > 0) {
            // A Map as first argument becomes the named-parameter map for :name placeholders, and
            // any further arguments are ignored.
            if (args[0] instanceof Map) {
                params = (Map)args[0];
            } else {
                // Every '?' character in the SQL text is counted, wherever it appears.
                int count = substrCount(sql, "?");
                for (int i = 0; i < args.length; i ++) {
                    // Each '?' is rewritten left to right to :v0, :v1, ...; "status=? or status=?
                    // limit ?" with ("a", "b", 10) becomes "status=:v0 or status=:v1 limit :v2"
                    // with v0=a, v1=b, v2=10. An argument with no '?' left still gets a v entry
                    // but no placeholder.
                    sql = sql.replaceFirst("\\?", ":v" + i);
                    params.put("v" + i, args[i]);
                }
                // Placeholders beyond the supplied arguments are bound to null, so passing only
                // ("a") to the example above binds v1 and v2 as null.
                for (int i = args.length; i < count; i ++) {
                    sql = sql.replaceFirst("\\?", ":v" + i);
                    params.put("v" + i, null);
                }
            }
        }
        return Db.use().query(sql, params);
    }

    /**
     * 获取文档
     * @param type 内容类型名称(reference: pages, posts, product)
     * @param args $param = ["id" => 123, "status" => "normal", "order" => "id", "asc" => false]
     * @return
     */
    public static Object fetch(String type, Object... args) {
        // The first argument must be a Map of filters; it is the caller's own map and gets
        // modified. A wrong argument type or a failed model lookup is printed and yields null.
        try {
            Map<String, Object> param;
            if (args.length > 0) {
                param = (Map<String, Object>)args[0];
            } else {
                param = new LinkedHashMap<>();
            }

            final Model model = applicationContext.getBean(OptionService.class).getModel(type);
            // Types whose model has a status column are restricted to status normal, overriding
            // any status the caller passed.
            if (model.getColumns().contains("status")) {
                param.put("status", "normal");
            }
            return applicationContext.getBean(DocumentService.class).find(type, param);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 资源
     * @param path
     * @param args
     * @return
     */
    public static String asset(String path, Object... args) {
        // params stays null when no map is passed, which later selects a URL without a query
        // string.
        Map<String, Object> params = null;
        if (args.length > 0) {
            params = (Map<String, Object>)args[0];
        }
        // In dev mode a random version value is added unless the caller gave one, so the URL
        // differs on each render and cached copies are bypassed.
        if (AppContext.getInstance().isDev()) {
            if (params == null) {
                params = new HashMap<>();
            }
            if (!params.containsKey("version")) {
                params.put("version", Math.random());
            }
        }

        try {
            final ContentService contentService = applicationContext.getBean(ContentService.class);
            // path is appended directly, so it should start with '/': theme default and
            // "/css/a.css" give baseUrl + "/themes/default/css/a.css", plus "?version=0.42..." in
            // dev mode.
            final String full = "/themes/" + contentService.getCurrentTheme() + path;
            if (params == null) {
                return contentService.getBaseUrl() + full;
            } else {
                return contentService.getBaseUrl() + buildQueryString(full, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 链接
     * @param path 例子a/b/c 或者 http://example.com/a/b
     * @param args
     * @return
     */
    public static String url(String path, Object... args) {
        try {
            String base;
            // Absolute http and https URLs skip the base URL; everything else, including paths
            // starting with '/', is prefixed with getBaseUrl().
            if (path.startsWith("http://") || path.startsWith("https://")) {
                base = "";
            } else {
                final ContentService contentService = applicationContext.getBean(ContentService.class);
                base = contentService.getBaseUrl();
            }

            // Only the first extra argument is read, as a Map of query parameters; "a/b" with {x:
            // 1} gives base + "a/b?x=1".
            if (args.length == 0) {
                return base  + path;
            } else {
                final Map<String, Object> param = (Map<String, Object>)args[0];
                return base  + buildQueryString(path, param);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取csrf token
     * @return
     */
    public static String csrfToken() {
        // Every call issues a fresh UUID and overwrites the session attribute under
        // CSRF_TOKEN_KEY, so only the token from the most recent call is stored.
        final String token = UUID.randomUUID().toString();
        AppContext.getInstance().getRequest().getSession().setAttribute(CSRF_TOKEN_KEY, token);
        return token;
    }

    /**
     * 构造查询字符串
     * @param path
     * @param param
     * @return
     */
    public static String buildQueryString(String path, Map<String, Object> param) {
        final StringBuilder sb  =new StringBuilder();
        sb.append(path);
        // Continues an existing query with '&' instead of starting a second one: "/p?a=1" with {b:
        // "x y"} gives "/p?a=1&b=x+y".
        sb.append(path.indexOf('?') == -1 ? '?' : '&');
        for (String item : param.keySet()) {
            sb.append(urlEncode(item));
            sb.append("=");
            // Values go through String.valueOf, so a null value is sent as the text "null".
            sb.append(urlEncode(param.get(item)));
            sb.append("&");
        }
        final String url = sb.toString();
        // Drops the trailing '&'; with an empty map it drops the '?' instead, returning the path
        // unchanged.
        return url.substring(0, url.length() -1 );
    }

    /**
     * Renders pagination HTML. args[0] is an optional map of query parameters copied into every
     * link, args[1] an optional map of display options, and null or "" skips either. The search
     * map is written to, so a caller's map ends up modified.
     */
    public static SafeString pageLink(String base, Pagination pagination, Object... args) {
        try {
            // No pages means no markup at all, not even the root element.
            if (pagination.getMaxPage() < 1) {
                return new SafeString("");
            }

            Map<String, Object> search;
            if (args.length >= 1 && args[0] != null && !"".equals(args[0])) {
                search = (Map<String, Object>) args[0];
            } else {
                search = new LinkedHashMap<>();
            }

            Map<String, Object> param;
            if (args.length >= 2 && args[1] != null && !"".equals(args[1])) {
                param = (Map<String, Object>) args[1];
            } else {
                param = new LinkedHashMap<>();
            }
            // putIfAbsent fills defaults without replacing caller options, and also writes the
            // defaults into a map the caller passed.
            param.putIfAbsent("maxButtonCount", 10);
            param.putIfAbsent("rootTag", "ul");
            param.putIfAbsent("itemTag", "li");
            param.putIfAbsent("currentTag", "span");
            param.putIfAbsent("rootClass", "pagination");
            param.putIfAbsent("currentClass", "active");
            param.putIfAbsent("prevPageLabel", "上一页");
            param.putIfAbsent("nextPageLabel", "下一页");
            param.putIfAbsent("pageVar", "page");
            // String.valueOf followed by parseInt accepts both numbers and numeric strings for
            // maxButtonCount.
            final int buttonCount = Integer.parseInt(String.valueOf(param.get("maxButtonCount")));
            final String rootTag = String.valueOf(param.get("rootTag"));
            final String itemTag = String.valueOf(param.get("itemTag"));
            final String currentTag = String.valueOf(param.get("currentTag"));
            final String rootClass = String.valueOf(param.get("rootClass"));
            final String currentClass = String.valueOf(param.get("currentClass"));
            final String prevPageLabel = String.valueOf(param.get("prevPageLabel"));
            final String nextPageLabel = String.valueOf(param.get("nextPageLabel"));
            final String pageVar = String.valueOf(param.get("pageVar"));
            final StringBuilder sb = new StringBuilder();

            // An empty prevPageLabel leaves out the previous-page link.
            if (StringUtils.hasText(prevPageLabel)) {
                final LinkedHashMap<String, Object> attr = new LinkedHashMap<>();
                String tag = "a";
                // On page 1 the label is rendered in currentTag with no href. Without an itemTag
                // the disabled class goes on that element, otherwise on the wrapper.
                if (pagination.getPage() == 1) {
                    tag = currentTag;
                    if (!StringUtils.hasText(itemTag)) {
                        attr.put("class", "disabled");
                    }
                } else {
                    // search is shared by every link, so each link sets pageVar just before
                    // calling url.
                    search.put(pageVar, pagination.getPage() - 1);
                    attr.put("href", url(base, search));
                }
                final String item = buildTag(tag, prevPageLabel, attr, true);
                if (StringUtils.hasText(itemTag)) {
                    final LinkedHashMap<String, Object> attr2 = new LinkedHashMap<>();
                    if (pagination.getPage() == 1) {
                        attr2.put("class", "disabled");
                    }
                    sb.append(buildTag(itemTag, item, attr2, false));
                } else {
                    sb.append(item);
                }
            }

            for (Long i : pagination.getNumbers(buttonCount)) {
                search.put(pageVar, i);
                // Page 1 links carry no page parameter: with base "list" and no other search
                // values, page 1 links to base URL + "list" and page 2 to "list?page=2".
                if (i == 1) {
                    search.remove(pageVar);
                }
                final LinkedHashMap<String, Object> attr = new LinkedHashMap<>();
                String tag = "a";
                // The current page is shown in currentTag, without an href or the page-link class.
                if (pagination.getPage() == i) {
                    tag = currentTag;
                    if (!StringUtils.hasText(itemTag)) {
                        attr.put("class", currentClass);
                    }
                } else {
                    attr.put("class", attr.containsKey("class") ? (attr.get("class")) + " page-link" : "page-link");
                    attr.put("href", url(base, search));
                }
                // encode true escapes the page number or label; the href value only has double
                // quotes replaced inside buildTag.
                final String item = buildTag(tag, i, attr, true);
                if (StringUtils.hasText(itemTag)) {
                    final LinkedHashMap<String, Object> attr2 = new LinkedHashMap<>();
                    if (pagination.getPage() == i) {
                        attr2.put("class", currentClass);
                    }
                    // With default options the wrapper class is "active page-item" for the current
                    // page and "page-item" otherwise.
                    attr2.put("class", attr2.containsKey("class") ? (attr2.get("class")) + " page-item" : "page-item");
                    sb.append(buildTag(itemTag, item, attr2, false));
                } else {
                    sb.append(item);
                }
            }

            if (StringUtils.hasText(nextPageLabel)) {
                final LinkedHashMap<String, Object> attr = new LinkedHashMap<>();
                String tag = "a";
                // At the last page the next label is rendered the way the previous label is on
                // page 1.
                if (pagination.getPage() == pagination.getMaxPage()) {
                    tag = currentTag;
                    if (!StringUtils.hasText(itemTag)) {
                        attr.put("class", "disabled");
                    }
                } else {
                    search.put(pageVar, pagination.getPage() + 1);
                    attr.put("href", url(base, search));
                }
                final String item = buildTag(tag, nextPageLabel, attr, true);
                if (StringUtils.hasText(itemTag)) {
                    final LinkedHashMap<String, Object> attr2 = new LinkedHashMap<>();
                    if (pagination.getPage() == pagination.getMaxPage()) {
                        attr2.put("class", "disabled");
                    }
                    sb.append(buildTag(itemTag, item, attr2, false));
                } else {
                    sb.append(item);
                }
            }

            final LinkedHashMap<String, Object> attr = new LinkedHashMap<>();
            attr.put("class", rootClass);
            // SafeString keeps Jinjava from escaping the generated markup when autoescaping is on.
            return new SafeString(buildTag(rootTag, sb.toString(), attr, false));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes <tag k="v" ...>inner</tag>, so ("a", 2, {href: "/p?page=2"}, true) gives <a
     * href="/p?page=2">2</a>. Attribute names and values only get double quotes replaced. inner is
     * HTML-escaped only when encode is true, which is why nested markup is passed with false.
     */
    private static String buildTag(String tag, Object inner, Map<String, Object> attr, boolean encode) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append(tag);
        if (attr != null) {
            for (String key : attr.keySet()) {
                sb.append(" ");
                sb.append(quot(key));
                sb.append("=\"");
                sb.append(quot(String.valueOf(attr.get(key))));
                sb.append("\"");
            }
        }
        sb.append(">");
        sb.append(encode ? htmlEncode(String.valueOf(inner)) : inner);
        sb.append("</");
        sb.append(tag);
        sb.append(">");
        return sb.toString();
    }

    /**
     * 插件功能
     * @param plugin 插件&调用名
     * @param args 参数列表
     * @return
     */
    public static Object plugin(String plugin, Object... args) {
        // Expects "plugin.function", split at the first dot: "seo.title" loads
        // ./plugins/seo/seo.groovy relative to the working directory and calls title(args).
        // Without a dot it returns "".
        try {
            int ind = plugin.indexOf('.');
            if (ind == -1) {
                System.out.println("插件调用格式错误");
                return "";
            }
            final String pluginName = plugin.substring(0, ind);
            final String func = plugin.substring(ind + 1);
            final String file = "./plugins/" + pluginName + "/" + pluginName + ".groovy";
            String groovyScript = GroovyUtils.getGroovyScript(file);
            // The prepended line makes the script return the named function's result. Functions
            // declared in a Groovy script become methods of the script class, so calling one
            // before its declaration works. Line numbers in script errors are shifted by one.
            groovyScript = "return " + func + "(args)\n" + groovyScript;
            // A new shell per call parses the script again each time; the varargs array reaches
            // the script as the variable args.
            GroovyShell shell = new GroovyShell();
            shell.setVariable("args", args);
            Script script = shell.parse(groovyScript);
            return script.run();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * html转义
     * @param source
     * @return
     */
    public static String htmlEncode(String source) {
        // null becomes "". Ampersand, angle brackets and double quotes become entities, single
        // quotes are kept, and line feeds and carriage returns are removed, so "a<b" followed by a
        // newline gives "a&lt;b".
        if (source == null) {
            return "";
        } else {

            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < source.length(); i++) {
                char c = source.charAt(i);
                switch (c) {
                    case '&':
                        buffer.append("&amp;");
                        break;
                    case '<':
                        buffer.append("&lt;");
                        break;
                    case '>':
                        buffer.append("&gt;");
                        break;
                    case '"':
                        buffer.append("&quot;");
                        break;
                    case '\n':
                    case '\r':
                        break;
                    default:
                        buffer.append(c);
                        break;
                }
            }

            return buffer.toString();
        }
    }

    /**
     * " 符号转义
     * @param str
     * @return
     */
    public static String quot(String str) {
        // Only double quotes are replaced; buildTag uses it for attribute names and values, which
        // it always wraps in double quotes.
        if (str == null) {
            return null;
        } else {
            return str.replace("\"", "&quot;");
        }
    }

    /**
     * url encode 转字符
     * @param str
     * @return
     */
    private static String urlEncode(Object str) {
        try {
            // Form-style UTF-8 encoding: spaces become '+', and a null object becomes "null".
            return URLEncoder.encode(String.valueOf(str), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 清除html标签
     * @param html
     * @return
     */
    public static String stripTags(String html) {
        // Unwraps innermost tag pairs until none is left, so "<b><i>x</i></b>" becomes "x".
        Pattern p = Pattern.compile("<[^>]+>([^<]*)</[^>]+>");
        // The matcher is rebuilt after each replacement because html has changed; replaceFirst
        // hits the same first match that find located.
        Matcher m = p.matcher(html);
        while (m.find()) {
            // quoteReplacement keeps '$' and '\' in the text from being read as group references.
            // Only an opening tag followed by text without '<' and then a closing tag is removed,
            // so a trailing <br> stays.
            html = html.replaceFirst("<[^>]+>([^<]*)</[^>]+>", Matcher.quoteReplacement(m.group(1)));
            m = p.matcher(html);
        }
        return html;
    }

    /**
     * 获取配置值
     * @return
     */
    public static Map<String, String> config() {
        // Option names under the site prefix become keys without the prefix and the one character
        // after it, so "site.title" becomes "title".
        String prefix = "site";
        Map<String, String> res = new HashMap<>();
        List<Option> optionList = AppContext.getBean(OptionService.class).findByPrefix(prefix);
        for (Option option : optionList) {
            String name = option.getName();
            String value = option.getValue();
            res.put(name.substring(prefix.length() + 1), value);
        }
        return res;
    }

}
