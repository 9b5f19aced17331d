package com.nortetix.aws.firehose;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.aws.AwsStandInTests;
import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PutRecordTest extends AwsStandInTests {
    @Test
    void putsARecordAndReportsAMissingStream() throws Exception {
        Signer signer = new Signer(aws.getAccessKey(), aws.getSecretKey(), Region.apSoutheast2);
        aws.createDeliveryStream("clicks");
        PutRecordResponse response = new PutRecord(signer).setDeliveryStreamName("clicks")
                .setRecordPayload("{\"page\":\"/\"}".getBytes(StandardCharsets.UTF_8)).call();
        assertNotNull(response.getRecordId());
        assertArrayEquals("{\"page\":\"/\"}".getBytes(StandardCharsets.UTF_8), aws.getRecords("clicks").get(0));

        // This put uses the String overload of setRecordPayload; it fails only because no stream
        // named nope was created.
        AWSRuntimeException missing = assertThrows(AWSRuntimeException.class,
                () -> new PutRecord(signer).setDeliveryStreamName("nope").setRecordPayload("eA==").call());
        assertEquals("ResourceNotFoundException", missing.getErrorCode());
    }
}
