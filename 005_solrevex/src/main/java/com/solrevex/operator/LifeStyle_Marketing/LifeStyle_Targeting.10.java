package com.solrevex.operator.LifeStyle_Marketing;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeAttributes;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import java.util.List;

/**
 * Operator with two input ports, "trn" and "qst"; the parameter attribute pickers below take their
 * column lists from them.
 */
public class LifeStyle_Targeting extends Operator {

	/**
	 * Ports are created in field initializers so they already exist when getParameterTypes() hands
	 * them to the attribute parameters.
	 */
	private InputPort trn = (InputPort) getInputPorts().createPort("trn");
	private InputPort qst = (InputPort) getInputPorts().createPort("qst");

	public static final String[] PARAMETER_MODE_NAMES = new String[] {"Model", "Prognosis" };
	
	// number of parameter blocks per megabyte, rounded up
	public static final Integer COUNT_PARAM_IN_1MB = (1048576 / PARAM_BLOCK_SIZE + (1048576 % PARAM_BLOCK_SIZE == 0 ? 0 : 1));
	
	@Override
	/**
	 * Parameters are shown in the order defined in code. Dependence on
	 * connecting/disconnecting data plugs is performed by
	 * methods registerDependencyCondition(new ParameterCondition( ), i. e. this
	 * parameter becomes mandatory if this plug is connected and vice versa.
	 * Parameter type ParameterTypeAttribute or ParameterTypeAttributes is
	 * attached to connected plug.
	 * 
	 */
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = null;

		// The last argument makes the list non-editable, so only "Model" or "Prognosis" can be
		// chosen; "Model" is the default.
		type = new ParameterTypeStringCategory("Mode", "Mode", PARAMETER_MODE_NAMES, PARAMETER_MODE_NAMES[0], false);
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeAttribute (
															"ID Field", "Field containing Customer ID.", trn,
															true, false, new int[] { 2,	1 }); 
		  // This condition always returns true, so it never hides the field; it only makes it
		  // mandatory while the trn port is connected.
		  type.registerDependencyCondition(new ParameterCondition(super.getParameterHandler(),	false) {
			public boolean isConditionFullfilled() {
				  becomeMandatory = trn.isConnected(); 
				  return true; 
				}
		  });
		types.add(type);
		type = new ParameterTypeAttribute (
															"Date Field", 
															"Date and time of event (purchase date/time).", trn,
															true, false, new int[] { 9 }); 
		  type.registerDependencyCondition(new ParameterCondition(super.getParameterHandler(),	false) {
			public boolean isConditionFullfilled() {
				  becomeMandatory = trn.isConnected(); 
				  return true; 
				}
		  });
		types.add(type);

		type = new ParameterTypeAttribute ("Control Group Field",
				"Control observation if true", qst,
				true, false,
				new int[] { 2, 1 });
		// Shown only when the "Questionary Observations" checkbox holds "true"; boolean values are
		// compared as the strings "true" and "false". It is never made mandatory.
		type.registerDependencyCondition(new EqualStringCondition(this, "Questionary Observations", false, new String[] { "true" }));
		types.add(type);
		types.add(new ParameterTypeBoolean("Questionary Observations", "Form Observations based on Questionary data.", false, false));		
		
		type = new ParameterTypeAttribute ("Value Field",
				"Financial value of event in transactions (purchase amount etc), or questionnaires if using questionnaire observations", trn,
				true, false, new int[] { 2 });
		// Visibility comes from the checkbox; the second condition always passes and only ties
		// becomeMandatory to the trn port.
		type.registerDependencyCondition(new EqualStringCondition(this, "Questionary Observations", false, new String[] { "false" }));
		type.registerDependencyCondition(new ParameterCondition(super.getParameterHandler(),	false) {
			public boolean isConditionFullfilled() {
				  becomeMandatory = trn.isConnected(); 
				  return true; 
				}
		  });
		types.add(type);
		// The trailing space keeps this key distinct from "Value Field" above; without it both
		// parameters would share one key.
		type = new ParameterTypeAttribute ("Value Field ",
				"Financial value of event in transactions (purchase amount etc), or questionnaires if using questionnaire observations", qst,
				true, false, new int[] { 2 });
		type.registerDependencyCondition(new EqualStringCondition(this, "Questionary Observations", false, new String[] { "true" }));
		type.registerDependencyCondition(new ParameterCondition(super.getParameterHandler(),	false) {
			public boolean isConditionFullfilled() {
				  becomeMandatory = qst.isConnected(); 
				  return true; 
				}
		  });
		types.add(type);

