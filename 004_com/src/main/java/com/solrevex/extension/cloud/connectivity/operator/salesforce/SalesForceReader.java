package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.SOQLQuery;
import com.solrevex.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.solrevex.tools.math.container.Range;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Operator to read an example set from Salesforce using the Partner API.
 */
@LicenseConstraint(productId = "rapidminer-[^\\-]+", constraintId = "connectors", value = "BIZZ_APP_READERS")
public class SalesForceReader extends AbstractExampleSource {

	private static final String TYPE_INDICATOR = "type";
	private static final String RESULT_INDICATOR = "records";
	
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_QUERY = "query";
	public static final String PARAMETER_GUESS_TYPES = "guess_value_types";
	public static final String PARAMETER_BATCH_SIZE = "batch_size";
	
	private static final String ID_ATTRIBUTE_NAME = "Id";
	private static final String AGGR_ATT_NAME = "aggregation";
	
	private static final Integer MAX_GUESS_ITERATIONS = 10;
	
	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	public SalesForceReader(OperatorDescription description) {
		super(description);
	}

	@Override
	public MetaData getGeneratedMetaData() throws OperatorException {
		String query = getParameterAsString(PARAMETER_QUERY);
		try {
			// get fields and object names from query
			List<String> queriedFieldNames = SOQLQuery.getFieldAliases(query);
			// Only the first object named in the query is used to look up field types. If the list
			// is empty, get(0) throws a RuntimeException, which the catch below turns into generic
			// metadata.
			String queriedObject = SOQLQuery.getObjectNames(query).get(0);

			ExampleSetMetaData metaData = new ExampleSetMetaData();

			// If the lookup or type fetch fails, this stays null and every field is announced as
			// ATTRIBUTE_VALUE.
			Map<String, Integer> mappingFieldsToValueType = null;
			try {
				// get connection from parameter
				SalesForceConnection connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup(
						"cloud-salesforce", getParameterAsString("connection"), getProcess().getRepositoryAccessor());
				// get map of object fields to data types
				mappingFieldsToValueType = connection.getMappingFieldsToValueType(queriedObject);
			} catch (UndefinedParameterError | ConnectionException | ConfigurationException e) {
				// could not get data types from object
			}

			for (String field : queriedFieldNames) {
				// need special handling of Id attribute when creating example set
				// add id role later on in this method
				if (ID_ATTRIBUTE_NAME.equals(field)) {
					continue;
				}
				int valueType = Ontology.ATTRIBUTE_VALUE;
				if (mappingFieldsToValueType != null && mappingFieldsToValueType.get(field) != null) {
					valueType = mappingFieldsToValueType.get(field);
				}
				AttributeMetaData metaAtt = new AttributeMetaData(field.replace(".", "_"), valueType);
				metaData.addAttribute(metaAtt);
			}

			// add special id attribute if none exists
			AttributeMetaData idAtt = metaData.getAttributeByRole(Attributes.ID_NAME);
			// Without an id role, an "Id" nominal id attribute is announced. buildExampleSet gives
			// the id role to the attribute named "Id" when one exists.
			if (idAtt == null) {
				metaData.addAttribute(
						new AttributeMetaData(ID_ATTRIBUTE_NAME, Attributes.ID_NAME, Ontology.NOMINAL, (Range) null));
			}

			return metaData;
		} catch (InvalidSOQLQuery | RuntimeException e) {
			// ***********************************
			// panic
			// return generic metadata and move on
			// ***********************************
			return super.getGeneratedMetaData();
		}
	}

