package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Binds the Step XML element through its fields, so JAXB reads and writes every non-static,
 * non-transient field here, private ones included. Getter and setter names have no effect on the
 * XML. Each element field must be listed exactly once in the propOrder list of the XmlType
 * annotation, by its Java field name rather than its XML name. A missing, extra or misspelled
 * entry makes JAXB reject the class when the context is built. Attributes stay out of propOrder.
 * On marshalling, child elements are written in propOrder sequence, not in the order the fields
 * are declared.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "stepText",
    "set",
    "value",
    "noInteract",
    "baseTable",
    "createDirectories",
    "waitForCompletion",
    "dontEncodeURL",
    "attachment",
    "to",
    "cc",
    "bcc",
    "findReplaceOperation",
    "findCalc",
    "replaceCalc",
    "oldPassword",
    "newPassword",
    "useDialPreferences",
    "notWinStep",
    "with",
    "startPosition",
    "endPosition",
    "useAsFileDefault",
    "customMenuSet",
    "option",
    "matchAllRecords",
    "showInNewWindow",
    "flushSQLData",
    "result",
    "targetName",
    "currentScript",
    "view",
    "undoRedo",
    "lock",
    "multiUser",
    "windowState",
    "zoom",
    "limitToWindowsOfCurrentFile",
    "window",
    "accountOperation",
    "showHide",
    "windowArrangement",
    "pauseTime",
    "scrollOperation",
    "fileReference",
    "contentType",
    "compiledScript",
    "interval",
    "chgPwdOnNextLogin",
    "accountName",
    "password",
    "privilegeSet",
    "pause",
    "restore",
    "autoOpen",
    "createEmail",
    "saveAsType",
    "layoutDestination",
    "query",
    "pageFormat",
    "printSettings",
    "dataSourceType",
    "profile",
    "universalPathList",
    "workSheet",
    "title",
    "subject",
    "author",
    "saveType",
    "useFieldNames",
    "message",
    "buttonCaptions",
    "buttons",
    "inputFields",
    "smtpNameDescription",
    "smtpEmailAddress",
    "smtpReplyAddress",
    "smtpServer",
    "smtpPort",
    "smtpUserName",
    "smtpPassword",
    "sortList",
    "exportOptions",
    "exportEntries",
    "summaryFields",
    "multipleEmails",
    "sendViaSMTP",
    "smtpEncryptionType",
    "smtpAuthenticationType",
    "noStyle",
    "selectAll",
    "verifySSLCertificates",
    "curlOptions",
    "exit",
    "linkAvail",
    "rowPageLocation",
    "calculated",
    "calculation",
    "displayCalculation",
    "speechOptions",
    "importOptions",
    "pdfOptions",
    "serialNumbers",
    "script",
    "action",
    "objectName",
    "functionName",
    "parameters",
    "repetition",
    "name",
    "newName",
    "height",
    "width",
    "distanceFromTop",
    "distanceFromLeft",
    "table",
    "layout",
    "targetFields",
    "url",
    "text",
    "field",
    "event"
})
@XmlRootElement(name = "Step")
public class Step implements Serializable {

    // Kept fixed so that streams written before a field was added can still be read; changing it
    // makes those streams fail to deserialize. Every field is non-transient, so serializing a step
    // also writes each non-null element object. If any of them has a class that is not
    // Serializable, the write fails with NotSerializableException.
    private static final long serialVersionUID = 1L;

