package org.lanvolor.xml;

import org.w3c.dom.Node;

/**
 * A tag over any DOM node: an element, or a text or comment node
 *
 * @see org.lanvolor.xml.LocalXMLProvider
 */
public class XMLTag extends LocalXMLProvider {

	public XMLTag(Node node) {
		super(node);
	}
}
