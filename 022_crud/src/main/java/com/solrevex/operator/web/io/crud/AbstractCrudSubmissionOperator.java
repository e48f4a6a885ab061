package com.solrevex.operator.web.io.crud;

import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.web.io.crud.connection.CrudConnectionHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Parent for all crud operators that have the following request body types:
 * form data, json, xml and binary and the possibility to add a request body.
 * <p>
 * Manages the in- and output ports, the parameter for the request URL and the HTTP headers as well
 * as sending, receiving and packaging the request.
 *
 */
public abstract class AbstractCrudSubmissionOperator extends AbstractCrudOperator {

	/**
	 * MediaType ApplicationJson Utf8
	 */
	public static final String MEDIA_TYPE_APPLICATION_JSON_UTF8 = "application/json; charset=utf-8";
	/**
	 * MediaType ApplicationXML Utf8
	 */
	public static final String MEDIA_TYPE_APPLICATION_XML_UTF8 = "application/xml; charset=utf-8";
	/**
	 * MediaType ApplicationOctetStream
	 */
	public static final String MEDIA_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";
	/**
	 * Key of the parameter to set the body as String if no input document is delivered to the
	 * InputPort
	 */
	public static final String PARAMETER_REQUEST_JSON_BODY = "request_json";
	/**
	 * Key of the parameter to set the body as String if no input document is delivered to the
	 * InputPort
	 */
	public static final String PARAMETER_REQUEST_XML_BODY = "request_xml";
	/**
	 * Key of the parameter to set the body as list if request_body_type is form
	 */
	public static final String PARAMETER_REQUEST_FORM_BODY = "request_form";
	/**
	 * Key of the parameter to use for the name of the entry in the request_form list
	 */
	public static final String PARAMETER_FORM_ENTRY_NAME = "name";
	/**
	 * Key of the parameter to use for the value of the entry in the request_form list
	 */
	public static final String PARAMETER_FORM_ENTRY_VALUE = "value";
	/**
	 * Key of the parameter to set the ContentType of the json request
	 */
	public static final String PARAMETER_CONTENT_TYPE_JSON = "json_content-type";
	/**
	 * Key of the parameter to set the ContentType of the xml request
	 */
	public static final String PARAMETER_CONTENT_TYPE_XML = "xml_content-type";

	/**
	 * Key of the parameter to set the ContentType of the binary request
	 */
	public static final String PARAMETER_CONTENT_TYPE_BINARY = "binary_content-type";

	/////////////
// Constructor
//////////////

