/*
 * Drives PageOutputter, configured from the outputter.xml test resource, through Spring's mock
 * request and response objects, and checks what each output method writes. The page helper sends
 * one fixed XML page through outputTextPage with an optional request parameter. That lets the same
 * input show the default policy, each _override value and _htmlize side by side. Other tests cover
 * the _showDetails page, PDF and stream output, and the exceptions for an unknown page type,
 * malformed XML and a bad configuration file.
 */
package com.garrinia.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.Cookie;

import org.jdom.JDOMException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Page output by type: XML policies, htmlizing, the details page and binary pages. */
class PageOutputterTest
{
	/**
	 * The whitespace between tags is deliberate. The default policy is expected to strip it,
	 * prettify to re-indent it and leave to return it unchanged.
	 */
	static final String PAGE = "<order id=\"1\">\n  <items>  <item>shirt</item> </items>\n</order>";

	PageOutputter outputter() throws Exception
	{
		// A fresh outputter is built on each call, so no state carries between assertions. new
		// File(URI) needs the resource to sit in a directory, not inside a jar.
		return new PageOutputter(new File(getClass().getResource("/outputter.xml").toURI()), ".gz");
	}

	String page(String param, String value) throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/order");
		if (param != null)
		{
			req.setParameter(param, value);
		}
		MockHttpServletResponse res = new MockHttpServletResponse();
		outputter().outputTextPage(req, res, "xml", PAGE);
		// Every text page must be sent with Cache-Control no-cache, whatever the parameter.
		assertEquals("no-cache", res.getHeader("Cache-Control"));
		return res.getContentAsString();
	}

	@Test
	void xmlPagesFollowTheirPolicyOrTheOverride() throws Exception
	{
		assertEquals("<order id=\"1\"><items><item>shirt</item></items></order>", page(null, null).trim());
		// Line endings are normalised first so the check holds on any platform. Prettify puts each
		// child on its own line, indented by two spaces per level.
		assertTrue(page("_override", "prettify").replace("\r\n", "\n").contains("\n  <items>\n    <item>shirt</item>"));
		// There is no trim here, because leave must return the page exactly as given.
		assertEquals(PAGE, page("_override", "leave"));
		String html = page("_htmlize", "1");
		assertTrue(html.startsWith("<html><body>"));
		// The htmlized page escapes the markup and wraps tokens in spans, so the tag name appears
		// as &lt;order inside a span.
		assertTrue(html.contains("&lt;order</span>"));
		assertTrue(html.contains(">shirt</span>"));
	}

	@Test
	void detailsPageShowsTheRequest() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/order");
		req.setParameter("_showDetails", "1");
		// This parameter has two values. The page joins them with a br tag and escapes the second,
		// giving L<br />&lt;XL&gt;.
		req.addParameter("size", "L", "<XL>");
		req.addHeader("X-Shop", "main");
		req.setCookies(new Cookie("cart_item1", "id:shirt"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		// The content argument never appears, because _showDetails replaces the page with the
		// request's method, path, headers, parameters, cookies and session.
		outputter().outputHTMLPage(req, res, "ignored");
		String page = res.getContentAsString();
		assertTrue(page.startsWith("<html><body><p>POST /order</p>"), page);
		assertTrue(page.contains("<tr><td>X-Shop</td><td>main</td></tr>"));
		assertTrue(page.contains("<tr><td>size</td><td>L<br />&lt;XL&gt;</td></tr>"));
		assertTrue(page.contains("<tr><td>cart_item1</td><td>id:shirt</td></tr>"));
		assertTrue(page.contains("No Current Session"));
		assertEquals("text/html; charset=utf-8", res.getContentType());
		// Creating a session on the same request makes the second page show its id instead of No
		// Current Session.
		req.getSession(true);
		res = new MockHttpServletResponse();
		outputter().outputHTMLPage(req, res, "ignored");
		assertTrue(res.getContentAsString().contains("session " + req.getSession().getId()));
	}

	@Test
	void binaryPages() throws Exception
	{
		byte[] pdf = {'%', 'P', 'D', 'F', 1, 2};
		MockHttpServletResponse res = new MockHttpServletResponse();
		outputter().outputPDFPage(new MockHttpServletRequest(), res, pdf);
		assertArrayEquals(pdf, res.getContentAsByteArray());
		// The content length equals the six bytes of the array.
		assertEquals(6, res.getContentLength());
		assertEquals("application/pdf", res.getContentType());
		res = new MockHttpServletResponse();
		outputter().outputBinaryPage(new Parameters(new MockHttpServletRequest()), res, "pdf",
			new ByteArrayInputStream(pdf));
		assertArrayEquals(pdf, res.getContentAsByteArray());
	}

	@Test
	void unknownTypesAndBadConfigsAreRefused(@TempDir Path tmp) throws Exception
	{
		assertThrows(PageOutputterException.class, () -> outputter().outputTextPage(
			new MockHttpServletRequest(), new MockHttpServletResponse(), "csv", "a,b"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		// Mismatched tags make the page unparseable, so it is refused with PageOutputterException.
		assertThrows(PageOutputterException.class, () -> outputter().outputTextPage(
			new MockHttpServletRequest(), res, "xml", "<order><item></order>"));
		File bad = tmp.resolve("o.xml").toFile();
		Files.writeString(bad.toPath(), "<outputter><pageType id='a' contentType='x'/><pageType id='a' contentType='y'/></outputter>");
		// A duplicate pageType id fails in the constructor, when the file is read, not later when
		// a page is output.
		assertThrows(JDOMException.class, () -> new PageOutputter(bad, null));
		Files.writeString(bad.toPath(), "<outputter><pageType id='a'/></outputter>");
		// A pageType without a contentType is refused the same way.
		assertThrows(JDOMException.class, () -> new PageOutputter(bad, null));
	}
}
