package net.norvedor.cpress.controller;

import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.ValidationException;

import net.norvedor.cpress.authz.Guard;
import net.norvedor.cpress.common.JsonResult;
import net.norvedor.cpress.config.CacheConfig;
import net.norvedor.cpress.dto.AttachmentCreate;
import net.norvedor.cpress.dto.UploadDto;
import net.norvedor.cpress.entity.BaseEntity;
import net.norvedor.cpress.model.Model;
import net.norvedor.cpress.service.OptionService;
import net.norvedor.cpress.template.Func;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class AttachmentController {

    @Resource
    CacheManager cacheManager;

    @Value("${app.upload.path}")
    private String uploadPath;

    /**
     * The limit is in decimal megabytes: 8 × 1,000,000 = 8,000,000 bytes.
     */
    private int imgMaxSize = 8; // MB

    @Resource
    OptionService optionService;

    private List<String> imgExtensions = new ArrayList<String>() {{
        add("png");
        add("jpg");
        add("jpeg");
        add("gif");
    }};

    @ApiOperation("图片上传")
    @PostMapping(path = "/api/attachment/upload")
    @Guard(role = "user")
    public JsonResult<UploadDto> upload(@Valid AttachmentCreate dto) throws IOException {

        if (uploadPath == null || uploadPath.equals("")) {
            throw new ValidationException("请配置参数：upload.img.path");
        }

        MultipartFile file = dto.getFile();

        // These ValidationException and RuntimeException rejections reach the Throwable handler,
        // so the client sees the code "ERROR".
        if (file.isEmpty()) {
            throw new ValidationException("请选择文件 [file]");
        }

        String fileName = file.getOriginalFilename();
        // The extension is the text after the last dot, lowercased; "Photo.JPG" gives "jpg". A
        // name with no dot yields the whole name, which then fails the list check unless it equals
        // an allowed extension.
        String extName = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();

        // 图片格式判断
        if (!imgExtensions.contains(extName)) {
            throw new RuntimeException("图片格式错误，只允许上传如下格式："+ String.join("、", imgExtensions));
        }
        // "jpg" is changed to "jpeg" so that both the stored file name and the MIME type use
        // "jpeg", giving "image/jpeg".
        if (extName.equals("jpg")) {
            extName = "jpeg";
        }

        if (file.getSize() > imgMaxSize * 1000000L) {
            throw new ValidationException("最大只能上传 " + imgMaxSize + "M");
        }

        Calendar now = Calendar.getInstance();
        // The year and zero-based month are added as numbers, and the folder name is the hashCode
        // of that sum's decimal string. Year and month pairs with the same sum therefore share a
        // folder.
        String sub = String.valueOf(String.valueOf(now.get(Calendar.YEAR) + now.get(Calendar.MONTH)).hashCode());
        String filePath = sub + "/" +  UUID.randomUUID() + "." + extName;
        // Only the relative filePath is stored in the entity's "content" attribute; the configured
        // root is prefixed here just to write the file.
        String fullPath = uploadPath + "/" + filePath;

        try {
            File destFile = new File(fullPath);
            if (!destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }
            file.transferTo(destFile.getAbsoluteFile());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        String mimeType = "image/" + extName;

        Model model = optionService.getModel("attachment");
        BaseEntity entity = (BaseEntity) model.createEntity();
        entity.setAttr("name", fileName);
        entity.setAttr("content", filePath);
        entity.setAttr("mime", mimeType);
        entity.setAttr("status", "inherit");
        // The entity's id is read after insert and placed in both the cache and the response.
        model.insert(entity);

        // 缓存key
        String cacheKey = "upload:" + UUID.randomUUID();
        Cache cache = cacheManager.getCache(CacheConfig.Caches.uploadImg.name());
        // 图片id放入缓存
        cache.put(cacheKey, entity.getId());

        UploadDto upload = UploadDto.builder()
                .id(entity.getId())
                .key(cacheKey)
                .url(Func.url("/uploads/" + filePath))
                .build();
        return JsonResult.success(upload);
    }
}
