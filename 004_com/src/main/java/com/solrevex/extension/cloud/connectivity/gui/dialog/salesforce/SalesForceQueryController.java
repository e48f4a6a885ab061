package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce;

import com.solrevex.gui.dialog.salesforce.model.SalesForceAdvancedQueryModel;
import com.solrevex.gui.dialog.salesforce.model.SalesForceSimpleQueryModel;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesForceConnection;
import com.solrevex.operator.salesforce.soql.AtomicExpression;
import com.solrevex.operator.salesforce.soql.CustomErrorListener;
import com.solrevex.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.operator.salesforce.soql.OrderBy;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.SOQLQuery;
import com.solrevex.operator.Operator;
import com.solrevex.operator.salesforce.soql.SOQLParser;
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
 * Controller for the {@link SalesForceQueryDialog}. Supervises and modifies {@link SalesForceSimpleQueryModel} and
 * {@link SalesForceAdvancedQueryModel}. It handles which parts of the dialog should be shown.
 */
public class SalesForceQueryController implements SalesForceQueryDialog.Controller {


	/**
	 * Enumeration of the different dialog modes.
	 */
	protected enum GUIMode {

		// The dialog shows the simple query elements
		SIMPLE,

		// The dialog shows the advanced query elements
		ADVANCED,
	}


	private SalesForceSimpleQueryModel simpleModel;			// contains the state of the simple part, allows to check against the advanced part and select global objects/fields
	private SalesForceAdvancedQueryModel advancedModel;		// contains the state of the advanced part

	private SalesForceQueryDialog dialog;		// The dialog that uses the controller
	/**
	 * Null until the first switch; while null, toggleGUIMode matches neither branch and does
	 * nothing.
	 */
	private GUIMode mode;						// the dialog's current mode
	private AtomicBoolean isConnecting;			// True while the controller is trying to establish the connection.
	private SalesForceConnection connection;	// the connection


	/**
	 * Standard constructor.
	 *
	 * @param simpleModel
	 * 		the simple model to supervise and modify. Must not be {@code null}.
	 * @param advancedModel
	 * 		the advanced model to supervise and modify. Must not be {@code null}.
	 * @param dialog
	 * 		the dialog to listen to and control. Must not be {@code null}.
	 * @param operator
	 * 		the operator to construct the connection with. Must not be {@code null}.
	 */
	public SalesForceQueryController(SalesForceSimpleQueryModel simpleModel, SalesForceAdvancedQueryModel advancedModel, SalesForceQueryDialog dialog, Operator operator) {
		if(simpleModel == null) {
			throw new IllegalArgumentException("simpleModel must not be null!");
		}
		if(advancedModel == null) {
			throw new IllegalArgumentException("advancedModel must not be null!");
		}
		if(dialog == null) {
			throw new IllegalArgumentException("dialog must not be null!");
		}

		this.simpleModel = simpleModel;
		this.advancedModel = advancedModel;
		this.dialog = dialog;
		this.isConnecting = new AtomicBoolean(false);

		// establish the connection in its own thread, since it can take a while
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					isConnecting.set(true);

					// establish the connection
					connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup("cloud-salesforce",
							operator.getParameters().getParameter("connection"),
							operator.getProcess().getRepositoryAccessor());
					// connection is assigned before createConnection runs, so it stays non-null
					// when that call fails; isConnctionAvailable therefore also checks
					// isConnected.
					connection.createConnection();

				} catch (ConfigurationException | UndefinedParameterError | ConnectionException e1) {
					LogService.getRoot().log(Level.WARNING, "Failed to retrieve Salesforce metadata.", e1);
				} finally {
					// Cleared on success and failure alike, so switchToInitialGUI, which runs
					// later, sees the final state.
					isConnecting.set(false);
				}