	/**
	 * Creates a new AbstractCrudSubmissionOperator object.
	 *
	 * @param description
	 * 		the operator description (needed for creation)
	 * @param availableInputTypes
	 * 		the available input types of the operator (e.g. json or form)
	 * @param availableOutputTypes
	 * 		the available output types of the operator (e.g. text or binary)
	 */
	public AbstractCrudSubmissionOperator(OperatorDescription description,
										  Collection<RequestBodyTypes> availableInputTypes,
										  Collection<ResponseBodyTypes> availableOutputTypes) {
		super(description, availableInputTypes, availableOutputTypes);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The list is copied because entries are inserted into the middle of it below.
		List<ParameterType> types = new ArrayList<>(super.getParameterTypes());

		ParameterType type;
		// Find index where to insert the parameters -> it's easiest simply after the request
		int insertIndex = (availableInputTypes.size() > 1) ? 2 : 1;
		// Offset from the end of the list where the content type parameters are inserted: before
		// inject_connection_secret, the connection location and fail_on_endpoint_error
		int contentTypeOffset = 3;
		// if json or xml
		if (availableInputTypes.contains(RequestBodyTypes.JSON)) {
			type = new ParameterTypeText(PARAMETER_REQUEST_JSON_BODY, "The json request body which is used if the request body type is set to json and no input document is delivered to the input port.",
					TextType.PLAIN);
			// The text body is only offered while no document is connected to the request port. It
			// is mandatory only if the subclass requires a body.
			type.registerDependencyCondition(new PortConnectedCondition(getParameterHandler(),
					() -> requestInputPort, isBodyMandatory(), false));
			if (availableInputTypes.size() > 1) {
				type.registerDependencyCondition(new EqualStringCondition(getParameterHandler(),
						PARAMETER_REQUEST_BODY_TYPE, isBodyMandatory(), RequestBodyTypes.JSON.toString().toLowerCase()));
			}
			type.setPrimary(isBodyMandatory());
			type.setExpert(false);
			// The index is incremented so that an XML body, if also present, follows the JSON
			// body.
			types.add(insertIndex++, type);
			type = new ParameterTypeString(PARAMETER_CONTENT_TYPE_JSON,
					"The Content-Type sent with the JSON request. Be careful, setting this to a value not expected by the REST " +
							"endpoint may very well cause the endpoint to not work correctly or even reject the request!",
					MEDIA_TYPE_APPLICATION_JSON_UTF8, true);
			if (availableInputTypes.size() > 1) {
				type.registerDependencyCondition(new EqualStringCondition(getParameterHandler(),
						PARAMETER_REQUEST_BODY_TYPE, false, RequestBodyTypes.JSON.toString().toLowerCase()));
			}
			types.add(types.size() - contentTypeOffset, type);
		}
		if (availableInputTypes.contains(RequestBodyTypes.XML)) {
			type = new ParameterTypeText(PARAMETER_REQUEST_XML_BODY, "The xml request body which is used if the request body type is set to xml and no input document is delivered to the input port.",
					TextType.XML);
			type.registerDependencyCondition(new PortConnectedCondition(getParameterHandler(),
					() -> requestInputPort, isBodyMandatory(), false));
			if (availableInputTypes.size() > 1) {
				type.registerDependencyCondition(new EqualStringCondition(getParameterHandler(),
						PARAMETER_REQUEST_BODY_TYPE, isBodyMandatory(), RequestBodyTypes.XML.toString().toLowerCase()));
			}
			type.setPrimary(isBodyMandatory());
			type.setExpert(false);
			types.add(insertIndex++, type);
			type = new ParameterTypeString(PARAMETER_CONTENT_TYPE_XML,
					"The Content-Type sent with the XML request. Be careful, setting this to a value not expected by the REST " +
							"endpoint may very well cause the endpoint to not work correctly or even reject the request!",
					MEDIA_TYPE_APPLICATION_XML_UTF8, true);
			if (availableInputTypes.size() > 1) {
				type.registerDependencyCondition(new EqualStringCondition(getParameterHandler(),
						PARAMETER_REQUEST_BODY_TYPE, false, RequestBodyTypes.XML.toString().toLowerCase()));
			}
			types.add(types.size() - contentTypeOffset, type);
		}
		// if form
		if (availableInputTypes.contains(RequestBodyTypes.FORM)) {
			type = new ParameterTypeList(PARAMETER_REQUEST_FORM_BODY, "The form data which is used if the request body type is set to form.",
					new ParameterTypeString(PARAMETER_FORM_ENTRY_NAME, "The name of the form entry."),
					new ParameterTypeString(PARAMETER_FORM_ENTRY_VALUE, "The value of the form entry."));
			type.registerDependencyCondition(new EqualStringCondition(getParameterHandler(),
					PARAMETER_REQUEST_BODY_TYPE, true, RequestBodyTypes.FORM.toString().toLowerCase()));
			type.setPrimary(true);
			type.setExpert(false);
			// Form is the last body parameter inserted, so the index is not advanced.
			types.add(insertIndex, type);
		}
		if (availableInputTypes.contains(RequestBodyTypes.BINARY)) {
			type = new ParameterTypeString(PARAMETER_CONTENT_TYPE_BINARY,
					"The Content-Type sent with the binary request. Be careful, setting this to a value not expected by the REST " +
							"endpoint may very well cause the endpoint to not work correctly or even reject the request!",
					MEDIA_TYPE_APPLICATION_OCTET_STREAM, true);
			if (availableInputTypes.size() > 1) {
				type.registerDependencyCondition(new EqualStringCondition(getParameterHandler(),
						PARAMETER_REQUEST_BODY_TYPE, false, ResponseBodyTypes.BINARY.toString().toLowerCase()));
			}
			types.add(types.size() - contentTypeOffset, type);
		}
		return types;
	}

