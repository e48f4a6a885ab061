package com.solrevex.operator.LifeStyle_Marketing;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.PolynominalMapping;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.ports.metadata.ParameterConditionedPrecondition;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.tools.Ontology;
import java.util.ArrayList;
import java.util.List;

/**
 * Targeting operator with two modes. Model mode builds period, observation, characteristic and
 * profit tables plus a LifeStyleModel. Prognosis mode expects a model and offers on input.
 */
public class LifeStyle_Targeting extends Operator {

	
	/** Training Example set */
	private InputPort trn = getInputPorts().createPort("trn");
	/** Target model in case of targeting in prognostic mode */
	private InputPort mod_in = getInputPorts().createPort("mod");
	/** Questionary observations */
	private InputPort qst = getInputPorts().createPort("qst");
	 	
	// output ports
	/** Targeted observations in correct format */
	private OutputPort obs = getOutputPorts().createPort("obs");
	/** Periods parameters */
	private OutputPort prd = getOutputPorts().createPort("prd");
	/** Characteristics of observations */
	private OutputPort chr = getOutputPorts().createPort("chr");
	/** Profit dictionary */
	private OutputPort pft = getOutputPorts().createPort("pft");
	/** List of becomed models (In Prognosis mode delivers null) */
	private OutputPort mod = getOutputPorts().createPort("model");
	
	// following parameters are required for prognosis mode
	/** Offer observations in same format as training data (For prognosis mode)*/
	private InputPort iof = getInputPorts().createPort("inoffers");
	/** Offer observations labeled by model prognosis */
	private OutputPort oof = getOutputPorts().createPort("offers");
	
	/** list of period parameters with default values */
	private List<Attribute> PeriodAttributes  = new ArrayList<Attribute>();
	/** ID, Profit and statistics for each available segment */
	private List<Attribute> SegmentAttributes = new ArrayList<Attribute>();
	/** list of parameters of best targeting function availabe for each segment */
	private List<Attribute> BestParamAttributes = new ArrayList<Attribute>();
	/** Full list of model's attributes with prefixed names */
	private List<Attribute> SegmentAndBestParamsAttributes = new ArrayList<Attribute>();
	
	/** Targeting can be performed in a model create mode (Profit table for targeting offers)
		or in a model using prognosis mode (model and offers on input and targeted offers on output) */
	public static final String[] PARAMETER_MODE_NAMES = {"Model", "Prognosis"};
	
