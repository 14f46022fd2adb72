/*
 * Collects a where clause with its arguments, an order, a limit and a page for one named model
 * through chained setters. The terminal calls turn these into a parameter map and pass it to
 * DocumentService.find, which is fetched from AppContext on each call. findOne and findAll are
 * both built on paginate. Each fixes the page, and findOne also fixes the limit, overriding what
 * the builder holds.
 */
package net.norvedor.cpress.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;

import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.dto.PageListDto;
import net.norvedor.cpress.service.DocumentService;

@Data
public class QueryBuilder {
    private String where;

    private List<Object> args;

    private String order;

    /**
     * Stays 0 if limit() is never called, and that 0 is sent whenever paginate gets no explicit
     * limit.
     */
    private int limit;

    private int page;

    private String modelName;

    public QueryBuilder(String modelName) {
        this.modelName = modelName;
    }

    public QueryBuilder orderBy(String order) {
        this.order = order;
        return this;
    }

    public QueryBuilder where(String where, Object... args) {
        this.where = where;
        // Arrays.asList wraps the varargs array as a fixed-size list. A second where call replaces
        // both the clause and its arguments instead of adding to them.
        this.args = Arrays.asList(args);
        return this;
    }

    public QueryBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }

    public QueryBuilder page(int page) {
        this.page = page;
        return this;
    }

    public <T> T findOne() {
        // Sends page -1 and limit 1, ignoring the builder's page and limit, and returns the first
        // element of the result.
        PageListDto<Object> list = paginate(-1, 1);
        return (T) list.getFirst();
    }


    public <T> List<T> findAll() {
        // Only the page is fixed here; the null limit makes paginate fall back to the builder's
        // limit field.
        PageListDto<Object> list = paginate(-1, null);
        return (List<T>) list.getList();
    }

    public <T> PageListDto<T> paginate() {
        return paginate(null, null);
    }

    public <T> PageListDto<T> paginate(Integer page, Integer limit) {
        Map<String, Object> param = new LinkedHashMap<>();
        // The clause and its argument list travel together as a two-element list under "where".
        // Without a where call the key is left out of the map.
        if (where != null) {
            param.put("where", new LinkedList() {{
                add(where);
                add(args);
            }});
        }
        if (order != null) {
            param.put("order", order);
        }

        // Explicit arguments win over the fields. For example, paginate(2, null) after limit(10)
        // sends page 2 and limit 10.
        param.put("limit", limit != null ? limit : this.limit);
        param.put("page", page != null ? page : this.page);
        return (PageListDto<T>) AppContext.getBean(DocumentService.class).find(getModelName(), param);
    }
}
