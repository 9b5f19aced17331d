/*
 * Reads a summary report with JAXB and resolves each listed link against the summary file's
 * directory. It then unmarshals each database report from a StAX stream and collects the results
 * in a list and in a map keyed by file name. A listener on the database unmarshaller tracks the
 * open element classes, trims stream data, and turns stream positions into progress values posted
 * on the AWT event thread. parseDatabaseReports must run before either getter, which throw
 * IllegalStateException otherwise. Two further methods unmarshal pasted layout and script text
 * after removing the wrapping snippet tag.
 */
package com.nortetix.ddr.model;

import com.nortetix.ddr.model.database.FileReport;
import com.nortetix.ddr.model.database.FontFamily;
import com.nortetix.ddr.model.database.Layout;
import com.nortetix.ddr.model.database.Script;
import com.nortetix.ddr.model.database.Stream;
import com.nortetix.ddr.model.summary.SummaryReport;
import com.nortetix.shared.DebugTimer;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.ValidationEvent;
import jakarta.xml.bind.ValidationEventHandler;
import jakarta.xml.bind.attachment.AttachmentUnmarshaller;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class DdrParser {
    static final private Logger log = Logger.getLogger(DdrParser.class.getName());
    static final private String INTERRUPTED_MESSAGE = "Parsing was interrupted";
    private final File summaryFile;
    private List<FileReport> databaseReports;
    private Map<String, FileReport> fileReportsByLinkName;

    /**
     * Pushed in beforeUnmarshal and popped in afterUnmarshal, so when parsing fails it holds the
     * path of element classes down to the failing one for the error message.
     */
    final Stack<Class> lastParsedElement = new Stack<>();
    /**
     * Per-parser intern table for stream hex data; unlike the DataConverters table it is never
     * cleared, so it lives as long as the parser.
     */
    private Map<Object, Object> temporaryInterns = new HashMap<>();
    private XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    /**
     * Set for each file before it is unmarshalled and read by the listener to compute progress.
     */
    XMLStreamReader xmlStream;
    int charLength;
    /**
     * Sum of the lengths of files already parsed completely, so progress keeps rising across
     * files.
     */
    long previousBytesRead = 0;

    /**
     * Leaves summaryFile null; such an instance is suited to parseLayoutXml and parseScriptXml,
     * which never read it.
     */
    public DdrParser() {
        this(null);
    }

    public DdrParser(File summaryFile) {
        this.summaryFile = summaryFile;
        // do not resolve external entities from the parsed XML files
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    /**
     * Builds a new JAXBContext on every call and rethrows JAXBException unchecked.
     */
    public static Unmarshaller createSummaryParser() {
        try {
            JAXBContext context = JAXBContext.newInstance("com.nortetix.ddr.model.summary");
            return context.createUnmarshaller();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    public static Unmarshaller createDatabaseParser() {
        try {
            JAXBContext context = JAXBContext.newInstance("com.nortetix.ddr.model.database");
            return context.createUnmarshaller();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parse the XML Report files found according to the DDR summary file.
     * Can be interrupted by calling {@link Thread#interrupt()}.
     * @param databaseParser typically from a call to {@link #createDatabaseParser()}
     * @param progress Optional progress bar to update
     * @throws InterruptedException when interrupted
     */
    public void parseDatabaseReports(final Unmarshaller summaryParser, final Unmarshaller databaseParser, final BoundedRangeModel progress) throws InterruptedException {
        File currentXmlFile = null;
        try {
            final DebugTimer dt = new DebugTimer("Reading summary file");
            checkInterrupted();
            // If the summary itself fails, the generic handler reports it with currentXmlFile
            // still null.
            final SummaryReport summaryReport = (SummaryReport)summaryParser.unmarshal(this.summaryFile);
            final List<com.nortetix.ddr.model.summary.File> summaryFiles = summaryReport.getFile();
            final int fileCount = summaryFiles.size();
            log.log(Level.INFO, "About to parse " + fileCount + " file(s).");

            /*
            First, loop through the Files list to get the total size
            of all the individual XML files so we can set up the progress bar.
            The list of files to parse is fixed here, before any parsing starts.
             */
            final List<File> xmlFiles = new ArrayList<>(summaryFiles.size());
            long totalLength = 0;
            for (com.nortetix.ddr.model.summary.File eachSummaryFile : summaryFiles) {
                checkInterrupted();
                String linkName = eachSummaryFile.getLink();
                // E.g. a summary at /r/Summary.xml with link "A.xml" resolves to /r/A.xml.
                File eachXmlFile = new File(this.summaryFile.getParentFile(), linkName);
                xmlFiles.add(eachXmlFile);
                // File.length gives 0 for a missing file, so such a file adds nothing here and
                // only fails when opened below.
                totalLength += eachXmlFile.length();
            }

            final float scaleFactor;
            final int progressRange;
            // E.g. a total of 2×Integer.MAX_VALUE gives a scaleFactor of about 0.5, so a position
            // of 2,000,000,000 shows as about 1,000,000,000.
            if (totalLength > Integer.MAX_VALUE) {
                scaleFactor = ((float) Integer.MAX_VALUE) / totalLength;
                progressRange = Integer.MAX_VALUE;
            } else {
                scaleFactor = 1;    // 1:1 ratio
                progressRange = (int) totalLength;
            }
            if (progress != null) {
                // Swing models are updated on the event dispatch thread, while parsing runs on the
                // caller's thread.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        progress.setMaximum(progressRange);
                    }
                });
            }
            // Now parse the XML files
            databaseParser.setAttachmentUnmarshaller(new AttachmentUnmarshaller() {
                @Override
                public DataHandler getAttachmentAsDataHandler(String s) {
                    System.out.println("getAttachmentAsDataHandler");
                    return new DataHandler((DataSource) null);
                }

                @Override
                public byte[] getAttachmentAsByteArray(String s) {
                    System.out.println("getAttachmentAsByteArray");
                    return new byte[0];
                }
            });
            databaseParser.setEventHandler(new ValidationEventHandler() {
                @Override
                public boolean handleEvent(ValidationEvent event) {
                    log.log(Level.WARNING, event.getMessage() + " / " + event.getSeverity() + "\n" + event.getLocator().toString() + "\n" + event.getLinkedException());
                    // Returning true tells JAXB to keep unmarshalling after the warning is logged.
                    return true;    // continue even if there's a problem
                }
            });
            databaseParser.setListener(new Unmarshaller.Listener() {
                long totalRead = 0;
                @Override
                public void beforeUnmarshal(Object target, Object parent) {
                    lastParsedElement.push(target.getClass());
                }

                @Override
                public void afterUnmarshal(Object target, Object parent) {
                    if (target.getClass() == Stream.class) {
                        // Only small JPEG, PNG and GIF streams are kept; all other stream data is dropped
                        Stream stream = (Stream) target;
                        // E.g. a PNGf stream of size 4999 keeps its data, interned so identical
                        // images share one string; one of size 5000 or of any other type gets "".
                        if (("JPEG".equals(stream.getType()) || "PNGf".equals(stream.getType()) || "GIFf".equals(stream.getType())) && stream.getSize().intValue() < 5000) {
                            stream.setHexData((String) temporaryIntern(stream.getHexData()));
                        } else {
                            stream.setHexData("");
                        }
                    } else if (target.getClass() == FontFamily.class) {
                        // String.intern lets repeated font names share the JVM's canonical
                        // instance.
                        String internValue = ((FontFamily) target).getContent().intern();
                        ((FontFamily) target).setContent(internValue);
                    }
                    lastParsedElement.pop();
                    // Character offset times the bytes for "a" in the file's encoding approximates
                    // the byte position; e.g. offset 1000 in UTF-8 gives 1000.
                    long currentFilePos = xmlStream.getLocation().getCharacterOffset() * charLength;
                    long currentTotalPos = previousBytesRead + currentFilePos;
                    if (progress != null) {
                        final int newValue;
                        // scaleFactor is exactly 1 only when the total fits in an int, so the
                        // position is cast without scaling.
                        if (scaleFactor == 1) {
                            newValue = (int) currentTotalPos;
                        } else {
                            newValue = (int) (currentTotalPos * scaleFactor);
                        }
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                progress.setValue(newValue);
                            }
                        });
                    }
                }
            });

            // Each run replaces both collections, dropping results from any earlier run.
            databaseReports = new ArrayList<>(fileCount);
            fileReportsByLinkName = new HashMap<>(fileCount);
            for (File eachXmlFile : xmlFiles) {
                currentXmlFile = eachXmlFile;
                checkInterrupted();
                log.info("Parsing XML file " + eachXmlFile.getName());
                InputStream inputStream = new FileInputStream(eachXmlFile);
                try {
                    xmlStream = inputFactory.createXMLStreamReader(inputStream);
                    // Byte count of "a" in the encoding the stream reports, used by the listener's
                    // position estimate.
                    charLength = Charset.forName(xmlStream.getEncoding()).encode("a").limit();
                    FileReport fileReport = (FileReport) databaseParser.unmarshal(xmlStream);
                    // Advances only after a file parses fully, so positions inside the next file
                    // start from the sum of earlier lengths.
                    previousBytesRead += eachXmlFile.length();
                    databaseReports.add(fileReport);
                    // Keyed by file name alone, so two links with the same name in different
                    // directories leave only the later report in the map.
                    fileReportsByLinkName.put(eachXmlFile.getName(), fileReport);
                } finally {
                    inputStream.close();
                }
            }
            dt.stop();
        } catch (InterruptedException e) {
            // Rethrown unchanged so interruption is not wrapped by the generic handler below.
            throw e;
        } catch (Exception e) {
            // Every other failure, checked or not, is rethrown unchecked with the current file and the
            // classes of the open elements, joined by " / ".
            StringBuffer sb = new StringBuffer();
            for (Class eachElement : lastParsedElement) {
                if (sb.length() > 0) {
                    sb.append(" / ");
                }
                sb.append(eachElement.getName());
            }
            // E.g. "Exception while parsing file /r/A.xml in element: ...FileReport / ...Layout",
            // with the original exception as cause.
            throw new RuntimeException("Exception while parsing file " + currentXmlFile + " in element: " + sb, e);
        } finally {
            // done parsing, don't need these anymore
            DataConverters.resetInterns();
        }
    }

    /**
     * Returns the first object stored that equals data, storing data itself when none is found; a
     * null argument returns null.
     */
    final Object temporaryIntern(Object data) {
        Object result = temporaryInterns.get(data);
        if (result == null) {
            temporaryInterns.put(data, data);
            result = data;
        }
        return result;
    }

    /**
     * Returns the live list built by the last parse.
     */
    public List<FileReport> getDatabaseReports() {
        if (databaseReports == null) {
            throw new IllegalStateException("You must call parseDatabaseReports() before calling this method.");
        }
        return databaseReports;
    }

    /**
     * Looks up by the file name part of the link, matching how the map was filled; unknown names
     * give null.
     */
    public FileReport getFileReportForLink(String linkName) {
        if (fileReportsByLinkName == null) {
            throw new IllegalStateException("You must call parseDatabaseReports() before calling this method.");
        }
        return fileReportsByLinkName.get(linkName);
    }

    /**
     * Thread.interrupted clears the flag, so the thrown exception is the only remaining sign of
     * the interrupt.
     */
    private void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) throw new InterruptedException(INTERRUPTED_MESSAGE);
    }

    public Layout parseLayoutXml(Unmarshaller parser, String layoutXml) throws JAXBException {
        // The regex drops both the opening tag, with any attributes, and the closing tag; e.g.
        // "<fmxmlsnippet type=\"X\"><Layout/></fmxmlsnippet>" becomes "<Layout/>".
        if (layoutXml.indexOf("<fmxmlsnippet") != -1) {
            // strip off the top-level fmxmlsnippet tag
            layoutXml = layoutXml.replaceAll("</?fmxmlsnippet[^>]*>", "");
        }
        return (Layout) parser.unmarshal(new StringReader(layoutXml));
    }

    public Script parseScriptXml(Unmarshaller parser, String scriptXml) throws JAXBException {
        // Trimming happens only after the wrapper is removed, so unwrapped text with leading
        // whitespace fails the check below.
        if (scriptXml.contains("<fmxmlsnippet")) {
            // strip off the top-level fmxmlsnippet tag
            scriptXml = scriptXml.replaceAll("</?fmxmlsnippet[^>]*>", "").trim();
        }
        if (!scriptXml.startsWith("<Script")) {
            throw new IllegalArgumentException("Missing opening <Script> tag, did you copy steps instead of the entire script?");
        }
        // E.g. "<Script id=\"1\"><Step/></Script>" becomes "<Script
        // id=\"1\"><StepList><Step/></StepList></Script>"; the closing tag must end the text for
        // the second replacement to match.
        if (scriptXml.startsWith("<Script") && !scriptXml.contains("<StepList>")) {
            log.log(Level.INFO, "Patching FileMaker XML to add <StepList>");
            // patch in a <StepList> tag
            scriptXml = scriptXml.replaceAll("^(<Script[^>]*>)", "$1<StepList>").replaceAll("</Script>$", "</StepList></Script>");
        }
        return (Script) parser.unmarshal(new StringReader(scriptXml));
    }
}
