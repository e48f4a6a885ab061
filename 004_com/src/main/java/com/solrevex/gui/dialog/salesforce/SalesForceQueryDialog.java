/*
 * Lays out the simple and advanced cards in one CardLayout and hands control to a Controller built
 * in the constructor through createController, which subclasses override. The controller reads the
 * simple card through the public getters (object, fields, filters, sorting, AND flag, limit) and
 * reads the advanced text. It calls switchToSimpleGUI or switchToAdvancedGUI to show a card filled
 * from the models. OK commits any open table edit, asks the controller for an error, lets it
 * update the advanced query and then closes. The caller reads wasConfirmed once the modal dialog
 * returns.
 */
package com.solrevex.gui.dialog.salesforce;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import com.solrevex.gui.dialog.salesforce.model.SalesForceAdvancedQueryModel;
import com.solrevex.gui.dialog.salesforce.model.SalesForceSimpleQueryModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.salesforce.soql.AtomicExpression;
import com.solrevex.operator.salesforce.soql.ComparisonOperator;
import com.solrevex.operator.salesforce.soql.OrderBy;
import com.solrevex.operator.salesforce.soql.SortingOrder;
import com.solrevex.tools.I18N;

/**
 * The dialog that builds a SOQL query: a simple card (object, fields, filters joined by AND or OR,
 * sorting, limit) and an advanced card (the query as text). The controller moves the query between the
 * two models and checks it; OK keeps the advanced model's query.
 */
