/*
 * Describes a named operation with optional role and task lists. Lombok supplies the accessors,
 * builder and the no-argument and all-argument constructors. Identity depends only on the name.
 */
package net.norvedor.cpress.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Action implements Serializable {

    public static final String NAME_CREATE = "create";
    public static final String NAME_UPDATE = "update";
    public static final String NAME_DELETE = "delete";
    public static final String NAME_LIST = "list";

    public static final String RULE_GUEST = "guest";
    public static final String RULE_USER = "user";
    public static final String RULE_OWNER = "owner";
    public static final String RULE_ADMIN = "admin";
    public static final String RULE_SUPER = "super";

    private String name;

    private List<String> roles;

    private List<String> tasks;

    /**
     * The first extra argument becomes a one-item role list and the second a one-item task list;
     * an empty string gives an empty list, and a missing argument leaves the field null. Example:
     * new Action("list", "user") gives roles ["user"] and tasks null.
     */
    public Action(String name, String... args) {
        this.name = name;
        if (args.length > 0) {
            this.roles = new ArrayList<String>() {{
                if (!StringUtils.isEmpty(args[0])) {
                    add(args[0]);
                }
            }};
        }
        if (args.length > 1) {
            this.tasks = new ArrayList<String>() {{
                if (!StringUtils.isEmpty(args[1])) {
                    add(args[1]);
                }
            }};
        }
    }

    /**
     * Only the name is compared, so two Actions with the same name but different roles or tasks
     * are equal and collapse to one entry in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Action action = (Action) o;
        return this.name.equals(action.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.name);
    }
}
