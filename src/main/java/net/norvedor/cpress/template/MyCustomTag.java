/*
 * Defines a Jinjava tag named tag1 whose output is its first child's source text in square
 * brackets; every other member returns the Tag interface default.
 */
package net.norvedor.cpress.template;

import com.hubspot.jinjava.interpret.JinjavaInterpreter;
import com.hubspot.jinjava.lib.tag.Tag;
import com.hubspot.jinjava.tree.Node;
import com.hubspot.jinjava.tree.TagNode;
import com.hubspot.jinjava.tree.output.OutputNode;

public class MyCustomTag implements Tag {
    @Override
    public OutputNode interpretOutput(TagNode tagNode, JinjavaInterpreter interpreter) {
        return Tag.super.interpretOutput(tagNode, interpreter);
    }

    @Override
    public String interpret(TagNode tagNode, JinjavaInterpreter jinjavaInterpreter) {
        // Uses the child token's source text, not its rendered output. A body of "hi" gives
        // "[hi]", an empty body "[]".
        Node first = tagNode.getChildren().peekFirst();
        return "[" + (first == null ? "" : first.getMaster().getImage()) + "]";
    }

    /**
     * The default end tag name is "end" plus getName(), so the block closes with endtag1.
     */
    @Override
    public String getEndTagName() {
        return Tag.super.getEndTagName();
    }

    @Override
    public boolean isRenderedInValidationMode() {
        return Tag.super.isRenderedInValidationMode();
    }

    /**
     * Templates open the block with this name, as tag1.
     */
    @Override
    public String getName() {
        return "tag1";
    }
}
