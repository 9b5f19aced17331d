/*
 * Dispatches on the Action parameter: GetCallerIdentity echoes the calling credential, while
 * AssumeRole validates its parameters and registers fresh keys with the shared AwsStandIn; any
 * other action gives InvalidAction.
 */
package stubs.aws;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.aws.AwsStandIn.AwsError;
import stubs.aws.AwsStandIn.Call;
import stubs.aws.AwsStandIn.Credential;
import stubs.aws.AwsStandIn.Reply;

/**
 * Part of the stand-in for AWS (see {@link AwsStandIn}): STS (query API, as the AWS SDK sends it).
 * GetCallerIdentity names the account and identity of the calling keys; AssumeRole hands out
 * temporary keys with a session token for any role ARN, which the stand-in then accepts as that
 * role's session until they expire.
 */
class StsService {
    private static final String NAMESPACE = "https://sts.amazonaws.com/doc/2011-06-15/";
    private static final Pattern ROLE_ARN = Pattern.compile("arn:aws:iam::(\\d{12}):role/(?:.*/)?([\\w+=,.@-]+)");

    private final AwsStandIn standIn;

    StsService(AwsStandIn standIn) {
        this.standIn = standIn;
    }

    Reply handle(Call call) {
        String action = call.requireParam("Action");
        Credential caller = call.credential;
        switch (action) {
            case "GetCallerIdentity":
                return AwsStandIn.queryReply(action, NAMESPACE, "<Arn>" + AwsStandIn.xml(caller.arn()) + "</Arn><UserId>" + AwsStandIn.xml(caller.userId())
                        + "</UserId><Account>" + caller.account() + "</Account>");
            case "AssumeRole":
                String roleArn = call.requireParam("RoleArn");
                String sessionName = call.requireParam("RoleSessionName");
                Matcher matcher = ROLE_ARN.matcher(roleArn);
                if (!matcher.matches()) throw new AwsError(400, "ValidationError", "Invalid RoleArn " + roleArn);
                if (!sessionName.matches("[\\w+=,.@-]{2,64}")) throw new AwsError(400, "ValidationError", "Invalid RoleSessionName " + sessionName);
                // Any DurationSeconds is accepted here, unlike STS, which rejects durations under
                // 900 seconds or over the role's maximum session duration.
                int duration = call.param("DurationSeconds") == null ? 3600 : Integer.parseInt(call.param("DurationSeconds"));
                Instant expiration = Instant.now().plus(duration, ChronoUnit.SECONDS).truncatedTo(ChronoUnit.SECONDS);
                String roleId = "AROA" + Integer.toHexString(roleArn.hashCode()).toUpperCase();
                Credential session = standIn.issueTemporaryCredential(matcher.group(1),
                        "arn:aws:sts::" + matcher.group(1) + ":assumed-role/" + matcher.group(2) + "/" + sessionName, roleId + ":" + sessionName, expiration);
                return AwsStandIn.queryReply(action, NAMESPACE,
                        "<Credentials><AccessKeyId>" + session.accessKey() + "</AccessKeyId><SecretAccessKey>" + AwsStandIn.xml(session.secretKey())
                        + "</SecretAccessKey><SessionToken>" + AwsStandIn.xml(session.sessionToken()) + "</SessionToken><Expiration>" + expiration
                        + "</Expiration></Credentials><AssumedRoleUser><Arn>" + AwsStandIn.xml(session.arn()) + "</Arn><AssumedRoleId>"
                        + AwsStandIn.xml(session.userId()) + "</AssumedRoleId></AssumedRoleUser>");
            default:
                throw new AwsError(400, "InvalidAction", "Could not find operation " + action + " for version 2011-06-15");
        }
    }
}
