package org.lanvolor.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *  The XMLResolver implementation that writes data into a local DOM node
 *
 * @see org.lanvolor.xml.XMLResolver
 * @see org.lanvolor.xml.XMLProvider
 */
public class LocalXMLResolver implements java.io.Serializable, XMLResolver {

	/** raw DOM node from which this object is built*/
	Node node = null;

	/** the metadata, if any, associated with this object*/
	XMLMetaData myMetaData = null;

	/**
	 * Creates a resolver over the given node and metadata
	 * @param node
	 * @param xmd
	 */
	public LocalXMLResolver(Node node, XMLMetaData xmd) {
		this.node = node;
		myMetaData = xmd;
	}

	/**
	 * Creates a resolver over the given node
	 * @param node
	 */
	public LocalXMLResolver(Node node) {
		this.node = node;
	}

	/**
	 * Creates a resolver without a node
	 */
	public LocalXMLResolver() {
	}

	/**
	 * Sets the value of a data item in the RI, removing all but the first
	 * existing element with the key, creating one if it doesn't exist
	 *
	 * @param key element name
	 * @param value element text
	 */
	public XMLDataElement setValue(String key, String value) {
		XMLDataElement target = null;
		XMLDataElement[] elements =
			LocalXMLProvider.getElements(node, key);
		// Duplicates beyond the first are removed, so afterwards exactly one direct data element
		// has the key. A same-named child with nested elements is not matched, and a new element
		// is then appended beside it.
		for (int i = 1; i < elements.length; i++) {
			removeChild(elements[i]);
		}
		if (elements.length > 0) {
			target = elements[0];
			target.setText(value);
		} else {
			target = createValue(key, value);
		}
		// Marks modified even when the value is unchanged.
		setModified();
		return target;
	}

	/**
	 * Marks the owning document as modified
	 */
	void setModified() {
		setModified(true);
	}
	/**
	 * Stores the modified flag on the owning document
	 */
	void setModified(boolean val) {
		// Stored as user data on the owner document, where LocalXMLProvider.isModified reads it.
		// No handler is registered.
		Boolean mod = new Boolean(val);
		node.getOwnerDocument().setUserData(
			"modified",
			mod,
			null);
	}

	/**
	 * Add a new data item onto a business object RI
	 *
	 * @param key
	 * @param value
	 */
	public XMLDataElement createValue(String key, String value) {
		// Always appends, even when an element with this key exists; setValue is the call that
		// keeps a single one.
		Node newNode =
			this.node.getOwnerDocument().createElement(key);
		this.node.appendChild(newNode);
		XMLDataElement data = new XMLDataElement(newNode);
		data.setText(value);
		setModified();
		return data;
	}

	/**
	 * Add a block to the DOM for this resolver
	 *
	 * @param newBlk
	 */
	public XMLBlock addBlock(XMLBlock newBlk) {
		// The block is rebuilt from its XML string and then imported, since a node owned by
		// another document cannot be appended here. The returned block wraps the imported copy,
		// not newBlk.
		XMLBlock localBlock =
			new XMLBlock(XMLBlock.createXMLBlock(newBlk.toString()));
		localBlock.toString();
		Node newNode =
			this.node.getOwnerDocument().importNode(
				localBlock.getNode(),
				true);
		this.node.appendChild(newNode);
		setModified();
		return new XMLBlock(newNode);
	}

	/**
	 * Add a new block to an XMLResolver
	 * @param key the name of the new block
	 */
	public XMLBlock createBlock(String key) {
		Node newNode =
			this.node.getOwnerDocument().createElement(key);
		this.node.appendChild(newNode);
		setModified();
		return new XMLBlock(newNode);
	}

	/**
	 * Remove a child from this resolver
	 *
	 * @param tag
	 */
	public void removeChild(XMLTag tag) {
		// The tag's node must be a direct child of this node, otherwise the DOM throws
		// NOT_FOUND_ERR.
		this.node.removeChild(tag.getNode());
		setModified();
	}

	/**
	 * Set the text value for the current node, if any
	 *
	 * @param text
	 */
	public void setText(String text) {
		// Only the first text node is replaced. Later text nodes keep their content, so getText
		// may return more than text.
		int i;
		for (i = 0;
			i < this.node.getChildNodes().getLength();
			i++) {
			if (this.node.getChildNodes().item(i).getNodeType()
				== Node.TEXT_NODE) {
				this.node.getChildNodes().item(i).setNodeValue(
					text);
				break;
			}
		}
		// i equals the length only when no text node was found.
		if (i == this.node.getChildNodes().getLength()) {
			// no text node yet, append one
			this.node.appendChild(
				this.node.getOwnerDocument().createTextNode(
					text));
		}
		setModified();
	}

	/**
	 * Set's the value of a block's attribute, if the value is null then it
	 * removes the attribute
	 *
	 * @param key
	 * @param value
	 */
	public void setAttribute(String key, String value) {
		// Setting the attribute first guarantees it exists. The removal for a null value then
		// cannot hit NOT_FOUND_ERR, so null removes the attribute whether or not it was present.
		Document d = this.node.getOwnerDocument();
		Attr attr = d.createAttribute(key);
		attr.setNodeValue(value == null ? "" : value);
		this.node.getAttributes().setNamedItem(attr);
		if (value == null) {
			this.node.getAttributes().removeNamedItem(key);
		}
		setModified();
	}

	/**
	 * Sets the raw DOM node this resolver writes into
	 */
	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Installs the metadata for this object
	 */
	public void setXMLMetaData(XMLMetaData xmd) {
		myMetaData = xmd;
	}

	/**
	 * Sets the object state in the metadata
	 */
	public void setObjectState(char value) {
		// Requires metadata from the two-argument constructor or setXMLMetaData.
		myMetaData.setObjectState(value);
	}

	/**
	 * Sets the requested key in the metadata
	 */
	public void setKey(int keyConstant, String value) {
		myMetaData.setKey(keyConstant, value);
	}

	/**
	 * Sets the requested timestamp in the metadata
	 */
	public void setTimeStamp(
		int keyConstant,
		java.sql.Timestamp value) {
		myMetaData.setTimeStamp(keyConstant, value);
	}

	/**
	 * Sets the status in the metadata
	 */
	public void setStatus(String sm) {
		myMetaData.setStatus(sm);
	}

	/**
	 * Sets a single status mask bit in the metadata
	 */
	public void setStatusMaskBit(int bit, char option) {
		myMetaData.setStatusMaskBit(bit, option);
	}

	/**
	 * Sets the status mask in the metadata
	 *
	 * @param mask the actual bit mask
	 * @param option the byte value option
	 */
	public void setStatusMask(long mask, char option) {
		myMetaData.setStatusMask(mask, option);
	}

	/**
	 * Setting  the xml content of this resolver
	 * @param xml
	 */
	public void setXML(String xml) throws XMLParseException {
		try {
			// Replaces the node with the document element of a newly parsed document. Metadata is
			// kept, and the modified flag is not set.
			setNode(LocalXMLProvider.stringToNode(xml));
		} catch (Exception e) {
			throw (new XMLParseException(e.getMessage()));
		}
	}

	/**
	 * Compares identity of the wrapped DOM node. A null or non-resolver argument gives false.
	 */
	public boolean equals(Object obj) {
		LocalXMLResolver other = null;
		try {
			other = (LocalXMLResolver) obj;
			//very strict, but so be it
			if (node != other.node)
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int hashCode() {
		return System.identityHashCode(node);
	}
}
