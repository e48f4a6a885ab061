package com.solrevex.operator.salesforce;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSetWriter;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * An operator which creates Salesforce records in batches of {@link SalesForceTools#MAX_ENTRIES} records and adds the
 * returned Salesforce IDs as id attribute.
 * 
 */
@LicenseLevel(productId = "rapidminer-[^\\-]+", precedence = 200, i18nKey = "salesforce")
@LicenseConstraint(productId = "solrevex-extension-cloud-execution", constraintId = "cloud_subscription", value = "", i18nKey = "salesforce")
public class SalesForceWriter extends AbstractExampleSetWriter {

	/** The parameter name for &quot;The Salesforce connection.&quot; */
	public static final String PARAMETER_CONNECTION = "connection";

	/** The parameter name for &quot;The Salesforce object to create records for.&quot; */
	public static final String PARAMETER_OBJECT = "object_name";

	/** The parameter name for &quot;The name of the column for the returned Salesforce IDs.&quot; */
	public static final String PARAMETER_ID_COLUMN = "salesforce_id_column";

	/**
	 * The parameter name for &quot;If selected, skips and ignores failed creations of a record. If not selected, the
	 * process will fail if a record cannot be created and no records will be created in Salesforce at all.&quot;
	 */
	public static final String PARAMETER_SKIP_INVALID = "skip_invalid_rows";

	/**
	 * Chooses which attributes are written. It reads the attribute list from the first input port.
	 */
	private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, getInputPorts().getPortByIndex(0));

	public SalesForceWriter(OperatorDescription description) {
		super(description);
		// Passes the input metadata through and adds the id column, so later operators see it
		// before execution.
		getTransformer().addRule(new ExampleSetPassThroughRule(getInputPorts().getPortByIndex(0),
				getOutputPorts().getPortByIndex(0), null) {

			/**
			 * Transforms the metadata so that the new attribute is known to the ExampleSetMetaData.
			 */
			@Override
			public MetaData modifyMetaData(MetaData metaData) {
				// If the id column name is unset, the metadata is returned as it came.
				if (metaData instanceof ExampleSetMetaData) {
					try {
						String idName = getParameterAsString(PARAMETER_ID_COLUMN);
						ExampleSetMetaData exampleSetMetaData = (ExampleSetMetaData) metaData;
						exampleSetMetaData.addAttribute(new AttributeMetaData(idName, Ontology.POLYNOMINAL));
						return exampleSetMetaData;
					} catch (UndefinedParameterError e) {
						// if the parameter is not set, nothing to modify
					}
				}
				return metaData;
			}
		});
	}

	/**
	 * Creates one record per example and appends the returned IDs as a polynominal attribute named
	 * by PARAMETER_ID_COLUMN, which then takes the id role. The input set itself is changed and
	 * returned.
	 */
	@Override
	public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
		if (exampleSet.size() == 0) {
			LogService.getRoot().log(Level.WARNING, "Input example set was empty, no records created.");
			return exampleSet;
		}
		SalesForceConnection connection = null;
		ExampleSet inputSet = subsetSelector.getSubset(exampleSet, false);
		// check, if the id attribute is already existing
		String idParameterName = getParameterAsString(PARAMETER_ID_COLUMN);
		// The new column must not clash with an existing name. No id attribute may exist yet,
		// since the new column becomes the id.
		if (exampleSet.getAttributes().get(idParameterName) != null) {
			throw new UserError(this, "salesforce.write_name_exists", idParameterName);
		}
		if (exampleSet.getAttributes().getId() != null) {
			throw new UserError(this, "salesforce.write_id_exists", idParameterName);
		}
		// get Salesforce connection from configuration service
		try {
			connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup("cloud-salesforce",
					getParameterAsString(PARAMETER_CONNECTION), getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "salesforce.configurable_error");
		}
		try {
			PartnerConnection partnerConnection = connection.createConnection();
			boolean skipInvalid = getParameterAsBoolean(PARAMETER_SKIP_INVALID);
			// With skipping off, one failing record fails its whole create call, which is one
			// batch of at most MAX_ENTRIES records.
			partnerConnection.setAllOrNoneHeader(!skipInvalid); // passes the skip invalid parameter
			// construct Salesforce records
			List<SObject[]> listOfRecords = new LinkedList<>();
			// Fewer than MAX_ENTRIES rows give one array of exactly the row count.
			SObject[] records = new SObject[Math.min(SalesForceTools.MAX_ENTRIES, exampleSet.size())];
			listOfRecords.add(records);
			int i = 0;
			List<Attribute> attList = new LinkedList<Attribute>();
			for (Iterator<Attribute> iterator = inputSet.getAttributes().allAttributes(); iterator.hasNext();) {
				Attribute att = iterator.next();
				attList.add(att);
			}
			int batchCounter = 0;
			for (Iterator<Example> iterator2 = inputSet.iterator(); iterator2.hasNext();) {
				checkForStop();
				// Starts a new array every MAX_ENTRIES rows, sized to what is left. For 450 rows
				// that is 200, 200, then 450 - 2*200 = 50.
				if (i > 0 && ((i % SalesForceTools.MAX_ENTRIES) == 0)) {
					batchCounter++;
					records = new SObject[Math.min(SalesForceTools.MAX_ENTRIES,
							exampleSet.size() - SalesForceTools.MAX_ENTRIES * batchCounter)];
					listOfRecords.add(records);
				}
				Example example = iterator2.next();
				SObject record = new SObject();
				record.setType(getParameter(PARAMETER_OBJECT));
				// here, we must avoid type confusion caused by valueType of nominal attributes
				for (Attribute att : attList) {
					if (Double.isNaN(example.getValue(att))) {
						// Missing values, nominal ones included since they read as NaN, are sent
						// as explicit null fields. The updater uses fieldsToNull instead.
						record.setField(att.getName(), null);
					} else {
						if (att.isNumerical()) {
							if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.INTEGER)) {
								// The cast truncates toward zero.
								record.setField(att.getName(), (int) example.getValue(att));
							} else {
								record.setField(att.getName(), example.getValue(att));
							}
						} else if (att.isNominal()) {
							if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.BINOMINAL)) {
								// Only "true", in any case, gives true. Every other binominal
								// value is sent as false.
								record.setField(att.getName(), Boolean.parseBoolean(example.getNominalValue(att)));
							} else {
								record.setField(att.getName(), example.getNominalValue(att));
							}
						} else if (att.isDateTime()) {
							// The attribute value holds epoch milliseconds, which are read into a
							// Calendar in UTC.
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
				// Slot within the current array. It runs from 0 to MAX_ENTRIES-1 and wraps at the
				// same step as the array switch above.
				records[i % SalesForceTools.MAX_ENTRIES] = record;
				i++;
			}
			// Holds one entry per example in send order: the created ID, or null for a skipped
			// failure. This relies on results arriving in record order.
			List<String> generatedIDs = new ArrayList<>(exampleSet.size());
			for (SObject[] recordArray : listOfRecords) {
				// write into Salesforce and handle results
				SaveResult[] createResult = partnerConnection.create(recordArray);
				for (SaveResult result : createResult) {
					if (!result.isSuccess()) {
						if (skipInvalid) {
							// The null placeholder keeps positions aligned with the examples and
							// turns into NaN below.
							generatedIDs.add(null);
						} else {
							com.sforce.soap.partner.Error[] errors = result.getErrors();
							for (com.sforce.soap.partner.Error e : errors) {
								// Throws on the first error, so later batches are not sent and no
								// ID column is added.
								throw new UserError(this, "salesforce.write_error", e.getMessage());
							}
						}
					} else {
						generatedIDs.add(result.getId());
					}
				}
			}
			// add new id column to example set
			Attribute salesforceIdAtt = AttributeFactory.createAttribute(idParameterName, Ontology.POLYNOMINAL);
			// The column is registered in the example set and allocated in the table before any
			// value is set on it.
			ExampleTable exampleTable = exampleSet.getExampleTable();
			exampleSet.getAttributes().addRegular(salesforceIdAtt);
			exampleTable.addAttribute(salesforceIdAtt);
			int counter = 0;
			for (Example example : exampleSet) {
				// map the id to its nominal index, missing ids become NaN
				String returnedID = generatedIDs.get(counter++);
				double value = (returnedID == null) ? Double.NaN
						: salesforceIdAtt.getMapping().mapString(returnedID);
				example.setValue(salesforceIdAtt, value);
			}
			// The id role is assigned only after all values are filled.
			exampleSet.getAttributes().setSpecialAttribute(salesforceIdAtt, Attributes.ID_NAME);
		} catch (ConnectionException e) {
			throw new UserError(this, e, "salesforce.write_connection_error");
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
				"The Salesforce object to create records for.",
				new SalesforceObjectSuggestionProvider(this));
		type.setDefaultValue("Contact");
		type.setOptional(false);
		types.add(type);

		// creates a parameter which handles the name of the column of the returned Salesforce IDs
		type = new ParameterTypeString(PARAMETER_ID_COLUMN,
				"The name of the column for the returned Salesforce IDs for the created records.", "record_id", false);
		type.setOptional(false);
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_SKIP_INVALID,
				"If selected, skips and ignores failed creations of a record. "
						+ "If not selected, the process will fail if a record cannot be created and no records will be created in Salesforce at all.",
				false, true));

		types.addAll(subsetSelector.getParameterTypes());
		types.addAll(super.getParameterTypes());
		return types;
	}
}
