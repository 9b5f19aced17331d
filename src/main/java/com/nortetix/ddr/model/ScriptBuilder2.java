/*
 * Builds a script by forwarding each step to a ScriptBuilder, which produces the XML, and, for
 * many steps, also records a readable text line in the steps list. Block steps (Loop, If with
 * IfBuilder, tryLoop) take Runnables that run between the begin and end calls, so nesting follows
 * call order. The indent string gains a tab when a block opens and loses one when it closes.
 * tryLoop and checkForError share tryLoopDepth: inside a try loop, each error-checked step appends
 * an exit-loop-if that stores Get(LastError) in a depth-numbered $error_N variable. Several
 * methods only call the helper and add no text line, so toScript does not show those steps.
 */
package com.nortetix.ddr.model;

import com.nortetix.ddr.model.database.Bcc;
import com.nortetix.ddr.model.database.Cc;
import com.nortetix.ddr.model.database.FMStateString;
import com.nortetix.ddr.model.database.Field;
import com.nortetix.ddr.model.database.FileReference;
import com.nortetix.ddr.model.database.ImportOptions;
import com.nortetix.ddr.model.database.InputField;
import com.nortetix.ddr.model.database.Profile;
import com.nortetix.ddr.model.database.RequestRow;
import com.nortetix.ddr.model.database.SMTPAuthenticationType;
import com.nortetix.ddr.model.database.SMTPEncryptionType;
import com.nortetix.ddr.model.database.SaveAsType;
import com.nortetix.ddr.model.database.Sort;
import com.nortetix.ddr.model.database.Step;
import com.nortetix.ddr.model.database.To;
import com.nortetix.shared.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a wrapper around ScriptBuilder designed to be more convenient to use. Each step is passed on to
 * ScriptBuilder for the xml output and also recorded as a java-like script line.
 */
public class ScriptBuilder2 {
    /**
     * Readable lines, each prefixed with the indent in effect when it was added; multi-line
     * comments are stored as one entry containing newlines. getSteps returns this same list, not a
     * copy.
     */
    private final List<String> steps = new ArrayList<>();
    /**
     * Public so callers can reach the underlying builder directly; getLastStep and
     * setDisableAllSteps also work through it.
     */
    public final ScriptBuilder helper;
    /**
     * Kept here and also pushed to the helper in inverted form by setDisableAllSteps.
     */
    private boolean disableAllSteps;

    public ScriptBuilder2() {
        helper = new ScriptBuilder(16);
    }

    public List<String> getSteps() {
        return steps;
    }

    /**
     * Prefixes the current indent, so a line added inside one open Loop or If starts with one tab.
     */
    private void addStep(String s) {
        steps.add(indent + s);
    }

    /**
     * Holds one tab per open Loop or If block; outdent drops the last character when a block
     * closes.
     */
    private String indent = "";
    /**
     * Number of tryLoop calls currently running; at 0, checkForError adds nothing.
     */
    private int tryLoopDepth = 0;
    private String currentAction;

    /**
     * Remembers the current action and, if a level is given, appends it to the $$LOG variable
     * together with the timestamp, the level and the script name.
     *
     * @param action Something like  $a = "Action " & Get(ScriptName)
     * @return this
     */
    public ScriptBuilder2 setCurrentAction(String action, @Nullable Level minimumLevel) {
        // The action is stored even when no level is given and nothing is logged.
        this.currentAction = action;
        if (minimumLevel != null) {
            // The Let escapes pilcrows in the action text, keeps the last 1024 values of $$LOG,
            // and appends the timestamp, a tab, the level's name (for example WARNING), a tab, the
            // script name, a pilcrow, a tab and the escaped action.
            SetVariable("$$LOG", "Let ( [ quoted = Substitute ( " + action + " ; \"¶\" ; \"\\\\\\¶\" ) ; " +
                    "$$LOG =" +
                    "    RightValues ( $$LOG ; 1024 ) & " +
                    "  Get ( CurrentTimestamp ) " +
                    "& Char(9) & \"" + minimumLevel + "\" & Char(9) & Get(ScriptName) & \"¶\" & " +
                    "   Char(9) " +
                    "& quoted ] ; " +
                    " \"\")");
        }


        return this;
    }

