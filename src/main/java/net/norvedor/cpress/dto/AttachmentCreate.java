/*
 * Form binding for a single uploaded file, described in the API docs.
 */
package net.norvedor.cpress.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

@Data
public class AttachmentCreate {
    @ApiModelProperty("上传的文件")
    private MultipartFile file;
}
