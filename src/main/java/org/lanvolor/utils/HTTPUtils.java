/*
 * Builds the escaped copy in one pass, starting at the input's length, turning each of the five
 * markup characters into its entity reference; a null text throws NullPointerException.
 */
package org.lanvolor.utils;

public class HTTPUtils {

	/**
	 * Escapes text for HTML and XML text and attribute values.
	 */
	public static String canonize(String text) {
		StringBuilder retVal = new StringBuilder(text.length());
		for (char ch : text.toCharArray()) {
			switch (ch) {
				case '&': retVal.append("&amp;"); break;
				case '<': retVal.append("&lt;"); break;
				case '>': retVal.append("&gt;"); break;
				case '"': retVal.append("&quot;"); break;
				case '\'': retVal.append("&#39;"); break;
				default: retVal.append(ch);
			}
		}
		return retVal.toString();
	}
}