    public ScriptBuilder2 Comment(String comment) {
        if (comment.contains("\n")) {
            helper.commentMultilineFancyBlock(comment);
            addStep("/*\n" + indent + comment.replace("\n", "\n" + indent) + "\n" + indent + "*/");
        } else {
            helper.comment(comment);
            addStep("// " + comment);
        }
        return this;
    }

    public ScriptBuilder2 ExitScript(String result) {
        helper.exitScript(result);
        addStep("return " + result);
        return this;

    }

    public ScriptBuilder2 HaltScript() {
        helper.haltScript();
        addStep("halt()");
        return this;
    }

    /**
     * Adds a try-catch-esque structure.
     */
    public ScriptBuilder2 tryLoop(@NotNull Runnable body, @NotNull Runnable catchHandler) {

        // Increments the depth before anything else so that errorVar names this level's variable;
        // a nested try loop uses $error_2 inside an outer one that uses $error_1.
        addStep("// try loop start");
        tryLoopDepth++;

        // Clears the variable first, so a value left by an earlier try loop at the same depth
        // cannot trigger the catch handler.
        SetVariable(errorVar(), "\"\"");

        // The loop exists only so that checkForError and Throw have a loop to leave; the
        // unconditional exit at the end makes the body run at most once.
        Loop(() -> {
            body.run();
            ExitLoopIf("True");
        });

        // The catch handler runs only when the error variable is non-empty, that is, when a
        // checked step failed or Throw was called. The depth is still this level's here, so the
        // handler can read the same variable.
        If("Let ( $e = " + errorVar() + " ; not isempty ( $e ) )", catchHandler).EndIf();

        // The depth is lowered only after the handler, so steps added after the try loop check
        // against the outer level again.
        tryLoopDepth--;

        return this;
    }

    /**
     * Returns r1 unchanged when r2 is null; otherwise returns a Runnable that runs r1 and then r2.
     */
    private Runnable combine(Runnable r1, @Nullable Runnable r2) {
        if (r2 == null) {
            return r1;
        }
        return () -> {
            r1.run();
            r2.run();
        };
    }

    public ScriptBuilder2 Throw(String exception) {
        // The Let stores the exception value in the current error variable and returns True, so
        // the loop is left at once and the catch handler sees that value. At depth 0 the variable
        // is $error_0.
        ExitLoopIf("Let(" + errorVar() + "=" + exception + " ; True )");
        addStep("throw " + exception);
        return this;
    }

    /**
     * Calls helper.loop, runs the body with one more tab of indent, then restores the indent and
     * closes with helper.endLoop, so the text braces line up with the XML nesting.
     */
    public ScriptBuilder2 Loop(Runnable body) {
        helper.loop();
        addStep("while(true) {");
        indent += "\t";
        body.run();
        indent = outdent();
        addStep("}");
        helper.endLoop();
        return this;
    }

    public ScriptBuilder2 ExitLoopIf(String s) {
        helper.exitLoopIf(s);
        addStep("if ( " + s + " ) break");
        return this;
    }

    // Inside a try loop, leaves the loop with the error stored if the last step failed
    private void checkForError() {
        if (tryLoopDepth > 0) {
            // Case with a single test is true only for a non-zero error; for error 401 the Let
            // sets $error_1 to 401 and returns True, so the loop exits. For error 0 the Case
            // yields empty, which is false, and the loop continues.
            ExitLoopIf("Case ( Get ( LastError ) ; Let ( " + errorVar() + " = Get ( LastError ) ; True ) )");
        }
    }

    private String errorVar() {
        // Depth 2 gives "$error_2".
        return "$error_" + tryLoopDepth;
    }

