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
    private final String receiptHandle;
    private final String body;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, String> messageAttributes = new LinkedHashMap<>();

    /**
     * System attributes (SentTimestamp, ApproximateReceiveCount, ...) come from the Attribute
     * elements; message attributes from the MessageAttribute elements, by their StringValue, or
     * their Base64 BinaryValue when there is no string.
     */
    public Message(@NotNull Element messageElement) {
        this.messageId = DomUtils.getChildText(messageElement, "MessageId");
        this.receiptHandle = DomUtils.getChildText(messageElement, "ReceiptHandle");
        this.body = DomUtils.getChildText(messageElement, "Body");

        for (Element attribute : DomUtils.getChildElements(messageElement, "Attribute")) {
            attributes.put(DomUtils.getChildText(attribute, "Name"), DomUtils.getChildText(attribute, "Value"));
        }
        for (Element attribute : DomUtils.getChildElements(messageElement, "MessageAttribute")) {
            for (Element value : DomUtils.getChildElements(attribute, "Value")) {
                String stringValue = DomUtils.getChildText(value, "StringValue");
                messageAttributes.put(DomUtils.getChildText(attribute, "Name"),
                        stringValue != null ? stringValue : DomUtils.getChildText(value, "BinaryValue"));
            }
        }
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Needed to delete the message or change its visibility; it differs on every receive.
     */
    public String getReceiptHandle() {
        return receiptHandle;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Map<String, String> getMessageAttributes() {
        return messageAttributes;
    }

    @Override
    public String toString() {
        return "Message{" +
                "messageId='" + messageId + '\'' +
                ", attributes=" + attributes +
                ", messageAttributes=" + messageAttributes +
                ", body='" + body + '\'' +
                '}';
    }
}
