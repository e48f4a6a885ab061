package com.solrevex.operator.LifeStyle_Marketing;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.filter.ChangeAttributeRole;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * This operator executes targeting with SolreVex method
 */
public class LifeStyle_Targeting extends Operator {

	// class which contents the mutable integer value
	public class MutableInt {
		/**
		 * Lets an int be updated in place through a shared reference, such as a map value, without
		 * re-inserting it.
		 */
		private int FValue;

		public MutableInt(int iValue) {
			this.FValue = iValue;
		}

		public void setValue(int iValue) {
			this.FValue = iValue;
		}

		public int intValue() {
			return this.FValue;
		}

		/**
		 * Returns the same value as intValue.
		 */
		public int toInteger() {
			return this.FValue;
		}
	}
	// ports
	private InputPort trn = getInputPorts().createPort("trn");
	private InputPort mod_in = getInputPorts().createPort("mod");
	private InputPort qst = getInputPorts().createPort("qst");

	private OutputPort obs = getOutputPorts().createPort("obs");
	private OutputPort prd = getOutputPorts().createPort("prd");
	private OutputPort chr = getOutputPorts().createPort("chr");
	private OutputPort pft = getOutputPorts().createPort("pft");
	private OutputPort mod = getOutputPorts().createPort("model");
	private InputPort iof = getInputPorts().createPort("inoffers");
	private OutputPort oof = getOutputPorts().createPort("offers");

	private List<Attribute> PeriodAttributes = new ArrayList<Attribute>();
	private List<Attribute> ObservationAttributes = new ArrayList<Attribute>();
	private List<Attribute> CharacterAttributes = new ArrayList<Attribute>();
	private List<Attribute> ProfitAttributes = new ArrayList<Attribute>();
	private List<Attribute> LabelAttributes = new ArrayList<Attribute>();
	private List<Attribute> LabelNumericAttribute = new ArrayList<Attribute>();
	private List<Attribute> SegmentAttributes = new ArrayList<Attribute>();
	private List<Attribute> BestParamAttributes = new ArrayList<Attribute>();
	private List<Attribute> SegmentAndBestParamsAttributes = new ArrayList<Attribute>();
	// external process
	private Process pr = null;
	//app controlled locations
	public static final String JAR_FILE_NAME = "rmx_lsm.jar";

	// list of parameters' keys
	public static final String PARAMETER_CONTROLGROUP_FIELD_QST = "Control Group Field";
	public static final String PARAMETER_DATE_FIELD="Date Field";
	public static final String PARAMETER_HISTORY_PERIOD="History Period";
	public static final String PARAMETER_TARGET_PERIOD="Target Period";
	/**
	 * Milliseconds in one day: 24 * 60 * 60 * 1000.
	 */
	private final static int PERIOD_TIME = 86400000;
	//common control values
	public static final String PARAMETER_ID_FIELD="ID Field";
	// wizzard control values
	public static final String PARAMETER_QUESTIONARY_OBSERVATIONS="Questionary Observations";	
	public static final String PARAMETER_AMOUNT_FIELD="Value Field";	
	/**
	 * Differs from "Value Field" only by the trailing space, which keeps the two parameter keys
	 * distinct. Trimming it would make them collide.
	 */
	public static final String PARAMETER_AMOUNT_FIELD_QST="Value Field ";
	public static final String PARAMETER_LABEL_FIELDS="Offer Fields";
	public static final String PARAMETER_LABEL_FILTER="Offer Filter";
	public static final String PARAMETER_QUEST_ID="Quest ID";
	public static final String PARAMETER_QUEST_DATE="Quest Date";
	// wizzard control values end
	public static final String PARAMETER_CONTACT_COST="Cost";
	public static final String PARAMETER_PERIODS="Periods:";
	public static final String PARAMETER_PERIODS_TIME_OF_DAY = "Time Of Day";
	public static final String PARAMETER_PERIODS_WEEK_DAY = "Week Day";
	public static final String PARAMETER_PERIODS_MONTH = "Month";
	public static final String PARAMETER_PERIODS_YEAR = "Year";
	public static final String[] PERIOD_TYPES = {
		PARAMETER_PERIODS_TIME_OF_DAY,
		PARAMETER_PERIODS_WEEK_DAY,
		PARAMETER_PERIODS_MONTH,
		PARAMETER_PERIODS_YEAR};	
	public static final String PARAMETER_WORDS="Words";	
	public static final String PARAMETER_OBS_PART_SIZE="Number Of Observations To Show";
	public static final String PARAMETER_CONFIDENCE="Confidence, %";
	public static final String PARAMETER_LEVELS="Levels";
	public static final String PARAMETER_RELIABILITY="Reliability, %";
	public static final String PARAMETER_COUNT_STANDARD_DEVIATION="Count Standard Deviation";
	public static final String PARAMETER_MIN_PARAM_NEED="Min Characteristics Needed, %";
	public static final String PARAMETER_PATH="Path to temporary data";
	public static final String[] PARAMETER_MODE_NAMES={"Model", "Prognosis"};
	public static final String PARAMETER_MODE="Mode";
	@Deprecated
	public static final String PARAMETER_REG_EXP="Regular Expression";	
	public static final String REGULAR_SEPARATORS=" .,;:*+?!_@&()[]|'\"\n\\/";
	public static final String PARAMETER_LEAST_DISTANCE="Least Squares";
	public static final String PARAMETER_NOT_SPECIFY_MODEL="Not Specify Model";
	public static final String PARAMETER_COUNT_PARAM_IN_SORT_FILE="Temporary memory, MB";
	public static final Integer PARAM_BLOCK_SIZE = 12;//8 bytes - double, 4 bytes - integer
	/**
	 * Ceiling of 1 MB divided by the 12-byte block: 1048576 / 12 = 87381 with remainder 4, so
	 * 87382.
	 */
	public static final Integer COUNT_PARAM_IN_1MB = 1048576/PARAM_BLOCK_SIZE + (1048576%PARAM_BLOCK_SIZE==0?0:1);
	
