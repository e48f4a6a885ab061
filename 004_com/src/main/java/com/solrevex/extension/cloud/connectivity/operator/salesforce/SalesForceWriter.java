/*
 * Creates new records of a chosen Salesforce object from the rows of the input example set and
 * appends the returned Salesforce IDs as a new ID attribute. write fills SObject arrays of at most
 * SalesForceTools.MAX_ENTRIES from the attribute subset, sends each array in its own create call,
 * collects one ID or null per row in send order, and then writes them into the new column row by
 * row. The constructor's metadata rule announces that column at design time, and getParameterTypes
 * exposes the settings both steps read.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.license.annotation.LicenseConstraint;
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
 * Writer-operator to create records in Salesforce.
 */
@LicenseConstraint(productId = "rapidminer-[^\\-]+", constraintId = "connectors", value = "BIZZ_APP_WRITERS")
public class SalesForceWriter extends AbstractExampleSetWriter {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_OBJECT = "object_name";
	public static final String PARAMETER_ID_COLUMN = "salesforce_id_column";
	public static final String PARAMETER_SKIP_INVALID = "skip_invalid_rows";

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this,
			getInputPorts().getPortByIndex(0));

	public SalesForceWriter(OperatorDescription description) {
		super(description);
		// Announces the result column to downstream operators before a run: it adds a polynominal
		// attribute named by the ID column parameter, and leaves the metadata unchanged when that
		// parameter is not set or the input is not an example set.
		getTransformer().addRule(new ExampleSetPassThroughRule(getInputPorts().getPortByIndex(0),
				getOutputPorts().getPortByIndex(0), null) {

			@Override
			public MetaData modifyMetaData(MetaData metaData) {
				if (metaData instanceof ExampleSetMetaData) {
					try {
						String idName = getParameterAsString(PARAMETER_ID_COLUMN);
						ExampleSetMetaData eMD = (ExampleSetMetaData) metaData;
						eMD.addAttribute(new AttributeMetaData(idName, Ontology.POLYNOMINAL));
						return eMD;
					} catch (UndefinedParameterError e) {
						return metaData;
					}
				} else {
					return metaData;
				}
			}
		});
	}

	@Override
	public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
		if (exampleSet.size() == 0) {
			LogService.getRoot().log(Level.WARNING, "Input example set was empty, no records created.");
			return exampleSet;
		}
		SalesForceConnection connection = null;
		ExampleSet inputSet = subsetSelector.getSubset(exampleSet, false);
		String idParameterName = getParameterAsString(PARAMETER_ID_COLUMN);
		// The result column must not clash with a name among the input attributes.
		if (exampleSet.getAttributes().get(idParameterName) != null) {
			throw new UserError(this, "salesforce.write_name_exists", idParameterName);
		}
		// The new column is made the ID attribute at the end, so an input that already has an ID
		// attribute is rejected before any record is sent.
		if (exampleSet.getAttributes().getId() != null) {
			throw new UserError(this, "salesforce.write_id_exists", idParameterName);
		}
		try {
			connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup("cloud-salesforce",
					getParameterAsString(PARAMETER_CONNECTION), getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "salesforce.configurable_error");
		}
		try {
			final PartnerConnection partnerConnection = connection.createConnection();
			final boolean skipInvalid = getParameterAsBoolean(PARAMETER_SKIP_INVALID);
			// With skipping off, the all-or-none header makes the service reject a whole create
			// call if any record fails; this holds per call of up to 200 records.
			partnerConnection.setAllOrNoneHeader(!skipInvalid);
			List<SObject[]> listOfRecords = new LinkedList<>();
			// For 450 rows the arrays get min(200, 450) = 200, then min(200, 250) = 200, then
			// min(200, 50) = 50 slots, one per create call.
			SObject[] records = new SObject[Math.min(SalesForceTools.MAX_ENTRIES, exampleSet.size())];
			listOfRecords.add(records);
			int i = 0;
			List<Attribute> attList = new LinkedList<>();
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
				SObject record = new SObject();
				record.setType(getParameter(PARAMETER_OBJECT));
				// Unlike the update, every selected attribute is sent as a field, since the input
				// has no ID attribute.
				for (Attribute att : attList) {
					// A missing value of any type is sent as a null field value, before the type
					// branches are tried.
					if (Double.isNaN(example.getValue(att))) {
						record.setField(att.getName(), null);
					} else if (att.isNumerical()) {
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.INTEGER)) {
							record.setField(att.getName(), (int) example.getValue(att));
						} else {
							record.setField(att.getName(), example.getValue(att));
						}
					} else if (att.isNominal()) {
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.BINOMINAL)) {
							// Boolean.parseBoolean yields true only for "true" in any letter case,
							// so other binominal values such as "yes" become false.
							record.setField(att.getName(), Boolean.parseBoolean(example.getNominalValue(att)));
						} else {
							record.setField(att.getName(), example.getNominalValue(att));
						}
					} else if (att.isDateTime()) {
						Calendar cal = GregorianCalendar.getInstance();
						cal.setTimeZone(TimeZone.getTimeZone("UTC"));
						// The value is epoch milliseconds, placed in a UTC calendar so the sent
						// date is independent of the local time zone.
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
				records[i % SalesForceTools.MAX_ENTRIES] = record;
				++i;
			}
			// Holds one entry per sent record in send order, an ID on success or null for a
			// skipped failure, so entry k belongs to row k of the input.
			List<String> generatedIDs = new ArrayList<>(exampleSet.size());
			for (SObject[] recordArray : listOfRecords) {
				SaveResult[] createResult = partnerConnection.create(recordArray);
				for (SaveResult result : createResult) {
					// Without skipping, the first error message of the first failed record aborts
					// the operator before the ID column is added.
					if (!result.isSuccess()) {
						if (skipInvalid) {
							generatedIDs.add(null);
						} else {
							for (com.sforce.soap.partner.Error e : result.getErrors()) {
								throw new UserError(this, "salesforce.write_error", e.getMessage());
							}
						}
					} else {
						generatedIDs.add(result.getId());
					}
				}
			}
			// The new column is added both to the set's attributes and to its underlying table so
			// that values can be stored for every row.
			Attribute salesforceIdAtt = AttributeFactory.createAttribute(idParameterName, Ontology.POLYNOMINAL);
			ExampleTable exampleTable = exampleSet.getExampleTable();
			exampleSet.getAttributes().addRegular(salesforceIdAtt);
			exampleTable.addAttribute(salesforceIdAtt);
			int counter = 0;
			for (Example example : exampleSet) {
				String returnedID = generatedIDs.get(counter++);
				// Each ID string is stored through the attribute's nominal mapping as its index; a
				// null ID becomes NaN, a missing value.
				double value = returnedID == null ? Double.NaN
						: salesforceIdAtt.getMapping().mapString(returnedID);
				example.setValue(salesforceIdAtt, value);
			}
			// Only after all values are set is the column given the ID role, which is why an
			// existing ID attribute was rejected up front.
			exampleSet.getAttributes().setSpecialAttribute(salesforceIdAtt, Attributes.ID_NAME);
		} catch (ConnectionException e) {
			throw new UserError(this, e, "salesforce.write_connection_error");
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
				"The Salesforce object to create records for.",
				new SalesforceObjectSuggestionProvider(this));
		type.setDefaultValue("Contact");
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeString(PARAMETER_ID_COLUMN,
				"The name of the column for the returned Salesforce IDs for the created records.",
				"record_id", false);
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_SKIP_INVALID,
				"If selected, skips and ignores failed creations of a record. "
						+ "If not selected, the process will fail if a record cannot be created and no records will be created in Salesforce at all.",
				false, true);
		types.add(type);

		types.addAll(subsetSelector.getParameterTypes());
		types.addAll(super.getParameterTypes());
		return types;
	}

}
