/*
 * Lists every bound type of the package, one factory method each. JAXB learns the set of types
 * from the return types of these methods, so a type added to the package belongs to the binding
 * only once a method here returns it. Every method calls the type's no-argument constructor and
 * sets nothing, so callers receive empty objects and fill them through setters and list getters.
 * The methods keep no state, so one factory instance may be shared.
 */
package com.sforce.soap.partner;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * Factory methods for the types of the com.sforce.soap.partner package. The Soap port names this
 * registry in its XmlSeeAlso, which is how the binding context learns every type below, also those
 * (like the Soql conditions) that no operation names directly. The request, response and header
 * types carry their own XmlRootElement, so no element declarations are needed here.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * A public no-argument constructor lets the binding runtime instantiate the registry itself.
     */
    public ObjectFactory() {
    }

    /**
     * The methods follow the alphabetical order of the created type; a new type goes in by name.
     * The Email returned here has a null subject and body, and its recipient list appears on the
     * first call to getToAddresses.
     */
    public Email createEmail() {
        return new Email();
    }

    /**
     * Inside this package the simple name Error resolves to the package's own class before
     * java.lang.Error, so this returns the fault-detail type.
     */
    public Error createError() {
        return new Error();
    }

    public QuickActionTemplateResult createQuickActionTemplateResult() {
        return new QuickActionTemplateResult();
    }

    /**
     * Request wrappers such as Retrieve and their matching Response types come in pairs; both
     * sides of a pair must be listed for calls to marshal and unmarshal.
     */
    public Retrieve createRetrieve() {
        return new Retrieve();
    }

    public RetrieveQuickActionTemplates createRetrieveQuickActionTemplates() {
        return new RetrieveQuickActionTemplates();
    }

    public RetrieveQuickActionTemplatesResponse createRetrieveQuickActionTemplatesResponse() {
        return new RetrieveQuickActionTemplatesResponse();
    }

    public RetrieveResponse createRetrieveResponse() {
        return new RetrieveResponse();
    }

    public SaveResult createSaveResult() {
        return new SaveResult();
    }

    public Search createSearch() {
        return new Search();
    }

    public SearchRecord createSearchRecord() {
        return new SearchRecord();
    }

    public SearchResponse createSearchResponse() {
        return new SearchResponse();
    }

    public SearchResult createSearchResult() {
        return new SearchResult();
    }

    public SendEmail createSendEmail() {
        return new SendEmail();
    }

    /**
     * SendEmailError and the plain Error are separate types, even though both describe failures.
     */
    public SendEmailError createSendEmailError() {
        return new SendEmailError();
    }

    public SendEmailMessage createSendEmailMessage() {
        return new SendEmailMessage();
    }

    public SendEmailMessageResponse createSendEmailMessageResponse() {
        return new SendEmailMessageResponse();
    }

    public SendEmailResponse createSendEmailResponse() {
        return new SendEmailResponse();
    }

    public SendEmailResult createSendEmailResult() {
        return new SendEmailResult();
    }

    /**
     * Header types are created like any other type; attaching them to a request is up to the
     * caller.
     */
    public SessionHeader createSessionHeader() {
        return new SessionHeader();
    }

    public SetPassword createSetPassword() {
        return new SetPassword();
    }

    public SetPasswordResponse createSetPasswordResponse() {
        return new SetPasswordResponse();
    }

    public SetPasswordResult createSetPasswordResult() {
        return new SetPasswordResult();
    }

    /**
     * Removing any of the Soql condition methods would drop that type from the binding context,
     * because no operation names it.
     */
    public SoqlCondition createSoqlCondition() {
        return new SoqlCondition();
    }

    public SoqlConditionGroup createSoqlConditionGroup() {
        return new SoqlConditionGroup();
    }

    public SoqlNotCondition createSoqlNotCondition() {
        return new SoqlNotCondition();
    }

    public SoqlSubQueryCondition createSoqlSubQueryCondition() {
        return new SoqlSubQueryCondition();
    }

    public SoqlWhereCondition createSoqlWhereCondition() {
        return new SoqlWhereCondition();
    }

    public StreamingEnabledHeader createStreamingEnabledHeader() {
        return new StreamingEnabledHeader();
    }

    public Undelete createUndelete() {
        return new Undelete();
    }

    public UndeleteResponse createUndeleteResponse() {
        return new UndeleteResponse();
    }

    public UndeleteResult createUndeleteResult() {
        return new UndeleteResult();
    }

    public Update createUpdate() {
        return new Update();
    }

    public UpdateResponse createUpdateResponse() {
        return new UpdateResponse();
    }

    public Upsert createUpsert() {
        return new Upsert();
    }

    public UpsertResponse createUpsertResponse() {
        return new UpsertResponse();
    }

    public UpsertResult createUpsertResult() {
        return new UpsertResult();
    }

    /**
     * Each call returns a new header object.
     */
    public UserTerritoryDeleteHeader createUserTerritoryDeleteHeader() {
        return new UserTerritoryDeleteHeader();
    }

}
