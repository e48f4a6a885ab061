/*
 * Lets a table cell holding a SalesForce query be edited through a button that opens a query
 * dialog. The table calls getTableCellEditorComponent, which stores the cell's value in sfQuery
 * and hands back the shared button; clicking it builds a simple and an advanced model from the
 * operator's current parameter and shows the dialog. On confirmation the advanced model's query
 * replaces sfQuery and editing stops, so getCellEditorValue returns it; otherwise editing is
 * canceled. setOperator must be called before the button is clicked.
 */
package com.solrevex.gui.properties.celleditors.value;

import com.solrevex.gui.dialog.salesforce.SalesForceQueryDialog;
import com.solrevex.gui.dialog.salesforce.model.SalesForceAdvancedQueryModel;
import com.solrevex.gui.dialog.salesforce.model.SalesForceSimpleQueryModel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.operator.salesforce.soql.SOQLQuery;
import com.solrevex.parameter.ParameterTypeSalesForceQuery;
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
	/**
	 * Starts as the cell's value when editing starts and is replaced when the dialog is confirmed.
	 * getCellEditorValue returns whatever value is held here.
	 */
	private String sfQuery;
	

	public SalesForceQueryValueCellEditor(final ParameterTypeSalesForceQuery type) {
		this.button = new JButton(new ResourceAction(true, "build_salesforce") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {

				boolean val = false;
				String query = null;
				try {
					// Reads the stored parameter rather than the cell value, so the dialog opens
					// on what the operator currently holds.
					query = operator.getParameters().getParameter(type.getKey());
				}  catch (UndefinedParameterError e1) {
					// fall back to a default query
					query = "SELECT FirstName, LastName FROM Contact";
				}

				// Both models start from the same string; the simple model ends up with no query
				// if the string does not parse.
				SalesForceSimpleQueryModel simpleModel = new SalesForceSimpleQueryModel(query);
				SalesForceAdvancedQueryModel advancedModel = new SalesForceAdvancedQueryModel(query);
				SalesForceQueryDialog dialog = new SalesForceQueryDialog(simpleModel, advancedModel, operator);
				dialog.setVisible(true);
				val = dialog.wasConfirmed();

				if (val) {
					try {
						// Formatting may throw InvalidSOQLQuery; then the raw text from the
						// advanced model is stored unchanged.
						sfQuery = SOQLQuery.formatQuery(advancedModel.getQuery());
					} catch (InvalidSOQLQuery e1) {
						sfQuery = advancedModel.getQuery();
					}
					// Tells the table to fetch getCellEditorValue, which now holds the confirmed
					// query.
					SalesForceQueryValueCellEditor.this.fireEditingStopped();
				} else {
					SalesForceQueryValueCellEditor.this.fireEditingCanceled();
				}

			}
		});
		button.setMargin(new Insets(0, 0, 0, 0));
	}

	@Override
	public boolean rendersLabel() {
		return false;
	}

	@Override
	public boolean useEditorAsRenderer() {
		return true;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// A null value keeps sfQuery null instead of turning it into text.
		sfQuery = value == null ? null : value.toString();
		return button;
	}

	@Override
	public Object getCellEditorValue() {
		return sfQuery;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		return button;
	}

	@Override
	public void setOperator(Operator operator) {
		this.operator = operator;
	}

}