		type = new ParameterTypeAttribute ("Quest ID", "Field containing Customer ID in questionnaire.", qst,
				true, false,
				new int[] { 2, 1 });
		type.registerDependencyCondition(new ParameterCondition(super.getParameterHandler(), false) {
			public boolean isConditionFullfilled() {
				  // Mandatory only when both ports are connected; it stays visible either way.
				  becomeMandatory = trn.isConnected() && qst.isConnected();
				  return true; 
				}
		  });
		types.add(type);
		
		type = new ParameterTypeAttribute ("Quest Date", "Date and time of questionnaire.", qst,
				true, false, new int[] { 9 });
		type.setExpert(false);
		types.add(type);
		
		type = new ParameterTypeAttributes(
				"Offer Fields",
				"Promos' Offer Fields (Product name, Price of Offer).", trn, new int[] {
						1, 6, 7,
						5, 2, 3, 4 }); 
		type.setExpert(false);
		types.add(type);
		
		types
				.add(new ParameterTypeText(
						"Offer Filter",
						"Keywords used to filter promo event in text Offer Fields.",
						TextType.PLAIN));

		type = new ParameterTypeInt("Target Period",
				"Number of days for target period, used to calculate "
						+ "Financial value and Offer labels.", 1, 10000000, 3, false);
		// Unlike the other checkbox conditions, this one passes true, so the period is mandatory
		// whenever it is shown, that is when questionnaire observations are off.
		type.registerDependencyCondition(new EqualStringCondition(this, "Questionary Observations", true, new String[] { "false" }));
		types.add(type);
		
		types.add(new ParameterTypeInt("History Period",
				"Number of days for history period, used to calculate "
						+ "Customer's purchasing behaviour characteristics.", 1, 10000000, 13, false));

		types
				.add(new ParameterTypeDouble(
						"Cost",
						"Cost of contacting customer with offer (substracted from Financial value).",
						0.0, Double.MAX_VALUE, 1.0, false));

		types
				.add(new ParameterTypeBoolean("Periods:", 
						"Flag to generate characteristics for time periods (time of day, Week day, and ets.) Yes/No.",
						false, false));
		type = new ParameterTypeBoolean("Time Of Day", 
				"Generate characteristic for the Time of Day.", true,
				false);
		type.registerDependencyCondition(new EqualStringCondition(this, "Periods:", true, new String[] { "true" }));
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeBoolean("Week Day", 
				"Generate characteristic for the Week day.", true, false);
		type.registerDependencyCondition(new EqualStringCondition(this, "Periods:", true, new String[] { "true" }));
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeBoolean("Month", 
				"Generate characteristic for the Month.", true, false);
		type.registerDependencyCondition(new EqualStringCondition(this, "Periods:", true, new String[] { "true" }));
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeBoolean("Year", 
				"Generate characteristic for the Year.", true, false);
		type.registerDependencyCondition(new EqualStringCondition(this, "Periods:", true, new String[] { "true" }));
		type.setExpert(false);
		types.add(type);

		types
				.add(new ParameterTypeBoolean(
						"Words", 
						"Generate characteristics for keywords. Yes/No.", true,
						false));

		// 0 means output all observations; the value only limits what is shown.
		types
				.add(new ParameterTypeInt(
						"Number Of Observations To Show",
						"Count of observed events that are to output for inspection in result ExampleSet (0=all)."
								+ " Doesn't influence model building.", 0,
								Integer.MAX_VALUE, 1000, false));

		types
				.add(new ParameterTypeInt(
						"Levels",
						"Maximum number of levels.", 0, 15, 8,
						false));
		// The upper bound stays just below 100, so 100% itself cannot be entered.
		types
				.add(new ParameterTypeDouble(
						"Reliability, %",
						"Required Confidence of each Segment/Hypothesis.", 0.00000,
						99.99990, 90.00000, false));
		types
				.add(new ParameterTypeInt(
						"Count Standard Deviation",
						"Number of Profit standard deviations to keep observation.",
						0, Integer.MAX_VALUE, 0, false));
		types
				.add(new ParameterTypeInt(
						"Min Characteristics Needed, %",
						"Minimum percentage of characteristics count to keep observation.",
						0, 100, 2, false));
		types
				.add(new ParameterTypeDirectory(
						"Path to temporary data",
						"Path to working directory and temporary data.", ""));
		types
				.add(new ParameterTypeInt(
						"Temporary memory, MB",
						"Size of RAM memory for LifeStyle Segmentation.",	
						1, Integer.MAX_VALUE / COUNT_PARAM_IN_1MB - Integer.MAX_VALUE / COUNT_PARAM_IN_1MB % 1000, 100, true));
		types
				.add(new ParameterTypeBoolean(
						"Least Squares", "Use Least Squares metric. Yes/No.",
						false, true));
        types.add(new ParameterTypeBoolean("Not Specify Model", "The model is not detailed after the characteristic filtering. Yes/No.", false, true));
		return types;
	}
}
