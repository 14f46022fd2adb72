/*
 * Jinjava filter registered under the name from getName; it appends a fixed suffix to the input's
 * string form, so null input yields "null is awesome".
 */
package net.norvedor.cpress.template;

import com.hubspot.jinjava.interpret.JinjavaInterpreter;
import com.hubspot.jinjava.lib.filter.Filter;

/**
 * "awesome" 过滤器: {{ 'CPress'|awesome }} 输出 "CPress is awesome"
 */
public class MyAwesomeFilter implements Filter {
    @Override
    public Object filter(Object var, JinjavaInterpreter interpreter, String... args) {
        return var + " is awesome";
    }

    @Override
    public String getName() {
        return "awesome";
    }
}
