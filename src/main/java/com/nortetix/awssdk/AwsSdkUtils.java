package com.nortetix.awssdk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.shared.ReflectionFieldException;
import com.nortetix.shared.ReflectionUtils;
import com.nortetix.thread.StartThreads;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.awscore.AwsClient;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.core.retry.backoff.BackoffStrategy;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.StsException;

/**
 * <p>
 * This helpful utility code contains convenience methods and assistance for operations using the AWS Java 2 SDK.
 * </p><p>
 * <b>Tip:</b> If you have an SDK client already, and you want to know what region and role/session-name it uses,
 * use {@link com.nortetix.awssdk.AwsSdkUtils#getSdkClientInfo(AwsClient)}, e.g.
 * </p><pre>
 *     {
 *      final var info = getSdkClientInfo(ec2Client);
 *      log.info(info.region + " with roleArn=" + info.roleArn + " and sessionName=" + info.roleSessionName);
 *     }</pre>
 */
public class AwsSdkUtils {

    private static final Logger log = Logger.getLogger(AwsSdkUtils.class.getName());

    /**
     * AWS account number to which the default credentials refer, based on StsClient.getCallerIdentity().account().
     * Note: a blocking call to AWS is made to look up the account via STS if it has not already been done.
     * @return AWS Account number
     */
    public static String getAwsAccount() {
        // Cached in a static field after the first lookup. Concurrent first calls may each query
        // STS, each storing the same account.
        if (awsAccount == null) {
            // Uses the default credential chain and closes the client after the one call.
            try (final var sts = StsClient.create()) {
                awsAccount = sts.getCallerIdentity().account();
            }
        }
        return awsAccount;
    }


    /**
     * Builds an STS assume-role credentials provider with the given parameters, unless role is null or refers to the caller's account,
     * in which case the default credentials provider is returned.
     * @param roleArn Role to assume when calling STS to get credentials/tokens, or NULL if you simply want to use the caller's credentials
     * @param roleSessionName Session name uniquely identifying this program for STS
     * @param whichRegion Which region to connect STS to (i.e. region you want to use to access resources)
     * @param setSystemProperties If true, resolves the credentials once and writes them to the AWS system properties.
     *      If the access key changes, the cached per-region STS clients are discarded.
     * @return The credentials provider
     */
    public static AwsCredentialsProvider assumeRoleCredentials(final @Nullable String roleArn,
                                                               final @NotNull String roleSessionName,
                                                               final Region whichRegion,
                                                               final boolean setSystemProperties) {
        // Same-account check by substring. With account 123456789012, the role
        // arn:aws:iam::123456789012:role/Ops contains ':123456789012:' and gets the default
        // provider instead of an assume-role one. The account is looked up only when roleArn is
        // non-null.
        if (roleArn!=null && !roleArn.contains(":" + getAwsAccount() + ":")) {
            final StsClient stsClientForRegion;
            // Holding the map's lock makes the build and insert happen once per region among
            // callers that lock the same map; the same lock guards the clear below.
            synchronized (StaticShared.regionToStsClient) {
                stsClientForRegion = StaticShared.regionToStsClient.computeIfAbsent(whichRegion, region ->
                        StsClient.builder()
                                .overrideConfiguration(clientNetworkConfig)
                                .httpClientBuilder(httpClientBuilder)
                                .region(region)
                                .build());
            }
            // The provider calls STS for the role whenever it refreshes, using the region's shared
            // client.
            final var credentials = StsAssumeRoleCredentialsProvider.builder()
                    .stsClient(stsClientForRegion)
                    .refreshRequest(b -> b.roleArn(roleArn).roleSessionName(roleSessionName))
                    .build();

            if (setSystemProperties) {
                // Blocking STS call made now rather than on first use.
                final AwsCredentials awsCredentials = credentials.resolveCredentials();
                // System.setProperty returns the old value, so this is true on the first write
                // (old value null) and whenever the access key differs.
                boolean didChange =!awsCredentials.accessKeyId().equals(System.setProperty("aws.accessKeyId",    awsCredentials.accessKeyId()));
                                  System.setProperty("aws.secretAccessKey", awsCredentials.secretAccessKey());
                // Only session credentials carry a token; otherwise aws.sessionToken keeps
                // whatever value it had.
                if (awsCredentials instanceof AwsSessionCredentials a) {
                                  System.setProperty("aws.sessionToken", a.sessionToken());
                }
                if (didChange) {
                    // clear the cache so subsequent calls will build STS clients with the new credentials
                    synchronized (StaticShared.regionToStsClient) {
                        StaticShared.regionToStsClient.clear();
                    }
                }
            }
            return credentials;
        } else {
            // A new default provider per call; nothing is cached on this path.
            return DefaultCredentialsProvider.builder().build();
        }
    }


