package org.lanvolor.webtools;

/***
 * This interface is to just tag objects that have their own custom way to write out XML
 *
 */
public interface CustomXMLDoc {

	public String toXML(int tabIndent);
	
}
