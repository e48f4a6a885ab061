package com.solrevex.datasettools;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.io.process.XMLTools;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.XMLException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wraps one ExampleSet and produces its AML attribute description and a dense text dump of its
 * examples.
 */
public class Dataset {

	public static final String EXAMPLESCOUNT = "examplescount";

	private ExampleSet exampleSet;

	public Dataset(ExampleSet eSet) {
		exampleSet = eSet;
	}

	/**
	 * This method prepares the information from the assigned ExampleSet to the Aml in a String and optionally writes
	 * it down to a file.
	 * 
	 * @param amlPath
	 *            amlPath absolute path to the location, where the Aml is to insert
	 * @param dataPath
	 *            dataPath path to the location, where the Datafile is actually saved
	 * @param encoding
	 *            encoding tells the encoding of the ExampleSet
	 * @param write
	 *            write if true, it writes the Aml into the path at amlPath, if false the Aml is only returned
	 * @return returns the Aml as String
	 */
	public String prepareAmlFile(String amlPath, String dataPath, Charset encoding, boolean write) {
		// Must run before any getStatistics call below, or missingvalues, valuecount and the
		// numeric ranges would use outdated statistics.
		exampleSet.recalculateAllAttributeStatistics();
		String xmlString = "";

		try {
			DocumentBuilder documentBuilder;
			documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = documentBuilder.newDocument();
			Element root = document.createElement("attributeset");
			// Counted after the recalculation above. allSize includes both special and regular
			// attributes.
			root.setAttribute(EXAMPLESCOUNT, String.valueOf(exampleSet.size()));
			root.setAttribute("attributescount", String.valueOf(exampleSet.getAttributes().allSize()));
			root.setAttribute("default_source", dataPath);
			root.setAttribute("encoding", encoding.name());
			document.appendChild(root);
			Iterator<AttributeRole> i = exampleSet.getAttributes().specialAttributes();
			while (i.hasNext()) {
				// sparse is always false here, so every attribute gets a sourcecol. Special
				// attributes are appended before regular ones, and each special one is tagged with
				// its role name.
				root.appendChild(writeAttributeMetaData(i.next(), document, false));
			}
			i = exampleSet.getAttributes().regularAttributes();
			while (i.hasNext()) {
				root.appendChild(writeAttributeMetaData(i.next(), document, false));
			}
			xmlString = XMLTools.toString(document);
			if (write) {
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(amlPath), encoding));
				writer.print(xmlString);
				writer.close();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (XMLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// On a parser or XML error this returns the empty string. If only opening amlPath fails,
		// the full AML is still returned.
		return xmlString;
	}

	/**
	 * It extracts the metadata for the given AttributeRole and writes it into a Element, and returns this element
	 * 
	 * @param attributeRole
	 *            to extract the metadata from
	 * @param document
	 *            global instance of the XML Document, needed for the transformation
	 * @param sparse
	 *            if the dataset is in the sparse format, it affects the way the sourcecol attribute is writte down
	 * @return returns the transformed Element, containing all the metadata of the given AttributeRole
	 */
	private Element writeAttributeMetaData(AttributeRole attributeRole, Document document, boolean sparse) {
		String tag = "attribute";
		if (attributeRole.isSpecial()) {
			tag = attributeRole.getSpecialName();
		}
		Attribute attribute = attributeRole.getAttribute();
		// sourcecol is the attribute's table index, not its position in the list written here.
		return writeAttributeMetaData(tag, attribute, attribute.getTableIndex(), document, sparse);
	}

	/**
	 * It extracts the metadata from the given element and returns it as an Element
	 * 
	 * @param tag
	 *            used to determine the tag for the XML Element
	 * @param attribute
	 *            to get all needed metadata from
	 * @param sourcecol
	 *            used to set the attribute sourcecol in the metadata
	 * @param sparse
	 *            if the dataset is in the sparse format, it affects the way the sourcecol attribute is writte down
	 * @return returns the metadata as an Element
	 */
	private Element writeAttributeMetaData(String tag, Attribute attribute, int sourcecol, Document document,
			boolean sparse) {
		Element attributeElement = document.createElement(tag);
		attributeElement.setAttribute("name", attribute.getName());
		// In sparse mode only elements tagged "attribute" get a sourcecol; role-tagged special
		// attributes omit it.
		if (!sparse || tag.equals("attribute")) {
			attributeElement.setAttribute("sourcecol", String.valueOf(sourcecol));
		}
		attributeElement.setAttribute("valuetype", Ontology.VALUE_TYPE_NAMES[attribute.getValueType()]);
		// blocktype is written only for attributes that are not single-value, so its absence means
		// single value.
		if (!Ontology.ATTRIBUTE_BLOCK_TYPE.isA(attribute.getBlockType(), Ontology.SINGLE_VALUE)) {
			attributeElement.setAttribute("blocktype",
					Ontology.ATTRIBUTE_BLOCK_TYPE.mapIndex(attribute.getBlockType()));
		}
		// Statistics come back as doubles; Math.round turns the count into a whole number, e.g.
		// 3.0 becomes "3".
		attributeElement.setAttribute("missingvalues",
				String.valueOf(Math.round(exampleSet.getStatistics(attribute, "unknown"))));

		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.NOMINAL)) {
			List<String> valueNames = attribute.getMapping().getValues();
			Iterator<String> valueIterator = valueNames.iterator();

			while (valueIterator.hasNext()) {
				String nominalValue = valueIterator.next();
				Element valueElement = document.createElement("value");
				valueElement.setTextContent(nominalValue);
				valueElement.setAttribute("valuecount",
						String.valueOf(Math.round(exampleSet.getStatistics(attribute, "count", nominalValue))));
				attributeElement.appendChild(valueElement);
			}
		}
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)
				|| Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.REAL)) {
			double min = exampleSet.getStatistics(attribute, "minimum");
			attributeElement.setAttribute("minvalue", String.valueOf(min));

			double max = exampleSet.getStatistics(attribute, "maximum");
			attributeElement.setAttribute("maxvalue", String.valueOf(max));

			double average = exampleSet.getStatistics(attribute, "average");
			attributeElement.setAttribute("average", String.valueOf(average));

			double variance = exampleSet.getStatistics(attribute, "variance");
			attributeElement.setAttribute("variance", String.valueOf(variance));
		}
		return attributeElement;
	}

	/**
	 * This Method transfers the ExampleSet to a String
	 * 
	 * @return returns the ExampleSet as String
	 */
	public String prepareDataFile() {
		Iterator<Example> reader = exampleSet.iterator();
		StringBuffer datafile = new StringBuffer();
		while (reader.hasNext()) {
			// Each example's dense string is appended with no separator added here. -2 and true
			// are the same arguments write passes to writeDataFile.
			datafile.append(reader.next().toDenseString(-2, true));
		}
		return datafile.toString();
	}
}
