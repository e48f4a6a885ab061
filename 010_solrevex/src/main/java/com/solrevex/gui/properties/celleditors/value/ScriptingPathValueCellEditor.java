/*
 * Edits a scripting path setting with a file chooser plus a button that runs the setting's setup
 * test on the entered path. The test result appears in a message dialog whose text key depends on
 * success or failure. When the tester offers an extra action, the dialog carries a link that first
 * closes the dialog and then runs that action.
 */
package com.solrevex.gui.properties.celleditors.value;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkButton;
import com.solrevex.gui.tools.dialogs.MessageDialog;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeScriptingPath;
import com.solrevex.tools.config.actions.ActionResult;

import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Cell editor for a file chooser together with a scripting setup test button.
 */
public class ScriptingPathValueCellEditor extends FileValueCellEditor {

    private static final long serialVersionUID = -6628830372102221072L;

    private final ParameterTypeScriptingPath type;

    public ScriptingPathValueCellEditor(ParameterTypeScriptingPath type) {
        super(type);
        this.type = type;
        addButton(createFileChooserButton(), -1);
        addButton(createScriptingTestButton(), 0);
    }

    private JButton createScriptingTestButton() {
        JButton button = new JButton(new ResourceAction(true, "r_scripting.test") {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // An empty cell yields a plain notice instead of a test, since
                // String.valueOf(null) would pass the text "null" as a path.
                if (getCellEditorValue() == null) {
                    SwingTools.showMessageDialog("r_scripting.test.empty");
                } else {
                    String path = String.valueOf(getCellEditorValue());
                    ActionResult result = type.getSetupTester().scriptingSetupTest(path);
                    // showActionLink may return null, which selects the plain dialog without a
                    // link.
                    ResourceAction extraAction = type.getSetupTester().showActionLink();
                    showMessageDialogWithLink(result, extraAction);
                }
            }

        });
        button.setMargin(new Insets(0, 0, 0, 0));
        return button;
    }

    private void showMessageDialogWithLink(ActionResult result, ResourceAction extraAction) {
        String key = result.getResult() == ActionResult.Result.SUCCESS ? "r_scripting.test.success" : "r_scripting.test.failure";
        if (extraAction == null) {
            SwingTools.showMessageDialog(key, result.getMessage());
        } else {
            // The panel first gets a link bound only to the action so the dialog is built around
            // that content. It is then swapped for a link from makeLinkButton, which needs the
            // finished dialog so it can dispose it.
            JPanel panel = new JPanel();
            panel.add(new LinkButton(extraAction));
            MessageDialog dialog = new MessageDialog(key, panel, result.getMessage());
            panel.removeAll();
            panel.add(makeLinkButton(extraAction, dialog));
            dialog.setVisible(true);
        }
    }

    private LinkButton makeLinkButton(final ResourceAction action, final MessageDialog dialog) {
        LinkButton actionLink = new LinkButton(new ResourceAction(action.getKey()) {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is disposed before the wrapped action runs, so it does not stay open
                // behind whatever the action does.
                dialog.dispose();
                action.actionPerformed(e);
            }
        });
        return actionLink;
    }

    @Override
    public void setOperator(Operator operator) {
        // Currently we do nothing here, as an Operator is not needed for the ScriptingTestButton
    }

    @Override
    public boolean rendersLabel() {
        return false;
    }

}
