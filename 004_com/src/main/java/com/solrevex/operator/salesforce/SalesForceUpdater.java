/*
 * Updates existing Salesforce records from an example set through the partner SOAP API. write
 * skips empty input, then narrows the attributes with the subset selector and looks up the named
 * connection. It turns every example into an SObject whose id comes from the id attribute, and
 * packs these into arrays of at most MAX_ENTRIES. Each array is sent with one update call. The
 * skip parameter controls both the all-or-none header and whether a failed result raises an error.
 * The input example set is returned without changes.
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

/**
 * An operator which updates existing Salesforce records, identified by the id attribute, in batches of
 * {@link SalesForceTools#MAX_ENTRIES} records.
 * 
 */
@LicenseLevel(productId = "rapidminer-[^\\-]+", precedence = 200, i18nKey = "salesforce")
@LicenseConstraint(productId = "solrevex-extension-cloud-execution", constraintId = "cloud_subscription", value = "", i18nKey = "salesforce")
public class SalesForceUpdater extends AbstractExampleSetWriter {

	/** The parameter name for &quot;The Salesforce connection.&quot; */
	public static final String PARAMETER_CONNECTION = "connection";

	/** The parameter name for &quot;The name of the Salesforce object for which to update records.&quot; */
	public static final String PARAMETER_OBJECT = "object_name";

	/** The parameter name for skipping and ignoring records that could not be updated. */
	public static final String PARAMETER_SKIP_INVALID = "skip_invalid";