    // Written as the first child element. Adapter4 handles its text on both reading and writing.
    // toString does not rely on it being present and falls back to xname when it is null.
    @XmlElement(name = "StepText", required = true)
    @XmlJavaTypeAdapter(Adapter4 .class)
    protected String stepText;
    // Set here is a type from this package, not java.util.Set. The same holds for URL, Lock, Field
    // and the other unqualified field types, since none of them is imported. A single-type import
    // such as java.util.Set or java.net.URL would make that name refer to the imported type
    // throughout this file.
    @XmlElement(name = "Set")
    protected Set set;
    @XmlElement(name = "Value")
    protected Value value;
    @XmlElement(name = "NoInteract")
    protected NoInteract noInteract;
    @XmlElement(name = "CreateDirectories")
    protected FMStateString createDirectories;
    @XmlElement(name = "WaitForCompletion")
    protected FMStateString waitForCompletion;
    // Private unlike its neighbours, but still bound to the DontEncodeURL element because binding
    // is by field. Code outside the class reaches it only through getDontEncodeURL and
    // setDontEncodeURL. It shares the FMStateString type with createDirectories and
    // waitForCompletion.
    @XmlElement(name = "DontEncodeURL")
    private FMStateString dontEncodeURL;
    @XmlElement(name = "Attachment")
    protected Attachment attachment;
    @XmlElement(name = "To")
    protected To to;
    @XmlElement(name = "Cc")
    protected Cc cc;
    @XmlElement(name = "Bcc")
    protected Bcc bcc;
    @XmlElement(name = "FindReplaceOperation")
    protected FindReplaceOperation findReplaceOperation;
    @XmlElement(name = "FindCalc")
    protected FindCalc findCalc;
    @XmlElement(name = "ReplaceCalc")
    protected ReplaceCalc replaceCalc;
    @XmlElement(name = "OldPassword")
    protected OldPassword oldPassword;
    @XmlElement(name = "NewPassword")
    protected NewPassword newPassword;
    @XmlElement(name = "UseDialPreferences")
    protected UseDialPreferences useDialPreferences;
    @XmlElement(name = "NotWinStep")
    protected NotWinStep notWinStep;
    @XmlElement(name = "With")
    protected With with;
    @XmlElement(name = "StartPosition")
    protected StartPosition startPosition;
    @XmlElement(name = "EndPosition")
    protected EndPosition endPosition;
    @XmlElement(name = "UseAsFileDefault")
    protected UseAsFileDefault useAsFileDefault;
    @XmlElement(name = "CustomMenuSet")
    protected CustomMenuSet customMenuSet;
    @XmlElement(name = "Option")
    protected Option option;
    @XmlElement(name = "MatchAllRecords")
    protected MatchAllRecords matchAllRecords;
    @XmlElement(name = "ShowInNewWindow")
    protected ShowInNewWindow showInNewWindow;
    @XmlElement(name = "FlushSQLData")
    protected FlushSQLData flushSQLData;
    @XmlElement(name = "Result")
    protected Result result;
    @XmlElement(name = "TargetName")
    protected TargetName targetName;
    @XmlElement(name = "CurrentScript")
    protected CurrentScript currentScript;
    @XmlElement(name = "View")
    protected View view;
    @XmlElement(name = "UndoRedo")
    protected UndoRedo undoRedo;
    @XmlElement(name = "Lock")
    protected Lock lock;
    @XmlElement(name = "MultiUser")
    protected MultiUser multiUser;
    @XmlElement(name = "WindowState")
    protected WindowState windowState;
    @XmlElement(name = "Zoom")
    protected Zoom zoom;
    @XmlElement(name = "LimitToWindowsOfCurrentFile")
    protected LimitToWindowsOfCurrentFile limitToWindowsOfCurrentFile;
    @XmlElement(name = "Window")
    protected Window window;
    @XmlElement(name = "AccountOperation")
    protected AccountOperation accountOperation;
    @XmlElement(name = "ShowHide")
    protected ShowHide showHide;
    @XmlElement(name = "WindowArrangement")
    protected WindowArrangement windowArrangement;
    @XmlElement(name = "PauseTime")
    protected PauseTime pauseTime;
    @XmlElement(name = "ScrollOperation")
    protected ScrollOperation scrollOperation;
    @XmlElement(name = "FileReference")
    protected FileReference fileReference;
    @XmlElement(name = "ContentType")
    protected ContentType contentType;
    // Uses the same Adapter4 conversion as stepText and is held as a plain String rather than a
    // wrapper type.
    @XmlElement(name = "CompiledScript")
    @XmlJavaTypeAdapter(Adapter4 .class)
    protected String compiledScript;
    @XmlElement(name = "Interval")
    protected Interval interval;
    @XmlElement(name = "ChgPwdOnNextLogin")
    protected ChgPwdOnNextLogin chgPwdOnNextLogin;
    @XmlElement(name = "AccountName")
    protected AccountName accountName;
    @XmlElement(name = "Password")
    protected Password password;
    @XmlElement(name = "PrivilegeSet")
    protected PrivilegeSet privilegeSet;
    @XmlElement(name = "Pause")
    protected Pause pause;
    @XmlElement(name = "Restore")
    protected Restore restore;
    @XmlElement(name = "AutoOpen")
    protected AutoOpen autoOpen;
    @XmlElement(name = "CreateEmail")
    protected CreateEmail createEmail;
    @XmlElement(name = "SaveAsType")
    protected SaveAsType saveAsType;
    @XmlElement(name = "LayoutDestination")
    protected LayoutDestination layoutDestination;
    @XmlElement(name = "Query")
    protected Query query;
    @XmlElement(name = "PageFormat")
    protected PageFormat pageFormat;
    @XmlElement(name = "PrintSettings")
    protected PrintSettings printSettings;
    @XmlElement(name = "DataSourceType")
    protected DataSourceType dataSourceType;
    @XmlElement(name = "Profile")
    protected Profile profile;
    @XmlElement(name = "UniversalPathList")
    protected UniversalPathList universalPathList;
    @XmlElement(name = "WorkSheet")
    protected WorkSheet workSheet;
    @XmlElement(name = "Title")
    protected Title title;
    @XmlElement(name = "Subject")
    protected Subject subject;
    @XmlElement(name = "Author")
    protected Author author;
    @XmlElement(name = "SaveType")
    protected SaveType saveType;
    @XmlElement(name = "UseFieldNames")
    protected UseFieldNames useFieldNames;
    @XmlElement(name = "Message")
    protected Message message;
    @XmlElement(name = "ButtonCaptions")
    protected ButtonCaptions buttonCaptions;
    @XmlElement(name = "Buttons")
    protected Buttons buttons;
    @XmlElement(name = "InputFields")
    protected InputFields inputFields;
    @XmlElement(name = "SMTPNameDescription")
    protected SMTPNameDescription smtpNameDescription;
    @XmlElement(name = "SMTPEmailAddress")
    protected SMTPEmailAddress smtpEmailAddress;
    @XmlElement(name = "SMTPReplyAddress")
    protected SMTPReplyAddress smtpReplyAddress;
    @XmlElement(name = "SMTPServer")
    protected SMTPServer smtpServer;
    @XmlElement(name = "SMTPPort")
    protected SMTPPort smtpPort;
    @XmlElement(name = "SMTPUserName")
    protected SMTPUserName smtpUserName;
    @XmlElement(name = "SMTPPassword")
    protected SMTPPassword smtpPassword;
    @XmlElement(name = "SortList")
    protected SortList sortList;
    @XmlElement(name = "ExportOptions")
    protected ExportOptions exportOptions;
    @XmlElement(name = "ExportEntries")
    protected ExportEntries exportEntries;
    @XmlElement(name = "SummaryFields")
    protected SummaryFields summaryFields;
    @XmlElement(name = "MultipleEmails")
    protected MultipleEmails multipleEmails;
    @XmlElement(name = "SendViaSMTP")
    protected SendViaSMTP sendViaSMTP;
    @XmlElement(name = "SMTPEncryptionType")
    protected SMTPEncryptionType smtpEncryptionType;
    @XmlElement(name = "SMTPAuthenticationType")
    protected SMTPAuthenticationType smtpAuthenticationType;
    @XmlElement(name = "NoStyle")
    protected NoStyle noStyle;
    @XmlElement(name = "SelectAll")
    protected SelectAll selectAll;
    @XmlElement(name = "VerifySSLCertificates")
    protected VerifySSLCertificates verifySSLCertificates;
    // XML element names are set explicitly and do not follow the field name's case, as with
    // CURLOptions here. Renaming the Java field leaves the XML name alone, but the same rename is
    // needed in propOrder.
    @XmlElement(name = "CURLOptions")
    protected CURLOptions curlOptions;
    @XmlElement(name = "Exit")
    protected Exit exit;
    @XmlElement(name = "LinkAvail")
    protected LinkAvail linkAvail;
    @XmlElement(name = "RowPageLocation")
    protected RowPageLocation rowPageLocation;
    @XmlElement(name = "Calculated")
    protected Calculated calculated;
    @XmlElement(name = "Calculation")
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation")
    protected DisplayCalculation displayCalculation;
    @XmlElement(name = "SpeechOptions")
    protected SpeechOptions speechOptions;
    @XmlElement(name = "ImportOptions")
    protected ImportOptions importOptions;
    @XmlElement(name = "PDFOptions")
    protected PDFOptions pdfOptions;
    @XmlElement(name = "SerialNumbers")
    protected SerialNumbers serialNumbers;
    @XmlElement(name = "Script")
    protected Script script;
    @XmlElement(name = "Action")
    protected Action action;
    @XmlElement(name = "ObjectName")
    protected ObjectName objectName;
    // Declared before functionName, but propOrder lists functionName first, so FunctionName is
    // written before Parameters.
    @XmlElement(name = "Parameters")
    protected Parameters parameters;
    @XmlElement(name = "FunctionName")
    protected FunctionName functionName;
    @XmlElement(name = "Repetition")
    protected Repetition repetition;
    // Holds the Name child element; the name attribute of Step is kept separately in xname.
    @XmlElement(name = "Name")
    protected Name name;
    @XmlElement(name = "NewName")
    protected NewName newName;
    @XmlElement(name = "Height")
    protected Height height;
    @XmlElement(name = "Width")
    protected Width width;
    @XmlElement(name = "DistanceFromTop")
    protected DistanceFromTop distanceFromTop;
    @XmlElement(name = "DistanceFromLeft")
    protected DistanceFromLeft distanceFromLeft;
    @XmlElement(name = "Table")
    protected Table table;
    @XmlElement(name = "Layout")
    protected Layout layout;
    @XmlElement(name = "TargetFields")
    protected TargetFields targetFields;
    @XmlElement(name = "URL")
    protected URL url;
    @XmlElement(name = "Text")
    protected Text text;
    @XmlElement(name = "Field")
    protected Field field;
    @XmlElement(name = "Event")
    protected Event event;
    // The attribute takes its XML name from the field, so renaming enable also renames the
    // attribute. Its text passes through Adapter1, and the schema declares it as NCName, a name
    // without spaces or colons.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String enable;
    // Also named after its field, so this is the id attribute. It is Integer rather than int, so
    // it stays null when the attribute is absent, and callers that unbox getId() need to check for
    // null first. Adapter2 converts between the attribute text and this value.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer id;
    // The XML attribute is called "name", but the Java field is xname because the field called
    // name already holds the Name child element. The explicit name = "name" must stay; without it
    // the attribute would be read and written as "xname". Its value passes through Adapter18 in
    // both directions.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(Adapter18 .class)
    @XmlSchemaType(name = "anySimpleType")
    protected String xname;

    // Declared last and private, yet marshalled as the fifth child element, right after
    // NoInteract, because propOrder places it there. It is still bound despite being private
    // because binding is by field.
    @XmlElement(name = "BaseTable")
    private BaseTable baseTable;

    // Uses stepText whenever it is non-null, even when it is empty. Otherwise it joins xname and
    // the calculation content with one space. For example, xname "Step A" with calculation content
    // "1+1" gives "Step A 1+1", and with no calculation it gives just "Step A". A step with no
    // stepText, no xname and no calculation yields the text "null", because string concatenation
    // renders a null reference that way.
    @Override
    public String toString() {
        if (stepText != null) {
            return stepText;
        } else {
            return this.xname + (calculation == null ? "" : " " + calculation.content);
        }
    }

    /**
     * Gets the value of the stepText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStepText() {
        return stepText;
    }

    /**
     * Sets the value of the stepText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStepText(String value) {
        this.stepText = value;
    }

    /**
     * Gets the value of the set property.
     * 
     * @return
     *     possible object is
     *     {@link Set }
     *     
     */
    public Set getSet() {
        return set;
    }

