package org.lanvolor.xml;

import org.w3c.dom.Node;

/**
 * A block of XML: an element that may hold data elements and other blocks
 */
public class XMLBlock extends XMLTag {

	public XMLBlock(Node node) {
		super(node);
	}

	/**
	 * Returns the node of the parsed XML, for wrapping in a new XMLBlock
	 *
	 * @param xml
	 */
	public static Node createXMLBlock(String xml) {
		try {
			return LocalXMLProvider.stringToNode(xml);
		} catch (XMLParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
