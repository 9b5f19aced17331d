/*
 * Builds the JAXB model objects of this package, either empty or pre-filled with common values.
 * Most methods return a new object. The others chain shared helpers: text goes into a Calculation
 * through createCalculation, booleans become "True"/"False" strings through trueFalseStringFor,
 * and table and field names are nested as Field, then PrimaryField, then Sort. The annotated
 * methods near the end pair a fixed element QName with a value inside a JAXBElement, so JAXB can
 * build and read the global elements it declares. All fields are static constants, so no instance
 * state is shared between calls and no call order is needed.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRegistry
public class ObjectFactory {

    private static final Logger log = Logger.getLogger(ObjectFactory.class.getName());

    private final static QName _GradientType_QNAME = new QName("", "GradientType");
    private final static QName _Type_QNAME = new QName("", "Type");
    private final static QName _XSLHttp_QNAME = new QName("", "XSLHttp");
    private final static QName _HexData_QNAME = new QName("", "HexData");
    private final static QName _CompiledScript_QNAME = new QName("", "CompiledScript");
    /**
     * The local name carries a hyphen, unlike the method name createFontSize, so a search on the
     * method name alone will not find this constant.
     */
    private final static QName _FontSize_QNAME = new QName("", "Font-size");
    private final static QName _Data_QNAME = new QName("", "Data");
    private final static QName _Angle_QNAME = new QName("", "Angle");
    private final static QName _Appearance_QNAME = new QName("", "Appearance");
    private final static QName _XAxisList_QNAME = new QName("", "XAxisList");
    private final static QName _CopyConstantValue_QNAME = new QName("", "CopyConstantValue");
    private final static QName _TriggerText_QNAME = new QName("", "TriggerText");
    private final static QName _XMLHttp_QNAME = new QName("", "XMLHttp");
    private final static QName _Max_QNAME = new QName("", "Max");
    private final static QName _RangeBegin_QNAME = new QName("", "RangeBegin");
    private final static QName _Min_QNAME = new QName("", "Min");
    private final static QName _FillChar_QNAME = new QName("", "FillChar");
    private final static QName _Description_QNAME = new QName("", "Description");
    private final static QName _Scheme_QNAME = new QName("", "Scheme");
    private final static QName _ShowRecordGroupDataWhenSorted_QNAME = new QName("", "ShowRecordGroupDataWhenSorted");
    private final static QName _RightMargin_QNAME = new QName("", "RightMargin");
    private final static QName _StepText_QNAME = new QName("", "StepText");
    private final static QName _LeftMargin_QNAME = new QName("", "LeftMargin");
    private final static QName _Comment_QNAME = new QName("", "Comment");
    private final static QName _YAxisList_QNAME = new QName("", "YAxisList");
    private final static QName _DateElement_QNAME = new QName("", "DateElement");
    private final static QName _ConstantData_QNAME = new QName("", "ConstantData");
    private final static QName _GradientProperty_QNAME = new QName("", "GradientProperty");
    private final static QName _ButtonCaption_QNAME = new QName("", "ButtonCaption");
    private final static QName _Color_QNAME = new QName("", "Color");
    private final static QName _Justification_QNAME = new QName("", "Justification");
    private final static QName _AlignChar_QNAME = new QName("", "AlignChar");
    private final static QName _ErrorMessage_QNAME = new QName("", "ErrorMessage");
    private final static QName _TableAliasKey_QNAME = new QName("", "TableAliasKey");
    private final static QName _XMLFile_QNAME = new QName("", "XMLFile");
    private final static QName _SourceTable_QNAME = new QName("", "SourceTable");
    private final static QName _XSLFile_QNAME = new QName("", "XSLFile");
    private final static QName _Position_QNAME = new QName("", "Position");
    private final static QName _Reference_QNAME = new QName("", "Reference");
    private final static QName _Indent_QNAME = new QName("", "Indent");
    private final static QName _FieldBorders_QNAME = new QName("", "FieldBorders");
    private final static QName _Face_QNAME = new QName("", "Face");
    private final static QName _StyleId_QNAME = new QName("", "StyleId");
    private final static QName _RangeEnd_QNAME = new QName("", "RangeEnd");

    /**
     * GroupCollapsed is set to "False" and IncludeInMenu to "True". Both are the capitalized
     * strings from trueFalseStringFor, not booleans. The name is stored as given.
     */
    public Group createGroup(String name) {
        final Group result = new Group();
        result.setGroupCollapsed(trueFalseStringFor(false));
        result.setIncludeInMenu(trueFalseStringFor(true));
        result.setName(name);
        return result;
    }

    public NotEmpty createNotEmpty() {
        return new NotEmpty();
    }

    public PlatformDataJesse createPlatformDataJesse() {
        return new PlatformDataJesse();
    }

    public PrivilegeSetList createPrivilegeSetList() {
        return new PrivilegeSetList();
    }

    public NoMatchCopyOption createNoMatchCopyOption() {
        return new NoMatchCopyOption();
    }

    /**
     * Marked not null; it always returns a new empty object.
     */
    @NotNull
    public ImportOptions createImportOptions() {
        return new ImportOptions();
    }

    public Format createFormat() {
        return new Format();
    }

    /**
     * The name text goes through createCalculation, so a null or empty argument still produces a
     * Calculation child, holding two double-quote characters, rather than a missing one. The
     * Label, Subject, Message and other SMTP builders below follow the same shape.
     */
    public SMTPNameDescription createSMTPNameDescription(String smtpNameCalc) {
        final SMTPNameDescription result = new SMTPNameDescription();
        result.setCalculation(createCalculation(smtpNameCalc));
        return result;
    }

    public Query createQuery() {
        return new Query();
    }

    /**
     * Each string becomes a separate content item, in argument order. A single null argument
     * arrives as a one-element array holding null. An explicit null array makes Arrays.asList
     * throw NullPointerException.
     */
    public Text createText(String... texts) {
        final Text result = new Text();
        result.getContent().addAll(Arrays.asList(texts));
        return result;
    }

    public SummaryInfo createSummaryInfo() {
        return new SummaryInfo();
    }

    public Inbound createInbound() {
        return new Inbound();
    }

    public DataAccess createDataAccess() {
        return new DataAccess();
    }

    public Table createTable(String tableName) {
        final Table table = new Table();
        table.setName(tableName);
        return table;
    }

    /**
     * The flag is stored as the state string "True" or "False". SelectAll, Restore, Lock, Exit,
     * Pause, Set, AutoOpen, NoInteract and SendViaSMTP below use the same convention.
     */
    public CreateEmail createCreateEmail(boolean createEmail) {
        final CreateEmail result = new CreateEmail();
        result.setState(trueFalseStringFor(createEmail));
        return result;
    }

    public FieldAccess createFieldAccess() {
        return new FieldAccess();
    }

    /**
     * Takes a Calculation that is already built, unlike the String-taking builders. The caller
     * therefore decides whether the empty-text rule of createCalculation applies. Height,
     * DistanceFromTop and DistanceFromLeft have the same shape.
     */
    public Width createWidth(Calculation calculation) {
        final Width width = new Width();
        width.setCalculation(calculation);
        return width;
    }

    public CustomValues createCustomValues() {
        return new CustomValues();
    }

    /**
     * Reply address text is stored as calculation content, so a formula fits as well as literal
     * text. Null or empty input gives the two-quote content.
     */
    public SMTPReplyAddress createSMTPReplyAddress(String smtpReplyAddressCalc) {
        final SMTPReplyAddress result = new SMTPReplyAddress();
        result.setCalculation(createCalculation(smtpReplyAddressCalc));
        return result;
    }

    public FileReport createFileReport() {
        return new FileReport();
    }

    public OnOpen createOnOpen() {
        return new OnOpen();
    }

    public AdditionalField createAdditionalField() {
        return new AdditionalField();
    }

    /**
     * The flag becomes the SelectAll state string through trueFalseStringFor.
     */
    public SelectAll createSelectAll(boolean selectEntireContents) {
        final SelectAll result = new SelectAll();
        result.setState(trueFalseStringFor(selectEntireContents));
        return result;
    }

    public Security createSecurity() {
        return new Security();
    }

    public ExportOptions createExportOptions() {
        return new ExportOptions();
    }

    public AuthFileCatalog createAuthFileCatalog() {
        return new AuthFileCatalog();
    }

    public FieldCatalog createFieldCatalog() {
        return new FieldCatalog();
    }

    public CharacterStyleVector createCharacterStyleVector() {
        return new CharacterStyleVector();
    }

    public FindCalc createFindCalc() {
        return new FindCalc();
    }

    public DateFormat createDateFormat() {
        return new DateFormat();
    }

    public SecondaryField createSecondaryField() {
        return new SecondaryField();
    }

    public ValueLists createValueLists() {
        return new ValueLists();
    }

    public Trigger createTrigger() {
        return new Trigger();
    }

    public Scripts createScripts() {
        return new Scripts();
    }

    public MenuItemList createMenuItemList() {
        return new MenuItemList();
    }

    public UseAsFileDefault createUseAsFileDefault() {
        return new UseAsFileDefault();
    }

    public Title createTitle() {
        return new Title();
    }

    public NewName createNewName() {
        return new NewName();
    }

    public SpeechOptions createSpeechOptions() {
        return new SpeechOptions();
    }

    /**
     * Stores the given calculation as is; no text conversion happens here.
     */
    public DistanceFromTop createDistanceFromTop(Calculation calculation) {
        final DistanceFromTop result = new DistanceFromTop();
        result.setCalculation(calculation);
        return result;
    }

    /**
     * Converts an AWT rectangle into edge coordinates. Top and left come from y and x; bottom and
     * right add height and width to them. For x=10, y=20, width=30, height=40 the result is top
     * 20, left 10, bottom 60, right 40. The sums are computed in int before the float cast, so
     * they wrap for coordinates near Integer.MAX_VALUE. A null rectangle throws
     * NullPointerException.
     */
    public Bounds createBounds(Rectangle bounds) {
        final Bounds result = new Bounds();
        result.setTop((float)bounds.y);
        result.setLeft((float)bounds.x);
        result.setBottom((float)(bounds.y + bounds.height));
        result.setRight((float)(bounds.x + bounds.width));
        return result;
    }

    public ReplaceCalc createReplaceCalc() {
        return new ReplaceCalc();
    }

    public Options createOptions() {
        return new Options();
    }

    public SpaceLeading createSpaceLeading() {
        return new SpaceLeading();
    }

    public Password createPassword() {
        return new Password();
    }

    /**
     * The label text is wrapped by createCalculation; createInputField obtains its label from
     * here.
     */
    public Label createLabel(String labelCalc) {
        final Label label = new Label();
        label.setCalculation(createCalculation(labelCalc));
        return label;
    }

    public AxisElement createAxisElement() {
        return new AxisElement();
    }

    public FilterTables createFilterTables() {
        return new FilterTables();
    }

    public Author createAuthor() {
        return new Author();
    }

    public Access createAccess() {
        return new Access();
    }

    public OpenPassword createOpenPassword() {
        return new OpenPassword();
    }

    /**
     * The three public encryption builders pass fixed type strings to the private helper. Callers
     * outside this class can therefore produce only these three values.
     */
    public SMTPEncryptionType createSMTPEncryptionTypeSSL() {
        return createSMTPEncryptionType("SMTPEncryptionSSL");
    }

    public SMTPEncryptionType createSMTPEncryptionTypeTLS() {
        return createSMTPEncryptionType("SMTPEncryptionTLS");
    }

    public SMTPEncryptionType createSMTPEncryptionTypeNone() {
        return createSMTPEncryptionType("SMTPEncryptionNone");
    }

    /**
     * Private, so arbitrary encryption type strings cannot be set through this factory.
     */
    private SMTPEncryptionType createSMTPEncryptionType(String typeString) {
        final SMTPEncryptionType smtpEncryptionType = new SMTPEncryptionType();
        smtpEncryptionType.setType(typeString);
        return smtpEncryptionType;
    }

    /**
     * Binds the input to the table and field through createField and labels it with a calculation
     * built from labelCalc. CommitState is always "True". The password flag becomes the
     * UsePasswordCharacter string.
     */
    public InputField createInputField(String labelCalc, String table, String field, boolean password) {
        final InputField inputField = new InputField();
        inputField.setLabel(createLabel(labelCalc));
        inputField.setField(createField(table, field));
        inputField.setCommitState(trueFalseStringFor(true));
        inputField.setUsePasswordCharacter(trueFalseStringFor(password));
        return inputField;
    }

    public NewPassword createNewPassword() {
        return new NewPassword();
    }

    public Keywords createKeywords() {
        return new Keywords();
    }

    public UseDialPreferences createUseDialPreferences() {
        return new UseDialPreferences();
    }

    public Style createStyle() {
        return new Style();
    }

    public Event createEvent() {
        return new Event();
    }

    public PortalObj createPortalObj() {
        return new PortalObj();
    }

    public LeftTable createLeftTable() {
        return new LeftTable();
    }

    public GraphicObj createGraphicObj() {
        return new GraphicObj();
    }

    public CustomMenuCatalog createCustomMenuCatalog() {
        return new CustomMenuCatalog();
    }

    public CurrentScript createCurrentScript() {
        return new CurrentScript();
    }

    public LayoutList createLayoutList() {
        return new LayoutList();
    }

    public XMLCalc createXMLCalc() {
        return new XMLCalc();
    }

    /**
     * Adds the sorts to the list in array order. A null array throws NullPointerException from
     * Arrays.asList.
     */
    public SortList createSortList(Sort[] sorts) {
        final SortList sortList = new SortList();
        sortList.getSort().addAll(Arrays.asList(sorts));
        return sortList;
    }

    public BaseTable createBaseTable() {
        return new BaseTable();
    }

    public SummaryFields createSummaryFields() {
        return new SummaryFields();
    }

    public DataSourceType createDataSourceType() {
        return new DataSourceType();
    }

    /**
     * Always sets the fixed value "SelectedLayout"; this factory has no overload that takes
     * another destination.
     */
    public LayoutDestination createLayoutDestination() {
        final LayoutDestination layoutDestination = new LayoutDestination();
        layoutDestination.setValue("SelectedLayout");
        return layoutDestination;
    }

    public ConditionalFormatting createConditionalFormatting() {
        return new ConditionalFormatting();
    }

    public MatchAllRecords createMatchAllRecords() {
        return new MatchAllRecords();
    }

    public MultipleEmails createMultipleEmails() {
        return new MultipleEmails();
    }

    /**
     * A null layout id is stored as 0, so the primitive-style id is always set. The name is stored
     * as given, null included.
     */
    public Layout createLayout(Integer layoutId, String layoutName) {
        final Layout layout = new Layout();
        layout.setId(layoutId == null ? 0 : layoutId);
        layout.setName(layoutName);
        return layout;
    }

    public TimeFormat createTimeFormat() {
        return new TimeFormat();
    }

    public Lookup createLookup() {
        return new Lookup();
    }

    public Storage createStorage() {
        return new Storage();
    }

    /**
     * Pairs the field with its match text. The value becomes a single Text content item through
     * createText, so a null value passes one null item to the content list rather than an empty
     * Text.
     */
    public Criteria createCriteria(Field field, String value) {
        final Criteria result = new Criteria();
        result.setField(field);
        result.setText(createText(value));
        return result;
    }

    public CharacterStyle createCharacterStyle() {
        return new CharacterStyle();
    }

    public RelationshipGraph createRelationshipGraph() {
        return new RelationshipGraph();
    }

    /**
     * The path list is optional. When it is null, no UniversalPathList child is set and the
     * reference carries only its name.
     */
    public FileReference createFileReference(String name, @Nullable String universalPathList) {
        final FileReference fileReference = new FileReference();
        fileReference.setName(name);
        if (universalPathList != null) {
            fileReference.setUniversalPathList(createUniversalPathList(universalPathList));
        }
        return fileReference;
    }

    /**
     * Subject text is stored as calculation content through createCalculation.
     */
    public Subject createSubject(String subjectCalc) {
        final Subject subject = new Subject();
        subject.setCalculation(createCalculation(subjectCalc));
        return subject;
    }

    public Series createSeries() {
        return new Series();
    }

    public MenuItem createMenuItem() {
        return new MenuItem();
    }

    public Interval createInterval() {
        return new Interval();
    }

    public Background createBackground() {
        return new Background();
    }

    /**
     * Password text is handled like the other SMTP fields: it becomes plain calculation content,
     * with nothing special done to it.
     */
    public SMTPPassword createSMTPPassword(String smtpPasswordCalc) {
        final SMTPPassword smtpPassword = new SMTPPassword();
        smtpPassword.setCalculation(createCalculation(smtpPasswordCalc));
        return smtpPassword;
    }

    /**
     * The record selector text is stored without any check against known values.
     */
    public RowPageLocation createRowPageLocation(String whichRecord) {
        final RowPageLocation result = new RowPageLocation();
        result.setValue(whichRecord);
        return result;
    }

    public OverrideLanguage createOverrideLanguage() {
        return new OverrideLanguage();
    }

    public LinkAvail createLinkAvail() {
        return new LinkAvail();
    }

    public Cc createCc() {
        return new Cc();
    }

    public DefaultCustomMenuSet createDefaultCustomMenuSet() {
        return new DefaultCustomMenuSet();
    }

    public ValueListList createValueListList() {
        return new ValueListList();
    }

    public Height createHeight(Calculation valueCalc) {
        final Height height = new Height();
        height.setCalculation(valueCalc);
        return height;
    }

    /**
     * Server text goes through createCalculation like the other SMTP settings.
     */
    public SMTPServer createSMTPServer(String smtpServerCalc) {
        final SMTPServer result = new SMTPServer();
        result.setCalculation(createCalculation(smtpServerCalc));
        return result;
    }

    public AltLineStyle createAltLineStyle() {
        return new AltLineStyle();
    }

    public Chunk createChunk() {
        return new Chunk();
    }

    public BaseTableCatalog createBaseTableCatalog() {
        return new BaseTableCatalog();
    }

    public Username createUsername() {
        return new Username();
    }

    public StartPosition createStartPosition() {
        return new StartPosition();
    }

    public LayoutCatalog createLayoutCatalog() {
        return new LayoutCatalog();
    }

    public StrictDataType createStrictDataType() {
        return new StrictDataType();
    }

    public Restore createRestore(boolean state) {
        final Restore restore = new Restore();
        restore.setState(trueFalseStringFor(state));
        return restore;
    }

    /**
     * Object name text becomes calculation content, so null or empty gives the two-quote content.
     */
    public ObjectName createObjectName(String objectNameCalculation) {
        final ObjectName result = new ObjectName();
        result.setCalculation(createCalculation(objectNameCalculation));
        return result;
    }

    /**
     * Builds one P per parameter, each wrapped by createCalculation, and sets Count to the number
     * of entries so the two stay equal. Calling with no arguments or with a null array both give
     * Count 0 and no P children. For ("a", "") the result has Count 2, and the second P holds the
     * two-quote calculation.
     */
    public Parameters createParameters(String... parameters) {
        if(parameters == null) {
            parameters = new String[0];
        }
        final Parameters result = new Parameters();
        result.setCount(parameters.length);
        for (final String eachParam : parameters) {
            final P eachP = new P();
            eachP.setCalculation(createCalculation(eachParam));
            result.getP().add(eachP);
        }
        return result;
    }

    /**
     * The function name is stored as calculation content, not as a plain name.
     */
    public FunctionName createFunctionName(String functionNameCalculation) {
        final FunctionName result = new FunctionName();
        result.setCalculation(createCalculation(functionNameCalculation));
        return result;
    }

    public Visual createVisual() {
        return new Visual();
    }

    public TargetName createTargetName() {
        return new TargetName();
    }

    public ChartSeries createChartSeries() {
        return new ChartSeries();
    }

    /**
     * The name is stored as one plain content item of a Name, not as a calculation; compare
     * createNameCalc.
     */
    public FieldObj createFieldObj(String name) {
        final FieldObj result = new FieldObj();
        result.setName(createName(name));
        return result;
    }

    public PrivilegesCatalog createPrivilegesCatalog() {
        return new PrivilegesCatalog();
    }

    public DDRInfo createDDRInfo() {
        return new DDRInfo();
    }

    public Action createAction(String action) {
        final Action result = new Action();
        result.setValue(action);
        return result;
    }

    public LimitToWindowsOfCurrentFile createLimitToWindowsOfCurrentFile() {
        return new LimitToWindowsOfCurrentFile();
    }

    public ChartAxis createChartAxis() {
        return new ChartAxis();
    }

    public PrintSettings createPrintSettings() {
        return new PrintSettings();
    }

    /**
     * The window state text is stored unchecked; callers supply the exact value.
     */
    public WindowState createWindowState(String windowState) {
        final WindowState state = new WindowState();
        state.setValue(windowState);
        return state;
    }

    public DisplayCalculation createDisplayCalculation() {
        return new DisplayCalculation();
    }

    public YSeriesList createYSeriesList() {
        return new YSeriesList();
    }

    public Item createItem() {
        return new Item();
    }

    public AccountOperation createAccountOperation() {
        return new AccountOperation();
    }

    public FindReplaceOperation createFindReplaceOperation() {
        return new FindReplaceOperation();
    }

    public PlatformData createPlatformData() {
        return new PlatformData();
    }

    public AutoEnter createAutoEnter() {
        return new AutoEnter();
    }

    public AccountCatalog createAccountCatalog() {
        return new AccountCatalog();
    }

    public CustomFunction createCustomFunction() {
        return new CustomFunction();
    }

    public Unique createUnique() {
        return new Unique();
    }

    public PageFormat createPageFormat() {
        return new PageFormat();
    }

    public SeriesSource createSeriesSource() {
        return new SeriesSource();
    }

    public PauseTime createPauseTime() {
        return new PauseTime();
    }

    public SaveType createSaveType() {
        return new SaveType();
    }

    public Zoom createZoom() {
        return new Zoom();
    }

    public Layouts createLayouts() {
        return new Layouts();
    }

    public CustomMenuList createCustomMenuList() {
        return new CustomMenuList();
    }

    public QueryCalc createQueryCalc() {
        return new QueryCalc();
    }

    public JoinPredicateList createJoinPredicateList() {
        return new JoinPredicateList();
    }

    public FileReferenceCatalog createFileReferenceCatalog() {
        return new FileReferenceCatalog();
    }

    public ShowInNewWindow createShowInNewWindow() {
        return new ShowInNewWindow();
    }

    public TabControlObj createTabControlObj() {
        return new TabControlObj();
    }

    public ValueListCatalog createValueListCatalog() {
        return new ValueListCatalog();
    }

    public Edit createEdit() {
        return new Edit();
    }

    public Option createOption(boolean skipDataEntryValidation) {
        final Option option = new Option();
        option.setState(trueFalseStringFor(skipDataEntryValidation));
        return option;
    }

    public MaxDataLength createMaxDataLength() {
        return new MaxDataLength();
    }

    public ControlPassword createControlPassword() {
        return new ControlPassword();
    }

    public File createFile() {
        return new File();
    }

    public TextObj createTextObj() {
        return new TextObj();
    }

    public DataSourceRef createDataSourceRef() {
        return new DataSourceRef();
    }

    public Serial createSerial() {
        return new Serial();
    }

    public OldPassword createOldPassword() {
        return new OldPassword();
    }

    public ContentType createContentType() {
        return new ContentType();
    }

    public EndPosition createEndPosition() {
        return new EndPosition();
    }

    public Furigana createFurigana() {
        return new Furigana();
    }

    /**
     * Low-level sort builder. The order text is stored unchecked, and the Ascending and Descending
     * helpers below supply the two fixed values.
     */
    public Sort createSort(String order, PrimaryField field) {
        final Sort sort = new Sort();
        sort.setType(order);
        sort.setPrimaryField(field);
        return sort;
    }

    /**
     * Builds a Field from the table and field names, wraps it in a PrimaryField, then hands it
     * with the fixed order text to createSort. For ("Orders", "Date") the sort holds Ascending
     * over field Date of table Orders.
     */
    public Sort createSortAscending(String tableName, String fieldName) {
        final String order = "Ascending";
        return createSort(order, createPrimaryField(createField(tableName, fieldName)));
    }

    /**
     * Same chain as createSortAscending, differing only in the order text.
     */
    public Sort createSortDescending(String tableName, String fieldName) {
        final String order = "Descending";
        return createSort(order, createPrimaryField(createField(tableName, fieldName)));
    }

    public ParagraphStyleVector createParagraphStyleVector() {
        return new ParagraphStyleVector();
    }

    public Border createBorder() {
        return new Border();
    }

    /**
     * Unlike the encryption helper, this one is public, so any type string can be passed. The
     * three wrappers below supply fixed values.
     */
    public SMTPAuthenticationType createSMTPAuthenticationType(String typeName) {
        final SMTPAuthenticationType smtpAuthenticationType = new SMTPAuthenticationType();
        smtpAuthenticationType.setType(typeName);
        return smtpAuthenticationType;
    }
    
    public SMTPAuthenticationType createSMTPAuthenticationTypeNone() {
        return createSMTPAuthenticationType("SMTPAuthenticationNone");
    }

    public SMTPAuthenticationType createSMTPAuthenticationTypePlain() {
        return createSMTPAuthenticationType("SMTPAuthenticationPlain");
    }

    public SMTPAuthenticationType createSMTPAuthenticationTypeCramMD5() {
        return createSMTPAuthenticationType("SMTPAuthenticationCramMD5");
    }

    public Validation createValidation() {
        return new Validation();
    }

    public NumberFrom createNumberFrom() {
        return new NumberFrom();
    }

    /**
     * Central text-to-calculation step used by most String-taking builders. Null and the empty
     * string both become two double-quote characters, so the content is never empty. Any other
     * text, including whitespace-only text such as " ", goes through localizeCalculation. For
     * Get(AccountName) the content is that same text.
     */
    public Calculation createCalculation(@Nullable String text) {
        final Calculation calculation = new Calculation();
        calculation.setContent(text == null || "".equals(text) ? "\"\"" : localizeCalculation(text));
        return calculation;
    }

    /**
     * This method is reached only with non-null, non-empty text, so changes here need not handle
     * those cases.
     */
    private String localizeCalculation(String text) {
        // Currently returns the calculation unchanged
        return text;
    }

    public ScrollOperation createScrollOperation() {
        return new ScrollOperation();
    }

    public SaveAsType createSaveAsType() {
        return new SaveAsType();
    }

    /**
     * Sets the value directly; the no-argument overload above leaves it unset.
     */
    public SaveAsType createSaveAsType(String value) {
        final SaveAsType result = new SaveAsType();
        result.setValue(value);
        return result;
    }

    public PrivilegeSet createPrivilegeSet() {
        return new PrivilegeSet();
    }

    public SpaceAfter createSpaceAfter() {
        return new SpaceAfter();
    }

    public RightTable createRightTable() {
        return new RightTable();
    }

    public PDFOptions createPDFOptions() {
        return new PDFOptions();
    }

    public With createWith() {
        return new With();
    }

    public Records createRecords() {
        return new Records();
    }

    public FlushSQLData createFlushSQLData() {
        return new FlushSQLData();
    }

    public ExportEntries createExportEntries() {
        return new ExportEntries();
    }

    /**
     * Stores the table and field names unchanged. The sort, criteria, input field and export
     * helpers all depend on this method to build their Field.
     */
    public Field createField(String table, String field) {
        final Field newField = new Field();
        newField.setTable(table);
        newField.setName(field);
        return newField;
    }

    public Result createResult() {
        return new Result();
    }

    public Lock createLock(boolean lock) {
        final Lock result = new Lock();
        result.setState(trueFalseStringFor(lock));
        return result;
    }

    public Range createRange() {
        return new Range();
    }

    public ChgPwdOnNextLogin createChgPwdOnNextLogin() {
        return new ChgPwdOnNextLogin();
    }

    public Bcc createBcc() {
        return new Bcc();
    }

    public WindowArrangement createWindowArrangement() {
        return new WindowArrangement();
    }

    public RelationshipList createRelationshipList() {
        return new RelationshipList();
    }

    public Axis createAxis() {
        return new Axis();
    }

    public External createExternal() {
        return new External();
    }

    public ScriptTriggers createScriptTriggers() {
        return new ScriptTriggers();
    }

    public Exit createExit(boolean state) {
        final Exit result = new Exit();
        result.setState(trueFalseStringFor(state));
        return result;
    }

    public AccountName createAccountName() {
        return new AccountName();
    }

    public Delete createDelete() {
        return new Delete();
    }

    public UndoRedo createUndoRedo() {
        return new UndoRedo();
    }

    public Shortcut createShortcut() {
        return new Shortcut();
    }

    /**
     * Creates a layout object of the given type with fixed values for flags, portal and rotation.
     * It then adds the converted bounds as the first entry of the mixed bounds-or-style list, so
     * any later additions follow the bounds.
     */
    public LayoutObject createLayoutObject(String type, Rectangle bounds) {
        final LayoutObject layoutObject = new LayoutObject();
        layoutObject.setType(type);
        layoutObject.setFlags(0);
        layoutObject.setPortal(-1);
        layoutObject.setRotation(0);
        layoutObject.getBoundsOrDrawStyleOrStyleId().add(createBounds(bounds));
        return layoutObject;
    }

    public SMTPEmailAddress createSMTPEmailAddress(String smtpEmailCalc) {
        final SMTPEmailAddress result = new SMTPEmailAddress();
        result.setCalculation(createCalculation(smtpEmailCalc));
        return result;
    }

    public ValueList createValueList() {
        return new ValueList();
    }

    public OnClose createOnClose() {
        return new OnClose();
    }

    /**
     * Enabled with the literal "True", which equals trueFalseStringFor(true) but is written
     * separately. This overload names the step; the int overload below identifies it by id
     * instead. Neither sets both.
     */
    public Step createStep(String name) {
        final Step step = new Step();
        step.setEnable("True");
        step.setXname(name);
        return step;
    }

    public Step createStep(int id) {
        final Step step = new Step();
        step.setEnable("True");
        step.setId(id);
        return step;
    }

    public TableList createTableList() {
        return new TableList();
    }

    /**
     * Accepts only the exact, case-sensitive operations Include and Exclude. Anything else, null
     * included, throws IllegalArgumentException before any object is built. Each row holds one
     * criterion from createCriteria. For ("Exclude", field, "x") the row has operation Exclude and
     * one criterion with text x.
     */
    public RequestRow createRequestRow(String op, Field field, String value) {
        if("Include".equals(op) || "Exclude".equals(op)) {
            final RequestRow requestRow = new RequestRow();
            requestRow.setOperation(op);
            requestRow.getCriteria().add(createCriteria(field, value));
            return requestRow;
        }
        else {
            throw new IllegalArgumentException("Bad op: " + op);
        }
    }

    public OdbcDataSource createOdbcDataSource() {
        return new OdbcDataSource();
    }

    public From createFrom() {
        return new From();
    }

    public CustomMenuSet createCustomMenuSet() {
        return new CustomMenuSet();
    }

    public Command createCommand() {
        return new Command();
    }

    public ScriptList createScriptList() {
        return new ScriptList();
    }

    public View createView() {
        return new View();
    }

    public ToolTip createToolTip() {
        return new ToolTip();
    }

    /**
     * The action text is stored without checking it against known values.
     */
    public ShowHide createShowHide(String action) {
        final ShowHide result = new ShowHide();
        result.setValue(action);
        return result;
    }

    public LayoutAccess createLayoutAccess() {
        return new LayoutAccess();
    }

    public JoinPredicate createJoinPredicate() {
        return new JoinPredicate();
    }

    public ParagraphStyle createParagraphStyle() {
        return new ParagraphStyle();
    }

    /**
     * The draw style starts with fixed line pattern and width values; callers that need others set
     * them on the returned object.
     */
    public DrawStyle createDrawStyle() {
        final DrawStyle result = new DrawStyle();
        result.setLinePat(2);
        result.setLineWidth(1);
        return result;
    }

    public TargetFields createTargetFields() {
        return new TargetFields();
    }

    public ObjectStyle createObjectStyle() {
        return new ObjectStyle();
    }

    public NotWinStep createNotWinStep() {
        return new NotWinStep();
    }

    public Legend createLegend() {
        return new Legend();
    }

    /**
     * The type id is stored as given; no other property is set.
     */
    public ExternalObj createExternalObj(String typeId) {
        final ExternalObj result = new ExternalObj();
        result.setTypeID(typeId);
        return result;
    }

    public Existing createExisting() {
        return new Existing();
    }

    public Document createDocument() {
        return new Document();
    }

    public Tab createTab() {
        return new Tab();
    }

    public SMTPUserName createSMTPUserName(String smtpUserNameCalc) {
        final SMTPUserName result = new SMTPUserName();
        result.setCalculation(createCalculation(smtpUserNameCalc));
        return result;
    }

    /**
     * URL text goes through createCalculation, so it may be a formula or literal text.
     */
    public URL createURL(String urlCalculation) {
        final URL result = new URL();
        result.setCalculation(createCalculation(urlCalculation));
        return result;
    }

    public ShowRelated createShowRelated() {
        return new ShowRelated();
    }

    public PageRange createPageRange() {
        return new PageRange();
    }

    /**
     * The pause flag is stored as the state string.
     */
    public Pause createPause(boolean pause) {
        final Pause pauseObject = new Pause();
        pauseObject.setState(trueFalseStringFor(pause));
        return pauseObject;
    }

    /**
     * Single source of the capitalized "True"/"False" strings. Every builder here that takes a
     * boolean goes through it, so changing the casing here changes all of them. createStep writes
     * its own literal and would not follow.
     */
    public String trueFalseStringFor(boolean b) {
        return b? "True":"False";
    }

    public Create createCreate() {
        return new Create();
    }

    public AltFillStyle createAltFillStyle() {
        return new AltFillStyle();
    }

    public LeftField createLeftField() {
        return new LeftField();
    }

    public XSeriesList createXSeriesList() {
        return new XSeriesList();
    }

    public Account createAccount() {
        return new Account();
    }

    public TabPanelObj createTabPanelObj() {
        return new TabPanelObj();
    }

    /**
     * Private, so a Window is produced here only with the ByName or Current value from the two
     * builders below.
     */
    private Window createWindow() {
        return new Window();
    }

    public Window createWindowByName() {
        final Window window = createWindow();
        window.setValue("ByName");
        return window;
    }

    public Window createWindowCurrent() {
        final Window window = createWindow();
        window.setValue("Current");
        return window;
    }

    public Relationship createRelationship() {
        return new Relationship();
    }

    /**
     * Wraps an existing Field; the sort helpers build that Field through createField first.
     */
    public PrimaryField createPrimaryField(Field field) {
        final PrimaryField primaryField = new PrimaryField();
        primaryField.setField(field);
        return primaryField;
    }

    /**
     * The number is turned into decimal text before createCalculation; for 3 the content is "3".
     * That text is never empty, so the two-quote rule does not apply.
     */
    public Repetition createRepetition(int repetitionNumber) {
        final Repetition repetition = new Repetition();
        repetition.setCalculation(createCalculation(String.valueOf(repetitionNumber)));
        return repetition;
    }

    public Repetition createRepetition(String repetitionFormula) {
        final Repetition repetition = new Repetition();
        repetition.setCalculation(createCalculation(repetitionFormula));
        return repetition;
    }

    public ExtendedPrivilegeCatalog createExtendedPrivilegeCatalog() {
        return new ExtendedPrivilegeCatalog();
    }

    public CustomMenuSetCatalog createCustomMenuSetCatalog() {
        return new CustomMenuSetCatalog();
    }

    /**
     * Stores the given field as the export entry's only set property.
     */
    public ExportEntry createExportEntry(Field field) {
        final ExportEntry exportEntry = new ExportEntry();
        exportEntry.setField(field);
        return exportEntry;
    }

    public NoStyle createNoStyle() {
        return new NoStyle();
    }

    public CustomFunctionCatalog createCustomFunctionCatalog() {
        return new CustomFunctionCatalog();
    }

    /**
     * Main To builder. The String overloads below funnel here: they convert the text through
     * createCalculation and default the found-set flag to false. For createTo("x") the result has
     * calculation x and UseFoundSet "False".
     */
    public To createTo(Calculation calc, boolean collectAddressesAcrossFoundSet) {
        final To to = new To();
        to.setCalculation(calc);
        to.setUseFoundSet(trueFalseStringFor(collectAddressesAcrossFoundSet));
        return to;
    }

    public To createTo(String calcString) {
        return createTo(calcString, false);
    }

    public To createTo(String calcString, boolean collectAddressesAcrossFoundSet) {
        return createTo(createCalculation(calcString), collectAddressesAcrossFoundSet);
    }

    public AutoOpen createAutoOpen(boolean autoOpen) {
        final AutoOpen result = new AutoOpen();
        result.setState(trueFalseStringFor(autoOpen));
        return result;
    }

    public MultiUser createMultiUser() {
        return new MultiUser();
    }

    public CustomMenu createCustomMenu() {
        return new CustomMenu();
    }

    public WorkSheet createWorkSheet() {
        return new WorkSheet();
    }

    public StrictValidation createStrictValidation() {
        return new StrictValidation();
    }

    /**
     * The port is passed as calculation text, not as a number, so no range check is made here.
     */
    public SMTPPort createSMTPPort(String smtpPortCalc) {
        final SMTPPort result = new SMTPPort();
        result.setCalculation(createCalculation(smtpPortCalc));
        return result;
    }

    public SummaryField createSummaryField() {
        return new SummaryField();
    }

    /**
     * The name may be null, as marked, and is stored as given with no default substituted.
     */
    public Script createScript(@Nullable  String scriptName) {
        final Script script = new Script();
        script.setName(scriptName);
        return script;
    }

    public InputFields createInputFields() {
        return new InputFields();
    }

    public StepList createStepList() {
        return new StepList();
    }

    public Pages createPages() {
        return new Pages();
    }

    public ExtendedPrivilege createExtendedPrivilege() {
        return new ExtendedPrivilege();
    }

    public XSLCalc createXSLCalc() {
        return new XSLCalc();
    }

    public NoInteract createNoInteract(boolean performWithoutDialog) {
        final NoInteract result = new NoInteract();
        result.setState(trueFalseStringFor(performWithoutDialog));
        return result;
    }

    public BaseMenu createBaseMenu() {
        return new BaseMenu();
    }

    public ColorList createColorList() {
        return new ColorList();
    }

    /**
     * The attachment path is stored verbatim as the universal path list value.
     */
    public Attachment createAttachment(String attachmentPath) {
        final Attachment attachment = new Attachment();
        attachment.setUniversalPathList(createUniversalPathList(attachmentPath));
        return attachment;
    }

    public CopyEmptyContent createCopyEmptyContent() {
        return new CopyEmptyContent();
    }

    public InboundAuthorization createInboundAuthorization() {
        return new InboundAuthorization();
    }

    public FontFamily createFontFamily() {
        return new FontFamily();
    }

    public SerialNumbers createSerialNumbers() {
        return new SerialNumbers();
    }

    @NotNull
    public Profile createProfile() {
        return new Profile();
    }

    public DateElementSep createDateElementSep() {
        return new DateElementSep();
    }

    public Set createSet(boolean trueOrFalse) {
        final Set set = new Set();
        set.setState(trueFalseStringFor(trueOrFalse));
        return set;
    }

    /**
     * The flag becomes the SendViaSMTP state string through trueFalseStringFor.
     */
    public SendViaSMTP createSendViaSMTP(boolean yn) {
        final SendViaSMTP sendViaSMTP = new SendViaSMTP();
        sendViaSMTP.setState(trueFalseStringFor(yn));
        return sendViaSMTP;
    }

    public ConstrainAxis createConstrainAxis() {
        return new ConstrainAxis();
    }

    public DistanceFromLeft createDistanceFromLeft(Calculation calculation) {
        final DistanceFromLeft result = new DistanceFromLeft();
        result.setCalculation(calculation);
        return result;
    }

    public ButtonCaptions createButtonCaptions() {
        return new ButtonCaptions();
    }

    public NumFormat createNumFormat() {
        return new NumFormat();
    }

    /**
     * Values and formulas take the same path through createCalculation. No quoting is added, so
     * the text is stored exactly as passed, apart from the null and empty cases.
     */
    public Value createValue(String valueOrFormula) {
        final Value value = new Value();
        value.setCalculation(createCalculation(valueOrFormula));
        return value;
    }

    public Source createSource() {
        return new Source();
    }

    public UseFieldNames createUseFieldNames() {
        return new UseFieldNames();
    }

    public SpaceBefore createSpaceBefore() {
        return new SpaceBefore();
    }

    /**
     * Stores the path list string unchanged; createFileReference and createAttachment both rely on
     * it.
     */
    public UniversalPathList createUniversalPathList(String pathList) {
        final UniversalPathList universalPathList = new UniversalPathList();
        universalPathList.setValue(pathList);
        return universalPathList;
    }

    public RightField createRightField() {
        return new RightField();
    }

    public ScriptCatalog createScriptCatalog() {
        return new ScriptCatalog();
    }

    public FieldList createFieldList() {
        return new FieldList();
    }

    public GroupButtonObj createGroupButtonObj() {
        return new GroupButtonObj();
    }

    public Condition createCondition() {
        return new Condition();
    }

    public Stream createStream() {
        return new Stream();
    }

    /**
     * Each string becomes its own content item. createNameCalc below adds a Calculation object
     * instead, so a Name's content holds strings or a calculation depending on which builder made
     * it.
     */
    public Name createName(String... names) {
        final Name name = new Name();
        name.getContent().addAll(Arrays.asList(names));
        return name;
    }

    /**
     * Adds exactly one Calculation to the content, so null or empty text still yields one item
     * with the two-quote content.
     */
    public Name createNameCalc(String nameCalculation) {
        final Name name = new Name();
        name.getContent().add(createCalculation(nameCalculation));
        return name;
    }

    public Message createMessage(String textCalculation) {
        final Message result = new Message();
        result.setCalculation(createCalculation(textCalculation));
        return result;
    }

    /**
     * JAXB element factories follow. Each wraps the value with its QName constant and declared
     * type, and passes a null scope, which JAXBElement treats as a global element. The adapter
     * named on a method applies to the value when JAXB reads or writes it; the factory itself
     * stores the value unchanged, null included.
     */
    @XmlElementDecl(namespace = "", name = "GradientType")
    @XmlJavaTypeAdapter(Adapter1.class)
    public JAXBElement<String> createGradientType(String value) {
        return new JAXBElement<>(_GradientType_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Type")
    @XmlJavaTypeAdapter(Adapter4.class)
    public JAXBElement<String> createType(String value) {
        return new JAXBElement<>(_Type_QNAME, String.class, null, value);
    }

    /**
     * No adapter is named, so JAXB handles the string without one, unlike most neighbours.
     */
    @XmlElementDecl(namespace = "", name = "XSLHttp")
    public JAXBElement<String> createXSLHttp(String value) {
        return new JAXBElement<>(_XSLHttp_QNAME, String.class, null, value);
    }

    /**
     * CollapsedStringAdapter trims the value and collapses whitespace runs to one space when
     * reading. When writing it returns the string unchanged.
     */
    @XmlElementDecl(namespace = "", name = "HexData")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createHexData(String value) {
        return new JAXBElement<>(_HexData_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CompiledScript")
    @XmlJavaTypeAdapter(Adapter4.class)
    public JAXBElement<String> createCompiledScript(String value) {
        return new JAXBElement<>(_CompiledScript_QNAME, String.class, null, value);
    }

    /**
     * An integer-valued element; its local name is Font-size, with the hyphen.
     */
    @XmlElementDecl(namespace = "", name = "Font-size")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Integer> createFontSize(Integer value) {
        return new JAXBElement<>(_FontSize_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Data")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createData(String value) {
        return new JAXBElement<>(_Data_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Angle")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Integer> createAngle(Integer value) {
        return new JAXBElement<>(_Angle_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Appearance")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createAppearance(String value) {
        return new JAXBElement<>(_Appearance_QNAME, String.class, null, value);
    }

    /**
     * XAxisList and YAxisList both carry an Axis value and differ only in element name.
     */
    @XmlElementDecl(namespace = "", name = "XAxisList")
    public JAXBElement<Axis> createXAxisList(Axis value) {
        return new JAXBElement<>(_XAxisList_QNAME, Axis.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CopyConstantValue")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createCopyConstantValue(String value) {
        return new JAXBElement<>(_CopyConstantValue_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "TriggerText")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createTriggerText(String value) {
        return new JAXBElement<>(_TriggerText_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "XMLHttp")
    public JAXBElement<String> createXMLHttp(String value) {
        return new JAXBElement<>(_XMLHttp_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Max")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createMax(String value) {
        return new JAXBElement<>(_Max_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "RangeBegin")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createRangeBegin(String value) {
        return new JAXBElement<>(_RangeBegin_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Min")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createMin(String value) {
        return new JAXBElement<>(_Min_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "FillChar")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Integer> createFillChar(Integer value) {
        return new JAXBElement<>(_FillChar_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Description")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createDescription(String value) {
        return new JAXBElement<>(_Description_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Scheme")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createScheme(String value) {
        return new JAXBElement<>(_Scheme_QNAME, String.class, null, value);
    }

    /**
     * Uses the same adapter class as GradientType, XMLFile and SourceTable.
     */
    @XmlElementDecl(namespace = "", name = "ShowRecordGroupDataWhenSorted")
    @XmlJavaTypeAdapter(Adapter1 .class)
    public JAXBElement<String> createShowRecordGroupDataWhenSorted(String value) {
        return new JAXBElement<>(_ShowRecordGroupDataWhenSorted_QNAME, String.class, null, value);
    }

    /**
     * The float-valued elements (margins, Position and Indent) share one adapter class, separate
     * from the integer elements.
     */
    @XmlElementDecl(namespace = "", name = "RightMargin")
    @XmlJavaTypeAdapter(Adapter3 .class)
    public JAXBElement<Float> createRightMargin(Float value) {
        return new JAXBElement<>(_RightMargin_QNAME, Float.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "StepText")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createStepText(String value) {
        return new JAXBElement<>(_StepText_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "LeftMargin")
    @XmlJavaTypeAdapter(Adapter3 .class)
    public JAXBElement<Float> createLeftMargin(Float value) {
        return new JAXBElement<>(_LeftMargin_QNAME, Float.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Comment")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createComment(String value) {
        return new JAXBElement<>(_Comment_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "YAxisList")
    public JAXBElement<Axis> createYAxisList(Axis value) {
        return new JAXBElement<>(_YAxisList_QNAME, Axis.class, null, value);
    }

    /**
     * An integer element using the same adapter class as Face, StyleId and the other integer
     * elements.
     */
    @XmlElementDecl(namespace = "", name = "DateElement")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Integer> createDateElement(Integer value) {
        return new JAXBElement<>(_DateElement_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ConstantData")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createConstantData(String value) {
        return new JAXBElement<>(_ConstantData_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "GradientProperty")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createGradientProperty(String value) {
        return new JAXBElement<>(_GradientProperty_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ButtonCaption")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createButtonCaption(String value) {
        return new JAXBElement<>(_ButtonCaption_QNAME, String.class, null, value);
    }

    /**
     * Color has an adapter class of its own, unlike the other string elements here.
     */
    @XmlElementDecl(namespace = "", name = "Color")
    @XmlJavaTypeAdapter(Adapter14 .class)
    public JAXBElement<String> createColor(String value) {
        return new JAXBElement<>(_Color_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Justification")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Integer> createJustification(Integer value) {
        return new JAXBElement<>(_Justification_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "AlignChar")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Integer> createAlignChar(Integer value) {
        return new JAXBElement<>(_AlignChar_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ErrorMessage")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createErrorMessage(String value) {
        return new JAXBElement<>(_ErrorMessage_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "TableAliasKey")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createTableAliasKey(String value) {
        return new JAXBElement<>(_TableAliasKey_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "XMLFile")
    @XmlJavaTypeAdapter(Adapter1 .class)
    public JAXBElement<String> createXMLFile(String value) {
        return new JAXBElement<>(_XMLFile_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "SourceTable")
    @XmlJavaTypeAdapter(Adapter1 .class)
    public JAXBElement<String> createSourceTable(String value) {
        return new JAXBElement<>(_SourceTable_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "XSLFile")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createXSLFile(String value) {
        return new JAXBElement<>(_XSLFile_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Position")
    @XmlJavaTypeAdapter(Adapter3 .class)
    public JAXBElement<Float> createPosition(Float value) {
        return new JAXBElement<>(_Position_QNAME, Float.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Reference")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createReference(String value) {
        return new JAXBElement<>(_Reference_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Indent")
    @XmlJavaTypeAdapter(Adapter3 .class)
    public JAXBElement<Float> createIndent(Float value) {
        return new JAXBElement<>(_Indent_QNAME, Float.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "FieldBorders")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Integer> createFieldBorders(Integer value) {
        return new JAXBElement<>(_FieldBorders_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Face")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Integer> createFace(Integer value) {
        return new JAXBElement<>(_Face_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "StyleId")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Integer> createStyleId(Integer value) {
        return new JAXBElement<>(_StyleId_QNAME, Integer.class, null, value);
    }

    /**
     * Last element factory; like the others, it needs its QName constant above and a matching
     * annotation name.
     */
    @XmlElementDecl(namespace = "", name = "RangeEnd")
    @XmlJavaTypeAdapter(Adapter4 .class)
    public JAXBElement<String> createRangeEnd(String value) {
        return new JAXBElement<>(_RangeEnd_QNAME, String.class, null, value);
    }

    /**
     * Turns a phrase into a lowercase key. It trims the phrase, replaces each space with an
     * underscore, then removes every character other than braces, dollar signs, ASCII letters,
     * digits and underscores. For " Go To Layout (x) " the steps give Go_To_Layout_(x), then
     * Go_To_Layout_x, then go_to_layout_x. Tabs are removed rather than turned into underscores. A
     * null word throws NullPointerException. The method is static and reads no state.
     */
    public static String cleanupBundleKey(String word) {
        return word.trim().replace(' ', '_')
                .replaceAll("[^{}$a-zA-Z0-9_]", "")
                .toLowerCase();
    }

    /**
     * The same calculation-holder pattern, so null or empty input gives the two-quote content.
     */
    public Calculated createCalculated(String calc) {
        Calculated result = new Calculated();
        result.setCalculation(createCalculation(calc));
        return result;
    }

    /**
     * The cURL options text becomes calculation content; null or empty input gets the two-quote
     * content from createCalculation.
     */
    public CURLOptions createCurlOptions(String curlOptionsCalc) {
        CURLOptions result = new CURLOptions();
        result.setCalculation(createCalculation(curlOptionsCalc));
        return result;
    }

}
