/*
 * Exercises Parameters.loadFromRequest on the sample endpoint OrderParams, building mock requests
 * and reading back the typed fields and the collected errors. The request helper opens a session
 * through RightsAndRoles, so loading first resolves the user. The tests cover conversion, the '|'
 * id list, the format and its extras, error codes, the call and address limits, and the users
 * exempt from them. Each test uses its own user names, because the limit checks depend on counts
 * kept for a name across loads.
 */
package org.lanvolor.webtools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.junit.jupiter.api.Test;
import org.lanvolor.webtools.annotation.Description;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ParametersTest {

	@Description(name = "order/get/items", value = "lists the items of an order")
	public static class OrderParams extends Parameters<OrderParams> {
		@NotNull
		@Description(value = "the customer", example = "ann")
		public String customer = null;
		public Integer count = null;
		public String id = null;
		/**
		 * Never named by a request parameter; the test expects it filled from id, split on '|' and
		 * converted to Integer.
		 */
		private List<Integer> idList = null;
	}

	// a request carrying the given name=value pairs, with a session opened for user when it is not null
	static MockHttpServletRequest request(String user, String defaultFormat, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		if (user != null) {
			// A name starting with admin gets the Administrator role, which the exemption test
			// needs; every other user is a Reader.
			String role = user.startsWith("admin") ? "Administrator" : "Reader";
			request.setParameter(RightsAndRoles.sessionKeyName,
					RightsAndRoles.getInstance().openSession(new RightsAndRoles.User(user, defaultFormat, role)));
		}
		// params alternates names and values, so an odd count runs past the end of the array.
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		return request;
	}

	static OrderParams load(MockHttpServletRequest request, MockHttpServletResponse response) {
		return new OrderParams().loadFromRequest(request, response);
	}

	static List<Integer> codes(Parameters<?> params) {
		// Reduces each error to its resultCode, so tests compare plain lists.
		return params.getErrors().stream().map(e -> e.resultCode).collect(Collectors.toList());
	}

	@Test
	public void loadsTypedValuesListsAndFormatExtras() {
		// json+verbose splits into the format json and the extra verbose.
		OrderParams p = load(request("loader", "json", "customer", "ann", "count", "4", "id", "1|2|3", "format", "json+verbose"),
				new MockHttpServletResponse());
		assertEquals(List.of(), codes(p));
		assertEquals("ann", p.customer);
		assertEquals(4, p.count);
		assertEquals(List.of(1, 2, 3), p.idList);
		assertEquals("json", p.format);
		assertTrue(p.hasFormatExtra("verbose"));
	}

	@Test
	public void collectsUnknownInvalidAndConstraintErrors() {
		OrderParams p = load(request("checker", "json", "colour", "red", "count", "many"), new MockHttpServletResponse());
		// Unknown colour gives -2, count many gives -3 and the missing @NotNull customer gives -4;
		// sorting removes any dependence on the order the errors are collected in.
		assertEquals(List.of(-2, -3, -4), codes(p).stream().sorted((a, b) -> b - a).collect(Collectors.toList()));
		assertTrue(p.getErrors().stream().anyMatch(e -> e.message.equals("{count} invalid value: many")));

		OrderParams badList = load(request("checker", "json", "customer", "ann", "id", "1|x"), new MockHttpServletResponse());
		// One bad element fails the whole list with a single -3 whose message shows the raw value.
		assertEquals(List.of(-3), codes(badList));
		assertEquals("{id} invalid value: 1|x", badList.getErrors().get(0).message);
	}

	@Test
	public void requiresAnOpenSession() {
		// Neither a missing key nor a key with no open session gets past the session check: both
		// give -1 with HTTP 401 and leave the fields unset.
		for (MockHttpServletRequest request : Arrays.asList(request(null, null, "customer", "ann"),
				request(null, null, RightsAndRoles.sessionKeyName, "no-such-key"))) {
			OrderParams p = load(request, new MockHttpServletResponse());
			assertEquals(List.of(-1), codes(p));
			assertEquals(401, p.getErrors().get(0).httpResponseCode);
			assertNull(p.customer);
		}
	}

	@Test
	public void takesTheFormatFromTheSession() {
		// With no format parameter the session's default format applies; an explicit format
		// overrides it.
		OrderParams p = load(request("xmlfan", "xml", "customer", "ann"), new MockHttpServletResponse());
		assertEquals("xmlfan", p.getUser().getUserName());
		assertEquals("xml", p.format);
		assertEquals("csv", load(request("xmlfan2", "xml", "customer", "ann", "format", "csv"), new MockHttpServletResponse()).format);
	}

	@Test
	public void blocksUsersPastTheCallLimit() {
		MockHttpServletRequest request = request("busy", "json", "customer", "ann");
		// the limit is 3 calls an interval: a fourth is still counted, the one after it is refused
		for (int i = 0; i < 4; i++) {
			assertEquals(List.of(), codes(load(request, new MockHttpServletResponse())));
		}
		// The fifth load is refused with -6 and HTTP 429 before any field is set, and the next
		// load is refused too.
		OrderParams p = load(request, new MockHttpServletResponse());
		assertEquals(List.of(-6), codes(p));
		assertEquals(429, p.getErrors().get(0).httpResponseCode);
		assertNull(p.customer);
		assertEquals(List.of(-6), codes(load(request, new MockHttpServletResponse())));
	}

	@Test
	public void blocksUsersCallingFromTooManyAddresses() throws InterruptedException {
		MockHttpServletRequest request = request("roaming", "json", "customer", "ann");
		for (String address : new String[] {"127.0.0.2", "127.0.0.3", "127.0.0.4"}) {
			request.setRemoteAddr(address);
			assertEquals(List.of(), codes(load(request, new MockHttpServletResponse())));
		}
		// After calls from three addresses within the interval, another call is refused with -7.
		assertEquals(List.of(-7), codes(load(request, new MockHttpServletResponse())));

		// addresses older than the interval (2 seconds in the tests' settings) no longer count
		MockHttpServletRequest travelling = request("travelling", "json", "customer", "ann");
		for (String address : new String[] {"127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5", "127.0.0.5"}) {
			// The pause ages out the first two addresses, so all five loads from four addresses
			// pass.
			if (address.equals("127.0.0.4")) {
				Thread.sleep(2100);
			}
			travelling.setRemoteAddr(address);
			assertEquals(List.of(), codes(load(travelling, new MockHttpServletResponse())));
		}
	}

	@Test
	public void neverLimitsAdministratorsTrustedLoginsAndTrustedReferrers() {
		MockHttpServletRequest referred = request("partnered", "json", "customer", "ann");
		referred.addHeader("Referer", "https://partner.example/");
		// admin passes as an Administrator, and robot and the partner.example referrer are exempt
		// through the tests' settings, so eight loads, past both limits, all succeed.
		for (MockHttpServletRequest request : Arrays.asList(request("admin", "json", "customer", "ann"),
				request("robot", "json", "customer", "ann"), referred)) {
			for (int i = 0; i < 8; i++) {
				assertEquals(List.of(), codes(load(request, new MockHttpServletResponse())));
			}
		}
	}
}
