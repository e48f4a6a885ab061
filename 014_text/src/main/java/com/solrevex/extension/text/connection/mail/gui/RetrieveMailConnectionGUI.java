/*
 * Builds a two-column form for a mail connection. For each name in the handler's list of mail
 * parameters whose group-prefixed parameter exists in the configuration, a label and a field are
 * added on a new row. createField picks a combo box for the three names with fixed choices and a
 * text or password field for all others. Every field writes each change straight back into its
 * ConfigurationParameter, so there is no separate step that copies the form into the connection.
 */
package com.solrevex.extension.text.connection.mail.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.extension.text.connection.mail.RetrieveMailConnectionHandler;
import com.solrevex.operator.text.tools.MailOperatorTools;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The editor of a mail connection: one field for each value of the "mail" group. Fields with a fixed
 * set of values (method, security, authentication) are choices; edits go straight into the
 * connection's values.
 */
public class RetrieveMailConnectionGUI extends JPanel {

	private static final long serialVersionUID = 1L;

	public RetrieveMailConnectionGUI(Window parent, ConnectionInformation connection, boolean editable) {
		super(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// Small gaps around each cell; WEST keeps the labels and fields left-aligned.
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		// Counts only the rows actually added, so a skipped name leaves no empty row.
		int row = 0;
		for (String name : RetrieveMailConnectionHandler.MAILTYPE_PARAMETERS) {
			ConfigurationParameter parameter = connection.getConfiguration()
					.getParameter(RetrieveMailConnectionHandler.GROUP + "." + name);
			// A name without a parameter in this connection gets no row.
			if (parameter == null) {
				continue;
			}
			JComponent field = createField(name, parameter);
			// When editable is false the fields are shown disabled; their listeners are still
			// attached.
			field.setEnabled(editable);
			c.gridy = row++;
			c.gridx = 0;
			// Labels keep their natural width; weightx 1 on column 1 gives all extra width to the
			// fields, which fill it.
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			add(new JLabel(name), c);
			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(field, c);
		}
	}

	private static JComponent createField(String name, ConfigurationParameter parameter) {
		String[] choices = null;
		if (RetrieveMailConnectionHandler.PARAMETER_MAIL_METHOD.equals(name)) {
			choices = RetrieveMailConnectionHandler.PARAMETER_MAIL_METHOD_VALUES.toArray(new String[0]);
		} else if (RetrieveMailConnectionHandler.PARAMETER_MAILTYPE_SECURITY.equals(name)) {
			choices = MailOperatorTools.SECURITY_VALUES;
		} else if (RetrieveMailConnectionHandler.PARAMETER_MAILTYPE_AUTHENTICATION.equals(name)) {
			choices = MailOperatorTools.AUTHENTICATION_VALUES;
		}
		if (choices != null) {
			JComboBox<String> box = new JComboBox<>(choices);
			box.setSelectedItem(parameter.getValue());
			// Added after the initial selection, so showing the stored value does not write it
			// back.
			box.addActionListener(e -> parameter.setValue((String) box.getSelectedItem()));
			return box;
		}
		// Encrypted parameters get a masking password field; both kinds start 20 columns wide.
		JTextComponent text = parameter.isEncrypted() ? new JPasswordField(parameter.getValue(), 20)
				: new JTextField(parameter.getValue(), 20);
		// Every insert, removal or attribute change writes the whole current text, so after
		// clearing the field the parameter holds an empty string.
		text.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				parameter.setValue(text.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				parameter.setValue(text.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				parameter.setValue(text.getText());
			}
		});
		return text;
	}
}
