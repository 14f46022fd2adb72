/*
 * Registration request body; only mobile carries constraints, so a null mobile is rejected by
 * NotBlank while MobileNumber checks the format of non-null values.
 */
package net.norvedor.cpress.dto;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;

import net.norvedor.cpress.validation.MobileNumber;

@Data
public class UserCreateDto {
    @ApiModelProperty("手机号")
    @NotBlank(message = "手机号码不能为空")
    @MobileNumber
    private String mobile;

    @ApiModelProperty("姓名")
    private String name;

    @ApiModelProperty("密码")
    private String password;

    @ApiModelProperty("邀请码")
    private String inviteCode;

    @ApiModelProperty("短信验证码key")
    private String verificationKey;

    @ApiModelProperty("短信验证码")
    private String verificationCode;
}