    /**
     * Common network timeout configuration so we can predict API call failure timing, including retry count.
     */
    public static final ClientOverrideConfiguration clientNetworkConfig = ClientOverrideConfiguration.builder()
            .apiCallAttemptTimeout(Duration.ofSeconds(25))
            .retryPolicy(RetryPolicy.builder()
                            .numRetries(20)
                            .backoffStrategy(BackoffStrategy.defaultThrottlingStrategy(RetryMode.ADAPTIVE))
                            .build()
                    )
            .build();

    /**
     * Common HTTP configuration/timeout so we can predict API call failure timing.
     */
    public static final ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder()
            .maxConnections(1_000)
            .connectionAcquisitionTimeout(Duration.ofSeconds(60))
            .connectionTimeout(Duration.ofSeconds(5))
            .socketTimeout(Duration.ofSeconds(25));

    /**
     * Null until getAwsAccount() first runs.
     */
    private static String awsAccount;


    /**
     * Utility method to test access to the region before it is needed. If the AWS Region requires manual enablement, try to catch that error up front.
     * @param whichRegion Region to validate the credentials against
     * @param credentials Credentials to validate
     */
    public static void validateCredentials(final AwsCredentialsProvider credentials, final Region whichRegion) {
        log.info("--> Validate credentials for region " + whichRegion.id());
        // For regions whose id starts with 'me-', a plain HTTPS request to that region's STS
        // endpoint, with a 3 second connect timeout, fails fast. Without it the caller would wait
        // through the 20 retries of up to 25 seconds each below. Any HTTP response passes,
        // whatever its status.
        if (whichRegion.id().startsWith("me-")) {
            log.info("Running pre-check for " + whichRegion.id());
            final var request = HttpRequest.newBuilder(URI.create("https://sts.%s.amazonaws.com".formatted(whichRegion.id()))).build();
            try {
                final var httpClient = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(3))
                        .build();
                httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            } catch (final IOException | InterruptedException e) {
                // Wrapped as SdkClientException, so callers see the same type as an SDK connection
                // failure.
                throw SdkClientException.create("Pre-check failed for " + request.uri(), e);
            }
        }
        // A new client per call, closed on exit, sharing the common HTTP and retry settings.
        try (final var sts = StsClient.builder()
                .region(whichRegion)
                .credentialsProvider(credentials)
                .httpClientBuilder(httpClientBuilder)
                .overrideConfiguration(clientNetworkConfig) // 20 retries
                .build()
        ) {
            try {
                sts.getCallerIdentity();
                log.info("<-- Validated credentials for region " + whichRegion.id());
            } catch (SdkClientException e) {
                log.info("Failed to connect to region " + whichRegion + ": " + e);
                throw e;
            } catch (StsException e) {
                // StsException means STS answered but refused, as for a region the account has not
                // enabled. Both failure kinds are logged and rethrown.
                log.info("Failed to connect to region " + whichRegion + ", which is normal if we're opted out: " + e);
                throw e;
            }
        }
    }


    /**
     * Parses the accountNumber out of an AWS arn
     * @param arn the arn to parse, or {@code null} to indicate this sdk client's account number
     * @return accountNumber
     */
    public static String getAccountNumber(final @Nullable String arn) {
        if (arn==null) {
            // Asks STS on every call; unlike getAwsAccount(), the result is not cached.
            return StaticShared.sts().getCallerIdentity().account();
        } else {
            return parseArn(arn).account;
        }
    }


    public record SdkClientInfo(Region region, Optional<String> roleArn, Optional<String> roleSessionName) {
        public String awsAccountNumber() {
            // Without a role, the caller's own account is returned.
            return getAccountNumber(roleArn.orElse(null));
        }
    }


    /**
     * Uses reflection to look into an AwsClient (from awsCore) and find out what region it's using and what role/session name are being used
     * @param client to examine/extract embedded information
     * @return a bundle of the region, roleArn and roleSessionName. If the client is not using a role, the last two will not be present.
     */
    public static SdkClientInfo getSdkClientInfo(final AwsClient client) {
        final var clientConfiguration = client.serviceClientConfiguration();
        var region = clientConfiguration.region();
        String roleArn = null, roleSessionName = null;
        try {
            // Only a credentials provider holding an AssumeRoleRequest under that field path
            // yields role details. For any other provider, the ReflectionFieldException leaves
            // both values empty, and the region is still returned.
            final var supplier = (AssumeRoleRequest) ReflectionUtils.getFieldValue(clientConfiguration.credentialsProvider(), "assumeRoleRequestSupplier", "arg$1");
            roleArn = supplier.roleArn();
            roleSessionName = supplier.roleSessionName();
        } catch (ReflectionFieldException e) {
            log.warning("Could not extract roleArn or session name from SDK client object. Something might be blocking reflection, or else it might be using a default credential supplier");
        }
        return new SdkClientInfo(region, Optional.ofNullable(roleArn), Optional.ofNullable(roleSessionName));
    }


    /**
     * Builds a provider of MFA session credentials for the given MFA device/ARN. The session credentials are stored in the user preferences
     * and reused until they expire.
     * @param mfaDeviceArn The MFA Device to get tokens for, or NULL to pop up an input dialog to ask the user for it
     * @return The provider needed
     */
    public static AwsCredentialsProvider assumeMfaCredentials(final @Nullable String mfaDeviceArn) {
        final var myArn = StaticShared.sts().getCallerIdentity().arn();
        final var prefs = Preferences.userNodeForPackage(AwsSdkUtils.class);
        // Cached values are keyed by the caller's ARN. A missing entry reads as -1, which counts
        // as expired, so the first call always prompts.
        if (prefs.getLong(myArn + "/expiration", -1) > System.currentTimeMillis()) {
            // This provider re-reads the stored values on every resolve and never prompts again,
            // even after they expire.
            return () -> AwsSessionCredentials.builder()
                    .accessKeyId(prefs.get(myArn + "/accessKey", null))
                    .secretAccessKey(prefs.get(myArn + "/secretKey", null))
                    .sessionToken(prefs.get(myArn + "/sessionToken", null))
                    .build();
        }
        var finalMfaDeviceArn = mfaDeviceArn==null ? JOptionPane.showInputDialog(null, "Enter MFA ARN (from IAM -> User -> Security Credentials -> MFA Identifier", "")
                                                   : mfaDeviceArn;
        // Spaces are stripped, so a code typed as '123 456' is sent as '123456'.
        final var tokenInput = JOptionPane.showInputDialog(null, "Enter MFA auth token", "");
        if (finalMfaDeviceArn == null || tokenInput == null) {
            throw new CancellationException("MFA input was cancelled");
        }
        final var tokenCode = tokenInput
                .trim()
                .replace(" ", "");
        final var credentials = StaticShared.sts()
                .getSessionToken(b -> b.serialNumber(finalMfaDeviceArn).tokenCode(tokenCode))
                .credentials();
        try {
            // Written and flushed before returning, so the next run within the expiry can skip the
            // prompts. A failure here is only logged, and the fresh credentials are still
            // returned.
            prefs.putLong(myArn+"/expiration", credentials.expiration().toEpochMilli());
            prefs.put(myArn+"/accessKey",      credentials.accessKeyId());
            prefs.put(myArn+"/secretKey",      credentials.secretAccessKey());
            prefs.put(myArn+"/sessionToken",   credentials.sessionToken());
            prefs.flush();
        } catch (BackingStoreException e) {
            log.log(Level.WARNING, "Unable to persist MFA tokens; they will be prompted for on next login", e);
        }
        // Unlike the cached path, these values are held in memory, not re-read from preferences.
        return () -> AwsSessionCredentials.builder()
                .accessKeyId(credentials.accessKeyId())
                .secretAccessKey(credentials.secretAccessKey())
                .sessionToken(credentials.sessionToken())
                .build();
    }


    /**
     * Takes each arn and each region and calls {@link com.nortetix.awssdk.AwsSdkUtils#assumeRoleCredentials(String, String, Region, boolean)} for each,
     * and returns a Stream of them for processing, for applications that want to do repeated work in each region of each account.
     * Shutdown is up to you.
     * @return see {@link com.nortetix.awssdk.AwsSdkUtils.CredentialAndMeta}
     */
    public static Stream<CredentialAndMeta> credentialsForAccountsAndRegions(final @NotNull ExecutorService executorService,
                                                                             final @NotNull String roleSessionName,
                                                                             final @NotNull Collection<String> roleArns,
                                                                             final @NotNull Collection<Region> regionsToInclude) {
        // setSystemProperties is false, so the parallel per-region calls never write the shared
        // aws.* system properties. Each region's provider is built through StartThreads on the
        // given executorService.
        return roleArns.stream()
                .flatMap(roleArn ->
                        regionsToInclude.stream()
                                .collect(new StartThreads<>(region -> new CredentialAndMeta(assumeRoleCredentials(roleArn, roleSessionName, region, false), roleArn, region), executorService)))
                ;
    }


    /**
     * Partial tuple for {@link AwsSdkUtils#credentialsForAccountsAndRegions(ExecutorService, String, Collection, Collection)}
     * @param credential the credentials provider for the role and region
     * @param roleArn you supplied
     * @param region you specified
     */
    public record CredentialAndMeta(AwsCredentialsProvider credential, String roleArn, Region region) { }


    /**
     * A record of all the relevant pieces of an AWS arn.
     */
    public record ParsedArn(String service, String region, String account, String resource) {
        /**
         * Always the aws partition with an empty region field: account 123456789012 and 'Ops' give
         * arn:aws:iam::123456789012:role/Ops.
         */
        public String toRoleArn(final String rolename) {
            return "arn:aws:iam::%s:role/%s".formatted(account, rolename);
        }
    }


    /**
     * Parses an AWS arn
     * @param arn Arn to parse into pieces
     * @return the parsed out pieces
     */
    public static ParsedArn parseArn(final String arn) {
        // Splits on the first five colons and drops the partition; the resource keeps any further
        // colons. For arn:aws:iam::123456789012:role/Ops this gives service 'iam', region '',
        // account '123456789012', resource 'role/Ops'.
        final var mark1 = arn.indexOf(':');
        final var mark2 = arn.indexOf(':', mark1+1);
        final var mark3 = arn.indexOf(':', mark2+1);
        final var mark4 = arn.indexOf(':', mark3+1);
        final var mark5 = arn.indexOf(':', mark4+1);
        return new ParsedArn(arn.substring(mark2+1, mark3), arn.substring(mark3+1, mark4), arn.substring(mark4+1, mark5), arn.substring(mark5+1));
    }


    /**
     * @return a Collection of all the regions, excluding govcloud, iso, china, etc.
     */
    public static Collection<Region> getStandardRegions() {
        // Copied into a new set, so removing entries leaves Region.regions() unchanged; the result
        // has no defined order.
        final var result = new HashSet<>(Region.regions());
        result.removeAll(List.of(
                Region.US_GOV_EAST_1,
                Region.US_GOV_WEST_1,
                Region.AWS_US_GOV_GLOBAL,
                Region.US_ISO_EAST_1,
                Region.US_ISO_WEST_1,
                Region.US_ISOB_EAST_1,
                Region.AWS_ISO_B_GLOBAL,
                Region.AWS_GLOBAL,
                Region.AWS_CN_GLOBAL,
                Region.AWS_ISO_B_GLOBAL,
                Region.AWS_ISO_GLOBAL,
                Region.CN_NORTH_1,
                Region.CN_NORTHWEST_1
        ));
        return result;
    }


    final static ObjectMapper objectMapper = new ObjectMapper();
}
