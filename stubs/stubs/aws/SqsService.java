/*
 * Holds named queues in a sorted map under this object's lock. createQueue and sendMessage fill
 * them from code, while handle serves only ReceiveMessage, hiding each message it hands out and
 * waiting on the lock that sendMessage notifies.
 */
package stubs.aws;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import stubs.aws.AwsStandIn.AwsError;
import stubs.aws.AwsStandIn.Call;
import stubs.aws.AwsStandIn.Reply;

/**
 * Part of the stand-in for AWS (see {@link AwsStandIn}): SQS standard queues. ReceiveMessage
 * (query API) hands out visible messages and hides each for the visibility timeout, after which it
 * is handed out again, as SQS does until a message is deleted; it waits up to WaitTimeSeconds
 * (long poll) for a message. Messages are put in with {@link #sendMessage}.
 */
class SqsService {
    private static final String NAMESPACE = "http://queue.amazonaws.com/doc/2012-11-05/";

    private static final class QueuedMessage {
        final String messageId = UUID.randomUUID().toString();
        final String body;
        final long sentTimestamp = System.currentTimeMillis();
        long firstReceiveTimestamp = 0;
        int receiveCount = 0;
        long invisibleUntil = 0;

        QueuedMessage(String body) {
            this.body = body;
        }
    }

    private static final class Queue {
        final int visibilityTimeoutSeconds;
        final List<QueuedMessage> messages = new ArrayList<>();
        int deliveries = 0;

        Queue(int visibilityTimeoutSeconds) {
            this.visibilityTimeoutSeconds = visibilityTimeoutSeconds;
        }
    }

    private final String accountId;
    private final Map<String, Queue> queues = new TreeMap<>();

    SqsService(String accountId) {
        this.accountId = accountId;
    }

    synchronized String createQueue(String name, int visibilityTimeoutSeconds) {
        queues.putIfAbsent(name, new Queue(visibilityTimeoutSeconds));
        return "https://sqs.us-east-1.amazonaws.com/" + accountId + "/" + name;
    }

    synchronized String sendMessage(String queueName, String body) {
        QueuedMessage message = new QueuedMessage(body);
        // Messages are kept for as long as the queue exists, whereas SQS drops them after the
        // queue's retention period, four days by default.
        queue(queueName).messages.add(message);
        notifyAll();
        return message.messageId;
    }

    synchronized int getDeliveryCount(String queueName) {
        return queue(queueName).deliveries;
    }

    private Queue queue(String name) {
        Queue queue = queues.get(name);
        if (queue == null) {
            throw new AwsError(400, "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist for this wsdl version.");
        }
        return queue;
    }

    synchronized Reply handle(Call call) {
        String action = call.requireParam("Action");
        // SendMessage, DeleteMessage and every other SQS action are refused here, so a received
        // message is never removed from its queue, unlike in SQS.
        if (!action.equals("ReceiveMessage")) {
            throw new AwsError(400, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
        }
        String[] path = call.path.split("/");
        if (path.length != 3 || !path[1].equals(accountId)) {
            throw new AwsError(400, "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist for this wsdl version.");
        }
        Queue queue = queue(path[2]);
        int max = intParam(call, "MaxNumberOfMessages", 1, 1, 10);
        int visibilityTimeout = intParam(call, "VisibilityTimeout", queue.visibilityTimeoutSeconds, 0, 43200);
        int waitSeconds = intParam(call, "WaitTimeSeconds", 0, 0, 20);

        List<String> wantedAttributes = new ArrayList<>();
        call.params.forEach((name, value) -> {
            if (name.equals("AttributeName") || name.startsWith("AttributeName.")) wantedAttributes.add(value);
        });

        long deadline = System.currentTimeMillis() + waitSeconds * 1000L;
        List<QueuedMessage> received = new ArrayList<>();
        while (true) {
            long now = System.currentTimeMillis();
            for (QueuedMessage message : queue.messages) {
                if (received.size() == max) break;
                if (message.invisibleUntil <= now) {
                    message.invisibleUntil = now + visibilityTimeout * 1000L;
                    message.receiveCount++;
                    if (message.firstReceiveTimestamp == 0) message.firstReceiveTimestamp = now;
                    received.add(message);
                }
            }
            if (!received.isEmpty() || now >= deadline) break;
            // woken by sendMessage, or checks again when a hidden message may have become visible
            try {
                wait(Math.min(100, deadline - now));
            } catch (InterruptedException e) {
                // the stand-in is closing: the long poll ends with what it has
                break;
            }
        }
        queue.deliveries += received.size();

        StringBuilder result = new StringBuilder();
        for (QueuedMessage message : received) {
            result.append("<Message><MessageId>").append(message.messageId).append("</MessageId>")
                  .append("<ReceiptHandle>").append(UUID.randomUUID()).append("</ReceiptHandle>")
                  .append("<MD5OfBody>").append(AwsStandIn.hex(AwsStandIn.digest("MD5", message.body.getBytes(StandardCharsets.UTF_8)))).append("</MD5OfBody>")
                  .append("<Body>").append(AwsStandIn.xml(message.body)).append("</Body>");
            Map<String, String> attributes = new LinkedHashMap<>();
            // SenderId is the receiving caller's user id here, whereas SQS reports the principal
            // that sent the message.
            attributes.put("SenderId", call.credential.userId());
            attributes.put("SentTimestamp", String.valueOf(message.sentTimestamp));
            attributes.put("ApproximateReceiveCount", String.valueOf(message.receiveCount));
            attributes.put("ApproximateFirstReceiveTimestamp", String.valueOf(message.firstReceiveTimestamp));
            attributes.forEach((name, value) -> {
                if (wantedAttributes.contains("All") || wantedAttributes.contains(name)) {
                    result.append("<Attribute><Name>").append(name).append("</Name><Value>").append(AwsStandIn.xml(value)).append("</Value></Attribute>");
                }
            });
            result.append("</Message>");
        }
        return AwsStandIn.queryReply("ReceiveMessage", NAMESPACE, result.toString());
    }

    private static int intParam(Call call, String name, int defaultValue, int min, int max) {
        String text = call.param(name);
        int value;
        try {
            value = text == null ? defaultValue : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new AwsError(400, "InvalidParameterValue", "Value " + text + " for parameter " + name + " is invalid.");
        }
        if (value < min || value > max) {
            throw new AwsError(400, "InvalidParameterValue", "Value " + value + " for parameter " + name + " is invalid. Must be between " + min + " and " + max + ".");
        }
        return value;
    }
}
