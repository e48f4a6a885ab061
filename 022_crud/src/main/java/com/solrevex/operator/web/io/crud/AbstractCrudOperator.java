package com.solrevex.operator.web.io.crud;

import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.ParameterConditionedPrecondition;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.web.io.crud.connection.CrudConnectionHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeConnectionLocation;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.WebServiceTools;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the basic stuff needed by all crud operators.
 * <p>
 * Manages the in- and output ports, the parameter for the request URL and the HTTP headers as well
 * as sending, receiving and packaging the request.
 *
 */
public abstract class AbstractCrudOperator extends Operator implements ConnectionSelectionProvider {

	/**
	 * Key of the parameter to set the URL of the request
	 */
	public static final String PARAMETER_REQUEST_URL = "request_url";
	/**
	 * Key of the parameter to set the request body type
	 */
	public static final String PARAMETER_REQUEST_BODY_TYPE = "request_body_type";
	/**
	 * Key of the parameter to set the response body type
	 */
	public static final String PARAMETER_RESPONSE_BODY_TYPE = "response_body_type";
	/**
	 * Key of the parameter to set the request headers
	 */
	public static final String PARAMETER_REQUEST_HEADERS = "request_headers";
	/**
	 * Key of the parameter to use for the name of the header in the request headers list
	 */
	public static final String PARAMETER_HEADER_KEY = "key";
	/**
	 * Key of the parameter to use for the value of the header in the request headers list
	 */
	public static final String PARAMETER_HEADER_VALUE = "value";
	/**
	 * Key of the parameter which contains the flag if the injection should be used or not.
	 */
	public static final String PARAMETER_INJECTION = "inject_connection_secret";
	/**
	 * Key of the parameter to control the failure behaviour on endpoint errors.
	 */
	public static final String PARAMETER_FAIL_ON_ENDPOINT_ERROR = "fail_on_endpoint_error";

	/**
	 * array of the response body types
	 */
	protected final String[] responseBodyTypes;
	/**
	 * array of the request body types
	 */
	protected final String[] requestBodyTypes;
	/**
	 * list of input types the operator supports
	 */
	protected final Collection<RequestBodyTypes> availableInputTypes;
	/**
	 * list of output types the operator supports
	 */
	protected final Collection<ResponseBodyTypes> availableOutputTypes;
	/**
	 * The connection selector, default one passes through.
	 */
	protected final ConnectionInformationSelector selector;
	/**
	 * RequestInputPort of the operator. Is null if no input type is supported.
	 */
	protected final InputPort requestInputPort;
	/**
	 * ResponseOutputPort of the operator. Is null if no output type is supported.
	 */
	protected final OutputPort responseOutputPort;

	/**
	 * One client is shared by every instance of every CRUD operator. Connecting uses the global
	 * web service timeout, while reads and writes may each take up to three minutes, so slow
	 * endpoints and large uploads or downloads can finish.
	 */
	protected static final OkHttpClient httpClient = new OkHttpClient.Builder()
			.connectTimeout(WebServiceTools.TIMEOUT_URL_CONNECTION, TimeUnit.MILLISECONDS)
			.readTimeout(3, TimeUnit.MINUTES)
			.writeTimeout(3, TimeUnit.MINUTES)
			.build();


