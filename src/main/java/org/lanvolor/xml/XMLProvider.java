/*
 * Declares the read side of the XML wrapper: queries on the wrapped DOM node for child values,
 * data elements, blocks filtered by name, up to two attribute pairs and an optional class to build
 * them as, plus attributes, XPath lookups, the parent and the metadata fields. XMLResolver
 * declares the matching writes, and LocalXMLTest runs these queries on XMLBlock objects.
 */
package org.lanvolor.xml;

import org.w3c.dom.Node;

/**
 * The methods for retrieving data from an XML tree
 *
 * @see org.lanvolor.xml.XMLResolver
 */
public interface XMLProvider {

	/**
	 * LocalXMLTest expects the text of the named child data element, and null when that child is a
	 * block.
	 */
	public String getValue(String key);

	public XMLDataElement getElement(String key);

	public XMLDataElement[] getElements(String key);

	public XMLDataElement[] getElements();

	public XMLTag[] getChildren();

	public XMLBlock[] getBlocks(String key);

	/**
	 * LocalXMLTest expects blocks whose class constructor throws to be left out of the result, not
	 * to fail the call.
	 */
	public XMLBlock[] getBlocks(String key, Class clas);

	public XMLBlock[] getBlocks();

	public XMLBlock[] getBlocks(String key, String attr1, String att1Val);

	public XMLBlock[] getBlocks(String key, String attr1, String att1Val, Class clas);

	public XMLBlock[] getBlocks(String key, String attr1, String att1Val, String attr2, String att2Val);

	public XMLBlock[] getBlocks(String key, String attr1, String att1Val, String attr2, String att2Val, Class clas);

	public XMLBlock getBlock(String key);

	public XMLBlock getBlock(String key, String attr1, String att1Val);

	public XMLBlock getBlock(String key, String attr1, String att1Val, String attr2, String att2Val);

	public XMLBlock[] filterBlocks(XMLBlock[] superset, String attr, String attVal);

	public boolean isModified();

	public String getText();

	public String getName();

	public String getAttribute(String key);

	public boolean isAttributesEmpty();

	public String[] getAttributeKeys();

	public Node getNode();

	public void setNode(Node node);

	public XMLMetaData getXMLMetaData();

	public void setXMLMetaData(XMLMetaData xmd);

	public char getObjectState();

	public String getKey(int keyConstant);

	public java.sql.Timestamp getTimeStamp(int keyConstant);

	public String getStatusMask();

	public String getStatus();

	public long getStatusLong();

	public String getXPath();

	public XMLTag[] getTagsFromXPath(String xPath, String nsPrefix, String nsURI);

	public XMLTag[] getTagsFromXPath(String xPath);

	public XMLTag[] getTagsFromXPath(String xPathExpression, Class cls);

	public XMLTag[] getTagsFromXPath(String xPathExpression, Class cls, String nsPrefix, String nsURI);

	/**
	 * Null at the document root.
	 */
	public XMLBlock getParent();
}
