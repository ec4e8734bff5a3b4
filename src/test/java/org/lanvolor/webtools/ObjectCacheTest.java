/*
 * Checks ObjectCache against per-name time-to-live settings: orders keeps an entry through the
 * test, brief drops it within 120 ms, and unset, which has no setting, keeps nothing.
 */
package org.lanvolor.webtools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ObjectCacheTest {

	@Test
	public void keepsObjectsForTheConfiguredTimeToLive() throws Exception {
		ObjectCache<String> orders = new ObjectCache<String>("orders");
		orders.put("7", "Pens");
		assertEquals("Pens", orders.get("7"));
		assertNull(orders.get("8"));

		ObjectCache<String> brief = new ObjectCache<String>("brief");
		brief.put("7", "Pens");
		Thread.sleep(120);
		assertNull(brief.get("7"));
	}

	@Test
	public void keepsNothingWithoutATimeToLive() {
		ObjectCache<String> unset = new ObjectCache<String>("unset");
		unset.put("7", "Pens");
		assertNull(unset.get("7"));
	}
}
