package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringEscapeUtils;

public class StringUtils {

	/**
	 * Heuristic pattern in order to detect HTML markup. It works for usual HTML elements which occur frequently
	 */
	private final static Pattern PATTERN_OFTEN_HTML_ELEMENTS = Pattern.compile(
			"\\<\\s*br(?:\\s[^\\<]*)?\\>|\\<\\s*p(?:\\s[^\\<]*)?\\>|\\<\\s*a(?:\\s[^\\<]*)?\\>|\\<\\s*title(?:\\s[^\\<]*)?\\>",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Heuristic pattern to detect the HTML markup. That is, it tries to be more strict.
	 */
	private final static Pattern PATTERN_WELL_FORMED_HTML = Pattern.compile(
			"^\\s*<\\s*html(?:\\s[^\\<]*)?\\>.*<\\s*\\/\\s*html\\s*>\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Heuristic pattern to detect the values of the escaped html chars, e.g. &quot;, &amp;
	 */
	private final static Pattern PATTERN_HTML_ESCAPED_CHARS = Pattern.compile("\\&\\S+\\;", Pattern.CASE_INSENSITIVE);

	/**
	 * Fetches the title content, e.g. &lt;title&gt;Title&lt;/title&gt; or &lt;TITLE&gt;Title&lt;/TITLE&gt;
	 */
	private static final Pattern PATTERN_HTML_TITLE = Pattern.compile("\\<\\s*title(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*title\\s*\\>", Pattern.CASE_INSENSITIVE);

	/**
	 * DOTALL lets the body content span line breaks.
	 */
	private static final Pattern PATTERN_HTML_BODY = Pattern.compile("\\<\\s*body(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*body\\s*\\>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Parameter name for grails project class(compile) target dir
	 */
	public static final String GROOVY_PROJECT_CLASS_DIR = "grails.project.class.dir";
	/**
	 * Parameter name for grails project test class(compile) target dir
	 */
	public static final String GROOVY_PROJECT_TEST_CLASS_DIR = "grails.project.test.class.dir";
	/**
	 * Parameter name for grails project target workdir(temp director which parent and child are shared between compile target and test compile  target)
	 */
	public static final String GROOVY_PROJECT_TARGET_WORK_DIR = "grails.project.work.dir";


	/**
	 * this class can only be used via static references
	 */
	private StringUtils() {
	}

	/**
	 * Shortens given text and adds ... (3 dots) at the end.
	 *
	 * @param text          The text to ellipsify
	 * @param maxLength     The maximum length of returning string
	 * @return The given text with max of {@code maxLength} length and with 3 dots at the end(when {@code text.length()>maxLength})
	 */
	public static String ellipsify(String text, int maxLength) {
		// The dots are added past maxLength, so the result can be maxLength + 3 long. For example,
		// 50 chars with the default gives 43.
		return text.length() <= maxLength ? text : text.substring(0, maxLength) + "...";
	}

	/**
	 * Shortens given text, default max-length is 40, and adds ... (3 dots) at the end.
	 *
	 * @param text The text to ellipsify
	 * @return The given text with max of {@code 40} length and with 3 dots at the end(when {@code text.length()>40})
	 */
	public static String ellipsify(String text) {
		return ellipsify(text, 40);
	}

	/**
	 * Extracts the html title content of the given text.
	 *
	 * @param text The html text which content will be extracted
	 * @param defaultTitle  The default value if it could not find any html title
	 * @return Searched html title content or {@code defaultTitle}
	 */
	public static String extractHtmlTitleContent(String text, String defaultTitle) {
		return extractHtmlTagContent(text, defaultTitle, PATTERN_HTML_TITLE);
	}

	/**
	 * Extracts the html body content of the given text.
	 *
	 * @param text The html text which content will be extracted
	 * @param defaultValue  The default value if it could not find any html body
	 * @return Searched html body content or {@code defaultValue}
	 */
	public static String extractHtmlBodyContent(String text, String defaultValue) {
		return extractHtmlTagContent(text, defaultValue, PATTERN_HTML_BODY);
	}

	private static String extractHtmlTagContent(String text, String defaultValue, Pattern pattern) {
		String result = defaultValue;
		final Matcher m = pattern.matcher(text);
		if(m.find()) {
			// The title pattern has no DOTALL, so the title must sit on one line. The body pattern
			// spans lines. Both patterns are greedy and run to the last closing tag.
			result = m.group(1);
			// Entities are unescaped only when something shaped like &name; is present. Otherwise
			// the text is returned unchanged.
			result = hasHtmlEscapedChars(result)?StringEscapeUtils.unescapeHtml4(result):result;
		}
		return result;
	}

	/**
	 * @param text String to check for escaped HTML chars
	 * @return TRUE if an escaped HTML char, e.g. &amp;amp;, is detected.
	 * @see #hasHtmlElements(String)
	 */
	public static boolean hasHtmlEscapedChars(String text) {
		final Matcher m = PATTERN_HTML_ESCAPED_CHARS.matcher(text);
		return m.find();
	}

	/**
	 * @param text String to check for HTML elements
	 * @return TRUE only if a well formed html element is detected.
	 * @see #hasHtmlElements(String)
	 */
	public static boolean isWellFormedHtml(String text) {
		Assertions.assertNotNull("String must not be null", text);

		final Matcher m = PATTERN_WELL_FORMED_HTML.matcher(text);
		return m.find();
	}

	/**
	 * @param text String to check for HTML elements
	 * @return TRUE if an HTML element is detected. Note, this is only a heuristic detection and it doesn't guarantee
	 *         that the whole string contains well-formed HTML markup. Nevertheless, it is really soft and tries to
	 *         detect the most popular HTML elements.
	 */
	public static boolean hasHtmlElements(String text) {
		Assertions.assertNotNull("String must not be null", text);

		// Any one heuristic is enough, so a lone entity such as &amp; counts as HTML.
		final Matcher m = PATTERN_WELL_FORMED_HTML.matcher(text);
		return m.find()
			|| PATTERN_HTML_ESCAPED_CHARS.matcher(text).find()
			|| PATTERN_OFTEN_HTML_ELEMENTS.matcher(text).find();
	}

	/**
	 * Replaces the different types of end of lines with HTML BR elements. That is, '&lt;br/&gt;'
	 *
	 * @param html String to search end of lines
	 * @return HTML of the given String
	 */
	public static String replaceWithHtmlLineBreaks(String html) {
		// The \r\n pair must be replaced first so that a CRLF ending gives one break, not two.
		return html
				.replace("\r\n", "<br/>")
				.replace("\n", "<br/>")
				.replace("\r", "<br/>");
	}

	/**
	 * Extracts Groovy parameter from build config file. Given groovy parameter should have <b>single</b> value.
	 * For example <code>grails.project.work.dir = "target"</code>. And will return <b>target</b> for above case.
	 * If given parameter is not found will return null
	 *
	 * @param buildConfigFile   Build config file content
	 * @param groovyParameterName    Groovy parameter name to search. e.g grails.project.test.class.dir
	 * @return Extracted groovy parameter value or null if it could not be found
	 */
	public static String extractSingleStringGroovyParameterValue(String buildConfigFile, String groovyParameterName) {
		// The name is quoted with \Q..\E so its dots match only literal dots. Only the first
		// matching line is used. The greedy group keeps any quotes and trailing whitespace, which
		// leaves them for unquoteString to handle.
		final Matcher matcher = Pattern.compile(
			"^\\s*\\Q" + groovyParameterName + "\\E\\s*=\\s*(.*)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
		).matcher(buildConfigFile);
		String result = null;
		if(matcher.find()) {
			result = matcher.group(1);
		}
		return result;
	}

	/**
	 * Extracts Groovy parameters from build config file. Given groovy parameter should have <b>single</b> value.
	 * For example <code>grails.project.work.dir = "target"</code>. And will return <b>target</b> for above case.
	 * If given parameter is not found will return null
	 *
	 * @param buildConfigFile   Build config file
	 * @param groovyParameterName    Groovy parameter name to search. e.g grails.project.test.class.dir
	 * @return Extracted groovy parameter value or null if it could not be found
	 */
	public static String extractSingleStringGroovyParameterValue(File buildConfigFile, String groovyParameterName) throws IOException {
		return extractSingleStringGroovyParameterValue(org.zeroturnaround.bundled.org.apache.commons.io.FileUtils.readFileToString(buildConfigFile), groovyParameterName);
	}

	/**
	 * Removes quotes from both sides of string and returns string without quotes.
	 * If given string is not in quotes or if given value is null, then will return value as it
	 * @param value    Value to unquote
	 * @return Unquoted string or value as it is if quotes are missing or null is given
	 */
	public static String unquoteString(String value) {
		// A length above 1 stops a lone quote character from counting as both the opening and the
		// closing quote. For example, "target" in quotes becomes target.
		if(value != null && value.length()>1 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length()-1);
		}
		return value;
	}

	/**
	 * Extracts JSON text string value or a JSON nested object for given field name, e.g. <code>id</code>
	 *
	 * @param fieldName of the key in the JSON
	 * @param text JSON markup. Note, it is possible to detect a JSON object as a part of well-formed JSON markup
	 * @return The value of the given field name, e.g. foo for &#123; "type": "foo" &#125; and foo, bar for &#123;
	 *         "type": &#123; foo, bar &#125; &#125;.
	 *         If no string or object value is detected for the field, the given text is returned
	 */
	@NotNull
	public static String extractJSONFieldIfDetected(@NotNull String fieldName, @NotNull String text) {
		// Example of JSON when name is za:
		//{ "za": "my string", "zb": null, "zc": 9, "zd": true, "ze": { "z": "z string" } }
		final String regex = String.format("^.*\\{.*\\\"%s\\\"\\s*\\:\\s*(?:\\{(.*?)(?<!\\\\)\\}|\\\"(.*?)(?<!\\\\)\\\").*\\}.*$", Pattern.quote(String.valueOf(fieldName)));
		// With MULTILINE and no DOTALL, the opening brace, the field and the closing brace must
		// all sit on one line. The field name is also matched ignoring case.
		final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		final Matcher matcher = pattern.matcher(text);

		if(matcher.find()) {
			final String group1 = matcher.group(1);
			final String group2 = matcher.group(2);
			// Only one alternative can match, so exactly one of group 1 (object body) and group 2
			// (quoted string) is non-null.
			return StringEscapeUtils.unescapeJson(group1 == null?group2:group1);
		}
		return text;
	}

}