public class SalesForceQueryDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** What the dialog asks of its controller; each generation of the plug-in has its own controller. */
	public interface Controller {

		void toggleGUIMode();

		/**
		 * Null means the query may be accepted. Any other text is shown under the simple card, and
		 * the dialog stays open.
		 */
		String getErrorMessageOrNull();

		void updateAdvancedQuery();

		void switchToInitialGUI();

		List<String> getMappingObjectToFields(String object);
	}

	/**
	 * These are the card names; the same strings must be used when a card is added and when it is
	 * shown.
	 */
	private static final String SIMPLE = "simple";
	private static final String ADVANCED = "advanced";

	private final SalesForceSimpleQueryModel simpleModel;
	private final SalesForceAdvancedQueryModel advancedModel;
	private final Controller controller;

	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);
	private final JComboBox<String> objectBox = new JComboBox<>();
	private final DefaultListModel<String> fieldModel = new DefaultListModel<>();
	private final JList<String> fieldList = new JList<>(fieldModel);
	/**
	 * The operator column holds operator text from operatorNames, which getFilters turns back into
	 * an operator with ComparisonOperator.fromString.
	 */
	private final DefaultTableModel filterModel = new DefaultTableModel(new Object[] { "field", "operator", "value" }, 0);
	/**
	 * The order column holds the SortingOrder values themselves, which getSorting casts back.
	 */
	private final DefaultTableModel sortModel = new DefaultTableModel(new Object[] { "field", "order" }, 0);
	private final JRadioButton andButton = new JRadioButton("AND", true);
	private final JRadioButton orButton = new JRadioButton("OR");
	private final JTextField limitField = new JTextField(6);
	private final JLabel simpleError = errorLabel();
	private final JTextArea advancedText = new JTextArea(12, 60);
	private final JLabel advancedError = errorLabel();
	private final JButton toggleButton = new JButton();
	/**
	 * These are created in createSimpleCard, so they are set only once the constructor has built
	 * the cards; the OK handler relies on that.
	 */
	private JTable filterTable;
	private JTable sortTable;
	/**
	 * This is set only on the OK path, after the controller reports no error. Cancel and closing
	 * the window leave it false.
	 */
	private boolean confirmed;

	public SalesForceQueryDialog(SalesForceSimpleQueryModel simpleModel, SalesForceAdvancedQueryModel advancedModel,
			Operator operator) {
		// The dialog is modal, so setVisible blocks until dispose and wasConfirmed can be read
		// right after.
		setModal(true);
		setTitle(I18N.getGUIMessage("gui.dialog.salesforce_query.title"));
		this.simpleModel = simpleModel;
		this.advancedModel = advancedModel;
		cardPanel.add(createSimpleCard(), SIMPLE);
		cardPanel.add(createAdvancedCard(), ADVANCED);

		JButton ok = new JButton(I18N.getGUIMessage("gui.dialog.salesforce_query.ok"));
		JButton cancel = new JButton(I18N.getGUIMessage("gui.dialog.salesforce_query.cancel"));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(toggleButton);
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(cardPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// This runs from the constructor, so a subclass override executes before that subclass's
		// own fields are initialised. It should use only its arguments and this.
		this.controller = createController(simpleModel, advancedModel, operator);
		toggleButton.addActionListener(e -> controller.toggleGUIMode());
		ok.addActionListener(e -> {
			// Commits any cell still being edited. Without this, a value typed but not yet entered
			// would be missing from getFilters and getSorting.
			stopEditing(filterTable);
			stopEditing(sortTable);
			String error = controller.getErrorMessageOrNull();
			if (error != null) {
				// The error is shown under the simple card, and the dialog stays open with
				// confirmed still false.
				showSimpleError(error);
				return;
			}
			// The controller brings the advanced model up to date before the dialog closes, since
			// the caller takes the query from that model.
			controller.updateAdvancedQuery();
			confirmed = true;
			dispose();
		});
		cancel.addActionListener(e -> dispose());
		// Any change of the chosen object reloads the field list, which also drops the selected
		// fields.
		objectBox.addActionListener(e -> loadFields());
		// The controller chooses the first card before pack, so the window is sized with the
		// components in place.
		controller.switchToInitialGUI();
		pack();
		// A null reference component centres the dialog on the screen.
		setLocationRelativeTo(null);
	}

	/** Called once from the constructor. */
	protected Controller createController(SalesForceSimpleQueryModel simpleModel, SalesForceAdvancedQueryModel advancedModel,
			Operator operator) {
		return new SalesForceQueryController(simpleModel, advancedModel, this, operator);
	}

	/**
	 * stopCellEditing returns false when the editor refuses its value. That result is ignored
	 * here, and the edit then stays open.
	 */
	private static void stopEditing(JTable table) {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}

	private static JLabel errorLabel() {
		// A single space instead of empty text keeps the label's height, so the layout does not
		// shift when an error appears. showSimpleError and showAdvancedError map null back to this
		// space.
		JLabel label = new JLabel(" ");
		label.setForeground(Color.RED);
		return label;
	}

	private JPanel createSimpleCard() {
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("FROM"));
		top.add(objectBox);
		top.add(new JLabel("LIMIT"));
		top.add(limitField);

		fieldList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane fields = new JScrollPane(fieldList);
		fields.setBorder(BorderFactory.createTitledBorder("SELECT"));
		fields.setPreferredSize(new Dimension(220, 260));

		filterTable = new JTable(filterModel);
		// The operator column is edited through a combo box of operator texts, so its cells hold
		// Strings.
		filterTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(operatorNames())));
		ButtonGroup logic = new ButtonGroup();
		logic.add(andButton);
		logic.add(orButton);
		// New filter rows start with an empty field, the = operator and an empty value.
		JPanel filterButtons = rowButtons(filterModel, filterTable, new Object[] { "", "=", "" });
		filterButtons.add(andButton);
		filterButtons.add(orButton);
		JPanel filters = titled("WHERE", filterTable, filterButtons);

		sortTable = new JTable(sortModel);
		// Sorting cells hold SortingOrder constants, and new rows default to ASCENDING.
		sortTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(SortingOrder.values())));
		JPanel sorting = titled("ORDER BY", sortTable, rowButtons(sortModel, sortTable, new Object[] { "", SortingOrder.ASCENDING }));

		// Two equal rows: WHERE above, ORDER BY below.
		JPanel right = new JPanel(new GridLayout(2, 1));
		right.add(filters);
		right.add(sorting);
		JPanel card = new JPanel(new BorderLayout());
		card.add(top, BorderLayout.NORTH);
		card.add(fields, BorderLayout.WEST);
		card.add(right, BorderLayout.CENTER);
		card.add(simpleError, BorderLayout.SOUTH);
		return card;
	}

	private JPanel createAdvancedCard() {
		JPanel card = new JPanel(new BorderLayout());
		advancedText.setLineWrap(true);
		card.add(new JScrollPane(advancedText), BorderLayout.CENTER);
		card.add(advancedError, BorderLayout.SOUTH);
		return card;
	}

	private static String[] operatorNames() {
		ComparisonOperator[] operators = ComparisonOperator.values();
		String[] names = new String[operators.length];
		for (int i = 0; i < operators.length; i++) {
			names[i] = operators[i].getValue();
		}
		return names;
	}

	private static JPanel titled(String title, JTable table, JPanel buttons) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		panel.setPreferredSize(new Dimension(420, 130));
		return panel;
	}

	/**
	 * Builds the + and - buttons for one table. + appends a copy of emptyRow, and - removes the
	 * selected row.
	 */
	private static JPanel rowButtons(DefaultTableModel model, JTable table, Object[] emptyRow) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton add = new JButton("+");
		JButton remove = new JButton("-");
		add.addActionListener(e -> model.addRow(emptyRow.clone()));
		remove.addActionListener(e -> {
			// Closes any pending edit before the row indices change, so the editor cannot write
			// into a row that moved or was removed.
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			// getSelectedRow gives -1 when nothing is selected, so nothing is removed. With
			// several rows selected, only the first is removed.
			if (table.getSelectedRow() >= 0) {
				model.removeRow(table.getSelectedRow());
			}
		});
		panel.add(add);
		panel.add(remove);
		return panel;
	}

	/**
	 * Refills the field list for the chosen object. An empty combo gives a null object and an
	 * empty list, and a null answer from the controller is treated as no fields.
	 */
	private void loadFields() {
		String object = getSelectedObject();
		fieldModel.clear();
		List<String> fields = object == null ? null : controller.getMappingObjectToFields(object);
		if (fields != null) {
			fields.forEach(fieldModel::addElement);
		}
	}

	public boolean wasConfirmed() {
		return confirmed;
	}

	/**
	 * Replaces every object choice with the given list, which must not be null.
	 */
	public void setGlobalObjects(List<String> objects) {
		objectBox.removeAllItems();
		objects.forEach(objectBox::addItem);
	}

	public void showSimpleError(String message) {
		simpleError.setText(message == null ? " " : message);
	}

	public void showAdvancedError(String message) {
		advancedError.setText(message == null ? " " : message);
	}

	public String getAdvancedQuery() {
		return advancedText.getText();
	}

	public String getSelectedObject() {
		return (String) objectBox.getSelectedItem();
	}

	public List<String> getSelectedFields() {
		// Returns a copy, so the caller may change the list.
		return new ArrayList<>(fieldList.getSelectedValuesList());
	}

	/**
	 * Each table row becomes one condition, empty rows included. Cell texts are trimmed, and null
	 * cells stay null.
	 */
	public List<AtomicExpression> getFilters() {
		List<AtomicExpression> filters = new ArrayList<>();
		for (int row = 0; row < filterModel.getRowCount(); row++) {
			filters.add(new AtomicExpression(text(filterModel.getValueAt(row, 0)),
					ComparisonOperator.fromString(text(filterModel.getValueAt(row, 1))), text(filterModel.getValueAt(row, 2))));
		}
		return filters;
	}

	public List<OrderBy> getSorting() {
		List<OrderBy> sorting = new ArrayList<>();
		for (int row = 0; row < sortModel.getRowCount(); row++) {
			// The cast holds because column 1 only ever receives SortingOrder values, either from
			// the combo editor or from switchToSimpleGUI.
			sorting.add(new OrderBy(text(sortModel.getValueAt(row, 0)), (SortingOrder) sortModel.getValueAt(row, 1)));
		}
		return sorting;
	}

	private static String text(Object value) {
		return value == null ? null : value.toString().trim();
	}

	public boolean isWhereLogicSetToAnd() {
		return andButton.isSelected();
	}

	/** The limit, -1 for none (an empty field); null when the text is no number. */
	public Integer getLimitOrNull() {
		// For example, ' 25 ' gives 25, '' gives -1, '-3' gives null and '2.5' gives null.
		String text = limitField.getText().trim();
		if (text.isEmpty()) {
			return -1;
		}
		try {
			int limit = Integer.parseInt(text);
			return limit >= 0 ? limit : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Shows the simple card filled from the simple model. */
	public void switchToSimpleGUI() {
		// The card is refilled only when the simple model holds a simple query. Otherwise the
		// controls keep their last values.
		if (simpleModel.isSimpleQuery()) {
			objectBox.setSelectedItem(simpleModel.getObject());
			// loadFields is called directly so the field list matches the object before the
			// selection is rebuilt.
			loadFields();
			List<String> chosen = simpleModel.getFields();
			List<Integer> indices = new ArrayList<>();
			// Model fields missing from the loaded list are dropped. For example, with a list of
			// [Id, Name] and a model of [Name, Email], only index 1 is selected.
			for (int i = 0; i < fieldModel.size(); i++) {
				if (chosen.contains(fieldModel.get(i))) {
					indices.add(i);
				}
			}
			fieldList.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
			// Rows are cleared before refilling, so repeated switches do not pile up conditions.
			filterModel.setRowCount(0);
			for (AtomicExpression filter : simpleModel.getFilters()) {
				filterModel.addRow(new Object[] { filter.getName(), filter.getOperator().getValue(), filter.getValue() });
			}
			sortModel.setRowCount(0);
			for (OrderBy order : simpleModel.getSorting()) {
				sortModel.addRow(new Object[] { order.getField(), order.getSortingOrder() });
			}
			// Both buttons belong to one ButtonGroup, which keeps at most one of them selected.
			andButton.setSelected(simpleModel.isAndCondition());
			orButton.setSelected(simpleModel.isOrCondition());
			int limit = simpleModel.getLimit();
			// A negative limit shows as an empty field, the same case that getLimitOrNull reads
			// back as -1.
			limitField.setText(limit >= 0 ? String.valueOf(limit) : "");
		}
		// The toggle button names the card it switches to.
		toggleButton.setText(I18N.getGUIMessage("gui.dialog.salesforce_query.advanced"));
		cards.show(cardPanel, SIMPLE);
	}

	/** Shows the advanced card with the advanced model's query. */
	public void switchToAdvancedGUI() {
		// Any text typed earlier in the area is replaced by the model's query.
		advancedText.setText(advancedModel.getQuery());
		toggleButton.setText(I18N.getGUIMessage("gui.dialog.salesforce_query.simple"));
		cards.show(cardPanel, ADVANCED);
	}
}
