/*
 * Deletes the named SimpleDB domain; call() sends with retry and lets validate decide whether the
 * reply is an error.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class DeleteDomainRequest extends SimpleDbRequest {

    public DeleteDomainRequest(Signer signer, boolean encrypt, String domain) {
        super(signer, encrypt);
        setQueryParam("Action", "DeleteDomain");
        setQueryParam("DomainName", domain);
    }

    public void call() throws IOException {
        validate(sendWithRetry());
    }
}
