package org.lanvolor.xml;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The XMLProvider implementation that reads data from a local DOM node.<br>
 * <br>
 * Methods for setting data into the underlying XML tree are to be
 * found in the XMLResolver interface class, while methods for retrieving
 * data are to be found in the XMLProvider class.
 * 
 * 
 * @see org.lanvolor.xml.XMLResolver
 * @see org.lanvolor.xml.XMLProvider
 * 
 */
public class LocalXMLProvider implements java.io.Serializable, XMLProvider {

	private static Logger logger =
		Logger.getLogger(LocalXMLProvider.class);
		
	/** raw DOM node from which this object is built*/
	Node node = null;

	/** the metadata, if any, associated with this object*/
	XMLMetaData myMetaData = null;

	/**
	 * Creates a provider over the given node
	 * @param node
	 */
	public LocalXMLProvider(Node node) {
		this.node = node;
	}

	/**
	 * Return a block for a given XML string
	 * 
	 * @param xml
	 * @return
	 * @throws XMLParseException
	 */
	public static XMLBlock getRoot(String xml) throws XMLParseException {
		// Any failure, including a null string, is reported as XMLParseException carrying only the
		// cause's message.
		try {
			return new XMLBlock(stringToNode(xml));
		} catch (Exception e) {
			throw (new XMLParseException(e.getMessage()));
		}
	}

	/**
	 * Return a given data item from the RI
	 * 
	 * @param key
	 * @return
	 */
	public String getValue(String key) {
		// Only the first match's text is returned; null when no direct child data element has this
		// name.
		XMLDataElement[] elements = getElements(key);
		if (elements.length > 0) {
			return elements[0].getText();
		}
		return null;
	}

	/**
	 * Return the first of the elements with the requested key
	 * 
	 * @param key
	 * @return
	 */
	public XMLDataElement getElement(String key) {
		XMLDataElement[] elements = getElements(key);
		if (elements != null && elements.length > 0) {
			return elements[0];
		}
		return null;
	}

	/**
	 * Return an set of elements from the RI
	 * @param key
	 * @return
	 */
	public XMLDataElement[] getElements(String key) {
		return getElements(node, key);
	}
	
