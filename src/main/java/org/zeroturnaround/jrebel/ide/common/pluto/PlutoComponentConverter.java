/*
 * Turns one parsed step into a Swing component: headings of any level and plain text become HTML
 * labels, and code becomes a CodeSnippetPanel. For every type, convert first substitutes macro
 * placeholders, then passes the text through PlutoUtils.processProcSections, and only then builds
 * the component. A placeholder's value is therefore seen by that processing and, for labels, by
 * the markup rules of textToHtml. A single shared instance is exposed through getInstance, and the
 * class keeps no mutable state.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class PlutoComponentConverter {

    private static final PlutoComponentConverter INSTANCE = new PlutoComponentConverter();

    public static PlutoComponentConverter getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces every "${{key}}" with its property value, so {a=1} turns "x ${{a}}" into "x 1". A
     * null Properties leaves the text unchanged, and a placeholder with no matching key stays as
     * written.
     */
    private static String replaceMacroses(Properties macroses, String text) {
        if(macroses == null) {
            return text;
        }

        String result = text;
        for(String key : macroses.stringPropertyNames()) {
            result = result.replace("${{" + key + "}}", macroses.getProperty(key));
        }
        return result;
    }

    /**
     * Returns null for a null step; code snippets ignore the prefix.
     */
    public JComponent convert(StepParser.Result parserResult, String textPrefix, boolean darkTheme, Properties macroses) {
        if (parserResult == null) {
            return null;
        }
        JComponent result;
        switch (parserResult.getType()) {
            case LEVEL1:
            case LEVEL2:
            case LEVEL3:
            case LEVEL4:
                result = makeHeader(textPrefix, PlutoUtils.processProcSections(replaceMacroses(macroses, parserResult.getText())));
                break;
            case CODE:
                result = makeForCodeSnippet(PlutoUtils.processProcSections(replaceMacroses(macroses, parserResult.getText())), darkTheme);
                break;
            case TEXT:
                result = makeForText(textPrefix, PlutoUtils.processProcSections(replaceMacroses(macroses, parserResult.getText())));
                break;
            default:
                throw new Error("Unexpected type [" + parserResult + ']');
        }
        return result;
    }

    // '*' toggles bold, '`' toggles a literal section, newlines become <br>; all other chars are emitted as entities
    static String textToHtml(String text) {
        // The bold counter only moves between 0 and 1, so "a*b*" gives
        // "<html>&#97;<b>&#98;</b></html>". Inside a literal section '*' and newlines are emitted
        // as entities too, so "`*`" gives "<html>&#42;</html>".
        StringBuilder buffer = new StringBuilder();
        int boldCounter = 0;
        boolean specChars = false;
        buffer.append("<html>");
        for (char c : text.toCharArray()) {
            if (specChars) {
                if (c == '`') {
                    specChars = false;
                } else {
                    buffer.append("&#").append((int) c).append(';');
                }
            } else {
                switch (c) {
                    case '`':
                        specChars = true;
                        break;
                    case '*':
                        if (boldCounter > 0) {
                            buffer.append("</b>");
                            --boldCounter;
                        } else {
                            buffer.append("<b>");
                            ++boldCounter;
                        }
                        break;
                    case '\n':
                        buffer.append("<br>");
                        break;
                    default:
                        buffer.append("&#").append((int) c).append(';');
                        break;
                }
            }
        }
        buffer.append("</html>");
        return buffer.toString();
    }

    private JComponent makeHeader(String prefix, String text) {
        // The prefix is joined before conversion, so '*' and '`' in it are interpreted as markup
        // as well.
        return new JLabel(textToHtml((prefix == null ? "" : prefix) + text));
    }

    private JComponent makeForText(String prefix, String text) {
        return new JLabel(textToHtml((prefix == null ? "" : prefix) + text));
    }

    private JComponent makeForCodeSnippet(String text, boolean darkTheme) {
        return new CodeSnippetPanel(text, darkTheme);
    }
}
