/*
 * Result of an upload: the attachment id, a cache key for the uploaded file, and its URL.
 */
package net.norvedor.cpress.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UploadDto {
    @ApiModelProperty("附件Id")
    private Long id;

    @ApiModelProperty("上传文件缓存key")
    private String key;

    @ApiModelProperty("文件地址")
    private String url;
}