	@Override
	public ExampleSet createExampleSet() throws OperatorException {

		SalesForceConnection connection = null;
		MemoryExampleTable table = null;
		// check how many attributes are needed for the example set creation
		Map<String, Attribute> allAttributes = new LinkedHashMap<>();

		// read the configurable and get connection
		try {
			connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup("cloud-salesforce",
					getParameterAsString("connection"), getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "salesforce.configurable_error");
		}

		try {
			String query = getParameterAsString(PARAMETER_QUERY);
			// log in and create a connection to Salesforce
			PartnerConnection partnerConnection = connection.createConnection();
			// Records arrive in batches of this size, and queryMore fetches the following batch.
			partnerConnection.setQueryOptions(getParameterAsInt(PARAMETER_BATCH_SIZE));

			QueryResult queryResult = partnerConnection.query(query);

			List<Map<String, Double>> dataList = new LinkedList<>();
			// add values to example table
			boolean done = false;
			SObject[] records = queryResult.getRecords();

			Map<String, Integer> valueTypeMapping = null;
			// Types are guessed from the first batch only, and at most MAX_GUESS_ITERATIONS
			// records of it. Fields first seen in later batches fall back to nominal in
			// addAttribute.
			if (getParameterAsBoolean(PARAMETER_GUESS_TYPES) && records != null) {
				valueTypeMapping = guessValueTypes(records);
			}
			while (!done) {
				checkForStop();
				// A null record array in any batch, including one from queryMore, aborts the read.
				if (records == null) {
					throw new UserError(this, "salesforce.read_empty");
				}
				// No records but a positive size means the query returned only a count. The count
				// becomes the single value of an "aggregation" attribute. The break skips
				// queryMore, so no further batches are read.
				if (records.length == 0 && queryResult.getSize() > 0) {
					// no records but a size: the query returned an aggregate only
					Map<String, Double> oneElementMap = new HashMap<>(1);
					oneElementMap.put(AGGR_ATT_NAME, (double) queryResult.getSize());
					dataList.add(oneElementMap);
					// create single only aggregation attribute
					allAttributes.put(AGGR_ATT_NAME, AttributeFactory.createAttribute(AGGR_ATT_NAME, Ontology.NUMERICAL));
					break;
				} else {
					// read each row
					for (SObject record : records) {
						Map<String, Double> values = new HashMap<>();
						checkChildren(allAttributes, values, valueTypeMapping, record, "");
						dataList.add(values);
					}
				}
				if (queryResult.isDone()) {
					done = true;
				} else {
					checkForStop();
					queryResult = partnerConnection.queryMore(queryResult.getQueryLocator());
					records = queryResult.getRecords();
				}
			}
			table = buildExampleTable(allAttributes, dataList);
		} catch (ConnectionException e) {
			throw new UserError(this, e, "salesforce.read_connection_error");
		}

		return buildExampleSet(table);
	}

	
	/**
	 * Builds a proper {@link MemoryExampleTable} from collected attributes and values.
	 * 
	 * @param allAttributes
	 * 			The attributes created from the data.
	 * @param dataList
	 * 			The collected data entries.
	 * @return An {@link MemoryExampleTable} with all the needed columns and rows.
	 */
	private MemoryExampleTable buildExampleTable(Map<String, Attribute> allAttributes,
			List<Map<String, Double>> dataList) {
		int length = allAttributes.size();

		List<Attribute> orderedAttributeList = new ArrayList<>(length);
		// The attribute list and every row array below both iterate the same LinkedHashMap keySet.
		// This keeps column i and value i aligned; do not switch to an unordered map.
		for (String attributeName : allAttributes.keySet()) {
			orderedAttributeList.add(allAttributes.get(attributeName));
		}

		MemoryExampleTable table = new MemoryExampleTable(orderedAttributeList);

		int i;
		for (Map<String, Double> data : dataList) {
			i = 0;
			double[] dArray = new double[length];
			for (String attributeName : allAttributes.keySet()) {
				if (data.containsKey(attributeName)) {
					dArray[i++] = data.get(attributeName);
				} else {
					// not all fields have all the values for all rows, we need to add a missing or null data value
					dArray[i++] = getDataValue(allAttributes.get(attributeName), null);
				}
			}
			table.addDataRow(new DoubleArrayDataRow(dArray));
		}

		return table;
	}

