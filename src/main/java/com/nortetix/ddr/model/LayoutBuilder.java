/*
 * Builds field, text and web viewer objects through the JAXB ObjectFactory and appends each one to
 * a single Layout. toXml then marshals that layout as a fragment wrapped in an fmxmlsnippet
 * element. Each builder method returns the new object, so callers can set more properties such as
 * a name. rectFor measures text with an offscreen graphics context to size the objects, and main
 * builds a sample and copies its XML to the system clipboard.
 */
package com.nortetix.ddr.model;

import com.nortetix.ddr.model.database.Calculation;
import com.nortetix.ddr.model.database.CharacterStyle;
import com.nortetix.ddr.model.database.CharacterStyleVector;
import com.nortetix.ddr.model.database.ExtendedAttributes;
import com.nortetix.ddr.model.database.ExternalObj;
import com.nortetix.ddr.model.database.FontFamily;
import com.nortetix.ddr.model.database.Layout;
import com.nortetix.ddr.model.database.LayoutObject;
import com.nortetix.ddr.model.database.ObjectFactory;
import com.nortetix.ddr.model.database.ParagraphStyleVector;
import com.nortetix.ddr.model.database.Style;
import com.nortetix.ddr.model.database.TextObj;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used to generate Layout objects that can be pasted into FileMaker Pro.
 * <p>
 * JAXB is used to generate the XML from the objects.
 * </p>
 */
public class LayoutBuilder {
    /**
     * Metrics from the most recent rectFor call, replaced on each call.
     */
    private FontMetrics fm;
    /**
     * Multiply string widths by 1.1 to allow for printer and font variations.
     */
    private boolean paddingHack = true;

    /**
     * Declaration order matters: each constant's ordinal is its bit in flagSet (AllowInteraction
     * 1, DisplayContentInFindMode 2, DisplayProgressBar 4, DisplayStatusMessages 8), so reordering
     * changes the output.
     */
    public static enum WebViewerOptions{AllowInteraction, DisplayContentInFindMode, DisplayProgressBar, DisplayStatusMessages};

    ObjectFactory factory = new ObjectFactory();
    /**
     * Objects accumulate here across calls and are never removed, so one builder yields one
     * snippet.
     */
    Layout layout = new Layout();

    public LayoutObject field(Rectangle bounds, String name) {
        // Field objects get a default draw style and refer to the field by name.
        LayoutObject field = factory.createLayoutObject("Field", bounds);
        field.getBoundsOrDrawStyleOrStyleId().add(factory.createDrawStyle());
        field.setFieldObj(factory.createFieldObj(name));
        return addToLayout(field);
    }

