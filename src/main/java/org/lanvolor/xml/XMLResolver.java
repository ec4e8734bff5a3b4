/*
 * Declares the write side that matches XMLProvider: child values, blocks, text, attributes,
 * metadata fields, and replacing the whole content from a string. In LocalXMLTest, a repeated
 * setValue replaces the existing child's text, and a null attribute value removes that attribute.
 */
package org.lanvolor.xml;

import org.w3c.dom.Node;

/**
 * The methods for setting data into an XML tree
 *
 * @see org.lanvolor.xml.XMLProvider
 */
public interface XMLResolver {

	public XMLDataElement setValue(String key, String value);

	public XMLDataElement createValue(String key, String value);

	public XMLBlock addBlock(XMLBlock newBlk);

	public XMLBlock createBlock(String key);

	public void removeChild(XMLTag tag);

	public void setText(String text);

	public void setAttribute(String key, String value);

	public void setNode(Node node);

	public void setXMLMetaData(XMLMetaData xmd);

	public void setObjectState(char value);

	public void setKey(int keyConstant, String value);

	public void setTimeStamp(int keyConstant, java.sql.Timestamp value);

	public void setStatus(String sm);

	public void setStatusMaskBit(int bit, char option);

	public void setStatusMask(long mask, char option);

	public void setXML(String xml) throws XMLParseException;
}
