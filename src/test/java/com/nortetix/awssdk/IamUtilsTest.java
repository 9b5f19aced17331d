package com.nortetix.awssdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.iam.model.AttachedPolicy;
import software.amazon.awssdk.services.iam.model.CreatePolicyRequest;
import software.amazon.awssdk.services.iam.model.PolicyVersion;
import software.amazon.awssdk.services.iam.model.Role;
import stubs.aws.IamStandIn;

class IamUtilsTest {

    /**
     * Builds an Allow policy on all resources for one action; only the name and the action vary.
     */
    private static CreatePolicyRequest policy(String name, String action) {
        return CreatePolicyRequest.builder().policyName(name)
                .policyDocument("{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"" + action + "\",\"Resource\":\"*\"}]}")
                .build();
    }

    @Test
    void createsARoleWithPoliciesAndNewDefaultPolicyVersions() {
        IamStandIn iam = new IamStandIn("111122223333");
        Role role = IamUtils.createRoleAndPolicies(iam, "Worker", ServicePrincipal.SNS, false,
                policy("ReadQueue", "sqs:ReceiveMessage"), policy("WriteLog", "logs:PutLogEvents"));
        assertEquals("arn:aws:iam::111122223333:role/Worker", role.arn());
        // The trust document must name the SNS service principal.
        assertTrue(role.assumeRolePolicyDocument().contains("sns.amazonaws.com"));
        Set<String> attached = iam.listAttachedRolePolicies(b -> b.roleName("Worker")).attachedPolicies().stream()
                .map(AttachedPolicy::policyName).collect(Collectors.toSet());
        assertEquals(Set.of("ReadQueue", "WriteLog"), attached);

        // the policy exists, so each call adds a default version; the fifth finds 5 versions and drops the oldest
        String arn = "arn:aws:iam::111122223333:policy/ReadQueue";
        for (int n = 0; n < 5; n++) {
            // Each call returns the policy's ARN, whether it creates the policy or adds a version.
            assertEquals(arn, IamUtils.createAndConfirmPolicy(iam, policy("ReadQueue", "sqs:DeleteMessage"), "111122223333", true));
        }
        List<PolicyVersion> versions = iam.listPolicyVersions(b -> b.policyArn(arn)).versions();
        // Starting from v1, calls one to four add v2 to v5; the fifth call removes v1 and adds v6,
        // leaving v2 to v6, listed newest first.
        assertEquals(List.of("v6", "v5", "v4", "v3", "v2"), versions.stream().map(PolicyVersion::versionId).toList());
        assertEquals("v6", iam.getPolicy(b -> b.policyArn(arn)).policy().defaultVersionId());
        // The new default version carries the latest document, with DeleteMessage.
        assertTrue(iam.getPolicyVersion(b -> b.policyArn(arn).versionId("v6")).policyVersion().document().contains("sqs:DeleteMessage"));
    }
}