	/**
	 * The preconditions, listeners and attribute lists are set up once here. The lists feed the
	 * metadata rule registered at the end.
	 */
	public LifeStyle_Targeting(OperatorDescription description) {
		super(description);
		
		
		/** If offers are not questionary observations - train examples should be presented */
		trn.addPrecondition(new ParameterConditionedPrecondition(iof, new SimplePrecondition(trn, new MetaData(ExampleSet.class)), getParameterHandler(), 
				"Questionary Observations", "false"));
		// The required attribute names are read from the current parameter values, so the check
		// follows the fields chosen by the user.
		trn.addPrecondition(new AttributeSetPrecondition(trn, 					
				AttributeSetPrecondition.getAttributesByParameter(this, new String[] { "ID Field", "Date Field", "Value Field" }),
				new String[] { }));
		
		/** if questionary observation is true and offers target value is contained in questionary observations */
		qst.addPrecondition(new ParameterConditionedPrecondition(iof, new SimplePrecondition(qst, new MetaData(ExampleSet.class)), getParameterHandler(), 
				"Questionary Observations", "true"));
		// This parameter key ends with a space, so it is a separate parameter from the "Value
		// Field" used on trn. The same spelled key is written by the qst listener.
		qst.addPrecondition(new AttributeSetPrecondition(qst, 					
				AttributeSetPrecondition.getAttributesByParameter(this, new String[] { "Quest ID", "Quest Date", "Value Field ", "Control Group Field" }),
				new String[] { }));

		
		// This inner condition applies only when "Questionary Observations" is false. Line 91
		// wraps it in a Mode check, so iof needs an example set only when both conditions hold.
		ParameterConditionedPrecondition precondition = new ParameterConditionedPrecondition(iof, new SimplePrecondition(iof, new MetaData(ExampleSet.class)), getParameterHandler(), 
				"Questionary Observations", "false");
												
		// In prognosis mode if offer observations are same as train examples - Offer fields should be presented
		iof.addPrecondition(new ParameterConditionedPrecondition(iof, precondition, getParameterHandler(), "Mode", PARAMETER_MODE_NAMES[1]));
		iof.addPrecondition(new AttributeSetPrecondition(iof, 					
				AttributeSetPrecondition.getAttributesByParameter(this, new String[] { "Offer Fields" }),
				new String[] { }));
		// In prognosis mode target model should be presented
		mod_in.addPrecondition(new ParameterConditionedPrecondition(mod_in,
				new SimplePrecondition(mod_in, new MetaData(Model.class)), getParameterHandler(), "Mode", PARAMETER_MODE_NAMES[1]));
		
		// take value and id field parameters from the label and id roles of the training data
		trn.registerMetaDataChangeListener(new MetaDataChangeListener() {
			
			@Override
			public void informMetaDataChanged(MetaData newMetadata) {
				// The instanceof test also rejects null. Other metadata types leave the parameters
				// untouched.
				if ((newMetadata != null) && (newMetadata instanceof ExampleSetMetaData)) {
					ExampleSetMetaData md = (ExampleSetMetaData)newMetadata;
					setParameterValueAsAttrNameByRole(md, "label", "Value Field");
					setParameterValueAsAttrNameByRole(md, "id", "ID Field");
				}
			}
		});
		
		// take value and quest id parameters from the label and id roles of the questionary data
		qst.registerMetaDataChangeListener(new MetaDataChangeListener() {
			
			@Override
			public void informMetaDataChanged(MetaData newMetadata) {
				if ((newMetadata != null) && (newMetadata instanceof ExampleSetMetaData)) {
					ExampleSetMetaData md = (ExampleSetMetaData)newMetadata;
					setParameterValueAsAttrNameByRole(md, "label", "Value Field ");
					// Quest ID is taken from the id role of qst only when trn is connected.
					// Without trn, the Quest ID parameter is left as it is.
					if (trn.isConnected())
						setParameterValueAsAttrNameByRole(md, "id", "Quest ID");
				}
			}
		});
		
		// period parameters setting
		PeriodAttributes.add(AttributeFactory.createAttribute("Period Number", Ontology.INTEGER));
		PeriodAttributes.add(AttributeFactory.createAttribute("Start History Period", Ontology.DATE_TIME));
		PeriodAttributes.add(AttributeFactory.createAttribute("Start Target Period", Ontology.DATE_TIME));
		PeriodAttributes.add(AttributeFactory.createAttribute("End Target Period", Ontology.DATE_TIME));
		
		// segment attributes creation
		Attribute SegmentIDAttribute = AttributeFactory.createAttribute("ID", Ontology.NOMINAL);
		// A fresh mapping is set so the nominal ID holds its own values.
		SegmentIDAttribute.setMapping(new PolynominalMapping()); 
		SegmentAttributes.add(SegmentIDAttribute);
		SegmentAttributes.add(AttributeFactory.createAttribute("Profit", Ontology.REAL));
		SegmentAttributes.add(AttributeFactory.createAttribute("QuadroProfit", Ontology.REAL));
		SegmentAttributes.add(AttributeFactory.createAttribute("StdAvrQuadroProfit", Ontology.REAL));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservationCnt", Ontology.INTEGER));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag_2Cnt", Ontology.INTEGER));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag_1Cnt", Ontology.INTEGER));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag0Cnt", Ontology.INTEGER));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag1Cnt", Ontology.INTEGER));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag2Cnt", Ontology.INTEGER));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag3Cnt", Ontology.INTEGER));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag_2Profit", Ontology.REAL));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag_1Profit", Ontology.REAL));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag0Profit", Ontology.REAL));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag1Profit", Ontology.REAL));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag2Profit", Ontology.REAL));
		SegmentAttributes.add(AttributeFactory.createAttribute("ObservFlag3Profit", Ontology.REAL));
				
		// best params attributes and builder
		BestParamAttributes.add(SegmentIDAttribute);
		// The segment ID attribute object was just added to both lists. Seg_ID and BP_ID therefore
		// get their mapping from the same PolynominalMapping.
		Attribute BestParamNameAttribute = AttributeFactory.createAttribute("Name", Ontology.NOMINAL);
		BestParamNameAttribute.setMapping(new PolynominalMapping()); 
		BestParamAttributes.add(BestParamNameAttribute);
		BestParamAttributes.add(AttributeFactory.createAttribute("Value", Ontology.REAL));
		BestParamAttributes.add(AttributeFactory.createAttribute("Side", Ontology.INTEGER));
		BestParamAttributes.add(AttributeFactory.createAttribute("AddProfit", Ontology.REAL));
		BestParamAttributes.add(AttributeFactory.createAttribute("PDP", Ontology.REAL));
		BestParamAttributes.add(AttributeFactory.createAttribute("ObservationCount", Ontology.INTEGER));
		BestParamAttributes.add(AttributeFactory.createAttribute("Profit", Ontology.REAL));
		BestParamAttributes.add(AttributeFactory.createAttribute("Student", Ontology.REAL));
		BestParamAttributes.add(AttributeFactory.createAttribute("BinmlCffcnt", Ontology.INTEGER));
		BestParamAttributes.add(AttributeFactory.createAttribute("CntAttempt", Ontology.INTEGER));
		// Function is given a BinominalMapping, unlike the other nominal columns here.
		Attribute BestParamFuncAttribute = AttributeFactory.createAttribute("Function", Ontology.NOMINAL);
		BestParamFuncAttribute.setMapping(new BinominalMapping()); 
		BestParamAttributes.add(BestParamFuncAttribute);
		
		// we should re-register all attribute names concatenating attribute names with special prefixes
		for (Attribute attr : SegmentAttributes) {
			// Prefixing keeps names that repeat across the two lists distinct. For example,
			// "Profit" becomes "Seg_Profit" and "BP_Profit".
			Attribute new_attr = AttributeFactory.createAttribute("Seg_"+attr.getName(), attr.getValueType());
			// Only value types that carry a mapping get the source mapping handed over. Nominal
			// indices of the copy then read through the same mapping object.
			if (  (attr.getValueType() == Ontology.NOMINAL) || (attr.getValueType() == Ontology.BINOMINAL) 
					|| (attr.getValueType() == Ontology.POLYNOMINAL) || (attr.getValueType() == Ontology.STRING) ) {
				new_attr.setMapping(attr.getMapping());
			}
			SegmentAndBestParamsAttributes.add(new_attr);
		}
		for (Attribute attr : BestParamAttributes) {
			Attribute new_attr = AttributeFactory.createAttribute("BP_"+attr.getName(), attr.getValueType());
			if (  (attr.getValueType() == Ontology.NOMINAL) || (attr.getValueType() == Ontology.BINOMINAL) 
					|| (attr.getValueType() == Ontology.POLYNOMINAL) || (attr.getValueType() == Ontology.STRING) ) {
				new_attr.setMapping(attr.getMapping());
			}
			SegmentAndBestParamsAttributes.add(new_attr);
		}
					
		// Output metadata is rebuilt from the parameters and input metadata every time the
		// transformer runs. Nothing is cached between runs.
		getTransformer().addRule(new MDTransformationRule() {						
			@Override
			public void transformMD() {
				ExampleSetMetaData prd_emd = new ExampleSetMetaData();
				ExampleSetMetaData obs_emd = new ExampleSetMetaData();
				ExampleSetMetaData chr_emd = new ExampleSetMetaData();
				ExampleSetMetaData pft_emd = new ExampleSetMetaData();
				ExampleSetMetaData olb_emd = new ExampleSetMetaData();
				ExampleSetMetaData sbp_emd = new ExampleSetMetaData();					
				// Any exception below ends the rule with no message. Ports already delivered keep
				// their new metadata and the later ones get none, so the delivery order at the end
				// matters.
				try {
					// In Prognosis mode the offers keep only the iof attributes that also exist in
					// trn, using the trn metadata for each.
					if (getParameterAsString("Mode").equals(PARAMETER_MODE_NAMES[1])) {
						// in this mode prognosis examples should present on port, and model should present, labeled offers on output						
						if (iof.isConnected() && trn.isConnected()) {
							ExampleSetMetaData emd = (ExampleSetMetaData) iof.getMetaData();
							for (AttributeMetaData meta_l_attr : emd.getAllAttributes()) {
								if ((trn.getMetaData() != null) && (((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(meta_l_attr.getName()) != null))
									olb_emd.addAttribute(((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(meta_l_attr.getName()));
							}
						}
					} else {	
						// offer fields of the training data; numeric ones are added under their label names
						if ( (!getParameterAsBoolean("Questionary Observations")) && trn.isConnected()) {
							// Offer Fields is a "|"-separated list. Names not found in trn are
							// skipped without notice.
							for (String attr_name : getParameterAsString("Offer Fields").split("\\|")) 
								if (((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(attr_name) != null) {								
									AttributeMetaData l_attr = ((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(attr_name);
									if ((l_attr.getValueType() == Ontology.REAL) || (l_attr.getValueType() == Ontology.INTEGER) || (l_attr.getValueType() == Ontology.NUMERICAL)) 
										olb_emd.addAttribute(new AttributeMetaData( GetLabelAttrName(l_attr.getName()) , l_attr.getValueType()));
									else olb_emd.addAttribute(l_attr);
								}
						}
					}
					
					// The Customer type defaults to nominal. It is taken from Quest ID on qst only
					// in questionary mode with qst connected. Otherwise it comes from ID Field on
					// trn, even when qst is connected.
					int ipft_cust_VT = Ontology.NOMINAL;
					if (qst.isConnected() && getParameterAsBoolean("Questionary Observations")) {
						if ((((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest ID"))) != null)
							ipft_cust_VT = ((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest ID")).getValueType();
					} else if ((((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(getParameterAsString("ID Field"))) != null) 
							ipft_cust_VT = ((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(getParameterAsString("ID Field")).getValueType();
						
					pft_emd.addAttribute(new AttributeMetaData("Observation", Ontology.INTEGER));
					pft_emd.addAttribute(new AttributeMetaData("Action", Ontology.INTEGER));
					pft_emd.addAttribute(new AttributeMetaData("Profit", Ontology.REAL));	
					pft_emd.addAttribute(new AttributeMetaData("Segment", Ontology.NOMINAL));
					pft_emd.addAttribute(new AttributeMetaData("Customer", ipft_cust_VT));
					pft_emd.addAttribute(new AttributeMetaData("ObservDate", Ontology.DATE));										
					pft_emd.addAttribute(new AttributeMetaData("Flag", Ontology.INTEGER));
					pft_emd.addAttribute(new AttributeMetaData("CountParams", Ontology.INTEGER));
					pft_emd.addAttribute(new AttributeMetaData("Prognosis", Ontology.REAL));					
					
					// This uses the same source choice as the Customer column of the profit table,
					// so obs ID and pft Customer agree in type.
					int iobs_id_VT = Ontology.NOMINAL;
					if (qst.isConnected() && getParameterAsBoolean("Questionary Observations")) {
						if ((((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest ID"))) != null)
							iobs_id_VT = ((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest ID")).getValueType();
					} else if ((((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(getParameterAsString("ID Field"))) != null) 
							iobs_id_VT = ((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(getParameterAsString("ID Field")).getValueType();
					
					// The date type defaults to date_time and follows Quest Date or Date Field
					// under the same rule.
					int iobs_date_VT = Ontology.DATE_TIME;
					if (qst.isConnected() && getParameterAsBoolean("Questionary Observations")) {
						if ((((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest Date"))) != null)
							iobs_date_VT = ((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest Date")).getValueType();
					} else if ((((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(getParameterAsString("Date Field"))) != null) 
							iobs_date_VT = ((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(getParameterAsString("Date Field")).getValueType();
					
					obs_emd.addAttribute(new AttributeMetaData("ObsNum", Ontology.INTEGER));
					obs_emd.addAttribute(new AttributeMetaData("ID", iobs_id_VT));
					obs_emd.addAttribute(new AttributeMetaData("ObsDate", iobs_date_VT));
					obs_emd.addAttribute(new AttributeMetaData("TargetValue", Ontology.REAL));
					
					// Each listed offer field is added to both obs and pft, so the two tables
					// carry the same offer columns.
					if (trn.isConnected() && (!getParameterAsBoolean("Questionary Observations"))) {
						for (String attr_name : getParameterAsString("Offer Fields").split("\\|")) 
							if (((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(attr_name) != null) {
								AttributeMetaData l_attr = ((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(attr_name);
								if ((l_attr.getValueType() == Ontology.REAL) || (l_attr.getValueType() == Ontology.INTEGER) || (l_attr.getValueType() == Ontology.NUMERICAL)) {
									obs_emd.addAttribute(new AttributeMetaData( GetLabelAttrName(l_attr.getName()) , l_attr.getValueType()));
									pft_emd.addAttribute(new AttributeMetaData( GetLabelAttrName(l_attr.getName()) , l_attr.getValueType()));
								} else {
									obs_emd.addAttribute(l_attr);
									pft_emd.addAttribute(l_attr);
								}
							}						
					}															
					
					chr_emd.addAttribute(new AttributeMetaData("ObsNum", Ontology.INTEGER));
					chr_emd.addAttribute(new AttributeMetaData("CharacterName", Ontology.INTEGER));
					chr_emd.addAttribute(new AttributeMetaData("Value", Ontology.REAL));
					
					for (Attribute attr  : PeriodAttributes)
						prd_emd.addAttribute(new AttributeMetaData(attr));					
					
					// With qst connected, prd gets the quest id column under its own name and
					// type, replacing any column named "ID". If Quest ID is not found, an integer
					// "ID" is added instead. Without qst, prd has no id column.
					if (qst.isConnected()) {
						AttributeMetaData id_attr = ((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest ID"));
						if (id_attr != null) {
							AttributeMetaData dummy = prd_emd.getAttributeByName("ID");
							if (dummy != null)
								prd_emd.removeAttribute(dummy);
							prd_emd.addAttribute(new AttributeMetaData(id_attr.getName(), id_attr.getValueType()));
						} else prd_emd.addAttribute(new AttributeMetaData("ID", Ontology.INTEGER));
					} 
					
					// These names and types must match SegmentAndBestParamsAttributes built in the
					// constructor, with the same "Seg_" then "BP_" prefixes and order. A change in
					// one place needs the same change in the other.
					for (Attribute attr  : SegmentAttributes) { 
						sbp_emd.addAttribute(new AttributeMetaData("Seg_"+attr.getName(), attr.getValueType())); 
					}
					for (Attribute attr  : BestParamAttributes) {					
						sbp_emd.addAttribute(new AttributeMetaData("BP_"+attr.getName(), attr.getValueType()));					
					}					
					
					prd.deliverMD(prd_emd);
					obs.deliverMD(obs_emd);
					chr.deliverMD(chr_emd);
					// setup of profit table metadataas training table
					pft_emd.getAttributeByName("Profit").setRole("label");
					pft_emd.getAttributeByName("Prognosis").setRole("prediction");					
					pft.deliverMD(pft_emd);
					// Offers and model metadata are sent only in Model mode. In Prognosis mode
					// both ports get null, matching the model port note.
					if (getParameterAsString("Mode").equals(PARAMETER_MODE_NAMES[0])) {
						oof.deliverMD(olb_emd);					
						mod.deliverMD(new ModelMetaData(LifeStyleModel.class, sbp_emd));					
					} else {
						oof.deliverMD(null);
						mod.deliverMD(null);
					}
				} catch (Exception e) {}
			}
		});		
	}
	

}
