package com.nortetix.aws.sqs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.aws.AwsStandInTests;
import com.nortetix.aws.sqs.util.MessageCollector;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ReceiveMessageTest extends AwsStandInTests {
    @Test
    void receivesMessagesWithTheirAttributes() throws Exception {
        String queueUrl = aws.createQueue("jobs", 30);
        aws.sendMessage("jobs", "first <job>");
        aws.sendMessage("jobs", "second");

        List<Message> messages = new ReceiveMessage(signer, false, queueUrl).setMaxNumberOfMessages(10).setWaitTimeSeconds(1).call();
        // The angle brackets in the first body check that markup characters come back unescaped.
        assertEquals(List.of("first <job>", "second"), messages.stream().map(Message::getBody).toList());
        // Attributes are strings, and the receive count is 1 on the first receipt.
        assertEquals("1", messages.get(0).getAttributes().get("ApproximateReceiveCount"));
        // hidden for 30 seconds now
        assertEquals(0, new ReceiveMessage(signer, false, queueUrl).setWaitTimeSeconds(0).call().size());
    }

    @Test
    void messageCollectorSkipsRedeliveredMessages() throws Exception {
        // each message comes back a second after it is received, since the collector never deletes it
        String queueUrl = aws.createQueue("events", 1);
        for (int n = 0; n < 3; n++) aws.sendMessage("events", "event " + n);

        LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();
        MessageCollector collector = new MessageCollector(received, 2, 100, signer, false, queueUrl);
        collector.start();
        try {
            Set<String> bodies = new HashSet<>();
            for (int n = 0; n < 3; n++) bodies.add(received.poll(10, TimeUnit.SECONDS).getBody());
            assertEquals(Set.of("event 0", "event 1", "event 2"), bodies);

            // Waiting 2.5 seconds allows more than two one-second redeliveries; nothing new
            // arriving while the delivery count climbs above 3 shows that the collector dropped
            // the repeats.
            assertNull(received.poll(2500, TimeUnit.MILLISECONDS));
            assertTrue(aws.getDeliveryCount("events") > 3);
        } finally {
            // In finally, so that the collector stops even when an assertion fails.
            collector.shutdown();
        }
    }
}
