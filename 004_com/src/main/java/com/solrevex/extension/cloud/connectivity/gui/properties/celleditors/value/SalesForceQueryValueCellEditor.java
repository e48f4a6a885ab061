/*
 * Edits a SalesForce query parameter in a property table through one button that serves as both
 * editor and renderer. Clicking it reads the operator's current value for the parameter, or a
 * fixed Contact query when the value is undefined. It then opens a dialog seeded with simple and
 * advanced models built from that query. On confirm, the advanced model's query becomes the editor
 * value, formatted when possible, and editing stops; otherwise editing is canceled. setOperator
 * must be called before the button is clicked, because the action reads the operator field.
 */
package com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value;

import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.SalesForceQueryDialog;
import com.solrevex.gui.dialog.salesforce.model.SalesForceAdvancedQueryModel;
import com.solrevex.gui.dialog.salesforce.model.SalesForceSimpleQueryModel;
import com.solrevex.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.SOQLQuery;
import com.solrevex.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;

public class SalesForceQueryValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = -771727412083431607L;

	private Operator operator;
	private final JButton button;
	private String sfQuery;
	
	public SalesForceQueryValueCellEditor(final ParameterTypeSalesForceQuery type) {
		this.button = new JButton(new ResourceAction(true, "build_salesforce") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				String query = null;
				try {
					// Reads the stored value by the parameter type's key; an undefined parameter
					// throws, and the handler below supplies a default query instead.
					query = operator.getParameters().getParameter(type.getKey());
				} catch (UndefinedParameterError e1) {
					query = "SELECT FirstName, LastName FROM Contact";
				}
				// Both models start from the same query string, but only the advanced model's
				// query is read back after the dialog closes.
				SalesForceSimpleQueryModel simpleModel = new SalesForceSimpleQueryModel(query);
				SalesForceAdvancedQueryModel advancedModel = new SalesForceAdvancedQueryModel(query);
				SalesForceQueryDialog dialog = new SalesForceQueryDialog(simpleModel, advancedModel, operator);
				dialog.setVisible(true);
				
				boolean wasConfirmed = dialog.wasConfirmed();
				if(wasConfirmed) {
					try {
						// When SOQLQuery cannot format the text, it throws InvalidSOQLQuery and
						// the raw text is kept, so a confirmed edit always yields the dialog's
						// query.
						sfQuery = SOQLQuery.formatQuery(advancedModel.getQuery());
					} catch (InvalidSOQLQuery e1) {
						sfQuery = advancedModel.getQuery();
					}					
					// Stopping the edit lets the table fetch getCellEditorValue, which now returns
					// the new sfQuery.
					fireEditingStopped();
				} else {
					fireEditingCanceled();
				}				
			}
		});
		// Removes the button's inner margins so it fits inside the table cell.
		this.button.setMargin(new Insets(0, 0, 0, 0));
	}	
	
	public boolean rendersLabel() {
		return false;
	}

	public boolean useEditorAsRenderer() {
		return true;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Keeps the cell's current value, so canceling or reading the value without a confirmed
		// edit returns what the cell held; a null cell stays null rather than becoming the text
		// "null".
		sfQuery = value == null ? null : value.toString();
		return button;
	}

	public Object getCellEditorValue() {
		return sfQuery;
	}

	/**
	 * Returns the same button instance as the editor, which matches useEditorAsRenderer returning
	 * true.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return button;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}
}
