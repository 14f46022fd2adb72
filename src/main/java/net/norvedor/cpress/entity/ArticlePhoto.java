/*
 * Photo document whose content holds a file path under the uploads folder. On create, a fileKey
 * found in the upload image cache is turned into an attachment id, and that attachment's content
 * path is copied into the photo.
 */
package net.norvedor.cpress.entity;

import java.util.HashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.config.CacheConfig;
import net.norvedor.cpress.dto.PageListDto;
import net.norvedor.cpress.service.DocumentService;
import net.norvedor.cpress.template.Func;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

@Data
@EqualsAndHashCode(callSuper = true)
public class ArticlePhoto extends Document {

    @Override
    public String getUrl(){
        // For content "a/b.jpg" this yields Func.url("/uploads/a/b.jpg").
        return Func.url("/uploads/"+getAttr("content"));
    }

    @Override
    public void beforeCreate() {
        super.beforeCreate();

        Cache cache = AppContext.getBean(CacheManager.class).getCache(CacheConfig.Caches.uploadImg.name());
        // On a cache miss the content stays as submitted and fileKey is kept.
        Cache.ValueWrapper valueWrapper = cache.get(getAttr("fileKey"));
        if(valueWrapper != null) {
            // The cached value must be a Long attachment id, or this cast throws.
            long fileId = (Long) valueWrapper.get();
            PageListDto<BaseEntity> dto = AppContext.getBean(DocumentService.class).find("attachment",new HashMap<String, Object>(){{
                put("id",fileId);
                put("limit",1);
            }});
            BaseEntity first = dto.getFirst();
            setAttr("content",first.getAttr("content"));
            // Clearing fileKey leaves only the resolved content path on the entity.
            setAttr("fileKey",null);
        }

    }

    @Override
    public void beforeUpdate() {
        // Updates do not resolve fileKey again; only creation reads the cache.
        super.beforeUpdate();
    }
}
