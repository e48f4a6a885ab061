/*
 * Reads Salesforce records through a SOQL query into an in-memory example set, and deletes
 * nothing. getGeneratedMetaData predicts the columns from the query text and, where possible, from
 * the connection's field type map. createExampleSet runs the query and pages through it with
 * queryMore. It turns each record's XML children into one row of doubles and builds attributes in
 * first-seen field order. Value types are either all nominal or guessed from the first records
 * through guessValueTypes and guessValueType. Nested subquery results become JSON array strings
 * through getChildrenAsJSONArray and childrenToJSON.
 */
package com.solrevex.operator.salesforce;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Statistics;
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
import com.solrevex.operator.salesforce.soql.SOQLQuery;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeSalesForceQuery;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * An {@link AbstractExampleSource} to read from SalesForce via SOQL.
 */
@LicenseLevel(productId = "rapidminer-[^\\-]+", precedence = 200)
@LicenseConstraint(productId = "solrevex-extension-cloud-execution", constraintId = "cloud_subscription", value = "")
public class SalesForceReader extends AbstractExampleSource {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_QUERY = "query";
	public static final String PARAMETER_GUESS_TYPES = "guess_value_types";
	public static final String PARAMETER_BATCH_SIZE = "batch_size";

	private static final String ID_ATTRIBUTE_NAME = "Id";

	private static final String AGGR_ATT_NAME = "aggregation";

	/**
	 * Upper bound on how many leading records guessValueTypes inspects before returning its map.
	 */
	private static final Integer MAX_GUESS_ITERATIONS = 10;

	public SalesForceReader(OperatorDescription description) {
		super(description);
	}

	/**
	 * Builds metadata without reading data. Field aliases and the first object name come from the
	 * query text. Value types are looked up on the connection, and a failed lookup leaves every
	 * field as ATTRIBUTE_VALUE. Any failure, including a query that cannot be parsed, falls back
	 * to the superclass metadata.
	 */
	@Override
	public MetaData getGeneratedMetaData() throws OperatorException {
		// parse the query
		String query = getParameterAsString(PARAMETER_QUERY);
		try {
			List<String> queriedFieldNames = SOQLQuery.getFieldAliases(query);
			String queriedObject = SOQLQuery.getObjectNames(query).get(0);

			ExampleSetMetaData metaData = new ExampleSetMetaData();
			Map<String, Integer> mappingFieldsToValueType = null;
			try {
				// attempt to connect to SalesForce to determine value types
				SalesForceConnection connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup(
						SalesForceConnectionConfigurator.TYPE_ID, getParameterAsString(PARAMETER_CONNECTION),
						getProcess().getRepositoryAccessor());
				mappingFieldsToValueType = connection.getMappingFieldsToValueType(queriedObject);
			} catch (Exception e) {
				// in case of any error, we're simply doing a best effort - just
				// ignore and do not add any types
			}

			// Fields named exactly "Id" are skipped here so they are not added as regular
			// attributes; one Id attribute with the id role is added below instead.
			for (String field : queriedFieldNames) {
				if (ID_ATTRIBUTE_NAME.equals(field)) {
					continue;
				}
				int valueType = Ontology.ATTRIBUTE_VALUE;
				if (mappingFieldsToValueType != null && mappingFieldsToValueType.get(field) != null) {
					valueType = mappingFieldsToValueType.get(field);
				}
				AttributeMetaData metaAtt = new AttributeMetaData(field, valueType);
				metaData.addAttribute(metaAtt);
			}

			// add "ID" attribute as id
			AttributeMetaData idAtt = metaData.getAttributeByRole(Attributes.ID_NAME);
			if (idAtt == null) {
				metaData.addAttribute(new AttributeMetaData(ID_ATTRIBUTE_NAME, Attributes.ID_NAME,
						Ontology.NOMINAL, (Range) null));
			}
			return metaData;
		} catch (Exception e) {
			// in case of any error, we're simply doing a best effort - just use
			// the default implementation
			return super.getGeneratedMetaData();
		}
	}