				// set the global objects in the dialog
				if(connection != null) {
					try {
						// fetched here, outside the EDT, because the connection may be slow & blocking
						final List<String> globalObjectNames = connection.getGlobalObjectNames();
						// Dialog updates are handed to the event dispatch thread; only the fetched
						// list crosses threads.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								dialog.setGlobalObjects(globalObjectNames);
								// Runs after isConnecting was cleared, so the simple GUI is chosen
								// only with a live connection and a simple query.
								switchToInitialGUI();
							}
						});
					} catch (ConnectionException e) {
						LogService.getRoot().log(Level.WARNING, "Failed to retrieve Salesforce metadata.", e);
					}
				}


			}
		}).start();


	}


	/**
	 * Returns the mapping * -> all fields, if a connection exists.
	 *
	 * @param object
	 * 		which we want to get the mapping for
	 * @return a mapping from the object if a connection exists, {@code null} otherwise
	 */
	public List<String> getMappingObjectToFields(String object) {
		List<String> mappingList = null;
		if(connection != null) {
			try {
				mappingList = connection.getMappingObjectToFields(object);
			} catch (ConnectionException  e) {
				// Null covers both "no connection" and "fetch failed"; callers cannot tell them
				// apart.
				mappingList = null;
			}
		}
		return mappingList;
	}

	/**
	 * Returns whether a working connection is available
	 *
	 * @return {@code true} if the connection is available; {@code false} if not
	 */
	public boolean isConnctionAvailable() {
		return connection != null && connection.isConnected();
	}


	/**
	 * Returns whether the controller is currently connecting to Salesforce.
	 *
	 * @return {@code true} if the we are currently connecting; {@code false} otherwise
	 */
	public boolean isConnecting() {
		return isConnecting.get();
	}


	/**
	 * Switches to the mode determined by whether the simple model's query is simple or advanced.
	 * As long as the controller is trying to retrieve the connection, the simple GUI is used
	 * for a simple query, to indicate we are waiting for a connection.
	 * <p>
	 * If the connection is not available, or the simple query cannot be processed, then we will
	 * switch to the advanced GUI.
	 */
	public void switchToInitialGUI() {
		// While connecting, a simple query keeps the simple GUI as a waiting state; once
		// connecting ends, it needs a live connection.
		if( (isConnecting() || isConnctionAvailable()) && simpleModel.isSimpleQuery()) {
			switchToSimpleGUI();
		} else {
			switchToAdvancedGUI();
		}
	}


	/**
	 * Toggles the current GUI mode. If the new mode is the simple GUI, then
	 * an attempt to load the simple model from the advanced model is made.
	 * If the new mode is the advanced GUI, then an attempt to load the
	 * advanced model from the simple model is made.
	 *
	 * <p>Please note that you can only switch into the simple mode, if you have a valid
	 * connection to Salesforce. If you don't, then you can only enter the advanced mode.</p>
	 */
	public void toggleGUIMode() {

		if(mode == GUIMode.SIMPLE) {

			// simple mode is only kept while connecting; without a connection only the advanced mode is available
			if(isConnecting()) {
				// Toggling is refused while connecting; the simple GUI is re-applied and mode
				// stays SIMPLE.
				switchToSimpleGUI();
				return;
			} else if(!isConnctionAvailable()) {
				switchToAdvancedGUI();
				return;
			}


			// load the simple query from the dialog into the simple model
			String errorMessage = checkSimpleModeValidity();
			if(errorMessage != null) {
				// error when loading the simple model
				dialog.showSimpleError(errorMessage);
				switchToSimpleGUI();
				return;
			}
			// load the simple query into the advanced model
			advancedModel.setQuery(simpleModel.getQueryString());
			// Clears any earlier simple mode error only once the switch succeeds.
			dialog.showSimpleError(null);
			switchToAdvancedGUI();


		} else if(mode == GUIMode.ADVANCED) {

			try {
				String advancedQuery = dialog.getAdvancedQuery();
				// A blank or whitespace-only advanced query switches to simple mode with a default
				// query, so this path never throws InvalidSOQLQuery.
				if("".equals(advancedQuery.trim())) {
					simpleModel.setQueryString("SELECT FirstName, LastName FROM Contact");
					switchToSimpleGUI();
				} else {
					// Throws InvalidSOQLQuery when the text cannot be taken over into the simple
					// model; mode then depends on the catch below.
					simpleModel.setQueryString(advancedQuery);
					switchToSimpleGUI();
				}
			} catch (InvalidSOQLQuery e) {
				if(isConnctionAvailable()) {
					// display error message if the semantics suggests a problem with the query,
					// otherwise it may just be too complex to parse in simple mode (e.g. functions like TOLABEL(...) )
					boolean validQuery = SOQLQuery.isValidQuery(dialog.getAdvancedQuery());
					if(validQuery) {
						dialog.showAdvancedError(I18N.getErrorMessage("error.salesforce.advanced_dialog.no_simple_query.label"));
					} else {
						dialog.showAdvancedError(I18N.getErrorMessage("error.salesforce.advanced_dialog.broken_query.label"));
					}
					switchToAdvancedGUI();
				} else {

					// if the connection is unavailable, we are in an undefined state anyway
					// so it makes sense to jump back to simple gui
					switchToSimpleGUI();
				}
			}
		}
	}


	/**
	 * Returns the currently selected <b>global</b> sObject in the dialog.
	 *
	 * @return
	 * 		the currently selected <b>global</b> sObject
	 */
	public String getSelectedObject() {
		return dialog.getSelectedObject();
	}


	/**
	 * Returns {@code true} if the current mode is the simple mode; {@code false}, if it is the advanced mode.
	 *
	 * @return
	 * 		{@code true}, if we are in the simple mode, {@code false} otherwise
	 */
	public boolean isSimpleGUIMode() {
		return mode == GUIMode.SIMPLE;
	}


	/**
	 * Performs a sanity check on the current simple dialog state, and updates the model if it is valid.
	 *
	 * @return
	 * 		{@code null} if the model is valid, or an error message describing the problem
	 */
	private String checkSimpleModeValidity() {

		// read values; we'll update the model only if all parts are valid
		String selectedObject = dialog.getSelectedObject();
		// Everything is read first; the model is touched only after every check passes, so a
		// failed check leaves it unchanged.
		List<String> selectedFields = dialog.getSelectedFields();
		List<AtomicExpression> filters = dialog.getFilters();
		List<OrderBy> sorting = dialog.getSorting();
		boolean logicAnd = dialog.isWhereLogicSetToAnd();
		Integer limit = dialog.getLimitOrNull();

		// perform static checks
		if(selectedObject == null || "".equals(selectedObject.trim())) {
			return I18N.getErrorMessage("error.salesforce.simple_dialog.invalid_object.label");
		}
		if(selectedFields.isEmpty()) {
			return I18N.getErrorMessage("error.salesforce.simple_dialog.invalid_fields.label");
		}
		for(AtomicExpression filter : filters) {
			String name = filter.getName();
			String value = filter.getValue();
			// Name must start with a letter followed by letters, digits, underscores or dots:
			// "Account.Name" passes, "1Name" and "Name-x" fail.
			if(name == null || !name.matches("[a-zA-Z](\\w|\\.|\\_)*")) {
				return I18N.getErrorMessage("error.salesforce.simple_dialog.filter_invalid_name.label", name);
			}
			if(value == null || "".equals(value.trim())) {
				return I18N.getErrorMessage("error.salesforce.simple_dialog.filter_invalid_value.label", name);
			}
			// parse value, making sure it is a valid literal - if it is replaced with a function in the advanced mode,
			// and then switched back to simple mode, the switch will fail
			CustomErrorListener errorListener = new CustomErrorListener();
			// A fresh listener per filter, so an error from one filter does not carry over to the
			// next.
			SOQLParser parser = SOQLQuery.createSOQLParser(value, errorListener);
			// Set operators parse the value as a value list, all others as a single value; a
			// function call in place of a literal fails here.
			if(filter.getOperator().isSetOperator()) {
				parser.simpleSetvaluelistEOF();
			} else {
				parser.valueEOF();
			}
			if(errorListener.containsError()) {
				return I18N.getErrorMessage("error.salesforce.simple_dialog.filter_invalid_value_detail.label", name, errorListener.getException().getMessage());
			}
		}
		for(OrderBy sort : sorting) {
			String field = sort.getField();
			if(field == null || !field.matches("[a-zA-Z](\\w|\\.|\\_)*")) {
				return I18N.getErrorMessage("error.salesforce.simple_dialog.sort_invalid_name.label", field);
			}
		}
		// Checked last, so object, field, filter and sort errors take precedence over a missing
		// limit.
		if(limit == null) {
			return I18N.getErrorMessage("error.salesforce.simple_dialog.invalid_limit.label");
		}

		// update model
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
	 * Tells the dialog to switch into the simple mode.
	 */
	private void switchToSimpleGUI() {
		dialog.switchToSimpleGUI();
		mode = GUIMode.SIMPLE;
	}


	/**
	 * Tells the dialog to switch into the advanced mode.
	 */
	private void switchToAdvancedGUI() {
		dialog.switchToAdvancedGUI();
		mode = GUIMode.ADVANCED;
	}


	/**
	 * Performs a sanity check on the current dialog state, and returns an internationalized error message if
	 * its state is invalid.
	 *
	 * @return
	 * 		the internationalized error message if the dialog's state is invalid; {@code null} otherwise
	 */
	public String getErrorMessageOrNull() {
		// Only simple mode is validated; in advanced mode this always returns null. A valid simple
		// state is also written into simpleModel as a side effect.
		if(mode == GUIMode.SIMPLE) {
			String errorMessage = checkSimpleModeValidity();
			if(errorMessage != null) {
				// error when loading the simple model
				return errorMessage;
			}
		}
		return null;
	}


	/**
	 * Stores the query of the current mode in the advanced model.
	 */
	public void updateAdvancedQuery() {
		// In simple mode the stored query comes from simpleModel as last updated, not from the
		// current dialog fields.
		if(mode == GUIMode.SIMPLE) {
			advancedModel.setQuery(simpleModel.getQueryString());
		} else {
			advancedModel.setQuery(dialog.getAdvancedQuery());
		}
	}



}
