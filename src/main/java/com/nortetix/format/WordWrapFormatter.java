/*
 * Formats text by wrapping each of its lines separately at word boundaries; nothing can be parsed
 * back. format splits the text into lines, collapses runs of blank lines when asked and puts the
 * break template between them, and wrapLine handles each line. wrapLine walks word by word,
 * tracking the visible width of the current output line, and starts a new line before a word that
 * would pass wrapLength. The setters change state that every later format call reads.
 */
package com.nortetix.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Wraps text into lines of about {@link #setWrapLength(int) wrapLength} characters, breaking at spaces. A word that
 * would make a line longer than {@link #setStrictMaxLength(int) strictMaxLength} is cut there. Lines of the text
 * stay lines; each output line ends with the break template (except the last), and lines made by wrapping start
 * with the indent template. When HTML-aware, tags take no room and are never cut.
 */
public class WordWrapFormatter extends Format {

    private String breakTemplate = "\n";
    private boolean htmlAware;
    private String indentTemplate = "";
    private int wrapLength = 72;
    private int strictMaxLength = 82;
    private boolean stripMultipleLineBreaks = true;

    public void setBreakTemplate(String breakTemplate) {
        this.breakTemplate = breakTemplate;
    }

    public void setHtmlAware(boolean htmlAware) {
        this.htmlAware = htmlAware;
    }

    public void setIndentTemplate(String indentTemplate) {
        this.indentTemplate = indentTemplate;
    }

    public int getWrapLength() {
        return wrapLength;
    }

    public void setWrapLength(int wrapLength) {
        this.wrapLength = wrapLength;
    }

    public void setStrictMaxLength(int strictMaxLength) {
        this.strictMaxLength = strictMaxLength;
    }

    /** When true, runs of empty lines become one empty line. */
    public void setStripMultipleLineBreaks(boolean stripMultipleLineBreaks) {
        this.stripMultipleLineBreaks = stripMultipleLineBreaks;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer out, FieldPosition pos) {
        // Accepts \r\n, \r and \n; the -1 limit keeps trailing empty lines.
        String[] lines = String.valueOf(obj).split("\r\n|\r|\n", -1);
        boolean first = true;
        boolean previousEmpty = false;
        for (String line : lines) {
            boolean empty = line.trim().isEmpty();
            // Only whitespace-only lines count as empty, and only the second and later of a run
            // are dropped.
            if (empty && previousEmpty && stripMultipleLineBreaks) {
                continue;
            }
            previousEmpty = empty;
            if (!first) {
                out.append(breakTemplate);
            }
            first = false;
            wrapLine(line, out);
        }
        return out;
    }

    private void wrapLine(String line, StringBuffer out) {
        // Width counts visible characters on the current output line; it restarts at the indent
        // length after each break.
        int width = 0;
        int i = 0;
        while (i < line.length()) {
            // the next word with the spaces before it
            int spacesStart = i;
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            String spaces = line.substring(spacesStart, i);
            int wordEnd = i;
            while (wordEnd < line.length() && line.charAt(wordEnd) != ' ') {
                // When HTML-aware, a '<' jumps past the next '>', so spaces inside a tag do not
                // end the word; an unclosed '<' takes the rest of the line.
                if (htmlAware && line.charAt(wordEnd) == '<') {
                    int close = line.indexOf('>', wordEnd);
                    wordEnd = close == -1 ? line.length() : close + 1;
                } else {
                    wordEnd++;
                }
            }
            String word = line.substring(i, wordEnd);
            // The width > 0 test keeps the first word of a line from being moved down. With
            // wrapLength 72, width 70, one space and a five-letter word, 70 + 1 + 5 = 76 > 72, so
            // the spaces are dropped and the word starts a new indented line.
            if (width > 0 && width + spaces.length() + visibleLength(word) > wrapLength) {
                out.append(breakTemplate).append(indentTemplate);
                width = indentTemplate.length();
            } else {
                out.append(spaces);
                width += spaces.length();
            }
            // A word longer than a line allows is cut at strictMaxLength (not when HTML-aware: tags stay whole).
            while (!htmlAware && width + word.length() > strictMaxLength) {
                // Room is at least 1, so the loop always advances even when the indent alone
                // reaches strictMaxLength. With strictMaxLength 82, an empty indent and a
                // 200-character word at width 0, it writes 82 characters, then 82, and leaves 36
                // for the append below.
                int room = Math.max(1, strictMaxLength - width);
                out.append(word, 0, room).append(breakTemplate).append(indentTemplate);
                word = word.substring(room);
                width = indentTemplate.length();
            }
            out.append(word);
            width += visibleLength(word);
            i = wordEnd;
        }
    }

    private int visibleLength(String s) {
        // Removing tags before counting means markup never adds to the width.
        return htmlAware ? s.replaceAll("<[^>]*>", "").length() : s.length();
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        throw new UnsupportedOperationException("WordWrapFormatter only formats");
    }
}