	private HashMap[] ObsPeriods=null;
	private HashMap[] Char1Periods = null;
	private HashMap[] Char1PeriodsTemp = null;
	private HashMap[] Char2Periods = null;
	private HashMap[] Char3Periods = null;
	private HashMap[] Char3PeriodsTemp = null;		
	private List<Double[]> PeriodsDates = null;
	private boolean paramQuestObsMode=false;
	private boolean paramPrognosisMode=false;
	private boolean paramModelMode=false;
	private int paramObsPartSize=0;	
	private com.solrevex.Process mainRMProcess = null;
	private String mainRMProcessName="new process";
	private String paramWorkDirectory=null;
	private String sProjectDirectory = null;
	private boolean bQuestCheckHistoryPeriodRange = true;

	private long uniqueParameterValuesNumber = 0;//Количество неповторяющихся объектов paramCharIdx и paramCharSegment

	public List<ByteBuffer> OutDataList = new ArrayList<ByteBuffer>();
	private BufferedOutputStream osOutData = null;
	private BufferedInputStream isInData = null;
	private BufferedInputStream isErrorData = null;

	private long DATE_TIMEZONE_OFFSET = 0;
	private double DATE_1970_01_01 = 0;
	private Double ObsCount=0.0;

	private int PeriodCount = 0;
	private static int MAX_PERIODS_SIZE=100;
	/**
	 * Starts at MAX_PERIODS_SIZE.
	 */
	private int ArrayPeriodsCount = MAX_PERIODS_SIZE;
	private static int BUFFER_SIZE = 4*1024*1024;
	@Deprecated
	private static final String BEFORE_MAX_STR="Max(";
	@Deprecated
	private static final String BEFORE_MIN_STR="Min(";
	@Deprecated
	private static final String AFTER_MINMAX_STR=")";
	public static final String SEGMENTS_PREFIX = "Seg_";
	public static final String BESTPARAMS_PREFIX = "BP_";
	private static long LOG_TIME_INTERVAL = 1000; //1 sec
	private static int LOG_PRIOR_NORMAL = 2;
	private static int LOG_PRIOR_LOW = 3;
	private Long lLogTime = null;
	private String[] roleParameters = { "Profit", "Prognosis" };
	private int QuestCurRowIdx = 0;
	private int ObsNumPP =0;
	private static final String DummyCustomerIDAtrrName = "ID";
	private static int ACTION_ID=1;
	private static final SimpleDateFormat DateFormat_yyMMddHHmm = new SimpleDateFormat("yyMMddHHmm");
	private static final String CharacterFieldSepa = "|";

