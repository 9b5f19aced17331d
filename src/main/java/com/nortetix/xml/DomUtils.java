/*
 * Small DOM lookups that search direct children only. getChildElements collects the matching child
 * elements into a new list, and getChildText takes the first of them. Deeper descendants are never
 * searched.
 */
package com.nortetix.xml;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DomUtils {

    private DomUtils() { }

    /**
     * The direct child elements of {@code parent} with the given tag name, in document order. A null parent has
     * none.
     */
    @NotNull
    public static Iterable<Element> getChildElements(@Nullable Node parent, @NotNull String tagName) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            NodeList children = parent.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Text, comment and other non-element nodes are skipped; tag names are compared
                // exactly, including any prefix.
                if (child instanceof Element element && tagName.equals(element.getTagName())) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    /** The text of the first direct child element with the given tag name, or null if there is none. */
    @Nullable
    public static String getChildText(@Nullable Node parent, @NotNull String tagName) {
        for (Element child : getChildElements(parent, tagName)) {
            // Returns on the first match. getTextContent joins all text under that element,
            // including text in nested elements.
            return child.getTextContent();
        }
        return null;
    }
}