    /**
     * Opens the block and runs the body but does not close it; the caller must finish with EndIf
     * or Else on the returned IfBuilder, or the helper gets no endIf and the indent stays one tab
     * deeper.
     */
    public IfBuilder If(String condition, Runnable body) {
        helper.ifBegin(condition);
        addStep("if(" + condition + ") {");
        indent += "\t";
        body.run();
        return new IfBuilder();
    }


    public ScriptBuilder2 SetVariable(String name, String value) {
        helper.setVariable(name, value);
        addStep(name + "=" + value);
        return this;
    }

    public ScriptBuilder2 ShowCustomDialog(String title, String message, String btn1Calc, String btn2Calc, String btn3Calc) {
        helper.showCustomDialog(title, message, btn1Calc, btn2Calc, btn3Calc);
        addStep("showCustomDialog(" + title + ", " + message + ")");
        return this;
    }

    public ScriptBuilder2 ShowCustomDialog(String title, String message, String btn1Calc, String btn2Calc, String btn3Calc, InputField input1, InputField input2, InputField input3) {
        // Null buttons and input fields are dropped, so the helper receives only the supplied ones
        // in their original order.
        Iterable<String> buttons = Stream.of(btn1Calc, btn2Calc, btn3Calc).filter(Objects::nonNull).collect(Collectors.toList());
        Iterable<InputField> inputFields = Stream.of(input1, input2, input3).filter(Objects::nonNull).collect(Collectors.toList());
        helper.showCustomDialog(title, message, buttons, inputFields);
        addStep("showCustomDialog(" + title + ", " + message + ")");
        return this;
    }

    public ScriptBuilder2 MoveResizeWindow(String window, String height, String width, String top, String left) {
        helper.moveResizeWindow(window, height, width, top, left);
        addStep("MoveResizeWindow(" + window + ", " + height + ", " + width + ", " + top + ", " + left + ")");
        return this;
    }

    public String toScript() {

        // Joins the recorded lines with newlines; steps that recorded no line do not appear.
        return String.join("\n", steps);
    }

    public String toXml() {
        return helper.toXml();
    }

    @NotNull
    private String outdent() {
        // Requires at least one open block; with an empty indent, substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        return indent.substring(0, indent.length() - 1);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isEmpty() {
        return steps.isEmpty();
    }

    public ScriptBuilder2 GotoRecordRequestPage(String text, boolean exitAfterLast) {
        // Both "First" and "\"First\"" match the fixed options after unquoting; any other text,
        // for example "$n", is passed unchanged, quotes included, as a calculation.
        String unquoted = unquote(text);
        switch (unquoted) {
            case "First":
            case "Last":
            case "Next":
            case "Previous":
                helper.goToRecordRequestPage(unquoted, exitAfterLast);
                break;
            default:
                helper.goToRecordRequestPageByCalculation(text, exitAfterLast);
                break;
        }

        addStep("gotoRecordRequestPage(" + unquoted + ", " + exitAfterLast + ")");


        // Steps that can fail call checkForError after adding themselves, so inside a try loop a
        // failure ends the loop before the next step runs.
        checkForError();


        return this;
    }

    public ScriptBuilder2 DeleteFoundRecords(boolean no_dialog_no_confirmation) {

        helper.deleteAllRecords(no_dialog_no_confirmation);
        addStep("deleteAll()");
        checkForError();
        return this;
    }

    public ScriptBuilder2 PerformScript(@NotNull String scriptName, @Nullable String param, @Nullable FileReference file, @Nullable Integer scriptId) {

        // Reassigned so that the helper and the text line both get the name without quotes.
        scriptName = unquote(scriptName);

        helper.performScript(scriptName, param, file, scriptId);
        addStep("performScript(" + scriptName + ", " + param + ")");
        checkForError();
        return this;
    }

    public ScriptBuilder2 PerformScriptByName(String scriptNameCalc, String param, @Nullable FileReference file, @Nullable Integer id) {


        // The name calculation is passed as given and is never unquoted, unlike PerformScript.
        helper.performScriptByName(scriptNameCalc, param, file, id);
        addStep("performScriptByName(" + scriptNameCalc + ", " + param + ")");
        checkForError();
        return this;


    }

