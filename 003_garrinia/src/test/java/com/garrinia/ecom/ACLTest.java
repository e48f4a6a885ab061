/*
 * Checks an access list read from a gzip file and again from its own XML form, its refusal of
 * changes when marked immutable, and one built in code. The sample list grants a group its actions
 * through an attribute and overrides them for one user. It also gives a second group its actions
 * as nested value elements.
 */
package com.garrinia.ecom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.jdom.JDOMException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ACLTest
{
	/**
	 * Ann's user entry allows stockUpdate but her group disallows it, and the checks expect the
	 * disallow to win.
	 */
	static final String XML = "<acl id='shop' immutable='true'>"
		+ "<group id='customer' allows='customerRead,orderRead' disallows='stockUpdate'>"
		+ "<users><user id='ann' allows='orderUpdate,stockUpdate'/></users></group>"
		+ "<group id='admin'><allows><value>orderUpdate</value><value>stockUpdate</value></allows></group>"
		+ "</acl>";

	/**
	 * Answers come by group, then user: bob gets only the group's actions, and ann adds
	 * orderUpdate. Admin's nested allows serve any user, and an unknown group allows nothing.
	 */
	static void check(ACL acl)
	{
		assertTrue(acl.actionAllowed("customer", "bob", "orderRead"));
		assertTrue(acl.actionAllowed("customer", "ann", "orderUpdate"));
		assertFalse(acl.actionAllowed("customer", "bob", "orderUpdate"));
		assertFalse(acl.actionAllowed("customer", "ann", "stockUpdate"));
		assertTrue(acl.actionAllowed("admin", "anyone", "stockUpdate"));
		assertFalse(acl.actionAllowed("guest", "ann", "orderRead"));
	}

	@Test
	void readsGzipFileAndAnswersByGroupThenUser(@TempDir Path tmp) throws Exception
	{
		File f = new File(tmp.toFile(), "acl.xml.gz");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(f)))
		{
			out.write(XML.getBytes(StandardCharsets.UTF_8));
		}
		// ".gz" tells the list to unzip the file it reads.
		ACL acl = new ACL(f, ".gz");
		check(acl);
		// Writing the list out and parsing it again must give the same answers.
		check(new ACL(BeansTest.reparse(acl.getAsJDOMElement())));
	}

	@Test
	void immutableListRefusesChanges() throws Exception
	{
		ACL acl = new ACL(BeansTest.parse(XML));
		assertTrue(acl.isImmutable());
		// An immutable list throws IllegalStateException from each kind of change.
		assertThrows(IllegalStateException.class, () -> acl.addUser("customer", "cid", List.of("orderUpdate")));
		assertThrows(IllegalStateException.class, () -> acl.addGroup("x", List.of(), List.of()));
		assertThrows(IllegalStateException.class, () -> acl.removeUser("customer", "ann"));
		assertThrows(IllegalStateException.class, () -> acl.addActionForUser("customer", "ann", "x"));
	}

	@Test
	void builtInCodeAndRepeatsRefused() throws Exception
	{
		ACL acl = new ACL("shop");
		acl.addGroup("customer", List.of("orderRead"), List.of("stockUpdate"));
		acl.addUser("customer", "ann", List.of("orderUpdate"));
		acl.addActionForUser("customer", "ann", "stockRead");
		assertTrue(acl.actionAllowed("customer", "ann", "stockRead"));
		// Removing an action the user was given takes it away again.
		acl.removeActionForUser("customer", "ann", "stockRead");
		assertFalse(acl.actionAllowed("customer", "ann", "stockRead"));
		acl.removeUser("customer", "ann");
		assertFalse(acl.actionAllowed("customer", "ann", "orderUpdate"));
		// A repeated group id, a repeated user within one group, and a list with no id are each
		// refused while reading.
		assertThrows(JDOMException.class, () -> new ACL(BeansTest.parse(
			"<acl><group id='a'/><group id='a'/></acl>")));
		assertThrows(JDOMException.class, () -> new ACL(BeansTest.parse(
			"<acl><group id='a'><users><user id='u'/><user id='u'/></users></group></acl>")));
		assertThrows(JDOMException.class, () -> new ACL(BeansTest.parse("<acl/>")));
	}
}
