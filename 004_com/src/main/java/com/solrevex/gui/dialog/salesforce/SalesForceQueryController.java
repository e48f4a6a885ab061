package com.solrevex.gui.dialog.salesforce;

import com.solrevex.gui.dialog.salesforce.model.SalesForceAdvancedQueryModel;
import com.solrevex.gui.dialog.salesforce.model.SalesForceSimpleQueryModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.salesforce.SalesForceConnection;
import com.solrevex.operator.salesforce.soql.AtomicExpression;
import com.solrevex.operator.salesforce.soql.CustomErrorListener;
import com.solrevex.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.operator.salesforce.soql.OrderBy;
import com.solrevex.operator.salesforce.soql.SOQLParser;
import com.solrevex.operator.salesforce.soql.SOQLQuery;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.sforce.ws.ConnectionException;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * This class is used to control the appearance of the queries and the data underlying the GUIs. It
 * has direct connection to the {@link SalesForceSimpleQueryModel} and the
 * {@link SalesForceAdvancedQueryModel} and also to the {@link SalesForceQueryDialog}.
 */
public class SalesForceQueryController implements SalesForceQueryDialog.Controller {

	// The Modes of the GUI
	protected enum GUIMode {
		SIMPLE, ADVANCED
	};

	private SalesForceSimpleQueryModel simpleModel;
	private SalesForceAdvancedQueryModel advancedModel;
	private SalesForceQueryDialog dialog;

	// attributes
	private GUIMode mode;
	/**
	 * Atomic because the connect thread sets it while the GUI thread reads it.
	 */
	private AtomicBoolean isConnecting;
	// The Connection to Salesforce.
	private SalesForceConnection connection;

