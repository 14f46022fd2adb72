/*
 * Name and display title of a theme, with builder and all-arguments constructor.
 */
package net.norvedor.cpress.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Theme {
    private String name;
    private String title;
}
