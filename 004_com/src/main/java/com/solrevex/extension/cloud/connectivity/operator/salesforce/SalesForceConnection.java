/*
 * Holds a Salesforce connection built from the configured URL, username, password and security
 * token, logging in through the partner SOAP API. Once createConnection has stored a session, its
 * describe calls fill caches of object names, sorted field names and field value types. Object
 * names and field names share LOCK, while the value-type map is locked on itself. Until a
 * connection is stored, the lookups return an empty list or null. The test action logs in without
 * keeping the session, and the clear-cache action empties every cache so the next lookups describe
 * again.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class SalesForceConnection extends AbstractConfigurable {

	private PartnerConnection connection;
	private List<String> listOfGlobalNames;

	/**
	 * Per-object sorted field names; an object whose describe failed is stored with an empty list.
	 */
	private Map<String, List<String>> mappingOfObjectsToFieldNames = new HashMap<>();

	private TestConfigurableAction testAction;
	private List<ConfigurableAction> actionList;

	/**
	 * Per-object map from field name to the value type that SalesForceTools derives from the
	 * field's SOAP type; guarded by synchronizing on this map itself, not on LOCK.
	 */
	private Map<String, Map<String, Integer>> mappingOfObjectsToMappingOfFieldsToValueTypes = new HashMap<String, Map<String, Integer>>();
	/**
	 * Guards listOfGlobalNames and mappingOfObjectsToFieldNames together.
	 */
	private Object LOCK = new Object();

	public SalesForceConnection() {
		testAction = new TestConfigurableAction() {

			@Override
			public ActionResult doWork() {
				ActionResult.Result result = null;
				String message = null;
				try {
					// Uses the instance method rather than createConnection, so a test neither
					// stores the session nor makes isConnected true.
					createConnectionInstance();
					result = ActionResult.Result.SUCCESS;
					message = I18N.getGUIMessage("configurable.action.test_connection.success.label");
				} catch (ConnectionException e) {
					String errorMessage;
					// ApiFault carries the server's message in getExceptionMessage, so other
					// ConnectionExceptions fall back to getMessage.
					if (ApiFault.class.isAssignableFrom(e.getClass())) {
						errorMessage = ((ApiFault) e).getExceptionMessage();
					} else {
						errorMessage = e.getMessage();
					}
					result = ActionResult.Result.FAILURE;
					if (errorMessage == null) {
						message = I18N.getGUIMessage("configurable.action.test_connection.failure_undef.label");
					} else {
						message = I18N.getGUIMessage("configurable.action.test_connection.failure_other.label",
								errorMessage);
					}
					LogService.getRoot().log(Level.INFO, "", e);
				}

				return new SimpleActionResult(message, result);
			}
		};

		actionList = new LinkedList<ConfigurableAction>();

		ConfigurableAction clearCacheAction = new ConfigurableAction() {

			@Override
			public boolean hasUI() {
				return false;
			}

			@Override
			public String getName() {
				return I18N.getGUIMessage("configurable.action.clear_cache.label");
			}

			@Override
			public String getTooltip() {
				return I18N.getGUIMessage("configurable.action.clear_cache.tip");
			}

			@Override
			public String getIconName() {
				return I18N.getGUIMessage("configurable.action.clear_cache.icon");
			}

			@Override
			public ActionResult doWork() {
				// With no stored connection nothing is cleared, yet success is still reported.
				if (isConnected()) {
					// Each cache is cleared under the same monitor its getter uses, so no lookup
					// sees a half-cleared state.
					synchronized (mappingOfObjectsToMappingOfFieldsToValueTypes) {
						mappingOfObjectsToMappingOfFieldsToValueTypes.clear();
					}
					synchronized (LOCK) {
						mappingOfObjectsToFieldNames.clear();
						listOfGlobalNames = null;
					}
				}
				return new SimpleActionResult(I18N.getGUIMessage("configurable.action.clear_cache.success.label"),
						ActionResult.Result.SUCCESS);
			}
		};

		actionList.add(clearCacheAction);
	}

	@Override
	public String getTypeId() {
		return SalesForceConnectionConfigurator.TYPE_ID;
	}

	public PartnerConnection createConnection() throws ConnectionException {
		// Replaces any earlier session; the caches are kept, so their contents may come from the
		// previous login.
		connection = createConnectionInstance();
		return connection;

	}

	private PartnerConnection createConnectionInstance() throws ConnectionException {

		String url = getParameter(SalesForceConnectionConfigurator.PARAMETER_URL);
		String username = getParameter(SalesForceConnectionConfigurator.PARAMETER_USERNAME);
		String password = getParameter(SalesForceConnectionConfigurator.PARAMETER_PASSWORD);
		String securityToken = getParameter(SalesForceConnectionConfigurator.PARAMETER_SECURITY_TOKEN);

		ConnectorConfig config = new ConnectorConfig();
		config.setAuthEndpoint(url);
		config.setServiceEndpoint(url);
		// Manual login lets the first connection be used only for the login call, without an
		// automatic login when it is built.
		config.setManualLogin(true);

		PartnerConnection c = new PartnerConnection(config);
		// The API takes the security token appended directly to the password, e.g. password "pw"
		// and token "tk" are sent as "pwtk".
		LoginResult loginResult = c.login(username, password + securityToken);

		// A second config points at the server URL and session returned by login, so later calls
		// go to that instance instead of the login endpoint.
		config = new ConnectorConfig();
		config.setServiceEndpoint(loginResult.getServerUrl());
		config.setSessionId(loginResult.getSessionId());
		c = new PartnerConnection(config);
		return c;
	}

	public String getURL() {

		return getParameter(SalesForceConnectionConfigurator.PARAMETER_URL);
	}

	public boolean isConnected() {
		return connection != null;
	}

	public List<String> getGlobalObjectNames() throws ConnectionException {
		List<String> tempList;
		synchronized (LOCK) {
			tempList = listOfGlobalNames;
			if (tempList == null) {
				tempList = new LinkedList<String>();
				// When no connection is stored, the empty list is returned but not cached, so a
				// later call after connecting will still describe.
				if (isConnected()) {
					DescribeGlobalResult dgr = connection.describeGlobal();
					DescribeGlobalSObjectResult[] objectResults = dgr.getSobjects();
					for (DescribeGlobalSObjectResult objectResult : objectResults) {
						tempList.add(objectResult.getName());
					}
					listOfGlobalNames = tempList;
				}
			}
		}
		// A copy is returned so callers cannot change the cached list.
		return new LinkedList<String>(tempList);
	}

	public List<String> getMappingObjectToFields(String object) throws ConnectionException {
		synchronized (LOCK) {
			// Without a connection and with no cached entry, the method returns null.
			if (mappingOfObjectsToFieldNames.get(object) == null && isConnected()) {
				try {
					Field[] fields = connection.describeSObject(object).getFields();
					List<String> fieldNames = new LinkedList<String>();
					for (Field field : fields) {
						fieldNames.add(field.getName());
					}
					Collections.sort(fieldNames);
					mappingOfObjectsToFieldNames.put(object, fieldNames);
				} catch (ConnectionException e) {
					// The failure is cached as an empty list, so later calls for this object
					// return empty without retrying until the cache is cleared.
					mappingOfObjectsToFieldNames.put(object, new LinkedList<String>());
				}
			}
			// Returns the cached list itself, not a copy.
			return mappingOfObjectsToFieldNames.get(object);
		}
	}

	public Map<String, Integer> getMappingFieldsToValueType(String object) throws ConnectionException {
		synchronized (mappingOfObjectsToMappingOfFieldsToValueTypes) {
			if (mappingOfObjectsToMappingOfFieldsToValueTypes.get(object) == null && isConnected()) {
				// Unlike the field-name lookup, a ConnectionException here propagates and nothing
				// is cached.
				Field[] fields = connection.describeSObject(object).getFields();
				Map<String, Integer> fieldTypes = new HashMap<String, Integer>();
				for (Field field : fields) {
					fieldTypes.put(field.getName(), SalesForceTools.getValueTypeForSoapType(field.getSoapType()));
				}
				mappingOfObjectsToMappingOfFieldsToValueTypes.put(object, fieldTypes);
			}
			return mappingOfObjectsToMappingOfFieldsToValueTypes.get(object);
		}
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	@Override
	public Collection<ConfigurableAction> getActions() {
		// Holds only the clear-cache action; the test action is exposed separately by
		// getTestAction.
		return actionList;
	}

}