	/**
	 * Bound to input port 0; it decides which attributes become record fields, and its parameters
	 * are added in getParameterTypes.
	 */
	private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, getInputPorts().getPortByIndex(0));

	public SalesForceUpdater(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
		// Returning early means no connection is opened and no zero-length batch array is built at
		// the sizing step below.
		if (exampleSet.size() == 0) {
			LogService.getRoot().log(Level.WARNING, "Input example set was empty, no records updated.");
			return exampleSet;
		}
		SalesForceConnection connection = null;
		ExampleSet inputSet = subsetSelector.getSubset(exampleSet, false);
		// get Salesforce connection from configuration service
		try {
			// A ConfigurationException from this lookup, such as an unknown connection name,
			// becomes a UserError.
			connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup("cloud-salesforce",
					getParameterAsString(PARAMETER_CONNECTION), getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "salesforce.configurable_error");
		}
		try {
			PartnerConnection partnerConnection = connection.createConnection();
			boolean skipInvalid = getParameterAsBoolean(PARAMETER_SKIP_INVALID);
			// When invalid rows are not skipped, each update call is sent with the all-or-none
			// header set.
			partnerConnection.setAllOrNoneHeader(!skipInvalid);
			// construct Salesforce records
			List<SObject[]> listOfRecords = new LinkedList<>();
			// The first batch is sized min(200, size); with 450 examples it holds 200 slots.
			SObject[] records = new SObject[Math.min(SalesForceTools.MAX_ENTRIES, exampleSet.size())];
			listOfRecords.add(records);
			int i = 0;
			List<Attribute> attList = new LinkedList<Attribute>();
			// The id is read from the full example set, not from the subset; without it no record
			// could be addressed, so the operator fails here.
			Attribute idAtt = exampleSet.getAttributes().getId();
			if (idAtt == null) {
				throw new UserError(this, "salesforce.update_missing_id");
			}
			for (Iterator<Attribute> iterator = inputSet.getAttributes().allAttributes(); iterator.hasNext();) {
				Attribute att = iterator.next();
				attList.add(att);
			}
			int batchCounter = 0;
			for (Iterator<Example> iterator2 = inputSet.iterator(); iterator2.hasNext();) {
				checkForStop();
				// A new array starts each time i reaches a multiple of MAX_ENTRIES. For 450
				// examples: at i=200 the array size is min(200, 250) = 200, and at i=400 it is
				// min(200, 50) = 50.
				if (i > 0 && ((i % SalesForceTools.MAX_ENTRIES) == 0)) {
					batchCounter++;
					records = new SObject[Math.min(SalesForceTools.MAX_ENTRIES,
							exampleSet.size() - SalesForceTools.MAX_ENTRIES * batchCounter)];
					listOfRecords.add(records);
				}
				Example example = iterator2.next();
				List<String> fieldsToNull = new LinkedList<String>();
				SObject record = new SObject();
				record.setType(getParameter(PARAMETER_OBJECT));
				// here, we must avoid type confusion caused by valueType of nominal attributes
				// if an NaN occured, it should be transferred to null in Salesforce
				for (Attribute att : attList) {
					// update of the id is not allowed
					if (att == idAtt) {
						// The id is skipped because it identifies the record rather than being
						// written as a field.
						continue;
					}
					// A missing value (NaN) goes into fieldsToNull, so the update clears that
					// field instead of sending a value.
					if (Double.isNaN(example.getValue(att))) {
						fieldsToNull.add(att.getName());
					} else {
						if (att.isNumerical()) {
							// Integer-typed values are cast to int, which truncates (3.0 becomes
							// 3); other numerical values are sent as double.
							if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.INTEGER)) {
								record.setField(att.getName(), (int) example.getValue(att));
							} else {
								record.setField(att.getName(), example.getValue(att));
							}
						} else if (att.isNominal()) {
							if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.BINOMINAL)) {
								// Boolean.parseBoolean gives true only for "true", ignoring case,
								// so a value like "yes" is sent as false.
								record.setField(att.getName(), Boolean.parseBoolean(example.getNominalValue(att)));
							} else {
								record.setField(att.getName(), example.getNominalValue(att));
							}
						} else if (att.isDateTime()) {
							// The stored milliseconds become a UTC Calendar; both DATE and
							// DATE_TIME values are sent this way, while TIME values stop the
							// operator.
							Calendar cal = GregorianCalendar.getInstance();
							cal.setTimeZone(TimeZone.getTimeZone("UTC"));
							cal.setTimeInMillis((long) example.getValue(att));
							if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.DATE)) {
								record.setField(att.getName(), cal);
							} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.TIME)) {
								// time-only values are not supported
								throw new UserError(this, "salesforce_unsupported_valuetype_time");
							} else {
								record.setField(att.getName(), cal);
							}
						}
					}
				}
				// This is set on every record, even when the list is empty.
				record.setFieldsToNull(fieldsToNull.toArray(new String[fieldsToNull.size()]));
				// id is used for the update
				record.setId(example.getNominalValue(idAtt));
				// The slot is the position within the current batch; for example, i=205 fills slot
				// 5 of the second array.
				records[i % SalesForceTools.MAX_ENTRIES] = record;
				i++;
			}
			// Batches are sent in order, one update call each.
			for (SObject[] recordArray : listOfRecords) {
				// write into Salesforce and handle results
				SaveResult[] createResult = partnerConnection.update(recordArray);
				for (SaveResult result : createResult) {
					// Without skipping, the first error message of the first failed result is
					// raised; with skipping, failures are ignored.
					if (!result.isSuccess() && !skipInvalid) { // report the first failed entry
						com.sforce.soap.partner.Error[] errors = result.getErrors();
						for (com.sforce.soap.partner.Error e : errors) {
							throw new UserError(this, "salesforce.update_error", e.getMessage());
						}
					}
				}
			}

		} catch (ConnectionException e) {
			// Failures while creating the connection or during update are wrapped here.
			throw new UserError(this, e, "salesforce.update_connection_error");
		}
		return exampleSet;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();

		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Salesforce connection.",
				"cloud-salesforce");
		type.setOptional(false);
		types.add(type);

		// creates a suggestion list of object names
		type = new ParameterTypeSuggestion(PARAMETER_OBJECT,
				"The name of the Salesforce object for which to update records.",
				new SalesforceObjectSuggestionProvider(this));
		// Defaults to "Contact"; the suggestion provider offers object names from the selected
		// connection.
		type.setDefaultValue("Contact");
		type.setOptional(false);
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_SKIP_INVALID,
				"If selected, skips and ignores failed creations of a record. In such cases, the ID column value is set to missing. "
						+ "If not selected, the process will fail if a record cannot be created and no records will be created in Salesforce at all.",
				false, true));

		// Subset selection parameters come after the operator's own parameters, followed by the
		// superclass ones.
		types.addAll(subsetSelector.getParameterTypes());
		types.addAll(super.getParameterTypes());
		return types;
	}
}
