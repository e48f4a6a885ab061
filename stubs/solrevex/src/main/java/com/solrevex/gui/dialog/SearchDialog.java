// Stand-in for the SolreVex host core (not in this repository, served by no registry): a dialog that searches a text component.
package com.solrevex.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SearchDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public SearchDialog(Component owner, SearchableJTextComponent target) {
		super(SwingUtilities.getWindowAncestor(owner), "Search");
		JTextField pattern = new JTextField(20);
		JCheckBox caseSensitive = new JCheckBox("case sensitive");
		JLabel status = new JLabel(" ");
		JButton find = new JButton("Find next");
		find.addActionListener(e -> status.setText(target.search(pattern.getText(), caseSensitive.isSelected()) ? " " : "not found"));
		JPanel fields = new JPanel();
		fields.add(pattern);
		fields.add(caseSensitive);
		fields.add(find);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(find);
		pack();
		setLocationRelativeTo(owner);
	}
}
