/*
 * Runs before each matched handler. It skips CORS preflight requests and refuses ".twig" paths. It
 * then finds the caller from a token or a signed request and stores the user id in AppContext.
 * Next it enforces any Guard annotation on the controller method. Finally ContentService gets the
 * last word on whether the request goes on. The user must be stored before check runs, because
 * check reads it back from the shared AppContext.
 */
package net.norvedor.cpress.config;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.authz.Guard;
import net.norvedor.cpress.authz.GuardService;
import net.norvedor.cpress.common.BusinessException;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.entity.Role;
import net.norvedor.cpress.service.SignService;
import net.norvedor.cpress.service.UserService;
import net.norvedor.cpress.template.ContentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 拦截器
 */
@Component
public class CPressInterceptor implements HandlerInterceptor {

    private final static Logger log = LoggerFactory.getLogger(CPressInterceptor.class);

    @Resource
    ContentService contentService;

    @Resource
    GuardService guardService;

    @Resource
    UserService userService;

    @Resource
    AppContext app;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        // 跨域请求，浏览器在发送正式 POST 请求之前会预先发送一次OPTIONS请求进行检测，跳过即可。
        if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            return true;
        }

        // Template files are never served directly. The request stops here with status 404 and a
        // plain "404 Not Found" body.
        if (request.getRequestURI().endsWith(".twig")) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.getWriter().write("404 Not Found");
            return false;
        }

        // The token is looked for first in the "token" header, then in a request parameter, then
        // in a cookie. Only the cookie source sets fromCookie, which is passed on to AppContext.
        String token = request.getHeader("token");
        if (!StringUtils.hasText(token)) {
            token = request.getParameter("token");
        }
        boolean fromCookie = false;
        if (!StringUtils.hasText(token)) {
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if ("token".equals(cookie.getName())) {
                        token = cookie.getValue();
                        fromCookie = true;
                        break;
                    }
                }
            }
        }

        // init is called on every request that gets this far, before any user id is stored.
        app.init();

        if (StringUtils.hasText(token)) {
            // Any exception from parsing is swallowed, so a bad token leaves the request
            // anonymous. A guarded method then fails in check with INVALID_TOKEN.
            try {
                Long userId = userService.parseJwtToken(token);
                if (userId != null && userId > 0) {
                    app.setUserId(userId, fromCookie);
                }
            } catch (Exception ignored){ }
        } else {
            // The signed-request path is tried only when no token text was found. It needs
            // accessKey, nonceStr, timestamp and sign; signType may be absent. A timestamp that is
            // not a number makes Long.parseLong throw out of preHandle.
            String accessKey = request.getParameter("accessKey");
            String nonceStr = request.getParameter("nonceStr");
            String timestamp = request.getParameter("timestamp");
            String signType = request.getParameter("signType");
            String sign = request.getParameter("sign");
            if (!StringUtils.isEmpty(accessKey)
                    && !StringUtils.isEmpty(nonceStr)
                    && !StringUtils.isEmpty(timestamp)
                    && !StringUtils.isEmpty(sign)
            ) {
                Long userId = AppContext.getBean(SignService.class)
                        .md5Verify(accessKey, nonceStr, Long.parseLong(timestamp), signType, sign);
                if (userId != null && userId > 0) {
                    app.setUserId(userId, fromCookie);
                }
            }
        }

        // Only controller methods are checked for Guard; other handler kinds, such as the static
        // resource handlers, skip the check.
        if (handler instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            Guard guard = handlerMethod.getMethod().getAnnotation(Guard.class);
            if (guard != null) {
                check(guard);
            }
        }

        // The boolean from ContentService becomes preHandle's result, so false stops the request
        // before the controller runs.
        return contentService.handle(request, response);
    }

    /**
     * The role check runs before the task check, and each runs only when its Guard element is
     * non-empty; both must pass. A failure gives NO_ROLE when the user's "roles" list is empty and
     * FORBIDDEN otherwise.
     */
    public void check(Guard guard) {
        // A missing user id fails the check even when the Guard names no role or task.
        if (app.getUserId() == null) {
            throw new BusinessException("INVALID_TOKEN", "请登录");
        }
        String role = guard.role();
        if (!StringUtils.isEmpty(role)) {
            boolean res = guardService.can("role", app.getUser(),  role);
            if (!res) {
                List<Role> roles = (List<Role>) app.getUser().getAttr("roles");
                if (roles.size() == 0) {
                    throw new BusinessException("NO_ROLE", "你无权操作");
                } else {
                    throw new BusinessException("FORBIDDEN", "你无权操作");
                }
            }
        }
        String task = guard.task();
        if (!StringUtils.isEmpty(task)) {
            boolean res = guardService.can("task", app.getUser(),  task);
            if (!res) {
                List<Role> roles = (List<Role>) app.getUser().getAttr("roles");
                if (roles.size() == 0) {
                    throw new BusinessException("NO_ROLE", "你无权操作");
                } else {
                    throw new BusinessException("FORBIDDEN", "你无权操作");
                }
            }
        }
    }

}