	/**
	 * Creates a new AbstractCrudOperator object.
	 *
	 * @param description
	 * 		the operator description (needed for creation)
	 * @param availableInputTypes
	 * 		the available input types of the operator (e.g. json)
	 * @param availableOutputTypes
	 * 		the available output types of the operator (e.g. text or binary)
	 */
	public AbstractCrudOperator(OperatorDescription description, Collection<RequestBodyTypes> availableInputTypes,
								Collection<ResponseBodyTypes> availableOutputTypes) {
		super(description);
		this.availableInputTypes = availableInputTypes;
		this.availableOutputTypes = availableOutputTypes;

		// Lower-cased enum names become the category values, in the iteration order of the
		// collection. getRequestType and getResponseType turn the selected index back into a
		// constant by upper-casing it again, so this order must not change.
		this.requestBodyTypes = availableInputTypes.stream()
				.map(val -> val.toString().toLowerCase())
				.toArray(String[]::new);
		this.responseBodyTypes = availableOutputTypes.stream()
				.map(val -> val.toString().toLowerCase())
				.toArray(String[]::new);

		// only exists if any input is available
		if (!availableInputTypes.isEmpty()) {
			// The port exists only when there is a request body type. Each precondition applies
			// only while the body type parameter equals its value. JSON and XML take a Document,
			// which is not mandatory because the body can also come from a parameter. Binary
			// requires a FileObject.
			requestInputPort = getInputPorts().createPort("request");
			if (availableInputTypes.contains(RequestBodyTypes.JSON)) {
				requestInputPort
						.addPrecondition(new ParameterConditionedPrecondition(requestInputPort,
								new SimplePrecondition(requestInputPort, new MetaData(Document.class), false),
								getParameterHandler(), PARAMETER_REQUEST_BODY_TYPE, RequestBodyTypes.JSON
								.toString().toLowerCase()));
			}
			if (availableInputTypes.contains(RequestBodyTypes.XML)) {
				requestInputPort
						.addPrecondition(new ParameterConditionedPrecondition(requestInputPort,
								new SimplePrecondition(requestInputPort, new MetaData(Document.class), false),
								getParameterHandler(), PARAMETER_REQUEST_BODY_TYPE, RequestBodyTypes.XML
								.toString().toLowerCase()));
			}
			if (availableInputTypes.contains(RequestBodyTypes.BINARY)) {
				final ParameterConditionedPrecondition precondition =
						new ParameterConditionedPrecondition(requestInputPort,
								new SimplePrecondition(requestInputPort, new MetaData(FileObject.class), true),
								getParameterHandler(), PARAMETER_REQUEST_BODY_TYPE, RequestBodyTypes.BINARY
								.toString().toLowerCase());
				requestInputPort.addPrecondition(precondition);
			}
		} else {
			requestInputPort = null;
		}

		// only exists if any output is available
		if (!availableOutputTypes.isEmpty()) {
			responseOutputPort = getOutputPorts().createPort("response");
			// The output metadata follows the selected response type. The rule cannot throw, so a
			// missing parameter is logged instead.
			getTransformer().addRule(() -> {
				try {
					switch (getResponseType()) {
						case TEXT:
							responseOutputPort.deliverMD(new MetaData(Document.class));
							break;
						case BINARY:
							responseOutputPort.deliverMD(new MetaData(FileObject.class));
							break;
						default:
							// not allowed, should not happen anyway
					}
				} catch (UndefinedParameterError undefinedParameterError) {
					LogService.getRoot()
							.log(Level.SEVERE, "Error getting selected parameter, should not happen",
									undefinedParameterError);
				}
			});
		} else {
			responseOutputPort = null;
		}

		// The parameter is read on every call, so the selector always follows the current checkbox
		// value rather than the value at construction time.
		BooleanSupplier useConnection =
				() -> getParameterAsBoolean(PARAMETER_INJECTION);
		this.selector = new ConnectionInformationSelector(this, "web:crud") {

			// The connection port can only be required while injection is switched on.
			@Override
			protected boolean portMandatory() {
				// Mandatory only if the connection is used.
				return useConnection.getAsBoolean() && super.portMandatory();
			}

			// If a connection is wired in but injection is off, this only warns, because the
			// connection would be ignored at run time.
			@Override
			public ProcessSetupError checkConnectionTypeMatch(Operator operator) {
				if (!useConnection.getAsBoolean() && getInput().isConnected() && isConnectionSpecified()) {
					return new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, getInput(),
							"rest_connection.input_connection_not_used");
				}
				return super.checkConnectionTypeMatch(operator);
			}
		};
		// This must run after the selector is assigned, because it sets up the connection port's
		// pass-through transformation.
		this.selector.makeDefaultPortTransformation();
		// check the selected connection
		this.getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeString(PARAMETER_REQUEST_URL, "The URL which the request should go to.",
				false);
		types.add(type);

		// The category exists only when there is a choice. With a single type, getRequestType
		// returns that type without reading this parameter.
		if (availableInputTypes.size() > 1) {
			type = new ParameterTypeCategory(PARAMETER_REQUEST_BODY_TYPE, "Select the type of the request body to " +
					"send. Json is for text-like requests (e.g. JSON), form for form data, and binary for uploading " +
					"files. The selection affects the input port type and available parameters.",
					requestBodyTypes, 0);
			type.setExpert(false);
			types.add(type);
		}

		type = new ParameterTypeList(PARAMETER_REQUEST_HEADERS, "With this parameter you can define all headers " +
				"that " +
				"are " +
				"sent with the HTTP request to match the needs of your webservice.",
				new ParameterTypeString(PARAMETER_HEADER_KEY, "The name of the request header."),
				new ParameterTypeString(PARAMETER_HEADER_VALUE, "The value of the request header."));
		types.add(type);

