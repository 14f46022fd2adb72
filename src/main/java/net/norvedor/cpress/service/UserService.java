/*
 * Registers users, authenticates them by password or SMS code, issues and parses HMAC-signed JWTs,
 * and changes passwords. Every successful register or login path ends in createJwtToken, whose
 * user_id claim parseJwtToken later turns back into a Long. Passwords are stored as the MD5 of
 * password plus a per-user random salt, and passwordVerify recomputes that digest. All user
 * lookups skip rows whose status is "delete", and logins and password changes also require status
 * "normal".
 */
package net.norvedor.cpress.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import net.norvedor.cpress.common.BusinessException;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.dto.UserCreateDto;
import net.norvedor.cpress.entity.User;
import net.norvedor.sfdb.Db;
import net.norvedor.sfdb.Entity;
import net.norvedor.sfdb.SqlAndParameter;
import net.norvedor.sfdb.SqlBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UserService {
    /**
     * Token lifetime in seconds, added to the current time when a token is created, so with 3600 a
     * token issued at time t expires at t + 3600 s.
     */
    @Value("${app.token.expire.second}")
    private int tokenExpireSecond;

    /**
     * HMAC256 secret used both to sign and to verify tokens; an empty value makes createJwtToken
     * and parseJwtToken throw, and changing it makes every token already issued fail verification.
     */
    @Value("${app.key}")
    private String appKey;

    /**
     * Defaults to true; when false only register skips the SMS code check, while loginWithSms and
     * changePasswordSms still call it.
     */
    @Value("${app.sms.register.check:true}")
    private boolean checkSms;

    @Resource
    SmsService smsService;

    /**
     * 注册
     * @param dto 注册参数
     * @return 成功返回jwt token
     */
    public String register(UserCreateDto dto){
        String mobile = dto.getMobile();
        // The result of the SMS check is not examined here, so only an exception from it stops
        // registration.
        if (checkSms) {
            smsService.check(dto.getVerificationKey(), dto.getVerificationCode(), mobile);
        }
        // The lookup ignores users marked "delete", so a mobile number held only by a deleted user
        // can be registered again.
        if (findUserByMobile(dto.getMobile()) != null) {
            throw new BusinessException("注册失败，手机号码已存在");
        }
        Long userId = createUser(mobile, dto.getName(), dto.getPassword(), dto.getInviteCode());

        return createJwtToken(userId);
    }

    /**
     * 创建用户
     * @param mobile 手机号码
     * @param name 姓名
     * @param password 密码
     * @param inviteCode 邀请码
     * @return 新用户Id
     */
    private Long createUser(String mobile, String name, String password, String inviteCode) {
        if (StringUtils.isEmpty(mobile)) {
            throw new BusinessException("注册失败，手机号码不能为空");
        }
        if (StringUtils.isEmpty(name)) {
            // Masks the middle digits for a default name: "13812345678" becomes "138" + "**" +
            // "5678" = "138**5678"; a number shorter than seven characters makes substring throw.
            name = mobile.substring(0, 3) + "**" + mobile.substring(7);
        }
        if (StringUtils.isEmpty(password)) {
            // An empty password is replaced by a random value that is never returned, so password
            // login is not practical for such an account until a new password is set.
            password = StringUtils.uuid();
        }
        String salt = StringUtils.uuid();
        Entity entity = Entity.of(
                "name", name,
                "mobile", mobile,
                "password_salt", salt,
                "password_hash", passwordHash(password, salt)
        );
        // Columns are read from the live table so the optional _model and invite_code fields are
        // written only when the schema has them; an insert naming a missing column fails in SQL.
        List<String> columns = Db.use().getColumns("user");
        if (columns.contains("_model")) {
            entity.set("_model", "user");
        }
        if (columns.contains("invite_code")) {
            entity.set("invite_code", inviteCode);
        }

        SqlAndParameter sp = SqlBuilder.table(User.class).insert(entity);
        return Db.use().insertGetId(sp);
    }

    // region 登录

    /** 使用账号/手机号码密码认证登录
     * @param account 登录名/手机号码
     * @param password 密码
     * @return 成功返回jwt token
     */
    public String login(String account, String password) {
        // The account name is tried first; only when no account matches and the input looks like a
        // mobile number is the mobile column searched.
        User user = findUserByAccount(account);
        if (user == null && StringUtils.isMobile(account)) {
            user = findUserByMobile(account);
        }
        if (user == null) {
            // A missing user and a wrong password raise the same message, so the response does not
            // reveal which one failed.
            throw new BusinessException("帐号或密码不匹配");
        }
        if (!passwordVerify(password, user.getPasswordSalt(), user.getPasswordHash())) {
            throw new BusinessException("帐号或密码不匹配");
        }
        // Status is checked after the password, so a wrong password on a disabled account still
        // reports a mismatch rather than the status.
        if (!"normal".equals(user.getStatus())) {
            throw new BusinessException("帐号状态异常");
        }

        return createJwtToken(user.getId());
    }

    /**
     * 使用手机号码登录，登录过程中进行短信验证
     * @param mobile 手机号
     * @param verificationKey 短信验证Key
     * @param verificationCode 短信验证码
     * @param createIfNotExist 如果手机号码未注册则注册新帐号，为false则不进行注册
     * @return 成功返回jwt token
     */
    public String loginWithSms(String mobile, String verificationKey, String verificationCode, boolean createIfNotExist) {
        // 短信验证码检测
        smsService.check(verificationKey, verificationCode, mobile);

        User user = findUserByMobile(mobile);
        if (user == null) {
            // With createIfNotExist a first SMS login creates the account with a masked default
            // name and a random password and returns its token at once, without the status check.
            if (createIfNotExist) {
                Long userId = createUser(mobile, null, null, null);
                return createJwtToken(userId);
            } else {
                throw new BusinessException("帐号不存在");
            }
        }
        if (!"normal".equals(user.getStatus())) {
            throw new BusinessException("帐号状态异常");
        }

        return createJwtToken(user.getId());
    }

    /**
     * 为用户创建token
     * @param userId 用户Id
     * @return jwt token
     */
    public String createJwtToken(Long userId) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, tokenExpireSecond);

        if (StringUtils.isEmpty(appKey)) {
            throw new BusinessException("Invalid appKey.");
        }

        return JWT.create()
                .withClaim("user_id", String.valueOf(userId))
                .withIssuedAt(new Date())
                .withExpiresAt(calendar.getTime())
                .sign(Algorithm.HMAC256(appKey)); // 签名
    }

    /**
     * 从token中提取用户Id
     * @param token jwt token
     * @return 用户Id
     */
    public Long parseJwtToken(String token) {
        if (StringUtils.isEmpty(appKey)) {
            throw new BusinessException("Invalid appKey.");
        }

        // The verifier checks the signature with the same key and, as the auth0 library does by
        // default, also rejects an expired token.
        JWTVerifier jwtVerifier = JWT.require(Algorithm.HMAC256(appKey)).build();
        DecodedJWT decodedJWT;
        try {
            decodedJWT = jwtVerifier.verify(token);
        } catch (Exception e) {
            throw new BusinessException("INVALID_TOKEN");
        }
        Claim userId = decodedJWT.getClaim("user_id");

        // A valid token without a user_id claim makes Long.valueOf throw a NumberFormatException
        // here rather than INVALID_TOKEN.
        return Long.valueOf(userId.asString());
    }

    // endregion 登录

    public User findUserByAccount(String account) {
        return Db.use().queryObject(
                SqlBuilder.table(User.class)
                    .where(User::getAccount, "=", account)
                    .where(User::getStatus, "!=", "delete")
                    .findOne(), User.class);
    }

    public User findUserByMobile(String mobile) {
        return Db.use().queryObject(
                SqlBuilder.table(User.class)
                    .where(User::getMobile, "=", mobile)
                    .where(User::getStatus, "!=", "delete")
                    .findOne(), User.class);
    }

    // region 校验

    public boolean passwordVerify(String password, String passwordSalt, String hash) {
        // Null or empty input never matches, even against a hash computed from an empty password.
        if (password == null || password.length() == 0) {
            return false;
        }
        return passwordHash(password, passwordSalt).equals(hash);
    }

    public String passwordHash(String password, String passwordSalt) {
        // The password comes before the salt; the same order must be used at storage and at
        // verification.
        return StringUtils.md5(password + passwordSalt);
    }

    // endregion 校验

    /**
     * 查找用户信息
     * @param userId 用户Id
     * @return 用户信息，不存在返回null
     */
    public User findUserById(long userId) {
       return Db.use().queryObject(
               SqlBuilder.table(User.class)
                        .where(User::getId, "=", userId)
                        .where(User::getStatus, "!=", "delete")
                        .findOne(), User.class);
    }

    /**
     * 使用短信验证重设密码，直接为用户指定新密码
     * @param mobile 手机号
     * @param verificationKey 验证Key
     * @param verificationCode 验证码
     * @param newPassword 新密码
     */
    public void changePasswordSms(String mobile, String verificationKey, String verificationCode, String newPassword) {
        // The SMS code stands in for the old password, so no old password is asked for.
        smsService.check(verificationKey, verificationCode, mobile);

        User user = findUserByMobile(mobile);
        if (user == null) {
            throw new BusinessException("手机号未注册");
        }

        changePassword(newPassword, user);
    }

    /**
     * 修改登录用户密码
     * @param user 当前用户
     * @param oldPassword 原密码
     * @param newPassword 新密码
     */
    public void changePassword(User user, String oldPassword, String newPassword) {
        if (!passwordVerify(oldPassword, user.getPasswordSalt(), user.getPasswordHash())) {
            throw new BusinessException("帐号或密码不匹配");
        }

        changePassword(newPassword, user);
    }

    /**
     * Shared by both public changePassword paths and told apart from the public overload only by
     * parameter order; an account whose status is not "normal" cannot change its password.
     */
    private void changePassword(String newPassword, User user) {
        if (!"normal".equals(user.getStatus())) {
            throw new BusinessException("帐号状态异常");
        }

        // A new salt is generated on every change, and change_password_at records when the change
        // happened.
        String passwordSalt = UUID.randomUUID().toString();
        SqlAndParameter sp = SqlBuilder.table(User.class)
                .where(User::getId, "=", user.getId())
                .update(Entity.of("password_salt", passwordSalt, "password_hash",
                        passwordHash(newPassword, passwordSalt), "change_password_at", new Date()));
        Db.use().execute(sp);
    }
}
