/*
 * Accepts a file from a logged-in user, either as a multipart field or, when that field is absent
 * or empty, as the raw request body, and writes it under the configured upload directory. Each
 * file goes into a subfolder derived from the current calendar and gets a random UUID name. Both
 * paths enforce the same size limit, and only the multipart path restricts extensions. The stored
 * relative path is then put into the upload cache under a fresh random key, and the key plus a
 * public /uploads/ URL are returned.
 */
package net.norvedor.cpress.controller;

import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.ValidationException;

import net.norvedor.cpress.authz.Guard;
import net.norvedor.cpress.common.JsonResult;
import net.norvedor.cpress.config.CacheConfig;
import net.norvedor.cpress.dto.AttachmentCreate;
import net.norvedor.cpress.dto.UploadDto;
import net.norvedor.cpress.template.Func;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传
 *
 */
@RestController
public class UploadController {
    /**
     * Supplies the uploadImg cache that maps each returned key to the stored relative path.
     */
    @Resource
    CacheManager cacheManager;

    @Value("${app.upload.path}")
    private String uploadPath;

    /**
     * Limit in megabytes; the checks multiply it by 1,000,000, so 8 allows at most 8,000,000
     * bytes.
     */
    private final int fileMaxSize = 8; // 8M

    /**
     * Lowercase extensions accepted on the multipart path, filled by an instance initializer on an
     * anonymous ArrayList subclass; the same list is joined with 、 into the rejection message.
     */
    private final List<String> fileExtensions = new ArrayList<String>(){
        {
            add("png");
            add("jpg");
            add("jpeg");
            add("gif");

            add("zip");
            add("rar");
            add("7z");
            add("doc");
            add("docx");
            add("xls");
            add("xlsx");
            add("ppt");
            add("pptx");
            add("pdf");
            add("wps");
            add("txt");
        }
    };

    @ApiOperation("文件上传")
    @PostMapping(path = "/api/upload")
    @Guard(role = "user")
    public JsonResult<UploadDto> upload(@Valid AttachmentCreate dto, HttpServletRequest request) throws IOException {
        // Fails before any disk work when the target directory property is unset or empty.
        if (uploadPath == null || uploadPath.equals("")) {
            throw new ValidationException("请配置参数：upload.img.path");
        }

        Calendar now = Calendar.getInstance();
        // Year and zero-based month are added as integers, the sum is turned into text, and that
        // text's hashCode becomes the subfolder name, so uploads within one month share a folder.
        String sub = String.valueOf(String.valueOf(now.get(Calendar.YEAR) + now.get(Calendar.MONTH)).hashCode());
        String filePath;
        MultipartFile file = dto.getFile();

        if (file != null && !file.isEmpty()) {
            String fileName = file.getOriginalFilename();
            // Takes the text after the last dot and lowercases it; a name with no dot has
            // lastIndexOf -1, so the whole name becomes the extension.
            String extName = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
            // jpg is stored as jpeg, matching the .jpeg names used on the raw-body path.
            if (extName.equals("jpg")) {
                extName = "jpeg";
            }
            if (!fileExtensions.contains(extName)) {
                throw new RuntimeException("图片格式错误，只允许上传如下格式：" + String.join("、", fileExtensions));
            }

            filePath = sub + "/" + UUID.randomUUID() + "." + extName;
            String fullPath = uploadPath + "/" + filePath;
            // Size is checked only after the extension, so a bad type is reported first; a
            // 9,000,000-byte file exceeds 8 * 1000000 and is refused before anything is written.
            if (file.getSize() > fileMaxSize * 1000000) {
                throw new ValidationException("最大只能上传 " + fileMaxSize + "M");
            }
            try {
                File destFile = new File(fullPath);
                // Creates the month folder on first use so transferTo has a directory to write
                // into.
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }

                file.transferTo(destFile.getAbsoluteFile());
            } catch (IOException e) {
                // Rethrows as unchecked, carrying only the message text.
                throw new RuntimeException(e.getMessage());
            }
        } else {
            // 无文件字段时，请求体原样保存为 jpeg 图片
            ServletInputStream inputStream = request.getInputStream();
            // The body is always named .jpeg, whatever its content.
            filePath = sub + "/" + UUID.randomUUID() + ".jpeg";
            String fullPath = uploadPath + "/" + filePath;

            File destFile = new File(fullPath);
            if (!destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }

            byte[] bytes = new byte[1024];
            long total = 0;
            boolean tooLarge = false;
            int len;
            // 读写出错时也关闭两个流
            try (inputStream; FileOutputStream outputStream = new FileOutputStream(fullPath)) {
                // Copies in 1024-byte chunks while counting; the chunk that pushes the total past
                // 8,000,000 is not written and the loop stops, leaving a partial file until the
                // check below.
                while ((len = inputStream.read(bytes)) != -1) {
                    total += len;
                    if (total > fileMaxSize * 1000000L) {
                        tooLarge = true;
                        break;
                    }
                    outputStream.write(bytes, 0, len);
                    outputStream.flush();
                }
            }

            // Runs after both streams are closed so the partial file can be deleted; the length
            // check repeats the limit on what actually reached disk.
            if (tooLarge || destFile.length() > fileMaxSize * 1000000) {
                destFile.delete();
                throw new ValidationException("最大只能上传 " + fileMaxSize + "M");
            }
        }

        // A fresh random key per upload; the cache entry under it holds the relative path, not the
        // key itself.
        String cacheKey = "upload:" + UUID.randomUUID();
        Cache cache = cacheManager.getCache(CacheConfig.Caches.uploadImg.name());
        cache.put(cacheKey, filePath);

        // The URL reuses the same relative path under /uploads/, passed through Func.url.
        UploadDto upload = UploadDto.builder()
                .key(cacheKey)
                .url(Func.url("/uploads/" + filePath))
                .build();
        return JsonResult.success(upload);
    }
}
