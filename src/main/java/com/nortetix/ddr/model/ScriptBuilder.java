/*
 * Builds a FileMaker script as an in-memory tree of JAXB model objects and turns it into an
 * fmxmlsnippet XML string. Each step method looks up a numeric step id by step name in a bundled
 * properties resource, fills in the step's elements through the ObjectFactory and appends the step
 * to the last Script of the innermost open Group. The builder works in one of two modes, fixed by
 * the first call: bare steps go into a hidden holder script and are written without any wrapper,
 * while groupBegin/scriptBegin build a nested group and script tree. Opening If and Loop steps are
 * pushed on a stack that the matching End steps pop and check. toXml checks that groups and blocks
 * are balanced and that step counts are in range, then marshals the tree, with extra text rewrites
 * for major version 12 and later.
 */
package com.nortetix.ddr.model;

import com.nortetix.ddr.model.database.BaseTable;
import com.nortetix.ddr.model.database.Bcc;
import com.nortetix.ddr.model.database.Calculation;
import com.nortetix.ddr.model.database.Cc;
import com.nortetix.ddr.model.database.FMStateString;
import com.nortetix.ddr.model.database.Field;
import com.nortetix.ddr.model.database.FileReference;
import com.nortetix.ddr.model.database.Group;
import com.nortetix.ddr.model.database.ImportOptions;
import com.nortetix.ddr.model.database.InputField;
import com.nortetix.ddr.model.database.Layout;
import com.nortetix.ddr.model.database.ObjectFactory;
import com.nortetix.ddr.model.database.Profile;
import com.nortetix.ddr.model.database.RequestRow;
import com.nortetix.ddr.model.database.Result;
import com.nortetix.ddr.model.database.SMTPAuthenticationType;
import com.nortetix.ddr.model.database.SMTPEncryptionType;
import com.nortetix.ddr.model.database.SaveAsType;
import com.nortetix.ddr.model.database.Script;
import com.nortetix.ddr.model.database.Sort;
import com.nortetix.ddr.model.database.Step;
import com.nortetix.ddr.model.database.TargetName;
import com.nortetix.ddr.model.database.To;
import com.nortetix.ddr.model.database.UniversalPathList;
import com.nortetix.format.WordWrapFormatter;
import com.nortetix.shared.CollectionUtils;
import com.nortetix.shared.StringUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.jaxb.core.marshaller.CharacterEscapeHandler;
import org.glassfish.jaxb.core.marshaller.MinimumEscapeHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows programatically building a FileMaker script. Make all of the desired calls to this object, then use toXml() to get
 * the XML snippet. Call toXml() as many times as desired. This will validate all of the block level code (if/loop/end etc)
 * as well as group begin/end.
 * <p/>
 * This tool mirrors the FileMaker script editor implementation of each dialog and should always have a 1-to-1 mapping between these
 * method calls and the actual script steps. As a consequence of that, the exact implementations are sometimes ugly. More elegant
 * calls can be made wrapping these methods in other Java code -- or by subclassing this.
 */
public class ScriptBuilder {
	/**
	 * Shared logger, used for the step-count warning in add() and for a failed escape-handler
	 * registration in toXml().
	 */
	private static final Logger log = Logger.getLogger(ScriptBuilder.class.getName());

	/**
	 * Every model object (steps, scripts, groups, calculations) is created through this factory.
	 */
	protected final ObjectFactory factory;
	/**
	 * Maximum comment line width passed to WordWrapFormatter; strictMaxLength is the hard limit,
	 * 82 by default. The constructor lowers both for Japanese locales.
	 */
	private int wrapLength = 72;
	private int strictMaxLength = wrapLength + 10;
	/**
	 * Indentation passed to the formatter for every wrapped comment line; it is protected so
	 * subclasses can change it.
	 */
	protected String indentTemplate = "";
	/**
	 * Holds the opening If and Loop steps that are still open. elseIf() reads the top,
	 * endIf()/endLoop() pop it, and validate() requires it to be empty.
	 */
	private Stack<Step> blockTypeStack = new Stack<>();
	/**
	 * Compared against 12 to choose caption quoting in showCustomDialog and the Buttons rewrite in
	 * toXml.
	 */
	private int majorVersion;

	private final Locale locale;

	private boolean enableNewSteps = true;
	/**
	 * Maps English step names such as "Set Field" to their numeric ids, as strings. Loaded once in
	 * the constructor.
	 */
	private final Properties stepIdsByName;
	/**
	 * The bottom entry is the root Group created in the constructor; groupEnd() never pops it. New
	 * scripts and steps always go into the top entry.
	 */
	private Stack<Group> groupStack = new Stack<>();
	/**
	 * True when steps are added directly, false when groups and scripts are built; null until something has been added.
	 */
	private Boolean stepMode = null;

	/**
	 * Created in enterSection() only so that its stack trace, attached as the cause in
	 * exitSection(), shows where the section began.
	 */
	private RuntimeException sectionStart;

	/**
	 * Uses the JVM default locale, which decides the comment wrap widths.
	 */
	public ScriptBuilder(final int majorVersion) {
		this(majorVersion, Locale.getDefault());
	}

	protected ScriptBuilder(final int majorVersion, Locale locale) {
		this.majorVersion = majorVersion;
		this.locale = locale;
		this.factory = new ObjectFactory();
		stepIdsByName = new Properties();
		try {
			// The resource is resolved relative to this class's package. A read failure becomes an
			// unchecked exception, so no builder exists without its id table.
			stepIdsByName.load(ScriptBuilder.class.getResourceAsStream("localization/fm_script_step_ids.properties"));
		} catch (IOException e) {
			throw new RuntimeException("Could not load fm_script_step_ids.properties", e);
		}
		// The root group collects the top-level scripts and groups, or the holder script in step
		// mode. toXml strips its tag from the output.
		groupStack.add(new Group());

		// Compared by identity with the two Japanese locale constants. When one matches, comment
		// lines wrap at 40 characters with a hard maximum of 45.
		if (locale == Locale.JAPAN || locale == Locale.JAPANESE) {
			wrapLength = 40;
			strictMaxLength = wrapLength + 5;
		}
	}

	private int getMajorVersion() {
		return majorVersion;
	}

