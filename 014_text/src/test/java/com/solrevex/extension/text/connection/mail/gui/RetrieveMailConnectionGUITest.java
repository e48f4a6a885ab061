/*
 * Registers the GUI provider for the mail-retrieval connection type and builds an editable editor
 * for a new connection. It then checks that edits in the editor's Swing components go straight
 * into the connection's configuration parameters. The editor's children alternate label and field
 * in parameter order, so the field for parameter k sits at index 2k+1. A second, read-only editor
 * built on the same connection shows the edited host with its field disabled.
 */
package com.solrevex.extension.text.connection.mail.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.text.connection.mail.RetrieveMailConnectionHandler;

/** The mail connection's editor, made as initGui registers it (headless: its fields are not shown). */
class RetrieveMailConnectionGUITest {

	@Test
	void editsGoIntoTheConnectionValues() {
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(RetrieveMailConnectionGUI::new,
				RetrieveMailConnectionHandler.INSTANCE.getType());
		ConnectionInformation connection = RetrieveMailConnectionHandler.INSTANCE.createNewConnectionInformation("mail");
		// The lookup uses a literal type key, which must equal the handler's registered type for
		// the provider above to be found.
		JComponent editor = ConnectionGUIRegistry.INSTANCE.getGUIProvider("text:mail_retrieve").edit(null, connection,
				true);
		Component[] fields = editor.getComponents(); // label, field, label, field ... in the order of the parameters
		// Two children per parameter; a parameter without its label or field would shift every
		// index used below.
		assertEquals(2 * RetrieveMailConnectionHandler.MAILTYPE_PARAMETERS.size(), fields.length);
		@SuppressWarnings("unchecked")
		JComboBox<String> method = (JComboBox<String>) fields[1];
		assertEquals("imap", method.getSelectedItem());
		method.setSelectedItem("pop3");
		((JTextField) fields[3]).setText("127.0.0.1");
		((JPasswordField) fields[9]).setText("secret");
		// No save step runs between the edits and these reads, so each component must write its
		// value through when it changes.
		assertEquals("pop3", connection.getConfiguration().getParameter("mail.method").getValue());
		assertEquals("127.0.0.1", connection.getConfiguration().getParameter("mail.host").getValue());
		assertEquals("secret", connection.getConfiguration().getParameter("mail.passwd").getValue());

		// The third argument false builds the read-only editor over the values just edited.
		Component[] readOnly = new RetrieveMailConnectionGUI(null, connection, false).getComponents();
		assertEquals("127.0.0.1", ((JTextField) readOnly[3]).getText());
		assertTrue(Arrays.stream(fields).allMatch(Component::isEnabled));
		assertFalse(((JTextField) readOnly[3]).isEnabled());
	}
}
