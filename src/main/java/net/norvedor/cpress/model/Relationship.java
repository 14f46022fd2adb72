package net.norvedor.cpress.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 关系属性: belongsTo 通过 "属性名Id" 关联, belongsToMany 通过关系表关联, hasMany 通过对方的外键关联
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Relationship implements Serializable {
    private String type;
    private String model;
    /**
     * hasMany 附加的查询条件
     */
    private String condition;

    /**
     * hasMany 时对方模型中指向 modelName 的外键属性, 如 article -> articleId
     */
    public String getForeignKey(String modelName) {
        return modelName + "Id";
    }

    /**
     * belongsToMany 的关系表: 本表_对方表, 如 document_term, 列为 document_id, term_id
     */
    public String relationTable(Model model) {
        return model.getTable() + "_" + Model.create(this.model).getTable();
    }
}
