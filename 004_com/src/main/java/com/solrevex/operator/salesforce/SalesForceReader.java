package com.solrevex.operator.salesforce;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.operator.salesforce.soql.SOQLQuery;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeSalesForceQuery;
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
 * Operator to read from the Salesforce database. The query is passed as a SOQL string which looks
 * like this: SELECT FirstName, LastName FROM Contact. Results are fetched in batches until the
 * query result is done.
 */
@LicenseLevel(productId = "rapidminer-[^\\-]+", precedence = 200, i18nKey = "salesforce")
@LicenseConstraint(productId = "solrevex-extension-cloud-execution", constraintId = "cloud_subscription", value = "", i18nKey = "salesforce")
public class SalesForceReader extends AbstractExampleSource {

    /**
     * Child elements with this name are never turned into columns or JSON keys.
     */
    private static final String TYPE_INDICATOR = "type";
	/**
	 * A child with this name marks a subquery result. That whole subtree becomes one JSON array
	 * value instead of separate columns.
	 */
	private static final String RESULT_INDICATOR = "records";
    public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_QUERY = "query";
	public static final String PARAMETER_GUESS_TYPES = "guess_value_types";
	public static final String PARAMETER_BATCH_SIZE = "batch_size";
	private static final String ID_ATTRIBUTE_NAME = "Id";
	private static final String AGGR_ATT_NAME = "aggregation";

	/** The maximum number of entries whose value types are guessed. */
	private static final Integer MAX_GUESS_ITERATIONS = 10;


    public SalesForceReader(OperatorDescription description) {
        super(description);
    }


    /**
     * Derives meta data from the query text. Column types come from the connection's field mapping
     * for the first queried object, and fall back to Ontology.VALUE_TYPE when the lookup fails or
     * the field is unknown. An unparsable query, or any RuntimeException (for example, no object
     * name to take at index 0), yields the superclass meta data instead.
     */
    @Override
	public MetaData getGeneratedMetaData() throws OperatorException {
		String query = getParameterAsString(PARAMETER_QUERY);
		try {
			List<String> queriedFieldNames = SOQLQuery.getFieldAliases(query);
			String queriedObject = SOQLQuery.getObjectNames(query).get(0);

			ExampleSetMetaData metaData = new ExampleSetMetaData();

			Map<String, Integer> mappingFieldsToValueType = null;
			// Connection, parameter or configuration failures leave the mapping null, so every
			// column keeps the generic value type rather than failing meta data generation.
			try {
				SalesForceConnection connection = (SalesForceConnection) ConfigurationManager
						.getInstance().lookup("cloud-salesforce", getParameterAsString(PARAMETER_CONNECTION),
								getProcess().getRepositoryAccessor());
				mappingFieldsToValueType = connection.getMappingFieldsToValueType(queriedObject);
			} catch (UndefinedParameterError | ConnectionException | ConfigurationException e) {
				// Did not work. Can still check fields
			}

			for (String field : queriedFieldNames) {
				if (ID_ATTRIBUTE_NAME.equals(field)) {
					continue;
				}
				int valueType = Ontology.VALUE_TYPE;
				if (mappingFieldsToValueType != null && mappingFieldsToValueType.get(field) != null) {
					valueType = mappingFieldsToValueType.get(field);
				}
				AttributeMetaData metaAtt = new AttributeMetaData(field.replace('.', SEPARATOR_CHAR), valueType);
				metaData.addAttribute(metaAtt);
			}

			// Only adds the "Id" column when no attribute already has the id role. This matches
			// buildExampleSet, which also gives "Id" that role.
			AttributeMetaData idAtt = metaData.getAttributeByRole(Attributes.ID_NAME);
			if (idAtt == null) {
				// always set the Id-Attribute to id-role.
				metaData.addAttribute(new AttributeMetaData(ID_ATTRIBUTE_NAME, Attributes.ID_NAME, Ontology.NOMINAL, (Range) null));
			}
			return metaData;
		} catch (InvalidSOQLQuery | RuntimeException e) {
			return super.getGeneratedMetaData();
		}
	}


