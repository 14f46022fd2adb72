/*
 * Lists the locally installed themes and switches the current one, which is stored as the
 * "currentTheme" option only when the name matches an installed theme.
 */
package net.norvedor.cpress.controller;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Resource;

import net.norvedor.cpress.authz.Guard;
import net.norvedor.cpress.common.JsonResult;
import net.norvedor.cpress.dto.Theme;
import net.norvedor.cpress.service.OptionService;
import net.norvedor.cpress.service.ThemeService;
import net.norvedor.cpress.template.ContentService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 主题管理controller
 */

@RestController
public class ThemeController {
    @Resource
    ThemeService themeService;

    @Resource
    ContentService contentService;

    @Resource
    OptionService optionService;

    /**
     * Returns the active theme together with every local theme.
     */
    @GetMapping("/api/theme/list")
    @Guard(role = "admin")
    public JsonResult list() {
        return JsonResult.success(new LinkedHashMap<String, Object>() {{
            put("currentTheme", contentService.getCurrentTheme());
            put("list", themeService.findLocalThemeList());
        }});
    }


    @PostMapping("/api/theme/change")
    @Guard(role = "admin")
    public JsonResult change(String name) {
        // Only a name found among the local themes is saved; any other name, or a missing one,
        // returns "主题不存在".
        List<Theme> localThemeList = themeService.findLocalThemeList();
        for (Theme theme : localThemeList)  {
            if (theme.getName().equals(name)) {
                // The response wraps whatever optionService.save returns.
                return new JsonResult<>(optionService.save("currentTheme", name));
            }
        }
        return JsonResult.failure("主题不存在");
    }
}