	public static final Integer ObservType0 = 0;
	public static final Integer ObservType1= 1;
	public static final Integer ObservType3= 3;



	private long PrevDates = 0;
	private List<Long> Dates = new ArrayList<Long>();
	private List<String> DatesName = new ArrayList<String>();
	private String[] attributesName=null;

	/**
	 * Formats each total as h:m:s.ms. Hours wrap at 24, and parts are not zero-padded. For
	 * example, 3723456 ms gives "1:2:3.456" and 5 ms gives "0:0:0.5".
	 */
	private String OutTimes(){
		String outStr="";
		for (int i=0; i<DatesName.size(); i++){
			if(!outStr.equals("")) outStr+="\n";
			outStr+=DatesName.get(i)+"="+
			Long.toString((Dates.get(i)/(1000*60*60))%24)+":"+
			Long.toString((Dates.get(i)/(1000*60))%60)+":"+
			Long.toString((Dates.get(i)/1000)%60)+"."+
			Long.toString(Dates.get(i)%1000);
		}
		return outStr;
	}

	/**
	 * Must be called before the first CheckTime so intervals start from now.
	 */
	private void StartTime(){
		Dates.clear();
		DatesName.clear();
		PrevDates = Calendar.getInstance().getTime().getTime();
	}

	/**
	 * Adds the time elapsed since the last checkpoint to the total for Name, so repeated names
	 * accumulate. The first call after construction, without StartTime, measures from epoch 0.
	 */
	private void CheckTime(String Name){

		Boolean bNew = true;
		for(int i=0; i<DatesName.size();i++) {
			if(DatesName.get(i).equals(Name)){
				Dates.set(i,Dates.get(i)+Calendar.getInstance().getTime().getTime()-PrevDates);
				bNew = false;
			}
		}
		if(bNew) {
			Dates.add(Calendar.getInstance().getTime().getTime()-PrevDates);
			DatesName.add(Name);
		}
		// Resets the reference point so the next checkpoint measures only its own interval.
		PrevDates = Calendar.getInstance().getTime().getTime();
	}

	/*
	 * creates an empty array for the values of a date range
	 * double values were used for compactness
	 */
	private Double[] getPeriodsDatesValue(){
		// The five slots start as null, not 0, and must be filled before unboxing.
		Double[] Res =  new Double[5];
		return Res;
	}
	/*
	 * creates an empty array for the values of an observation period
	 * created as an array for possible faster access, with double values for compactness
	 */
	private Double[] getObsPeriodsValue(){

		// The three slots start as null, not 0.
		Double[] Res =  new Double[3];
		return Res;
	}

	private ExampleSet changeRole(String column, String role,ExampleSet pft_Set) throws OperatorException {
		// Returns the set with the role changed, and the caller must use that returned set.
		ChangeAttributeRole changeRoles = new ChangeAttributeRole(getOperatorDescription());
		changeRoles.setParameter("name", column);
		changeRoles.setParameter("target_role", role);
		ExampleSet result = changeRoles.apply(pft_Set);
		return result;
	}

	//Вызывается в цикле, для прерывании выполнения процесса пользователем
	private void CheckStop(boolean bStop) throws Exception{
		if (bStop && pr !=null){
			pr.destroy();
			pr = null;
			return;
		}
		try{
			inApplyLoop();
		}catch(Exception ex){
			if(pr !=null) {
				pr.destroy();
				pr = null;
			}
			throw ex;
		}

	}

	/**
	 * Joins the type names in upper case, with " or " before the last one. For example, (INTEGER,
	 * REAL, DATE) gives "INTEGER, REAL or DATE".
	 */
	private String getName(int... valueTypes) {
		String sStr =  "";
		for(int i=0; i<valueTypes.length;i++) {
			sStr +=  (i==0 ?  "" : (i != valueTypes.length-1 ? ", " : " or ")) +
					com.solrevex.tools.Ontology.VALUE_TYPE_NAMES[valueTypes[i]].toUpperCase(); 
		}
		return sStr;
	}

	private boolean TestFieldType(InputPort prt, String sFieldName, String sInfo, int... valueTypes) throws UndefinedParameterError {
		return TestFieldType(prt, sFieldName, sInfo, false, valueTypes);
	}

