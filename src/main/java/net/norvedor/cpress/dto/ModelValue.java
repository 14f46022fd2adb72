/*
 * Holds two string maps, primary and variable, each starting empty, plus a helper that rewrites
 * map keys through StringUtils.toUnderlineCase.
 */
package net.norvedor.cpress.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.norvedor.cpress.common.StringUtils;

@Data
public class ModelValue {
    private Map<String, String> primary = new HashMap<>();
    private Map<String, String> variable = new HashMap<>();

    /**
     * Returns a new map and leaves the input unchanged.
     */
    public static Map<String, String> keyToUnderline(Map<String, String> map) {
        Map<String, String> newMap = new HashMap<>();
        for(String key: map.keySet()) {
            newMap.put(StringUtils.toUnderlineCase(key), map.get(key));
        }

        return newMap;
    }
}
