/*
 * Uploads a temporary CSV file to a bucket under a key containing a slash, a space and a plus
 * sign, then checks the stored bytes and storage class. Finally it deletes the object and checks
 * that it is gone.
 */
package com.nortetix.aws.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nortetix.aws.AwsStandInTests;
import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class S3ObjectTest extends AwsStandInTests {
    @Test
    void putsAndDeletesAnObject(@TempDir Path dir) throws Exception {
        Signer signer = new Signer(aws.getAccessKey(), aws.getSecretKey(), Region.usWest2);
        aws.createBucket("staging");
        File file = Files.writeString(dir.resolve("batch.csv"), "id,name\n1,Ann\n").toFile();

        new PutObjectRequest(signer, true, "staging", "copy/batch 1+2.csv", file, "text/csv").setStorageClass(StorageClass.ReducedRedundancy).call();
        assertArrayEquals("id,name\n1,Ann\n".getBytes(StandardCharsets.UTF_8), aws.getObject("staging", "copy/batch 1+2.csv"));
        assertEquals("REDUCED_REDUNDANCY", aws.getStorageClass("staging", "copy/batch 1+2.csv"));

        new DeleteObjectRequest(signer, false, "staging", "copy/batch 1+2.csv").call();
        assertNull(aws.getObject("staging", "copy/batch 1+2.csv"));
    }
}
