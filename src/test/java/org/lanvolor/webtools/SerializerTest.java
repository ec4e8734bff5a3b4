/*
 * Checks Serializer.output and Serializer.reportErrors by writing into a MockJspWriter backed by a
 * StringWriter, then reading back the text and the response headers. Requests come from
 * ParametersTest's helpers, so each load opens a session, and each format uses its own user name.
 * Item supplies its own JSON map and XML fragment; Row is a plain bean read field by field. The
 * buffer is emptied between outputs in a test, since writes append.
 */
package org.lanvolor.webtools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspWriter;

import org.junit.jupiter.api.Test;
import org.lanvolor.webtools.ParametersTest.OrderParams;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

public class SerializerTest {

	public static class Item implements CustomJsonFields, CustomXMLDoc {
		public Map<String, Object> getJsonMap() {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("name", "Pens");
			map.put("qty", 2);
			return map;
		}

		public String toXML(int tabIndent) {
			return "<item name=\"Pens\" qty=\"2\"/>";
		}
	}

	/**
	 * JUnit Jupiter makes a new test instance for each test method by default, so every test
	 * starts with an empty buffer and a fresh response.
	 */
	private StringWriter written = new StringWriter();
	private JspWriter out = new MockJspWriter(written);
	private MockHttpServletResponse response = new MockHttpServletResponse();

	private OrderParams load(String user, String... params) {
		return ParametersTest.load(ParametersTest.request(user, "json", params), response);
	}

	private String output(String format, Object result, Map<String, Object> hints) throws Exception {
		// output must report that it handled the format, and flush makes sure buffered text has
		// reached written before it is read.
		assertTrue(Serializer.output(response, out, load("writer-" + format, "customer", "ann", "format", format), result, hints));
		out.flush();
		return written.toString();
	}

	@Test
	public void writesJson() throws Exception {
		// JSON puts the list under data with status success, keeping the map's insertion order.
		assertEquals("{\"status\":\"success\",\"data\":[{\"name\":\"Pens\",\"qty\":2}]}", output("json", List.of(new Item()), null));
		assertEquals("application/json", response.getContentType());
	}

	@Test
	public void writesXml() throws Exception {
		// XML wraps the item fragments in an items element whose count is the list size.
		assertEquals("<items count=\"1\"><item name=\"Pens\" qty=\"2\"/></items>", output("xml", List.of(new Item()), null));
		assertEquals("text/xml", response.getContentType());
	}

	@Test
	public void writesCsvWithTheEndpointsFileName() throws Exception {
		// The header comes from the map keys; the string is quoted and the integer 2 comes out as
		// 2.0.
		assertEquals("name,qty\n\"Pens\",2.0\n", output("csv", List.of(new Item()), null));
		assertEquals("attachment; filename=order-items.csv", response.getHeader("Content-Disposition"));
		written.getBuffer().setLength(0);
		// A quote inside a value is doubled, and the newline stays inside the quoted field.
		assertEquals("note\n\"say \"\"hi\"\", then\nleave\"\n", output("csv", List.of(Map.of("note", "say \"hi\", then\nleave")), null));
	}

	@Test
	public void writesAGoogleChartFromTheHints() throws Exception {
		// headings label the columns, keys pick the map entries in that order, and chart bar
		// selects a BarChart.
		Map<String, Object> hints = Map.of("headings", List.of("Name", "Quantity"), "keys", List.of("name", "qty"), "chart", "bar");
		String chart = output("gchart", List.of(new Item().getJsonMap()), hints);
		assertTrue(chart.contains("arrayToDataTable([['Name', 'Quantity'],['Pens', 2]]);"), chart);
		assertTrue(chart.contains("new google.visualization.BarChart("), chart);
		written.getBuffer().setLength(0);
		// With no hints, or with a null result, the message is written in place of a chart.
		assertEquals("gchart response format is not yet available for this endpoint", output("gchart", List.of(), null));
		written.getBuffer().setLength(0);
		Map<String, Object> threeD = Map.of("headings", List.of("Name", "Quantity"), "keys", List.of("name", "qty"), "3d", "true");
		assertEquals("gchart response format is not yet available for this endpoint", output("gchart", null, threeD));
	}

	public static class Row {
		public String name;
		public Object qty;

		Row(String name, Object qty) {
			this.name = name;
			this.qty = qty;
		}
	}

	@Test
	public void writesChartRowsFromBeansQuotingAllButNumbersAndDates() throws Exception {
		Map<String, Object> hints = Map.of("headings", List.of("Name", "When"), "keys", List.of("name", "qty"));
		// The Date constructor text is written unquoted like the number 3, while the plain names
		// are quoted.
		String chart = output("gchart", List.of(new Row("newsprint", 3), new Row("Pens", "new Date(2026, 11, 17)")), hints);
		assertTrue(chart.contains("[['Name', 'When'],['newsprint', 3],['Pens', new Date(2026, 11, 17)]]"), chart);
	}

	@Test
	public void leavesOtherFormatsToTheCaller() throws Exception {
		OrderParams params = load("writer-html", "customer", "ann");
		// Changing the format after loading makes output return false and write nothing, leaving
		// html to the caller.
		params.format = "html";
		assertFalse(Serializer.output(response, out, params, List.of(new Item())));
		assertEquals("", written.toString());
	}

	private String reportErrors(String accept, Parameters<?> params) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		if (accept != null) {
			request.addHeader("Accept", accept);
		}
		Serializer.reportErrors(request, response, out, params);
		return written.toString();
	}

	@Test
	public void reportsTheFirstErrorAsJsonOrXml() {
		OrderParams noSession = load(null, "customer", "ann");
		// fromJSON parses the written text back into a map, so the test doesn't depend on key
		// order.
		assertEquals(Map.of("result", "error", "code", -1, "message", "No open session. Use auth/session/open to open a session"),
				Serializer.fromJSON(reportErrors("application/json", noSession)));
		assertEquals(401, response.getStatus());

		written.getBuffer().setLength(0);
		OrderParams invalid = load("reporter", "count", "x", "format", "xml");
		assertEquals("<error message=\"{count} invalid value: x\" code=\"-3\"/>", reportErrors("text/xml", invalid));
		assertEquals(400, response.getStatus());

		written.getBuffer().setLength(0);
		assertEquals("<error message=\"{count} invalid value: x\" code=\"-3\"/>", reportErrors("*/*", invalid));
	}

	@Test
	public void reportsErrorsOnTheUsagePageForHtmlClients() {
		// An Accept header listing text/html gets the endpoint's usage page, built from its
		// @Description annotations and constraints, with the errors in a table below.
		String page = reportErrors("text/html,application/xhtml+xml", load("browser", "format", "json"));
		assertEquals("text/html", response.getContentType());
		assertTrue(page.contains("<h1>order/get/items</h1><p>lists the items of an order</p>"), page);
		assertTrue(page.contains("<tr><th>customer</th><td>true</td><td>N/A</td><td>the customer</td><td>ann</td></tr>"), page);
		assertTrue(page.contains("<tr><th>format</th><td>false</td><td>specified at session open</td>"), page);
		assertFalse(page.contains("use_cache"), page);
		assertTrue(page.contains("<h3>Errors</h3><table><tbody><tr><td>{customer} must not be null</td><td>-4</td></tr>"), page);
	}

	@Test
	public void reportsNothingWithoutErrors() {
		// With no errors, reportErrors returns null and writes nothing.
		assertNull(Serializer.reportErrors(new MockHttpServletRequest(), response, out, load("quiet", "customer", "ann")));
		assertEquals("", written.toString());
	}
}
