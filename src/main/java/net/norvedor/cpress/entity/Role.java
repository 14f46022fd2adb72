/*
 * Role entity whose lifecycle hooks throw BusinessException to protect the four built-in role
 * codes. Creating a role with a built-in code is refused, as is deleting one. Update loads the
 * stored row by id and refuses when either the new code or the stored code is built-in. None of
 * these hooks call super.
 */
package net.norvedor.cpress.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.common.BusinessException;
import net.norvedor.cpress.dto.PageListDto;
import net.norvedor.cpress.service.DocumentService;

@Data
@EqualsAndHashCode(callSuper = true)
public class Role extends BaseEntity {
    @JsonIgnore
    private static String[] all = {"guest","user","owner","super"};

    @Override
    public void beforeCreate() {
        // 禁止创建code为内置角色的角色
        for(String item:all) {
            if (item.equals(getAttr("code"))) {
                throw new BusinessException("操作失败，code已存在：" + getAttr("code"));
            }
        }
    }

    @Override
    public void beforeDelete() {
        for(String item:all) {
            if (item.equals(getAttr("code"))) {
                throw new BusinessException("操作失败，禁止删除此角色");
            }
        }
    }

    @Override
    public void beforeUpdate() {
        // The stored row is read so that renaming a built-in role to another code is refused as
        // well.
        PageListDto<BaseEntity> listDto = AppContext.getBean(DocumentService.class).find(get_model(), new HashMap<String, Object>() {
            {
                put("id", getId());
            }
        });

        // 禁止修改内置角色
        for(String item:all) {
            if (item.equals(getAttr("code"))) {
                throw new BusinessException("操作失败，禁止删除此角色");
            }
            if(item.equals(listDto.getFirst().getAttr("code"))) {
                throw new BusinessException("操作失败，禁止修改此角色");
            }
        }
    }
}
