package org.lanvolor.html;

import static org.junit.jupiter.api.Assertions.*;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

public class CalendarHTMLTest {

	@Test
	public void drawsTheMonthWithALinkForEachDay() {
		// February 2024 begins on a Thursday and ends on a Thursday: five weeks, Sunday first
		String month = new CalendarHTML(new GregorianCalendar(2024, 1, 10).getTime()).getMiniMonth("events.jsp");
		assertEquals(5, month.split("<tr class=\"cal\">", -1).length - 1);
		assertEquals(35, month.split("<a href=", -1).length - 1);
		// the event id of a day is year + zero-based month * 100 + day
		assertTrue(month.contains("<tr class=\"cal\"><td class=\"caloth\"><ul><li><a href=\"events.jsp#2052\">28</a></li></ul></td>"), month);
		assertTrue(month.contains("<td class=\"cal\"><ul><li><a href=\"events.jsp#2153\">29</a></li></ul></td>"), month);
		assertTrue(month.contains("<a href=\"events.jsp#2226\">2</a></li></ul></td></tr></tbody>"), month);
	}

	@Test
	public void drawsASixthWeekWhenTheMonthNeedsIt() {
		// March 2024 begins on a Friday and ends on a Sunday, the 31st, in its sixth week
		String month = new CalendarHTML(new GregorianCalendar(2024, 2, 1).getTime()).getMiniMonth("");
		assertEquals(6, month.split("<tr class=\"cal\">", -1).length - 1);
		assertTrue(month.contains("<tr class=\"cal\"><td class=\"cal\"><ul><li><a href=\"#2255\">31</a>"), month);
	}
}
