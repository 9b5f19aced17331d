/*
 * Runs a SimpleDB Select query and exposes its result rows as a lazy iterator of multi-valued
 * maps. The iterator fetches the first batch when it is created, then fetches one more batch each
 * time the current one runs out while a continuation token is present. The request object itself
 * holds that token in nextToken: getBatch reads it to continue the query and overwrites it from
 * each response, so the iterator and getBatch must share the same request instance.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.QueryTimeoutException;
import com.nortetix.data.MultiMap;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SelectRequest extends SimpleDbRequest {
    /**
     * Continuation token from the latest response; a non-null value means more rows remain, and it
     * is sent back with the next batch request.
     */
    private String nextToken = null;

    public SelectRequest(Signer signer, boolean encrypt, boolean consistentRead, @NotNull String query) {
        super(signer, encrypt);

        setQueryParam("Action", "Select");
        setQueryParam("ConsistentRead", String.valueOf(consistentRead));
        setQueryParam("SelectExpression", query);
    }


    public Iterator<MultiMap<String, String>> call() throws IOException, QueryTimeoutException {
        return new Iterator<MultiMap<String, String>>() {
            private MultiMap<String, String> nextObject = null;

            // Field initializers run before the initializer block, so this first request happens
            // inside call() and its IOException or QueryTimeoutException reach the caller
            // directly.
            private Iterator<MultiMap<String, String>> batchIterator = getBatch().iterator();

            {
                // Prime nextObject with the first item
                next();
            }
            public boolean hasNext() {
                return nextObject != null;
            }

            // Returns the prefetched row and advances one step; nextObject is always one row
            // ahead, so hasNext only needs a null check.
            public MultiMap<String, String> next() {
                MultiMap<String, String> result = nextObject;

                if (batchIterator.hasNext()) {
                    nextObject = batchIterator.next();
                } else {
                    if (nextToken != null) {
                        try {
                            // The recursive next() only advances nextObject into the new batch,
                            // and its return value is dropped; an empty batch that still has a
                            // token recurses again, and an empty batch without one ends iteration.
                            batchIterator = getBatch().iterator();
                            next();
                        } catch (IOException e) {
                            // Iterator.next cannot declare checked exceptions, so failures on
                            // later batches surface wrapped in RuntimeException.
                            throw new RuntimeException(e);
                        } catch (QueryTimeoutException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        nextObject = null;
                    }
                }

                return result;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private List<MultiMap<String, String>> getBatch() throws IOException, QueryTimeoutException {
        // Adding a post parameter makes SimpleDbRequest._send switch to POST for this and every
        // later batch.
        if (nextToken != null) setPostParam("NextToken", nextToken);

        AwsResult awsResult = sendWithRetry();
        QueryTimeoutException.check(awsResult);
        validate(awsResult);

        List<MultiMap<String, String>> result = new LinkedList<MultiMap<String, String>>();

        Element selectResult = (Element) awsResult.getDocument().getElementsByTagName("SelectResult").item(0);
        // Overwritten on every batch; iteration continues only while this is non-null.
        nextToken = DomUtils.getChildText(selectResult, "NextToken");
        for (Element eachItem : DomUtils.getChildElements(selectResult, "Item")) {
            MultiMap<String, String> map = new MultiMap<String, String>();
            String itemName = DomUtils.getChildText(eachItem, "Name");
            // The item name shares the map with the attributes under the key ItemName, so an
            // attribute with that name would add to the same key.
            map.addValue("ItemName", itemName);


            // getElementsByTagName searches all descendants of the item, and each Attribute
            // contributes its first Name and first Value.
            NodeList nodeList = eachItem.getElementsByTagName("Attribute");
            for (int n = 0; n < nodeList.getLength(); n++) {
                Element pair = (Element) nodeList.item(n);
                String name = pair.getElementsByTagName("Name").item(0).getTextContent();
                String value = pair.getElementsByTagName("Value").item(0).getTextContent();

                map.addValue(name, value);
            }

            result.add(map);
        }

        return result;
    }
}
