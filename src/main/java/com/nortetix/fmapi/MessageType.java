/*
 * Immutable holder for a scheduled message operation: a resource type, the message text and a
 * resource string, fixed at construction and exposed through getters and toString.
 */
package com.nortetix.fmapi;

public class MessageType
        extends ScheduleOperation {
    private final ResourceType resourceType;
    private final String messageText;
    private final String resource;

    public MessageType(ResourceType resourceType, String messageText, String resource) {
        this.resourceType = resourceType;
        this.messageText = messageText;
        this.resource = resource;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getResource() {
        return resource;
    }


    /**
     * The two strings are quoted in the output and the resource type is not; null values print as
     * null.
     */
    public String toString() {
        return "MessageType{resourceType=" + resourceType + ", messageText='" + messageText + '\'' + ", resource='" + resource + '\'' + '}';
    }
}
