package com.nortetix.aws;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.aws.AwsStandIn;

/**
 * Starts the AWS stand-in for a test class and points the clients at it through {@link AwsRequest#ENDPOINT_PROPERTY}.
 */
public abstract class AwsStandInTests {
    protected static AwsStandIn aws;
    /** Signs with the stand-in's keys. */
    protected static Signer signer;

    @BeforeAll
    static void startAws() throws Exception {
        aws = new AwsStandIn();
        System.setProperty(AwsRequest.ENDPOINT_PROPERTY, aws.getEndpoint());
        // Region.usEast1 is only this shared signer's region; tests that need another region build
        // their own signer.
        signer = new Signer(aws.getAccessKey(), aws.getSecretKey(), Region.usEast1);
    }

    @AfterAll
    static void stopAws() {
        System.clearProperty(AwsRequest.ENDPOINT_PROPERTY);
        aws.close();
    }
}
