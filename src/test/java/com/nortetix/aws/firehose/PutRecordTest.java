package com.nortetix.aws.firehose;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.aws.AwsStandIn;

class PutRecordTest {
    static AwsStandIn aws;

    @BeforeAll
    static void start() throws Exception {
        aws = new AwsStandIn();
        System.setProperty(AwsRequest.ENDPOINT_PROPERTY, aws.getEndpoint());
    }

    @AfterAll
    static void stop() {
        System.clearProperty(AwsRequest.ENDPOINT_PROPERTY);
        aws.close();
    }

    @Test
    void putsARecordAndReportsAMissingStream() throws Exception {
        Signer signer = new Signer(aws.getAccessKey(), aws.getSecretKey(), Region.apSoutheast2);
        aws.createDeliveryStream("clicks");
        PutRecordResponse response = new PutRecord(signer).setDeliveryStreamName("clicks")
                .setRecordPayload("{\"page\":\"/\"}".getBytes(StandardCharsets.UTF_8)).call();
        assertNotNull(response.getRecordId());
        assertArrayEquals("{\"page\":\"/\"}".getBytes(StandardCharsets.UTF_8), aws.getRecords("clicks").get(0));

        AWSRuntimeException missing = assertThrows(AWSRuntimeException.class,
                () -> new PutRecord(signer).setDeliveryStreamName("nope").setRecordPayload("eA==").call());
        assertEquals("ResourceNotFoundException", missing.getErrorCode());
    }
}