	/**
	 * Looks up the connection, sets the batch size and runs the query. It pages until isDone and
	 * collects rows as double arrays. Only then does it build the table, because attributes are
	 * discovered while the records are being read.
	 */
	@Override
	public ExampleSet createExampleSet() throws OperatorException {
		SalesForceConnection connection = null;

		MemoryExampleTable table = null;
		List<Attribute> attributes = new LinkedList<Attribute>();

		try {
			connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup(
					SalesForceConnectionConfigurator.TYPE_ID, getParameterAsString(PARAMETER_CONNECTION),
					getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "salesforce.configurable_error");
		}

		try {
			String query = getParameterAsString(PARAMETER_QUERY);
			PartnerConnection partnerConnection = connection.createConnection();
			// The batch size parameter is passed as the query option, so it sets how many records
			// each query or queryMore call returns per page.
			partnerConnection.setQueryOptions(getParameterAsInt(PARAMETER_BATCH_SIZE));
			QueryResult queryResult = partnerConnection.query(query);

			List<double[]> dataList = new LinkedList<double[]>();
			boolean done = false;
			List<String> attNames = new LinkedList<String>();

			SObject[] records = queryResult.getRecords();

			Map<String, Integer> valueTypeMapping = null;
			if (getParameterAsBoolean(PARAMETER_GUESS_TYPES) && records != null) {
				// get valueType mapping
				valueTypeMapping = guessValueTypes(records);
			}
			while (!done) {
				checkForStop();
				// A null record array, on the first or on a later page, aborts with a user error
				// instead of producing an empty set.
				if (records == null) {
					throw new UserError(this, "salesforce.read_empty");
				}

				// A result that reports a size but carries no records, such as a count-only query,
				// becomes one row with a single numerical "aggregation" column. For example, a
				// size of 42 gives the row [42.0], and the loop stops without paging.
				if (records.length == 0 && queryResult.getSize() > 0) {
					// aggregation attribute
					double[] data = new double[1];
					data[0] = queryResult.getSize();
					dataList.add(data);

					// add aggregation attribute
					attributes.add(AttributeFactory.createAttribute(AGGR_ATT_NAME, Ontology.NUMERICAL));
					break;
				}

				for (SObject record : records) {
					List<Double> values = new LinkedList<Double>();
					Iterator<XmlObject> children = record.getChildren();
					XmlObject child = null;

					if (children.hasNext()) {
						child = children.next();
					}

					boolean idAlreadyReadForThisRecord = false;

					while (child != null) {
						String identifier = child.getName().getLocalPart();
						// Each record's XML holds a "type" child and can hold "Id" more than once.
						// The "type" child is always skipped, and a repeated Id is skipped after
						// the first one so each row has one Id value.
						if ("type".equals(identifier)
								|| (ID_ATTRIBUTE_NAME.equals(identifier) && idAlreadyReadForThisRecord)) {
							if (children.hasNext()) {
								child = children.next();
								continue;
							} else {
								child = null;
								continue;
							}
						}

						String attName = child.getName().getLocalPart();
						Object value;
						// A child with its own children is a nested subquery result and is stored
						// as a JSON array string. A null result is only logged and becomes a
						// missing value.
						if (child.hasChildren()) {
							value = getChildrenAsJSONArray(child);
							if (value == null) {
								LogService.getRoot()
										.log(Level.WARNING, "SOQL subquery result was unexpectedly empty.");
							}
						} else {
							value = child.getValue();
						}

						// The attribute for a field is created the first time that field appears
						// in any record. It is nominal unless guessing produced a type for that
						// name. Later records reuse it through the attNames index.
						if (!attNames.contains(attName)) {
							// add attribute
							int valueType = Ontology.NOMINAL;
							if (getParameterAsBoolean(PARAMETER_GUESS_TYPES)) {
								Integer guessedType = valueTypeMapping.get(attName);
								if (guessedType != null) {
									valueType = guessedType;
								}
							}
							attributes.add(AttributeFactory.createAttribute(attName, valueType));
							attNames.add(attName);
						}

						int indexOfAtt = attNames.indexOf(attName);
						if (indexOfAtt != -1) {
							Attribute att = attributes.get(indexOfAtt);
							// Values default to NaN, the missing marker, so a null value or a
							// failed parse leaves the cell unknown instead of failing the read.
							double dataValue = Double.NaN;
							if (value != null) {
								String valueString = String.valueOf(value);
								// Nominal values are stored as the index from the attribute's
								// string mapping. Numbers are parsed as doubles. Date, time and
								// date-time values are parsed with the matching SalesForceTools
								// formatter and stored as epoch milliseconds from Date.getTime.
								if (att.isNominal()) {
									dataValue = att.getMapping().mapString(valueString);
								} else if (att.isNumerical()) {
									// some attribute types are not handled
									// properly, so catch exceptions. when in
									// doubt, just make it "unknown"
									try {
										dataValue = Double.parseDouble(valueString);
									} catch (NumberFormatException e) {
										LogService.getRoot().log(Level.WARNING,
												"Failed to parse numerical value ''{0}''.", value);
									}
								} else if (att.isDateTime()) {
									if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.DATE)) {
										String dateString = valueString;
										try {
											Date parsedDate = SalesForceTools.DATE_FORMATTER.get().parse(dateString);
											dataValue = parsedDate.getTime();
										} catch (ParseException e) {
											LogService.getRoot().log(Level.WARNING,
													"Failed to parse date value ''{0}''.", dateString);
										}
									} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.TIME)) {
										String timeString = valueString;
										try {
											Date parsedTime = SalesForceTools.TIME_FORMATTER.get().parse(timeString);
											dataValue = parsedTime.getTime();
										} catch (ParseException e) {
											LogService.getRoot().log(Level.WARNING,
													"Failed to parse time value ''{0}''.", timeString);
										}
									} else {
										String dateTimeString = valueString;
										try {
											Date parsedDateTime = SalesForceTools.DATETIME_FORMATTER.get()
													.parse(dateTimeString);
											dataValue = parsedDateTime.getTime();
										} catch (ParseException e) {
											LogService.getRoot().log(Level.WARNING,
													"Failed to parse date_time value ''{0}''.", dateTimeString);
										}
									}
								}
							}

							// Values are appended in child order, so a row's positions line up
							// with attributes only while records list their fields in the same
							// order.
							if (!(ID_ATTRIBUTE_NAME.equals(attName) && idAlreadyReadForThisRecord)) {
								values.add(dataValue);
								if (ID_ATTRIBUTE_NAME.equals(attName)) {
									idAlreadyReadForThisRecord = true;
								}
							}
						}

						if (children.hasNext()) {
							child = children.next();
						} else {
							child = null;
						}
					}

