package org.lanvolor.xml;

/**
 * Thrown when XML can't be parsed
 */
public class XMLParseException extends Exception {

	public XMLParseException(String message) {
		super(message);
	}
}
