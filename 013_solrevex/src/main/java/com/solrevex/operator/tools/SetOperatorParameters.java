/*
 * Operator that, when run, assigns values to parameters of other operators in the same process and
 * then passes its inputs through to its outputs unchanged. Each row of its list parameter pairs an
 * encoded operator-and-parameter key, decoded by ParameterTypeParameter, with the text to set.
 * Malformed keys and unknown targets stop the run with an exception. Boolean or category values
 * that fail a check are only logged, and that row is skipped.
 */
package com.solrevex.operator.tools;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class SetOperatorParameters extends Operator {
	public static final String PARAMETER_TO_BE_SET = "parameter_to_set";
	
  // Parameters
  public static final String PARAMETER_VALUE = "parameter_value";

	public static final String PARAMETER_COLUMN_NAME  = "Value";
	public static final String PARAMETER_COLUMN_VALUE  = "Operator_and_parameter";
  
  public static final String SEPARATOR  = ".";
  
  public static final int COLUMN_PARAMETER              =  0;
  public static final int COLUMN_VALUE              =  1;
  
  
	/**
	 * Dummy port pairs named through, started in the constructor. Their pass-through rule is
	 * registered with the transformer, and doWork copies the data across after the parameters are
	 * set.
	 */
	private PortPairExtender dummyPorts = new DummyPortPairExtender("through", this.getInputPorts(), this.getOutputPorts());

	
  public SetOperatorParameters(OperatorDescription description) {
		super(description);
    
		dummyPorts.start();
		
		getTransformer().addRule(dummyPorts.makePassThroughRule());

	}

	public void doWork() throws OperatorException {
		super.doWork();
    setValues(); 
		
		dummyPorts.passDataThrough();
	}

	public void setValues() throws OperatorException {
		List<String[]> param_rows = getParameterList(PARAMETER_TO_BE_SET);
		Iterator<String[]> i = param_rows.iterator();
    while (i.hasNext()) {
      String parameter[] = i.next(); 
      // Column 0 holds the encoded key and column 1 the text value, matching the key and value
      // types declared in getParameterTypes.
      String operatorParameterKey = parameter[COLUMN_PARAMETER];
      String value = parameter[COLUMN_VALUE];
      
      
      // The key must parse into three parts and name an existing operator and parameter, or the
      // run stops with an error.
      ParameterTypeParameter.OperatorParameterSelection selection =
        ParameterTypeParameter.transformString2OperatorValueSelection(operatorParameterKey);
      if (selection == null) {
        throw new OperatorException("Malformed operator and parameter key: " + operatorParameterKey);
      }
      
      Operator operator = getProcess().getOperator(selection.getOperator());
      if (operator == null) {
        throw new OperatorException("Unknown operator: " + selection.getOperator());
      }
      // Both getters return the third part of the key; the flag only decides which one is
      // non-null, so the same name is looked up either way.
      String name = selection.isValue() ? selection.getValueName() : selection.getParameterName();
      ParameterType parameterType = operator.getParameterType(name);
      if (parameterType == null) {
        throw new OperatorException("Operator " + selection.getOperator() + " has no parameter " + name);
      }
      boolean stop = false;
      String stopMessage = "";
      // check bool
      if (parameterType.getClass() == ParameterTypeBoolean.class) {
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
          stop = true;
          stopMessage = "Boolean parameter "+selection.getOperator()+"."+name+" can not be set to "+value+", but to 'true' or 'false'.";
        }
      // check category
      }  else  if (parameterType.getClass() == ParameterTypeCategory.class) {
        // The check is a case-insensitive substring search in the range text, so any value that
        // occurs anywhere inside that text passes.
        String categoryRange = operator.getParameterType(name).getRange().toLowerCase();
        if (categoryRange.indexOf(value.toLowerCase()) == -1) {
          stop = true;
          stopMessage = "Category parameter "+selection.getOperator()+"."+name+" can not be set to "+value+".";
        }
      }
      
      // A failed check logs a warning and moves on to the next row, leaving that parameter at its
      // current value.
      if (stop) {
        getLogger().logp(Level.WARNING,getClass().toString(), "createDataTable()", stopMessage);        
      } else {
        operator.setParameter(name, value);        
      }
    }  
  } 

  public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
    
    // The key column uses the encoded operator-and-parameter type and the value column a free
    // string.
    ParameterTypeList type =
      new ParameterTypeList(PARAMETER_TO_BE_SET,
                            "List of key value pairs where the key is the operator and parameter name and the value specifies the value to be set.",
                            new ParameterTypeParameter(PARAMETER_COLUMN_VALUE,
                            "OPERATORNAME.[value|parameter].VALUE_NAME"),
                            new ParameterTypeString(PARAMETER_COLUMN_NAME,
                            "The name of the operator and parameter."));
    type.setExpert(false);
    types.add(type);
		return types;
	}
}
