package org.lanvolor.xml;

import org.w3c.dom.Node;

/**
 * A data element: a tag holding only text
 */
public class XMLDataElement extends XMLTag {

	public XMLDataElement(Node node) {
		super(node);
	}

	/**
	 * Sets the text of this element
	 *
	 * @param text
	 */
	public void setText(String text) {
		new LocalXMLResolver(node).setText(text);
	}
}
