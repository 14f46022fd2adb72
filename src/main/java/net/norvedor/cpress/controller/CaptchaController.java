/*
 * Serves image captchas in two calls: create returns a key from CaptchaService, and show takes
 * that key and writes the matching image into the response. A client must call create before show.
 */
package net.norvedor.cpress.controller;

import com.google.code.kaptcha.impl.DefaultKaptcha;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import net.norvedor.cpress.common.JsonResult;
import net.norvedor.cpress.dto.CaptchaResultDto;
import net.norvedor.cpress.service.CaptchaService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 图形验证码控制器
 */
@Api(tags = "图形验证码")
@RestController
@RequestMapping(path = "/api/captcha")
public class CaptchaController {

    @Resource
    CaptchaService captchaService;

    @Resource
    DefaultKaptcha captchaProducer;

    /**
     * 产生验证码key. 返回一个key, 传到show方法获取图形验证码
     */
    @ApiOperation(value = "获取图形验证码key")
    @PostMapping(path = "/create")
    public JsonResult<CaptchaResultDto> create() {
        // The shared DefaultKaptcha producer is passed along, so the service generates its text
        // with the same producer that draws the image later.
        return JsonResult.success(captchaService.generateKey(captchaProducer));
    }

    /**
     * 以图片的方式产生验证码
     */
    @ApiOperation(value = "获取图形验证码")
    @GetMapping(path = "/show")
    public void captcha(@RequestParam String captchaKey, HttpServletResponse response) throws Exception {
        // The image is written directly to the servlet response, so the method returns nothing and
        // no JsonResult wraps the output.
        captchaService.generateImg(captchaKey, captchaProducer, response);
    }
}