	/** Returns a FM calculation literal of the given String. Escapes quote characters with a backslash */
	public String calcLiteral(final String literalString) {
		// Example: He said "hi" becomes "He said \"hi\"". Backslashes and double quotes are escaped.
		return '"' + literalString.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	/**
	 * @throws IllegalStateException if switching from one mode to another
	 */
	private void setStepMode(boolean yn) {
		// The first call records the mode. A later call with the same value changes nothing, and
		// one with the other value throws.
		if (stepMode != null && !(Boolean.valueOf(yn).equals(stepMode))) {
			throw new IllegalStateException("Cannot switch from stepMode " + stepMode + " to " + yn);
		}
		stepMode = yn;
	}

	public Group groupBegin(String name) {
		// Groups are only allowed in the script/group mode, so this throws if a step was added
		// directly first.
		setStepMode(false);
		Group group = factory.createGroup(name);
		// The new group is attached to its parent's children before being pushed, so later groups
		// and scripts nest inside it until groupEnd().
		groupStack.peek().getGroupOrLayoutOrScript().add(group);
		groupStack.add(group);
		return group;
	}

	public void groupEnd() throws ScriptTooLargeException {
		// A size of one means only the root group is left, so there is nothing to close.
		if (groupStack.size() < 2) {
			throw new IllegalStateException("You must call groupBegin() first");
		}

		groupStack.pop();
	}

	public Script scriptBegin(String name, boolean includeInMenu) {
		setStepMode(false);
		// The script is not pushed anywhere. It stays the last child of the current group, which
		// is how getCurrentScript() and add() find it. This means scriptBegin must come after any
		// groupBegin or groupEnd and before steps are added, because the current-script lookup
		// casts that last child to Script.
		Script script = factory.createScript(name);
		script.setStepList(factory.createStepList());
		script.setIncludeInMenu(factory.trueFalseStringFor(includeInMenu));
		// Scripts built here are always marked as not running with full access.
		script.setRunFullAccess(factory.trueFalseStringFor(false));
		groupStack.peek().getGroupOrLayoutOrScript().add(script);
		return script;
	}

	private Step createStep(String name) {
		return factory.createStep(stepIdFor(name));
	}

	/** Returns the script step id corresponding to the given script step name */
	private int stepIdFor(String stepName) {
		// Names must match the keys in the properties file exactly; an unknown name throws
		// IllegalArgumentException, and a non-numeric value would throw NumberFormatException.
		String id = stepIdsByName.getProperty(stepName);
		if (id == null) {
			throw new IllegalArgumentException("Unable to determine script step id for '" + stepName + "'.");
		}
		return Integer.parseInt(id);
	}

	private String cleanup(String word) {
		return ObjectFactory.cleanupBundleKey(word);
	}

	private Step add(Step step) {
		// The first step added with no group or script switches to step mode and creates a "Dummy"
		// holder script. toXml writes only its steps, never the script itself.
		if (stepMode == null) {
			setStepMode(true);
			Script dummy = factory.createScript("Dummy");
			dummy.setStepList(factory.createStepList());
			groupStack.peek().getGroupOrLayoutOrScript().add(dummy);
		}
		Script script = getCurrentScript();
		List<Step> steps = script.getStepList().getStep();
		// The warning is logged once, when the list already holds 32769 steps. validate() later
		// rejects any script with more than 32767 steps.
		if (steps.size() == 32769) {
			log.log(Level.WARNING, "Too many script steps in " + script.getName() + " script, will throw exception on validate()");
		}
		steps.add(step);

		// The flag is read at add time, so toggling setEnableNewSteps between calls disables only
		// the steps added while it was false.
		if (!enableNewSteps) {
			step.setEnable("False");
		}

		// The step is stored in the list and also returned, so callers (and setFieldByName,
		// saveCopy, truncateTable) can keep changing it after adding.
		return step;
	}

	Script getCurrentScript() {
		// The last child of the innermost open group is cast to Script, so this throws if that
		// child is a Group.
		return (Script) CollectionUtils.last(groupStack.peek().getGroupOrLayoutOrScript());
	}

	public String toXml() throws ScriptTooLargeException {
		try {
			// validate() only reads state, so toXml can be called any number of times and steps
			// can still be added between calls.
			validate();

			// A new JAXB context is built for the model package on every call.
			JAXBContext context = JAXBContext.newInstance("com.nortetix.ddr.model.database", ObjectFactory.class.getClassLoader());
			Marshaller marshaller = context.createMarshaller();
			// Fragment mode suppresses the XML declaration, so each marshalled piece can be
			// concatenated inside the fmxmlsnippet wrapper.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

			// Path lists are written unescaped, with carriage returns written as '&#13;'
			final boolean[] inUniversalPathList = {false};
			// The property name is specific to the GlassFish JAXB implementation. Inside a
			// UniversalPathList, text is written without XML escaping except for carriage returns,
			// which become &#13;. If registration fails, only a warning is logged and path lists
			// fall back to normal escaping.
			try {
				marshaller.setProperty("org.glassfish.jaxb.characterEscapeHandler", new CharacterEscapeHandler() {
					@Override public void escape(final char[] chars, final int start, final int length, final boolean isAttribute, final Writer escapeWriter) throws IOException {
						if (inUniversalPathList[0]) {
							String pathList = new String(chars, start, length);
							pathList = pathList
									.replace("\r", "&#13;");
							escapeWriter.write(pathList);
						} else {
							MinimumEscapeHandler.theInstance.escape(chars, start, length, isAttribute, escapeWriter);
						}
					}
				});
			} catch (Throwable e) {
				log.log(Level.WARNING, "Cannot register character escape handler, path lists may render with incorrect delimiters", e);
			}

			// The listener sets the flag just before a UniversalPathList is marshalled and clears
			// it right after, so only its text takes the raw-path branch of the escape handler.
			marshaller.setListener(new Marshaller.Listener() {
				@Override public void beforeMarshal(final Object source) {
					if (source instanceof UniversalPathList) {
						inUniversalPathList[0] = true;
					}
				}

				@Override public void afterMarshal(final Object source) {
					if (source instanceof UniversalPathList) {
						inUniversalPathList[0] = false;
					}
				}
			});

			Writer writer = new StringWriter(4096);
			// Checked after the marshaller setup, so an empty builder still fails with an
			// IllegalStateException before anything is written.
			if (stepMode == null) {throw new IllegalStateException("Nothing has been added");}
			if (stepMode) {
				writer.write("<fmxmlsnippet type=\"FMObjectList\">");
				for (Step eachStep : getCurrentScript().getStepList().getStep()) {
					// Only steps that carry button captions, and only for version 12 and later,
					// are marshalled to a separate string so the caption tags can be rewritten.
					// All other steps stream straight into the writer.
					if (eachStep.getButtonCaptions() != null && majorVersion >= 12) {
						StringWriter stringWriter = new StringWriter(1234);
						marshaller.marshal(eachStep, stringWriter);
						String s = stringWriter.toString();
						s = _fixVariousVersionSpecificThings(s);
						writer.write(s);
					} else {
						marshaller.marshal(eachStep, writer);
					}
				}
				writer.write("</fmxmlsnippet>");
				// Closing a StringWriter has no effect on its contents, so toString() still
				// returns the text.
				writer.close();
				return writer.toString();
			} else {
				// In group mode the stack holds only the root after validate(), so the whole tree
				// is marshalled in one call.
				marshaller.marshal(groupStack.peek(), writer);
				String s = writer.toString();
				s = _fixVariousVersionSpecificThings(s);
				// remove the StepList tags
				s = s.replaceAll("</?StepList/?>", "");
				// strip the root <Group> tag surrounding the document
				if (s.startsWith("<Group>")) {
					// Example: "<Group><Script …/></Group>" becomes "<Script …/>". The cut is
					// computed from the untrimmed length, so the text must end exactly with
					// "</Group>".
					s = s.trim().substring("<Group>".length(), s.length() - "</Group>".length());
				}

				return "<fmxmlsnippet type=\"FMObjectList\">" + s + "</fmxmlsnippet>";
			}

		} catch (JAXBException e) {
			// JAXB and I/O failures are rethrown unchecked. ScriptTooLargeException from
			// validate() passes through unchanged.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** For version 12 and later, drops CommitState attributes and rewrites button captions into the Buttons format */
	private String _fixVariousVersionSpecificThings(final String s) {
		String result = s;

		// Example: <ButtonCaptions><ButtonCaption>"OK"</ButtonCaption></ButtonCaptions> becomes
		// <Buttons><Button CommitState="True"><Calculation>"OK"</Calculation></Button></Buttons>.
		// The order matters: CommitState attributes are removed before new ones are added, and the
		// plural tag is renamed before the singular replace, which would otherwise also match
		// "<ButtonCaptions".
		if (majorVersion >= 12) {
			result = result.replaceAll(" CommitState=\"(True|False)\"", "");
			result = result.replaceAll("<(/?)ButtonCaptions", "<$1Buttons");
			result = result.replace("<ButtonCaption", "<Button CommitState=\"True\"><Calculation");
			result = result.replace("</ButtonCaption>", "</Calculation></Button>");
		}

		return result;
	}

	private void validate() throws IllegalStateException, ScriptTooLargeException {

		// Only the root may remain on the stack; every groupBegin needs its groupEnd before
		// output.
		if (groupStack.size() != 1) {
			throw new IllegalStateException((groupStack.size() - 1) + "Unclosed group(s)");
		}
		if (!blockTypeStack.isEmpty()) {
			throw new IllegalStateException("Unclosed blocks: " + blockTypeStack);
		}

		// Only step counts are checked here. Block balance is already covered by the stack test
		// above.
		_validateRecursive(groupStack.get(0));
	}

	private void _validateRecursive(final Group group) {
		// Walks nested groups depth first. Children that are neither Group nor Script, such as
		// layouts, are skipped.
		for (Object eachChild : group.getGroupOrLayoutOrScript()) {
			if (eachChild instanceof Group) {
				_validateRecursive((Group) eachChild);
			} else if (eachChild instanceof Script) {
				final Script script = (Script) eachChild;
				if (script.getStepList().getStep().size() > 32767) {
					throw new ScriptTooLargeException(script.getStepList().getStep().size());
				}
			}
		}
	}

	/**
	 * Block stack depth recorded by enterSection(); -1 until the first call. A second
	 * enterSection() overwrites it, so sections do not nest.
	 */
	private int blockStartSize = -1;

	protected void enterSection() {
		// Saves the current depth so exitSection() can require every If/Loop opened in between to
		// be closed.
		blockStartSize = blockTypeStack.size();
		sectionStart = new RuntimeException("enterSection");
	}

	protected void exitSection() {
		if (blockStartSize == -1) {
			throw new IllegalStateException("Call enterSection() before exitSection()");
		}
		// Example: with two blocks open at enterSection and three at exitSection, the message
		// lists the one unclosed step and its cause points to enterSection.
		if (!(blockTypeStack.size() == blockStartSize)) {
			throw new IllegalArgumentException("Unclosed blocks in this section: " + blockTypeStack.subList(blockStartSize, blockTypeStack.size()), sectionStart);
		}
	}

	public Step comment(@NotNull String text) {
		// The text is stored as given; no wrapping or length check is applied here.
		Step step = createStep("Comment");
		step.setText(factory.createText(text));
		return add(step);
	}

	public void commentMultiline(@NotNull String text) {
		// Each wrapped line becomes its own Comment step, indented by four spaces, and the block
		// ends with one empty comment as a separator.
		WordWrapFormatter formatter = new WordWrapFormatter();
		formatter.setBreakTemplate("\n");
		formatter.setHtmlAware(false);
		formatter.setIndentTemplate(indentTemplate);
		formatter.setWrapLength(wrapLength);
		formatter.setStrictMaxLength(strictMaxLength);
		formatter.setStripMultipleLineBreaks(false);

		final String wrappedText = formatter.format(text);
		// String.split drops trailing empty strings, so blank lines at the end of the wrapped text
		// add no comments beyond the closing empty one.
		final String[] lines = wrappedText.split("\n");
		for (String line : lines) {
			// Blank lines inside the text are kept as empty comments because multiple line breaks
			// are not stripped.
			if (line.isEmpty()) {
				comment("");
			} else {
				comment("    " + line);
			}
		}
		comment("");
	}

	/**
	 * Comment a long text formatted in a fancy way, with wrapping and borders and text formatting.
	 */
	public void commentMultilineFancyBlock(@NotNull String text) {
		WordWrapFormatter formatter = new WordWrapFormatter();
		formatter.setBreakTemplate("\n");
		formatter.setHtmlAware(false);
		formatter.setIndentTemplate(indentTemplate);
		formatter.setWrapLength(wrapLength);
		formatter.setStrictMaxLength(strictMaxLength);
		formatter.setStripMultipleLineBreaks(false);

		// Width of the framed area: 72 + 16 = 88 by default, or 56 for Japanese locales.
		int contentWidth = formatter.getWrapLength() + 16;

		final String wrappedText = formatter.format(text);
		final String[] lines = wrappedText.split("\n");

		// With width 88 the border is "#" plus 44 " #" pairs, 89 characters. The padding line is
		// 88 spaces plus "#", also 89, so the right edges line up.
		final String borderLine = ("#" + StringUtils.repeat(" #", contentWidth / 2));
		final String paddingLine = (StringUtils.repeat(" ", contentWidth) + "#");
		comment(borderLine);
		comment(paddingLine);

		// left margin, counted within contentWidth
		String leftMargin = "    ";
		// Set by a line starting with "-" and cleared by a blank line. While it is set,
		// continuation lines are indented two extra spaces.
		boolean listItem = false;
		for (String line : lines) {
			// An empty wrapped line becomes a padding line and ends any list item.
			if (line.isEmpty()) {
				comment(paddingLine);
				listItem = false;
			} else if (line.matches("---*") || line.matches("###*") || line.matches("===*")) {
				// plain horizontal rule
				String character = line.trim().substring(0, 1);
				// Example at width 88: first character, 43 " c" pairs, then " #", giving 89
				// characters to match the border.
				String horizontalRule = (character + StringUtils.repeat(" " + character, contentWidth / 2 - 1) + " #");
				comment(horizontalRule);
			} else {

				if (listItem && !line.startsWith("-")) {
					// indent continuation lines of list items
					line = "  " + line;
				} else if (line.startsWith("-")) {
					listItem = true;
				}
				// Padding fills up to the width so the closing "#" lands at column 89. Example:
				// "Hello" gives 4 + 5 + 79 spaces + "#". The two-space continuation indent is
				// added before this, so it uses up padding.
				comment(leftMargin + line + StringUtils.repeat(" ", contentWidth - line.length() - leftMargin.length()) + "#");
			}
		}

		comment(paddingLine);
		comment(borderLine);
		comment("");
	}

	public Step unsortRecords() {
		Step step = createStep("Unsort Records");
		return add(step);
	}

	public Step enterFindMode(boolean pause) {
		Step step = createStep("Enter Find Mode");
		step.setPause(factory.createPause(pause));
		// Restore is always written as false.
		step.setRestore(factory.createRestore(false));
		return add(step);
	}

	public Step enterBrowseMode(boolean pause) {
		Step step = createStep("Enter Browse Mode");
		step.setPause(factory.createPause(pause));
		step.setRestore(factory.createRestore(false));
		return add(step);
	}

	public Step openRecordRequest() {
		return add(createStep("Open Record/Request"));
	}

	public Step freezeWindow() {
		return add(createStep("Freeze Window"));
	}

	public Step goToLayout(String layoutName) {
		// Passes id 0 when no layout id is known.
		return goToLayout(layoutName, 0);
	}

	public Step gotoLayoutOriginal() {
		// Uses the "original layout" destination, so no Layout element is set.
		final Step step = createStep("Go to Layout");

		step.setLayoutDestination(factory.createLayoutDestination());
		step.getLayoutDestination().setValue("OriginalLayout");

		return add(step);
	}

	public Step goToLayout(String layoutName, @Nullable Integer layoutId) {
		Step step = createStep("Go to Layout");
		step.setLayoutDestination(factory.createLayoutDestination());
		step.setLayout(factory.createLayout(layoutId, layoutName));
		return add(step);
	}

	public Step goToLayoutNameByCalculation(String calculation) {
		Step step = createStep("Go to Layout");
		step.setLayoutDestination(factory.createLayoutDestination());
		step.getLayoutDestination().setValue("LayoutNameByCalc");
		// An empty Layout only carries the calculation that yields the layout name at run time.
		step.setLayout(new Layout());
		step.getLayout().setCalculation(createCalculation(calculation));
		return add(step);
	}

	private Calculation createCalculation(@Nullable String calculation) {
		return factory.createCalculation(calculation);
	}

	public Step setErrorCapture(boolean onOrOff) {
		Step step = createStep("Set Error Capture");
		step.setSet(factory.createSet(onOrOff));
		return add(step);
	}

	public Step allowUserAbort(boolean onOrOff) {
		Step step = createStep("Allow User Abort");
		step.setSet(factory.createSet(onOrOff));
		return add(step);
	}

	/**
	 * Only sets repetition 1
	 */
	public Step setField(@NotNull String table, @NotNull String field, @NotNull String calcValue) {
		return setField(table, field, 1, calcValue);
	}

	public Step setField(final String table, final String field, final Integer repetitionToSet, final String calcValue) {
		Step step = createStep("Set Field");
		step.setField(factory.createField(table, field));
		// The repetition may be null here; the one-argument form always passes 1.
		step.getField().setRepetition(repetitionToSet);
		step.setCalculation(createCalculation(calcValue));
		return add(step);
	}

	public Step setFieldByName(final String fieldName, final String value) {
		// The step is added first and filled in afterwards; this works because add() keeps and
		// returns the same object.
		final Step step = add(createStep("Set Field By Name"));
		final Result result = factory.createResult();
		result.setCalculation(factory.createCalculation(value));
		step.setResult(result);
		final TargetName targetName = factory.createTargetName();
		targetName.setCalculation(factory.createCalculation(fieldName));
		step.setTargetName(targetName);
		return step;
	}

	public Step setVariable(String variableName, String valueOrFormula) {
		// The repetition is passed as the calculation text "1".
		return setVariable(variableName, "1", valueOrFormula);
	}

	public Step setVariable(String variableName, String repetitionToSet, String valueOrFormula) {
		// Any name starting with "$" is accepted, so "$$" global variables pass too.
		if (!variableName.startsWith("$")) {throw new IllegalArgumentException("Variable names must start with $");}
		Step step = createStep("Set Variable");
		step.setName(factory.createName(variableName));
		step.setRepetition(factory.createRepetition(repetitionToSet));
		step.setValue(factory.createValue(valueOrFormula));
		return add(step);
	}

	public static enum WebViewerAction {
		Reset, Reload, GoForward, GoBack, GoToURL
	}

	public Step setWebViewer(String objectNameCalculation, WebViewerAction action, @Nullable String urlCalculation) {
		// The == and != comparisons bind tighter than ^, so this throws when exactly one side
		// holds. Example: Reload with a URL (false ^ true) throws, and GoToURL with null (true ^
		// false) throws.
		if (action == WebViewerAction.GoToURL ^ urlCalculation != null) {throw new IllegalArgumentException("Go to URL must specify a urlCalculation. All other actions must have a null urlCalculation");}
		Step step = createStep("Set Web Viewer");
		step.setAction(factory.createAction(action.name()));
		step.setObjectName(factory.createObjectName(objectNameCalculation));
		step.setURL(factory.createURL(urlCalculation));
		// The URL element is always marked custom, whichever action is chosen.
		step.getURL().setCustom("True");
		return add(step);
	}

	public Step performFind() {
		// Called with no arguments, Java picks this overload over the varargs one, so no Restore
		// or Query element is written.
		return add(createStep("Perform Find"));
	}

	public Step performFind(RequestRow... requests) {
		Step step = createStep("Perform Find");
		step.setRestore(factory.createRestore(true));
		step.setQuery(factory.createQuery());
		// Requests are kept in the order given inside a single Query.
		for (RequestRow request : requests) {
			step.getQuery().getContent().add(request);
		}
		return add(step);
	}

	public Step constrainFoundSet() {
		return add(createStep("Constrain Found Set"));
	}

	public Step sortRecords(boolean performWithoutDialog, Sort... sorts) {
		Step step = createStep("Sort Records");
		step.setNoInteract(factory.createNoInteract(performWithoutDialog));
		// With no sort fields the step restores nothing and has no sort list, so FileMaker uses
		// its own dialog settings.
		if (sorts.length == 0) {
			step.setRestore(factory.createRestore(false));
		} else {
			step.setRestore(factory.createRestore(true));
			step.setSortList(factory.createSortList(sorts));
		}
		return add(step);
	}

	public Step showAllRecords() {
		return add(createStep("Show All Records"));
	}

	public Step showOmittedRecords() {
		// The step name used is "Show Omitted Only".
		return add(createStep("Show Omitted Only"));
	}

	public Step omitRecord() {
		return add(createStep("Omit Record"));
	}

	public Step omitMultipleRecords(String countCalculation, boolean performWithoutDialog) {
		Step step = createStep("Omit Multiple Records");
		step.setNoInteract(factory.createNoInteract(performWithoutDialog));
		step.setCalculation(createCalculation(countCalculation));
		return add(step);
	}


	public Step ifBegin(String condition /*must be calculation*/) {
		Step step = createStep("If");
		// The same step object is pushed and added, so later checks compare its id with the If id.
		blockTypeStack.add(step);
		step.setCalculation(createCalculation(condition));
		return add(step);
	}

	public Step elseIf(String condition) {
		// Peeking an empty stack throws EmptyStackException, so Else If outside any block fails
		// there.
		Step peek = blockTypeStack.peek();

		Integer lastBlockId = peek.getId();

		// The innermost open block must be an If; an Else If directly inside a Loop is rejected.
		if (!lastBlockId.equals(stepIdFor("If"))) {
			throw new IllegalArgumentException("ElseIf statement not in If block: " + "(last block element is "  + stepNameFor(peek.getId()) + ")");
		}

		Step step = createStep("Else If");
		step.setCalculation(createCalculation(condition));
		return add(step);
	}

	private String stepNameFor(Integer stepId) {
		// Reverse lookup by linear scan; if two names share an id, the first one in the Properties
		// iteration order wins.
		for (Map.Entry<Object, Object> entry : stepIdsByName.entrySet()) {
			if (entry.getValue().equals(stepId.toString())) {
				return entry.getKey().toString();
			}
		}
		throw new IllegalArgumentException("Unknown stepId " + stepId);
	}

	public Step else_() {
		// Unlike elseIf(), no check is made that an If block is open.
		return add(createStep("Else"));
	}

	public Step endIf() {
		// The check runs before the End If step is created, so a mismatch throws without adding a
		// step.
		validateClosingBlock("If");

		return add(createStep("End If"));
	}

	private void validateClosingBlock(String expectedTypeNotLocalized) {
		int expectedId = stepIdFor(expectedTypeNotLocalized);
		if (blockTypeStack.isEmpty()) {
			throw new IllegalArgumentException("Closing " + expectedTypeNotLocalized + " without balanced opening " + expectedTypeNotLocalized);
		} else {
			// The innermost open step is popped first and then compared with the expected kind.
			Step closedBlockType = blockTypeStack.pop();
			if (!closedBlockType.getId().equals(expectedId)) {
				StringBuilder sb = new StringBuilder();
				for (Step step : blockTypeStack) {
					if (sb.length() != 0) {sb.append("\n");}
					// For the message, remaining Loop steps are shown as "Loop" and every other
					// step as If with its condition text.
					sb.append(step.getId().equals(stepIdFor("Loop")) ? "Loop" : "If(" + step.getCalculation().getContent() + ")");
				}
				throw new IllegalStateException("Closing " + expectedTypeNotLocalized + " block before closing " + stepNameFor(closedBlockType.getId()) + " (remaining block type stack: \n" + sb.toString() + ")");
			}
		}
	}

	public Step goToPortalRow(@NotNull String whichRecord) {
		// Exit-after-last defaults to true only for "Next", in any letter case, and to false for
		// every other location.
		return goToPortalRow(whichRecord, "Next".equalsIgnoreCase(whichRecord));
	}

	public Step goToPortalRow(@NotNull String whichRecord, boolean exitAfterLast) {
		Step step = createStep("Go to Portal Row");
		step.setNoInteract(factory.createNoInteract(false));
		// Select All is always true and the dialog is never skipped for this overload.
		step.setSelectAll(factory.createSelectAll(true));
		step.setExit(factory.createExit(exitAfterLast));
		step.setRowPageLocation(factory.createRowPageLocation(whichRecord));
		return add(step);
	}

	public Step goToRecordRequestPage(@NotNull String whichRecord, boolean exitAfterLast) {
		Step step = createStep("Go to Record/Request/Page");
		step.setRowPageLocation(factory.createRowPageLocation(whichRecord));
		step.setNoInteract(factory.createNoInteract(false));
		step.setExit(factory.createExit(exitAfterLast));
		return add(step);
	}

	public Step goToRecordRequestPageByCalculation(@NotNull String calculation, boolean performWithoutDialog) {
		Step step = createStep("Go to Record/Request/Page");
		// Uses the by-calculation location, with the target record number carried in the
		// calculation.
		step.setRowPageLocation(factory.createRowPageLocation("ByCalculation"));
		step.setNoInteract(factory.createNoInteract(performWithoutDialog));
		step.setCalculation(createCalculation(calculation));
		return add(step);
	}

	public Step exportFieldContents(@NotNull String table, @NotNull String field, String exportPathList, boolean autoOpen, boolean createEmail) {
		Step step = createStep("Export Field Contents");
		step.setAutoOpen(factory.createAutoOpen(autoOpen));
		step.setCreateEmail(factory.createCreateEmail(createEmail));
		step.setUniversalPathList(factory.createUniversalPathList(exportPathList));
		step.setField(factory.createField(table, field));
		return add(step);
	}


	public Step exportRecords(boolean performWithoutDialog, @NotNull ExportDataType dataType, @Nullable String exportPath, @Nullable Collection<Field> exportFields, @Nullable Collection<Field> groupByFields) {
		return exportRecords(performWithoutDialog, dataType, exportPath, exportFields, groupByFields, false);
	}

	public Step exportRecords(boolean performWithoutDialog, @NotNull ExportDataType dataType, @Nullable String exportPath, @Nullable Collection<Field> exportFields, @Nullable Collection<Field> groupByFields, boolean firstRowIsData) {
		Step step = createStep("Export Records");

		// Automatic opening and email creation are always off for exports built here.
		boolean autoOpen = false;
		boolean createEmail = false;

		step.setNoInteract(factory.createNoInteract(performWithoutDialog));

		step.setAutoOpen(factory.createAutoOpen(autoOpen));
		step.setCreateEmail(factory.createCreateEmail(createEmail));

		Profile profile = factory.createProfile();
		// Header handling is written as the strings "True"/"False" from firstRowIsData.
		profile.setFirstRowIsData(firstRowIsData ? "True" : "False");
		profile.setDataType(dataType.toString());
		step.setProfile(profile);

		// The path list is only set when StringUtils.isEmpty reports exportPath as non-empty;
		// otherwise the step has no file path.
		if (!StringUtils.isEmpty(exportPath)) {
			step.setUniversalPathList(factory.createUniversalPathList(exportPath));
		}

		step.setExportOptions(factory.createExportOptions());
		// The character set is always Unicode.
		step.getExportOptions().setCharacterSet("Unicode");

		// A non-null but empty collection still sets Restore to true with an empty entry list.
		if (exportFields != null) {
			step.setRestore(factory.createRestore(true));

			step.setExportEntries(factory.createExportEntries());
			for (Field eachExportField : exportFields) {
				step.getExportEntries().getExportEntry().add(factory.createExportEntry(eachExportField));
			}
		}

		if (groupByFields != null && !groupByFields.isEmpty()) {
			// Group-by fields are only accepted together with at least one export field.
			if (exportFields == null || exportFields.isEmpty()) {throw new IllegalArgumentException("You must specify at least one one exportField if groupByFields are specified");}
			step.setSummaryFields(factory.createSummaryFields());
			step.getSummaryFields().getField().addAll(groupByFields);
		}
		return add(step);
	}

	/**
	 * Subclasses supply generate() with the loop body; loopBlock() wraps it between Loop and End
	 * Loop.
	 */
	abstract public static class Loop implements BlockLevel {
	}

	public Step loop() {
		final Step loop = createStep("Loop");
		blockTypeStack.add(loop);
		return add(loop);
	}

	public Step exitLoopIf(String condition) {
		Step step = createStep("Exit Loop If");
		step.setCalculation(createCalculation(condition));
		return add(step);
	}

	public Step endLoop() {
		validateClosingBlock("Loop");
		return add(createStep("End Loop"));
	}

	public Step openURL(String urlCalculation, boolean performWithoutDialog) {
		Step step = createStep("Open URL");
		step.setCalculation(createCalculation(urlCalculation));
		step.setNoInteract(factory.createNoInteract(performWithoutDialog));
		// Don't Encode URL is always set, so the URL calculation result is used as is.
		step.setDontEncodeURL(FMStateString.TRUE);
		return add(step);
	}

	public Step insertFromURL(@NotNull String table, @NotNull String field, @NotNull String urlCalculation, boolean selectEntireContents, boolean performWithoutDialog) {
		Step step = createStep("Insert from URL");
		step.setField(factory.createField(table, field));
		step.setCalculation(createCalculation(urlCalculation));
		step.setSelectAll(factory.createSelectAll(selectEntireContents));
		step.setNoInteract(factory.createNoInteract(performWithoutDialog));
		return add(step);
	}

	public Step insertFromURLIntoVar(@NotNull String var, @NotNull String urlCalculation, boolean selectEntireContents, boolean performWithoutDialog) {
		Step step = createStep("Insert from URL");
		// A field with no table or name, carrying only the variable, makes the step store its
		// result in that variable.
		Field field = factory.createField(null, null);
		field.setVariableString(var);
		step.setField(field);
		step.setCalculation(createCalculation(urlCalculation));
		step.setSelectAll(factory.createSelectAll(selectEntireContents));
		step.setNoInteract(factory.createNoInteract(performWithoutDialog));
		return add(step);
	}

	public Step performJavascriptinWebViewer(String webViewerName, String scriptName, String[] parameters) {
		Step step = createStep("Perform JavaScript in Web Viewer");
		step.setObjectName(factory.createObjectName(webViewerName));
		step.setFunctionName(factory.createFunctionName(scriptName));
		step.setParameters(factory.createParameters(parameters));
		return add(step);
	}

	public Step executeFileMakerDataAPI(String variableName, String request) {
		final Step step = createStep("Execute FileMaker Data API");
		// Select All is always set, and the result goes to the given variable through the same
		// field-holder pattern.
		step.setSelectAll(factory.createSelectAll(true));
		step.setCalculation(factory.createCalculation(request));
		Field field = factory.createField(null, null);
		field.setVariableString(variableName);
		step.setField(field);
		return add(step);
	}


	public Step pause(String duration) {
		Step step = createStep("Pause/Resume Script");
		step.setPauseTime(factory.createPauseTime());
		// A null duration pauses indefinitely without any calculation; otherwise the text becomes
		// the duration calculation.
		if (duration == null) {
			step.getPauseTime().setValue("Indefinitely");
		} else {
			step.getPauseTime().setValue("ForDuration");
			step.setCalculation(createCalculation(duration));
		}
		return add(step);
	}

	/** Generates the script steps of a block */
	@FunctionalInterface
	private interface BlockLevel {
		/**
		 * Implementations add their steps through the builder passed in; ifBlock() and loopBlock()
		 * call this between the opening and closing steps.
		 */
		void generate(ScriptBuilder scriptBuilder);
	}


	public static abstract class If implements BlockLevel {
		/**
		 * Read directly by ifBlock() to create the opening If step.
		 */
		private final String condition;

		public If(String condition) {
			this.condition = condition;
		}
	}

	public static abstract class Else implements BlockLevel {
		/**
		 * Adds the Else step and then the block's own steps, so the branch body follows its
		 * header.
		 */
		protected void appendTo(ScriptBuilder scriptBuilder) {
			scriptBuilder.else_();
			generate(scriptBuilder);
		}
	}

	public static abstract class ElseIf extends Else {
		private final String condition;

		public ElseIf(String condition) {
			this.condition = condition;
		}

		/**
		 * Writes Else If with the stored condition, which elseIf() checks against the innermost
		 * open If.
		 */
		@Override protected void appendTo(ScriptBuilder scriptBuilder) {
			scriptBuilder.elseIf(condition);
			generate(scriptBuilder);
		}
	}

	/**
	 * Generates an If block followed by optional ElseIf blocks and at most one final Else block, then the End If.
	 */
	public void ifBlock(If block, Else... elseBlocks) {
		ifBegin(block.condition);
		block.generate(this);
		boolean didFindElse = false;
		// Example: (ElseIf, Else) passes, while (Else, ElseIf) throws on the second element after
		// the Else steps were already added.
		for (int i = 0; i < elseBlocks.length; i++) {
			Else eachElse = elseBlocks[i];

			if (didFindElse) {
				throw new IllegalArgumentException("Only the last elseBlock can be a non-ElseIf");
			}

			if (!(eachElse instanceof ElseIf)) {
				didFindElse = true;
			}
			eachElse.appendTo(this);
		}
		// Because ifBegin pushes and endIf pops the same If, steps added by the block bodies must
		// leave the block stack balanced.
		endIf();
	}

	/** When false, steps added afterwards are disabled */
	public void setEnableNewSteps(boolean enableNewSteps) {
		this.enableNewSteps = enableNewSteps;
	}

	public Step showCustomDialog(@Nullable String titleCalculation, String textCalculation,
								 String buttonCalc1, @Nullable String buttonCalc2, @Nullable String buttonCalc3) {
		// Null button calculations in the list are skipped by the general overload, and no input
		// fields are passed.
		return showCustomDialog(titleCalculation, textCalculation, Arrays.asList(buttonCalc1, buttonCalc2, buttonCalc3), Collections.<InputField>emptyList());
	}

	/**
	 * Adds a Show Custom Dialog step.
	 *
	 * @param titleCalc    the title calculation
	 * @param messageCalc  the message calculation
	 * @param buttons      1-3 button labels (the first one is the default); null entries are skipped
	 * @param inputFields  at most 3 input fields to be shown in this dialog
	 * @return a build Step
	 */
	public Step showCustomDialog(@Nullable String titleCalc, String messageCalc, @NotNull Iterable<String> buttons, @Nullable Iterable<InputField> inputFields) {

		// All checks below throw before add(), so a rejected dialog adds no step.
		Step step = createStep("Show Custom Dialog");
		step.setTitle(factory.createTitle());
		step.getTitle().setCalculation(createCalculation(titleCalc));
		step.setMessage(factory.createMessage(messageCalc));

		step.setButtonCaptions(factory.createButtonCaptions());
		// Null captions are skipped, so only the non-null ones count toward the limit of one to
		// three.
		for (String eachButton : buttons) {
			if (eachButton != null) {
				// Before version 12 quotes are stripped from captions. Version 12 and later keep them
				// because captions are written as calculations, so a bare OK or Cancel is taken as
				// unquoted and rejected.
				if (getMajorVersion() < 12) {
					eachButton = eachButton.replace("\"", "");
				} else {
					/* quotes are kept, so a bare OK or Cancel is most likely missing its quotes */
					if (eachButton.equalsIgnoreCase("OK") || eachButton.equalsIgnoreCase("cancel")) {throw new IllegalArgumentException("Looks like you forgot to quote your button caption of " + eachButton);}
				}
				step.getButtonCaptions().getButtonCaption().add(eachButton);
			}
		}
		// The first caption is the default button, so at least one non-null caption is required.
		if (step.getButtonCaptions().getButtonCaption().size() == 0) {
			throw new IllegalStateException("Missing default button");
		}
		if (step.getButtonCaptions().getButtonCaption().size() > 3) {
			throw new IllegalStateException("Too many buttons: " + step.getButtonCaptions().getButtonCaption());
		}

		// All input fields are added before the count is checked, so four or more throw after
		// filling the list but before the step is added.
		if (inputFields != null && inputFields.iterator().hasNext()) {
			step.setInputFields(factory.createInputFields());
			for (InputField eachField : inputFields) {
				step.getInputFields().getInputField().add(eachField);
			}
			if (step.getInputFields().getInputField().size() > 3) {
				throw new IllegalArgumentException("Too many input fields: " + step.getInputFields().getInputField());
			}
		}

		return add(step);
	}

	public Step haltScript() {
		return add(createStep("Halt Script"));
	}

	public Step exitScript(String resultCalculation) {
		Step step = createStep("Exit Script");
		step.setCalculation(createCalculation(resultCalculation));
		return add(step);
	}

	public Step refreshWindow() {
		return add(createStep("Refresh Window"));
	}

	public Step selectWindow() {
		return add(createStep("Select Window"));
	}

	public Step newRecordRequest() {
		return add(createStep("New Record/Request"));
	}

	public Step newWindow(String windowNameCalc, String heightCalc, String widthCalc, String distanceFromTopCalc, String distanceFromLeftCalc) {
		Step step = createStep("New Window");
		// The window name goes through createNameCalc rather than createName, unlike closeWindow.
		step.setName(factory.createNameCalc(windowNameCalc));

		step.setHeight(factory.createHeight(createCalculation(heightCalc)));
		step.setWidth(factory.createWidth(createCalculation(widthCalc)));
		step.setDistanceFromTop(factory.createDistanceFromTop(createCalculation(distanceFromTopCalc)));
		step.setDistanceFromLeft(factory.createDistanceFromLeft(createCalculation(distanceFromLeftCalc)));
		return add(step);
	}

	public Step adjustWindow(String windowState) {
		Step step = createStep("Adjust Window");
		step.setWindowState(factory.createWindowState(windowState));
		return add(step);
	}

	public Step showHideStatusArea(boolean lock, String action) {
		// The step written is Show/Hide Toolbars; lock and action are passed through to the
		// factory.
		Step step = createStep("Show/Hide Toolbars");
		step.setLock(factory.createLock(lock));
		step.setShowHide(factory.createShowHide(action));
		return add(step);
	}

	/** Same as showHideStatusArea */
	public Step showHideToolbars(boolean lock, String action) {
		return showHideStatusArea(lock, action);
	}

	/** Closes the current window */
	public Step closeWindowCurrent() {
		return closeWindow(null, true);
	}

	/** Close a window by name. Empty calculations generate the Close Current Window call. */
	public Step closeWindow(@Nullable String windowNameCalc, boolean limitToWindowsOfCurrentFile) {
		Step step = createStep("Close Window");
		// Null, "" and the literal "" all select the current window; anything else names a window
		// by calculation.
		if (isEmptyCalc(windowNameCalc)) {
			step.setWindow(factory.createWindowCurrent());
		} else {
			step.setWindow(factory.createWindowByName());
			step.setName(factory.createName(windowNameCalc));
		}
		return add(step);
	}

	public Step closeFile(@Nullable FileReference fileReference) {
		Step result = createStep("Close File");
		// A null reference is stored as is.
		result.setFileReference(fileReference);
		return add(result);
	}

	/** True for null, an empty String or the empty calculation literal <code>""</code> */
	protected boolean isEmptyCalc(final String calcString) {
		return (calcString == null || calcString.length() == 0 || calcString.equals("\"\""));
	}

	public Step deleteRecordRequest(boolean performWithoutDialog) {
		Step step = createStep("Delete Record/Request");
		step.setNoInteract(factory.createNoInteract(performWithoutDialog));
		return add(step);
	}

	public Step deleteAllRecords(boolean performWithoutDialog) {
		Step result = createStep("Delete All Records");
		result.setNoInteract(factory.createNoInteract(performWithoutDialog));
		return add(result);
	}

	public Step commitRecordsRequests(boolean skipDataEntryValidation, boolean performWithoutDialog) {
		Step step = createStep("Commit Records/Requests");
		// The Option element records skipDataEntryValidation.
		step.setOption(factory.createOption(skipDataEntryValidation));
		step.setNoInteract(factory.createNoInteract(performWithoutDialog));
		return add(step);
	}


	public Step revertRecordRequest(boolean performWithoutDialog) {
		Step step = createStep("Revert Record/Request");
		step.setNoInteract(factory.createNoInteract(performWithoutDialog));
		return add(step);
	}

	public Step saveCopy(SaveAsType type, String path) {
		// Added first and then configured; later changes reach the stored step because add() keeps
		// the same object. Auto-open and email are always off.
		Step step = add(createStep("Save a Copy as"));
		step.setUniversalPathList(factory.createUniversalPathList(path));
		step.setAutoOpen(factory.createAutoOpen(false));
		step.setCreateEmail(factory.createCreateEmail(false));

		step.setSaveAsType(type);
		return step;
	}

	public void moveResizeWindow(Object whichWindow, String height, String width, String distanceFromTop, String distanceFromLeft) {
		//stub
	}

	public void selectAll() {
		//stub
	}

	public void installOnTimer(String scriptName, String delay) {
		//stub
	}


	public void performQuickFind(final String q) {
		//stub
	}

	public void setSelection(final Object whichField, final String start, final String end) {
		//stub
	}

	public void truncateTable(@Nullable String table, final boolean withoutDialog) {
		final Step step = add(createStep("Truncate Table"));

		final BaseTable baseTable = factory.createBaseTable();
		// A null table writes the name "<Current Table>" instead of a real base table name.
		baseTable.setName(table == null ? "<Current Table>" : table);
		step.setBaseTable(baseTable);
		step.setNoInteract(factory.createNoInteract(withoutDialog));
	}

	public enum MappingType {
		/** matched */
		Match, /** imported */
		Import, /** ignored */
		DoNotImport
	}

	/** Field mapping for importRecords */
	public static final class TargetField {
		/** A target field imported or otherwise mapped in this script */
		public TargetField(final MappingType map, final String name) {
			this(map, name, null);
		}

		/**
		 * The id is optional; when null, importRecords writes no id for the field.
		 */
		public TargetField(@NotNull final MappingType map, @NotNull final String name, @Nullable final Integer id) {
			this.map = map;
			this.name = name;
			this.id = id;
		}

		/**
		 * Package-private fields, so importRecords reads id directly while name and map go through
		 * the getters.
		 */
		@NotNull final MappingType map;
		@NotNull final String name;

		public MappingType getMap() {
			return map;
		}

		public String getName() {
			return name;
		}

		@Nullable final Integer id;
	}

	public Step importRecords(boolean performWithoutDialog, @Nullable Profile profile, @Nullable ImportOptions importOptions, @Nullable final Object xsltInfo, @Nullable String tableName, @Nullable TargetField... targetFields) {
		// Both a null array and zero varargs count as no mapping, which also turns Restore off.
		final boolean hasTargetFields = !(targetFields == null || targetFields.length == 0);
		final Step step = createStep("Import Records");

		step.setNoInteract(factory.createNoInteract(performWithoutDialog));

		step.setRestore(factory.createRestore(hasTargetFields));

		// Default profile when none is given: an XML file without XSL, first row treated as data.
		// A profile passed in is used unchanged.
		if (profile == null) {
			profile = factory.createProfile();
			profile.setXSLType("NoXSL");
			profile.setXMLType("XMLFile");
			profile.setFirstRowIsData("True");
			profile.setDataType("XML");
		}
		step.setProfile(profile);


		// Default options when none are given: update on match, no added remaining records, no
		// auto-enter, no split repetitions.
		if (importOptions == null) {
			importOptions = factory.createImportOptions();
			importOptions.setAddRemainingRecords("False");
			importOptions.setAutoEnter("False");
			importOptions.setSplitRepetitions("False");
			importOptions.setMethod("UpdateOnMatch");
		}
		step.setImportOptions(importOptions);

		step.setTable(factory.createTable(tableName));

		if (hasTargetFields) {
			step.setTargetFields(factory.createTargetFields());
			for (final TargetField eachField : targetFields) {
				// Target fields carry only a name with no table. The mapping is written as the
				// enum constant name, for example "DoNotImport".
				final Field field = factory.createField(null, eachField.getName());
				field.setMap(eachField.getMap().name());
				if (eachField.id != null) {
					field.setId(eachField.id);
				}
				step.getTargetFields().getField().add(field);
			}
		}
		return add(step);
	}

	public Step setNextSerialNumber(String table, String field, String calcValue) {
		Step step = createStep("Set Next Serial Value");
		step.setField(factory.createField(table, field));
		step.setCalculation(createCalculation(calcValue));
		return add(step);
	}

	public Step sendEmailUsingClient(boolean performWithoutDialog, String subjectCalc, String messageCalc, To to, @Nullable Cc cc, @Nullable Bcc bcc, @Nullable String attachmentPath) {
		Step step = _createSendEmailStep(performWithoutDialog, subjectCalc, messageCalc, to, cc, bcc, attachmentPath);
		// The client variant turns SMTP sending off; the SMTP variant turns it on and adds the
		// server settings.
		step.setSendViaSMTP(factory.createSendViaSMTP(false));
		return add(step);
	}

	public Step sendEmailUsingSmtp(boolean performWithoutDialog, String subjectCalc, String messageCalc, To to, Cc cc, Bcc bcc, String attachmentPath, String smtpNameCalc, String smtpEmailCalc, String smtpReplyAddressCalc, String smtpServerCalc, String smtpPortCalc, String smtpUserNameCalc, String smtpPasswordCalc, SMTPEncryptionType encryptionType, SMTPAuthenticationType authenticationType) {
		Step step = _createSendEmailStep(performWithoutDialog, subjectCalc, messageCalc, to, cc, bcc, attachmentPath);
		step.setSMTPNameDescription(factory.createSMTPNameDescription(smtpNameCalc));
		step.setSMTPEmailAddress(factory.createSMTPEmailAddress(smtpEmailCalc));
		step.setSMTPReplyAddress(factory.createSMTPReplyAddress(smtpReplyAddressCalc));
		step.setSMTPServer(factory.createSMTPServer(smtpServerCalc));
		step.setSMTPPort(factory.createSMTPPort(smtpPortCalc));
		step.setSMTPUserName(factory.createSMTPUserName(smtpUserNameCalc));
		step.setSMTPPassword(factory.createSMTPPassword(smtpPasswordCalc));
		// A null encryption or authentication type is replaced by the factory's None value.
		step.setSMTPEncryptionType(encryptionType == null ? factory.createSMTPEncryptionTypeNone() : encryptionType);
		step.setSMTPAuthenticationType(authenticationType == null ? factory.createSMTPAuthenticationTypeNone() : authenticationType);
		step.setSendViaSMTP(factory.createSendViaSMTP(true));
		return add(step);
	}

	/** Builds the common part of a Send Mail step without adding it */
	private Step _createSendEmailStep(boolean performWithoutDialog, String subjectCalc, String messageCalc, To to, Cc cc, Bcc bcc, String attachmentPath) {
		Step step = createStep("Send Mail");
		step.setNoInteract(factory.createNoInteract(performWithoutDialog));
		// Each optional part is only set when non-null, so the step holds only the elements
		// supplied.
		if (attachmentPath != null) {
			step.setAttachment(factory.createAttachment(attachmentPath));
		}
		if (to != null) {
			step.setTo(to);
		}
		if (cc != null) {
			step.setCc(cc);
		}
		if (bcc != null) {
			step.setBcc(bcc);
		}
		if (subjectCalc != null) {
			step.setSubject(factory.createSubject(subjectCalc));
		}
		if (messageCalc != null) {
			step.setMessage(factory.createMessage(messageCalc));
		}
		return step;
	}

	public Step performScript(@NotNull String scriptName, @Nullable String optionalParameterCalculation, @Nullable final FileReference optionalFileReference, @Nullable Integer scriptId) {
		Step step = createStep("Perform Script");
		step.setFileReference(optionalFileReference);
		final Script scriptCall = factory.createScript(scriptName);
		// A null script id is written as 0.
		scriptCall.setId(scriptId == null ? 0 : scriptId);
		step.setScript(scriptCall);

		if (optionalParameterCalculation != null) {
			step.setCalculation(createCalculation(optionalParameterCalculation));
		}
		return add(step);
	}

	public Step performScriptByName(@NotNull String scriptNameCalc, @Nullable String optionalParameterCalculation, @Nullable final FileReference optionalFileReference, @Nullable Integer scriptId) {
		Step step = createStep("Perform Script");
		// The script name comes from the Calculated element; the Script holder has no name and
		// carries only the id.
		step.setCalculated(factory.createCalculated(scriptNameCalc));
		step.setFileReference(optionalFileReference);
		// Uses a nameless Script, as in the by-name local call.
		final Script scriptCall = factory.createScript(null);
		scriptCall.setId(scriptId == null ? 0 : scriptId);
		step.setScript(scriptCall);
		if (optionalParameterCalculation != null) {
			step.setCalculation(createCalculation(optionalParameterCalculation));
		}
		return add(step);
	}

	public Step performScriptOnServer(String scriptName, @Nullable String optionalParameterCalculation, @Nullable final FileReference optionalFileReference, @Nullable Integer scriptId) {
		Step step = createStep("Perform Script on Server");
		step.setFileReference(optionalFileReference);
		final Script scriptCall = factory.createScript(scriptName);
		scriptCall.setId(scriptId == null ? 0 : scriptId);
		step.setScript(scriptCall);
		if (optionalParameterCalculation != null) {
			step.setCalculation(createCalculation(optionalParameterCalculation));
		}
		return add(step);
	}

	public Step performScriptOnServerByName(String scriptNameCalc, @Nullable String optionalParameterCalculation, @Nullable final FileReference optionalFileReference, @Nullable Integer scriptId) {
		Step step = createStep("Perform Script on Server");
		// Same layout as performScriptByName, but with the server step id.
		step.setCalculated(factory.createCalculated(scriptNameCalc));
		step.setFileReference(optionalFileReference);
		final Script scriptCall = factory.createScript(null);
		scriptCall.setId(scriptId == null ? 0 : scriptId);
		step.setScript(scriptCall);
		if (optionalParameterCalculation != null) {
			step.setCalculation(createCalculation(optionalParameterCalculation));
		}
		return add(step);
	}

	/**
	 * Passing null as tableAndField yields the 'Go to Field' step without a field
	 *
	 * @param tableAndField format: Table::Field
	 * @param select        whether to select the field's entire contents
	 */
	public Step gotoField(String tableAndField, boolean select) {
		if (tableAndField == null) {
			return gotoField(null, null, select);
		}

		// Example: "Invoices::Total" splits into "Invoices" and "Total". "A::B::C" gives three
		// parts and throws, and "Invoices::" gives one, since trailing empty strings are dropped.
		final String[] parts = tableAndField.split("\\:\\:");

		if (parts.length != 2) {
			throw new IllegalArgumentException("Missing :: separator in " + tableAndField);
		}

		return gotoField(parts[0], parts[1], select);
	}

	public Step gotoField(String table, String field, boolean select) {
		Step step = createStep("Go to Field");
		// Null table and field are passed through, giving a Go to Field step with no target.
		step.setSelectAll(factory.createSelectAll(select));
		step.setField(factory.createField(table, field));
		return add(step);
	}

	public Step loopBlock(Loop block) {
		// The body's steps fall between Loop and End Loop; the End Loop step is returned.
		loop();
		block.generate(this);
		return endLoop();
	}
}
