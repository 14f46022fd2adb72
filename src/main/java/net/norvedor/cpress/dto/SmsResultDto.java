/*
 * Response body returning the key that identifies a sent SMS verification code.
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
public class SmsResultDto {
    @ApiModelProperty("验证码key")
    private String verificationKey;
}