	/**
	 * Recursively walk through all the elements of the {@link XmlObject} to build a complete data point and
	 * collect attribute names.
	 * 
	 * @param allAttributes
	 * 			The map containing all the already collected complete attribute names.
	 * @param values
	 * 			The values of the current row of the data, will be modified in this method.
	 * @param valueTypeMapping
	 * 			The found value types for all attributes.
	 * @param xmlObject
	 * 			The current parent element.
	 * @param baseAttributeName
	 * 			The current parent concatenation of elements.
	 */
	private void checkChildren(Map<String, Attribute> allAttributes, Map<String, Double> values,
			Map<String, Integer> valueTypeMapping, XmlObject xmlObject, String baseAttributeName) {
		// A "records" child means this field holds a subquery result. The whole result is stored
		// as one JSON array string in a single attribute named after the parent path. That
		// attribute is nominal unless a guessed type says otherwise.
		XmlObject recordChild = xmlObject.getChild(RESULT_INDICATOR);
		if (recordChild != null) {
			// collect SOQL child query results as a JSON array

			String value = getChildrenAsJSONArray(xmlObject);
			if (value == null) {
				// record (sub)query didn't return an element despite being called so
				// if it reached this spot
				LogService.getRoot().log(Level.WARNING, "SOQL subquery result was unexpectedly empty.");

			}

			addAttribute(allAttributes, valueTypeMapping, baseAttributeName);
			double dataValue = getDataValue(allAttributes.get(baseAttributeName), value);
			values.put(baseAttributeName, dataValue);
		} else {

			// let's dive into it
			Iterator<XmlObject> children = xmlObject.getChildren();
			XmlObject child = null;
			if (children.hasNext()) {
				child = children.next();
			}

			boolean idAlreadyReadForThisRecord = false;
			while (child != null) {

				String identifier = child.getName().getLocalPart();
				// The "type" element is never turned into a column. After the first Id has been
				// stored for this record, any further Id children are skipped.
				if (!TYPE_INDICATOR.equals(identifier) && (!ID_ATTRIBUTE_NAME.equals(identifier) || !idAlreadyReadForThisRecord)) {
					String attName = getCompleteAttributeName(baseAttributeName, identifier);
					if (child.hasChildren()) {
						checkChildren(allAttributes, values, valueTypeMapping, child, attName);
					} else {
						Object value = child.getValue();
						// A null value creates no attribute. A field that is null in every record
						// therefore never becomes a column.
						if (value != null) {
							addAttribute(allAttributes, valueTypeMapping, attName);

							// read the Id field only once per record
							if (!ID_ATTRIBUTE_NAME.equals(identifier) || !idAlreadyReadForThisRecord) {
								double dataValue = getDataValue(allAttributes.get(attName), value);
								values.put(attName, dataValue);

								// This compares the complete name, so the flag is only set at top
								// level. Nested calls have their own flag, which stays false
								// because their names carry a prefix such as "Account_Id".
								if (ID_ATTRIBUTE_NAME.equals(attName)) {
									idAlreadyReadForThisRecord = true;
								}
							}
						}
					}
				}

				if (children.hasNext()) {
					child = children.next();
				} else {
					child = null;
				}
			}
		}
	}

	/**
	 * Works similar to {@link #childrenToJSON(XmlObject)} but creates an array in a String from the children
	 * of this {@link XmlObject}.
	 * 
	 * @param element
	 * 			The parent XML element.
	 * @return The child elements as sub-JSON objects inside an array.
	 */
	private String getChildrenAsJSONArray(XmlObject element) {
		if (!element.hasChildren()) {
			return null;
		}

		List<String> innerStrings = new LinkedList<>();
		Iterator<XmlObject> children = element.getChildren();
		String innerString;
		while (children.hasNext()) {
			XmlObject child = children.next();
			// Only children named "records" are converted. Each one becomes one JSON object in the
			// array.
			if (child == null || !RESULT_INDICATOR.equals(child.getName().getLocalPart())) {
				continue;
			}

			innerString = "";
			try {
				innerString = childrenToJSON(child);
			} catch (JsonProcessingException e) {
				LogService.getRoot().log(Level.WARNING, "Failed to convert record value to JSON.", e);
			}
			innerStrings.add(innerString);
		}

		// check if SOQL sub query didn't return anything
		boolean abort = true;
		for (String s : innerStrings) {
			if (s != null) {
				abort = false;
				break;
			}
		}
		// This returns null only when there were no "records" children or every conversion
		// returned null. Otherwise a record with no children is written as null inside the array,
		// and one that failed to serialize as an empty entry.
		if (abort) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("[");
		String part;
		for (int i = 0; i < innerStrings.size(); i++) {
			part = innerStrings.get(i);
			sb.append(part);
			if (i < innerStrings.size() - 1) {
				sb.append(",");
			}
		}
		sb.append("]");

		return sb.toString();
	}

