package com.solrevex.operator.salesforce;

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

/**
 * This class is used to create a connection to the salesforce system. Furthermore it can lookup meta data information from the Salesforce server. 
 */
public class SalesForceConnection extends AbstractConfigurable {

	
	/**
	 * Set only by createConnection. Null means not connected, and every metadata lookup checks
	 * this first.
	 */
	private PartnerConnection connection;
	private List<String> listOfGlobalNames;
	private Map<String,List<String>> mappingOfObjectsToFieldNames = new HashMap<String,List<String>>();
	private TestConfigurableAction testAction;
	private List<ConfigurableAction> actionList;
	
	/**
	 * Field-type cache, guarded by its own monitor. LOCK guards the field-name cache and the
	 * global-name list.
	 */
	private Map<String,Map<String,Integer>> mappingOfObjectsToMappingOfFieldsToValueTypes = new HashMap<String,Map<String,Integer>>();
	
	private Object LOCK=new Object();
	
	public SalesForceConnection() {
		super();
		// The test logs in with a fresh connection but never stores it, so a successful test does
		// not make isConnected true.
		this.testAction = new TestConfigurableAction() {
			
			@Override
			public ActionResult doWork() {
				ActionResult.Result result = null;
				String message = null;
				try {
					  createConnectionInstance();
					result = ActionResult.Result.SUCCESS;
					message = I18N.getGUIMessage("configurable.action.test_connection.success.label");
					
					
				} catch (ConnectionException e) {
					String errorMessage;
					// An ApiFault carries the server's text in getExceptionMessage. Other
					// exceptions fall back to getMessage, and a null text selects the "undefined
					// failure" label.
					if (ApiFault.class.isAssignableFrom(e.getClass())) {
						errorMessage = ((ApiFault) e).getExceptionMessage();
					} else {
						errorMessage = e.getMessage();
					}
					result = ActionResult.Result.FAILURE;
					if (errorMessage == null) {
						message = I18N.getGUIMessage("configurable.action.test_connection.failure_undef.label");
					} else {
						message = I18N.getGUIMessage("configurable.action.test_connection.failure_other.label", errorMessage);
					}
					LogService.getRoot().log(Level.INFO, "", e);
				} 
				return new SimpleActionResult(message, result);
			}
		};
		
		this.actionList = new LinkedList<ConfigurableAction>();
		// Has no UI. It empties both caches only when connected, but reports success in every
		// case.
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
				if (isConnected()) {
					// Each cache is cleared under the same lock its reader holds.
					synchronized(mappingOfObjectsToMappingOfFieldsToValueTypes) {
						mappingOfObjectsToMappingOfFieldsToValueTypes.clear();
					}
					
					
					synchronized(LOCK) {
						mappingOfObjectsToFieldNames.clear();
						// Set to null rather than an empty list, so the next getGlobalObjectNames
						// asks the server again.
						listOfGlobalNames=null;
					}
					
				}
				return new SimpleActionResult(I18N.getGUIMessage("configurable.action.clear_cache.success.label"), ActionResult.Result.SUCCESS);
			}
			
		};
		
		this.actionList.add(clearCacheAction);
	}
	
	@Override
	public String getTypeId() {
		return SalesForceConnectionConfigurator.TYPE_ID;
	}
	
	/**
	 * Returns the connection object. The login is processed at this point.
	 * 
	 * @return the newly created connection
	 * @throws ConnectionException  if the login fails or the connection can not be established. 
	 */
	public PartnerConnection createConnection() throws ConnectionException {
	
			// Stores the connection, so isConnected returns true from now on and the caches can be
			// filled.
			this.connection = createConnectionInstance();
			return this.connection;
		
	}
	
	/*
	 * This method logs in and creates a new connection object.
	 */
	private PartnerConnection createConnectionInstance()  throws ConnectionException {
		String url = getParameter(SalesForceConnectionConfigurator.PARAMETER_URL);
		String username = getParameter(SalesForceConnectionConfigurator.PARAMETER_USERNAME);
		String password =getParameter(SalesForceConnectionConfigurator.PARAMETER_PASSWORD);
		String securityToken = getParameter(SalesForceConnectionConfigurator.PARAMETER_SECURITY_TOKEN);		

		// First step: log in against the configured URL. Manual login means the connector waits
		// for the explicit login call.
		ConnectorConfig loginConfig = new ConnectorConfig();
		loginConfig.setAuthEndpoint(url);
		loginConfig.setServiceEndpoint(url);
		loginConfig.setManualLogin(true);
		// The login expects the password followed directly by the security token, with no
		// separator.
		LoginResult loginResult = (new PartnerConnection(loginConfig)).login(username,
				password + securityToken);

		// Second step: later calls go to the server URL and session ID returned by the login, so
		// credentials are sent only once.
		ConnectorConfig config = new ConnectorConfig();
		config.setServiceEndpoint(loginResult.getServerUrl());
		config.setSessionId(loginResult.getSessionId());

		return new PartnerConnection(config);
	}
	
	public String getURL() {
		return getParameter(SalesForceConnectionConfigurator.PARAMETER_URL);
    }
	
	public boolean isConnected() {
		return (this.connection != null);
	}
	
	/**
	 * Returns the available global objects (i.e., names of top-level tables) with which the user can work.
	 * If the cached information is present, no further requests to the server are made. Otherwise, the 
	 * information is requested from the server. This method is thread-save.
	 * 
	 * Note that the clear cache action can be used to call the server again (if the metadata has been changed).
	 * 
	 * @return A list of global object names, empty if the user did not connect yet.
	 * @throws ConnectionException if a request to the server fails for some reasons.
	 */
	public List<String> getGlobalObjectNames() throws ConnectionException {
		List<String> tempList;
		synchronized (LOCK) {	
		tempList = this.listOfGlobalNames;
		// Null means not fetched yet. When not connected, an empty list is returned but not
		// cached, so a call after connecting fetches the names.
		if (tempList == null) { 
			tempList = new LinkedList<>();
			if (isConnected()) {
				
				DescribeGlobalResult describeGlobal = this.connection.describeGlobal();
				DescribeGlobalSObjectResult[] globalObjects = describeGlobal.getSobjects();
				for (DescribeGlobalSObjectResult globalObject : globalObjects ) {
					tempList.add(globalObject.getName());
				}
				this.listOfGlobalNames = tempList;
			}
		}
		}
		// Returns a copy, so callers cannot change the cached list.
		return new LinkedList<>(tempList);
	
		
	}
	
	/**
	 * Returns a list of names of the field of the table with the given name. If the value is cached, no new request is edit. Otherwise, the
	 * set of field is requested from the Salesforce server. This method is thread-save.
	 * 
	 * Note that the clear cache action can be used to call the server again (if the metadata has been changed).
	 * 
	 * @param object The name of the table.
	 * @return A list of field names or {@code null} if the user did not connect yet.
	 * @throws ConnectionException if a request to the server fails for some reasons.
	 */
	public List<String> getMappingObjectToFields(String object) throws ConnectionException {
		synchronized (LOCK) {
		// Fetches only for a missing entry while connected. When not connected and nothing is
		// cached, the result is null.
		if (this.mappingOfObjectsToFieldNames.get(object) == null && isConnected()) {
			try {
				Field[] fields = this.connection.describeSObject(object).getFields();
				List<String> fieldNames = new LinkedList<>();
				for (Field field : fields) {
					fieldNames.add(field.getName());
				}
				// Names are cached in sorted order.
				Collections.sort(fieldNames);
				this.mappingOfObjectsToFieldNames.put(object, fieldNames);
			} catch (ConnectionException e) {
				//if a call fails we return an empty list. This value is cached. Thus, the error for missing access privileges occurs only once.

					this.mappingOfObjectsToFieldNames.put(object, new LinkedList<String>());
				
			}
		}
		return this.mappingOfObjectsToFieldNames.get(object);
		}
	}
	
	/**
	 * Returns the mapping from field names (within the table whose name is the first parameter)  and SolreVex value types. The underlying
	 * information is cached. If the entry for a table is missing, it is requested from the Salesforce server and added to the cache.
	 * This method is thread-save.
	 * 
	 * Note that the clear cache action can be used to call the server again (i.e., to reload the metadata).
	 * 
	 * @param object The name of the table.
	 * @return a mapping from fields to integer values encoding the respective data type. The constants are defined in {@code Ontology}
	 * @throws ConnectionException if a request to the server fails for some reasons.
	 */
	public Map<String,Integer> getMappingFieldsToValueType(String object) throws ConnectionException {
		synchronized (this.mappingOfObjectsToMappingOfFieldsToValueTypes) {
			// Unlike the field-name cache, a failed request here throws and caches nothing, so the
			// next call retries.
			if (this.mappingOfObjectsToMappingOfFieldsToValueTypes.get(object) == null && isConnected()) {
				Field[] fields = this.connection.describeSObject(object).getFields();
				Map<String,Integer> fieldTypes = new HashMap<>();
				for (Field field : fields) {
					// Maps each field's SOAP type to an integer value-type code.
					fieldTypes.put(field.getName(), SalesForceTools.getValueTypeForSoapType(field.getSoapType()));
				}
				this.mappingOfObjectsToMappingOfFieldsToValueTypes.put(object, fieldTypes);
			} 
			return this.mappingOfObjectsToMappingOfFieldsToValueTypes.get(object);
		}
	}
	
	@Override
	public TestConfigurableAction getTestAction() {
		return this.testAction;
	}
	
	@Override
	public Collection<ConfigurableAction> getActions() {
		// Returns the live action list, which holds only the clear-cache action.
		return actionList;
	}
	
	

}