	/**
	 * Creates a new controller. This constructor also starts a new thread which tries to establish
	 * a connection to the parameter "connection" of the operator. Is there a connection the
	 * available {@link SObject}s from the connection are set for the simple GUI.
	 * 
	 * @param simpleModel
	 * @param advancedModel
	 * @param dialog
	 */
	public SalesForceQueryController(final SalesForceSimpleQueryModel simpleModel,
			SalesForceAdvancedQueryModel advancedModel, SalesForceQueryDialog dialog, final Operator operator) {
		if (simpleModel == null) {
			throw new IllegalArgumentException("simpleModel must not be null!");
		}
		if (advancedModel == null) {
			throw new IllegalArgumentException("advancedModel must not be null!");
		}
		if (dialog == null) {
			throw new IllegalArgumentException("dialog must not be null!");
		}
		this.simpleModel = simpleModel;
		this.advancedModel = advancedModel;
		this.dialog = dialog;
		this.isConnecting = new AtomicBoolean(false);

		// if there are valid credentials create a connection and switch to simple

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// look up the configured connection and connect to Salesforce
				try {
					// Connecting and metadata loading run off the GUI thread, so opening the
					// dialog does not wait for Salesforce.
					isConnecting.set(true);

					connection = (SalesForceConnection) ConfigurationManager
							.getInstance()
							.lookup("cloud-salesforce",
									operator.getParameters().getParameter("connection"),
									operator.getProcess().getRepositoryAccessor());
					connection.createConnection();
				} catch (ConfigurationException | UndefinedParameterError | ConnectionException e1) {
					LogService.getRoot().log(Level.WARNING, "Failed to retrieve Salesforce metadata.", e1);
				} finally {
					// Cleared even when the lookup or connect fails, so switchToInitialGUI later
					// sees "not connecting" and falls back to the advanced GUI.
					isConnecting.set(false);
				}

				// The lookup can succeed while createConnection throws, so this can be non-null
				// without a live connection. The metadata call then fails and is only logged.
				if (connection != null) {

					// set global objects
					try {
						final List<String> globalObjectNames = connection.getGlobalObjectNames();
						// The dialog is Swing, so the object list and the mode switch must run on
						// the event dispatch thread.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								dialog.setGlobalObjects(globalObjectNames);
								switchToInitialGUI();
							}
						});

					} catch (ConnectionException e) {
						LogService.getRoot().log(Level.WARNING, "Failed to retrieve Salesforce metadata.", e);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Returns a list of all field names or null if no connection was established. Note that this
	 * may take some time when called for the first time since it calls
	 * {@link SalesForceConnection#getMappingObjectToFields()} which asks for the
	 * {@link DescribeSObjectResult} once (and then caches it for later calls). Please also note
	 * that this list contains all virtual fields due to relationship references.
	 * 
	 * @param object
	 * @return
	 */
	public List<String> getMappingObjectToFields(String object) {
		List<String> mappingList = null;

		if (connection != null) {
			try {
				// Returns null when not connected or when the call fails.
				mappingList = connection.getMappingObjectToFields(object);
			} catch (ConnectionException e) {
			}
		}

		return mappingList;
	}

	/**
	 * Returns true if there is an active connection to Salesforce.
	 * 
	 * @return
	 */
	public boolean isConnctionAvailable() {
		return connection != null && connection.isConnected();
	}

	/**
	 * Returns true if the connection is connecting.
	 * 
	 * @return
	 */
	public boolean isConnecting() {
		return isConnecting.get();
	}

	/**
	 * Switches to the the initial GUI depending on the fact if the connection (could not be)
	 * established and if there are only {@link SOQLQuery}s set which can be set in the simple GUI.
	 */
	public void switchToInitialGUI() {
		// Simple mode is chosen while still connecting, or when connected and the stored query
		// fits the simple GUI. Otherwise advanced.
		if (!(isConnecting() || isConnctionAvailable())
				|| !simpleModel.isSimpleQuery()) {
			switchToAdvancedGUI();
		} else {
			switchToSimpleGUI();
		}
	}

	/**
	 * Toggles the GUi Modes. This a load of error handling is required to check every possible
	 * case. {@link SOQLQuery}s with more than one filter set in the left side are not supported as
	 * soon as the simple GUI is used.
	 */
	public void toggleGUIMode() {
		if (mode == GUIMode.SIMPLE) {
			// While connecting, the simple inputs cannot be checked against Salesforce, so the
			// mode stays simple.
			if (isConnecting()) {
				switchToSimpleGUI();
			}
			// if off line change is always possible
			else if (!isConnctionAvailable()) {
				switchToAdvancedGUI();
			} else {
				// check the content of simple mode first
				String errorMessage = this.checkSimpleModeValidity();
				if (errorMessage != null) {
					// show simple error message
					dialog.showSimpleError(errorMessage);
					switchToSimpleGUI();
				} else {
					// The advanced query is only overwritten after the simple inputs passed and
					// were written into the simple model.
					advancedModel.setQuery(simpleModel.getQueryString());
					dialog.showSimpleError(null);
					switchToAdvancedGUI();
				}
			}
		}

		else if (mode == GUIMode.ADVANCED) {
			try {
				String advancedQuery = dialog.getAdvancedQuery();
				// A blank advanced query is replaced by a default Contact query instead of
				// failing.
				if ("".equals(advancedQuery.trim())) {
					simpleModel.setQueryString("SELECT FirstName, LastName FROM Contact");
					this.switchToSimpleGUI();
				} else {
					simpleModel.setQueryString(advancedQuery);
					this.switchToSimpleGUI();
				}
			} catch (InvalidSOQLQuery e) {
				// invalid query prevents switching to simple GUI
				if (isConnctionAvailable()) {
					// Tells a valid query that the simple GUI cannot express apart from a query
					// that does not parse.
					boolean validQuery = SOQLQuery.isValidQuery(dialog.getAdvancedQuery());
					if (validQuery) {
						// not a simple query
						dialog.showAdvancedError(I18N.getErrorMessage(
								"error.salesforce.advanced_dialog.no_simple_query.label"));
					} else {
						// general error
						dialog.showAdvancedError(I18N.getErrorMessage(
								"error.salesforce.advanced_dialog.broken_query.label"));
					}
					this.switchToAdvancedGUI();
				} else {
					// off line change to simple mode is allowed
					this.switchToSimpleGUI();
				}
			}
		}
	}

	/**
	 * Returns the selected entity.
	 * 
	 * @return
	 */
	public String getSelectedObject() {
		return dialog.getSelectedObject();
	}

	/**
	 * {@code true} if simple mode is set, {@code false} otherwise.
	 * 
	 * @return
	 */
	public boolean isSimpleGUIMode() {
		return mode == GUIMode.SIMPLE;
	}

	/**
	 * Checks the gui values of the simple GUI mode. If there is an error {@code errorMessage} it
	 * will be returned. Returns {@code null} if all values in the GUI are valid. If an error
	 * message is returned note that no changes in the models will take place.
	 * 
	 * @return
	 */
	private String checkSimpleModeValidity() {

		// get all values first
		String selectedObject = dialog.getSelectedObject();
		List<String> selectedFields = dialog.getSelectedFields();
		List<AtomicExpression> filters = dialog.getFilters();
		List<OrderBy> sorting = dialog.getSorting();
		boolean logicAnd = dialog.isWhereLogicSetToAnd();
		// A null limit means the dialog value was unusable. It is rejected below.
		Integer limit = dialog.getLimitOrNull();

		// check object
		if (selectedObject == null || "".equals(selectedObject.trim())) {
			return I18N.getErrorMessage("error.salesforce.simple_dialog.invalid_object.label");
		}

		// check fields
		if (selectedFields.isEmpty()) {
			return I18N.getErrorMessage("error.salesforce.simple_dialog.invalid_fields.label");
		}

		// check filters
		for (AtomicExpression filter : filters) {
			String name = filter.getName();
			String value = filter.getValue();

			// check name of filters
			if (name == null || !name.matches("[a-zA-Z](\\w|\\.|\\_)*")) {
				return I18N.getErrorMessage("error.salesforce.simple_dialog.filter_invalid_name.label",
						name);
			}
			// check if field is set
			if (value == null || "".equals(value.trim())) {
				return I18N.getErrorMessage("error.salesforce.simple_dialog.filter_invalid_value.label",
						name);
			}
			// check filter values if the value_list parser can determine a valid query
			CustomErrorListener errorListener = new CustomErrorListener();
			SOQLParser parser = SOQLQuery.createSOQLParser(value, errorListener);
			// Set operators take a value list, other operators a single value. Each is parsed to
			// the end of the input.
			if (filter.getOperator().isSetOperator()) {
				parser.simpleSetvaluelistEOF();
			} else {
				parser.valueEOF();
			}
			if (errorListener.containsError()) {
				return I18N.getErrorMessage("error.salesforce.simple_dialog.filter_invalid_value_detail.label",
						name, errorListener.getException().getMessage());
			}
		}

		// check sorting values
		for (OrderBy sort : sorting) {
			String field = sort.getField();

			// check name of sort fields
			if (field == null || !field.matches("[a-zA-Z](\\w|\\.|\\_)*")) {
				return I18N.getErrorMessage("error.salesforce.simple_dialog.sort_invalid_name.label",
						field);
			}
		}

		// check limit
		if (limit == null) {
			return I18N.getErrorMessage("error.salesforce.simple_dialog.invalid_limit.label");
		}

		// Reached only when every check passed, so a failed check never leaves the model half
		// updated. The setters are bracketed by start and stop.
		simpleModel.setUpdatingStart();
		simpleModel.setAndCondition(logicAnd);
		simpleModel.setObject(selectedObject);
		simpleModel.setFields(selectedFields);
		simpleModel.setFilters(filters);
		simpleModel.setSorting(sorting);
		simpleModel.setLimit(limit);
		simpleModel.setUpdatingStop();
		return null;
	}

	/**
	 * Switches to the simple GUI.
	 */
	private void switchToSimpleGUI() {
		dialog.switchToSimpleGUI();
		// The dialog is switched before the mode field, so the field only reflects a switch that
		// was made.
		mode = GUIMode.SIMPLE;
	}

	/**
	 * Switches to the advanced GUI.
	 */
	private void switchToAdvancedGUI() {
		dialog.switchToAdvancedGUI();
		mode = GUIMode.ADVANCED;
	}

	public String getErrorMessageOrNull() {
		if (mode == GUIMode.SIMPLE) {
			// In simple mode this also writes the valid dialog values into the simple model.
			String errorMessage = checkSimpleModeValidity();
			if (errorMessage != null)
				return errorMessage;
		}
		return null;
	}

	public void updateAdvancedQuery() {
		if (mode == GUIMode.SIMPLE) {
			// The advanced query comes from the simple model in simple mode, and from the dialog
			// text otherwise.
			advancedModel.setQuery(simpleModel.getQueryString());
		} else {
			advancedModel.setQuery(dialog.getAdvancedQuery());
		}
	}

}
