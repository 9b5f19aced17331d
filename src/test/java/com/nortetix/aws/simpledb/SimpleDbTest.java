package com.nortetix.aws.simpledb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.aws.AwsStandInTests;
import com.nortetix.aws.exception.ConditionalCheckFailedException;
import com.nortetix.aws.exception.NoSuchDomainException;
import com.nortetix.data.MultiMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleDbTest extends AwsStandInTests {
    @Test
    void domainLifecycle() throws Exception {
        new CreateDomainRequest(signer, false, "people").call();
        // After this put, tag holds the two values a and b and city holds the single value Lisbon,
        // as the reads below expect.
        new PutAttributesRequest(signer, false, "people", "ann").setAttribute("city", "Lisbon").addAttribute("tag", "a").addAttribute("tag", "b").call();
        // 30 items go out as two batches, the first of 25
        BatchPutAttributesRequest batchPut = new BatchPutAttributesRequest(signer, false, "people", 2);
        // n is zero-padded so that the string comparisons in the select order it numerically, for
        // example '09' < '10', while '9' > '10'.
        for (int n = 0; n < 30; n++) {
            batchPut.addItem("p" + n).setAttribute("n", String.format("%02d", n)).setAttribute("city", n % 2 == 0 ? "Porto" : "Lisbon");
        }
        batchPut.call();

        // The Optional must be present, and the returned map carries the item name under ItemName
        // beside the stored attributes.
        MultiMap<String, String> ann = new GetAttributesRequest(signer, false, "people", "ann", true).call().orElseThrow();
        assertEquals(List.of("a", "b"), ann.get("tag"));
        assertEquals(List.of("ann"), ann.get("ItemName"));

        // 15 matches in pages of 4
        Iterator<MultiMap<String, String>> porto = new SelectRequest(signer, false, true,
                "select n from `people` where city = 'Porto' and n >= '00' order by n limit 4").call();
        // The Porto items are the even n from 00 to 28, fifteen in all, so with limit 4 the
        // iterator has to fetch 4 + 4 + 4 + 3 and ends on 28.
        List<String> numbers = new ArrayList<>();
        porto.forEachRemaining(item -> numbers.addAll(item.get("n")));
        assertEquals(15, numbers.size());
        assertEquals("28", numbers.get(14));

        // Removes only the value a of tag, and only while city is still Lisbon, so b stays.
        new DeleteAttributesRequest(signer, false, "people", "ann").deleteAttribute("tag", "a").requireCondition("city", "Lisbon", true).call();
        assertEquals(List.of("b"), new GetAttributesRequest(signer, false, "people", "ann", true).call().orElseThrow().get("tag"));

        BatchDeleteAttributesRequest batchDelete = new BatchDeleteAttributesRequest(signer, false, "people", 2);
        for (int n = 0; n < 30; n++) batchDelete.addItem("p" + n);
        batchDelete.call();
        // After the batch delete only ann remains, so count(*) yields the string 1 in a Count
        // attribute.
        MultiMap<String, String> count = new SelectRequest(signer, false, true, "select count(*) from people").call().next();
        assertEquals(List.of("1"), count.get("Count"));

        List<String> domains = new ArrayList<>();
        // ListDomains gives an iterator of names, so it is drained into a list before checking.
        new ListDomains(signer, false).call().forEachRemaining(domains::add);
        assertTrue(domains.contains("people"));
        new DeleteDomainRequest(signer, false, "people").call();
        domains.clear();
        // A fresh listing is needed after the delete, since the first list was filled before it.
        new ListDomains(signer, false).call().forEachRemaining(domains::add);
        assertFalse(domains.contains("people"));
    }

    @Test
    void failedConditionsAndMissingDomainsHaveTheirOwnExceptions() throws Exception {
        new CreateDomainRequest(signer, false, "orders").call();
        // The condition holds only because o1 is new; the next put with the same condition fails
        // once state exists.
        new PutAttributesRequest(signer, false, "orders", "o1").setAttribute("state", "open").requireNonExistence("state").call();

        assertThrows(ConditionalCheckFailedException.class,
                () -> new PutAttributesRequest(signer, false, "orders", "o1").setAttribute("state", "paid").requireNonExistence("state").call());
        // This delete fails because o1 has no owner attribute to equal x.
        assertThrows(ConditionalCheckFailedException.class,
                () -> new DeleteAttributesRequest(signer, false, "orders", "o1").requireCondition("owner", "x", true).call());
        // The stored state is open, so the condition holds and paid replaces it, leaving a single
        // value.
        new PutAttributesRequest(signer, false, "orders", "o1").setAttribute("state", "paid").requireCondition("state", "open", true).call();
        assertEquals(List.of("paid"), new GetAttributesRequest(signer, false, "orders", "o1", true).call().orElseThrow().get("state"));

        // The exception message must name the missing domain.
        NoSuchDomainException missing = assertThrows(NoSuchDomainException.class,
                () -> new GetAttributesRequest(signer, false, "nowhere", "o1", true).call());
        assertTrue(missing.getMessage().contains("nowhere"));
    }
}
