package com.galdarix.internet.conditioner.app.common;

/**
 * Text checks for user input that goes into the XML request bodies.
 */
public class StringUtils {

	/** True for null, "" and text of blanks only. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** False when the text would break an XML element it is pasted into: &lt; &gt; &amp; or control characters. */
	public static boolean isValidXmlContent(String s) {
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<' || c == '>' || c == '&' || (c < 0x20 && c != '\t' && c != '\n' && c != '\r')) {
				return false;
			}
		}
		return true;
	}

	/** Length for the input limits: a character outside Latin-1 (such as a Chinese one) counts 2, others 1. */
	public static int getWordCount(String s) {
		if (s == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			count += s.charAt(i) > 0xFF ? 2 : 1;
		}
		return count;
	}

	/** The text escaped for use as XML element content. */
	public static String encodeString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
