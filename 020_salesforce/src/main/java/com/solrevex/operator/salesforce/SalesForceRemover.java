/*
 * Deletes Salesforce records whose ids come from the id-role attribute of the input example set,
 * and passes the set through unchanged. Ids are split into arrays of at most
 * SalesForceTools.MAX_ENTRIES and sent one delete call per array. The skip_invalid parameter
 * controls two things: the all-or-none header on the connection, and whether a failed result
 * raises a user error.
 */
package com.solrevex.operator.salesforce;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.license.annotation.LicenseLevel;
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
 * An operator to delete records from Salesforce. Please note that the delete operation requires an
 * ID attribute.
 */
@LicenseLevel(productId = "rapidminer-[^\\-]+", precedence = 200)
@LicenseConstraint(productId = "solrevex-extension-cloud-execution", constraintId = "cloud_subscription", value = "")
public class SalesForceRemover extends AbstractExampleSetWriter {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_SKIP_INVALID = "skip_invalid";

	public SalesForceRemover(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
		// An empty input only logs a warning and returns before any connection lookup or id check.
		if (exampleSet.size() == 0) {
			LogService.getRoot().log(Level.WARNING, "Input example set was empty, no records deleted.");
			return exampleSet;
		}

		SalesForceConnection connection = null;

		// The id must come from the special id role; a regular attribute named "Id" is not used.
		Attribute idAtt = exampleSet.getAttributes().getId();
		if (idAtt == null) {
			throw new UserError(this, "salesforce.delete_missing_id");
		}

		try {
			connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup(
					SalesForceConnectionConfigurator.TYPE_ID, getParameterAsString(PARAMETER_CONNECTION),
					getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "salesforce.configurable_error");
		}

		try {
			PartnerConnection partnerConnection = connection.createConnection();

			boolean skipInvalid = getParameterAsBoolean(PARAMETER_SKIP_INVALID);
			// Without skipping, all-or-none is on, so Salesforce applies each delete call fully or
			// not at all. With skipping, successful deletes in a call stand even when others fail.
			partnerConnection.setAllOrNoneHeader(!skipInvalid);

			List<String[]> listOfIDs = new LinkedList<String[]>();

			// Batches are sized so the last one holds exactly the remainder. For example, with
			// MAX_ENTRIES = M and 2M+5 examples, the arrays get sizes M, M and 5. A new array is
			// started whenever i reaches a multiple of M, and each id goes to slot i mod M.
			String[] ids = new String[Math.min(SalesForceTools.MAX_ENTRIES, exampleSet.size())];
			listOfIDs.add(ids);
			int i = 0;
			int batchCounter = 0;
			for (Example example : exampleSet) {
				if (i > 0 && i % SalesForceTools.MAX_ENTRIES == 0) {
					batchCounter++;
					// need to create a new array after MAX_ENTRIES to stay
					// within limits
					ids = new String[Math.min(SalesForceTools.MAX_ENTRIES, exampleSet.size()
							- SalesForceTools.MAX_ENTRIES * batchCounter)];
					listOfIDs.add(ids);
				}

				String id = example.getNominalValue(idAtt);
				ids[i % SalesForceTools.MAX_ENTRIES] = id;
				i++;
			}

			checkForStop();
			// send delete calls
			for (String[] idArray : listOfIDs) {
				// One delete call per batch array. Results are checked after each call, so batches
				// sent before a failure have already been sent.
				DeleteResult[] deleteResults = partnerConnection.delete(idArray);
				for (DeleteResult result : deleteResults) {
					if (!result.isSuccess()) {
						// Failures are ignored when skipping. Otherwise the first error message of
						// the first failed result is raised as a user error, which ends the
						// remaining batches.
						if (!skipInvalid) {
							com.sforce.soap.partner.Error[] errors = result.getErrors();
							for (com.sforce.soap.partner.Error e : errors) {
								throw new UserError(this, "salesforce.delete_error", e.getMessage());
							}
						}
					}
				}
			}
		} catch (ConnectionException e) {
			throw new UserError(this, e, "salesforce.delete_connection_error");
		}
		return exampleSet;
	}

	/**
	 * Only the connection is required. The skip flag is a boolean and is added before the writer
	 * superclass's own parameters.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> types = new LinkedList<ParameterType>();

		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Salesforce connection.",
				SalesForceConnectionConfigurator.TYPE_ID);
		type.setOptional(false);
		types.add(type);

		types.add(new ParameterTypeBoolean(
				PARAMETER_SKIP_INVALID,
				"If selected, any failed deletion of an entry causes all changes for the call to be rolled back.",
				false, true));

		// add super class parameters
		types.addAll(super.getParameterTypes());
		return types;
	}
}
