/*
 * Pairs a document id with a term id.
 */
package net.norvedor.cpress.entity;

import lombok.Data;

/**
 * 文档与分类法关系
 *
 */
@Data
public class Relation {
    private Long documentId;
    private Long termId;
}
