/*
 * Swaps Credentials.factory for a subclass whose loadCredentials hook fills perms, so
 * retrieveCredentials is shown to build through the factory. The default grants nothing at level
 * 0, and a null level counts as neither a role nor a level. The finally block puts back the
 * default factory.
 */
package org.lanvolor.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class CredentialsTest {

	static class EditorCredentials extends Credentials {
		EditorCredentials(String user) {
			super(user);
		}

		protected void loadCredentials() {
			perms.put("editor", 3);
			perms.put("revoked", null);
		}
	}

	@Test
	public void retrievesCredentialsFilledByTheHook() {
		Credentials none = Credentials.retrieveCredentials("ann");
		assertFalse(none.hasRole("editor"));
		assertEquals(0, none.getAccessLevel("editor"));

		Credentials.factory = EditorCredentials::new;
		try {
			Credentials editor = Credentials.retrieveCredentials("bob");
			assertTrue(editor.hasRole("editor"));
			assertEquals(3, editor.getAccessLevel("editor"));
			assertFalse(editor.hasRole("revoked"));
			assertEquals(0, editor.getAccessLevel("revoked"));
		} finally {
			Credentials.factory = Credentials::new;
		}
	}
}