    public static String unquote(String s) {
        // Removes one pair of enclosing double quotes: "\"a\"" becomes "a", "\"\"" becomes empty,
        // and a lone "\"" or "\"a" stays unchanged. Inner quotes are kept, and a null argument
        // throws NullPointerException.
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    public ScriptBuilder2 PerformScriptonServer(@NotNull String scriptName, @Nullable String param, boolean waitForCompletion, @Nullable FileReference file, @Nullable Integer id) {
        scriptName = unquote(scriptName);


        Step step = helper.performScriptOnServer(scriptName, param, file, id);
        // The wait flag is not passed to the helper; it is set afterwards on the step that the
        // helper returns.
        step.setWaitForCompletion(FMStateString.valueOf(waitForCompletion));
        addStep("PSOS(" + scriptName + ", " + param + ")");
        checkForError();
        return this;


    }


    public ScriptBuilder2 PerformScriptonServerByName(@NotNull String scriptNameCalc, @Nullable String param, boolean waitForResult, @Nullable FileReference file, @Nullable Integer id) {


        Step step = helper.performScriptOnServerByName(scriptNameCalc, param, file, id);
        step.setWaitForCompletion(FMStateString.valueOf(waitForResult));
        addStep("PSOSByName(" + scriptNameCalc + ", " + param + ")");
        checkForError();
        return this;

    }

    /**
     * Reads the last step in the helper's current script, so it can return steps that added no
     * text line, such as SetField.
     */
    public Step getLastStep() {
        return CollectionUtils.last(helper.getCurrentScript().getStepList().getStep());
    }

    /**
     * An inner class so that it shares the enclosing builder's steps and indent. ElseIf and Else
     * write their line at outdent() so "} else" lines up with the "if", while indent itself stays
     * one tab deeper for the branch body.
     */
    public class IfBuilder {
        public IfBuilder ElseIf(String condition, Runnable body) {
            helper.elseIf(condition);
            // Uses steps.add rather than addStep, because addStep would apply the deeper body
            // indent to the brace.
            steps.add(outdent() + "} else if( " + condition + ") {");
            body.run();
            return this;
        }

        public ScriptBuilder2 Else(Runnable body) {
            helper.else_();
            steps.add(outdent() + "} else {");
            body.run();
            // Else closes the whole block itself, so the caller must not call EndIf afterwards.
            return EndIf();
        }

        /**
         * @return the current script builder
         */
        public ScriptBuilder2 EndIf() {
            helper.endIf();
            // The indent is restored before the closing brace is added, so the brace lines up with
            // its "if".
            indent = outdent();
            addStep("}");
            return ScriptBuilder2.this;
        }
    }

    public ScriptBuilder2 EnterFindMode(boolean pauseForUser) {
        helper.enterFindMode(pauseForUser);
        steps.add("enterFindMode()");
        checkForError();
        return this;
    }

    public ScriptBuilder2 EnterBrowseMode(boolean pauseForUser) {
        helper.enterBrowseMode(pauseForUser);
        checkForError();
        return this;
    }

    public ScriptBuilder2 OpenRecordRequest() {
        helper.openRecordRequest();
        checkForError();
        return this;
    }

    public ScriptBuilder2 FreezeWindow() {
        helper.freezeWindow();
        checkForError();
        return this;
    }

    /**
     * @param layoutName the layout name; surrounding quotes are removed
     * @param layoutId   the layout id
     */
    public ScriptBuilder2 GotoLayout(String layoutName, Integer layoutId) {

        // The helper gets the unquoted name, while the text line keeps the name exactly as passed.
        helper.goToLayout(unquote(layoutName), layoutId);
        addStep("gotoLayout " + layoutName);
        checkForError();
        return this;
    }

    public ScriptBuilder2 GotoLayoutByCalc(String layoutCalc) {
        helper.goToLayoutNameByCalculation(layoutCalc);
        addStep("gotoLayoutByCalc " + layoutCalc);
        checkForError();
        return this;
    }

    public ScriptBuilder2 GotoLayoutOriginal() {
        helper.gotoLayoutOriginal();
        addStep("gotoLayoutOriginal");
        checkForError();
        return this;
    }

    public ScriptBuilder2 SetErrorCapture(boolean onOff) {
        // No error check follows these settings steps, so they never end a try loop.
        helper.setErrorCapture(onOff);
        return this;
    }

    public ScriptBuilder2 AllowUserAbort(boolean onOff) {
        helper.allowUserAbort(onOff);
        return this;
    }


    public ScriptBuilder2 SetField(String table, String field, Integer repetitionID, String value) {
        helper.setField(table, field, repetitionID, value);
        checkForError();
        return this;
    }

    //variant without rep ID so we don't have to have nulls
    public ScriptBuilder2 SetFieldByName(String fieldName, String value) {
        helper.setFieldByName(fieldName, value);
        checkForError();
        return this;
    }

    public ScriptBuilder2 SetWebViewer(String objectNameCalc, ScriptBuilder.WebViewerAction action, String valueCalc) {
        helper.setWebViewer(objectNameCalc, action, valueCalc);
        checkForError();
        return this;
    }

    public ScriptBuilder2 PerformFind(RequestRow... search) {
        // A null or empty request list calls the helper's no-argument performFind; otherwise the
        // requests are passed through.
        if (search == null || search.length == 0) {
            helper.performFind();
        } else {
            helper.performFind(search);
        }
        checkForError();
        return this;
    }

    public ScriptBuilder2 ConstrainFoundSet() {
        helper.constrainFoundSet();
        checkForError();
        return this;
    }

    public ScriptBuilder2 SortRecords(boolean doPerformWithoutGui, Sort... sorts) {
        // With no sort criteria the step becomes an unsort instead of a sort.
        if (sorts == null || sorts.length == 0) {
            helper.unsortRecords();
            steps.add("unsort()");

        } else {
            helper.sortRecords(doPerformWithoutGui, sorts);
            steps.add("sort()");
        }
        checkForError();
        return this;
    }

    public ScriptBuilder2 ShowAllRecords() {
        helper.showAllRecords();
        checkForError();
        return this;
    }


    public ScriptBuilder2 OmitRecord() {
        helper.omitRecord();
        checkForError();
        return this;
    }

    public ScriptBuilder2 OmitMultipleRecords(String recordCount, boolean performWithoutAnyDialogs) {
        helper.omitMultipleRecords(recordCount, performWithoutAnyDialogs);
        checkForError();
        return this;
    }

    public ScriptBuilder2 ShowOmittedOnly() {
        helper.showOmittedRecords();
        checkForError();
        return this;
    }

    public ScriptBuilder2 GotoPortalRow(String whichRecord, boolean exitAfterLastField) {
        helper.goToPortalRow(whichRecord, exitAfterLastField);
        checkForError();
        return this;
    }

    public ScriptBuilder2 ExportFieldContents(String tableAndField, String exportPath, boolean autoOpen, boolean createEmail, boolean createDirectories) {
        // Requires exactly one "::" separator. "T::f" gives ["T","f"], while "f", "A::B::C" and
        // "T::" (split drops the trailing empty token) throw before any step is added.
        String[] tokens = tableAndField.split("::");
        if (tokens.length != 2)
            throw new IllegalArgumentException("Expecting table::field syntax but received " + tableAndField);

        Step step = helper.exportFieldContents(tokens[0], tokens[1], exportPath, autoOpen, createEmail);
        // The create-directories flag is set on the returned step rather than passed to the
        // helper.
        step.setCreateDirectories(FMStateString.valueOf(createDirectories));
        checkForError();
        return this;
    }


    public ScriptBuilder2 ExportRecords(boolean performWithoutDialog, @NotNull ExportDataType type, @Nullable String exportPath, @Nullable Collection<Field> exportFields, @Nullable Collection<Field> groupByFields, boolean firstRowIsData, boolean createDirectories) {
        Step step = helper.exportRecords(performWithoutDialog, type, exportPath, exportFields, groupByFields, firstRowIsData);
        step.setCreateDirectories(FMStateString.valueOf(createDirectories));
        checkForError();
        return this;
    }


    public ScriptBuilder2 OpenURL(String urlCalc, boolean performWithoutDialog) {
        helper.openURL(urlCalc, performWithoutDialog);
        checkForError();
        return this;
    }

    public ScriptBuilder2 InsertFromURL(String url, String targetVariableOrField, String curlOptions, boolean selectEntireContents, boolean performWithoutDialog) {
        Step step;
        // The "::" test comes first, so "$x::y" is treated as a field. Only the first two segments
        // are used, and "T::" has no second segment and throws ArrayIndexOutOfBoundsException.
        if (targetVariableOrField.contains("::")) {
            String[] targetTableField = targetVariableOrField.split("::");
            step = helper.insertFromURL(targetTableField[0], targetTableField[1], url, selectEntireContents, performWithoutDialog);

        } else if (targetVariableOrField.startsWith("$")) {
            step = helper.insertFromURLIntoVar(targetVariableOrField, url, selectEntireContents, performWithoutDialog);
        } else {
            throw new IllegalArgumentException("Target should be a Table::field or $variable, but was " + targetVariableOrField);
        }
        // The curl options are attached to whichever of the two steps was created, through the
        // helper's factory.
        step.setCurlOptions(helper.factory.createCurlOptions(curlOptions));

        checkForError();
        return this;
    }


    public ScriptBuilder2 PerformJavaScriptinWebViewer(@Nullable String webViewerCalc, @Nullable String scriptCalc, @Nullable String... argsCalc) {
        helper.performJavascriptinWebViewer(webViewerCalc, scriptCalc, argsCalc);
        checkForError();
        return this;
    }

    public ScriptBuilder2 ExecuteFileMakerDataAPI(@Nullable String targetVariable, @Nullable String jsonCalc) {
        helper.executeFileMakerDataAPI(targetVariable, jsonCalc);
        checkForError();
        return this;
    }

    /**
     * @param durationSeconds the pause duration
     * @return the current builder
     */
    public ScriptBuilder2 Pause(String durationSeconds) {
        helper.pause(durationSeconds);
        checkForError();
        return this;
    }


    public ScriptBuilder2 RefreshWindow() {
        helper.refreshWindow();
        checkForError();
        return this;
    }

    public ScriptBuilder2 SelectWindow() {
        helper.selectWindow();
        checkForError();
        return this;
    }

    public ScriptBuilder2 NewRecordRequest() {
        helper.newRecordRequest();
        checkForError();
        return this;
    }

    public ScriptBuilder2 NewWindow(String name, String height, String width, String top, String left) {
        helper.newWindow(name, height, width, top, left);
        checkForError();
        return this;
    }

    /**
     * @param action the window state; surrounding quotes are removed
     * @return the current builder (for scripting convenience)
     */
    public ScriptBuilder2 AdjustWindow(String action) {
        helper.adjustWindow(unquote(action));
        checkForError();
        return this;
    }

    public ScriptBuilder2 ShowHideToolbars(boolean lock, String action) {
        helper.showHideStatusArea(lock, unquote(action));
        checkForError();
        return this;
    }

    public ScriptBuilder2 CloseWindowCurrent() {
        helper.closeWindowCurrent();
        checkForError();
        return this;
    }

    public ScriptBuilder2 CloseWindow(@Nullable String name, boolean currentFileOnly) {
        helper.closeWindow(name, currentFileOnly);
        checkForError();
        return this;
    }

    public ScriptBuilder2 CloseFile(@Nullable FileReference file) {
        helper.closeFile(file);
        checkForError();
        return this;
    }

    public ScriptBuilder2 DeleteRecordRequest(boolean performWithoutDialogs) {
        helper.deleteRecordRequest(performWithoutDialogs);
        checkForError();
        return this;
    }


    public ScriptBuilder2 DeleteAllRecords(boolean performWithoutDialogs) {
        helper.deleteAllRecords(performWithoutDialogs);
        checkForError();
        return this;
    }

    public ScriptBuilder2 CommitRecordsRequests(boolean skipDataEntryValidation, boolean performWithoutDialog) {

        helper.commitRecordsRequests(skipDataEntryValidation, performWithoutDialog);
        checkForError();
        return this;
    }

    /**
     * Adds a comment marking a step that could not be converted.
     */
    public ScriptBuilder2 fm2JavaError() {
        // The marker comment goes only to the XML, with no text line; the error check still runs
        // inside a try loop.
        helper.comment("ERROR! This could not be converted correctly.");
        checkForError();
        return this;
    }

    public ScriptBuilder2 RevertRecordRequest(boolean performWithoutDialog) {
        helper.revertRecordRequest(performWithoutDialog);
        checkForError();
        return this;
    }

    public ScriptBuilder2 SaveaCopyas(SaveAsType type, String path) {
        helper.saveCopy(type, path);
        checkForError();
        return this;
    }

    public ScriptBuilder2 ImportRecords(boolean performWithoutDialog, @Nullable Profile profile, @Nullable ImportOptions options, @Nullable Object transformation, @Nullable String table, @Nullable ScriptBuilder.TargetField... pairs) {
        helper.importRecords(performWithoutDialog, profile, options, transformation, table, pairs);

        checkForError();
        return this;
    }

    public ScriptBuilder2 SetNextSerialNumber(String table, String field, String calc) {
        helper.setNextSerialNumber(table, field, calc);
        checkForError();
        return this;
    }

    public ScriptBuilder2 SendEmailUsingClient(boolean performWithoutDialog, String subjectCalc, String messageCalc, To to, @Nullable Cc cc, @Nullable Bcc bcc, @Nullable String attachmentPathsCalc) {
        helper.sendEmailUsingClient(performWithoutDialog, subjectCalc, messageCalc, to, cc, bcc, attachmentPathsCalc);
        checkForError();
        return this;
    }

    public ScriptBuilder2 SendEmailUsingSmtp(boolean doNotShowEmailCompose, String subjectCalc, String messageCalc, To to, Cc cc, Bcc bcc, String attachmentCalc, String smtpAccountNameCalc, String smtpEmailAddressCalc, String smtpReplyToAddressCalc, String smtpServerCalc, String smtpPortCalc, String smtpUserNameCalc, String smtpPasswordCalc, SMTPEncryptionType smtpUseEncryption, SMTPAuthenticationType smtpUseAuthentication) {
        helper.sendEmailUsingSmtp(doNotShowEmailCompose, subjectCalc, messageCalc, to, cc, bcc, attachmentCalc, smtpAccountNameCalc, smtpEmailAddressCalc, smtpReplyToAddressCalc, smtpServerCalc, smtpPortCalc, smtpUserNameCalc, smtpPasswordCalc, smtpUseEncryption, smtpUseAuthentication);
        checkForError();
        return this;
    }


    public ScriptBuilder2 GotoField(String tableAndField, boolean selectContents) {
        helper.gotoField(tableAndField, selectContents);
        checkForError();
        return this;
    }

    public ScriptBuilder2 GotoField(String table, String field, boolean selectContents) {
        helper.gotoField(table, field, selectContents);
        checkForError();
        return this;
    }

    public ScriptBuilder2 AddAccount(String accountName, String password, String accountPrivileges, boolean mustChange) {
        throw new AbstractMethodError("Not Implemented");
    }


    public ScriptBuilder2 TruncateTable(@Nullable String name, boolean performWithoutDialog) {
        // A null table name is passed through as null; otherwise the surrounding quotes are
        // removed first.
        helper.truncateTable(name == null ? null : unquote(name), performWithoutDialog);
        checkForError();
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isDisableAllSteps() {
        return disableAllSteps;
    }

    public void setDisableAllSteps(boolean b) {
        // The flag is stored here and its inverse is sent to the helper as the enable setting for
        // newly added steps.
        disableAllSteps = b;
        helper.setEnableNewSteps(!b);
    }
}
