/*
 * Fetches engine product info with an unauthenticated GET and turns it into a ProductInfo. On
 * FileMaker error 10, parseToJson stores the version 17 constant in the result field and returns
 * an empty JSON object. The parser lambda given in _execute returns that stored value whenever it
 * is set, instead of parsing the JSON.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ProductInfoRequest
        extends ApiRequest<ProductInfo, APIClient> {
    /**
     * Null until error 10 is seen; once set, it stays set for later executions of the same
     * instance.
     */
    private ProductInfo result;

    public ExecuteResult<ProductInfo> _execute(@NotNull APIClient apiClient)
            throws IOException {
        return defaultSend(apiClient, "GET", "/fmi/data/v1/productInfo", "Get productInfo", json -> (this.result == null) ? new ProductInfo(json) : this.result);
    }


    @NotNull
    protected AuthType getAuthType() {
        return AuthType.none;
    }


    @NotNull
    protected JsonNode parseToJson(ExecuteResult<ProductInfo> executeResult, APIClient apiClient, Integer httpResponseCode)
            throws IOException {
        JsonNode node;
        try {
            node = super.parseToJson(executeResult, apiClient, httpResponseCode);
        } catch (JsonParseException e) {
            // Only a parse failure on a 401 from a host containing the cloud account domain
            // becomes an IOException with guidance text; any other parse failure is rethrown
            // unchanged.
            if (executeResult.getConnection().getResponseCode() == 401 &&
                    apiClient.getServer().getHost().contains("account.filemaker-cloud.com")) {
                throw new IOException("FileMaker Cloud has a bug that prevents Data API logins from working unless you log into the admin console page or connect with FileMaker Pro from the computer where MirrorSync is running. Do that, and then try this request again. You can help fix this by voting for this bug report: https://tinyurl.com/vefv9bf");
            }
            throw e;
        } catch (DataAPIException e) {
            // FileMaker error 10: fall back to the fixed version 17 product info
            if (e.getFilemakerErrorCode() == 10) {
                this.result = ProductInfo.VERSION17;
                return objectMapper.createObjectNode();
            }
            throw e;
        }
        return node;
    }


    /**
     * Connect timeout for this request, in milliseconds.
     */
    protected int getConnectTimeout() {
        return 10000;
    }
}
