// Stand-in for the SolreVex host core (not in this repository, served by no registry): completes what is typed into an editable combo box with the first item that begins with it.
package com.solrevex.gui.tools.autocomplete;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

public class AutoCompleteComboBoxAddition {

	public AutoCompleteComboBoxAddition(JComboBox<?> comboBox) {
		JTextComponent editor = (JTextComponent) comboBox.getEditor().getEditorComponent();
		editor.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if (Character.isISOControl(e.getKeyChar())) {
					return;
				}
				String typed = editor.getText();
				for (int i = 0; i < comboBox.getItemCount(); i++) {
					String item = String.valueOf(comboBox.getItemAt(i));
					if (!typed.isEmpty() && item.startsWith(typed)) {
						editor.setText(item);
						editor.select(typed.length(), item.length());
						return;
					}
				}
			}
		});
	}
}
