/*
 * Lists SimpleDB domain names from a single ListDomains call. It collects the text of each
 * DomainName element under ListDomainsResult into a list and returns an iterator over that list.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListDomains extends SimpleDbRequest {
    
    public ListDomains(@NotNull Signer signer, boolean encrypt) {
        super(signer, encrypt);
        
        setQueryParam("Action", "ListDomains");
    }
    
    public Iterator<String> call() throws IOException {
    
    
        AwsResult awsResult = sendWithRetry();
        validate(awsResult);
        List<String> result = new LinkedList<>();
        
        Node listDomainsResultNode = awsResult.getDocument().getElementsByTagName("ListDomainsResult").item(0);
        
        Iterable<Element> listDomainsResultChildren = DomUtils.getChildElements(listDomainsResultNode, "DomainName");
        
        for(Element domainsElement: listDomainsResultChildren) {
    
            result.add(domainsElement.getTextContent());
        }
        
        String nextToken = null;
        NodeList nodeList = awsResult.getDocument().getElementsByTagName("NextToken");
        // Only a reply with exactly one NextToken element is treated as having more pages.
        if(nodeList.getLength() == 1) {
    
            nextToken = nodeList.item(0).getTextContent();
        }
    
        // No follow-up request is made with the token, so the method throws rather than return a
        // partial list.
        if(nextToken != null) {
    
            throw new IllegalStateException("There are more domains than can be returned; need to fix ListDomains to stream " +
                    "the results");
        }
        
        // The list is complete before it is returned, so iterating makes no further calls.
        return result.iterator();
    }
}
