/*
 * Only the overridden calls work; any other IamClient method falls to the SDK interface's default,
 * which throws UnsupportedOperationException. Roles and policies live in memory for one account
 * and are lost with the object, and list calls never paginate.
 */
package stubs.aws;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.model.AttachRolePolicyRequest;
import software.amazon.awssdk.services.iam.model.AttachRolePolicyResponse;
import software.amazon.awssdk.services.iam.model.AttachedPolicy;
import software.amazon.awssdk.services.iam.model.CreatePolicyRequest;
import software.amazon.awssdk.services.iam.model.CreatePolicyResponse;
import software.amazon.awssdk.services.iam.model.CreatePolicyVersionRequest;
import software.amazon.awssdk.services.iam.model.CreatePolicyVersionResponse;
import software.amazon.awssdk.services.iam.model.CreateRoleRequest;
import software.amazon.awssdk.services.iam.model.CreateRoleResponse;
import software.amazon.awssdk.services.iam.model.DeleteConflictException;
import software.amazon.awssdk.services.iam.model.DeletePolicyVersionRequest;
import software.amazon.awssdk.services.iam.model.DeletePolicyVersionResponse;
import software.amazon.awssdk.services.iam.model.EntityAlreadyExistsException;
import software.amazon.awssdk.services.iam.model.GetPolicyRequest;
import software.amazon.awssdk.services.iam.model.GetPolicyResponse;
import software.amazon.awssdk.services.iam.model.GetPolicyVersionRequest;
import software.amazon.awssdk.services.iam.model.GetPolicyVersionResponse;
import software.amazon.awssdk.services.iam.model.GetRoleRequest;
import software.amazon.awssdk.services.iam.model.GetRoleResponse;
import software.amazon.awssdk.services.iam.model.LimitExceededException;
import software.amazon.awssdk.services.iam.model.ListAttachedRolePoliciesRequest;
import software.amazon.awssdk.services.iam.model.ListAttachedRolePoliciesResponse;
import software.amazon.awssdk.services.iam.model.ListPolicyVersionsRequest;
import software.amazon.awssdk.services.iam.model.ListPolicyVersionsResponse;
import software.amazon.awssdk.services.iam.model.MalformedPolicyDocumentException;
import software.amazon.awssdk.services.iam.model.NoSuchEntityException;
import software.amazon.awssdk.services.iam.model.Policy;
import software.amazon.awssdk.services.iam.model.PolicyVersion;
import software.amazon.awssdk.services.iam.model.Role;

/**
 * Stand-in for AWS IAM, which cannot be had here: an in-memory implementation of the AWS SDK's
 * IamClient for the calls IamUtils makes, in one account. Roles, managed policies with their
 * versions (at most 5; the default one cannot be deleted; listed newest first) and role
 * attachments behave as IAM's do, with IAM's error types and messages.
 * <p>
 * Run: {@code java stubs.aws.IamStandIn} creates a role with a policy and prints them.
 */
public class IamStandIn implements IamClient {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final int MAX_POLICY_VERSIONS = 5;

    private static final class StoredPolicy {
        final String name;
        final String arn;
        final String id = "ANPA" + UUID.randomUUID().toString().replace("-", "").substring(0, 17).toUpperCase();
        final Instant created = Instant.now();
        /**
         * oldest first
         */
        final List<PolicyVersion> versions = new ArrayList<>();
        String defaultVersionId;
        int nextVersion = 1;

        StoredPolicy(String name, String arn) {
            this.name = name;
            this.arn = arn;
        }

        Policy describe(int attachments) {
            // Path is always reported as "/" here, even for a policy created under another path,
            // whereas IAM returns the path given at creation.
            return Policy.builder().policyName(name).arn(arn).policyId(id).path("/").defaultVersionId(defaultVersionId)
                         .attachmentCount(attachments).isAttachable(true).createDate(created).updateDate(versions.get(versions.size() - 1).createDate())
                         .build();
        }
    }

    private final String accountId;
    private final Map<String, Role> roles = new LinkedHashMap<>();
    private final Map<String, StoredPolicy> policies = new LinkedHashMap<>();
    private final Map<String, Set<String>> attachments = new LinkedHashMap<>();

