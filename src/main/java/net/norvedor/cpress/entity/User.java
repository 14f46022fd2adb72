/*
 * User entity; JsonIgnore keeps the password salt and hash out of JSON output.
 */
package net.norvedor.cpress.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户, 表 user
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class User extends BaseEntity {
    private String account;
    private String mobile;
    @JsonIgnore
    private String passwordSalt;
    @JsonIgnore
    private String passwordHash;
}
