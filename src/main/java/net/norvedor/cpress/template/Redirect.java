/*
 * Defines a Jinjava standalone tag named redirect that prints its helper text to standard output
 * and renders no content of its own.
 */
package net.norvedor.cpress.template;

import com.hubspot.jinjava.interpret.JinjavaInterpreter;
import com.hubspot.jinjava.lib.tag.Tag;
import com.hubspot.jinjava.tree.TagNode;
import com.hubspot.jinjava.tree.output.OutputNode;

public class Redirect implements Tag{

    @Override
    public OutputNode interpretOutput(TagNode tagNode, JinjavaInterpreter interpreter) {
        return Tag.super.interpretOutput(tagNode, interpreter);
    }

    @Override
    public String interpret(TagNode tagNode, JinjavaInterpreter jinjavaInterpreter) {
        // getHelpers holds the text written after the tag name, so {% redirect "/home" %} prints
        // that argument text.
        System.out.println(tagNode.getHelpers());
        return null;
    }

    @Override
    public String getName() {
        return "redirect";
    }

    /**
     * A null end tag name makes the tag standalone, so no endredirect is expected after it.
     */
    @Override
    public String getEndTagName() {
        return null;
    }

    @Override
    public boolean isRenderedInValidationMode() {
        return Tag.super.isRenderedInValidationMode();
    }
}
