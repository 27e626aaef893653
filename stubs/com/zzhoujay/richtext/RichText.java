/*
 * Stand-in for com.zzhoujay.richtext.RichText (the RichText library is not served by any
 * registry): renders the Markdown the app ships into a TextView. Supported: "#".."######"
 * headings, paragraphs, "-"/"*"/"+" and "1." list items, "> " quotes, "---" rules, **bold**,
 * *italic* / _italic_, `code` and [text](url) links. Images are not loaded.
 */
package com.zzhoujay.richtext;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns Markdown into a SpannableStringBuilder and shows it in a TextView. fromMarkdown keeps the
 * source, and the two flag setters return the same object so calls can be chained. into calls
 * render, optionally runs Linkify while putting the Markdown URLSpans back, then sets the text,
 * all synchronously on the caller's thread. render works line by line: startBlock opens each block
 * with a newline, and consecutive plain lines join into one paragraph with a space. appendInline
 * applies spans found by regex and recurses so emphasis inside bold or link text is styled too.
 */
public class RichText {
    private static final float[] HEADING_SIZES = {1.6f, 1.4f, 1.25f, 1.15f, 1.05f, 1f};
    private static final Pattern INLINE = Pattern.compile(
            "\\*\\*(.+?)\\*\\*|__(.+?)__|\\*(.+?)\\*|_(.+?)_|`(.+?)`|\\[([^\\]]+)]\\(([^)\\s]+)\\)");

    private static final Pattern ORDERED = Pattern.compile("^(\\d+[.)])\\s+(.*)");

    private final String markdown;
    private boolean autoFix = true;
    private boolean clickable = false;

    private RichText(String markdown) {
        this.markdown = markdown;
    }

    public static RichText fromMarkdown(String markdown) {
        return new RichText(markdown);
    }

    /** With autoFix, bare web addresses and mail addresses in the text become links too. */
    public RichText autoFix(boolean autoFix) {
        this.autoFix = autoFix;
        return this;
    }

    /** With clickable, links open when tapped. */
    public RichText clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public void into(TextView textView) {
        SpannableStringBuilder text = render(markdown);
        if (autoFix) {
            // Linkify drops the links already there, so the Markdown links are put back after it.
            URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
            int[][] ranges = new int[links.length][];
            for (int i = 0; i < links.length; i++) {
                ranges[i] = new int[]{text.getSpanStart(links[i]), text.getSpanEnd(links[i])};
            }
            Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            for (int i = 0; i < links.length; i++) {
                text.setSpan(links[i], ranges[i][0], ranges[i][1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(text);
        if (clickable) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** The Markdown as styled text. */
    public static SpannableStringBuilder render(String markdown) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        String[] lines = markdown == null ? new String[0] : markdown.replace("\r\n", "\n").split("\n");
        boolean paragraphOpen = false;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) {
                paragraphOpen = false;
                continue;
            }
            Matcher heading = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*$").matcher(line);
            if (heading.matches()) {
                startBlock(out);
                int start = out.length();
                appendInline(out, heading.group(2));
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new RelativeSizeSpan(HEADING_SIZES[heading.group(1).length() - 1]), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                paragraphOpen = false;
            } else if (line.matches("^([-*_])(\\s*\\1){2,}$")) {
                startBlock(out);
                out.append("\u2014\u2014\u2014\u2014\u2014\u2014");
                paragraphOpen = false;
            } else if (line.matches("^[-*+]\\s+.*")) {
                startBlock(out);
                int start = out.length();
                appendInline(out, line.substring(1).trim());
                out.setSpan(new BulletSpan(16), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                paragraphOpen = false;
            } else if (ORDERED.matcher(line).matches()) {
                Matcher item = ORDERED.matcher(line);
                item.matches();
                startBlock(out);
                out.append(item.group(1)).append(' ');
                appendInline(out, item.group(2));
                paragraphOpen = false;
            } else if (line.startsWith(">")) {
                startBlock(out);
                int start = out.length();
                appendInline(out, line.substring(1).trim());
                out.setSpan(new QuoteSpan(), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                paragraphOpen = false;
            } else {
                if (paragraphOpen) {
                    out.append(' ');
                } else {
                    startBlock(out);
                }
                appendInline(out, line);
                paragraphOpen = true;
            }
        }
        return out;
    }

    private static void startBlock(SpannableStringBuilder out) {
        if (out.length() > 0) {
            out.append('\n');
        }
    }

    private static void appendInline(SpannableStringBuilder out, String text) {
        Matcher m = INLINE.matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            int start = out.length();
            if (m.group(1) != null || m.group(2) != null) {
                appendInline(out, m.group(1) != null ? m.group(1) : m.group(2));
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (m.group(3) != null || m.group(4) != null) {
                appendInline(out, m.group(3) != null ? m.group(3) : m.group(4));
                out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (m.group(5) != null) {
                out.append(m.group(5));
                out.setSpan(new TypefaceSpan("monospace"), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                appendInline(out, m.group(6));
                out.setSpan(new URLSpan(m.group(7)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            last = m.end();
        }
        out.append(text, last, text.length());
    }
}
