/*
 * Holds SDK clients shared across the process: a lazily built default STS client and a map of STS
 * clients keyed by Region. Both methods work under the class lock. sts() builds the default client
 * on first use with the shared HTTP client builder and network configuration from AwsSdkUtils.
 * close() closes and drops every client, so a later sts() call builds a fresh one.
 */
package com.nortetix.awssdk;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.utils.SdkAutoCloseable;

public class StaticShared
{
    private static final Logger log = Logger.getLogger(StaticShared.class.getName());
    static final Map<Region, StsClient> regionToStsClient = new HashMap<>();
    private static StsClient defaultStsClient;

    public static void close()
    {
        log.info("Closing com.nortetix.awssdk.StaticShared Client objects...");
        synchronized (StaticShared.class)
        {
            regionToStsClient.values().forEach(SdkAutoCloseable::close);
            regionToStsClient.clear();

            if (defaultStsClient != null)
            {
                defaultStsClient.close();
                defaultStsClient = null;
            }
        }
        log.info("Closed all StaticShared Client objects");
    }

    public static StsClient sts()
    {
        synchronized (StaticShared.class)
        {
            if (defaultStsClient == null)
            {
                defaultStsClient = StsClient.builder()
                    .httpClientBuilder(AwsSdkUtils.httpClientBuilder)
                    .overrideConfiguration(AwsSdkUtils.clientNetworkConfig)
                    .build();
            }
            return defaultStsClient;
        }
    }
}
