/*
 * Request to send an SMS code: a mobile that must be non-blank and pass the MobileNumber check,
 * plus optional captcha key and code.
 */
package net.norvedor.cpress.dto;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.norvedor.cpress.validation.MobileNumber;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SmsSendRequest {
    @ApiModelProperty("手机号")
    @NotBlank(message = "手机号码不能为空")
    @MobileNumber
    private String mobile;

    /**
     * These empty-string defaults apply through the no-argument constructor; Lombok's builder does
     * not use field initializers.
     */
    @ApiModelProperty("图形验证码key")
    private String captchaKey = "";

    @ApiModelProperty("图形验证码code")
    private String captchaCode = "";
}
