/*
 * Edits a Hive database or table name parameter of an operator inside a table cell, using an
 * editable, autocompleting combo box next to a button that forces a metadata reload. The combo box
 * model fetches names through the operator's Hive handler on a background progress thread. Each
 * fetch is keyed by connection name plus mode, and names are fetched again only when that key
 * changes or, in table mode, when the selected database changes. setOperator must be called before
 * anything can be fetched: it resolves the connection, runs a first update and registers an
 * observer that refreshes the model when watched parameters change. The editor, the reload button
 * and the observer share the hiveConnection field and the model's lastConnection key, and setting
 * that key to null forces the next update to fetch again.
 */
package com.solrevex.gui;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.solrevex.extension.hive.HiveHandler;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.autocomplete.AutoCompleteComboBoxAddition;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.hive.HiveConnection;
import com.solrevex.operator.hive.HiveExampleSource;
import com.solrevex.parameter.ObserverParameterType;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeHiveDatabase;
import com.solrevex.parameter.ParameterTypeHiveTable;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.Tools;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.swing.AbstractCellEditor;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * General cell editor for Hive objects like tables and databases.
 *
 */
public class HiveObjectValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 2252028961234366603L;

	/**
	 * Chooses between listing the tables of one database and listing all databases; the mode name
	 * is also appended to the fetch key.
	 */
	private enum Mode {
		TABLE,
		DATABASE;
	}

	/**
	 * Set once by the constructor, according to which parameter type class it receives.
	 */
	private Mode mode;

	/**
	 * The selection is held in its own field and need not be in the list, so a stored or typed
	 * value still shows before or without a fetch.
	 */
	class HiveObjectComboBoxModel extends AbstractListModel<String> implements ComboBoxModel<String>, Serializable {

		private static final long serialVersionUID = -2984664300141879731L;

		/**
		 * Connection name with the mode appended, for example "myConn" in TABLE mode gives
		 * "myConnTABLE"; null means the next updateModel looks up the connection again and
		 * fetches. It is package-visible so the observer and the reload button can reset it.
		 */
		String lastConnection = null;
		/**
		 * Database used for the last table fetch; null when that parameter is unset or empty.
		 */
		private String lastSelectedDatabase = null;
		private LinkedList<String> list = new LinkedList<>();
		private Object selected = null;
		private transient ProgressThread progressThread;

		/**
		 * Returns true if a metadata update of the model was triggered.
		 */
		public boolean updateModel() {
			// The stored parameter value is read before fetching so it can be selected again
			// afterwards. In table mode, an empty or undefined database counts as null, so
			// switching between the two is not a change.
			Object lastSelected = getValue();
			boolean databaseChanged = false;
			if (mode == Mode.TABLE) {
				String selectedDatabase = null;
				if (operator != null) {
					try {
						selectedDatabase = operator.getParameterAsString("database");
						if (selectedDatabase != null && selectedDatabase.isEmpty()) {
							selectedDatabase = null;
						}
					} catch (UndefinedParameterError e) {
						selectedDatabase = null;
					}
				}
				databaseChanged = !Tools.equals(selectedDatabase, lastSelectedDatabase);
				lastSelectedDatabase = selectedDatabase;
			}
			// lookup hive connection
			if (lastConnection == null) {
				hiveConnection = getHiveConnection(operator);
			}
			// Returns true whenever a fetch was called for, even if the operator refuses it
			// because one with the same key is running.
			if (hiveConnection != null
					&& (databaseChanged || lastConnection == null || !lastConnection.equals(hiveConnection.getName() + mode))) {
				// The key is kept, as the connection may change while the fetch runs.
				final String key = hiveConnection.getName() + mode;
				lastConnection = key;

				// A thread starts only when the operator accepts the key; otherwise a note is
				// logged and nothing is fetched.
				if (((HiveExampleSource) operator).startMetaDataUpdateProgress(key)) {
					progressThread = new ProgressThread("update-hive-metadata", false, mode.name().toLowerCase(), hiveConnection.getName()) {

						public void run() {
							// Progress is reported as 10 of 100 at start, 90 after the fetch, then
							// complete in the finally block.
							getProgressListener().setTotal(100);
							getProgressListener().setCompleted(10);

							try {

								// The list stays empty while the fetch runs. The names are fetched into a list of
								// this thread's own; the model's list changes on the event thread only.
								SwingUtilities.invokeLater(list::clear);
								List<String> fetched = new LinkedList<>();

								try {
									// The operator must be a HiveExampleSource; other operators
									// fail this cast.
									HiveHandler hive = ((HiveExampleSource) operator).getHiveHandler();

									switch (mode) {
										case TABLE:
											// With no database chosen in table mode, nothing is
											// fetched and the list ends up empty.
											if (!Strings.isNullOrEmpty(lastSelectedDatabase)) {
												fetched.addAll(hive.getTables(lastSelectedDatabase));
											}

											break;
										case DATABASE:
											fetched.addAll(hive.getDatabases());
											break;
									}
									getProgressListener().setCompleted(90);
								} catch (OperatorException e) {
									// in case there's an error, just go with an empty list
								}

								// A stored value stays selected. With none, DATABASE mode selects
								// "default" when it was fetched; for example, a fetch of
								// ["default","sales"] selects "default", while ["sales"] leaves
								// the selection null.
								if (lastSelected == null) {
									if (Mode.DATABASE.equals(mode) && fetched.size() > 0 && fetched.contains("default")) {
										// set the default database if it exists
										setSelectedItem("default");
									} else {
										setSelectedItem(null);
									}
								} else {
									setSelectedItem(lastSelected);
								}

								// Both the clear and this fill are queued on the event thread, the
								// clear first, so listeners see the new names only. With nothing
								// fetched, the change range is 0 to -1.
								SwingUtilities.invokeLater(() -> {
									list.addAll(fetched);
									fireContentsChanged(this, 0, list.size() - 1);
								});
							} finally {
								// The key is released whether the fetch succeeded or threw, so a
								// later update can start another fetch.
								getProgressListener().complete();
								((HiveExampleSource) operator).stopMetaDataUpdateProgress(key);
							}
						}

						// Cancellation also releases the key, so it is not held by a thread that
						// never ran.
						protected void executionCancelled() {
							((HiveExampleSource) operator).stopMetaDataUpdateProgress(key);
						}
					};
					progressThread.start();
				} else {
					operator.logNote("Hive " + mode.name().toLowerCase() + " metadata update already in progress for " + hiveConnection.getName());
				}
				return true;
			}
			return false;
		}

		@Override
		public Object getSelectedItem() {
			return selected;
		}

		@Override
		public void setSelectedItem(Object object) {
			selected = object;
		}

		@Override
		public String getElementAt(int index) {
			if (index >= 0 && index < list.size()) {
				return list.get(index);
			} else {
				return null;
			}
		}

		@Override
		public int getSize() {
			return list.size();
		}
	}

	class HiveObjectComboBox extends JComboBox<String> {

		private static final long serialVersionUID = 7641636749562465262L;

		private HiveObjectComboBox() {
			// Shares the outer model, which is why that field is declared before this combo box.
			super(model);
			this.setEditable(true);
			// stop cell editing as soon as a selection is made
			this.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					fireEditingStopped();
				}
			});
			this.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					fireEditingStopped();
				}
			});
			this.addFocusListener(new FocusListener() {

				@Override
				public void focusLost(FocusEvent e) {
					fireEditingStopped();
				}

				@Override
				public void focusGained(FocusEvent e) {
					// Gaining focus refreshes the model, which fetches only if the key or database
					// changed.
					model.updateModel();
				}
			});

			this.addPopupMenuListener(new PopupMenuListener() {

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					// When a fetch was triggered, the popup is closed and reopened so that it is
					// laid out for the changed model.
					if (model.updateModel()) {
						hidePopup();
						showPopup();
					}
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {

				}
			});
		}
	}

	/**
	 * Watches the operator's parameters and refreshes the model when one of the observed names
	 * changes.
	 */
	class ParameterObserver implements Observer<String> {

		/** list of parameters to observe; stored as an immutable copy */
		private final List<String> parameterNames;

		protected ParameterObserver(List<String> parameterNames) {
			super();
			// Guava's copyOf throws NullPointerException on null names.
			this.parameterNames = ImmutableList.copyOf(parameterNames);
		}

		public List<String> getParameterNames() {
			return this.parameterNames;
		}

		/**
		 * Equality and hash depend only on the name list, so the observer built on each
		 * setOperator call matches the earlier one and can be removed before the new one is added.
		 */
		@Override
		public int hashCode() {
			return Objects.hashCode(this.parameterNames);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof ParameterObserver)) {
				return false;
			} else {
				List<String> thisSorted = Lists.newArrayList(this.parameterNames);
				List<String> otherSorted = Lists.newArrayList(((ParameterObserver) obj).getParameterNames());
				return thisSorted.equals(otherSorted);
			}
		}

		@Override
		public void update(Observable<String> observable, String arg) {
			// Only a change to "connection" drops the cached connection and key; other observed
			// parameters, such as the database, just trigger an update.
			for (String observed : ((ObserverParameterType) type).getObservedParameters()) {
				if (arg.equals(observed)) {
					if ("connection".equals(observed)) {
						hiveConnection = null;
						model.lastConnection = null;
					}
					model.updateModel();
				}
			}
		}
	};

	HiveObjectComboBoxModel model = new HiveObjectComboBoxModel();
	private HiveObjectComboBox comboBox = new HiveObjectComboBox();
	private Operator operator;

	ParameterType type;

	HiveConnection hiveConnection;

	/**
	 * Compared with the incoming cell value so the combo box selection is set only when that value
	 * changes.
	 */
	private Object lastValue = "";

	private JPanel panel = new JPanel();

	public HiveObjectValueCellEditor(ParameterTypeHiveDatabase type) {
		this.type = type;
		mode = Mode.DATABASE;
		// The addition is attached to the combo box and no reference is kept here.
		new AutoCompleteComboBoxAddition(comboBox);
		setupGUI();
	}

	public HiveObjectValueCellEditor(ParameterTypeHiveTable type) {
		this.type = type;
		mode = Mode.TABLE;
		new AutoCompleteComboBoxAddition(comboBox);
		setupGUI();
	}

	private void setupGUI() {
		panel.setLayout(new GridBagLayout());
		panel.setToolTipText(type.getDescription());
		comboBox.setToolTipText(type.getDescription());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		c.weightx = 1;
		panel.add(comboBox, c);

		// button to clear the cached metadata and reload it
		JButton button = new JButton(new ResourceAction(true, "clear_db_cache") {

			private static final long serialVersionUID = 8510147303889637712L;

			{
				// An empty name keeps text off the button.
				putValue(NAME, "");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Reloads only when a connection is known and no fetch for its key is running.
				// Clearing lastConnection makes updateModel look the connection up again and start
				// a new fetch.
				if (hiveConnection != null
						&& !((HiveExampleSource) operator).isMetaDataUpdateInProgress(hiveConnection.getName() + mode)) {
					// force reload of metadata
					((HiveExampleSource) operator).forceReloadMetadata();
					model.lastConnection = null;
					model.updateModel();
				}
			}
		});
		button.setMargin(new Insets(0, 0, 0, 0));
		c.weightx = 0;
		panel.add(button, c);
	}

	/**
	 * Needs setOperator to have been called first; it returns the parameter's value, or null when
	 * it is not set.
	 */
	private String getValue() {
		return operator.getParameters().getParameterOrNull(type.getKey());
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
		if (!Tools.equals(lastValue, value)) {
			comboBox.setSelectedItem(value);
			lastValue = value;
		}
		return panel;
	}

	@Override
	public Object getCellEditorValue() {
		// For this editable box, the result may be typed text that is not among the fetched names.
		return comboBox.getSelectedItem();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                                                   int column) {
		if (!Tools.equals(lastValue, value)) {
			comboBox.setSelectedItem(value);
			lastValue = value;
		}
		return panel;
	}

	public void setOperator(Operator operator) {
		// A null operator is ignored and the previous one is kept.
		if (operator != null) {
			this.operator = operator;
			// lookup hive connection
			hiveConnection = getHiveConnection(operator);
			model.updateModel();

			if (type instanceof ObserverParameterType) {
				Observer<String> parameterObserver = new ParameterObserver(((ObserverParameterType) type).getObservedParameters());
				try {
					// Removing first stops repeated calls from registering duplicate observers;
					// the exception thrown when none is registered yet is ignored.
					operator.getParameters().removeObserver(parameterObserver);
				} catch (NoSuchElementException e) {

				}
				operator.getParameters().addObserver(parameterObserver, true);
			}
		}
	}

	private HiveConnection getHiveConnection(Operator operator) {
		// Returns null when the connection parameter is empty or undefined, or when the lookup
		// fails; failures are logged on the operator.
		HiveConnection hiveConnection = null;
		try {
			String connectionName = operator.getParameter("connection");
			if (!Strings.isNullOrEmpty(connectionName)) {
				hiveConnection = (HiveConnection) ConfigurationManager.getInstance().lookup("hive", connectionName,
						operator.getProcess().getRepositoryAccessor());
			}
		} catch (UndefinedParameterError | ConfigurationException e) {
			operator.logError("Could not get connection: " + e.getLocalizedMessage());
		}
		return hiveConnection;
	}

	private static boolean isProgressThreadAlreadyRunning(String name) {
		Iterator<ProgressThread> threads = Iterators.concat(ProgressThread.getCurrentThreads().iterator(), ProgressThread.getQueuedThreads().iterator());
		while (threads.hasNext()) {
			ProgressThread current = threads.next();
			if (current.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static ProgressThread getProgressThread(String name) {
		Iterator<ProgressThread> threads = Iterators.concat(ProgressThread.getCurrentThreads().iterator(), ProgressThread.getQueuedThreads().iterator());
		while (threads.hasNext()) {
			ProgressThread current = threads.next();
			if (current.getName().equals(name)) {
				return current;
			}
		}
		return null;
	}

	private String getProgressThreadName() {
		return I18N.getMessage(I18N.getGUIBundle(), "gui.progress.update-hive-metadata.label", mode.name().toLowerCase(), hiveConnection.getName());
	}

}
