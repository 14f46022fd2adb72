package net.norvedor.cpress.entity;

/**
 * 后台任务
 *
 */
public class Task extends BaseEntity {

}
