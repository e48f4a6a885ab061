/*
 * Deletes Salesforce records whose ids are read from the example set's id-role attribute, and
 * returns the input example set unchanged. write first checks for an empty set and a missing id
 * attribute, then looks up the configured connection. It fills string arrays of at most
 * SalesForceTools.MAX_ENTRIES ids and sends each array in its own delete call. The skip_invalid
 * parameter sets the all-or-none header and decides whether a failed deletion raises a UserError.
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
 * Operator to delete entries from a Salesforce object. The ids are expected as String values in the
 * attribute configured as 'id'-role. The ids are sent in batches of at most
 * {@code SalesForceTools.MAX_ENTRIES} per call.
 */
@LicenseLevel(productId = "rapidminer-[^\\-]+", precedence = 200, i18nKey = "salesforce")
@LicenseConstraint(productId = "solrevex-extension-cloud-execution", constraintId = "cloud_subscription", value = "", i18nKey = "salesforce")
public class SalesForceRemover extends AbstractExampleSetWriter {

    public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_SKIP_INVALID = "skip_invalid";

    public SalesForceRemover(OperatorDescription description) {
        super(description);
    }


    @Override
	public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
        // An empty input returns before the connection lookup, so an unset or broken connection
        // causes no error in that case.
        if (exampleSet.size() == 0) {
            LogService.getRoot().log(Level.WARNING, "Input example set was empty, no records deleted.");
            return exampleSet;
        }

        SalesForceConnection connection = null;

		Attribute idAtt = exampleSet.getAttributes().getId();
		if (idAtt == null) {
			throw new UserError(this, "salesforce.delete_missing_id");
		}

        try {
            connection = (SalesForceConnection) ConfigurationManager.getInstance()
                    .lookup("cloud-salesforce", getParameterAsString(PARAMETER_CONNECTION), getProcess().getRepositoryAccessor());
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "salesforce.configurable_error");
        }

		try {
			PartnerConnection partnerConnection = connection.createConnection();
			boolean skipInvalid = getParameterAsBoolean(PARAMETER_SKIP_INVALID);
			// The expression evaluates to !skipInvalid, so the all-or-none header is on exactly
			// when invalid entries are not skipped.
			partnerConnection.setAllOrNoneHeader(true ? !skipInvalid : false);

			// collect the ids to be deleted and send them with one call(s) to the Salesforce database
			List<String[]> listOfIDs = new LinkedList<String[]>();
			// it is not clear whether there are exceptions arising, if this array is not fully used,
			// so we keep it minimal in size of all batches here.
			String[] ids = new String[Math.min(SalesForceTools.MAX_ENTRIES, exampleSet.size())];
			// Counts the batches started after the first; it is used to size each new array to the
			// ids that remain.
			int batchCounter = 0;
			listOfIDs.add(ids);
			int i = 0;
			for (Example example : exampleSet) {
				// A new array starts every MAX_ENTRIES examples. With a limit of 200 and 450
				// examples, arrays start at i = 0, 200 and 400, with sizes 200, min(200, 450 −
				// 200) = 200 and min(200, 450 − 400) = 50.
				if (i > 0 && i % SalesForceTools.MAX_ENTRIES == 0) {
					batchCounter++;
					ids = new String[Math.min(SalesForceTools.MAX_ENTRIES, exampleSet.size() - SalesForceTools.MAX_ENTRIES * batchCounter)];
					listOfIDs.add(ids);
				}
				String id = example.getNominalValue(idAtt);
				// i % MAX_ENTRIES is the position inside the current array, which restarts at 0
				// whenever a new array is created.
				ids[i % SalesForceTools.MAX_ENTRIES] = id;
				i++;
			}
			// The stop check runs once, after all ids are collected; the delete calls below are
			// not interrupted between batches.
			checkForStop();
			for (String[] idArray : listOfIDs) {
				DeleteResult[] deleteResults = partnerConnection.delete(idArray);
				for (DeleteResult result : deleteResults) {
					// When invalid entries are skipped, a failed result is ignored. Otherwise the
					// first error message of the first failing result aborts the loop, and batches
					// already sent are not undone by this method.
					if (!result.isSuccess()  && !skipInvalid) {
						for (com.sforce.soap.partner.Error e : result.getErrors()) {
							throw new UserError(this, "salesforce.delete_error", e.getMessage());
						}
					}
				}
			}
			return exampleSet;
		} catch (ConnectionException e) {
			throw new UserError(this, e, "salesforce.delete_connection_error");
		}
	}


    @Override
	public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<ParameterType>();

        ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
                "The Salesforce connection.", "cloud-salesforce");
        type.setOptional(false);
        types.add(type);

		type = new ParameterTypeBoolean(
				PARAMETER_SKIP_INVALID,
				"If selected, any failed deletion of an entry causes all changes for the call to be rolled back.",
				false, true);
		types.add(type);

		types.addAll(super.getParameterTypes());

		return types;
    }
}