	/**
	 * Creates the {@link RequestBody} with the values given by the user
	 *
	 * @return the request body
	 * @throws OperatorException
	 * 		if a value could not be retrieved
	 */
	protected RequestBody createRequestBody() throws OperatorException {
		// A null result means the request is sent without a body. This happens for an empty
		// optional body and for unknown types.
		RequestBody requestBody = null;

		RequestBodyTypes requestType = getRequestType();
		switch (requestType) {
			case JSON:
			case XML:
				// get the input document if one exists
				Document document = null;
				// A connected document takes precedence over the body parameter. Only document
				// text goes through macro resolution here.
				if (requestInputPort.isConnected()) {
					document = requestInputPort.getData(Document.class);
				}
				String text;
				// if a document is delivered we use it
				if (document != null) {
					text = document.getTokenText();
					// Resolve macros
					text = getProcess().getMacroHandler().resolveMacros("input document", text);
					text = getProcess().getMacroHandler().resolvePredefinedMacros(text, this);
				} else {
					// else we get the specified body
					text = requestType == RequestBodyTypes.JSON ? getParameterAsString(PARAMETER_REQUEST_JSON_BODY)
							: getParameterAsString(PARAMETER_REQUEST_XML_BODY);
				}
				// A mandatory body is sent even when it is blank. Only an optional body is dropped
				// when blank.
				if (!isBodyMandatory() && StringUtils.isBlank(text)) {
					// if the body is not mandatory, do not add a body if it's empty
					requestBody = null;
				} else {
					// if the connection injection should be used, we inject the values from the
					// connection
					if (getParameterAsBoolean(PARAMETER_INJECTION)) {
						// Injection runs on the final text, whether it came from the document or
						// from a parameter.
						text = injectConnectionValues(text);
					}
					String contentType =
							requestType == RequestBodyTypes.JSON ? getParameterAsString(PARAMETER_CONTENT_TYPE_JSON) :
									getParameterAsString(PARAMETER_CONTENT_TYPE_XML);
					// A blank or unparsable content type gives a null media type, so no
					// Content-Type is attached to the body.
					requestBody = RequestBody.create(text, getMediaType(contentType));
				}
				break;
			case FORM:
				// Placeholders are replaced in the form values only. Entry names are sent as they
				// are.
				List<String[]> formData = getParameterList(PARAMETER_REQUEST_FORM_BODY);
				if (getParameterAsBoolean(PARAMETER_INJECTION)) {
					injectConnectionValues(formData);
				}

				FormBody.Builder builder = new FormBody.Builder();
				formData.forEach(entry -> builder.add(entry[0], entry[1]));
				requestBody = builder.build();
				break;
			case BINARY:
				// The content of the connected file is uploaded with the configured binary content
				// type.
				requestBody = RequestBody.create(requestInputPort.getData(FileObject.class).getFile(),
						getMediaType(getParameterAsString(PARAMETER_CONTENT_TYPE_BINARY)));
				break;
			default:
				break;
		}
		return requestBody;
	}

	/**
	 * If the body is mandatory.
	 *
	 * @return if the body is mandatory
	 */
	protected abstract boolean isBodyMandatory();

	/**
	 * This does the same placeholder replacement as the list variant, applied to a whole body
	 * text. A missing replacement value becomes the empty string.
	 */
	protected String injectConnectionValues(String string) throws UserError {
		Map<String, String> connection =
				ValueProviderHandlerRegistry.getInstance().injectValues(selector.getConnection(), this, false);
		// if there is a key, and also a value, replace with value
		String injected = string;
		for (String[] replacement : CrudConnectionHandler.REPLACEMENTS) {
			String placeholder = connection.get(replacement[0]);
			if (!StringUtils.isBlank(placeholder)) {
				String value = Objects.toString(connection.get(replacement[1]), "");
				injected = injected.replace(placeholder, value);
			}
		}
		return injected;
	}

	/**
	 * A blank content type yields null rather than a parse attempt. MediaType.parse also returns
	 * null for text it cannot parse.
	 */
	private MediaType getMediaType(String userContentType) {
		MediaType mediaType = null;
		if (!StringUtils.isBlank(userContentType)) {
			mediaType = MediaType.parse(userContentType);
		}
		return mediaType;
	}

}
