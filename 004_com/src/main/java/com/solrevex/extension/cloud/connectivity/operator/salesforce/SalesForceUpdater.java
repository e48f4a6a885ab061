/*
 * Updates existing records of a chosen Salesforce object from the rows of the input example set,
 * matching each row to its record through the example set's ID attribute. write looks up the named
 * connection, turns each row of the attribute subset into an SObject, packs these into arrays of
 * at most SalesForceTools.MAX_ENTRIES, and sends each array in its own update call in fill order.
 * The input set is returned as it came in.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSetWriter;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

@LicenseConstraint(productId = "rapidminer-[^\\-]+", constraintId = "connectors", value = "BIZZ_APP_WRITERS")
public class SalesForceUpdater extends AbstractExampleSetWriter {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_OBJECT = "object_name";
	public static final String PARAMETER_SKIP_INVALID = "skip_invalid";

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Bound to the first input port; its selection decides which attributes become record fields,
	 * and its parameters are appended in getParameterTypes.
	 */
	private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this,
			getInputPorts().getPortByIndex(0));

	public SalesForceUpdater(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
		if (exampleSet.size() == 0) {
			LogService.getRoot().log(Level.WARNING, "Input example set was empty, no records updated.");
			return exampleSet;
		}
		SalesForceConnection connection = null;
		ExampleSet inputSet = subsetSelector.getSubset(exampleSet, false);
		try {
			// The type key "cloud-salesforce" matches the one given to the connection parameter; a
			// lookup failure becomes a user error.
			connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup("cloud-salesforce",
					getParameterAsString(PARAMETER_CONNECTION), getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "salesforce.configurable_error");
		}
		try {
			final PartnerConnection partnerConnection = connection.createConnection();
			final boolean skipInvalid = getParameterAsBoolean(PARAMETER_SKIP_INVALID);
			// With skipping off, the all-or-none header makes the service reject a whole update
			// call if any record in it fails, which holds per call of up to 200 records.
			partnerConnection.setAllOrNoneHeader(!skipInvalid);
			List<SObject[]> listOfRecords = new LinkedList<>();
			// For 450 rows the first array has min(200, 450) = 200 slots, and the branch below
			// adds arrays of min(200, 450 - 200) = 200 and min(200, 450 - 400) = 50.
			SObject[] records = new SObject[Math.min(SalesForceTools.MAX_ENTRIES, exampleSet.size())];
			listOfRecords.add(records);
			int i = 0;
			List<Attribute> attList = new LinkedList<>();
			Attribute idAtt = exampleSet.getAttributes().getId();
			// Every record needs an Id to be updated, so without an ID attribute the operator
			// fails before building anything.
			if (idAtt == null) {
				throw new UserError(this, "salesforce.update_missing_id");
			}
			Iterator<Attribute> iterator = inputSet.getAttributes().allAttributes();
			while (iterator.hasNext()) {
				attList.add(iterator.next());
			}
			int batchCounter = 0;
			// build up records
			for (Example example : inputSet) {
				checkForStop();
				// max by one call
				if (i > 0 && i % SalesForceTools.MAX_ENTRIES == 0) {
					++batchCounter;
					records = new SObject[Math.min(SalesForceTools.MAX_ENTRIES,
							exampleSet.size() - SalesForceTools.MAX_ENTRIES * batchCounter)];
					listOfRecords.add(records);
				}
				List<String> fieldsToNull = new LinkedList<>();
				SObject record = new SObject();
				record.setType(getParameter(PARAMETER_OBJECT));
				for (Attribute att : attList) {
					// The ID value is not sent as a field; it goes into the record's Id below.
					if (att == idAtt) {
						continue;
					}
					// Missing values of any type are checked first, so they are listed in
					// fieldsToNull, which asks Salesforce to clear that field, instead of reaching
					// the type branches.
					if (Double.isNaN(example.getValue(att))) {
						fieldsToNull.add(att.getName());
					} else if (att.isNumerical()) {
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.INTEGER)) {
							record.setField(att.getName(), (int) example.getValue(att));
						} else {
							record.setField(att.getName(), example.getValue(att));
						}
					} else if (att.isNominal()) {
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.BINOMINAL)) {
							// Boolean.parseBoolean gives true only for "true" in any letter case,
							// so a binominal value such as "yes" is sent as false.
							record.setField(att.getName(), Boolean.parseBoolean(example.getNominalValue(att)));
						} else {
							record.setField(att.getName(), example.getNominalValue(att));
						}
					} else if (att.isDateTime()) {
						// The stored value is epoch milliseconds, put into a UTC calendar so the
						// sent date does not shift with the local time zone.
						Calendar cal = GregorianCalendar.getInstance();
						cal.setTimeZone(TimeZone.getTimeZone("UTC"));
						cal.setTimeInMillis((long) example.getValue(att));
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.DATE)) {
							record.setField(att.getName(), cal);
						} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.TIME)) {
							throw new UserError(this, "salesforce_unsupported_valuetype_time");
						} else {
							record.setField(att.getName(), cal);
						}
					}
				}
				record.setFieldsToNull(fieldsToNull.toArray(new String[fieldsToNull.size()]));
				record.setId(example.getNominalValue(idAtt));
				records[i % SalesForceTools.MAX_ENTRIES] = record;
				++i;
			}
			for (SObject[] recordArray : listOfRecords) {
				SaveResult[] createResult = partnerConnection.update(recordArray);
				for (SaveResult result : createResult) {
					// With skipping on, failed results are ignored; otherwise the first error
					// message of the first failed record ends the operator, and arrays sent in
					// earlier calls are not rolled back by this code.
					if (!result.isSuccess() && !skipInvalid) {
						for (com.sforce.soap.partner.Error e : result.getErrors()) {
							throw new UserError(this, "salesforce.update_error", e.getMessage());
						}
					}
				}
			}
		} catch (ConnectionException e) {
			throw new UserError(this, e, "salesforce.update_connection_error");
		}
		return exampleSet;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();
		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"The Salesforce connection.", "cloud-salesforce");
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeSuggestion(PARAMETER_OBJECT,
				"The name of the Salesforce object for which to update records.",
				new SalesforceObjectSuggestionProvider(this));
		type.setDefaultValue("Contact");
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_SKIP_INVALID,
				"If selected, skips and ignores failed creations of a record. In such cases, the ID column value is set to missing. "
						+ "If not selected, the process will fail if a record cannot be created and no records will be created in Salesforce at all.",
				false, true);
		types.add(type);

		types.addAll(subsetSelector.getParameterTypes());
		types.addAll(super.getParameterTypes());
		return types;
	}

}
