/*
 * Creates IAM roles that trust one or more AWS services, creates or reuses customer managed
 * policies, attaches them, and then polls IAM until the attachments show up before returning the
 * role. Both role methods parse the same trust-policy template with the shared Jackson mapper,
 * fill its Principal.Service array from ServicePrincipal values, and call createRole only when
 * getRole reports the role missing. Policies go through createAndConfirmPolicy, which either waits
 * for a new policy to become readable or rebuilds the ARN of an existing one and, if asked, pushes
 * a new default version through createPolicyVersion. The role methods block the caller with sleeps
 * and turn an interruption into a RuntimeException.
 */
package com.nortetix.awssdk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.model.AttachedPolicy;
import software.amazon.awssdk.services.iam.model.CreatePolicyRequest;
import software.amazon.awssdk.services.iam.model.EntityAlreadyExistsException;
import software.amazon.awssdk.services.iam.model.LimitExceededException;
import software.amazon.awssdk.services.iam.model.NoSuchEntityException;
import software.amazon.awssdk.services.iam.model.PolicyVersion;
import software.amazon.awssdk.services.iam.model.Role;

public class IamUtils
{
    private static final Logger log = Logger.getLogger(IamUtils.class.getName());
    /**
     * Unlike createRoleAndPolicy, an existing role is still used: every request in policies is
     * created (or, with forceOverwrite, given a new default version) and then attached to it. All
     * policies are created before any is attached. The method returns once every requested policy
     * name is among the role's attached policies; with no policies that check passes on the first
     * pass, so the call ends after the extra five-second wait.
     */
    public static Role createRoleAndPolicies(@NotNull final IamClient iam, @NotNull final String roleName,
                                             @Nullable final ServicePrincipal awsService,
                                             final boolean forceOverwrite,
                                             @NotNull final CreatePolicyRequest... policies)
    {
        final List<String> policyArns = new ArrayList<>();
        Role role;
        try
        {
            // getRole throws NoSuchEntityException for a missing role, and that catch is the only
            // path that builds a trust policy and calls createRole.
            role = iam.getRole(b -> b.roleName(roleName)).role();
        } catch (final NoSuchEntityException noSuchEntityException)
        {
            final String trustPolicy =
"""
{
	"Version": "2012-10-17",
	"Statement": [
		{
			"Sid": "",
			"Effect": "Allow",
			"Principal": {
				"Service": []
			},
			"Action": "sts:AssumeRole"
		}
	]
}""";
            final JsonNode trustPolicyNode;
            try
            {
                trustPolicyNode = AwsSdkUtils.objectMapper.readTree(trustPolicy);
            } catch (JsonProcessingException e)
            {
                throw new RuntimeException(e);
            }
            // require() throws if the pointer finds nothing, so both casts depend on the
            // template's shape: Statement[0] is an object and Principal.Service is an array.
            final ObjectNode statement = (ObjectNode) trustPolicyNode.at("/Statement/0").require();
            if (awsService == null)
            {
                // A new role needs a service to trust, so a null service means no role is created.
                throw new IllegalArgumentException("A service principal is required to create role " + roleName);
            } else
            {
                final ArrayNode servicesNode = (ArrayNode) statement.at("/Principal/Service").require();
                servicesNode.add(awsService.getPrincipal());
            }

            // The trust document is the filled template, e.g. Principal.Service =
            // ["ec2.amazonaws.com"] for ServicePrincipal.EC2.
            role = iam.createRole(b -> b
                            .roleName(roleName)
                            .assumeRolePolicyDocument(trustPolicyNode.toPrettyString()))
                    .role();
        }

        for (final CreatePolicyRequest policy : policies)
        {
            // The account number comes from the role ARN, so that createAndConfirmPolicy can
            // rebuild the ARN of a policy that already exists.
            policyArns.add(
                createAndConfirmPolicy(iam, policy, AwsSdkUtils.getAccountNumber(role.arn()), forceOverwrite));
        }

        for (final String policyArn : policyArns)
        {
            iam.attachRolePolicy(b -> b
                .roleName(roleName)
                .policyArn(policyArn));
        }

        // Attachment is checked by policy name, not ARN, so the set is built from the requests;
        // requests with the same name collapse into one entry.
        final Set<String> requiredPolicyNames =
                Arrays.stream(policies)
                        .map(CreatePolicyRequest::policyName)
                        .collect(Collectors.toSet());
        try
        {
            //noinspection InfiniteLoopStatement
            while (true)
            {
                try
                {
                    // The result is ignored; the call only throws NoSuchEntityException while a
                    // new role is not yet readable, which skips to the one-second sleep and
                    // another pass.
                    iam.getRole(b -> b.roleName(roleName));
                    final @NotNull Set<String> attachedPolicyNames =
                            iam.listAttachedRolePolicies(b -> b.roleName(roleName))
                                    .attachedPolicies().stream()
                                    .map(AttachedPolicy::policyName)
                                    .collect(Collectors.toSet());

                    // containsAll lets the role carry other policies too: required {A, B} against
                    // attached {A, B, C} passes, while attached {A} keeps the loop going.
                    if (attachedPolicyNames.containsAll(requiredPolicyNames))
                    {
                        // Wait even more, because sometimes it says it is attached but it isn't when you try and use it
                        ThreadUtil.sleepProduction(5000L);
                        break;
                    }
                } catch (final NoSuchEntityException notYet)
                {
                    // Not yet
                }
                ThreadUtil.sleepProduction(1000, true);
            }
        } catch (final InterruptedException ex)
        {
            throw new RuntimeException(ex);
        }
        return role;
    }

