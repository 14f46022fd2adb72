/*
 * Exposes account endpoints under /api/user: registration and login return a token, whoami returns
 * the current user with a masked mobile, two endpoints change the password either with the old one
 * or with an SMS code, and a task endpoint lists the task codes the caller may use. The current
 * user is read from the shared AppContext. Task codes come from task records loaded through
 * DocumentService and are filtered by role, with GuardService deciding whether the caller is
 * super.
 */
package net.norvedor.cpress.controller;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.authz.Guard;
import net.norvedor.cpress.authz.GuardService;
import net.norvedor.cpress.common.JsonResult;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.dto.UserCreateDto;
import net.norvedor.cpress.entity.Role;
import net.norvedor.cpress.entity.Task;
import net.norvedor.cpress.entity.User;
import net.norvedor.cpress.service.DocumentService;
import net.norvedor.cpress.service.UserService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户相关
 *
 */
@RestController
@RequestMapping("/api/user")
public class UserController {
    @Resource
    UserService userService;
    @Resource
    AppContext app;
    @Resource
    DocumentService documentService;
    @Resource
    GuardService guardService;

    /**
     * Wraps the token from UserService.register in a one-entry map, so the JSON body holds a
     * single token field.
     */
    @PostMapping("/register")
    public JsonResult<?> register(@Valid UserCreateDto dto) {
        String token = userService.register(dto);
        return JsonResult.success(new HashMap<String, String>() {{
            put("token", token);
        }});
    }

    /**
     * Picks the method by the password field: any non-empty password means account login and the
     * SMS fields are ignored; otherwise mobile, key and code are used, and createIfNotExist is
     * true only for the exact value yes.
     */
    @PostMapping("/login")
    public JsonResult<?> login(HttpServletRequest request) {
        String account = request.getParameter("account");
        String password = request.getParameter("password");
        String mobile = request.getParameter("mobile");
        String verificationKey = request.getParameter("verificationKey");
        String verificationCode = request.getParameter("verificationCode");
        boolean createIfNotExist = "yes".equals(request.getParameter("createIfNotExist"));

        String token;
        if (!StringUtils.isEmpty(password)) {
            token = userService.login(account, password);
        } else {
            token = userService.loginWithSms(mobile, verificationKey, verificationCode, createIfNotExist);
        }
        return JsonResult.success(new HashMap<String, String>() {{
            put("token", token);
        }});
    }

    @GetMapping("/whoami")
    @Guard(role = "user")
    public JsonResult<?> whoami(HttpServletRequest request) {
        User user = app.getUser();
        // Masks the mobile on the user object itself by keeping the first three characters and
        // everything from index 7, e.g. 12345678901 becomes 123**8901; a mobile shorter than seven
        // characters makes substring throw.
        if (!StringUtils.isEmpty(user.getMobile())) {
            user.setMobile(user.getMobile().substring(0, 3) + "**" + user.getMobile().substring(7));
        }

        return JsonResult.success(app.getUser());
    }

    @PostMapping("/password")
    @Guard(role = "user")
    public JsonResult<?> password(HttpServletRequest request) {
        String oldPassword = request.getParameter("oldPassword");
        String newPassword = request.getParameter("newPassword");

        // Passes the logged-in user together with both raw parameters to UserService.
        userService.changePassword(app.getUser(), oldPassword, newPassword);
        return JsonResult.success();
    }

    @PostMapping("/password/sms")
    public JsonResult<?> passwordBySms(HttpServletRequest request) {
        String mobile = request.getParameter("mobile");
        String verificationKey = request.getParameter("verificationKey");
        String verificationCode = request.getParameter("verificationCode");
        String newPassword = request.getParameter("newPassword");

        userService.changePasswordSms(mobile, verificationKey, verificationCode, newPassword);
        return JsonResult.success();
    }

    @GetMapping("/task")
    public JsonResult<?> listTaskCodes() {
        User user = app.getUser();
        // Loads at most 1000 task records, highest id first; the cast through raw List treats the
        // document list as Task objects.
        List<Task> taskList = (List<Task>) (List) documentService.find("task", new HashMap<String, Object>(){{
            put("order", "id DESC");
            put("limit", 1000);
        }}).getList();

        Set<String> taskCodes = new HashSet<>();
        // The super role gets every code among the loaded tasks, so tasks beyond the 1000 limit
        // are left out.
        if (guardService.can("role", user, "super")) {
            for(int i = 0; i < taskList.size(); i++) {
                taskCodes.add((String) taskList.get(i).getAttr("code"));
            }
            return JsonResult.success(taskCodes);
        }

        // Other users get the union of codes over their roles; an empty role list returns an empty
        // set at once.
        List<Role> roles = (List<Role>) user.getAttr("roles");
        if (roles.size() == 0) {
            return JsonResult.success(new HashSet<String>());
        }

        for(Role role: roles) {
            List<Task> tasks = (List<Task>) role.getAttr("tasks");
            // Roles without tasks and tasks without a code are skipped, and the Set drops codes
            // shared by several roles.
            if (tasks == null) {
                continue;
            }
            for(Task task: tasks) {
                String code = (String) task.getAttr("code");
                if (code == null) {
                    continue;
                }
                taskCodes.add(code);
            }
        }

        return JsonResult.success(taskCodes);
    }
}
