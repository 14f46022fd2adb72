package net.norvedor.cpress.entity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.norvedor.cpress.common.JsonResult;
import net.norvedor.cpress.controller.Action;

/**
 * Entity class of the test model "demo", with one action and one plain method.
 */
public class Demo extends Document {
    @Action
    public static Object hello(HttpServletRequest request, HttpServletResponse response) {
        return JsonResult.success("hello " + request.getParameter("name"));
    }

    public static Object hidden(HttpServletRequest request, HttpServletResponse response) {
        return JsonResult.success("hidden");
    }
}
