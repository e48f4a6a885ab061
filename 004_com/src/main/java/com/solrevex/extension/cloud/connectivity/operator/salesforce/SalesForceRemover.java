/*
 * Deletes Salesforce records whose IDs come from the input example set's ID attribute, then
 * returns the input unchanged. write looks up the configured connection and splits the ID values
 * into arrays no larger than SalesForceTools.MAX_ENTRIES. Each array is sent in its own delete
 * call. The skip_invalid value sets both the all-or-none header and whether a failed deletion
 * raises a user error.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSetWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Operator to delete an example set using the Salesforce Partner API.
 */
@LicenseConstraint(productId = "rapidminer-[^\\-]+", constraintId = "connectors", value = "BIZZ_APP_WRITERS")
public class SalesForceRemover extends AbstractExampleSetWriter {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_SKIP_INVALID = "skip_invalid";

	public SalesForceRemover(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet write(ExampleSet ioobject) throws OperatorException {
		// An empty input returns here, before any connection lookup or login.
		if (ioobject.size() == 0) {
			LogService.getRoot().log(Level.WARNING, "Input example set was empty, no records deleted.");
			return ioobject;
		}

		SalesForceConnection connection = null;

		// The nominal value of the ID-role attribute is what gets sent as the Salesforce record
		// ID.
		Attribute idAtt = ioobject.getAttributes().getId();
		if (idAtt == null) {
			throw new UserError(this, "salesforce.delete_missing_id");
		}

		// read the configurable and get connection
		try {
			connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup("cloud-salesforce",
					getParameterAsString(PARAMETER_CONNECTION), getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "salesforce.configurable_error");
		}

		try {
			// log in and create a connection to Salesforce
			PartnerConnection partnerConnection = connection.createConnection();
			boolean skipInvalid = getParameterAsBoolean(PARAMETER_SKIP_INVALID);
			// When skip_invalid is off, all-or-none mode is requested, so one failing record makes
			// its delete call apply no changes.
			partnerConnection.setAllOrNoneHeader(!skipInvalid);

			String[] ids;
			List<String[]> listOfIDs = new LinkedList<>();

			// The first array holds the smaller of the limit and the example count, so small
			// inputs send no empty slots.
			ids = new String[Math.min(SalesForceTools.MAX_ENTRIES, ioobject.size())];
			listOfIDs.add(ids);

			int i = 0;
			int batchCounter = 0;
			for (Example example : ioobject) {
				// A new array starts each time i reaches a multiple of the limit, sized to what
				// remains. With a limit of 200 and 450 examples, arrays of 200, 200 and 50 are
				// built, and i % limit fills each from index 0.
				if (i > 0 && i % SalesForceTools.MAX_ENTRIES == 0) {
					// current batch is full, start the next one
					++batchCounter;
					ids = new String[Math.min(SalesForceTools.MAX_ENTRIES,
							ioobject.size() - SalesForceTools.MAX_ENTRIES * batchCounter)];
					listOfIDs.add(ids);
				}
				String id = example.getNominalValue(idAtt);
				ids[i % SalesForceTools.MAX_ENTRIES] = id;
				++i;
			}

			// Stop requests are checked once here, before the first delete call, not between
			// batches.
			checkForStop();
			for (String[] idArray : listOfIDs) {
				DeleteResult[] deleteResults = partnerConnection.delete(idArray);

				// loop to check for any errors
				for (DeleteResult result : deleteResults) {
					// Only the first error of the first failed result is reported; with
					// skip_invalid on, failed results are ignored.
					if (!result.isSuccess() && !skipInvalid) {
						for (com.sforce.soap.partner.Error e : result.getErrors()) {
							throw new UserError(this, "salesforce.delete_error", e.getMessage());
						}
					}
				}
			}
		} catch (ConnectionException e) {
			throw new UserError(this, e, "salesforce.delete_connection_error");
		}

		return ioobject;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();

		ParameterType type;
		type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Salesforce connection.",
				"cloud-salesforce");
		type.setOptional(false);
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_SKIP_INVALID,
				"If selected, any failed deletion of an entry causes all changes for the call to be rolled back.", false,
				true));

		types.addAll(super.getParameterTypes());
		return types;
	}
}