    public IamStandIn(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    @Override
    public void close() {
    }

    @Override
    public synchronized GetRoleResponse getRole(GetRoleRequest request) {
        // The trust policy comes back as given, whereas IAM returns AssumeRolePolicyDocument
        // URL-encoded.
        return GetRoleResponse.builder().role(role(request.roleName())).build();
    }

    @Override
    public synchronized CreateRoleResponse createRole(CreateRoleRequest request) {
        // Names are matched exactly here, whereas IAM treats role names that differ only in case
        // as the same.
        if (roles.containsKey(request.roleName())) {
            throw error(EntityAlreadyExistsException.builder(), "EntityAlreadyExists", 409, "Role with name " + request.roleName() + " already exists.");
        }
        checkDocument(request.assumeRolePolicyDocument());
        // Tags, permissions boundary and maximum session duration in the request are ignored, so
        // the role carries none of them, unlike IAM.
        Role role = Role.builder()
                        .roleName(request.roleName())
                        .path(request.path() == null ? "/" : request.path())
                        .arn("arn:aws:iam::" + accountId + ":role" + (request.path() == null ? "/" : request.path()) + request.roleName())
                        .roleId("AROA" + UUID.randomUUID().toString().replace("-", "").substring(0, 17).toUpperCase())
                        .assumeRolePolicyDocument(request.assumeRolePolicyDocument())
                        .description(request.description())
                        .createDate(Instant.now())
                        .build();
        roles.put(role.roleName(), role);
        attachments.put(role.roleName(), new LinkedHashSet<>());
        return CreateRoleResponse.builder().role(role).build();
    }

    @Override
    public synchronized CreatePolicyResponse createPolicy(CreatePolicyRequest request) {
        String arn = "arn:aws:iam::" + accountId + ":policy" + (request.path() == null ? "/" : request.path()) + request.policyName();
        if (policies.containsKey(arn)) {
            throw error(EntityAlreadyExistsException.builder(), "EntityAlreadyExists", 409,
                    "A policy called " + request.policyName() + " already exists. Duplicate names are not allowed.");
        }
        checkDocument(request.policyDocument());
        StoredPolicy policy = new StoredPolicy(request.policyName(), arn);
        addVersion(policy, request.policyDocument(), true);
        policies.put(arn, policy);
        return CreatePolicyResponse.builder().policy(policy.describe(0)).build();
    }

    @Override
    public synchronized GetPolicyResponse getPolicy(GetPolicyRequest request) {
        return GetPolicyResponse.builder().policy(policy(request.policyArn()).describe(attachmentCount(request.policyArn()))).build();
    }

    @Override
    public synchronized AttachRolePolicyResponse attachRolePolicy(AttachRolePolicyRequest request) {
        role(request.roleName());
        policy(request.policyArn());
        // No per-role limit on attached managed policies is enforced here, unlike IAM's quota.
        attachments.get(request.roleName()).add(request.policyArn());
        return AttachRolePolicyResponse.builder().build();
    }

    @Override
    public synchronized ListAttachedRolePoliciesResponse listAttachedRolePolicies(ListAttachedRolePoliciesRequest request) {
        role(request.roleName());
        List<AttachedPolicy> attached = new ArrayList<>();
        for (String arn : attachments.get(request.roleName())) {
            attached.add(AttachedPolicy.builder().policyArn(arn).policyName(policies.get(arn).name).build());
        }
        // Marker, MaxItems and PathPrefix are ignored, so every attachment comes in one page.
        return ListAttachedRolePoliciesResponse.builder().attachedPolicies(attached).isTruncated(false).build();
    }

    @Override
    public synchronized CreatePolicyVersionResponse createPolicyVersion(CreatePolicyVersionRequest request) {
        StoredPolicy policy = policy(request.policyArn());
        if (policy.versions.size() >= MAX_POLICY_VERSIONS) {
            throw error(LimitExceededException.builder(), "LimitExceeded", 409,
                    "A managed policy can have up to " + MAX_POLICY_VERSIONS + " versions. Before you create a new version, you must delete an existing version.");
        }
        checkDocument(request.policyDocument());
        PolicyVersion version = addVersion(policy, request.policyDocument(), Boolean.TRUE.equals(request.setAsDefault()));
        return CreatePolicyVersionResponse.builder().policyVersion(version.toBuilder().document(null).build()).build();
    }

    /**
     * Newest first, without their documents, as IAM lists them.
     */
    @Override
    public synchronized ListPolicyVersionsResponse listPolicyVersions(ListPolicyVersionsRequest request) {
        StoredPolicy policy = policy(request.policyArn());
        List<PolicyVersion> versions = new ArrayList<>();
        for (PolicyVersion version : policy.versions) {
            versions.add(0, version.toBuilder().document(null).isDefaultVersion(version.versionId().equals(policy.defaultVersionId)).build());
        }
        return ListPolicyVersionsResponse.builder().versions(versions).isTruncated(false).build();
    }

    @Override
    public synchronized GetPolicyVersionResponse getPolicyVersion(GetPolicyVersionRequest request) {
        StoredPolicy policy = policy(request.policyArn());
        PolicyVersion version = version(policy, request.versionId());
        // The document is returned unencoded, whereas IAM URL-encodes it in GetPolicyVersion.
        return GetPolicyVersionResponse.builder()
                                       .policyVersion(version.toBuilder().isDefaultVersion(version.versionId().equals(policy.defaultVersionId)).build())
                                       .build();
    }

    @Override
    public synchronized DeletePolicyVersionResponse deletePolicyVersion(DeletePolicyVersionRequest request) {
        StoredPolicy policy = policy(request.policyArn());
        PolicyVersion version = version(policy, request.versionId());
        if (version.versionId().equals(policy.defaultVersionId)) {
            throw error(DeleteConflictException.builder(), "DeleteConflict", 409, "Cannot delete the default version of a policy.");
        }
        policy.versions.remove(version);
        return DeletePolicyVersionResponse.builder().build();
    }

    private static PolicyVersion addVersion(StoredPolicy policy, String document, boolean setAsDefault) {
        PolicyVersion version = PolicyVersion.builder().versionId("v" + policy.nextVersion++).document(document).createDate(Instant.now()).build();
        policy.versions.add(version);
        if (setAsDefault) policy.defaultVersionId = version.versionId();
        return version;
    }

    private Role role(String name) {
        Role role = roles.get(name);
        if (role == null) throw error(NoSuchEntityException.builder(), "NoSuchEntity", 404, "The role with name " + name + " cannot be found.");
        return role;
    }

    private StoredPolicy policy(String arn) {
        StoredPolicy policy = policies.get(arn);
        if (policy == null) throw error(NoSuchEntityException.builder(), "NoSuchEntity", 404, "Policy " + arn + " does not exist or is not attachable.");
        return policy;
    }

    private static PolicyVersion version(StoredPolicy policy, String versionId) {
        for (PolicyVersion version : policy.versions) {
            if (version.versionId().equals(versionId)) return version;
        }
        throw error(NoSuchEntityException.builder(), "NoSuchEntity", 404, "Policy " + policy.arn + " version " + versionId + " does not exist.");
    }

    private int attachmentCount(String policyArn) {
        return (int) attachments.values().stream().filter(attached -> attached.contains(policyArn)).count();
    }

    /**
     * Any JSON object passes here, even one without Statement, whereas IAM also checks the policy
     * grammar and rejects such documents.
     */
    private static void checkDocument(String document) {
        try {
            if (document == null || !objectMapper.readTree(document).isObject()) throw new IOException("not a JSON object");
        } catch (IOException e) {
            throw error(MalformedPolicyDocumentException.builder(), "MalformedPolicyDocument", 400, "Syntax errors in policy.");
        }
    }

    private static AwsServiceException error(AwsServiceException.Builder builder, String code, int status, String message) {
        return builder.message(message).statusCode(status)
                      .awsErrorDetails(AwsErrorDetails.builder().errorCode(code).errorMessage(message).serviceName("Iam").build())
                      .build();
    }

    public static void main(String[] args) {
        try (IamStandIn iam = new IamStandIn("123456789012")) {
            iam.createRole(b -> b.roleName("Reader").assumeRolePolicyDocument("{\"Version\":\"2012-10-17\",\"Statement\":[]}"));
            String arn = iam.createPolicy(b -> b.policyName("ReadS3").policyDocument("{\"Version\":\"2012-10-17\",\"Statement\":[]}")).policy().arn();
            iam.attachRolePolicy(b -> b.roleName("Reader").policyArn(arn));
            System.out.println(iam.getRole(b -> b.roleName("Reader")).role());
            System.out.println(iam.listAttachedRolePolicies(b -> b.roleName("Reader")).attachedPolicies());
        }
    }
}
