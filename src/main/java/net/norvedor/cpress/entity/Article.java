/*
 * Before an article is created or updated, replaces its tags with tag entities matched or created
 * from the request's "tags.name" values, after running the parent hook first. On create only, an
 * empty summary is filled from the content with markup stripped, cut to at most 100 characters.
 * Both hooks read the current request, so they only work while one is being handled.
 */
package net.norvedor.cpress.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.model.Model;
import net.norvedor.cpress.service.DocumentService;
import net.norvedor.cpress.service.OptionService;
import net.norvedor.cpress.template.Func;
import net.norvedor.sfdb.Entity;

/**
 * 网站文章
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Article extends Document {
    @Override
    public void beforeCreate() {
        super.beforeCreate();

        setAttr("tags",convertTagFromNames());

        // 截取文章描述
        if(StringUtils.isEmpty(getAttr("summary")) && getAttr("content") != null){
            // Markup is stripped before trimming so the summary holds only visible text; content
            // of 250 plain characters keeps its first 100, and content "<p>Hi</p>" gives "Hi".
            String summary = Func.stripTags(getAttr("content").toString()).trim();

            // Content that is only tags or whitespace gives an empty string, and the summary is
            // then left empty.
            if(summary.length() > 0){
                setAttr("summary",summary.substring(0, Math.min(100,summary.length())));
            }
        }
    }

    private List<BaseEntity> convertTagFromNames(){
        List<BaseEntity> tags = new ArrayList<>();
        // Each name adds one entry to the result, so a name sent twice adds two entries.
        List<String> names = model().getListFromArray(AppContext.getInstance().getRequest(),"tags.name");
        Model tagModel = AppContext.getBean(OptionService.class).getModel("tag");
        DocumentService documentService = AppContext.getBean(DocumentService.class);

        for(String name : names) {
            // Tags are matched by exact name. A missing tag is inserted at once, in the article
            // save's transaction, so it is rolled back with it if the save fails later.
            BaseEntity tag = documentService.find("tag", Entity.of("name", name,"limit",1)).getFirst();
            if(tag == null){
                // The new tag is built by the tag model so it gets that model's entity class.
                BaseEntity newTag = (BaseEntity) tagModel.createEntity();
                newTag.setAttr("name",name);
                tagModel.insert(newTag); // 保存这个标签
                tags.add(newTag);
                continue;
            }

            tags.add(tag);
        }
        return tags;
    }

    @Override
    public void beforeUpdate() {
        super.beforeUpdate();
        // Tags are rebuilt from the request on every update, but the summary is not regenerated
        // here.
        setAttr("tags",convertTagFromNames());
    }
}