    /**
     * Returns at once if the role exists, so no policy is created or attached in that case.
     * Otherwise every given service goes into one Principal.Service list; with no service the call is refused. Waits
     * until the policy is attached.
     */
    public static Role createRoleAndPolicy(final IamClient iam,
                                           final String roleName,
                                           final String policy, final ServicePrincipal... awsServices)
    {
        Role role;
        // The policy is named after the role, and this name is what the wait loop looks for among
        // the attached policies.
        final String policyName = roleName;
        try
        {
            role = iam.getRole(b -> b.roleName(roleName)).role();
            return role;
        }
        catch (final NoSuchEntityException noSuchEntityException)
        {
            log.info("Role %s does not exist; will create it".formatted(roleName));
            final String trustPolicy =
"""
{
	"Version": "2012-10-17",
	"Statement": [
		{
			"Sid": "",
			"Effect": "Allow",
			"Principal": {
				"Service": []
			},
			"Action": "sts:AssumeRole"
		}
	]
}""";
            final JsonNode trustPolicyNode;
            try
            {
                trustPolicyNode = AwsSdkUtils.objectMapper.readTree(trustPolicy);
            }
            catch (JsonProcessingException e)
            {
                throw new RuntimeException(e);
            }
            final ObjectNode statement = (ObjectNode) trustPolicyNode.at("/Statement/0").require();

            if (awsServices.length == 0)
            {
                throw new IllegalArgumentException("A service principal is required to create role " + roleName);
            }
            else
            {
                final ArrayNode servicesNode = (ArrayNode) statement.at("/Principal/Service").require();
                // Each service adds one entry, e.g. SNS and EVENTBRIDGE give Service =
                // ["sns.amazonaws.com", "events.amazonaws.com"].
                for (final ServicePrincipal service : awsServices)
                {
                    servicesNode.add(service.getPrincipal());
                }
            }
            role = iam.createRole(b -> b
                .roleName(roleName)
                .assumeRolePolicyDocument(trustPolicyNode.toPrettyString()))
                .role();
        }
        // forceOverwrite is false here, so if a policy with this name already exists its document
        // is left unchanged and only its rebuilt ARN is attached.
        final String policyArn = createAndConfirmPolicy(
                iam,
                CreatePolicyRequest.builder()
                        .policyName(policyName)
                        .policyDocument(policy)
                        .build(),
                AwsSdkUtils.getAccountNumber(role.arn()),
                false);

        iam.attachRolePolicy(b -> b
            .roleName(roleName)
                .policyArn(policyArn));

        try
        {
            //noinspection InfiniteLoopStatement
            while (true)
            {
                try
                {
                    iam.getRole(b -> b.roleName(roleName));
                    if (iam.listAttachedRolePolicies(b -> b.roleName(roleName))
                        .attachedPolicies().stream()
                        .map(AttachedPolicy::policyName)
                        .anyMatch(policyName::equals))
                    {
                        // Give the attachment extra time before the role is used
                        ThreadUtil.sleepProduction(5000L);
                        break;
                    }
                }
                catch (final NoSuchEntityException ignored)
                {
                }
                ThreadUtil.sleepProduction(1000, true);
            }
        }
        catch (final InterruptedException ex)
        {
            throw new RuntimeException(ex);
        }

        return role;
    }

    /**
     * Returns the ARN of the policy named in request. A new policy is polled with getPolicy once a
     * second until the call stops throwing NoSuchEntityException. When the name is already taken,
     * no lookup is made and the ARN is assembled from the account number and policy name instead.
     */
    public static String createAndConfirmPolicy(final IamClient iam, final CreatePolicyRequest request,
                                                final String accountNumber, final boolean forceOverwrite)
    {
        final String policyArn;
        try
        {
            policyArn = iam.createPolicy(request).policy().arn();

            while (true)
            {
                try
                {
                    return iam.getPolicy(b -> b.policyArn(policyArn)).policy().arn();
                }
                catch (NoSuchEntityException ignored)
                {
                    try
                    {
                        //noinspection BusyWait
                        ThreadUtil.sleepProduction(1000, true);
                    }
                    catch (InterruptedException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        catch (final EntityAlreadyExistsException ignored)
        {
            // E.g. account 123456789012 and policy name AppPolicy give
            // arn:aws:iam::123456789012:policy/AppPolicy.
            final String arn = "arn:aws:iam::" + accountNumber + ":policy/"
                               + request.policyName();
            if (forceOverwrite)
            {
                createPolicyVersion(iam, request, arn);
            }
            return arn;
        }
    }

    /**
     * Adds the document in request as the new default version of the policy at policyArn and keeps
     * retrying until IAM accepts it. When the version cap is hit, the last entry returned by
     * listPolicyVersions is deleted before the next try. Any other LimitExceededException is
     * rethrown.
     */
    public static void createPolicyVersion(final IamClient iam, final CreatePolicyRequest request,
                                           final String policyArn)
    {
        while (true)
        {
            try
            {
                iam.createPolicyVersion(b -> b.policyArn(policyArn)
                    .policyDocument(request.policyDocument())
                    .setAsDefault(true));
                return;
            }
            catch (final LimitExceededException e)
            {
                // Only the message text tells the version cap apart from other
                // LimitExceededException cases.
                if (e.getMessage().contains("up to 5 versions"))
                {
                    log.warning("Too many policy versions, deleting the oldest one" +
                                " and then retrying");
                    final List<PolicyVersion> versions =
                            iam.listPolicyVersions(b -> b.policyArn(policyArn)).versions();
                    iam.deletePolicyVersion(b -> b.policyArn(policyArn)
                        .versionId(versions.get(versions.size() - 1).versionId()));
                    log.info("Oldest version deleted; retrying");
                    continue;
                }
                throw e;
            }
        }
    }
}