		if (availableOutputTypes.size() > 1) {
			type = new ParameterTypeCategory(PARAMETER_RESPONSE_BODY_TYPE, "Select the type of response received. " +
					"Text is for text-like responses (e.g. JSON or XML), binary is for downloaded files. The " +
					"selection affects the output port type.",
					responseBodyTypes, 0, false) {

				// Processes saved with the response type "json" are mapped to "text", which is its
				// current name.
				@Override
				public String transformNewValue(String value, String encryptionContext) {
					// allow old processes to migrate from json to text
					if ("json".equals(value)) {
						return ResponseBodyTypes.TEXT.toString().toLowerCase();
					}
					return value;
				}
			};
			type.setExpert(false);
			types.add(type);
		}

		type = new ParameterTypeBoolean(PARAMETER_INJECTION, "Inject the URL and an associated secret from a " +
				"predefined connection entry.", false, false);
		types.add(type);
		// The connection location is shown only when injection is on and no connection is wired
		// into the port.
		type = new ParameterTypeConnectionLocation(selector.getParameterKey(), "This parameter is used to specify a " +
				"repository location that represents a connection entry.", new String[]{selector.getConnectionType()});
		type.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_INJECTION, true, true));
		type.registerDependencyCondition(
				new PortConnectedCondition(this, selector::getInput, true, false));
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_FAIL_ON_ENDPOINT_ERROR, "By default, if a web service returns an " +
				"error in the 4xx or 5xx range, this operator will fail. Sometimes however, some requests may be " +
				"expected to fail, but the process should still continue (and for example return the error in the " +
				"output document). In those cases, select this checkbox to keep the process going. Note that this " +
				"operator will still fail if the call fails for technical reasons, e.g. the URL cannot be reached.",
				true, false);
		types.add(type);

		return types;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}

	/**
	 * Intentionally empty: the selector is built in the constructor and bound to this operator's
	 * ports.
	 */
	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		// the selector is fixed
	}

	@Override
	public void doWork() throws OperatorException {
		// create and submit the request
		Request request = createRequest();
		// The connection is passed through only after a successful submission. If the request
		// throws, nothing is delivered.
		submitRequest(request);
		// pass the connection through
		selector.passDataThrough();
	}

	/**
	 * Creates and returns the request to submit.
	 */
	protected abstract Request createRequest() throws OperatorException;

	/**
	 * Creates a new {@link Document} with given text and metadata.
	 *
	 * @param text
	 * 		the text of the document to create
	 * @param responseCode
	 * 		the response code
	 * @param url
	 * 		the request url
	 * @param method
	 * 		the request method
	 * @param headers
	 * 		the headers
	 * @return a new {@link Document} with given text and metadata
	 */
	protected Document createDocument(String text, int responseCode, String url, String method, Headers headers) {
		Document document = new Document(text);
		// Meta Data
		document.addMetaData("URL", url, Ontology.NOMINAL);
		document.addMetaData("HTTP-Method", method, Ontology.NOMINAL);
		document.addMetaData("Response-Code", responseCode, Ontology.INTEGER);

		if (headers != null) {
			// A header with several values becomes one metadata entry. For example, two values
			// "a=1" and "b=2" are stored as "a=1, b=2".
			for (Map.Entry<String, List<String>> header : headers.toMultimap().entrySet()) {
				document.addMetaData(header.getKey(), StringUtils.join(header.getValue(), ", "), Ontology.NOMINAL);
			}
		}

		return document;
	}

	/**
	 * Adds the headers from the parameters to the request
	 *
	 * @return the request builder with headers
	 * @throws UserError
	 * 		if the connection values cannot be injected
	 */
	protected Request.Builder addRequestHeader(Request.Builder builder) throws UserError {
		// With injection on, placeholders in header values are replaced in place. Header names are
		// never changed.
		List<String[]> propertiesList = getParameterList(PARAMETER_REQUEST_HEADERS);
		if (getParameterAsBoolean(PARAMETER_INJECTION)) {
			injectConnectionValues(propertiesList);
		}
		for (String[] property : propertiesList) {
			builder.addHeader(property[0], property[1]);
		}
		return builder;
	}

	/**
	 * Each REPLACEMENTS pair names the connection key whose value is the placeholder text, and the
	 * key whose value replaces it. A missing replacement value becomes the empty string. Blank
	 * placeholders are skipped, since replacing an empty string would insert the value between
	 * every character. Only index 1 of each pair is rewritten.
	 */
	protected void injectConnectionValues(List<String[]> pairs) throws UserError {
		Map<String, String> connection =
				ValueProviderHandlerRegistry.getInstance().injectValues(selector.getConnection(), this, false);
		// if there is a key, and also a value, replace with value
		for (String[] replacement : CrudConnectionHandler.REPLACEMENTS) {
			String placeholder = connection.get(replacement[0]);
			if (!StringUtils.isBlank(placeholder)) {
				String value = connection.getOrDefault(replacement[1], "");
				pairs.forEach(property -> property[1] = property[1].replace(placeholder, value == null ? "" : value));
			}
		}
	}

	/**
	 * Submits the request and processes the output
	 */
	protected void submitRequest(Request request) throws OperatorException {

		// The URL and method are read before execution so they can go into the response document's
		// metadata.
		String url = request.url().toString();
		String method = request.method();
		// Try-with-resources closes the response and frees the connection, whether or not the body
		// is read.
		try (Response response = httpClient.newCall(request).execute()) {
			// In case of an error:
			if (!response.isSuccessful()) {
				// UserError is a checked OperatorException, so the catch below does not wrap it
				// again.
				if (isFailingOnEndpointError()) {
					throw new UserError(this, "web.crud.error_response", response.toString());
				} else if (getResponseType() == ResponseBodyTypes.TEXT) {
					// forward error message in their responses
					String body = response.body() != null ? response.body().string() : "";
					responseOutputPort.deliver(createDocument(body, response.code(), url, method, response.headers()));
				}
			} else {
				if (getResponseType() == ResponseBodyTypes.TEXT) {
					// A missing body still yields a document, holding the empty string together
					// with the response metadata.
					String result = response.body() != null ? response.body().string() : "";
					responseOutputPort.deliver(createDocument(result, response.code(), url, method, response.headers()));
				} else if (response.body() != null) { //it's BINARY
					responseOutputPort.deliver(new BufferedFileObject(response.body().bytes()));
				}
			}
		} catch (RuntimeException | IOException e) {
			// Runtime exceptions can also happen during the call
			throw new UserError(this, e,
					"web.crud.io_error", getRequestURL());
		}
	}

	/**
	 * With injection on and a non-blank "basic.url" in the connection, the request URL must start
	 * with that string. A blank value puts no restriction on the URL.
	 */
	protected String getRequestURL() throws UserError {
		String url = getParameterAsString(PARAMETER_REQUEST_URL);

		// If injection is on, check if the URL starts with the one in the connection
		if (getParameterAsBoolean(PARAMETER_INJECTION)) {
			Map<String, String> connection =
					ValueProviderHandlerRegistry.getInstance().injectValues(selector.getConnection(), this, false);
			String filter = connection.get("basic.url");
			// if the filter is set, the url has to start with that.
			if (!StringUtils.isBlank(filter) && !StringUtils.startsWith(url, filter)) {
				throw new UserError(this, "web.crud.url_mismatch", filter);
			}
		}
		return url;
	}

	protected boolean isFailingOnEndpointError() {
		return getParameterAsBoolean(PARAMETER_FAIL_ON_ENDPOINT_ERROR);
	}

	/**
	 * Returns the selected request body type
	 */
	protected RequestBodyTypes getRequestType() throws UndefinedParameterError {
		// if only one exists, return that one instead
		if (availableInputTypes.size() == 1) {
			// Without a choice, the body type parameter does not exist, so the only type is used.
			return availableInputTypes.stream().findFirst().get();
		}
		// This maps the category index back to the enum. It only works while the upper-cased
		// string form equals the constant's name.
		return RequestBodyTypes.valueOf(requestBodyTypes[getParameterAsInt(PARAMETER_REQUEST_BODY_TYPE)].toUpperCase
				());
	}

	/**
	 * Returns the selected response body type
	 */
	protected ResponseBodyTypes getResponseType() throws UndefinedParameterError {
		// if only one exists, return that one instead
		if (availableOutputTypes.size() == 1) {
			return availableOutputTypes.stream().findFirst().get();
		}
		// The category may report -1 when it has no option selected. That case falls back to the
		// first available type instead of indexing the array.
		int parameterAsInt = getParameterAsInt(PARAMETER_RESPONSE_BODY_TYPE);
		// If -1, there is no option, return the first one available.
		if (parameterAsInt < 0 && !availableOutputTypes.isEmpty()) {
			return availableOutputTypes.stream().findFirst().get();
		}
		return ResponseBodyTypes.valueOf(responseBodyTypes[parameterAsInt].toUpperCase
				());
	}

}
