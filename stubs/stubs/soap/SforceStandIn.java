/*
 * All state lives in the maps and counters below, and every SOAP operation and seeding method is
 * synchronized on the instance. The endpoint is published in the constructor, so the seeding calls
 * in main run while requests may already arrive. insert, delete, addQuickAction and the readers
 * after them are plain Java calls, not SOAP operations, since only methods of the endpoint
 * interface are published. update and upsert both change stored records through writeTo.
 */
package stubs.soap;

import com.sforce.soap.partner.Email;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.InvalidFieldFault_Exception;
import com.sforce.soap.partner.InvalidIdFault_Exception;
import com.sforce.soap.partner.InvalidNewPasswordFault_Exception;
import com.sforce.soap.partner.InvalidSObjectFault_Exception;
import com.sforce.soap.partner.MalformedQueryFault_Exception;
import com.sforce.soap.partner.MalformedSearchFault_Exception;
import com.sforce.soap.partner.QuickActionTemplateResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SearchRecord;
import com.sforce.soap.partner.SearchResult;
import com.sforce.soap.partner.SendEmailError;
import com.sforce.soap.partner.SendEmailResult;
import com.sforce.soap.partner.SessionHeader;
import com.sforce.soap.partner.SetPasswordResult;
import com.sforce.soap.partner.Soap;
import com.sforce.soap.partner.UndeleteResult;
import com.sforce.soap.partner.UnexpectedErrorFault_Exception;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ApiQueryFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidIdFault;
import com.sforce.soap.partner.fault.InvalidNewPasswordFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.MalformedQueryFault;
import com.sforce.soap.partner.fault.MalformedSearchFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sun.net.httpserver.HttpServer;

import jakarta.jws.WebService;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.ws.Endpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Stand-in for the Salesforce partner SOAP API (port {@code Soap} of {@code SforceService}), which cannot
 * be had here: a JAX-WS endpoint on localhost implementing {@link Soap} over records kept in memory.
 * Records have a type and text fields (names case-insensitive) and can sit in the recycle bin. Search
 * takes {@code FIND {text} [IN ALL FIELDS] [RETURNING Type, ...]} and finds the records whose fields hold
 * every word of the text; update, upsert and undelete change the stored records; setPassword keeps a
 * user's password (8 or more characters with a letter and a digit); sendEmail and sendEmailMessage put
 * the messages in an outbox; quick action templates are built from the actions added here. Every call
 * needs the stand-in's session id in its SessionHeader.
 * <p>
 * Clients set their port's endpoint address to {@link #getAddress()}.
 * Run: {@code java stubs.soap.SforceStandIn [port]} (port 0 picks a free one).
 */
@WebService(endpointInterface = "com.sforce.soap.partner.Soap", serviceName = "SforceService", portName = "Soap",
        targetNamespace = "urn:partner.soap.sforce.com")
public class SforceStandIn implements Soap, AutoCloseable {
    private static final Logger log = Logger.getLogger(SforceStandIn.class.getName());
    static final String PATH = "/services/Soap/u/59.0";
    static final String SOBJECT_NS = "urn:sobject.partner.soap.sforce.com";
    private static final Pattern FIND = Pattern.compile("\\s*FIND\\s*\\{([^{}]*)\\}\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEARCH_REST = Pattern.compile(
            "(?:IN\\s+ALL\\s+FIELDS\\s*)?(?:RETURNING\\s+(\\w+(?:\\s*,\\s*\\w+)*)\\s*)?", Pattern.CASE_INSENSITIVE);

    private static class Rec {
        final String type;
        final Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        boolean deleted;

        Rec(String type) {
            this.type = type;
        }
    }

    private static class QuickAction {
        String type;
        String contextField;
        Map<String, String> defaults;
    }

    private final Map<String, Rec> records = new LinkedHashMap<>();
    private final Map<String, QuickAction> quickActions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final List<Email> outbox = new ArrayList<>();
    private final String sessionId = UUID.randomUUID().toString();
    private long lastId;
    private int searches;
    private final HttpServer http;
    private final Endpoint endpoint;