    @Override
	public ExampleSet createExampleSet() throws OperatorException {
		SalesForceConnection connection = null;
        MemoryExampleTable table = null;
		Map<String, Attribute> allAttributes = new LinkedHashMap<String, Attribute>();
        try {
            connection = (SalesForceConnection) ConfigurationManager.getInstance()
                    .lookup("cloud-salesforce", getParameterAsString(PARAMETER_CONNECTION),
							getProcess().getRepositoryAccessor());
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "salesforce.configurable_error");
        }
		try {
			String query = getParameterAsString(PARAMETER_QUERY);
			PartnerConnection partnerConnection = connection.createConnection();
			// Sets the number of records per batch; queryMore below fetches the remaining batches.
			partnerConnection.setQueryOptions(getParameterAsInt(PARAMETER_BATCH_SIZE));
			QueryResult queryResult = partnerConnection.query(query);
			List<Map<String, Double>> dataList = new LinkedList<Map<String, Double>>();
			boolean done = false;
			SObject[] records = queryResult.getRecords();
			Map<String, Integer> valueTypeMapping = null;
			// Types are guessed only from the first batch. With guessing on, null records cause
			// guessValueTypes to throw IllegalArgumentException here, before the read_empty check
			// in the loop is reached.
			if (getParameterAsBoolean(PARAMETER_GUESS_TYPES)) {
				valueTypeMapping = guessValueTypes(records);
			}
			while (!done) {
				checkForStop();
				if (records == null) {
					throw new UserError(this, "salesforce.read_empty");
				} else if (records.length == 0 && queryResult.getSize() > 0) {
					// This happens, for example, if there was an aggregation (e.g. COUNT()) in the query.
					Map<String, Double> oneElementMap = new HashMap<String, Double>(1);
					oneElementMap.put(AGGR_ATT_NAME, (double) queryResult.getSize());
					dataList.add(oneElementMap);
					allAttributes.put(AGGR_ATT_NAME, AttributeFactory.createAttribute(AGGR_ATT_NAME, Ontology.NUMERICAL));
					break;
				} else {
					// Attributes are created lazily as values appear. Later records can therefore
					// add columns that earlier rows lack; buildExampleTable fills those cells with
					// NaN.
					for (int i = 0; i < records.length; i++) {
						Map<String, Double> values = new HashMap<String, Double>();
						// checks one record and all recursive children
						checkChildren(allAttributes, values, valueTypeMapping, records[i], "");
						dataList.add(values);
					}
					// The locator from the current result must be passed to fetch the next batch.
					// checkForStop runs before each further network call.
					if (!queryResult.isDone()) {
						checkForStop();
						queryResult = partnerConnection.queryMore(queryResult.getQueryLocator());
						records = queryResult.getRecords();
					} else {
						done = true;
					}
				}
			}
			// The table is built only after all batches are read, because the attribute set can
			// still grow with every record.
			table = buildExampleTable(allAttributes, dataList);
		} catch (ConnectionException e) {
			throw new UserError(this, e, "salesforce.read_connection_error");
		}
		return buildExampleSet(table);
	}

	/**
	 * Column order is the first-seen order of allAttributes. Example: attributes [Id, Name,
	 * Amount] and a record without Amount give the row [Id index, Name index, NaN].
	 */
	private MemoryExampleTable buildExampleTable(Map<String, Attribute> allAttributes, List<Map<String, Double>> dataList) {
		int length = allAttributes.size();
		List<Attribute> orderedAttributeList = new ArrayList<Attribute>(length);
		for (String attributeName : allAttributes.keySet()) {
			orderedAttributeList.add(allAttributes.get(attributeName));
		}
		// build example table with the just built attributes
		MemoryExampleTable table = new MemoryExampleTable(orderedAttributeList);
		for (Map<String, Double> data : dataList) {
			double[] dArray = new double[length];
			int i = 0;
			for (String attributeName : allAttributes.keySet()) {
				if (data.containsKey(attributeName)) {
					// The value was already converted by getDataValue when the record was read.
					dArray[i++] = data.get(attributeName);
				} else {
					dArray[i++] = getDataValue(allAttributes.get(attributeName), null);
				}
			}
			DoubleArrayDataRow dataRow = new DoubleArrayDataRow(dArray);
					table.addDataRow(dataRow);
				}

		return table;
	}

    /** Attribute name split character. */
    private static final char SEPARATOR_CHAR = '_';

    /**
	 * Iterates through the XML-Tree of the columns of a record which have children.
     *
     * @param allAttributes
	 *            List of all attributes with all columns.
     * @param values
     *            all values of one record
     * @param xmlObject
     *            the root node
     */
	private void checkChildren(Map<String, Attribute> allAttributes, Map<String, Double> values,
                               Map<String, Integer> valueTypeMapping, XmlObject xmlObject, String baseAttributeName) {
		// Flattens one record into values. Nested fields are named parent_child, for example
		// Account_Name. A node with a "records" child is stored whole as one JSON array string
		// under baseAttributeName.
		XmlObject recordChild = xmlObject.getChild(RESULT_INDICATOR);

		if (recordChild != null) {
			String value = getChildrenAsJSONArray(xmlObject);
			// A null value still creates the attribute, and getDataValue turns it into NaN.
			if (value == null) {
				// the subquery result is unexpectedly empty, only log a warning
				LogService.getRoot().log(Level.WARNING, "SOQL subquery result was unexpectedly empty.");
			}
			addAttribute(allAttributes, valueTypeMapping, baseAttributeName);
			double dataValue = getDataValue(allAttributes.get(baseAttributeName), value);
			values.put(baseAttributeName, dataValue);
		} else {
			Iterator<XmlObject> children = xmlObject.getChildren();
			XmlObject child = null;
			if (children.hasNext()) {
				child = children.next();
			}
			/*
			 * There can appear two Id columns of a record if there is a join operation in the query.
			 * Therefore, only the first Id element is handled, the next ones are ignored.
			 */
			boolean idAlreadyReadForThisRecord = false;
			while (child != null) {
				String identifier = child.getName().getLocalPart();
				// Skips "type" children. Only the first "Id" of a record is read, since joined
				// results can carry several.
				if (!TYPE_INDICATOR.equals(identifier)
						&& (
						// if it is not the Id or the id was not already retrieved (in case there was a join used to build this result)
						!ID_ATTRIBUTE_NAME.equals(identifier) || !idAlreadyReadForThisRecord)) {
					String attName = getCompleteAttributeName(baseAttributeName, identifier);
					if (child.hasChildren()) {
						checkChildren(allAttributes, values, valueTypeMapping, child, attName);
					} else {
						Object value = child.getValue();
						// Leaves with null values create no attribute, so a column appears only
						// once some record has a value for it.
						if (value != null) {
							addAttribute(allAttributes, valueTypeMapping, attName);
							// only use the first Id element...
							if (!ID_ATTRIBUTE_NAME.equals(identifier) || !idAlreadyReadForThisRecord) {
								double dataValue = getDataValue(allAttributes.get(attName), value);
								values.put(attName, dataValue);
								if (ID_ATTRIBUTE_NAME.equals(attName)) {
									idAlreadyReadForThisRecord = true;
								}
							}
						}
					}
				}
				if (children.hasNext()) {
					// take next
					child = children.next();
				} else {
					child = null;
				}
			}
		}
	}

	/**
	 * Transform the children to a JSON array string
	 *
	 * @param element the XML element to search for children
	 * @return the children as JSON array string or null if the element has no children
	 */
	private String getChildrenAsJSONArray(XmlObject element) {
		// Only "records" children are converted, each into one JSON object, for example
		// [{"Name":"A"},{"Name":"B"}]. Returns null when there are no children or every conversion
		// gave null.
		if (!element.hasChildren()) {
			return null;
		} else {
			List<String> innerStrings = new LinkedList<>();
			boolean hasOnlyNullValues = true;
			Iterator<XmlObject> children = element.getChildren();
			while (children.hasNext()) {
				XmlObject child = children.next();
				// only the records children are converted
				if (child != null && RESULT_INDICATOR.equals(child.getName().getLocalPart())) {
					String innerString = "";
					try {
						innerString = childrenToJSON(child);
					} catch (JsonProcessingException e) {
						LogService.getRoot().log(Level.WARNING, "Failed to convert record value to JSON.", e);
					}
					if (innerString != null) {
						hasOnlyNullValues = false;
					}
					innerStrings.add(innerString);
				}
			}
			// Entries that are null are still appended as long as at least one entry is not null.
			if (hasOnlyNullValues) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (int i = 0; i < innerStrings.size(); i++) {
				String part = innerStrings.get(i);
				sb.append(part);
				if (i < innerStrings.size() - 1) {
					sb.append(",");
				}
			}
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * Transform the children to a JSON string
	 *
	 * @param element the XML element to search for children
	 * @return the children as JSON string or null if the element has no children
	 */
	private String childrenToJSON(XmlObject element) throws JsonProcessingException {
		if (!element.hasChildren()) {
			return null;
		} else {
			// Produces a flat object whose nested keys are joined with '_', for example
			// {"Name":"A","Owner_Alias":"x"}. Key order follows the HashMap, not the XML order.
			Map<String, Object> jsonMap = new HashMap<>();
			ObjectMapper mapper = new ObjectMapper();
			storeChildrenInMap(element, jsonMap, "");
			return mapper.writeValueAsString(jsonMap);
		}
	}

	/**
	 * Creates a key-value mapping store of all children (and their children, etc.)
	 * @param element the XmlObject element which represents a node in the tree of the result
	 * @param jsonMap  the key-value store of all children with leafs as elements
	 * @param baseAttributeName  the prefix of the attribute name for the storage of this entry
	 */
	private void storeChildrenInMap(XmlObject element, Map<String, Object> jsonMap, String baseAttributeName) {
		Iterator<XmlObject> children = element.getChildren();
		while (children.hasNext()) {
			XmlObject child = children.next();
			if (child != null) {
				// && binds tighter than ||, so "type" is always skipped, while "Id" is skipped
				// only when its value is null.
				if (TYPE_INDICATOR.equals(child.getName().getLocalPart())
						|| ID_ATTRIBUTE_NAME.equals(child.getName().getLocalPart()) && child.getValue() == null) {
					// do not add JSON entry for id==null nor for the type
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
	}

	/**
	 * Return for this element with its <code>identifier</code> and the <code>baseAttributeName</code> of the parent elements, the full attribute name for the new attribute.
	 * @param baseAttributeName the prefix of the attribute name
	 * @param identifier a new name to be added (could be changed here)
	 * @return the complete attribute name for this attribute
	 */
	private String getCompleteAttributeName(String baseAttributeName, String identifier) {
		String attributeName;
		// A "records" level adds no name segment. ("Contacts","records") gives "Contacts",
		// ("Account","Name") gives "Account_Name" and ("","Name") gives "Name".
		if (RESULT_INDICATOR.equals(identifier)) {
			attributeName = baseAttributeName;
		} else if (baseAttributeName.length() > 0) {
			attributeName = baseAttributeName + SEPARATOR_CHAR + identifier;
		} else {
			attributeName = identifier;
		}
		return attributeName;
	}

	private ExampleSet buildExampleSet(MemoryExampleTable table) {
		ExampleSet exampleSet = table.createExampleSet();
		// always set the Id-Attribute to id-role.
		Attribute idAtt = exampleSet.getAttributes().get(ID_ATTRIBUTE_NAME);
		// Without an "Id" column the example set has no id attribute.
		if (idAtt != null) {
			exampleSet.getAttributes().setSpecialAttribute(idAtt,
					Attributes.ID_NAME);
		}
		return exampleSet;
	}

	/**
	 * Returns NaN for null input, for unparsable numbers or dates, and for value types that are
	 * neither nominal, numerical nor date-time. Nominal values are mapped to their index in the
	 * attribute's mapping. Dates, times and date-times are stored as milliseconds since the epoch.
	 */
	private double getDataValue(Attribute attribute, Object value) {
		double dataValue = Double.NaN;
		if (value != null) {
			String valueString = String.valueOf(value);
			if (attribute.isNominal()) {
				dataValue = attribute.getMapping().mapString(
						valueString);
			} else if (attribute.isNumerical()) {
				try {
					dataValue = Double.parseDouble(valueString);
				} catch (NumberFormatException e) {
					LogService.getRoot().log(Level.WARNING, "Failed to parse numerical value ''{0}''.", value);
				}
			} else if (attribute.isDateTime()) {
				// The date and time checks must come before the date-time fallback, which handles
				// every other date-time subtype.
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
					// DATE_TIME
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
	 * Adds a new attribute to <i>allAttributes</i> for the column name <i>attName</i>
	 * if the <code>allAttributes</code> list does not contain it. The value type of the set attribute
	 * is determined by looking it up in the <code>valueTypeMapping</code> if the parameter {@link #PARAMETER_GUESS_TYPES}
	 * is selected.
	 *
	 * @param allAttributes   the list of all (real) existing attributes
	 * @param valueTypeMapping the mapping of the value types for attributes
	 * @param attName the name of the existing or to-be-added attribute, respectively
	 */
	private void addAttribute(Map<String, Attribute> allAttributes,
							  Map<String, Integer> valueTypeMapping,
							  String attName) {
		// The first type chosen for a name is kept; values from later records cannot change it.
		// When guessing is on, createExampleSet has already built valueTypeMapping, so it is not
		// null here.
		if (!allAttributes.containsKey(attName)) {
			// Without a guessed type every column is nominal.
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
	 * Guesses the value type for each contained attribute, based on the value, by <i>conservative</i>
	 * estimation and returns the mapping of the attribute name to the value type.
	 *
	 * @param records	the retrieved entries from a SOQL query
	 * @return	the value type mapping
	 */
	private Map<String, Integer> guessValueTypes(SObject[] records) {
		// Only the first MAX_GUESS_ITERATIONS (10) records are inspected. The post-increment lets
		// indices 0 to 9 through and stops at the eleventh.
		if (records != null) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			int counter = 0;
			for (SObject record : records) {
				if (counter++ >= MAX_GUESS_ITERATIONS) {
					// do not iterate through without end, but stop after given amount
					break;
				}
				getValueTypes(map, record, "");
			}
			return map;
		} else {
			throw new IllegalArgumentException("records must not be null!");
		}
	}


	/**
	 * Iterates over all children of the <i>xmlObject</i> and collects for every (new) attribute the value
	 * type of its value, which is refined when reading further entries.
	 *
	 * @param map			the (growing) current map of the attribute names to their estimated value types;
	 *                    Note that the value may be changed if needed but must be added if not found
	 * @param xmlObject		the node to be investigated, comparable to entries.
	 * @param baseAttributeName the prefix of the attribute names of the children
	 */
	private void getValueTypes(Map<String, Integer> map, XmlObject xmlObject, String baseAttributeName) {

		Iterator<XmlObject> children = xmlObject.getChildren();
		XmlObject child = null;
		if (children.hasNext()) {
			child = children.next();
		}

		while (child != null) {
			String identifier = child.getName().getLocalPart();
			if (!TYPE_INDICATOR.equals(identifier)) {
				String attributeName = getCompleteAttributeName(baseAttributeName, identifier);
				// Leaves and subquery nodes get a type of their own. Any other nested node is
				// walked with its name as prefix, matching the column names built by
				// checkChildren.
				if (!child.hasChildren() || child.getChild(RESULT_INDICATOR) != null) {
					Object value;
					if (child.getChild(RESULT_INDICATOR) != null) {
						value = getChildrenAsJSONArray(child);
					} else {
						value = child.getValue();
					}
					if (value != null) {
						Integer valueType = map.get(attributeName);
						if (valueType == null) {
							// new attribute, include its value type
							valueType = guessValueType(value);
							map.put(attributeName, valueType);
						} else {
							int guessedType = guessValueType(value);
							// Refinement rules: "5" then "5.5" turns INTEGER into REAL; "5.5" then
							// "5" keeps REAL; a subtype replaces its supertype; a supertype keeps
							// the existing subtype; unrelated types fall back to NOMINAL.
							if (valueType != guessedType) {
								// conservative check for the most promising type
								if (valueType == Ontology.INTEGER && guessedType == Ontology.REAL) {
									// do not write a new decimal value into an integer attribute
									map.put(attributeName, guessedType);
								} else if (valueType == Ontology.REAL && guessedType == Ontology.INTEGER) {
									// keep the more safe REAL
								} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(guessedType, valueType)) {
									// write the more concrete value type
									map.put(attributeName, guessedType);
								} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, guessedType)) { // to be explicit
									// keep the more concrete existing value type
								} else {
									// to be conservative, stay with nominal
									map.put(attributeName, Ontology.NOMINAL);
								}
							}
						}
					}
				} else {
					getValueTypes(map, child, attributeName);
				}
			}
			if (children.hasNext()) {
				// take next
				child = children.next();
			} else {
				child = null;
			}
		}
	}


	/**
	 * Numbers are tried first. "3.0" and "1e3" give INTEGER, "2.5" gives REAL, and "NaN" and
	 * "Infinity" give REAL because their remainder is NaN. Anything else is tried as date-time,
	 * then date, then time, and otherwise is NOMINAL.
	 */
	private int guessValueType(Object value) {
		int valueType;
		String valueString = String.valueOf(value);
		try {
			double d = Double.parseDouble(valueString);
			if (d % 1 != 0) {
				valueType = Ontology.REAL;
			} else {
				valueType = Ontology.INTEGER;
			}
		} catch (NumberFormatException e) {
			boolean isDateTime = false;
			boolean isDate = false;
			boolean isTime = false;
			try {
				SalesForceTools.DATETIME_FORMATTER.get().parse(valueString);
				isDateTime = true;
			} catch (ParseException e1) {
				isDateTime = false;
			}
			try {
				SalesForceTools.DATE_FORMATTER.get().parse(valueString);
				isDate = true;
			} catch (ParseException e1) {
				isDate = false;
			}
			try {
				SalesForceTools.TIME_FORMATTER.get().parse(valueString);
				isTime = true;
			} catch (ParseException e1) {
				isTime = false;
			}
			// When several formats accept the string, the most complete one wins: date-time over
			// date over time.
			if (isDateTime) {
				valueType = Ontology.DATE_TIME;
			} else if (isDate) {
				valueType = Ontology.DATE;
			} else if (isTime) {
				valueType = Ontology.TIME;
			} else {
				valueType = Ontology.NOMINAL;
			}
		}
		return valueType;
	}



    @Override
	public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<ParameterType>();

        ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
                "The Salesforce connection.", "cloud-salesforce");
        type.setOptional(false);
		types.add(type);

		type = new ParameterTypeSalesForceQuery(PARAMETER_QUERY, "The SOQL query to Salesforce.", false);
        type.setDefaultValue("SELECT FirstName, LastName FROM Contact");
        type.setOptional(false);
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_GUESS_TYPES, "If selected, tries to guess the attribute value types based on the values in the first row.", true, false));
		// Accepts 1 to Integer.MAX_VALUE, with 1000 records per batch as the default.
		type = new ParameterTypeInt(PARAMETER_BATCH_SIZE, "The batch size for the SOQL query.", 1, Integer.MAX_VALUE, 1000, true);
        type.setOptional(true);
		types.add(type);

		types.addAll(super.getParameterTypes());

		return types;

    }
}