					// The row array is as long as the number of values read for this record.
					double[] dArray = new double[values.size()];
					int i = 0;
					for (Double d : values) {
						dArray[i++] = d;
					}
					dataList.add(dArray);
				}
				// When the result says more pages remain, the next page is fetched with the query
				// locator, after another stop check so a long paging run can be cancelled.
				if (queryResult.isDone()) {
					done = true;
				} else {
					checkForStop();
					queryResult = partnerConnection.queryMore(queryResult.getQueryLocator());
					records = queryResult.getRecords();
				}
			}

			table = new MemoryExampleTable(attributes);
			for (double[] data : dataList) {
				table.addDataRow(new DoubleArrayDataRow(data));
			}
		} catch (ConnectionException e) {
			throw new UserError(this, e, "salesforce.read_connection_error");
		}

		ExampleSet exampleSet = table.createExampleSet();
		// A column named "Id" is given the id role. If every one of its values is unknown, for
		// example when the query never returned Ids, the column is removed again.
		Attribute idAtt = exampleSet.getAttributes().get(ID_ATTRIBUTE_NAME);
		if (idAtt != null) {
			exampleSet.getAttributes().setSpecialAttribute(idAtt, Attributes.ID_NAME);
			exampleSet.recalculateAttributeStatistics(idAtt);

			if (exampleSet.getStatistics(idAtt, Statistics.UNKNOWN) == exampleSet.size()) {
				// remove again if just empty
				exampleSet.getAttributes().remove(idAtt);
			}
		}
		return exampleSet;
	}

	/**
	 * Builds a JSON array from the "records" children of a subquery element, ignoring any other
	 * child names. Returns null when there are no children, or when no entry is non-null. A record
	 * that childrenToJSON returns as null is appended by StringBuilder as the text null, giving
	 * for example [null,{"Name":"A"}].
	 */
	private String getChildrenAsJSONArray(XmlObject element) {
		if (!element.hasChildren()) {
			return null;
		}

		List<String> innerStrings = new LinkedList<String>();
		Iterator<XmlObject> children = element.getChildren();
		while (children.hasNext()) {
			XmlObject child = children.next();
			if (child == null || !"records".equals(child.getName().getLocalPart())) {
				continue;
			}
			// A JSON conversion failure is logged and leaves an empty string, which still counts
			// as non-null for the abort check and is appended as nothing between commas.
			String innerString = "";
			try {
				innerString = childrenToJSON(child);
			} catch (JsonProcessingException e) {
				LogService.getRoot().log(Level.WARNING, "Failed to convert record value to JSON.", e);
			}

			innerStrings.add(innerString);
		}

		boolean abort = true;
		for (String s : innerStrings) {
			if (s != null) {
				abort = false;
				break;
			}
		}

		if (abort) {
			return null;
		}

		// add JSON array format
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

	/**
	 * Flattens one record into a JSON object that maps each child's local name to its value,
	 * leaving out "type" and "Id". A HashMap is used, so key order in the output is not fixed.
	 * Returns null for an element without children.
	 */
	private String childrenToJSON(XmlObject element) throws JsonProcessingException {
		// do nothing for primitives
		if (!element.hasChildren()) {
			return null;
		}

		Iterator<XmlObject> children = element.getChildren();
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		ObjectMapper mapper = new ObjectMapper();
		while (children.hasNext()) {
			XmlObject child = children.next();
			if (child == null || "type".equals(child.getName().getLocalPart())
					|| ID_ATTRIBUTE_NAME.equals(child.getName().getLocalPart())) {
				continue;
			}
			jsonMap.put(child.getName().getLocalPart(), child.getValue());
		}
		return mapper.writeValueAsString(jsonMap);
	}

	/**
	 * Guesses a value type per field name from at most the first MAX_GUESS_ITERATIONS records.
	 * Null values and "type" children are skipped. When records disagree, the types are merged.
	 * For example, if one record suggests INTEGER and a later one NOMINAL, either merge branch
	 * stores NOMINAL. Types that cannot be reconciled fall back to ATTRIBUTE_VALUE.
	 */
	private Map<String, Integer> guessValueTypes(SObject[] records) {
		if (records == null) {
			throw new IllegalArgumentException("records must not be null!");
		}

		Map<String, Integer> map = new HashMap<String, Integer>();

		int counter = 0;
		for (SObject record : records) {
			// The counter is checked before it is incremented, so with the limit 10, records 0
			// through 9 are used and the 11th returns the map.
			if (counter++ >= MAX_GUESS_ITERATIONS) {
				return map;
			}

			Iterator<XmlObject> children = record.getChildren();
			XmlObject child = null;

			if (children.hasNext()) {
				child = children.next();
			}

			while (child != null) {
				String identifier = child.getName().getLocalPart();
				if ("type".equals(identifier)) {
					if (children.hasNext()) {
						child = children.next();
						continue;
					} else {
						child = null;
						continue;
					}
				}

				String attName = child.getName().getLocalPart();
				Object value;
				if (child.hasChildren()) {
					value = this.getChildrenAsJSONArray(child);
				} else {
					value = child.getValue();
				}

				if (value == null) {
					// skip since we do not have a type information to check
					if (children.hasNext()) {
						child = children.next();
						continue;
					} else {
						child = null;
						continue;
					}
				}

				Integer valueType = map.get(attName);
				if (valueType == null) {
					// yet no information, simply guess and save it to map
					valueType = this.guessValueType(value);
					map.put(attName, valueType);
				} else {
					// merge with previous knowledge
					Integer guessedType = this.guessValueType(value);
					if (valueType != this.guessValueType(value)) {
						// When the stored type is a subtype of the new guess, the more general
						// guess wins. A nominal guess also replaces the stored type. Otherwise the
						// plain value type is kept.
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, guessedType)) {
							// guessed type is more general, take that
							map.put(attName, guessedType);
						} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(guessedType, Ontology.NOMINAL)) {
							// seems to be more special, take that
							map.put(attName, guessedType);
						} else {
							// there's also the case that it's complete
							// different, so set to plain...
							map.put(attName, Ontology.ATTRIBUTE_VALUE);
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
		return map;
	}

	/**
	 * Classifies one value through its string form. Anything Double.parseDouble accepts becomes
	 * INTEGER when it has no fractional part, so "3.0" gives INTEGER and "3.5" gives REAL.
	 * Otherwise the three Salesforce formatters are tried, date-time first, then date, then time.
	 * Anything left over is NOMINAL.
	 */
	public Integer guessValueType(Object value) {
		String valueString = String.valueOf(value);
		try {
			// check for integer or real
			double d = Double.parseDouble(valueString);
			if (d % 1 == 0) {
				return Ontology.INTEGER;
			} else {
				return Ontology.REAL;
			}
		} catch (NumberFormatException e) {
			// check for date_time, date, time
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
			// All three parses are attempted, but the order of these checks makes date-time win
			// over date, and date win over time.
			if (isDateTime) {
				return Ontology.DATE_TIME;
			}
			if (isDate) {
				return Ontology.DATE;
			}
			if (isTime) {
				return Ontology.TIME;
			}

			// fallback
			return Ontology.NOMINAL;
		}
	}

	/**
	 * The connection and the query are required. The query is pre-filled with a simple Contact
	 * selection. The batch size is optional and accepts 1 up to Integer.MAX_VALUE.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> types = new LinkedList<ParameterType>();

		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Salesforce connection.",
				SalesForceConnectionConfigurator.TYPE_ID);
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeSalesForceQuery(PARAMETER_QUERY, "The SOQL query to Salesforce.", false);
		type.setDefaultValue("SELECT FirstName, LastName FROM Contact");
		type.setOptional(false);
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_GUESS_TYPES,
				"If selected, tries to guess the attribute value types based on the values in the first row.", true,
				false));

		type = new ParameterTypeInt(PARAMETER_BATCH_SIZE, "The batch size for the SOQL query.", 1, Integer.MAX_VALUE,
				1000, true);
		type.setOptional(true);
		types.add(type);

		// add super class parameters
		types.addAll(super.getParameterTypes());
		return types;
	}
}