	/**
	 * Converts the child elements of the element to a JSON string.
	 * 
	 * @param element
	 * 			The element to resolve.
	 * @return An JSON-like entry of all the child elements.
	 * @throws JsonProcessingException
	 * 			if the collected values cannot be written as JSON
	 */
	private String childrenToJSON(XmlObject element) throws JsonProcessingException {
		if (!element.hasChildren()) {
			return null;
		}

		// A HashMap does not keep field order, so key order inside each JSON object can differ
		// from the response.
		Map<String, Object> jsonMap = new HashMap<>();
		ObjectMapper mapper = new ObjectMapper();

		storeChildrenInMap(element, jsonMap, "");
		return mapper.writeValueAsString(jsonMap);
	}

	/**
	 * Collects all children of the element in the map.
	 * 
	 * @param element
	 * 			The element to check for children.
	 * @param jsonMap
	 * 			The collecting map.
	 * @param baseAttributeName
	 * 			The parent element name.
	 */
	private void storeChildrenInMap(XmlObject element, Map<String, Object> jsonMap, String baseAttributeName) {
		Iterator<XmlObject> children = element.getChildren();

		while (children.hasNext()) {
			XmlObject child = children.next();
			// An Id element without a value is skipped, and so is the "type" element. Nested
			// fields are flattened into keys joined by underscores.
			if (child == null || TYPE_INDICATOR.equals(child.getName().getLocalPart()) || ID_ATTRIBUTE_NAME.equals(child.getName().getLocalPart()) && child.getValue() == null) {
				continue;
			}

			String completeName = getCompleteAttributeName(baseAttributeName, child.getName().getLocalPart());

			if (child.hasChildren()) {
				storeChildrenInMap(child, jsonMap, completeName);
			} else {
				jsonMap.put(completeName, child.getValue());
			}
		}
	}

	/**
	 * Returns the full concatenated name of the attribute element.
	 * 
	 * @param baseAttributeName
	 * 			The parent elements concatenated so far.
	 * @param identifier
	 * 			The name of the current child element.
	 * @return The full name of the current element, including the parents, separated by underscores.
	 */
	private String getCompleteAttributeName(String baseAttributeName, String identifier) {
		String attributeName;
		// "records" adds no level to the name. Example: base "Account" with identifier "Name"
		// gives "Account_Name"; at top level "Name" stays "Name".
		if (RESULT_INDICATOR.equals(identifier)) {
			attributeName = baseAttributeName;
		} else if (baseAttributeName.length() > 0) {
			attributeName = baseAttributeName + "_" + identifier;
		} else {
			attributeName = identifier;
		}
		return attributeName;
	}

	private ExampleSet buildExampleSet(MemoryExampleTable table) {
		ExampleSet exampleSet = table.createExampleSet();

		Attribute idAtt = exampleSet.getAttributes().get(ID_ATTRIBUTE_NAME);
		if (idAtt != null) {
			exampleSet.getAttributes().setSpecialAttribute(idAtt, Attributes.ID_NAME);
		}

		return exampleSet;
	}

