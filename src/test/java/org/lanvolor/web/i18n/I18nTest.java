/*
 * Drives the ContextStart and Translate JSP tags the way a container would, through mock page
 * objects. ContextStart must start first on the shared page context. Each Translate then gets the
 * text as its body content, and doAfterBody writes the result to the page writer. The expected
 * pages show Hello becoming Bonjour for a French request, while English, and the untranslated
 * Goodbye, pass through unchanged.
 */
package org.lanvolor.web.i18n;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.jsp.PageContext;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

public class I18nTest {

	// a body content that holds what the tag writes until it is written out, as a JSP container's does
	static class BufferedBodyContent extends MockBodyContent {
		private StringBuilder body;

		BufferedBodyContent(String text, Writer page) {
			super(text, page);
			body = new StringBuilder(text);
		}

		public String getString() {
			return body.toString();
		}

		public void clear() {
			body.setLength(0);
		}

		/**
		 * Keeps what the tag writes in the buffer instead of on the page, so writeOut later copies
		 * only the body's current content.
		 */
		public void write(char[] value, int offset, int length) {
			body.append(value, offset, length);
		}

		public void writeOut(Writer out) throws IOException {
			out.write(getString());
		}
	}

	// runs a page holding <i18n:contextStart/> and the texts, each in <i18n:translate>, separated by spaces
	private String page(Locale locale, String... texts) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addPreferredLocale(locale);
		MockHttpServletResponse response = new MockHttpServletResponse();
		PageContext pageContext = new MockPageContext(new MockServletContext(), request, response);
		ContextStart contextStart = new ContextStart();
		contextStart.setPageContext(pageContext);
		contextStart.doStartTag();
		StringWriter page = new StringWriter();
		for (String text : texts) {
			Translate translate = new Translate();
			translate.setPageContext(pageContext);
			translate.doStartTag();
			translate.setBodyContent(new BufferedBodyContent(text, page));
			translate.doAfterBody();
			page.write(" ");
		}
		// trim drops the space written after the last text.
		return page.toString().trim();
	}

	@Test
	public void translatesForTheRequestsLocale() throws Exception {
		assertEquals("Bonjour Goodbye", page(Locale.FRENCH, "Hello", "Goodbye"));
		assertEquals("Hello Goodbye", page(Locale.ENGLISH, "Hello", "Goodbye"));
	}
}
