/*
 * Reads one SQS message out of a parsed XML reply. The constructor copies MessageId and Body and
 * merges system attributes and message attributes by name into one insertion-ordered map, which
 * the getters then expose. Nothing is parsed after construction.
 */
package com.nortetix.aws.sqs;

import com.nortetix.xml.DomUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

/**
 * One message of an SQS ReceiveMessage reply, read from its Message element.
 */
public class Message {
    private final String messageId;
    private final String body;
    /**
     * Both kinds of attribute share this map, so a message attribute with the same name as a
     * system attribute replaces it. The getter returns this map itself, so callers can change it.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    /**
     * System attributes (SentTimestamp, ApproximateReceiveCount, ...) come from the Attribute
     * elements; message attributes from the MessageAttribute elements, by their StringValue, or
     * their Base64 BinaryValue when there is no string.
     */
    public Message(@NotNull Element messageElement) {
        this.messageId = DomUtils.getChildText(messageElement, "MessageId");
        this.body = DomUtils.getChildText(messageElement, "Body");

        for (Element attribute : DomUtils.getChildElements(messageElement, "Attribute")) {
            attributes.put(DomUtils.getChildText(attribute, "Name"), DomUtils.getChildText(attribute, "Value"));
        }

        for (Element attribute : DomUtils.getChildElements(messageElement, "MessageAttribute")) {
            for (Element value : DomUtils.getChildElements(attribute, "Value")) {
                String text = DomUtils.getChildText(value, "StringValue");
                // An empty StringValue counts as missing, so a binary attribute falls back to its
                // Base64 BinaryValue text.
                if (text == null || text.isEmpty()) {
                    text = DomUtils.getChildText(value, "BinaryValue");
                }
                attributes.put(DomUtils.getChildText(attribute, "Name"), text);
            }
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "Message{" +
                "messageId='" + messageId + '\'' +
                ", attributes=" + attributes +
                ", body='" + body + '\'' +
                '}';
    }
}
