/*
 * Posts each row of an input example set as a JSON object to a configured HTTPS webhook, then
 * passes the same set on unchanged. doWork reads the URL and the test flag once. For each row it
 * builds a map of the special attributes by name plus a nested "values" map of all attributes,
 * serializes it with Jackson and sends it over a new connection. A bad URL, a non-200 status or an
 * I/O failure stops the run with a user error, and rows already posted stay posted.
 * getParameterTypes declares the two parameters that doWork reads.
 */
package com.solrevex.operator.zapier;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeZapierURL;

import java.io.IOException;
import java.io.OutputStream;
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
 * A SolreVex operator which sends data to Zapier and can trigger Zaps.
 */
@LicenseLevel(productId = "rapidminer-[^\\-]+", precedence = 200, i18nKey = "zapier")
@LicenseConstraint(productId = "solrevex-extension-cloud-execution", constraintId = "cloud_subscription", value = "", i18nKey = "zapier")
public class TriggerZapier extends Operator {

	/**
	 * Parameter key for the test flag; when it is true, every request carries the X-Hook-Test
	 * header.
	 */
	private static final String PARAMETER_TEST = "test_hook";

	/** The parameter name for the URL of the Zapier webhook. */
	public static final String PARAMETER_URL = "zapier_url";

	private InputPort inputPort = getInputPorts().createPort("example set in");
	private OutputPort outputPort = getOutputPorts().createPort("example set out");

	public TriggerZapier(OperatorDescription description) {
		super(description);
		// Declares the output metadata as copied from the input, which matches doWork delivering
		// the very same set.
		getTransformer().addPassThroughRule(inputPort, outputPort);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = inputPort.getData(ExampleSet.class);

		String zapierURL = getParameter(PARAMETER_URL);
		boolean testHook = getParameterAsBoolean(PARAMETER_TEST);

		ObjectMapper mapper = new ObjectMapper();

		// collect common data
		Iterator<AttributeRole> specialAttributes = exampleSet.getAttributes().specialAttributes();
		List<String> specialNames = new LinkedList<>();
		while (specialAttributes.hasNext()) {
			specialNames.add(specialAttributes.next().getSpecialName());
		}

		for (Example ex : exampleSet) {
			// Lets a user abort between rows, before the next request goes out.
			checkForStop();
			Map<String, Object> dataValues = new HashMap<>();
			Map<String, Object> exampleData = new HashMap<>();

			// Covers regular and special roles, so every attribute lands in values and special
			// ones also appear at top level, e.g. a special attribute class with value yes gives
			// {"class":"yes","values":{"class":"yes",...}}.
			Iterator<AttributeRole> allAttributeRoles = exampleSet.getAttributes().allAttributeRoles();
			while (allAttributeRoles.hasNext()) {
				AttributeRole role = allAttributeRoles.next();
				Attribute attr = role.getAttribute();
				String exampleValue = ex.getValueAsString(attr);

				if (role.isSpecial()) {
					exampleData.put(attr.getName(), exampleValue);
				}

				dataValues.put(attr.getName(), exampleValue);
			}

			// A special attribute named values would be replaced here by the nested map.
			exampleData.put("values", dataValues);

			String jsonString = "";
			try {
				jsonString = mapper.writeValueAsString(exampleData);
			} catch (JsonProcessingException e) {
				throw new UserError(this, e, "JSON_exception");
			}

			// send json per post to the given Zapier URL
			HttpsURLConnection con = null;
			try {
				// Repeated for each row although the URL never changes; a plain http URL fails
				// before any connection is opened, so the cast below only ever sees HTTPS
				// connections.
				if (!zapierURL.startsWith("https")) {
					throw new UserError(this, "wrong_protocol", new Object[] { zapierURL });
				}

				URLConnection urlZapierConnection = new URL(zapierURL).openConnection();
				con = (HttpsURLConnection) urlZapierConnection;
				// Output mode makes getOutputStream usable and turns the HTTP request into a POST.
				con.setDoOutput(true);

				if (testHook) {
					con.addRequestProperty("X-Hook-Test", "true");
				}

				OutputStream os = con.getOutputStream();
				try {
					os.write(jsonString.getBytes("UTF-8"));
				} finally {
					os.close();
				}

				// Reading the status completes the request and waits for the server's reply.
				int response = con.getResponseCode();
				// Only status 200 is accepted, so other 2xx codes also fail. The status is passed
				// as the argument of the error.
				if (response != 200) {
					throw new UserError(this, "unexpected_http_response", new Object[] { response });
				}

			} catch (MalformedURLException e) {
				// Raised by the URL constructor when the string cannot be parsed; the URL is
				// passed as the error argument.
				throw new UserError(this, e, 313, new Object[] { zapierURL });
			} catch (IOException e) {
				// Covers failures while connecting, writing the body or reading the status.
				throw new UserError(this, e, 309, new Object[] { zapierURL });
			} finally {
				if (con != null) {
					// Runs for each row, even after an error, because each row opens its own
					// connection.
					con.disconnect();
				}
			}
		}

		// Reached only when every row got status 200.
		outputPort.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeZapierURL(PARAMETER_URL, "The URL of the Zap created on the Zapier webpage. The URL has to start with https.", false));
		// Both booleans are false, so by default requests go out without the test header.
		ParameterTypeBoolean type = new ParameterTypeBoolean(TriggerZapier.PARAMETER_TEST, "Test the Zapier web hook without triggering the Zap.", false, false);
		types.add(type);
		return types;
	}
}