	/**
	 * Returns false after logging instead of throwing, so the caller can collect all errors. An
	 * empty or null field name passes only when bPossibleEmpty is set.
	 */
	private boolean TestFieldType(InputPort prt, String sFieldName, String sInfo, boolean bPossibleEmpty, int... valueTypes) throws UndefinedParameterError {
		if(sFieldName!=null && !sFieldName.equals("")){
			try{//check if we have access to the attribute
				Attribute a = ((ExampleSet)prt.getData()).getAttributes().get(sFieldName);
				if(a == null){
					WriteLog(Level.SEVERE,"Error. Field '"+sFieldName+"' in port '"+prt.getName()+"' ("+sInfo+") is not found.");
					return false;
				}
			}catch(Exception e){
				WriteLog(Level.SEVERE,"Error. Impossible to find field '"+sFieldName+"' in port '"+prt.getName()+"' ("+sInfo+").");
				return false;
			}	

			int iAttribyteType = 0;
			try{
				iAttribyteType = ((ExampleSet)prt.getData()).getAttributes().get(sFieldName).getValueType();
			}catch(Exception e){
				WriteLog(Level.SEVERE,"Error. Impossible to define field type '"+sFieldName+"' in port '"+prt.getName()+"' ("+sInfo+"). Need type "+getName(valueTypes)+".");
				return false;
			}	

			boolean bInTypes = false;
			for(int iType:valueTypes){
				// The assignment inside the condition keeps the result of the last comparison and
				// stops at the first matching type.
				if(bInTypes = (iAttribyteType == iType)) break;
			}//for

			if(!bInTypes) {
				WriteLog(Level.SEVERE,"Error. Incorrect field type '"+sFieldName+"' in port '"+prt.getName()+"' ("+sInfo+"). Need type "+getName(valueTypes)+".");
				return false;
			}

			return true;
		}else if (bPossibleEmpty){
			return true;
		}
		WriteLog(Level.SEVERE,"Error. Field is not selected in port '"+prt.getName()+"' ("+sInfo+").");
		return false;
	}

