package net.norvedor.cpress.service;

import net.norvedor.cpress.common.BusinessException;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.entity.BaseEntity;
import net.norvedor.cpress.model.Model;

import org.springframework.stereotype.Service;

@Service
public class SignService {

    public Long md5Verify(String accessKey, String nonceStr, long timestamp, String signType, String sign) {
        if (signType != null && !signType.equalsIgnoreCase("md5")) {
            throw new BusinessException("signType error");
        }
        if (StringUtils.isEmpty(sign)) {
            return null;
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - timestamp) > 5 * 60) {
            return null;
        }
        BaseEntity secret = (BaseEntity) Model.create("secret")
                .findOne("#accessKey = ?", accessKey);
        if (secret == null) {
            return null;
        }
        String checkSign = doMd5Sign(accessKey, (String) secret.getAttr("accessSecret"), timestamp, nonceStr);
        if (sign.equals(checkSign)) {
            return (Long) secret.getAttr("userId");
        }
        return null;
    }

    private String doMd5Sign(String accessKey, String accessSecret, long timestamp, String nonce) {
        return StringUtils.md5(accessKey + timestamp + nonce + accessSecret).toLowerCase();
    }

}
