package com.nortetix.awssdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import stubs.aws.AwsStandIn;

class AwsSdkUtilsTest {
    static AwsStandIn aws;
    static final Map<String, String> savedProperties = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        aws = new AwsStandIn();
        setProperty("aws.endpointUrlSts", aws.getEndpoint());
        setProperty("aws.accessKeyId", aws.getAccessKey());
        setProperty("aws.secretAccessKey", aws.getSecretKey());
        setProperty("aws.region", "us-east-1");
    }

    private static void setProperty(String name, String value) {
        // System.setProperty returns the old value, or null if the property was unset, and that
        // null is what makes stop clear the property instead of setting it.
        savedProperties.put(name, System.setProperty(name, value));
    }

    @AfterAll
    static void stop() {
        StaticShared.close();
        savedProperties.forEach((name, value) -> {
            if (value == null) System.clearProperty(name);
            else System.setProperty(name, value);
        });
        aws.close();
    }

    @Test
    void parsesArnsAndGetsTheAccountAndAssumedRoleCredentialsFromSts() {
        // An IAM ARN has an empty region field, and the resource keeps its slashes, as in
        // role/ops/Nightly.
        assertEquals(new AwsSdkUtils.ParsedArn("iam", "", "999988887777", "role/ops/Nightly"), AwsSdkUtils.parseArn("arn:aws:iam::999988887777:role/ops/Nightly"));
        assertEquals(aws.getAccountId(), AwsSdkUtils.getAwsAccount());

        // Assuming this role yields session credentials, and the caller identity under them is the
        // assumed-role ARN built from role name Nightly and session name reports.
        AwsCredentialsProvider role = AwsSdkUtils.assumeRoleCredentials("arn:aws:iam::999988887777:role/Nightly", "reports", Region.US_EAST_1, false);
        assertInstanceOf(AwsSessionCredentials.class, role.resolveCredentials());
        try (StsClient sts = StsClient.builder().region(Region.US_EAST_1).credentialsProvider(role).build()) {
            assertEquals("arn:aws:sts::999988887777:assumed-role/Nightly/reports", sts.getCallerIdentity().arn());
        }

        // a role of the caller's own account is not assumed
        String ownRole = AwsSdkUtils.parseArn("arn:aws:iam::" + aws.getAccountId() + ":user/me").toRoleArn("Local");
        // toRoleArn builds a role ARN in the same account as the parsed user ARN, and for that
        // account assumeRoleCredentials returns a DefaultCredentialsProvider instead.
        assertInstanceOf(DefaultCredentialsProvider.class, AwsSdkUtils.assumeRoleCredentials(ownRole, "reports", Region.US_EAST_1, false));
    }
}