    /**
     * Sets the value of the set property.
     * 
     * @param value
     *     allowed object is
     *     {@link Set }
     *     
     */
    public void setSet(Set value) {
        this.set = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link Value }
     *     
     */
    public Value getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link Value }
     *     
     */
    public void setValue(Value value) {
        this.value = value;
    }

    /**
     * Gets the value of the noInteract property.
     * 
     * @return
     *     possible object is
     *     {@link NoInteract }
     *     
     */
    public NoInteract getNoInteract() {
        return noInteract;
    }

    /**
     * Sets the value of the noInteract property.
     * 
     * @param value
     *     allowed object is
     *     {@link NoInteract }
     *     
     */
    public void setNoInteract(NoInteract value) {
        this.noInteract = value;
    }

    /**
     * Gets the value of the createDirectories property.
     * 
     * @return
     *     possible object is
     *     {@link FMStateString }
     *     
     */
    public FMStateString getCreateDirectories() {
        return createDirectories;
    }

    /**
     * Sets the value of the createDirectories property.
     * 
     * @param value
     *     allowed object is
     *     {@link FMStateString }
     *     
     */
    public void setCreateDirectories(FMStateString createDirectories) {
        this.createDirectories = createDirectories;
    }

    /**
     * Gets the value of the waitForCompletion property.
     * 
     * @return
     *     possible object is
     *     {@link FMStateString }
     *     
     */
    public FMStateString getWaitForCompletion() {
        return waitForCompletion;
    }

    /**
     * Sets the value of the waitForCompletion property.
     * 
     * @param value
     *     allowed object is
     *     {@link FMStateString }
     *     
     */
    public void setWaitForCompletion(FMStateString waitForCompletion) {
        this.waitForCompletion = waitForCompletion;
    }

    /**
     * Gets the value of the attachment property.
     * 
     * @return
     *     possible object is
     *     {@link Attachment }
     *     
     */
    public Attachment getAttachment() {
        return attachment;
    }

    /**
     * Sets the value of the attachment property.
     * 
     * @param value
     *     allowed object is
     *     {@link Attachment }
     *     
     */
    public void setAttachment(Attachment value) {
        this.attachment = value;
    }

    /**
     * Gets the value of the to property.
     * 
     * @return
     *     possible object is
     *     {@link To }
     *     
     */
    public To getTo() {
        return to;
    }

    /**
     * Sets the value of the to property.
     * 
     * @param value
     *     allowed object is
     *     {@link To }
     *     
     */
    public void setTo(To value) {
        this.to = value;
    }

    /**
     * Gets the value of the cc property.
     * 
     * @return
     *     possible object is
     *     {@link Cc }
     *     
     */
    public Cc getCc() {
        return cc;
    }

    /**
     * Sets the value of the cc property.
     * 
     * @param value
     *     allowed object is
     *     {@link Cc }
     *     
     */
    public void setCc(Cc value) {
        this.cc = value;
    }

    /**
     * Gets the value of the bcc property.
     * 
     * @return
     *     possible object is
     *     {@link Bcc }
     *     
     */
    public Bcc getBcc() {
        return bcc;
    }

    /**
     * Sets the value of the bcc property.
     * 
     * @param value
     *     allowed object is
     *     {@link Bcc }
     *     
     */
    public void setBcc(Bcc value) {
        this.bcc = value;
    }

    /**
     * Gets the value of the findReplaceOperation property.
     * 
     * @return
     *     possible object is
     *     {@link FindReplaceOperation }
     *     
     */
    public FindReplaceOperation getFindReplaceOperation() {
        return findReplaceOperation;
    }

    /**
     * Sets the value of the findReplaceOperation property.
     * 
     * @param value
     *     allowed object is
     *     {@link FindReplaceOperation }
     *     
     */
    public void setFindReplaceOperation(FindReplaceOperation value) {
        this.findReplaceOperation = value;
    }

    /**
     * Gets the value of the findCalc property.
     * 
     * @return
     *     possible object is
     *     {@link FindCalc }
     *     
     */
    public FindCalc getFindCalc() {
        return findCalc;
    }

    /**
     * Sets the value of the findCalc property.
     * 
     * @param value
     *     allowed object is
     *     {@link FindCalc }
     *     
     */
    public void setFindCalc(FindCalc value) {
        this.findCalc = value;
    }

    /**
     * Gets the value of the replaceCalc property.
     * 
     * @return
     *     possible object is
     *     {@link ReplaceCalc }
     *     
     */
    public ReplaceCalc getReplaceCalc() {
        return replaceCalc;
    }

    /**
     * Sets the value of the replaceCalc property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReplaceCalc }
     *     
     */
    public void setReplaceCalc(ReplaceCalc value) {
        this.replaceCalc = value;
    }

    /**
     * Gets the value of the oldPassword property.
     * 
     * @return
     *     possible object is
     *     {@link OldPassword }
     *     
     */
    public OldPassword getOldPassword() {
        return oldPassword;
    }

    /**
     * Sets the value of the oldPassword property.
     * 
     * @param value
     *     allowed object is
     *     {@link OldPassword }
     *     
     */
    public void setOldPassword(OldPassword value) {
        this.oldPassword = value;
    }

    /**
     * Gets the value of the newPassword property.
     * 
     * @return
     *     possible object is
     *     {@link NewPassword }
     *     
     */
    public NewPassword getNewPassword() {
        return newPassword;
    }

    /**
     * Sets the value of the newPassword property.
     * 
     * @param value
     *     allowed object is
     *     {@link NewPassword }
     *     
     */
    public void setNewPassword(NewPassword value) {
        this.newPassword = value;
    }

    /**
     * Gets the value of the useDialPreferences property.
     * 
     * @return
     *     possible object is
     *     {@link UseDialPreferences }
     *     
     */
    public UseDialPreferences getUseDialPreferences() {
        return useDialPreferences;
    }

    /**
     * Sets the value of the useDialPreferences property.
     * 
     * @param value
     *     allowed object is
     *     {@link UseDialPreferences }
     *     
     */
    public void setUseDialPreferences(UseDialPreferences value) {
        this.useDialPreferences = value;
    }

    /**
     * Gets the value of the notWinStep property.
     * 
     * @return
     *     possible object is
     *     {@link NotWinStep }
     *     
     */
    public NotWinStep getNotWinStep() {
        return notWinStep;
    }

    /**
     * Sets the value of the notWinStep property.
     * 
     * @param value
     *     allowed object is
     *     {@link NotWinStep }
     *     
     */
    public void setNotWinStep(NotWinStep value) {
        this.notWinStep = value;
    }

    /**
     * Gets the value of the with property.
     * 
     * @return
     *     possible object is
     *     {@link With }
     *     
     */
    public With getWith() {
        return with;
    }

    /**
     * Sets the value of the with property.
     * 
     * @param value
     *     allowed object is
     *     {@link With }
     *     
     */
    public void setWith(With value) {
        this.with = value;
    }

    /**
     * Gets the value of the startPosition property.
     * 
     * @return
     *     possible object is
     *     {@link StartPosition }
     *     
     */
    public StartPosition getStartPosition() {
        return startPosition;
    }

    /**
     * Sets the value of the startPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link StartPosition }
     *     
     */
    public void setStartPosition(StartPosition value) {
        this.startPosition = value;
    }

    /**
     * Gets the value of the endPosition property.
     * 
     * @return
     *     possible object is
     *     {@link EndPosition }
     *     
     */
    public EndPosition getEndPosition() {
        return endPosition;
    }

    /**
     * Sets the value of the endPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link EndPosition }
     *     
     */
    public void setEndPosition(EndPosition value) {
        this.endPosition = value;
    }

    /**
     * Gets the value of the useAsFileDefault property.
     * 
     * @return
     *     possible object is
     *     {@link UseAsFileDefault }
     *     
     */
    public UseAsFileDefault getUseAsFileDefault() {
        return useAsFileDefault;
    }

    /**
     * Sets the value of the useAsFileDefault property.
     * 
     * @param value
     *     allowed object is
     *     {@link UseAsFileDefault }
     *     
     */
    public void setUseAsFileDefault(UseAsFileDefault value) {
        this.useAsFileDefault = value;
    }

    /**
     * Gets the value of the customMenuSet property.
     * 
     * @return
     *     possible object is
     *     {@link CustomMenuSet }
     *     
     */
    public CustomMenuSet getCustomMenuSet() {
        return customMenuSet;
    }

    /**
     * Sets the value of the customMenuSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link CustomMenuSet }
     *     
     */
    public void setCustomMenuSet(CustomMenuSet value) {
        this.customMenuSet = value;
    }

    /**
     * Gets the value of the option property.
     * 
     * @return
     *     possible object is
     *     {@link Option }
     *     
     */
    public Option getOption() {
        return option;
    }

    /**
     * Sets the value of the option property.
     * 
     * @param value
     *     allowed object is
     *     {@link Option }
     *     
     */
    public void setOption(Option value) {
        this.option = value;
    }

    /**
     * Gets the value of the matchAllRecords property.
     * 
     * @return
     *     possible object is
     *     {@link MatchAllRecords }
     *     
     */
    public MatchAllRecords getMatchAllRecords() {
        return matchAllRecords;
    }

    /**
     * Sets the value of the matchAllRecords property.
     * 
     * @param value
     *     allowed object is
     *     {@link MatchAllRecords }
     *     
     */
    public void setMatchAllRecords(MatchAllRecords value) {
        this.matchAllRecords = value;
    }

    /**
     * Gets the value of the showInNewWindow property.
     * 
     * @return
     *     possible object is
     *     {@link ShowInNewWindow }
     *     
     */
    public ShowInNewWindow getShowInNewWindow() {
        return showInNewWindow;
    }

    /**
     * Sets the value of the showInNewWindow property.
     * 
     * @param value
     *     allowed object is
     *     {@link ShowInNewWindow }
     *     
     */
    public void setShowInNewWindow(ShowInNewWindow value) {
        this.showInNewWindow = value;
    }

    /**
     * Gets the value of the flushSQLData property.
     * 
     * @return
     *     possible object is
     *     {@link FlushSQLData }
     *     
     */
    public FlushSQLData getFlushSQLData() {
        return flushSQLData;
    }

    /**
     * Sets the value of the flushSQLData property.
     * 
     * @param value
     *     allowed object is
     *     {@link FlushSQLData }
     *     
     */
    public void setFlushSQLData(FlushSQLData value) {
        this.flushSQLData = value;
    }

    /**
     * Gets the value of the result property.
     * 
     * @return
     *     possible object is
     *     {@link Result }
     *     
     */
    public Result getResult() {
        return result;
    }

    /**
     * Sets the value of the result property.
     * 
     * @param value
     *     allowed object is
     *     {@link Result }
     *     
     */
    public void setResult(Result value) {
        this.result = value;
    }

    /**
     * Gets the value of the targetName property.
     * 
     * @return
     *     possible object is
     *     {@link TargetName }
     *     
     */
    public TargetName getTargetName() {
        return targetName;
    }

    /**
     * Sets the value of the targetName property.
     * 
     * @param value
     *     allowed object is
     *     {@link TargetName }
     *     
     */
    public void setTargetName(TargetName value) {
        this.targetName = value;
    }

    /**
     * Gets the value of the currentScript property.
     * 
     * @return
     *     possible object is
     *     {@link CurrentScript }
     *     
     */
    public CurrentScript getCurrentScript() {
        return currentScript;
    }

    /**
     * Sets the value of the currentScript property.
     * 
     * @param value
     *     allowed object is
     *     {@link CurrentScript }
     *     
     */
    public void setCurrentScript(CurrentScript value) {
        this.currentScript = value;
    }

    /**
     * Gets the value of the view property.
     * 
     * @return
     *     possible object is
     *     {@link View }
     *     
     */
    public View getView() {
        return view;
    }

    /**
     * Sets the value of the view property.
     * 
     * @param value
     *     allowed object is
     *     {@link View }
     *     
     */
    public void setView(View value) {
        this.view = value;
    }

    /**
     * Gets the value of the undoRedo property.
     * 
     * @return
     *     possible object is
     *     {@link UndoRedo }
     *     
     */
    public UndoRedo getUndoRedo() {
        return undoRedo;
    }

    /**
     * Sets the value of the undoRedo property.
     * 
     * @param value
     *     allowed object is
     *     {@link UndoRedo }
     *     
     */
    public void setUndoRedo(UndoRedo value) {
        this.undoRedo = value;
    }

    /**
     * Gets the value of the lock property.
     * 
     * @return
     *     possible object is
     *     {@link Lock }
     *     
     */
    public Lock getLock() {
        return lock;
    }

    /**
     * Sets the value of the lock property.
     * 
     * @param value
     *     allowed object is
     *     {@link Lock }
     *     
     */
    public void setLock(Lock value) {
        this.lock = value;
    }

    /**
     * Gets the value of the multiUser property.
     * 
     * @return
     *     possible object is
     *     {@link MultiUser }
     *     
     */
    public MultiUser getMultiUser() {
        return multiUser;
    }

    /**
     * Sets the value of the multiUser property.
     * 
     * @param value
     *     allowed object is
     *     {@link MultiUser }
     *     
     */
    public void setMultiUser(MultiUser value) {
        this.multiUser = value;
    }

    /**
     * Gets the value of the windowState property.
     * 
     * @return
     *     possible object is
     *     {@link WindowState }
     *     
     */
    public WindowState getWindowState() {
        return windowState;
    }

    /**
     * Sets the value of the windowState property.
     * 
     * @param value
     *     allowed object is
     *     {@link WindowState }
     *     
     */
    public void setWindowState(WindowState value) {
        this.windowState = value;
    }

    /**
     * Gets the value of the zoom property.
     * 
     * @return
     *     possible object is
     *     {@link Zoom }
     *     
     */
    public Zoom getZoom() {
        return zoom;
    }

    /**
     * Sets the value of the zoom property.
     * 
     * @param value
     *     allowed object is
     *     {@link Zoom }
     *     
     */
    public void setZoom(Zoom value) {
        this.zoom = value;
    }

    /**
     * Gets the value of the limitToWindowsOfCurrentFile property.
     * 
     * @return
     *     possible object is
     *     {@link LimitToWindowsOfCurrentFile }
     *     
     */
    public LimitToWindowsOfCurrentFile getLimitToWindowsOfCurrentFile() {
        return limitToWindowsOfCurrentFile;
    }

    /**
     * Sets the value of the limitToWindowsOfCurrentFile property.
     * 
     * @param value
     *     allowed object is
     *     {@link LimitToWindowsOfCurrentFile }
     *     
     */
    public void setLimitToWindowsOfCurrentFile(LimitToWindowsOfCurrentFile value) {
        this.limitToWindowsOfCurrentFile = value;
    }

    /**
     * Gets the value of the window property.
     * 
     * @return
     *     possible object is
     *     {@link Window }
     *     
     */
    public Window getWindow() {
        return window;
    }

    /**
     * Sets the value of the window property.
     * 
     * @param value
     *     allowed object is
     *     {@link Window }
     *     
     */
    public void setWindow(Window value) {
        this.window = value;
    }

    /**
     * Gets the value of the accountOperation property.
     * 
     * @return
     *     possible object is
     *     {@link AccountOperation }
     *     
     */
    public AccountOperation getAccountOperation() {
        return accountOperation;
    }

    /**
     * Sets the value of the accountOperation property.
     * 
     * @param value
     *     allowed object is
     *     {@link AccountOperation }
     *     
     */
    public void setAccountOperation(AccountOperation value) {
        this.accountOperation = value;
    }

    /**
     * Gets the value of the showHide property.
     * 
     * @return
     *     possible object is
     *     {@link ShowHide }
     *     
     */
    public ShowHide getShowHide() {
        return showHide;
    }

    /**
     * Sets the value of the showHide property.
     * 
     * @param value
     *     allowed object is
     *     {@link ShowHide }
     *     
     */
    public void setShowHide(ShowHide value) {
        this.showHide = value;
    }

    /**
     * Gets the value of the windowArrangement property.
     * 
     * @return
     *     possible object is
     *     {@link WindowArrangement }
     *     
     */
    public WindowArrangement getWindowArrangement() {
        return windowArrangement;
    }

    /**
     * Sets the value of the windowArrangement property.
     * 
     * @param value
     *     allowed object is
     *     {@link WindowArrangement }
     *     
     */
    public void setWindowArrangement(WindowArrangement value) {
        this.windowArrangement = value;
    }

    /**
     * Gets the value of the pauseTime property.
     * 
     * @return
     *     possible object is
     *     {@link PauseTime }
     *     
     */
    public PauseTime getPauseTime() {
        return pauseTime;
    }

    /**
     * Sets the value of the pauseTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link PauseTime }
     *     
     */
    public void setPauseTime(PauseTime value) {
        this.pauseTime = value;
    }

    /**
     * Gets the value of the scrollOperation property.
     * 
     * @return
     *     possible object is
     *     {@link ScrollOperation }
     *     
     */
    public ScrollOperation getScrollOperation() {
        return scrollOperation;
    }

    /**
     * Sets the value of the scrollOperation property.
     * 
     * @param value
     *     allowed object is
     *     {@link ScrollOperation }
     *     
     */
    public void setScrollOperation(ScrollOperation value) {
        this.scrollOperation = value;
    }

    /**
     * Gets the value of the fileReference property.
     * 
     * @return
     *     possible object is
     *     {@link FileReference }
     *     
     */
    public FileReference getFileReference() {
        return fileReference;
    }

    /**
     * Sets the value of the fileReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link FileReference }
     *     
     */
    public void setFileReference(FileReference value) {
        this.fileReference = value;
    }

    /**
     * Gets the value of the contentType property.
     * 
     * @return
     *     possible object is
     *     {@link ContentType }
     *     
     */
    public ContentType getContentType() {
        return contentType;
    }

    /**
     * Sets the value of the contentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContentType }
     *     
     */
    public void setContentType(ContentType value) {
        this.contentType = value;
    }

    /**
     * Gets the value of the compiledScript property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCompiledScript() {
        return compiledScript;
    }

    /**
     * Sets the value of the compiledScript property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCompiledScript(String value) {
        this.compiledScript = value;
    }

    /**
     * Gets the value of the interval property.
     * 
     * @return
     *     possible object is
     *     {@link Interval }
     *     
     */
    public Interval getInterval() {
        return interval;
    }

    /**
     * Sets the value of the interval property.
     * 
     * @param value
     *     allowed object is
     *     {@link Interval }
     *     
     */
    public void setInterval(Interval value) {
        this.interval = value;
    }

    /**
     * Gets the value of the chgPwdOnNextLogin property.
     * 
     * @return
     *     possible object is
     *     {@link ChgPwdOnNextLogin }
     *     
     */
    public ChgPwdOnNextLogin getChgPwdOnNextLogin() {
        return chgPwdOnNextLogin;
    }

    /**
     * Sets the value of the chgPwdOnNextLogin property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChgPwdOnNextLogin }
     *     
     */
    public void setChgPwdOnNextLogin(ChgPwdOnNextLogin value) {
        this.chgPwdOnNextLogin = value;
    }

    /**
     * Gets the value of the accountName property.
     * 
     * @return
     *     possible object is
     *     {@link AccountName }
     *     
     */
    public AccountName getAccountName() {
        return accountName;
    }

    /**
     * Sets the value of the accountName property.
     * 
     * @param value
     *     allowed object is
     *     {@link AccountName }
     *     
     */
    public void setAccountName(AccountName value) {
        this.accountName = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * @return
     *     possible object is
     *     {@link Password }
     *     
     */
    public Password getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     *     allowed object is
     *     {@link Password }
     *     
     */
    public void setPassword(Password value) {
        this.password = value;
    }

    /**
     * Gets the value of the privilegeSet property.
     * 
     * @return
     *     possible object is
     *     {@link PrivilegeSet }
     *     
     */
    public PrivilegeSet getPrivilegeSet() {
        return privilegeSet;
    }

    /**
     * Sets the value of the privilegeSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link PrivilegeSet }
     *     
     */
    public void setPrivilegeSet(PrivilegeSet value) {
        this.privilegeSet = value;
    }

    /**
     * Gets the value of the pause property.
     * 
     * @return
     *     possible object is
     *     {@link Pause }
     *     
     */
    public Pause getPause() {
        return pause;
    }

    /**
     * Sets the value of the pause property.
     * 
     * @param value
     *     allowed object is
     *     {@link Pause }
     *     
     */
    public void setPause(Pause value) {
        this.pause = value;
    }

    /**
     * Gets the value of the restore property.
     * 
     * @return
     *     possible object is
     *     {@link Restore }
     *     
     */
    public Restore getRestore() {
        return restore;
    }

    /**
     * Sets the value of the restore property.
     * 
     * @param value
     *     allowed object is
     *     {@link Restore }
     *     
     */
    public void setRestore(Restore value) {
        this.restore = value;
    }

    /**
     * Gets the value of the autoOpen property.
     * 
     * @return
     *     possible object is
     *     {@link AutoOpen }
     *     
     */
    public AutoOpen getAutoOpen() {
        return autoOpen;
    }

    /**
     * Sets the value of the autoOpen property.
     * 
     * @param value
     *     allowed object is
     *     {@link AutoOpen }
     *     
     */
    public void setAutoOpen(AutoOpen value) {
        this.autoOpen = value;
    }

    /**
     * Gets the value of the createEmail property.
     * 
     * @return
     *     possible object is
     *     {@link CreateEmail }
     *     
     */
    public CreateEmail getCreateEmail() {
        return createEmail;
    }

    /**
     * Sets the value of the createEmail property.
     * 
     * @param value
     *     allowed object is
     *     {@link CreateEmail }
     *     
     */
    public void setCreateEmail(CreateEmail value) {
        this.createEmail = value;
    }

    /**
     * Gets the value of the saveAsType property.
     * 
     * @return
     *     possible object is
     *     {@link SaveAsType }
     *     
     */
    public SaveAsType getSaveAsType() {
        return saveAsType;
    }

    /**
     * Sets the value of the saveAsType property.
     * 
     * @param value
     *     allowed object is
     *     {@link SaveAsType }
     *     
     */
    public void setSaveAsType(SaveAsType value) {
        this.saveAsType = value;
    }

    /**
     * Gets the value of the layoutDestination property.
     * 
     * @return
     *     possible object is
     *     {@link LayoutDestination }
     *     
     */
    public LayoutDestination getLayoutDestination() {
        return layoutDestination;
    }

    /**
     * Sets the value of the layoutDestination property.
     * 
     * @param value
     *     allowed object is
     *     {@link LayoutDestination }
     *     
     */
    public void setLayoutDestination(LayoutDestination value) {
        this.layoutDestination = value;
    }

    /**
     * Gets the value of the query property.
     * 
     * @return
     *     possible object is
     *     {@link Query }
     *     
     */
    public Query getQuery() {
        return query;
    }

    /**
     * Sets the value of the query property.
     * 
     * @param value
     *     allowed object is
     *     {@link Query }
     *     
     */
    public void setQuery(Query value) {
        this.query = value;
    }

    /**
     * Gets the value of the pageFormat property.
     * 
     * @return
     *     possible object is
     *     {@link PageFormat }
     *     
     */
    public PageFormat getPageFormat() {
        return pageFormat;
    }

    /**
     * Sets the value of the pageFormat property.
     * 
     * @param value
     *     allowed object is
     *     {@link PageFormat }
     *     
     */
    public void setPageFormat(PageFormat value) {
        this.pageFormat = value;
    }

    /**
     * Gets the value of the printSettings property.
     * 
     * @return
     *     possible object is
     *     {@link PrintSettings }
     *     
     */
    public PrintSettings getPrintSettings() {
        return printSettings;
    }

    /**
     * Sets the value of the printSettings property.
     * 
     * @param value
     *     allowed object is
     *     {@link PrintSettings }
     *     
     */
    public void setPrintSettings(PrintSettings value) {
        this.printSettings = value;
    }

    /**
     * Gets the value of the dataSourceType property.
     * 
     * @return
     *     possible object is
     *     {@link DataSourceType }
     *     
     */
    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    /**
     * Sets the value of the dataSourceType property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataSourceType }
     *     
     */
    public void setDataSourceType(DataSourceType value) {
        this.dataSourceType = value;
    }

    /**
     * Gets the value of the profile property.
     * 
     * @return
     *     possible object is
     *     {@link Profile }
     *     
     */
    public Profile getProfile() {
        return profile;
    }

    /**
     * Sets the value of the profile property.
     * 
     * @param value
     *     allowed object is
     *     {@link Profile }
     *     
     */
    public void setProfile(Profile value) {
        this.profile = value;
    }

    /**
     * Gets the value of the universalPathList property.
     * 
     * @return
     *     possible object is
     *     {@link UniversalPathList }
     *     
     */
    public UniversalPathList getUniversalPathList() {
        return universalPathList;
    }

    /**
     * Sets the value of the universalPathList property.
     * 
     * @param value
     *     allowed object is
     *     {@link UniversalPathList }
     *     
     */
    public void setUniversalPathList(UniversalPathList value) {
        this.universalPathList = value;
    }

    /**
     * Gets the value of the workSheet property.
     * 
     * @return
     *     possible object is
     *     {@link WorkSheet }
     *     
     */
    public WorkSheet getWorkSheet() {
        return workSheet;
    }

    /**
     * Sets the value of the workSheet property.
     * 
     * @param value
     *     allowed object is
     *     {@link WorkSheet }
     *     
     */
    public void setWorkSheet(WorkSheet value) {
        this.workSheet = value;
    }

    /**
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link Title }
     *     
     */
    public Title getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link Title }
     *     
     */
    public void setTitle(Title value) {
        this.title = value;
    }

    /**
     * Gets the value of the subject property.
     * 
     * @return
     *     possible object is
     *     {@link Subject }
     *     
     */
    public Subject getSubject() {
        return subject;
    }

    /**
     * Sets the value of the subject property.
     * 
     * @param value
     *     allowed object is
     *     {@link Subject }
     *     
     */
    public void setSubject(Subject value) {
        this.subject = value;
    }

    /**
     * Gets the value of the author property.
     * 
     * @return
     *     possible object is
     *     {@link Author }
     *     
     */
    public Author getAuthor() {
        return author;
    }

    /**
     * Sets the value of the author property.
     * 
     * @param value
     *     allowed object is
     *     {@link Author }
     *     
     */
    public void setAuthor(Author value) {
        this.author = value;
    }

    /**
     * Gets the value of the saveType property.
     * 
     * @return
     *     possible object is
     *     {@link SaveType }
     *     
     */
    public SaveType getSaveType() {
        return saveType;
    }

    /**
     * Sets the value of the saveType property.
     * 
     * @param value
     *     allowed object is
     *     {@link SaveType }
     *     
     */
    public void setSaveType(SaveType value) {
        this.saveType = value;
    }

    /**
     * Gets the value of the useFieldNames property.
     * 
     * @return
     *     possible object is
     *     {@link UseFieldNames }
     *     
     */
    public UseFieldNames getUseFieldNames() {
        return useFieldNames;
    }

    /**
     * Sets the value of the useFieldNames property.
     * 
     * @param value
     *     allowed object is
     *     {@link UseFieldNames }
     *     
     */
    public void setUseFieldNames(UseFieldNames value) {
        this.useFieldNames = value;
    }

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link Message }
     *     
     */
    public Message getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link Message }
     *     
     */
    public void setMessage(Message value) {
        this.message = value;
    }

    /**
     * Gets the value of the buttonCaptions property.
     * 
     * @return
     *     possible object is
     *     {@link ButtonCaptions }
     *     
     */
    public ButtonCaptions getButtonCaptions() {
        return buttonCaptions;
    }
    
    /**
     * Gets the value of the buttons property.
     * 
     * @return
     *     possible object is
     *     {@link Buttons }
     *     
     */
    public Buttons getButtons() {
        return buttons;
    }    
    /**
     * Sets the value of the buttons property.
     * 
     */
    public void setButtons(Buttons buttons) {
         this.buttons=buttons;
    }
        

    /**
     * Sets the value of the buttonCaptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link ButtonCaptions }
     *     
     */
    public void setButtonCaptions(ButtonCaptions value) {
        this.buttonCaptions = value;
    }

    /**
     * Gets the value of the inputFields property.
     * 
     * @return
     *     possible object is
     *     {@link InputFields }
     *     
     */
    public InputFields getInputFields() {
        return inputFields;
    }

    /**
     * Sets the value of the inputFields property.
     * 
     * @param value
     *     allowed object is
     *     {@link InputFields }
     *     
     */
    public void setInputFields(InputFields value) {
        this.inputFields = value;
    }

    /**
     * Gets the value of the smtpNameDescription property.
     * 
     * @return
     *     possible object is
     *     {@link SMTPNameDescription }
     *     
     */
    public SMTPNameDescription getSMTPNameDescription() {
        // The accessors for the SMTP, URL and PDF fields use upper-case names that differ from the
        // field names. Since binding is by field, renaming these methods does not change the XML.
        return smtpNameDescription;
    }

    /**
     * Sets the value of the smtpNameDescription property.
     * 
     * @param value
     *     allowed object is
     *     {@link SMTPNameDescription }
     *     
     */
    public void setSMTPNameDescription(SMTPNameDescription value) {
        this.smtpNameDescription = value;
    }

    /**
     * Gets the value of the smtpEmailAddress property.
     * 
     * @return
     *     possible object is
     *     {@link SMTPEmailAddress }
     *     
     */
    public SMTPEmailAddress getSMTPEmailAddress() {
        return smtpEmailAddress;
    }

    /**
     * Sets the value of the smtpEmailAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link SMTPEmailAddress }
     *     
     */
    public void setSMTPEmailAddress(SMTPEmailAddress value) {
        this.smtpEmailAddress = value;
    }

    /**
     * Gets the value of the smtpReplyAddress property.
     * 
     * @return
     *     possible object is
     *     {@link SMTPReplyAddress }
     *     
     */
    public SMTPReplyAddress getSMTPReplyAddress() {
        return smtpReplyAddress;
    }

    /**
     * Sets the value of the smtpReplyAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link SMTPReplyAddress }
     *     
     */
    public void setSMTPReplyAddress(SMTPReplyAddress value) {
        this.smtpReplyAddress = value;
    }

    /**
     * Gets the value of the smtpServer property.
     * 
     * @return
     *     possible object is
     *     {@link SMTPServer }
     *     
     */
    public SMTPServer getSMTPServer() {
        return smtpServer;
    }

    /**
     * Sets the value of the smtpServer property.
     * 
     * @param value
     *     allowed object is
     *     {@link SMTPServer }
     *     
     */
    public void setSMTPServer(SMTPServer value) {
        this.smtpServer = value;
    }

    /**
     * Gets the value of the smtpPort property.
     * 
     * @return
     *     possible object is
     *     {@link SMTPPort }
     *     
     */
    public SMTPPort getSMTPPort() {
        return smtpPort;
    }

    /**
     * Sets the value of the smtpPort property.
     * 
     * @param value
     *     allowed object is
     *     {@link SMTPPort }
     *     
     */
    public void setSMTPPort(SMTPPort value) {
        this.smtpPort = value;
    }

    /**
     * Gets the value of the smtpUserName property.
     * 
     * @return
     *     possible object is
     *     {@link SMTPUserName }
     *     
     */
    public SMTPUserName getSMTPUserName() {
        return smtpUserName;
    }

    /**
     * Sets the value of the smtpUserName property.
     * 
     * @param value
     *     allowed object is
     *     {@link SMTPUserName }
     *     
     */
    public void setSMTPUserName(SMTPUserName value) {
        this.smtpUserName = value;
    }

    /**
     * Gets the value of the smtpPassword property.
     * 
     * @return
     *     possible object is
     *     {@link SMTPPassword }
     *     
     */
    public SMTPPassword getSMTPPassword() {
        return smtpPassword;
    }

    /**
     * Sets the value of the smtpPassword property.
     * 
     * @param value
     *     allowed object is
     *     {@link SMTPPassword }
     *     
     */
    public void setSMTPPassword(SMTPPassword value) {
        this.smtpPassword = value;
    }

    /**
     * Gets the value of the sortList property.
     * 
     * @return
     *     possible object is
     *     {@link SortList }
     *     
     */
    public SortList getSortList() {
        return sortList;
    }

    /**
     * Sets the value of the sortList property.
     * 
     * @param value
     *     allowed object is
     *     {@link SortList }
     *     
     */
    public void setSortList(SortList value) {
        this.sortList = value;
    }

    /**
     * Gets the value of the exportOptions property.
     * 
     * @return
     *     possible object is
     *     {@link ExportOptions }
     *     
     */
    public ExportOptions getExportOptions() {
        return exportOptions;
    }

    /**
     * Sets the value of the exportOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExportOptions }
     *     
     */
    public void setExportOptions(ExportOptions value) {
        this.exportOptions = value;
    }

    /**
     * Gets the value of the exportEntries property.
     * 
     * @return
     *     possible object is
     *     {@link ExportEntries }
     *     
     */
    public ExportEntries getExportEntries() {
        return exportEntries;
    }

    /**
     * Sets the value of the exportEntries property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExportEntries }
     *     
     */
    public void setExportEntries(ExportEntries value) {
        this.exportEntries = value;
    }

    /**
     * Gets the value of the summaryFields property.
     * 
     * @return
     *     possible object is
     *     {@link SummaryFields }
     *     
     */
    public SummaryFields getSummaryFields() {
        return summaryFields;
    }

    /**
     * Sets the value of the summaryFields property.
     * 
     * @param value
     *     allowed object is
     *     {@link SummaryFields }
     *     
     */
    public void setSummaryFields(SummaryFields value) {
        this.summaryFields = value;
    }

    /**
     * Gets the value of the multipleEmails property.
     * 
     * @return
     *     possible object is
     *     {@link MultipleEmails }
     *     
     */
    public MultipleEmails getMultipleEmails() {
        return multipleEmails;
    }

    /**
     * Sets the value of the multipleEmails property.
     * 
     * @param value
     *     allowed object is
     *     {@link MultipleEmails }
     *     
     */
    public void setMultipleEmails(MultipleEmails value) {
        this.multipleEmails = value;
    }

    /**
     * Gets the value of the sendViaSMTP property.
     * 
     * @return
     *     possible object is
     *     {@link SendViaSMTP }
     *     
     */
    public SendViaSMTP getSendViaSMTP() {
        return sendViaSMTP;
    }

    /**
     * Sets the value of the sendViaSMTP property.
     * 
     * @param value
     *     allowed object is
     *     {@link SendViaSMTP }
     *     
     */
    public void setSendViaSMTP(SendViaSMTP value) {
        this.sendViaSMTP = value;
    }

    /**
     * Gets the value of the smtpEncryptionType property.
     * 
     * @return
     *     possible object is
     *     {@link SMTPEncryptionType }
     *     
     */
    public SMTPEncryptionType getSMTPEncryptionType() {
        return smtpEncryptionType;
    }

    /**
     * Sets the value of the smtpEncryptionType property.
     * 
     * @param value
     *     allowed object is
     *     {@link SMTPEncryptionType }
     *     
     */
    public void setSMTPEncryptionType(SMTPEncryptionType value) {
        this.smtpEncryptionType = value;
    }

    /**
     * Gets the value of the smtpAuthenticationType property.
     * 
     * @return
     *     possible object is
     *     {@link SMTPAuthenticationType }
     *     
     */
    public SMTPAuthenticationType getSMTPAuthenticationType() {
        return smtpAuthenticationType;
    }

    /**
     * Sets the value of the smtpAuthenticationType property.
     * 
     * @param value
     *     allowed object is
     *     {@link SMTPAuthenticationType }
     *     
     */
    public void setSMTPAuthenticationType(SMTPAuthenticationType value) {
        this.smtpAuthenticationType = value;
    }

    /**
     * Gets the value of the noStyle property.
     * 
     * @return
     *     possible object is
     *     {@link NoStyle }
     *     
     */
    public NoStyle getNoStyle() {
        return noStyle;
    }

    /**
     * Sets the value of the noStyle property.
     * 
     * @param value
     *     allowed object is
     *     {@link NoStyle }
     *     
     */
    public void setNoStyle(NoStyle value) {
        this.noStyle = value;
    }

    /**
     * Gets the value of the selectAll property.
     * 
     * @return
     *     possible object is
     *     {@link SelectAll }
     *     
     */
    public SelectAll getSelectAll() {
        return selectAll;
    }

    /**
     * Sets the value of the selectAll property.
     * 
     * @param value
     *     allowed object is
     *     {@link SelectAll }
     *     
     */
    public void setSelectAll(SelectAll value) {
        this.selectAll = value;
    }

    /**
     * Gets the value of the verifySSLCertificates.
     * 
     */
    public VerifySSLCertificates getVerifySSLCertificates() {
        return verifySSLCertificates;
    }

    /**
     * Sets the value of the verifySSLCertificates property.
     * 
     */
    public void setVerifySSLCertificates(VerifySSLCertificates verifySSLCertificates) {
        this.verifySSLCertificates = verifySSLCertificates;
    }

    /**
     * Gets the value of the CURLOptions.
     * 
     */
    public CURLOptions getCurlOptions() {
        return curlOptions;
    }

    /**
     * Sets the value of the curlOptions property.
     * 
     */
    public void setCurlOptions(CURLOptions curlOptions) {
        this.curlOptions = curlOptions;
    }

    /**
     * Gets the value of the exit property.
     * 
     * @return
     *     possible object is
     *     {@link Exit }
     *     
     */
    public Exit getExit() {
        return exit;
    }

    /**
     * Sets the value of the exit property.
     * 
     * @param value
     *     allowed object is
     *     {@link Exit }
     *     
     */
    public void setExit(Exit value) {
        this.exit = value;
    }

    /**
     * Gets the value of the linkAvail property.
     * 
     * @return
     *     possible object is
     *     {@link LinkAvail }
     *     
     */
    public LinkAvail getLinkAvail() {
        return linkAvail;
    }

    /**
     * Sets the value of the linkAvail property.
     * 
     * @param value
     *     allowed object is
     *     {@link LinkAvail }
     *     
     */
    public void setLinkAvail(LinkAvail value) {
        this.linkAvail = value;
    }

    /**
     * Gets the value of the rowPageLocation property.
     * 
     * @return
     *     possible object is
     *     {@link RowPageLocation }
     *     
     */
    public RowPageLocation getRowPageLocation() {
        return rowPageLocation;
    }

    /**
     * Sets the value of the rowPageLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link RowPageLocation }
     *     
     */
    public void setRowPageLocation(RowPageLocation value) {
        this.rowPageLocation = value;
    }

    /**
     * Gets the value of the calculated property.
     * 
     * @return
     *     possible object is
     *     {@link Calculated }
     *     
     */
    public Calculated getCalculated() {
        return calculated;
    }

    /**
     * Sets the value of the calculated property.
     * 
     *     allowed object is
     *     {@link Calculated }
     *     
     */
    public void setCalculated(Calculated calculated) {
        this.calculated = calculated;
    }

    /**
     * Gets the value of the calculation property.
     * 
     * @return
     *     possible object is
     *     {@link Calculation }
     *     
     */
    public Calculation getCalculation() {
        return calculation;
    }

    /**
     * Sets the value of the calculation property.
     * 
     * @param value
     *     allowed object is
     *     {@link Calculation }
     *     
     */
    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    /**
     * Gets the value of the displayCalculation property.
     * 
     * @return
     *     possible object is
     *     {@link DisplayCalculation }
     *     
     */
    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    /**
     * Sets the value of the displayCalculation property.
     * 
     * @param value
     *     allowed object is
     *     {@link DisplayCalculation }
     *     
     */
    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

    /**
     * Gets the value of the speechOptions property.
     * 
     * @return
     *     possible object is
     *     {@link SpeechOptions }
     *     
     */
    public SpeechOptions getSpeechOptions() {
        return speechOptions;
    }

    /**
     * Sets the value of the speechOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link SpeechOptions }
     *     
     */
    public void setSpeechOptions(SpeechOptions value) {
        this.speechOptions = value;
    }

    /**
     * Gets the value of the importOptions property.
     * 
     * @return
     *     possible object is
     *     {@link ImportOptions }
     *     
     */
    public ImportOptions getImportOptions() {
        return importOptions;
    }

    /**
     * Sets the value of the importOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link ImportOptions }
     *     
     */
    public void setImportOptions(ImportOptions value) {
        this.importOptions = value;
    }

    /**
     * Gets the value of the pdfOptions property.
     * 
     * @return
     *     possible object is
     *     {@link PDFOptions }
     *     
     */
    public PDFOptions getPDFOptions() {
        return pdfOptions;
    }

    /**
     * Sets the value of the pdfOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link PDFOptions }
     *     
     */
    public void setPDFOptions(PDFOptions value) {
        this.pdfOptions = value;
    }

    /**
     * Gets the value of the serialNumbers property.
     * 
     * @return
     *     possible object is
     *     {@link SerialNumbers }
     *     
     */
    public SerialNumbers getSerialNumbers() {
        return serialNumbers;
    }

    /**
     * Sets the value of the serialNumbers property.
     * 
     * @param value
     *     allowed object is
     *     {@link SerialNumbers }
     *     
     */
    public void setSerialNumbers(SerialNumbers value) {
        this.serialNumbers = value;
    }

    /**
     * Gets the value of the script property.
     * 
     * @return
     *     possible object is
     *     {@link Script }
     *     
     */
    public Script getScript() {
        return script;
    }

    /**
     * Sets the value of the script property.
     * 
     * @param value
     *     allowed object is
     *     {@link Script }
     *     
     */
    public void setScript(Script value) {
        this.script = value;
    }

    /**
     * Gets the value of the action property.
     * 
     * @return
     *     possible object is
     *     {@link Action }
     *     
     */
    public Action getAction() {
        return action;
    }

    /**
     * Sets the value of the action property.
     * 
     * @param value
     *     allowed object is
     *     {@link Action }
     *     
     */
    public void setAction(Action value) {
        this.action = value;
    }

    /**
     * Gets the value of the objectName property.
     * 
     * @return
     *     possible object is
     *     {@link ObjectName }
     *     
     */
    public ObjectName getObjectName() {
        return objectName;
    }

    /**
     * Sets the value of the objectName property.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectName }
     *     
     */
    public void setObjectName(ObjectName value) {
        this.objectName = value;
    }

    /**
     * Sets the value of the parameters property.
     * 
     * @param value
     *     allowed object is
     *     {@link Parameters }
     *     
     */
    public void setParameters(Parameters value) {
        this.parameters = value;
    }

    /**
     * Sets the value of the functionName property.
     * 
     * @param value
     *     allowed object is
     *     {@link FunctionName }
     *     
     */
    public void setFunctionName(FunctionName value) {
        this.functionName = value;
    }

    /**
     * Gets the value of the repetition property.
     * 
     * @return
     *     possible object is
     *     {@link Repetition }
     *     
     */
    public Repetition getRepetition() {
        return repetition;
    }

    /**
     * Sets the value of the repetition property.
     * 
     * @param value
     *     allowed object is
     *     {@link Repetition }
     *     
     */
    public void setRepetition(Repetition value) {
        this.repetition = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link Name }
     *     
     */
    public Name getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link Name }
     *     
     */
    public void setName(Name value) {
        this.name = value;
    }

    /**
     * Gets the value of the newName property.
     * 
     * @return
     *     possible object is
     *     {@link NewName }
     *     
     */
    public NewName getNewName() {
        return newName;
    }

    /**
     * Sets the value of the newName property.
     * 
     * @param value
     *     allowed object is
     *     {@link NewName }
     *     
     */
    public void setNewName(NewName value) {
        this.newName = value;
    }

    /**
     * Gets the value of the height property.
     * 
     * @return
     *     possible object is
     *     {@link Height }
     *     
     */
    public Height getHeight() {
        return height;
    }

    /**
     * Sets the value of the height property.
     * 
     * @param value
     *     allowed object is
     *     {@link Height }
     *     
     */
    public void setHeight(Height value) {
        this.height = value;
    }

    /**
     * Gets the value of the width property.
     * 
     * @return
     *     possible object is
     *     {@link Width }
     *     
     */
    public Width getWidth() {
        return width;
    }

    /**
     * Sets the value of the width property.
     * 
     * @param value
     *     allowed object is
     *     {@link Width }
     *     
     */
    public void setWidth(Width value) {
        this.width = value;
    }

    /**
     * Gets the value of the distanceFromTop property.
     * 
     * @return
     *     possible object is
     *     {@link DistanceFromTop }
     *     
     */
    public DistanceFromTop getDistanceFromTop() {
        return distanceFromTop;
    }

    /**
     * Sets the value of the distanceFromTop property.
     * 
     * @param value
     *     allowed object is
     *     {@link DistanceFromTop }
     *     
     */
    public void setDistanceFromTop(DistanceFromTop value) {
        this.distanceFromTop = value;
    }

    /**
     * Gets the value of the distanceFromLeft property.
     * 
     * @return
     *     possible object is
     *     {@link DistanceFromLeft }
     *     
     */
    public DistanceFromLeft getDistanceFromLeft() {
        return distanceFromLeft;
    }

    /**
     * Sets the value of the distanceFromLeft property.
     * 
     * @param value
     *     allowed object is
     *     {@link DistanceFromLeft }
     *     
     */
    public void setDistanceFromLeft(DistanceFromLeft value) {
        this.distanceFromLeft = value;
    }

    /**
     * Gets the value of the table property.
     * 
     * @return
     *     possible object is
     *     {@link Table }
     *     
     */
    public Table getTable() {
        return table;
    }

    /**
     * Sets the value of the table property.
     * 
     * @param value
     *     allowed object is
     *     {@link Table }
     *     
     */
    public void setTable(Table value) {
        this.table = value;
    }

    /**
     * Gets the value of the layout property.
     * 
     * @return
     *     possible object is
     *     {@link Layout }
     *     
     */
    public Layout getLayout() {
        return layout;
    }

    /**
     * Sets the value of the layout property.
     * 
     * @param value
     *     allowed object is
     *     {@link Layout }
     *     
     */
    public void setLayout(Layout value) {
        this.layout = value;
    }

    /**
     * Gets the value of the targetFields property.
     * 
     * @return
     *     possible object is
     *     {@link TargetFields }
     *     
     */
    public TargetFields getTargetFields() {
        return targetFields;
    }

    /**
     * Sets the value of the targetFields property.
     * 
     * @param value
     *     allowed object is
     *     {@link TargetFields }
     *     
     */
    public void setTargetFields(TargetFields value) {
        this.targetFields = value;
    }

    /**
     * Gets the value of the url property.
     * 
     * @return
     *     possible object is
     *     {@link URL }
     *     
     */
    public URL getURL() {
        return url;
    }

    /**
     * Sets the value of the url property.
     * 
     * @param value
     *     allowed object is
     *     {@link URL }
     *     
     */
    public void setURL(URL value) {
        this.url = value;
    }

    /**
     * Gets the value of the text property.
     * 
     * @return
     *     possible object is
     *     {@link Text }
     *     
     */
    public Text getText() {
        return text;
    }

    /**
     * Sets the value of the text property.
     * 
     * @param value
     *     allowed object is
     *     {@link Text }
     *     
     */
    public void setText(Text value) {
        this.text = value;
    }

    /**
     * Gets the value of the field property.
     * 
     * @return
     *     possible object is
     *     {@link Field }
     *     
     */
    public Field getField() {
        return field;
    }

    /**
     * Sets the value of the field property.
     * 
     * @param value
     *     allowed object is
     *     {@link Field }
     *     
     */
    public void setField(Field value) {
        this.field = value;
    }

    /**
     * Gets the value of the event property.
     * 
     * @return
     *     possible object is
     *     {@link Event }
     *     
     */
    public Event getEvent() {
        return event;
    }

    /**
     * Sets the value of the event property.
     * 
     * @param value
     *     allowed object is
     *     {@link Event }
     *     
     */
    public void setEvent(Event value) {
        this.event = value;
    }

    /**
     * Gets the value of the enable property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEnable() {
        return enable;
    }

    /**
     * Sets the value of the enable property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEnable(String value) {
        this.enable = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Gets the value of the xname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getXname() {
        return xname;
    }

    /**
     * Sets the value of the xname property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setXname(String value) {
        this.xname = value;
    }

    // This pair and the baseTable pair below are the only access to their private fields from
    // outside the class. The protected fields can also be reached directly from this package.
    public void setDontEncodeURL(FMStateString dontEncodeURL) {
        this.dontEncodeURL = dontEncodeURL;
    }

    public FMStateString getDontEncodeURL() {
        return dontEncodeURL;
    }

    public void setBaseTable(BaseTable baseTable) {
        this.baseTable = baseTable;
    }

    public BaseTable getBaseTable() {
        return baseTable;
    }

    
}
