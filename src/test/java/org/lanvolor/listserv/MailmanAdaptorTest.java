/*
 * Runs one MailmanAdaptor through the MailingListAdaptor calls in order: adding lists, adding
 * members (one of them twice), removing a member, then removing lists. The expected arrays show a
 * repeated member stored once and a removed list reporting no members.
 */
package org.lanvolor.listserv;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class MailmanAdaptorTest {

	private MailingListAdaptor lists = new MailmanAdaptor();

	@Test
	public void managesListsAndMembers() {
		lists.addList("announce");
		lists.addList("support");
		assertArrayEquals(new String[] {"announce", "support"}, lists.getListsNames());

		lists.addListMember("support", "ann@localhost");
		lists.addListMember("support", "bob@localhost");
		lists.addListMember("support", "ann@localhost");
		assertArrayEquals(new String[] {"ann@localhost", "bob@localhost"}, lists.getListMembers("support"));
		lists.removeListMember("support", "ann@localhost");
		assertArrayEquals(new String[] {"bob@localhost"}, lists.getListMembers("support"));

		lists.removeList("support");
		assertArrayEquals(new String[] {"announce"}, lists.getListsNames());
		assertArrayEquals(new String[0], lists.getListMembers("support"));
		// Leaves the adaptor with no lists at the end.
		lists.removeList("announce");
	}
}
