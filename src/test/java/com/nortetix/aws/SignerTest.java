/*
 * Checks that requests signed with a wrong secret key fail with the error code
 * SignatureDoesNotMatch, for both a SimpleDB domain creation and a Firehose record put.
 */
package com.nortetix.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.firehose.PutRecord;
import com.nortetix.aws.simpledb.CreateDomainRequest;

import org.junit.jupiter.api.Test;

class SignerTest extends AwsStandInTests {
    @Test
    void aWrongSecretKeyIsRefusedWithBothSignatureVersions() {
        // Appending one character leaves the access key valid, so only the signature computed from
        // the secret is wrong.
        Signer wrong = new Signer(aws.getAccessKey(), aws.getSecretKey() + "x", Region.usWest2);

        AWSRuntimeException v2 = assertThrows(AWSRuntimeException.class, () -> new CreateDomainRequest(wrong, false, "d").call());
        assertEquals("SignatureDoesNotMatch", v2.getErrorCode());
        assertEquals(403, v2.getStatusCode());

        // The stream exists, so the expected error cannot be a missing-stream error.
        aws.createDeliveryStream("s");
        AWSRuntimeException v4 = assertThrows(AWSRuntimeException.class,
                () -> new PutRecord(wrong).setDeliveryStreamName("s").setRecordPayload(new byte[]{1}).call());
        assertEquals("SignatureDoesNotMatch", v4.getErrorCode());
    }
}
