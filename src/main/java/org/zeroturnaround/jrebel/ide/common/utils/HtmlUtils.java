package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

	private static final Pattern PATTERN_HTML_AHREF = Pattern.compile("\\<\\s*a\\s*(?:[\\S]*\\s)*?\\s*?href\\s*=\\s*\\\"?([^\\s>\"]+)\\\"?\\s*?\\>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	private HtmlUtils() {
	}

	/**
	 * Returns all links, e.g. in a href parts
	 *
	 * @param text to find the links in
	 * @return all found links
	 */
	public static String[] extractAllLinks(String text) {
		final Matcher matcher = PATTERN_HTML_AHREF.matcher(text);
		final List<String> result = new ArrayList<String>();
		while (matcher.find()) {
			result.add(matcher.group(1));
		}
		return result.toArray(new String[result.size()]);
	}

	public static String html(String content) {
		return "<html>" + content + "</html>";
	}

	public static String jRebel() {
		return html("JRebel");
	}

	/**
	 * Wraps the specified content in the H1 HTML tag. The H1 tag is customized to have the zero margin.
	 *
	 * @param content to wrap
	 * @return modified HTML markup
	 */
	public static String h1(String content) {
		return "<h1 style=\"margin:0;\">" + content + "</h1>";
	}

	/**
	 * Wraps the specified content in the H2 HTML tag. The H2 tag is customized to have the zero margin.
	 *
	 * @param content to wrap
	 * @return modified HTML markup
	 */
	public static String h2(String content) {
		return "<h2 style=\"margin:0;\">" + content + "</h2>";
	}

	/**
	 * Makes text large and fat
	 *
	 * @param content of the H3
	 * @return modified HTML markup
	 */
	public static String h3(String content) {
		return "<span style=\"margin:0;\">" + fat(largeText(content)) + "</span>";
	}

	public static String color2HtmlHex(Color color) {
		return "#" + Integer.toHexString(color.getRGB()).substring(2);
	}

	public static String color(String content, Color color) {
		return "<span style=\"color:" + color2HtmlHex(color) + ";\">" + content + "</span>";
	}

	public static String color(String content, String color) {
		return "<span style=\"color:" + color + ";\">" + content + "</span>";
	}

	public static String largeText(String content) {
		return textSize(content, 11);
	}

	public static String textSize(String content, int size) {
		return "<span style=\"font-size:" + size + "px;\">" + content + "</span>";
	}

	public static String smallFat(String content) {
		return fat(textSize(content, 10));
	}

	public static String fat(String content) {
		return "<span style=\"font-weight:bold;\">" + content + "</span>";
	}

	public static String whiteSpace(int count) {
		return org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils.repeat("&nbsp;", count);
	}

	public static String link(String link, String label) {
		return String.format("<a href=\"%s\">%s</a>", link, label);
	}
}
