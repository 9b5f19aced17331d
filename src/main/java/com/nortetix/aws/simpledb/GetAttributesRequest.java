/*
 * Reads the attributes of one item from a SimpleDB domain, optionally restricted to named
 * attributes and with a consistent-read flag. call() parses the GetAttributesResult XML into a
 * MultiMap keyed by attribute name, where a name can hold several values, plus an ItemName entry
 * copied from the request.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.NoSuchDomainException;
import com.nortetix.data.MultiMap;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Element;

public class GetAttributesRequest extends SimpleDbRequest {
    
    public GetAttributesRequest(Signer signer, boolean encrypt, String domain, String itemName, boolean consistentRead) {
        super(signer, encrypt);
        setQueryParam("Action", "GetAttributes");
        setQueryParam("DomainName", domain);
        setQueryParam("ConsistentRead", String.valueOf(consistentRead));
        setQueryParam("ItemName", itemName);
    }
    
    /**
     * Names are numbered from 0, as AttributeName.0, AttributeName.1 and so on; with no arguments
     * nothing is added.
     */
    public GetAttributesRequest setAttributes(String... attributeNames) {
    
        int index = 0;
        
        for(String name: attributeNames) {
        
            setQueryParam("AttributeName." + index++, name);
        }
    
        return this;
    }

    public Optional<MultiMap<String, String>> call() throws IOException, NoSuchDomainException {

        AwsResult awsResult = sendWithRetry();
        validate(awsResult);
        MultiMap<String, String>  result = new MultiMap<String, String>();
        Map<String, String> queryParams = getQueryParams();
    
            // The item name is taken from this request's own parameters, not from the reply.
            result.addValue("ItemName", queryParams.get("ItemName"));
        
        Iterable<Element> childElements = DomUtils.getChildElements(awsResult.getDocument().getElementsByTagName(
            "GetAttributesResult").item(0), "Attribute");
        // An item with no Attribute elements yields Optional.empty, even though result already
        // holds the ItemName entry.
        if (childElements.iterator().hasNext()) {
            for (Element attributeResult : childElements) {
    
                // Each Attribute element is read as its first Name child and its first Value
                // child.
                String name = attributeResult.getElementsByTagName("Name").item(0).getTextContent();
                String value = attributeResult.getElementsByTagName("Value").item(0).getTextContent();
                result.addValue(name, value);
            }
            return Optional.of(result);
        } else {
            return Optional.empty();
        }
    }
}