	/**
	 * Returns -1 when the field or its type cannot be read.
	 */
	private int GetFieldType(InputPort prt, String sFieldName, String sInfo) throws UndefinedParameterError {
		int iAttribyteType = 0;					
		try{
			iAttribyteType = ((ExampleSet)prt.getData()).getAttributes().get(sFieldName).getValueType();
		}catch(Exception e){
			WriteLog(Level.SEVERE,"Error. Impossible to define field type '"+sFieldName+"' in port '"+prt.getName()+"' ("+sInfo+").");
			return -1;
		}	

		return iAttribyteType;
	}

	
	/**
	 * Each check is written as !Test(...) || bErrorType with the test first, so it is not
	 * short-circuited. Every field is checked and logged before one exception is thrown at the
	 * end.
	 */
	private void TestParams(ExampleSet trn_Set, ExampleSet qst_Set) throws Exception {
		boolean bErrorType = false;

		boolean bTrnIdExists = false;
		if (!getParameterAsBoolean(PARAMETER_QUESTIONARY_OBSERVATIONS) || trn.isConnected()){
			bTrnIdExists = TestFieldType(trn, getParameterAsString(PARAMETER_ID_FIELD), "Parameter: 'ID Field'", 
					Ontology.NOMINAL, Ontology.BINOMINAL, 
					Ontology.POLYNOMINAL, Ontology.STRING
					, Ontology.NUMERICAL, Ontology.INTEGER, Ontology.REAL
					);			
			bErrorType = !bTrnIdExists || bErrorType;

			bErrorType = !TestFieldType(trn, getParameterAsString(PARAMETER_DATE_FIELD), "Parameter: 'Date Field'", Ontology.DATE_TIME, Ontology.DATE) || bErrorType;

			if (!getParameterAsBoolean(PARAMETER_QUESTIONARY_OBSERVATIONS)){
				bErrorType = !TestFieldType(trn, getParameterAsString(PARAMETER_AMOUNT_FIELD), "Parameter: 'Value Field'", Ontology.NUMERICAL, Ontology.INTEGER, Ontology.REAL) || bErrorType;
			}

			// check the type of each selected offer field
			for (String attr_name: getParameterAsString(PARAMETER_LABEL_FIELDS).split("\\"+CharacterFieldSepa)){
				Iterator<Attribute> i = trn_Set.getAttributes().allAttributes();
				   while (i.hasNext()) {
					Attribute attr = i.next();
					if(attr.getName().equals(attr_name)){
						bErrorType = !TestFieldType(trn, attr_name, "Parameter: 'Offer Fields'", Ontology.NOMINAL, Ontology.BINOMINAL, 
								Ontology.POLYNOMINAL, Ontology.STRING
								, Ontology.NUMERICAL, Ontology.INTEGER, Ontology.REAL) || bErrorType;
					} 
				}
			}
		}

		//Проверка типов полей анкеты массива
		if (getParameterAsBoolean(PARAMETER_QUESTIONARY_OBSERVATIONS)){
			bErrorType = !TestFieldType(qst, getParameterAsString(PARAMETER_AMOUNT_FIELD_QST), "Parameter: 'Value Field'", Ontology.NUMERICAL, Ontology.INTEGER, Ontology.REAL) || bErrorType;

		}

		//Проверка типов полей анкеты
		if (qst_Set != null){
			if (trn.isConnected() && bTrnIdExists){
				// When the ID field is valid, Quest ID must have exactly the same value type as
				// the ID field.
				bErrorType = !TestFieldType(qst, getParameterAsString(PARAMETER_QUEST_ID), "Type of parameter 'Quest ID' does not match type of parameter 'ID Field'.", GetFieldType(trn, getParameterAsString(PARAMETER_ID_FIELD), "Parameter: 'ID Field'")) || bErrorType;
			}else{
				// Quest ID may be left empty only when the trn port is not connected.
				bErrorType = !TestFieldType(qst, getParameterAsString(PARAMETER_QUEST_ID), "Parameter: 'Quest ID'", !trn.isConnected(),
						Ontology.NOMINAL, Ontology.BINOMINAL, 
						Ontology.POLYNOMINAL, Ontology.STRING
						, Ontology.NUMERICAL, Ontology.INTEGER, Ontology.REAL
						) || bErrorType;
			}

			// Quest Date and Control Group Field are optional.
			bErrorType = !TestFieldType(qst, getParameterAsString(PARAMETER_QUEST_DATE), "Parameter: 'Quest Date'", true, Ontology.DATE_TIME, Ontology.DATE,Ontology.TIME) || bErrorType;
			bErrorType = !TestFieldType(qst, getParameterAsString(PARAMETER_CONTROLGROUP_FIELD_QST), "Parameter: 'Control Group Field'", true, Ontology.NUMERICAL, Ontology.INTEGER, Ontology.REAL,Ontology.NOMINAL) || bErrorType;
		}

		if (bErrorType) throw new Exception("Check parameters failed.");		
	}

	//We have to check the sort order of the port input and the parameters for accuracy!!! 
	private int SortTest(int iSort, double id1, double id2, Attribute attr, InputPort port, boolean bShowSortType) throws Exception{

		int iSortNext = IDCompare(id1, attr, id2, attr);

		if ((iSort>0 && iSortNext<0) || (iSort<0 && iSortNext>0))	{
			throw new Exception("Incorrect sorting data in port '"+port.getName()+"'. (Need sorting "+(bShowSortType?(iSort>0?"ASC":"DESC")+" for":"on")+" field '"+attr.getName()+"' as "+(IsText(attr)?"text":"numeric")+".)");
		}

		return (iSort==0?iSortNext:iSort);
	}

	/**
	 * The sign is reversed from Comparable. The result is 1 when id1 sorts before id2, -1 when
	 * after, and 0 when equal. It is also 0 when the two attributes are not both numerical or both
	 * text, so mixed types never trigger a sort error.
	 */
	private int IDCompare(double id1, Attribute attr1, double id2, Attribute attr2){
		if (IsNumerical(attr1) && IsNumerical(attr2)) return (id1==id2?0:(id1>id2?-1:1));
		if (IsText(attr1) && IsText(attr2)) {
			// Text values are held as doubles that index the nominal mapping, so they are cast
			// back to int and compared as strings. That makes "10" sort before "9".
			String sId1 = attr1.getMapping().mapIndex((int)id1);
			String sId2 = attr2.getMapping().mapIndex((int)id2);
			int iRes=sId2.compareTo(sId1);
			return (iRes<0?-1:(iRes>0?1:0));
		}else{
			return 0;
		}
	}

}
