/*
 * Spring-managed holder that exposes the application context through static lookups and keeps
 * per-thread request state in a ThreadLocal map. Spring calls setApplicationContext at startup,
 * and after that getBean works from any code. Each handling thread must call init before setVal or
 * getVal, and remove when it is done. The page-type flags, the request, the user id and a cached
 * User are all read from that map, and can and getUser turn the stored id into a permission check
 * or a loaded user.
 */
package net.norvedor.cpress;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import net.norvedor.cpress.authz.GuardService;
import net.norvedor.cpress.entity.User;
import net.norvedor.cpress.model.Model;
import net.norvedor.cpress.service.DocumentService;
import net.norvedor.cpress.service.OptionService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class AppContext implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent>{

    @Value("${spring.profiles.active:NA}")
    private String activeProfile;

    @Value("${app.package}")
    private String appPackage;

    public String getAppPackage(){
        return appPackage;
    }

    /**
     * True for the dev profile. Otherwise the protocol of this class's package URL decides: it is
     * "jar" inside a packaged jar, giving false, and "file" when running from compiled classes,
     * giving true.
     */
    public boolean isDev(){
        if ("dev".equals(activeProfile)){
            return true;
        }
        // 运行jar 时为 false
        String protocol = AppContext.class.getResource("").getProtocol();
        return !"jar".equals(protocol);
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {

    }

    /**
     * Static so that the static helpers can reach it. It is null until Spring calls
     * setApplicationContext, so getBean throws NullPointerException before then.
     */
    private static ApplicationContext applicationContext = null;

    public static ApplicationContext getApplicationContext(){
        return applicationContext;
    }

    public static AppContext getInstance(){
        return getBean(AppContext.class);
    }

    public static Object getBean(String name){
        return getApplicationContext().getBean(name);
    }

    public static <T> T getBean(Class<T> clazz){
        return getApplicationContext().getBean(clazz);
    }

    public Model getModel(String modelName) {
        return getBean(OptionService.class).getModel(modelName);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        AppContext.applicationContext = applicationContext;
    }

    // user local
    private static final ThreadLocal<Map<Object, Object>> values = new ThreadLocal<>();
    public static final String LOGIN_FROM_COOKIE_KEY = "loginFromCookie";

    /**
     * Must run on a thread before setVal or getVal, otherwise values.get() returns null and they
     * throw NullPointerException. Calling it again discards the thread's earlier values.
     */
    public void init() {
        values.set(new HashMap<>());
    }

    /**
     * Drops this thread's map so that a reused pooled thread does not see a previous request's
     * user or flags.
     */
    public void remove(){
        values.remove();
    }

    public void setVal(Object k, Object v) {
        values.get().put(k,v);
    }

    public Object getVal(Object k) {
        return values.get().get(k);
    }

    public HttpServletRequest getRequest(){
        return (HttpServletRequest) getVal("request");
    }

    /**
     * A flag counts only when it is stored as Boolean true; a missing key or any other value reads
     * as false.
     */
    public boolean isHome() {
        return Objects.equals(getVal("isHome"), true);
    }

    public boolean isCategory() {
        return Objects.equals(getVal("isCategory"), true);
    }

    public boolean isSingle() {
        return Objects.equals(getVal("isSingle"), true);
    }

    public boolean isPage() {
        return Objects.equals(getVal("isPage"), true);
    }

    public boolean isTag() {
        return Objects.equals(getVal("isTag"), true);
    }

    public boolean isSearch() {
        return Objects.equals(getVal("isSearch"), true);
    }

    public boolean isComment(){
        return Objects.equals(getVal("isComment"), true);
    }

    public boolean isError() {
        return Objects.equals(getVal("isError"), true);
    }

    public boolean isGuest(){
        return getUserId() == null;
    }

    public void setUserId(Long userId, boolean fromCookie) {
        setVal("userId", userId);
        setVal(LOGIN_FROM_COOKIE_KEY, fromCookie);
    }

    public Long getUserId() {
        return (Long)getVal("userId");
    }

    /**
     * Guests are refused without a lookup. Otherwise GuardService resolves the "taskGate" bean,
     * and the root user always passes.
     */
    public boolean can(String taskCode) {
        if (isGuest()) return false;
        return getBean(GuardService.class).can("task", getUser(), taskCode);
    }

    /**
     * Loads the user through DocumentService once per thread and stores it under "user". A null
     * lookup stores null, so the next call queries again.
     */
    public User getUser(){
        Long userId = getUserId();
        if (userId == null) return null;
        User user = (User) getVal("user");
        if (user != null) return user; // cache
        user = getBean(DocumentService.class).findById(userId, Model.create("user"));
        setVal("user", user);
        return user;
    }

    // request segment
    public String segment(int n){
        // For the URI "/post/12", split gives ["", "post", "12"], so segment(1) is "post" and
        // segment(0) is the empty string. Trailing empty parts are dropped, and a negative n
        // throws.
        String[] segments = getRequest().getRequestURI().split("/");
        if (n < segments.length){
            return segments[n];
        }
        return null;
    }

}
