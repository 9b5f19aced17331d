/*
 * Exercises the generated Partner API port against SforceStandIn. Records and a quick action are
 * seeded directly into it, and each SOAP call then goes over HTTP with its session id. The answers
 * are checked against the seeded data or against what SforceStandIn itself reports.
 */
package com.sforce.soap.partner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.sobject.SObject;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.ws.BindingProvider;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import stubs.soap.SforceStandIn;

class SoapTest {

    @Test
    void callsEachOperationAgainstTheStandIn() throws Exception {
        try (SforceStandIn sforce = new SforceStandIn(0)) {
            String acme = sforce.insert("Account", Map.of("Name", "Acme Corporation", "AccountNumber", "A-100"));
            String old = sforce.insert("Account", Map.of("Name", "Old Acme Branch"));
            // Deleted now so the search below can't return it, and so undelete can bring it back
            // later.
            sforce.delete(old);
            String user = sforce.insert("User", Map.of("Username", "admin@example.com"));
            sforce.addQuickAction("Account.NewContact", "Contact", "AccountId", Map.of("LeadSource", "Web"));

            // The port is then pointed at SforceStandIn's address instead of the WSDL's.
            Soap soap = new SforceService().getSoap();
            ((BindingProvider) soap).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, sforce.getAddress());
            SessionHeader session = new SessionHeader();
            session.setSessionId(sforce.getSessionId());

            // Only acme matches, since Old Acme Branch is deleted at this point.
            SearchResult found = soap.search("FIND {acme} RETURNING Account", session);
            assertEquals(List.of(acme), found.getSearchRecords().stream().map(r -> r.getRecord().getId()).toList());

            SObject change = account(acme);
            // Fields go into getAny() as JAXB elements in the sobject namespace, built by field().
            change.getAny().add(field("Phone", "555-0199"));
            assertTrue(soap.update(List.of(change), session).get(0).isSuccess());

            // With no id, upsert matches on AccountNumber; no account has A-200, so it creates
            // one.
            SObject byNumber = account(null);
            byNumber.getAny().add(field("AccountNumber", "A-200"));
            byNumber.getAny().add(field("Name", "Globex"));
            UpsertResult upserted = soap.upsert("AccountNumber", List.of(byNumber), session).get(0);
            assertTrue(upserted.isCreated());

            assertTrue(soap.undelete(List.of(old), session).get(0).isSuccess());
            // Records come back in the order of the ids asked for, and old is readable again after
            // undelete.
            List<SObject> read = soap.retrieve("Name, Phone", "Account", List.of(acme, old, upserted.getId()), session);
            assertEquals("555-0199", value(read.get(0), "Phone"));
            assertEquals("Old Acme Branch", value(read.get(1), "Name"));
            assertEquals("Globex", value(read.get(2), "Name"));

            soap.setPassword(user, "n3w-Secret", session);
            assertEquals("n3w-Secret", sforce.passwordOf(user));

            Email email = new Email();
            email.getToAddresses().add("rivera@example.com");
            email.setSubject("Welcome");
            assertTrue(soap.sendEmail(List.of(email), session).get(0).isSuccess());
            assertEquals("Welcome", sforce.sentEmails().get(0).getSubject());

            // Nope names no quick action, so its result is unsuccessful with no SObject rather
            // than a fault. The known action's template gets AccountId from the context id acme.
            List<QuickActionTemplateResult> templates = soap.retrieveQuickActionTemplates(List.of("Account.NewContact", "Nope"), acme, session);
            assertEquals(acme, value(templates.get(0).getSObject(), "AccountId"));
            assertFalse(templates.get(1).isSuccess());
            assertNull(templates.get(1).getSObject());

            // Without braces the search is malformed and comes back as a SOAP fault.
            MalformedSearchFault_Exception e = assertThrows(MalformedSearchFault_Exception.class,
                    () -> soap.search("FIND acme", session));
            assertEquals(ExceptionCode.MALFORMED_SEARCH, e.getFaultInfo().getExceptionCode());
        }
    }

    private static SObject account(String id) {
        SObject o = new SObject();
        o.setType("Account");
        o.setId(id);
        return o;
    }

    private static JAXBElement<String> field(String name, String value) {
        return new JAXBElement<>(new QName("urn:sobject.partner.soap.sforce.com", name), String.class, value);
    }

    /** Fields of a record read from the wire arrive as DOM elements. */
    private static String value(SObject record, String name) {
        // Each entry of getAny() is cast to Element; the result is null when the record lacks the
        // field.
        return record.getAny().stream().map(Element.class::cast).filter(e -> e.getLocalName().equals(name))
                .map(Element::getTextContent).findFirst().orElse(null);
    }
}