    public SforceStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.start();
        endpoint = Endpoint.create(this);
        endpoint.publish(http.createContext(PATH));
        log.info("Salesforce stand-in listening at " + getAddress());
    }

    /** The endpoint's address, to be set as the port's endpoint address. */
    public String getAddress() {
        return "http://localhost:" + http.getAddress().getPort() + PATH;
    }

    /** The session every call must carry in its SessionHeader. */
    public String getSessionId() {
        return sessionId;
    }

    /** Stores a new record and gives its id. */
    public synchronized String insert(String type, Map<String, String> fields) {
        // The id is the type's first three letters in upper case, padded with X, then a 15-digit
        // counter; the first Account is ACC000000000000001 and a type "Ab" gives ABX. Salesforce
        // instead uses a fixed key prefix per type and adds a 3-character checksum suffix in
        // 18-character ids, so ids here carry no checksum.
        String id = (type.toUpperCase(Locale.ROOT) + "XXX").substring(0, 3) + String.format("%015d", ++lastId);
        Rec rec = new Rec(type);
        rec.fields.putAll(fields);
        records.put(id, rec);
        return id;
    }

    /** Moves a record to the recycle bin, from where undelete brings it back. */
    public synchronized void delete(String id) {
        records.get(id).deleted = true;
    }

    /** Adds a quick action creating a record of type with defaults; contextField, if any, gets the context id. */
    public synchronized void addQuickAction(String name, String type, String contextField, Map<String, String> defaults) {
        QuickAction action = new QuickAction();
        action.type = type;
        action.contextField = contextField;
        action.defaults = new LinkedHashMap<>(defaults);
        quickActions.put(name, action);
    }

    /** The messages sent so far, oldest first. */
    public synchronized List<Email> sentEmails() {
        return new ArrayList<>(outbox);
    }

    /** The password last set for a user, or null. */
    public synchronized String passwordOf(String userId) {
        return passwords.get(userId);
    }

    @Override
    public synchronized List<SObject> retrieve(String fieldList, String sObjectType, List<String> ids, SessionHeader sessionHeader)
            throws InvalidFieldFault_Exception, InvalidIdFault_Exception, InvalidSObjectFault_Exception, MalformedQueryFault_Exception, UnexpectedErrorFault_Exception {
        checkSession(sessionHeader);
        if (fieldList == null || fieldList.isBlank()) {
            String message = "No fields to retrieve";
            throw new MalformedQueryFault_Exception(message, queryFault(new MalformedQueryFault(), ExceptionCode.MALFORMED_QUERY, message, 1));
        }
        checkType(sObjectType);
        List<SObject> result = new ArrayList<>();
        for (String id : ids) {
            Rec rec = records.get(id);
            if (rec == null || rec.deleted || !rec.type.equalsIgnoreCase(sObjectType)) {
                result.add(null);
                continue;
            }
            SObject o = new SObject();
            o.setType(rec.type);
            o.setId(id);
            for (String name : fieldList.split(",")) {
                // A name the record has no value for, even a field the type does not have, is
                // silently left out; Salesforce rejects a field unknown to the type with an
                // InvalidFieldFault.
                String value = rec.fields.get(name.trim());
                if (value != null) {
                    o.getAny().add(field(name.trim(), value));
                }
            }
            result.add(o);
        }
        return result;
    }

    @Override
    public synchronized SearchResult search(String searchString, SessionHeader sessionHeader)
            throws InvalidFieldFault_Exception, InvalidSObjectFault_Exception, MalformedSearchFault_Exception, UnexpectedErrorFault_Exception {
        checkSession(sessionHeader);
        String s = searchString == null ? "" : searchString;
        Matcher find = FIND.matcher(s);
        if (!find.lookingAt()) {
            throw malformedSearch("Expected FIND {text}", 0);
        }
        Matcher rest = SEARCH_REST.matcher(s).region(find.end(), s.length());
        rest.lookingAt();
        // After the FIND clause only IN ALL FIELDS and bare type names after RETURNING are taken.
        // SOSL field lists such as RETURNING Account(Name), WHERE and LIMIT clauses, and other
        // scopes such as IN NAME FIELDS all fail here as Unexpected text.
        if (rest.end() != s.length()) {
            throw malformedSearch("Unexpected text", rest.end());
        }
        String[] words = find.group(1).trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (words[0].length() < 2) {
            throw malformedSearch("The search text must be at least two characters long", find.start(1));
        }
        List<String> types = new ArrayList<>();
        if (rest.group(1) != null) {
            for (String type : rest.group(1).split("\\s*,\\s*")) {
                types.add(checkType(type));
            }
        }
        SearchResult result = new SearchResult();
        result.setQueryId("search" + ++searches);
        for (Map.Entry<String, Rec> e : records.entrySet()) {
            Rec rec = e.getValue();
            if (rec.deleted || (!types.isEmpty() && types.stream().noneMatch(rec.type::equalsIgnoreCase))) {
                continue;
            }
            String text = String.join("\n", rec.fields.values()).toLowerCase(Locale.ROOT);
            // Every word must occur as a substring of the joined field values, so FIND {acm}
            // matches "Acme Corporation". Salesforce tokenizes the text and needs a * wildcard for
            // such partial matches. It also reads OR, AND NOT and quoted phrases as operators,
            // which here are just more words to match.
            if (Arrays.stream(words).allMatch(text::contains)) {
                SearchRecord found = new SearchRecord();
                // Each hit carries every stored field, whereas Salesforce returns only a record's
                // Id unless the RETURNING clause lists fields.
                found.setRecord(toSObject(e.getKey(), rec));
                result.getSearchRecords().add(found);
            }
        }
        return result;
    }

    @Override
    public synchronized List<SaveResult> update(List<SObject> sObjects, SessionHeader sessionHeader)
            throws InvalidFieldFault_Exception, InvalidIdFault_Exception, InvalidSObjectFault_Exception, UnexpectedErrorFault_Exception {
        checkSession(sessionHeader);
        List<SaveResult> results = new ArrayList<>();
        for (SObject o : sObjects) {
            SaveResult r = new SaveResult();
            r.setId(o.getId());
            Error error = writeTo(o.getId(), o);
            if (error != null) {
                r.getErrors().add(error);
            }
            r.setSuccess(error == null);
            results.add(r);
        }
        return results;
    }

    @Override
    public synchronized List<UpsertResult> upsert(String externalIDFieldName, List<SObject> sObjects, SessionHeader sessionHeader)
            throws InvalidFieldFault_Exception, InvalidIdFault_Exception, InvalidSObjectFault_Exception, UnexpectedErrorFault_Exception {
        checkSession(sessionHeader);
        List<UpsertResult> results = new ArrayList<>();
        for (SObject o : sObjects) {
            UpsertResult r = new UpsertResult();
            // Any field can serve as the match key here; Salesforce accepts only Id or a field
            // defined as an external ID on the type.
            boolean byId = "Id".equalsIgnoreCase(externalIDFieldName);
            String key = byId ? o.getId() : fieldsOf(o).get(externalIDFieldName);
            List<String> matches = new ArrayList<>();
            for (Map.Entry<String, Rec> e : records.entrySet()) {
                Rec rec = e.getValue();
                if (key != null && !rec.deleted && rec.type.equalsIgnoreCase(o.getType())
                        && key.equals(byId ? e.getKey() : rec.fields.get(externalIDFieldName))) {
                    matches.add(e.getKey());
                }
            }
            Error error = null;
            if (o.getType() == null) {
                error = error("INVALID_TYPE", "The record has no type");
            } else if (key == null && !byId) {
                error = error("MISSING_ARGUMENT", "No value for " + externalIDFieldName, externalIDFieldName);
            } else if (matches.size() > 1) {
                error = error("DUPLICATE_EXTERNAL_ID", matches.size() + " records have " + externalIDFieldName + " " + key, externalIDFieldName);
            } else if (matches.size() == 1) {
                r.setId(matches.get(0));
                error = writeTo(matches.get(0), o);
            } else if (key != null && byId) {
                error = error("INVALID_ID_FIELD", "No record with id " + key, "Id");
            } else {
                r.setId(insert(o.getType(), fieldsOf(o)));
                r.setCreated(true);
            }
            if (error != null) {
                r.getErrors().add(error);
            }
            r.setSuccess(error == null);
            results.add(r);
        }
        return results;
    }

    @Override
    public synchronized List<UndeleteResult> undelete(List<String> ids, SessionHeader sessionHeader) throws UnexpectedErrorFault_Exception {
        checkSession(sessionHeader);
        List<UndeleteResult> results = new ArrayList<>();
        for (String id : ids) {
            UndeleteResult r = new UndeleteResult();
            r.setId(id);
            Rec rec = records.get(id);
            if (rec == null) {
                r.getErrors().add(error("INVALID_ID_FIELD", "No record with id " + id));
            } else if (!rec.deleted) {
                r.getErrors().add(error("UNDELETE_FAILED", "Record " + id + " is not deleted"));
            } else {
                rec.deleted = false;
            }
            r.setSuccess(r.getErrors().isEmpty());
            results.add(r);
        }
        return results;
    }

    @Override
    public synchronized SetPasswordResult setPassword(String userId, String password, SessionHeader sessionHeader)
            throws InvalidIdFault_Exception, InvalidNewPasswordFault_Exception, UnexpectedErrorFault_Exception {
        checkSession(sessionHeader);
        Rec user = records.get(userId);
        if (user == null || user.deleted || !"User".equalsIgnoreCase(user.type)) {
            String message = "No user with id " + userId;
            throw new InvalidIdFault_Exception(message, fault(new InvalidIdFault(), ExceptionCode.INVALID_ID_FIELD, message));
        }
        // The rule is fixed here, while in Salesforce it follows the org's password policy, whose
        // default asks for the same.
        if (password == null || password.length() < 8 || !password.matches(".*\\p{L}.*") || !password.matches(".*\\d.*")) {
            String message = "Your password must be at least 8 characters long and have a mix of letters and numbers";
            throw new InvalidNewPasswordFault_Exception(message, fault(new InvalidNewPasswordFault(), ExceptionCode.INVALID_NEW_PASSWORD, message));
        }
        passwords.put(userId, password);
        return new SetPasswordResult();
    }

    @Override
    public synchronized List<SendEmailResult> sendEmail(List<Email> messages, SessionHeader sessionHeader) throws UnexpectedErrorFault_Exception {
        checkSession(sessionHeader);
        List<SendEmailResult> results = new ArrayList<>();
        for (Email email : messages) {
            results.add(send(email));
        }
        return results;
    }

    @Override
    public synchronized List<SendEmailResult> sendEmailMessage(List<String> ids, SessionHeader sessionHeader) throws UnexpectedErrorFault_Exception {
        checkSession(sessionHeader);
        List<SendEmailResult> results = new ArrayList<>();
        for (String id : ids) {
            Rec rec = records.get(id);
            if (rec == null || rec.deleted || !"EmailMessage".equalsIgnoreCase(rec.type)) {
                SendEmailResult r = new SendEmailResult();
                r.getErrors().add(sendError("INVALID_ID_FIELD", "No email message with id " + id));
                results.add(r);
                continue;
            }
            Email email = new Email();
            // Only ToAddress, Subject and TextBody are read from the EmailMessage record;
            // Salesforce sends the draft with its other content too, such as CcAddress and
            // HtmlBody, which are ignored here.
            String to = rec.fields.get("ToAddress");
            if (to != null) {
                email.getToAddresses().addAll(Arrays.asList(to.split("\\s*;\\s*")));
            }
            email.setSubject(rec.fields.get("Subject"));
            email.setPlainTextBody(rec.fields.get("TextBody"));
            results.add(send(email));
        }
        return results;
    }

    @Override
    public synchronized List<QuickActionTemplateResult> retrieveQuickActionTemplates(List<String> quickActionNames, String contextId,
            SessionHeader sessionHeader) throws UnexpectedErrorFault_Exception {
        checkSession(sessionHeader);
        List<QuickActionTemplateResult> results = new ArrayList<>();
        for (String name : quickActionNames) {
            QuickActionTemplateResult r = new QuickActionTemplateResult();
            r.setContextId(contextId);
            QuickAction action = quickActions.get(name);
            Rec context = contextId == null ? null : records.get(contextId);
            if (action == null) {
                r.getErrors().add(error("INVALID_TYPE", "No quick action named " + name));
            } else if (contextId != null && (context == null || context.deleted)) {
                r.getErrors().add(error("INVALID_ID_FIELD", "No record with id " + contextId));
            } else {
                SObject template = new SObject();
                template.setType(action.type);
                action.defaults.forEach((field, value) -> template.getAny().add(field(field, value)));
                if (contextId != null && action.contextField != null) {
                    template.getAny().add(field(action.contextField, contextId));
                }
                r.setSObject(template);
            }
            r.setSuccess(r.getErrors().isEmpty());
            results.add(r);
        }
        return results;
    }

    private void checkSession(SessionHeader header) throws UnexpectedErrorFault_Exception {
        if (header == null || !sessionId.equals(header.getSessionId())) {
            String message = "Invalid Session ID found in SessionHeader: Illegal Session";
            throw new UnexpectedErrorFault_Exception(message, fault(new UnexpectedErrorFault(), ExceptionCode.INVALID_SESSION_ID, message));
        }
    }

    /** A type is known once a record of it has been stored. */
    private String checkType(String type) throws InvalidSObjectFault_Exception {
        if (type == null || records.values().stream().noneMatch(rec -> rec.type.equalsIgnoreCase(type))) {
            String message = "sObject type '" + type + "' is not supported.";
            throw new InvalidSObjectFault_Exception(message, queryFault(new InvalidSObjectFault(), ExceptionCode.INVALID_TYPE, message, 1));
        }
        return type;
    }

    /** Writes the fields of o and empties its fieldsToNull in the stored record id; gives the reason it could not. */
    private Error writeTo(String id, SObject o) {
        Rec rec = id == null ? null : records.get(id);
        if (rec == null) {
            return error("INVALID_ID_FIELD", "No record with id " + id, "Id");
        }
        if (rec.deleted) {
            return error("ENTITY_IS_DELETED", "Record " + id + " is deleted");
        }
        if (o.getType() != null && !o.getType().equalsIgnoreCase(rec.type)) {
            return error("INVALID_TYPE", "Record " + id + " is a " + rec.type + ", not a " + o.getType());
        }
        o.getFieldsToNull().forEach(rec.fields::remove);
        rec.fields.putAll(fieldsOf(o));
        return null;
    }

    private SendEmailResult send(Email email) {
        SendEmailResult r = new SendEmailResult();
        // A message with no toAddresses always fails here, even where Salesforce would send it to
        // a target object or to cc or bcc addresses instead.
        if (email.getToAddresses().isEmpty()) {
            r.getErrors().add(sendError("REQUIRED_FIELD_MISSING", "No recipient", "toAddresses"));
        }
        for (String to : email.getToAddresses()) {
            if (!to.matches("[^@\\s]+@[^@\\s]+")) {
                r.getErrors().add(sendError("INVALID_EMAIL_ADDRESS", "Invalid address " + to, "toAddresses"));
            }
        }
        if (r.getErrors().isEmpty()) {
            outbox.add(email);
            log.info("Sent \"" + email.getSubject() + "\" to " + email.getToAddresses());
        }
        r.setSuccess(r.getErrors().isEmpty());
        return r;
    }

    /** The fields an SObject carries: DOM elements as unmarshalled, or JAXBElements as a caller builds them. */
    private static Map<String, String> fieldsOf(SObject o) {
        Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Object f : o.getAny()) {
            if (f instanceof Element) {
                fields.put(((Element) f).getLocalName(), ((Element) f).getTextContent());
            } else if (f instanceof JAXBElement) {
                fields.put(((JAXBElement<?>) f).getName().getLocalPart(), String.valueOf(((JAXBElement<?>) f).getValue()));
            }
        }
        return fields;
    }

    private static SObject toSObject(String id, Rec rec) {
        SObject o = new SObject();
        o.setType(rec.type);
        o.setId(id);
        rec.fields.forEach((name, value) -> o.getAny().add(field(name, value)));
        return o;
    }

    private static JAXBElement<String> field(String name, String value) {
        return new JAXBElement<>(new QName(SOBJECT_NS, name), String.class, value);
    }

    private static Error error(String statusCode, String message, String... fields) {
        Error e = new Error();
        e.setStatusCode(statusCode);
        e.setMessage(message);
        e.getFields().addAll(Arrays.asList(fields));
        return e;
    }

    private static SendEmailError sendError(String statusCode, String message, String... fields) {
        SendEmailError e = new SendEmailError();
        e.setStatusCode(statusCode);
        e.setMessage(message);
        e.getFields().addAll(Arrays.asList(fields));
        return e;
    }

    private static <F extends ApiFault> F fault(F fault, ExceptionCode code, String message) {
        fault.setExceptionCode(code);
        fault.setExceptionMessage(message);
        return fault;
    }

    private static <F extends ApiQueryFault> F queryFault(F fault, ExceptionCode code, String message, int column) {
        fault.setRow(1);
        fault.setColumn(column);
        return fault(fault, code, message);
    }

    private static MalformedSearchFault_Exception malformedSearch(String message, int index) {
        return new MalformedSearchFault_Exception(message, queryFault(new MalformedSearchFault(), ExceptionCode.MALFORMED_SEARCH, message, index + 1));
    }

    @Override
    public void close() {
        endpoint.stop();
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SforceStandIn sforce = new SforceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        String acme = sforce.insert("Account", Map.of("Name", "Acme Corporation", "Phone", "555-0100", "AccountNumber", "A-100"));
        sforce.insert("Contact", Map.of("LastName", "Rivera", "Email", "rivera@example.com", "AccountId", acme));
        sforce.insert("User", Map.of("Username", "admin@example.com"));
        sforce.insert("EmailMessage", Map.of("ToAddress", "rivera@example.com", "Subject", "Welcome", "TextBody", "Hello"));
        sforce.addQuickAction("Account.NewContact", "Contact", "AccountId", Map.of("LeadSource", "Web"));
        System.out.println("Salesforce stand-in at " + sforce.getAddress() + ", session id " + sforce.getSessionId());
    }
}
