/*
 * Replacement for Bypass (a native markdown renderer, not served): commonmark renders the markdown
 * to HTML and android.text.Html turns that into spans.
 */
package in.uncod.android.bypass;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Renders with commonmark and Html rather than Bypass's native parser, and ignores the context
 * that Bypass uses for sizing.
 */
public class Bypass {

    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public Bypass(Context context) {
    }

    /**
     * The spans of the rendered markdown, without the blank lines that closing blocks leave at the end.
     */
    public CharSequence markdownToSpannable(String markdown) {
        String html = renderer.render(parser.parse(markdown));
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.delete(end, text.length());
    }
}