	/**
	 * Return an set of elements from a given node that match the tag key
	 * @param node
	 * @param key
	 * @return
	 */
	public static XMLDataElement[] getElements(Node node, String key) {

		// A child counts as a data element only when every one of its children is a text node. An
		// empty element qualifies; one holding any nested element, comment or processing
		// instruction does not. Only direct children are searched.
		Vector elements = new Vector();
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node maybe = node.getChildNodes().item(i);
			if (maybe.getNodeType() != Node.TEXT_NODE) {
				// data elements have only text nodes as children
				NodeList children = maybe.getChildNodes();
				int j;
				for (j = 0; j < children.getLength(); j++) {
					Node child = children.item(j);
					if (child.getNodeType() != Node.TEXT_NODE) {
						break;
					}
				}
				// j reaches the length only when the inner loop never broke, i.e. no non-text
				// child was found.
				if (j == children.getLength()) {
					// we have an element
					XMLDataElement element = new XMLDataElement(maybe);
					// With a key, match on name only. With a null key, keep everything except
					// elements that have no visible text but do carry attributes: <a x="1"/> is
					// dropped, while <a/> and <a x="1">v</a> are kept.
					if (key != null
						? element.getName().equals(key)
						: !(element.getText().trim().length() < 1
							&& element.getAttributeKeys().length > 0)) {
						elements.addElement(element);
					}
				}
			}
		}
		// Document order is kept, and the result is an empty array, never null, when nothing
		// matches.
		XMLDataElement[] retVal = new XMLDataElement[elements.size()];
		elements.copyInto(retVal);
		return retVal;
	}


	/**
	 *  Return all the elements and their values
	 * @param none
	 * @return list of elements
	 */
	public XMLDataElement[] getElements() {
		return getElements(node, null);
	}

	/**
	 *  Return all the tags and their attributes
	 * @param none
	 * @return XMLTags
	 */
	public XMLTag[] getChildren() {
		// Every direct child becomes a tag, text and comment nodes included; nothing is filtered.
		Vector tags = new Vector();
		XMLTag tag = null;
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node maybe = node.getChildNodes().item(i);

			tag = new XMLTag(maybe);
			tags.addElement(tag);
		}
		XMLTag[] retVal = new XMLTag[tags.size()];
		tags.copyInto(retVal);
		return retVal;
	}

	public XMLBlock[] getBlocks(String key) {
		return getBlocks(key, null);
	}

	public XMLBlock[] getBlocks(String key, Class clas) {
		Vector blocks = new Vector();
		XMLBlock block = null;
		Class carray[] = null;
		Constructor constr = null; 
		// Only direct children are examined. A child is a block when it has no non-blank text
		// child; whitespace-only text between elements does not disqualify it.
		for (Node maybe = node.getFirstChild();
			maybe != null;
			maybe = maybe.getNextSibling()) {
			boolean noSubblocks = true;
			boolean textChild = false;
			if (key == null || maybe.getNodeName().equals(key)) {
			// Scanning stops at the first non-blank text node, so noSubblocks only reflects
			// children seen before that point.
			Node testNode = maybe.getFirstChild();
				while (testNode != null) {
					if (testNode.getNodeType() == Node.TEXT_NODE) {
						if (testNode.getNodeValue() != null && testNode.getNodeValue().trim().length()>0){
							textChild = true;
							break;
						}
					}
					else {
						noSubblocks = false;
					}
					testNode = testNode.getNextSibling();
				}
				if ( ! textChild)  {
					//there is a more efficient way to get built in objects, use
					//'new', but if it is a super class than we have only one
					//way to go
							if (clas != null) {
								try {
									// The (Node) constructor is looked up once per call and reused
									// for every matching child.
									if (carray == null) {
										carray = new Class[1]; 
										carray[0] = Node.class;
										constr = clas.getConstructor(carray);
									}
									if (constr == null) {
										throw new RuntimeException("No " +
											clas.getName() + "(Node) constructor"); 
									}
									// clas must be XMLBlock or a subclass with a public (Node)
									// constructor.
									block = (XMLBlock) constr.newInstance(maybe); 
								} catch (RuntimeException re) {
									throw re;
								} catch (NoSuchMethodException nsme) {
									throw new RuntimeException("No " +
										clas.getName() + "(Node) constructor"); 
								} catch (Throwable e) {
									e.printStackTrace();
									continue;
								}
							}
							else {
								block = new XMLBlock(maybe);
							}
						// With no key, children having neither element children nor attributes are
						// skipped. This keeps bare data elements out of the result and also drops
						// whitespace text nodes between elements. A named lookup keeps them.
						if (key == null
							&& noSubblocks
							&& new XMLTag(maybe).getAttributeKeys().length < 1) {
							//a hack so to not include data blocks
							continue;
						}
						blocks.addElement(block);
					}
				}
			}
		// The array's runtime type is clas, so callers may cast the result to clas[].
		XMLBlock[] retVal = 
			(XMLBlock[]) Array.newInstance(
				clas != null ? clas : XMLBlock.class, 
				blocks.size());
		blocks.copyInto(retVal);
		return retVal;
	}

	public XMLBlock[] getBlocks() {
		return getBlocks(null);
	}

	public XMLBlock[] getBlocks(
		String key,
		String attr1,
		String att1Val) {
		return getBlocks(key, attr1, att1Val, null);
	}
	public XMLBlock[] getBlocks(
		String key,
		String attr1,
		String att1Val, Class clas) {
		// Each attribute pair narrows the selection made by key and class.
		XMLBlock[] retVal = getBlocks(key, clas);
		retVal = filterBlocks(retVal, attr1, att1Val);
		return retVal;
	}

	public XMLBlock[] getBlocks(
		String key,
		String attr1,
		String att1Val,
		String attr2,
		String att2Val) {
		return getBlocks(key, attr1, att1Val, attr2, att2Val, null);
	}

	public XMLBlock[] getBlocks(
		String key,
		String attr1,
		String att1Val,
		String attr2,
		String att2Val, Class clas) {
		// Both attribute pairs must match; the order of filtering does not change the result.
		XMLBlock[] retVal = getBlocks(key, attr1, att1Val, clas);
		retVal = filterBlocks(retVal, attr2, att2Val);
		return retVal;
	}


	public XMLBlock getBlock(String key) {
		// First match in document order, or null.
		XMLBlock[] superset = getBlocks(key);
		if (superset != null && superset.length > 0) {
			return superset[0];
		}
		return null;
	}

	public XMLBlock getBlock(String key, String attr1, String att1Val) {
		XMLBlock[] superset = getBlocks(key, attr1, att1Val);
		if (superset != null && superset.length > 0) {
			return superset[0];
		}
		return null;
	}

	public XMLBlock getBlock(
		String key,
		String attr1,
		String att1Val,
		String attr2,
		String att2Val) {
		XMLBlock[] superset = getBlocks(key, attr1, att1Val, attr2, att2Val);
		if (superset != null && superset.length > 0) {
			return superset[0];
		}
		return null;
	}

	public XMLBlock[] filterBlocks(
		XMLBlock[] superset,
		String attr,
		String attVal) {
		return filterBlocksOneAtATime(superset, attr, attVal);
	}

	/**
	 * Returns the blocks whose attribute attr equals attVal, in an array of
	 * the same type as the first block of the superset
	 */
	public static XMLBlock[] filterBlocksOneAtATime(
		XMLBlock[] superset,
		String attr,
		String attVal) {
		// Matching is exact and case-sensitive. A block lacking the attribute never matches, and a
		// null attVal matches nothing.
		Vector blocks = new Vector();
		for (int i = 0; i < superset.length; i++) {
			String val = superset[i].getAttribute(attr);
			if (val != null && val.equals(attVal)) {
				blocks.addElement(superset[i]);
			}
		}

		XMLBlock[] retVal = null;
		// The result keeps the runtime class of superset[0], so a filtered clas[] can still be
		// cast back. An empty superset falls back to XMLBlock[].
		if (superset.length > 0) {
			retVal =
				(XMLBlock[]) Array.newInstance(
					superset[0].getClass(),
					blocks.size());
		} else {
			retVal = new XMLBlock[blocks.size()];
		}
		blocks.copyInto(retVal);
		return retVal;
	}

	public boolean isModified() {
		// The flag lives on the owner document, so it is shared by every provider and resolver
		// over nodes of that document. An unset flag means false.
		Boolean mod = (Boolean) node.getOwnerDocument().getUserData("modified");
		return mod == null ? false : mod.booleanValue();
	}

	/**
	 * Returns the XML of this node without a leading XML declaration
	 */
	public String toString() {
		String retVal = nodeToString(node);

		if (retVal != null) {
			// A leading declaration starts with "<?", putting the first '?' at index 1. The cutoff
			// of 5 keeps a '?' inside content from being taken for it. For example, "<?xml
			// version="1.0"?><a/>" becomes "<a/>".
			int quest = retVal.indexOf('?');
			if (quest > 0 && quest < 5) {
				//find the end
				int start = retVal.indexOf('<', quest + 1);
				if (start > 0) {
					retVal = retVal.substring(start, retVal.length());
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns the concatenated non-blank text children of this node
	 */
   public String getText() {
		StringBuffer retVal = new StringBuffer("");
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node child = node.getChildNodes().item(i);
			// Whitespace-only text nodes are skipped, but kept nodes are appended untrimmed. CDATA
			// sections are not TEXT_NODE and are left out.
			if (child.getNodeType() == Node.TEXT_NODE
				&& child.getNodeValue() != null
				&& child.getNodeValue().trim().length() > 0)
				retVal.append(node.getChildNodes().item(i).getNodeValue());
		}

		return retVal.toString();
	}

	public String getName() {
		return node.getNodeName();
	}

	/**
	 * Return and attribute for a given key
	 * 
	 * @param key
	 * @return
	 */
	public String getAttribute(String key) {
		String retVal = null;
		try {
			// A missing attribute, or a node without attributes, yields null rather than an
			// exception.
			retVal = node.getAttributes().getNamedItem(key).getNodeValue();
		} catch (Exception e) {
		}
		return retVal;
	}

	/**
	 * Return a flag indicating whether or not the attributes for this block are
	 * empty
	 * 
	 */
	public boolean isAttributesEmpty() {
		return node.getAttributes().getLength() == 0;
	}

	/**
	 * Return an array of attribute keys
	 * 
	 * @return
	 */
	public String[] getAttributeKeys() {
		// drop into another method so much easier to work with
		Attr attrs[] = sortAttributes(node.getAttributes());
		String retVal[] = new String[attrs.length];
		for (int i = 0; i < attrs.length; i++) {
			retVal[i] = attrs[i].getName();
		}
		return retVal;
	}

	/**
	 * Returns the raw DOM node of this object
	 */
	public Node getNode() {
		return node;
	}

	/**
	 * 
	 * @param node
	 */
	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Returns the XML metadata for this resource
	 * @see XMLMetaData
	 */
   public XMLMetaData getXMLMetaData() { return myMetaData; }

   /**
    * Installs the metadata for this object.
    * 
    * @param xmd
    */
   public void setXMLMetaData(XMLMetaData xmd) { myMetaData = xmd; }

   /**
    * Returns the single char that represents the state the object
    * is in, taken from the metadata.
    */
   public char getObjectState() { return myMetaData.getObjectState(); }
       

   /**
    * Returns the requested key from this object's metadata.
    */
   public String getKey(int keyConstant) { return myMetaData.getKey(keyConstant); }

   /**
    * Returns the requested timestamp from this object's metadata.
    */
   public java.sql.Timestamp getTimeStamp(int keyConstant) { return myMetaData.getTimeStamp(keyConstant); }

   /**
    * Returns the status mask from this object's metadata.
    */
   public String getStatusMask() { return myMetaData.getStatusMask(); }
       
   /**
    * Returns the status from this object's metadata.
    */
   public String getStatus( ) { return myMetaData.getStatus(); }

   /**
    * Returns the status as a long from this object's metadata.
    */
   public long getStatusLong( ) { return myMetaData.getStatusLong(); }
	    
   /**
    * Builds an XPath to this node from the document root, with every
    * attribute as a predicate
    */
   public String getXPath() {
   	// Walks up from this node, prepending one step per ancestor, and puts every attribute in as an
   	// equality predicate. A <b id="2"> under a root <a> gives /a/b[@id="2"]. A node not attached
   	// to a document yields a path without the leading slash.
   	String xpath = "";
   	String separator = "";
   	Node n = this.getNode();

   	while (n != null) {
		if (n.getNodeType() == org.w3c.dom.Document.DOCUMENT_NODE) {
			xpath = "/" +  xpath;
			break;
		}
		else {
			NamedNodeMap attrMap = n.getAttributes();
			String attrString = "";
			if (attrMap != null) {
				for (int j=0; j < attrMap.getLength(); j++) {
					Node attr = attrMap.item(j);
					String attVal = attr.getNodeValue();
					char tick = '"';
					// XPath 1.0 string literals have no escape, so the value is quoted with
					// whichever quote it lacks. A value containing both cannot be expressed, and
					// this throws.
					if (attVal.indexOf("\"") >= 0) {
						tick = '\'';
						if (attVal.indexOf("'") >= 0) {
							throw new RuntimeException(
								"data contains both ' and \", which is not allowed in XPath");
						}
					}
					// Predicates are prepended, so they appear in reverse attribute-map order.
					attrString = "[@" 
						+ attr.getNodeName() 
						+ "=" 
						+ tick 
						+ attVal 
						+ tick
						+ "]" 
						+ attrString;
				}
			}
			xpath = n.getNodeName() +attrString + separator + xpath;
			separator = "/";
		}
		n = n.getParentNode();
	    }
	    
	    return xpath;
	}
	    
	       
	/**
    * Returns the tags selected by an XPath using the javax.xml.xpath
    * package, resolving nsPrefix to nsURI.
    *
    * @param xPath - the XPath expression in string format
    * @param nsPrefix - the namespace prefix used in the expression
    * @param nsURI - the namespace URI of the prefix
    */
   public XMLTag[] getTagsFromXPath(String xPath, String nsPrefix, String nsURI) { 
   	  return getTagsFromXPath(xPath, null, nsPrefix, nsURI);
   }
       
   /**
    * Returns the tags selected by an XPath using the javax.xml.xpath
    * package.
    *
    * @param xPath - the XPath expression in string format
    */
   public XMLTag[] getTagsFromXPath(String xPath) { 
   	  return getTagsFromXPath(xPath, null, null, null);
   }
       
   /**
    * Returns the tags selected by an XPath using the javax.xml.xpath
    * package. 
    *
    * @param xPathExpression - the XPath expression in string format
    * @param cls - the class of the return value tags, 
    *               if null then XMLTag.class will be utilized
    */
   public XMLTag[] getTagsFromXPath(String xPathExpression, Class cls) { 
   	  return getTagsFromXPath(xPathExpression, cls, null, null);
   }
       
   /**
    * Returns the tags selected by an XPath using the javax.xml.xpath
    * package. Without a prefix and URI, the prefix "ns" maps to the
    * namespace of this node.
    *
    * @param xPathExpression - the XPath expression in string format
    * @param cls - the class of the return value tags, 
    *               if null then XMLTag.class will be utilized
    * @param nsPrefix - the namespace prefix used in the expression
    * @param nsURI - the namespace URI of the prefix
    */
   public XMLTag[] getTagsFromXPath(
   		String xPathExpression, 
   		Class cls, 
   		final String nsPrefix, 
   		final String nsURI) { 
   		
   		
	    Vector vals = new Vector();
	    Constructor constr = null;
	    Class carray[] = null;
	    if (cls != null) {
		    try {
				carray = new Class[1]; 
				carray[0] = Node.class;
				// A cls without a public (Node) constructor fails here with a RuntimeException,
				// before any evaluation.
				constr = cls.getConstructor(carray);
				if (constr == null) {
					throw new RuntimeException("No " +
						cls.getName() + "(Node) constructor"); 
				}
		    } catch (RuntimeException re) {
		    	throw re;
		    } catch (NoSuchMethodException nsme) {
		    	throw new RuntimeException("No " +
		    		cls.getName() + "(Node) constructor");
		    } catch (Throwable e) {
		    	e.printStackTrace();
		    }
	    }

   		try {
	        // create an XPath object
		    XPathFactory xpfactory = XPathFactory.newInstance();
		    XPath xPath = xpfactory.newXPath();
		    
		    // An explicit prefix and URI take precedence, and only that one prefix resolves.
		    if (nsPrefix != null && nsURI != null) {
			    xPath.setNamespaceContext(new NamespaceContext() {

					public String getNamespaceURI(String prefix) {
						return prefix.equals(nsPrefix) ? nsURI : null;
					}
					public Iterator<String> getPrefixes(String val) {
						return null;
					}
					public String getPrefix(String uri) {
					  return null ;
					}
				});
			 }
			 else {
			 	// Otherwise "ns" is bound to this node's namespace. XPath 1.0 has no default
			 	// namespace, so unprefixed names match only elements in no namespace.
			 	final String rootNamespace = getNode().getNamespaceURI();
			 	if (rootNamespace != null) {
				 	xPath.setNamespaceContext(new NamespaceContext() {
				 		public String getNamespaceURI(String prefix) {
				 			if ("ns".equals(prefix)) {
				 				return rootNamespace;
				 			}
							return null;
						}
						public String getPrefix(String uri) {
							return null;
						}
						
						public Iterator getPrefixes(final String uri) {
							return null;
						}
	
				 	});
				 }
			 }
        	        	 
		    // Evaluated with this node as context, so relative expressions start here.
		    NodeList nodes = (NodeList)xPath.evaluate(
		                 xPathExpression, 
		                 this.getNode(), 
		                 XPathConstants.NODESET);

		    for (int i = 0; i < nodes.getLength(); i++) {
		    	Node n = nodes.item(i);
		    	vals.add(
		    		constr == null ? 
		    		new XMLTag(n) : 
		    		(XMLTag) constr.newInstance(n));
		    }
	   	}
	   	catch (Exception e) {
	   		throw new RuntimeException(e);
	   	}
	   	XMLTag[] retTags = null;	
		// The runtime type is cls when its constructor was found, so the result may be cast to
		// cls[].
		if (vals.size() < 1) {
			retTags = (XMLTag[]) Array.newInstance(
			   	constr == null ? 
			   	XMLTag.class : 
			   	cls, 
			   	0);	   	
			   	
		}
		else {
			retTags = (XMLTag[]) Array.newInstance(
			   	constr == null ? 
			   	XMLTag.class : 
			   	cls, 
			   	vals.size());
			vals.copyInto(retTags);	   	
		}
		return retTags;
	}
	       
   /**
    * Returns the parent of this block of XML, if this is the root
    * block then the parent returned is null
    */
   public XMLBlock getParent() { 
		Node node = this.getNode();
		Node parent = node.getParentNode();
		// A node directly under the document is the root block and has no parent block.
		if (parent.getNodeType() == Node.DOCUMENT_NODE) {
			return null;
		}
		return new XMLBlock(parent);
	}
        
	/**
	 * Compares identity of the wrapped DOM node, not structure. A null or non-provider argument
	 * gives false.
	 */
	public boolean equals(Object obj) {
		LocalXMLProvider other = null;
		try {
			other = (LocalXMLProvider) obj;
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

	public static String nodeToString(Node node) {
		return nodeToString(node, false);
	}

	public static String nodeToString(Node node, boolean canonical) {

		java.io.ByteArrayOutputStream out =
			new java.io.ByteArrayOutputStream();
		nodeToStream(node, out, canonical);
		return out.toString(java.nio.charset.StandardCharsets.UTF_8);
	}

	public static void nodeToStream(
		Node node,
		java.io.OutputStream out) {
		nodeToStream(node, out, false);
	}

	public static void nodeToStream(
		Node node,
		java.io.OutputStream out,
		boolean canonical) {

			// Use a Transformer for output
			TransformerFactory tFactory =
				TransformerFactory.newInstance();
			try {
				// An identity transformer writes the node unchanged, including the XML declaration
				// that toString strips.
				Transformer transformer =
					tFactory.newTransformer();
	
				DOMSource source = new DOMSource(node);
				StreamResult result = new StreamResult(out);
				transformer.transform(source, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public static Node stringToNode(String xml)
		throws XMLParseException {
		return streamToNode(
			new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	public static Node streamToNode(java.io.InputStream in)
		throws XMLParseException {
		try {
			//get the DOM Doc
			DocumentBuilderFactory dbf =
				DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of parsing
			try {
				// External entities and external DTD loading are switched off. A parser that
				// rejects a feature still parses, just without that setting.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException unsupported) {
				// the parser does not support these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			// Returns the document element, skipping any leading comments, processing instructions
			// and doctype. The node stays owned by the parsed Document.
			Node n = null;
			for (n = doc.getFirstChild();
				n != null && n.getNodeType() != Node.ELEMENT_NODE;
				n = n.getNextSibling());
			return n;
	
		} catch (ParserConfigurationException pe) {
			// Every parse failure becomes XMLParseException carrying the cause's text.
			throw new XMLParseException(pe.toString());
		} catch (SAXException se) {
			throw new XMLParseException(se.toString());
		} catch (IOException ioe) {
			throw new XMLParseException(ioe.toString());
		} 
	}

	/**
	 * Returns a sorted array of attributes.
	 */
	static Attr[] sortAttributes(NamedNodeMap attrs) {

		// A null map, as for non-element nodes, gives an empty array.
		int len = (attrs != null) ? attrs.getLength() : 0;
		Attr array[] = new Attr[len];
		for (int i = 0; i < len; i++) {
			array[i] = (Attr) attrs.item(i);
		}
		// Selection sort by node name using String.compareTo, so uppercase sorts before lowercase:
		// "Z" comes before "a".
		for (int i = 0; i < len - 1; i++) {
			String name = array[i].getNodeName();
			int index = i;
			for (int j = i + 1; j < len; j++) {
				String curName = array[j].getNodeName();
				if (curName.compareTo(name) < 0) {
					name = curName;
					index = j;
				}
			}
			if (index != i) {
				Attr temp = array[i];
				array[i] = array[index];
				array[index] = temp;
			}
		}
		return (array);

	} // sortAttributes(NamedNodeMap):Attr[]
}
