package com.garrinia.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mail merge and mail building against a GreenMail SMTP server on 127.0.0.1 (port 25, the
 * port the library's SMTP setting implies). */
class EmailTest
{
	static final String HOST = "127.0.0.1";
	GreenMail smtp;

	@BeforeEach
	void start()
	{
		smtp = new GreenMail(new ServerSetup(25, HOST, ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@AfterEach
	void stop()
	{
		smtp.stop();
	}

	static Email base()
	{
		Email e = new Email();
		e.setFrom("shop@shop.test");
		e.setSubject("Your order");
		e.setBody("Dear [[NAME]] <[[EMAIL]]>, order [[ORDER]] is on its way.");
		return e;
	}

	@Test
	void senderMailsEveryRecipientWithTheirNameAndAddress() throws Exception
	{
		EmailSender s = new EmailSender();
		s.setBaseEmail(base());
		// LinkedHashMap keeps the recipients in insertion order, and the asserts expect ann's mail
		// first and bob's second.
		Map<String, String> to = new LinkedHashMap<>();
		to.put("ann@shop.test", "Ann");
		to.put("bob@shop.test", "Bob");
		s.setRecipients(to);
		// Keys are the markers as they appear in the body, and the value 42 is turned into text
		// when filled in.
		s.setReplacements(Map.of("[[ORDER]]", 42));
		s.setSmtpHost(HOST);
		// Scheduling for now starts the send, so the test waits up to ten seconds for both
		// messages.
		s.initExecutionTime(new Date());
		assertTrue(smtp.waitForIncomingEmail(10000, 2));
		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals("shop@shop.test", got[0].getFrom()[0].toString());
		assertEquals("Your order", got[1].getSubject());
		// The body is the first part of a multipart message, with bob's name, his address and the
		// order number filled in.
		String bob = GreenMailUtil.getBody(((MimeMultipart)got[1].getContent()).getBodyPart(0));
		assertEquals("Dear Bob <bob@shop.test>, order 42 is on its way.", bob);
		assertTrue(s.getErrors().isEmpty());
	}

	@Test
	void aFailedRecipientStopsTheRunUnlessAllAreTried() throws Exception
	{
		Map<String, String> to = new LinkedHashMap<>();
		to.put("not an address@@", "X");
		to.put("ann@shop.test", "Ann");
		EmailSender s = new EmailSender();
		// A sender with nothing set refuses to schedule.
		assertThrows(IllegalStateException.class, () -> s.initExecutionTime(new Date()));
		s.setBaseEmail(base());
		s.setRecipients(to);
		s.setSmtpHost(HOST);
		// run sends before it returns. The malformed first address fails, its error is kept under
		// that address, and the run stops before ann.
		s.run();
		assertTrue(s.getErrors().get("not an address@@") instanceof MessagingException);
		assertEquals(0, smtp.getReceivedMessages().length);
		// With tryAllUsers set, the run goes past the failure, so ann is mailed and the error map
		// still holds only the bad address.
		s.setTryAllUsers(true);
		s.run();
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		assertEquals(1, s.getErrors().size());
	}

	@Test
	void attachmentsAndHtmlBodyTravelAsParts(@TempDir Path tmp) throws Exception
	{
		File gz = tmp.resolve("report.txt.gz").toFile();
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz)))
		{
			out.write("7 shirts sold".getBytes(StandardCharsets.UTF_8));
		}
		File html = tmp.resolve("page.html").toFile();
		Files.writeString(html.toPath(), "<p>hello</p>");
		Email e = base();
		e.setTo("ann@shop.test");
		e.setBody("<b>sent</b>");
		// The attachment values are of several kinds: text, a gzip file, a URL and an Integer. The
		// map's keys give the part names, in order.
		Map<String, Object> att = new LinkedHashMap<>();
		att.put("note.txt", "thanks");
		att.put("report.txt", gz);
		att.put("page.html", html.toURI().toURL());
		att.put("count.txt", Integer.valueOf(3));
		e.setAttachments(att);
		// With true, the body goes out as HTML. ".gz" makes the file's contents arrive unzipped,
		// and the parts come as the body first, then the attachments in map order, five in all.
		EmailUtils.sendEmail(e, true, HOST, ".gz", "utf-8");
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMultipart mp = (MimeMultipart)smtp.getReceivedMessages()[0].getContent();
		assertEquals(5, mp.getCount());
		assertTrue(mp.getBodyPart(0).isMimeType("text/html"));
		assertEquals("thanks", GreenMailUtil.getBody(mp.getBodyPart(1)));
		assertEquals("report.txt", mp.getBodyPart(2).getFileName());
		assertEquals("7 shirts sold", GreenMailUtil.getBody(mp.getBodyPart(2)).trim());
		assertTrue(GreenMailUtil.getBody(mp.getBodyPart(3)).contains("<p>hello</p>"));
		// The Integer is sent as its text.
		assertEquals("3", GreenMailUtil.getBody(mp.getBodyPart(4)));
		// Each call takes its own host: one where nothing listens fails.
		assertThrows(MessagingException.class, () -> EmailUtils.sendEmail(e, false, "127.0.0.2", null, null));
	}
}