	/**
	 * Returns the mapped value for the attribute given the generic object value.
	 */
	private double getDataValue(Attribute attribute, Object value) {
		// NaN is returned for null input and for any value that fails to parse, so bad cells
		// become missing values rather than errors. Dates and times are stored as epoch
		// milliseconds.
		double dataValue = Double.NaN;
		if (value != null) {
			String valueString = String.valueOf(value);
			if (attribute.isNominal()) {
				// mapString returns the index of the string in the nominal mapping, adding the
				// string if it is new.
				dataValue = attribute.getMapping().mapString(valueString);
			} else if (attribute.isNumerical()) {
				try {
					dataValue = Double.parseDouble(valueString);
				} catch (NumberFormatException e) {
					LogService.getRoot().log(Level.WARNING, "Failed to parse numerical value ''{0}''.", value);
				}
			} else if (attribute.isDateTime()) {
				// Exact DATE and TIME types use their own formats, and every other date type uses
				// the datetime format.
				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.DATE)) {
					String dateString = valueString;
					try {
						Date parsedDate = SalesForceTools.DATE_FORMATTER.get().parse(dateString);
						dataValue = parsedDate.getTime();
					} catch (ParseException e) {
						LogService.getRoot().log(Level.WARNING, "Failed to parse date value ''{0}''.", dateString);
					}
				} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.TIME)) {
					String timeString = valueString;
					try {
						Date parsedTime = SalesForceTools.TIME_FORMATTER.get().parse(timeString);
						dataValue = parsedTime.getTime();
					} catch (ParseException e) {
						LogService.getRoot().log(Level.WARNING, "Failed to parse time value ''{0}''.", timeString);
					}
				} else {
					String dateTimeString = valueString;
					try {
						Date parsedDateTime = SalesForceTools.DATETIME_FORMATTER.get().parse(dateTimeString);
						dataValue = parsedDateTime.getTime();
					} catch (ParseException e) {
						LogService.getRoot().log(Level.WARNING, "Failed to parse date_time value ''{0}''.", dateTimeString);
					}
				}
			}
		}
		return dataValue;
	}

	/**
	 * Adds an attribute with the name and a guessed type to the map of attributes.
	 */
	private void addAttribute(Map<String, Attribute> allAttributes, Map<String, Integer> valueTypeMapping,
			String attName) {
		// The first type chosen for a name is kept for all later rows. valueTypeMapping is
		// non-null here because the same flag caused it to be filled in createExampleSet.
		if (!allAttributes.containsKey(attName)) {
			int valueType = Ontology.NOMINAL;
			if (getParameterAsBoolean(PARAMETER_GUESS_TYPES)) {
				Integer guessedType = valueTypeMapping.get(attName);
				if (guessedType != null) {
					valueType = guessedType;
				}
			}

			allAttributes.put(attName, AttributeFactory.createAttribute(attName, valueType));
		}
	}

	/**
	 * Checks the first returned records to infer value types.
	 */
	private Map<String, Integer> guessValueTypes(SObject[] records) {
		if (records == null) {
			throw new IllegalArgumentException("records must not be null!");
		}

		Map<String, Integer> map = new HashMap<>();
		int counter = 0;
		for (SObject record : records) {
			// With 25 records, only the first 10 are inspected.
			if (counter++ >= MAX_GUESS_ITERATIONS) {
				break;
			}
			getValueTypes(map, record, "");
		}
		return map;
	}

	/**
	 * Append the value type for the attribute, or refine type 
	 * using a given row of records.
	 */
	private void getValueTypes(Map<String, Integer> map, XmlObject xmlObject, String baseAttributeName) {
		// let's dive into it
		Iterator<XmlObject> children = xmlObject.getChildren();
		XmlObject child = null;
		if (children.hasNext()) {
			child = children.next();
		}

		while (child != null) {
			String identifier = child.getName().getLocalPart();
			if (!TYPE_INDICATOR.equals(identifier)) {
				String attributeName = getCompleteAttributeName(baseAttributeName, identifier);
				if (child.hasChildren() && child.getChild(RESULT_INDICATOR) == null) {
					getValueTypes(map, child, attributeName);
				} else {
					Object value;
					// A subquery value is guessed from its JSON string, which normally yields
					// NOMINAL.
					if (child.getChild(RESULT_INDICATOR) != null) {
						value = getChildrenAsJSONArray(child);
					} else {
						value = child.getValue();
					}
					// might have received first empty value
					if (value == null) {
						// Null values leave the type unset. The iterator is advanced before
						// continue, otherwise the same child would be checked forever.
						if (children.hasNext()) {
							child = children.next();
						} else {
							child = null;
						}
						continue;
					}

					// found value type can be refined more
					// and map is to be updated accordingly
					Integer valueType = map.get(attributeName);
					if (valueType == null) {
						valueType = guessValueType(value);
						map.put(attributeName, valueType);
					} else {
						int guessedType = guessValueType(value);
						// INTEGER then REAL gives REAL, and REAL then INTEGER stays REAL. If the
						// new type is a subtype of the old one, the new one is taken. If neither
						// is a subtype of the other, the result is NOMINAL, e.g. "3" then "abc".
						// If the old type is a subtype of the new one, nothing changes.
						if (valueType != guessedType) {
							if (valueType == Ontology.INTEGER && guessedType == Ontology.REAL) {
								map.put(attributeName, guessedType);
							} else if (valueType == Ontology.REAL && guessedType == Ontology.INTEGER) {
								// keep real
							} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(guessedType, valueType)) {
								map.put(attributeName, guessedType);
							} else if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, guessedType)) {
								map.put(attributeName, Ontology.NOMINAL);
							}
						} // else no changes to be made
					}
				}
			}

			if (children.hasNext()) {
				child = children.next();
			} else {
				child = null;
			}
		}
	}

	/**
	 * Parses the value of a cell into date, time, date_time, a number or a string.
	 */
	private int guessValueType(Object value) {
		String valueString = String.valueOf(value);

		// check for number
		try {
			double d = Double.parseDouble(valueString);
			// A whole-valued number is INTEGER even when written with a fraction: "2.0" gives
			// INTEGER and "2.5" gives REAL. "NaN" and "Infinity" also parse, and their remainder
			// is NaN, so they count as REAL.
			if (d % 1 != 0) {
				// is real
				return Ontology.REAL;
			} else {
				return Ontology.INTEGER;
			}
		} catch (NumberFormatException e) {
			// not a number, let's try the others
		}

		// check for date_time (subclass of date, thus first)
		boolean isDateTime = false;
		boolean isDate = false;
		boolean isTime = false;
		try {
			SalesForceTools.DATETIME_FORMATTER.get().parse(valueString);
			isDateTime = true;
		} catch (ParseException e) {
			isDateTime = false;
		}

		// check for date
		try {
			SalesForceTools.DATE_FORMATTER.get().parse(valueString);
			isDate = true;
		} catch (ParseException e) {
			isDate = false;
		}

		// check for time
		try {
			SalesForceTools.TIME_FORMATTER.get().parse(valueString);
			isTime = true;
		} catch (ParseException e) {
			isTime = false;
		}

		// All three formats are tried, and a datetime match wins over date, which wins over time.
		if (isDateTime) {
			return Ontology.DATE_TIME;
		} else if (isDate) {
			return Ontology.DATE;
		} else if (isTime) {
			return Ontology.TIME;
		} else {
			return Ontology.NOMINAL;
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();

		ParameterType type;
		type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Salesforce connection.",
				"cloud-salesforce");
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeSalesForceQuery(PARAMETER_QUERY, "The SOQL query to Salesforce.", false);
		type.setDefaultValue("SELECT FirstName, LastName FROM Contact");
		type.setOptional(false);
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_GUESS_TYPES,
				"If selected, tries to guess the attribute value types based on the values in the first row.", true,
				false));

		// Batch size ranges from 1 to Integer.MAX_VALUE, with a default of 1000.
		type = new ParameterTypeInt(PARAMETER_BATCH_SIZE, "The batch size for the SOQL query.", 1, Integer.MAX_VALUE,
				1000, true);
		type.setOptional(true);
		types.add(type);

		types.addAll(super.getParameterTypes());
		return types;
	}
}
