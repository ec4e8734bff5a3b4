/*
 * Exercises the XML wrapper end to end on one order document. It covers reading through values,
 * blocks, attribute filters, XPath and parent links, and building blocks through a subclass whose
 * constructor can fail. It also covers rejecting malformed input, editing through a
 * LocalXMLResolver and keeping metadata. Edits show up in the XMLBlock at once because the
 * resolver wraps the same DOM node.
 */
package org.lanvolor.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

public class LocalXMLTest {

	static final String ORDER = "<order id=\"7\"><name>Pens</name><item sku=\"a\"><qty>2</qty></item><item sku=\"b\"><qty>5</qty></item></order>";

	@Test
	public void readsXml() throws Exception {
		XMLBlock order = LocalXMLProvider.getRoot(ORDER);
		assertEquals("Pens", order.getValue("name"));
		// item is a block, not a data element, so its value is null.
		assertNull(order.getValue("item"));
		assertEquals(2, order.getBlocks("item").length);
		// With no key, only the item elements count; name, which holds just text, is left out.
		assertEquals(2, order.getBlocks().length);
		XMLBlock b = order.getBlock("item", "sku", "b");
		assertEquals("5", b.getValue("qty"));
		assertNull(order.getBlock("item", "sku", "c"));
		assertEquals("/order[@id=\"7\"]/item[@sku=\"b\"]", b.getXPath());
		assertEquals(order, b.getParent());
		assertNull(order.getParent());
		assertArrayEquals(new String[] {"name", "item", "item"}, java.util.Arrays.stream(order.getChildren()).map(XMLTag::getName).toArray());

		XMLTag[] quantities = order.getTagsFromXPath("item/qty");
		assertEquals(2, quantities.length);
		assertEquals("2", quantities[0].getText());
		assertEquals(XMLBlock.class, order.getTagsFromXPath("item", XMLBlock.class).getClass().getComponentType());
		assertEquals(ORDER, order.toString());
		assertFalse(order.isModified());
		// A provider wrapping the same node equals the block and hashes alike, so the set holds
		// one entry.
		assertEquals(1, new HashSet<Object>(Arrays.asList(order, new LocalXMLProvider(order.getNode()))).size());

		// the tests run with a platform charset other than UTF-8 (see the pom)
		XMLBlock cafe = LocalXMLProvider.getRoot("<name>Café</name>");
		assertEquals("Café", cafe.getText());
		// Non-ASCII text must survive both parsing and toString unchanged.
		assertEquals("<name>Café</name>", cafe.toString());
	}

	public static class SkuBlock extends XMLBlock {
		public SkuBlock(Node node) {
			super(node);
			// Throwing for sku a lets the getBlocks test check that such a block is dropped.
			if (getAttribute("sku").equals("a")) {
				throw new IllegalArgumentException("sku a is withdrawn");
			}
		}
	}

	@Test
	public void leavesOutBlocksThatCannotBeBuilt() throws Exception {
		XMLBlock[] items = LocalXMLProvider.getRoot(ORDER).getBlocks("item", SkuBlock.class);
		assertEquals(1, items.length);
		assertEquals("b", items[0].getAttribute("sku"));
	}

	@Test
	public void refusesMalformedXml() {
		assertThrows(XMLParseException.class, () -> LocalXMLProvider.getRoot("<order><name>Pens</order>"));
		// A string with no element in it is refused.
		assertThrows(XMLParseException.class, () -> new LocalXMLResolver().setXML("order"));
		// A malformed XPath expression comes out as an unchecked exception rather than
		// XMLParseException.
		assertThrows(RuntimeException.class, () -> LocalXMLProvider.getRoot(ORDER).getTagsFromXPath("item["));
	}

	@Test
	public void editsXml() throws Exception {
		XMLBlock order = LocalXMLProvider.getRoot(ORDER);
		XMLResolver resolver = new LocalXMLResolver(order.getNode());
		resolver.setValue("name", "Ink");
		// The second call replaces the text of the same name element, leaving one.
		resolver.setValue("name", "Paper");
		assertEquals(1, order.getElements("name").length);
		assertEquals("Paper", order.getValue("name"));
		assertTrue(order.isModified());

		resolver.createValue("note", "urgent");
		// createBlock returns the new empty element, and a resolver on its node gives it an
		// attribute, shown later as <box size="large"/>.
		new LocalXMLResolver(resolver.createBlock("box").getNode()).setAttribute("size", "large");
		// A block parsed from a separate document comes back attached, with order as its parent.
		XMLBlock added = resolver.addBlock(LocalXMLProvider.getRoot("<item sku=\"c\"><qty>1</qty></item>"));
		assertEquals(order, added.getParent());
		resolver.removeChild(order.getBlock("item", "sku", "a"));
		// New children are appended after the existing ones, in call order.
		assertEquals("<order id=\"7\"><name>Paper</name><item sku=\"b\"><qty>5</qty></item><note>urgent</note>"
				+ "<box size=\"large\"/><item sku=\"c\"><qty>1</qty></item></order>", order.toString());

		resolver.setAttribute("id", "8");
		// A null value for an absent attribute adds nothing; later, null for id removes it.
		resolver.setAttribute("status", null);
		resolver.setText("rush");
		assertEquals("8", order.getAttribute("id"));
		assertArrayEquals(new String[] {"id"}, order.getAttributeKeys());
		assertEquals("rush", order.getText());
		resolver.setAttribute("id", null);
		assertTrue(order.isAttributesEmpty());

		LocalXMLResolver replaced = new LocalXMLResolver(order.getNode());
		// setXML points the resolver at the parsed content, which is read back through its node
		// field.
		replaced.setXML("<order><name>Glue</name></order>");
		assertEquals("Glue", new LocalXMLProvider(replaced.node).getValue("name"));
		assertEquals(1, new HashSet<Object>(Arrays.asList(replaced, new LocalXMLResolver(replaced.node))).size());
	}

	@Test
	public void keepsMetaData() throws Exception {
		XMLMetaData metaData = new XMLMetaData();
		XMLBlock order = LocalXMLProvider.getRoot(ORDER);
		order.setXMLMetaData(metaData);
		// The block and the resolver share one XMLMetaData, so what the resolver sets, the block
		// reads.
		XMLResolver resolver = new LocalXMLResolver(order.getNode(), metaData);
		Timestamp shipped = Timestamp.valueOf("2026-12-01 10:00:00");
		resolver.setObjectState('M');
		resolver.setKey(1, "ORD-7");
		resolver.setTimeStamp(2, shipped);
		resolver.setStatus("42");
		resolver.setStatusMaskBit(3, 'Y');
		// 0b101 sets bits 0 and 2 to N; bit 3 keeps the Y set before, and bit 1 was padded blank,
		// giving "N NY".
		resolver.setStatusMask(0b101, 'N');
		assertEquals('M', order.getObjectState());
		assertEquals("ORD-7", order.getKey(1));
		// Key 2 was never set, so it reads as null.
		assertNull(order.getKey(2));
		assertEquals(shipped, order.getTimeStamp(2));
		assertEquals("42", order.getStatus());
		assertEquals(42L, order.getStatusLong());
		assertEquals("N NY", order.getStatusMask());
	}
}
