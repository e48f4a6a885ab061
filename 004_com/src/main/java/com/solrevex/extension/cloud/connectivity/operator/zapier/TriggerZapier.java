package com.solrevex.extension.cloud.connectivity.operator.zapier;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.parameter.ParameterTypeZapierURL;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * An operator which can be used to send data to a zapier hook.
 */
@LicenseConstraint(productId = "rapidminer-[^\\-]+", constraintId = "connectors", value = "BIZZ_APP_WRITERS")
public class TriggerZapier extends Operator {

	/**
	 * Per the parameter description, this tests the hook without triggering the Zap; when set,
	 * each request carries an extra test header.
	 */
	private static final String PARAMETER_TEST = "test_hook";

	/** parameter used to get the zapier web hook from the zapier web page */
	public static final String PARAMETER_URL = "zapier_url";

	/** the example set input port */
	private InputPort inputPort = getInputPorts().createPort("example set in");

	/** the example set output port */
	private OutputPort outputPort = getOutputPorts().createPort("example set out");

	/**
	 * Constructor needed to create a new process operator from the {@link OperatorDescription}.
	 * The operator needs a single example set as input and returns it as output
	 * 
	 * @param description
	 */
	public TriggerZapier(OperatorDescription description) {
		// The pass-through rule makes the output metadata equal to the input metadata, since the
		// example set is delivered unchanged.
		super(description);
		// add pass through rule
		getTransformer().addPassThroughRule(inputPort, outputPort);
	}

	@Override
	public void doWork() throws OperatorException {
		// get input data
		ExampleSet exampleSet = inputPort.getData(ExampleSet.class);

		// get zapier url
		String zapierURL = getParameter(PARAMETER_URL);
		// get value if web hook test should be done
		boolean testHook = getParameterAsBoolean(PARAMETER_TEST);

		// create object mapper to create jason string
		ObjectMapper mapper = new ObjectMapper();
		// collect the names of the special attributes
		Iterator<AttributeRole> specialAttributes = exampleSet.getAttributes().specialAttributes();
		List<String> specialNames = new LinkedList<String>();
		while (specialAttributes.hasNext()) {
			AttributeRole role = specialAttributes.next();
			specialNames.add(role.getSpecialName());
		}

		// send data for each example to zapier
		for (Example ex : exampleSet) {
			// Lets a user abort between requests. Examples already posted stay sent.
			checkForStop();

			// map of string values for each example
			Map<String, Object> dataValues = new HashMap<String, Object>();
			// map to hold special attributes and data_value Map
			Map<String, Object> exampleData = new HashMap<String, Object>();

			// One JSON object and one POST per example. A special attribute also appears at top
			// level, e.g. label "churn"="yes", regular "age"=42 gives
			// {"churn":"yes","values":{"churn":"yes","age":"42"}}. Every value is sent as a
			// string.
			Iterator<AttributeRole> allAttributeRoles = exampleSet.getAttributes().allAttributeRoles();
			while (allAttributeRoles.hasNext()) {
				AttributeRole role = allAttributeRoles.next();
				Attribute attr = role.getAttribute();
				// get attribute values
				String exampleValue = ex.getValueAsString(attr);
				// add them to example map if special
				if (role.isSpecial()) {
					exampleData.put(attr.getName(), exampleValue);
				}
				// add all attribute values
				dataValues.put(attr.getName(), exampleValue);
			}
			// add values to object map
			exampleData.put("values", dataValues);
			// convert the object map to JSON
			String jsonString = "";
			// The "values" key is written after the loop, so it replaces any special attribute
			// that has that name.
			try {
				jsonString = mapper.writeValueAsString(exampleData);
			} catch (JsonProcessingException e) {
				throw new UserError(this, e, "JSON_exception");
			}

			OutputStream os = null;
			HttpsURLConnection con = null;
			try {
				// check zapier url
				if (!zapierURL.startsWith("https")) {
					throw new UserError(this, "wrong_protocol", zapierURL);
				}

				URLConnection urlZapierConnection = new URL(zapierURL).openConnection();
				con = (HttpsURLConnection) urlZapierConnection;
				// Without doOutput, getOutputStream fails. With it, HttpURLConnection sends a POST
				// by default.
				con.setDoOutput(true);
				// add test header if test parameter is set
				if (testHook) {
					con.addRequestProperty("X-Hook-Test", "true");
				}

				// write jsonString to connection outputstream
				os = con.getOutputStream();
				// The body is encoded as UTF-8 so non-ASCII attribute values survive.
				os.write(jsonString.getBytes("UTF-8"));
				os.close();

				// check response code
				int response = con.getResponseCode();
				// Only 200 counts as success; any other code, including other 2xx, stops the run
				// at this example.
				if (response != HttpURLConnection.HTTP_OK) {
					throw new UserError(this, "unexpected_http_response", response);
				}
			} catch (MalformedURLException e) {
				// Malformed URLs and I/O failures map to distinct user errors, both naming the
				// URL.
				throw new UserError(this, e, 313, zapierURL);
			} catch (IOException e) {
				throw new UserError(this, e, 309, zapierURL);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						// nothing more can be done here
					}
				}
				if (con != null) {
					con.disconnect();
				}
			}

		}

		// send data to output port
		outputPort.deliver(exampleSet);
	}

	/**
	 * The parameters for this operator are needed to set the zapier web hooks for this.
	 *
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		// The zapier parameters come after the inherited ones.
		List<ParameterType> types = super.getParameterTypes();
		// parameter type string for getting zapier webhook
		types.add(new ParameterTypeZapierURL(PARAMETER_URL,
				"The URL of the Zap created on the Zapier webpage. The URL has to start with https.", false));
		// parameter to test web hook
		ParameterTypeBoolean type = new ParameterTypeBoolean(PARAMETER_TEST,
				"Test the Zapier web hook without triggering the Zap.", false, false);
		types.add(type);
		return types;
	}

}
