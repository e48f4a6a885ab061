/*
 * Operator that, when run, overwrites globally defined parameters through ParameterService, passes
 * its inputs through unchanged, and restores the previous values when the process finishes.
 * setValues records each parameter's old value in originalValues before overwriting it.
 * processFinished writes those records back and clears them. The row key is used directly as the
 * parameter name.
 */
package com.solrevex.operator.tools;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.ParameterService;

import java.util.Iterator;
import java.util.List;

public class SetSolrevexParameters extends Operator {
	public static final String PARAMETER_TO_BE_CHANGED = "parameter_to_change";
	
  // Parameters
  public static final String PARAMETER_VALUE = "parameter_value";

	public static final String PARAMETER_COLUMN_NAME  = "Value";
	public static final String PARAMETER_COLUMN_VALUE  = "Parameter";
  
  public static final int COLUMN_PARAMETER              =  0;
  public static final int COLUMN_VALUE              =  1;
  
  private static final int ORIGINAL_PARAMETER_NAME      =  0;
  private static final int ORIGINAL_PARAMETER_VALUE     =  1;
   
	/**
	 * One row per list entry, holding the name and the value before the change. It is null
	 * whenever no change is pending.
	 */
	private String originalValues[][];
	private PortPairExtender dummyPorts = new DummyPortPairExtender("through", this.getInputPorts(), this.getOutputPorts());

	
  public SetSolrevexParameters(OperatorDescription description) {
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
		List<String[]> param_rows = getParameterList(PARAMETER_TO_BE_CHANGED);
    // Allocated fresh on each run, so if the operator runs more than once before the process
    // finishes, only the last run's originals are kept.
    originalValues = new String[param_rows.size()][2];
      
		Iterator<String[]> i = param_rows.iterator();
    int valueCounter = 0;
    
    while (i.hasNext()) {
      String parameter[] = i.next(); 
      String operatorName = parameter[COLUMN_PARAMETER];
      String value = parameter[COLUMN_VALUE];
      
      
      ParameterTypeParameterInternal.OperatorParameterInternalSelection selection =
      new ParameterTypeParameterInternal.OperatorParameterInternalSelection(operatorName);
      String name =  selection.getParameterName();
 
      // The old value is read before the new one is written, so the record holds the state from
      // before this row.
      String originalValue = ParameterService.getParameterValue(name);
      originalValues[valueCounter][ORIGINAL_PARAMETER_NAME] = name;
      originalValues[valueCounter][ORIGINAL_PARAMETER_VALUE] = originalValue;
      valueCounter++;
      
      ParameterService.setParameterValue(name, value);   
      
    }  
  } 
  
  
  //on finish the process stops the parameters are reset to their original values
  @Override
  public void processFinished() throws OperatorException {
    super.processFinished();
    if (originalValues == null) {
      return; // setValues never ran: nothing to restore
    }
    // Restoring from the last row back to the first lets the earliest recorded value win when a
    // name repeats. Example: original A=0 with rows A=1 then A=2 records (A,0) and (A,1), and the
    // reverse pass sets A=1 then A=0.
    for (int valueCounter = originalValues.length -1; valueCounter >= 0; valueCounter--) {
      String name = originalValues[valueCounter][ORIGINAL_PARAMETER_NAME];
      String originaleValue=  originalValues[valueCounter][ORIGINAL_PARAMETER_VALUE];
      
      ParameterService.setParameterValue(name, originaleValue);
    
    }
    // Clearing the records makes a second call do nothing until setValues runs again.
    originalValues = null;
  }

  public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
    
    ParameterTypeList type =
      new ParameterTypeList(PARAMETER_TO_BE_CHANGED,
                            "List of key value pairs where the key is the internal parameter name and the value specifies the value to be set.",
                            new ParameterTypeParameterInternal(PARAMETER_COLUMN_VALUE,
                            "The name of the internal parameter."),
                            new ParameterTypeString(PARAMETER_COLUMN_NAME,
                            "The name of the new value."));
    type.setExpert(false);
    types.add(type);
		return types;
	}
}