    public Rectangle rectFor(@NotNull String text, @NotNull Font font) {
        // The small image only supplies a graphics context for measuring; it is disposed once the
        // metrics are taken.
        Graphics graphics = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB).getGraphics();
        fm = graphics.getFontMetrics(font);
        graphics.dispose();
        int width = fm.stringWidth(text);
        int height = fm.getHeight();
        if (paddingHack){
            // add 10% onto the width
            width = (int) Math.ceil(width * 1.1);
        }
        return new Rectangle(width, height);
    }

    public LayoutObject text(Rectangle bounds, String text) {
        LayoutObject object = factory.createLayoutObject("Text", bounds);
        object.getBoundsOrDrawStyleOrStyleId().add(factory.createDrawStyle());
        TextObj textObj = factory.createTextObj();
        CharacterStyleVector characterStyleVector = factory.createCharacterStyleVector();
        Style style = factory.createStyle();
        JAXBElement<String> data = factory.createData(text);
        style.getContent().add(data);
        CharacterStyle characterStyle = factory.createCharacterStyle();
        // The style values set here are fixed, so every text object uses the same font, size and
        // colour whatever font was passed to rectFor.
        characterStyle.setMask(32695);
        FontFamily fontFamily = factory.createFontFamily();
        fontFamily.setCodeSet("Roman");
        fontFamily.setFontId(0);
        fontFamily.setContent("Helvetica");
        characterStyle.setFontFamily(fontFamily );
        characterStyle.setFontSize(10);
        characterStyle.setFace(256);
        characterStyle.setColor("#000000");
        style.getContent().add(characterStyle);
        // One CharacterStyle instance is shared by the extended attributes and the style vector.
        textObj.setExtendedAttributes(new ExtendedAttributes(characterStyle));
        characterStyleVector.getStyle().add(style);
        textObj.setCharacterStyleVector(characterStyleVector);

        // The text is written twice, once in the character style vector and once in the paragraph
        // style vector.
        ParagraphStyleVector p = factory.createParagraphStyleVector();
        Style pStyle = factory.createStyle();
        pStyle.getContent().add(factory.createData(text));
        p.getStyle().add(pStyle);
        textObj.setParagraphStyleVector(p);
        object.setTextObj(textObj);
        return addToLayout(object);
    }

    public LayoutObject webViewer(Rectangle bounds, String urlCalculation, @Nullable EnumSet<WebViewerOptions> options) {
        // Only null picks the defaults; an empty set is kept and contributes no option bits.
        if (options == null) {
            // default options
            options = EnumSet.of(WebViewerOptions.AllowInteraction, WebViewerOptions.DisplayProgressBar, WebViewerOptions.DisplayStatusMessages);
        }
        LayoutObject webViewer = factory.createLayoutObject("ExternalObject", bounds);
        webViewer.getBoundsOrDrawStyleOrStyleId().add(factory.createDrawStyle());
        ExternalObj externalObj = factory.createExternalObj("WEBV");
        Calculation calculation = factory.createCalculation(urlCalculation);
        calculation.setIndex(0);
        externalObj.setCalculation(calculation);
        externalObj.setTypeIndex(0);
        // E.g. AllowInteraction and DisplayStatusMessages give 1 | 8 = 9, so the flag set is
        // 0x8009, or 32777.
        int externalFlagSet = 0x8000 + flagSet(options);
        externalObj.setExternalFlagSet(externalFlagSet );
        webViewer.setExternalObj(externalObj);
        return addToLayout(webViewer);
    }

    private int flagSet(@NotNull EnumSet<WebViewerOptions> options) {
        int result = 0;
        for (WebViewerOptions eachOption : options) {
            result = result | (1 << eachOption.ordinal());   // set bit corresponding to the ordinal of the enum constant
        }
        return result;
    }

    private LayoutObject addToLayout(LayoutObject layoutObject) {
        layout.getObjectOrObjectStyle().add(layoutObject);
        return layoutObject;
    }

    /**
     *
     * @return the layout as an fmxmlsnippet XML string
     * @throws JAXBException
     * @throws IOException
     */
    public String toXml() throws JAXBException, IOException {
        validate();
        // A new JAXBContext is built on each call.
        JAXBContext context = JAXBContext.newInstance("com.nortetix.ddr.model.database");
        Marshaller marshaller = context.createMarshaller();
        // The fragment setting omits the XML declaration, so the hand-written wrapper tags can
        // enclose the marshalled layout.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        Writer writer = new StringWriter(4096);
        writer.write("<fmxmlsnippet type=\"FMObjectList\">");
        marshaller.marshal(layout, writer);
        writer.write("</fmxmlsnippet>");
        return writer.toString();
    }

    private void validate() throws IllegalStateException {
    }

    /**
     * Demo that builds a note and two named web viewers, then puts the XML on the system
     * clipboard; it needs a non-headless AWT environment.
     */
    public static void main(String[] args) throws JAXBException, IOException {
        LayoutBuilder layoutBuilder = new LayoutBuilder();
        layoutBuilder.text(
                new Rectangle(100, 100, 64, 15),
                "These web viewers are used for communicating with the MirrorSync server. Don't change them");
        layoutBuilder.webViewer(
                new Rectangle(100, 150, 64, 64),
                "\"data:text/plain,hi there, this is the request web viewer\"",
                EnumSet.of(
                        WebViewerOptions.AllowInteraction,
                        WebViewerOptions.DisplayStatusMessages
                )).setName("request");
        layoutBuilder.webViewer(
                new Rectangle(100, 220, 64, 64),
                "\"http://example.org\"",
                EnumSet.of(
                        WebViewerOptions.AllowInteraction,
                        WebViewerOptions.DisplayStatusMessages
                )).setName("response");
        String xml = layoutBuilder.toXml();
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(xml), null);
    }
}
