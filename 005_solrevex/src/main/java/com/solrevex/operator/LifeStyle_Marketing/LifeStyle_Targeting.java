/*
 * Builds customer observations and characteristics from sorted transaction data and optional
 * questionnaire rows. It then either streams them to an external segmentation engine to learn a
 * segment model (Mode "Model") or scores them against an input model (Mode "Prognosis"). doWork
 * fills per-period hash maps for each customer. When the ID changes, OutputData turns those maps
 * into output-table rows and, in model mode, into binary blocks on the engine's stdin, then clears
 * them. GenerateQuestCharacteristics follows the questionnaire through the shared cursor
 * QuestCurRowIdx, so both inputs must share one sort order. ListenOutThread decodes engine output
 * into segment tables, and ListenErrorThread logs engine errors until doWork nulls their streams.
 */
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
import com.solrevex.ProcessLocation;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSetFactory;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.example.table.PolynominalMapping;
import com.solrevex.gui.MainFrame;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.ports.metadata.ParameterConditionedPrecondition;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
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
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.ByteOrder;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * This operator executes targeting with SolreVex method
 */
public class LifeStyle_Targeting extends Operator {

	// class which contents the mutable integer value
	public class MutableInt {
		/**
		 * Holds a count that NeedData changes in place. ListenOutThread keeps one instance as the
		 * end of the loaded bytes in its read buffer, because a plain int argument could not carry
		 * the updated value back to the caller.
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

		public int toInteger() {
			return this.FValue;
		}
	}
	// ports
	private InputPort trn = getInputPorts().createPort("trn");
	/**
	 * Trained model input, read only when Mode is not "Model". Its precondition, added in the
	 * constructor, applies only when Mode is "Prognosis".
	 */
	private InputPort mod_in = getInputPorts().createPort("mod");
	private InputPort qst = getInputPorts().createPort("qst");

	/**
	 * Output ports: obs receives one row per observation, prd the period table, chr name/value
	 * characteristic rows, pft the profit or prognosis rows and model the built model. offers
	 * receives the deduplicated offer table in model mode.
	 */
	private OutputPort obs = getOutputPorts().createPort("obs");
	private OutputPort prd = getOutputPorts().createPort("prd");
	private OutputPort chr = getOutputPorts().createPort("chr");
	private OutputPort pft = getOutputPorts().createPort("pft");
	private OutputPort mod = getOutputPorts().createPort("model");
	/**
	 * Offer examples used in prognosis mode. Each row becomes an InLabels key, and every customer
	 * is scored once per key.
	 */
	private InputPort iof = getInputPorts().createPort("inoffers");
	private OutputPort oof = getOutputPorts().createPort("offers");

	/**
	 * Columns of the period table. The constructor adds four fixed columns; in questionnaire mode
	 * doWork appends an ID column, which it removes again at the start of the next run.
	 */
	private List<Attribute> PeriodAttributes = new ArrayList<Attribute>();
	/**
	 * Rebuilt by doWork on every run; they are cleared at its start so columns from an earlier run
	 * do not pile up.
	 */
	private List<Attribute> ObservationAttributes = new ArrayList<Attribute>();
	private List<Attribute> CharacterAttributes = new ArrayList<Attribute>();
	private List<Attribute> ProfitAttributes = new ArrayList<Attribute>();
	/**
	 * Text offer fields. Their values, joined with newlines in attribute order, form the
	 * observation key in ObsPeriods, and OutputData splits that key back by position.
	 */
	private List<Attribute> LabelAttributes = new ArrayList<Attribute>();
	/**
	 * Numeric offer fields. Each one yields a weighted-average characteristic named
	 * GetLabelAttrName(name).
	 */
	private List<Attribute> LabelNumericAttribute = new ArrayList<Attribute>();
	/**
	 * Segment columns filled from the engine's 'S' blocks. ListenOutThread writes them by index,
	 * so their order must match the index numbers used there.
	 */
	private List<Attribute> SegmentAttributes = new ArrayList<Attribute>();
	/**
	 * Best-parameter columns filled from 'B' blocks. Entry 0 is the very same Attribute object as
	 * the segment ID, so both tables share one nominal mapping and a segment index is valid in
	 * either.
	 */
	private List<Attribute> BestParamAttributes = new ArrayList<Attribute>();
	/**
	 * Copies of the two lists with names prefixed by "Seg_" and "BP_". Nominal copies share the
	 * original mappings. They make up the combined table that the model is built from.
	 */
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
	 * Milliseconds per day. The same factor appears inline as 86400000.0 and 8.64E07.
	 */
	private final static int PERIOD_TIME = 86400000;
	//common control values
	public static final String PARAMETER_ID_FIELD="ID Field";
	// wizzard control values
	public static final String PARAMETER_QUESTIONARY_OBSERVATIONS="Questionary Observations";	
	public static final String PARAMETER_AMOUNT_FIELD="Value Field";	
	/**
	 * Differs from PARAMETER_AMOUNT_FIELD only by a trailing space. That space keeps two distinct
	 * parameter keys: one selects the value column of the transaction port, the other the value
	 * column of the questionnaire port.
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
	/**
	 * doWork walks this array and keeps only the types whose boolean parameter is on, then appends
	 * "" for the all-period variant.
	 */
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
	/**
	 * Index 0 runs the external engine and builds a model; index 1 scores customers against an
	 * input model. Code throughout compares "Mode" against these two entries.
	 */
	public static final String[] PARAMETER_MODE_NAMES={"Model", "Prognosis"};
	public static final String PARAMETER_MODE="Mode";
	@Deprecated
	public static final String PARAMETER_REG_EXP="Regular Expression";	
	/**
	 * The same separator literal is also passed inline wherever MySplit breaks values into words.
	 */
	public static final String REGULAR_SEPARATORS=" .,;:*+?!_@&()[]|'\"\n\\/";
	public static final String PARAMETER_LEAST_DISTANCE="Least Squares";
	public static final String PARAMETER_NOT_SPECIFY_MODEL="Not Specify Model";
	public static final String PARAMETER_COUNT_PARAM_IN_SORT_FILE="Temporary memory, MB";
	public static final Integer PARAM_BLOCK_SIZE = 12;//8 bytes - double, 4 bytes - integer
	/**
	 * Number of 12-byte parameter records per MiB, rounded up: 1048576 / 12 = 87381 with remainder
	 * 4, so the value is 87382. doWork multiplies it by the "Temporary memory, MB" parameter for
	 * the engine's sorting file.
	 */
	public static final Integer COUNT_PARAM_IN_1MB = 1048576/PARAM_BLOCK_SIZE + (1048576%PARAM_BLOCK_SIZE==0?0:1);
	
	/**
	 * One map per period: observation key -> Double[3] from getObsPeriodsValue (ObsID, summed
	 * value, flag). doWork allocates ArrayPeriodsCount entries, and OutputData clears each one
	 * after writing a customer.
	 */
	private HashMap[] ObsPeriods=null;
	/**
	 * Per period, ObsID -> map of final offer characteristics. These are weighted averages in
	 * model mode and raw offer values taken from the offer table in prognosis mode.
	 */
	private HashMap[] Char1Periods = null;
	/**
	 * Per period, ObsID -> running sums: "Sum(Amount)" and the AverageWtd numerators
	 * sum(x*amount). OutputData divides them into averages and stores the results in Char1Periods.
	 */
	private HashMap[] Char1PeriodsTemp = null;
	/**
	 * Per period, presence flags (value 1.0) for offer names and words, such as "Offer: 'x' in
	 * 'attr'". They are shared by all observations of the current customer.
	 */
	private HashMap[] Char2Periods = null;
	/**
	 * Per period, customer-level characteristics from the history window: sums, counts, amounts
	 * and RFM values, keyed by readable names.
	 */
	private HashMap[] Char3Periods = null;
	/**
	 * Per period, helper values for Char3Periods: one marker per visit, keyed by name + "|" +
	 * date, and half-window counts and amounts. OutputData turns these into change
	 * characteristics.
	 */
	private HashMap[] Char3PeriodsTemp = null;		
	/**
	 * Per period Double[5] from getPeriodsDatesValue. Index k here lines up with index k of the
	 * per-period map arrays.
	 */
	private List<Double[]> PeriodsDates = null;
	private boolean paramQuestObsMode=false;
	private boolean paramPrognosisMode=false;
	private boolean paramModelMode=false;
	/**
	 * How many observations are copied into the obs and chr tables (and the profit file read-back
	 * when pft is disconnected); 0 means all. It does not limit what is sent to the engine.
	 */
	private int paramObsPartSize=0;	
	private com.solrevex.Process mainRMProcess = null;
	private String mainRMProcessName="new process";
	private String paramWorkDirectory=null;
	private String sProjectDirectory = null;
	/**
	 * False when the transactions gave no date range. Questionnaire periods are then accepted
	 * without checking them against MinDate and MaxDate.
	 */
	private boolean bQuestCheckHistoryPeriodRange = true;

	/**
	 * Set by ListenOutThread from an 'I' block and later written as CountParams into the saved
	 * project file.
	 */
	private long uniqueParameterValuesNumber = 0;//Количество неповторяющихся объектов paramCharIdx и paramCharSegment

	public List<ByteBuffer> OutDataList = new ArrayList<ByteBuffer>();
	/**
	 * Pipes of the external engine process, set in doWork. The listener threads poll isInData and
	 * isErrorData and stop once doWork sets those fields to null.
	 */
	private BufferedOutputStream osOutData = null;
	private BufferedInputStream isInData = null;
	private BufferedInputStream isErrorData = null;

	private long DATE_TIMEZONE_OFFSET = 0;
	/**
	 * Local midnight of the epoch day in milliseconds, computed in doWork; in a zone three hours
	 * ahead of UTC it is -10800000. Questionnaire rows use it as their date when there are no
	 * transaction dates at all.
	 */
	private double DATE_1970_01_01 = 0;
	/**
	 * Next observation ID, counted over all customers and periods. It is a Double because it is
	 * stored directly in Double[] observation entries and used as a Double map key.
	 */
	private Double ObsCount=0.0;

	private int PeriodCount = 0;
	private static int MAX_PERIODS_SIZE=100;
	/**
	 * Allocated length of the per-period arrays. In questionnaire mode,
	 * GenerateQuestCharacteristics grows it to PeriodCount + 10 when a customer has more
	 * questionnaire rows than slots.
	 */
	private int ArrayPeriodsCount = MAX_PERIODS_SIZE;
	/**
	 * 4 MiB. This is the size of the engine read buffers and, multiplied by four, of the binary
	 * output buffer.
	 */
	private static int BUFFER_SIZE = 4*1024*1024;
	@Deprecated
	private static final String BEFORE_MAX_STR="Max(";
	@Deprecated
	private static final String BEFORE_MIN_STR="Min(";
	@Deprecated
	private static final String AFTER_MINMAX_STR=")";
	public static final String SEGMENTS_PREFIX = "Seg_";
	public static final String BESTPARAMS_PREFIX = "BP_";
	/**
	 * At LOG_PRIOR_LOW, WriteLog emits at most one message per this many milliseconds;
	 * LOG_PRIOR_NORMAL messages always pass.
	 */
	private static long LOG_TIME_INTERVAL = 1000; //1 sec
	private static int LOG_PRIOR_NORMAL = 2;
	private static int LOG_PRIOR_LOW = 3;
	/**
	 * Time of the last throttled message; null means the next low-priority message is logged at
	 * once.
	 */
	private Long lLogTime = null;
	private String[] roleParameters = { "Profit", "Prognosis" };
	/**
	 * Cursor into the questionnaire set, shared by doWork and GenerateQuestCharacteristics. It
	 * only moves forward, which is why the questionnaire must be sorted like the transactions.
	 */
	private int QuestCurRowIdx = 0;
	/**
	 * Sequential number of each observation handled by OutputData. doWork starts it at -1 so the
	 * first observation is numbered 0.
	 */
	private int ObsNumPP =0;
	private static final String DummyCustomerIDAtrrName = "ID";
	/**
	 * Action number sent to the engine, written into every profit row and into every 'A' block.
	 */
	private static int ACTION_ID=1;
	/**
	 * Formats a date as yyMMddHHmm digits; callers parse the result as a double so a date can act
	 * as a numeric characteristic.
	 */
	private static final SimpleDateFormat DateFormat_yyMMddHHmm = new SimpleDateFormat("yyMMddHHmm");
	/**
	 * Separator inside the "Offer Fields" parameter value. It is escaped with a backslash before
	 * being used as a regex in split.
	 */
	private static final String CharacterFieldSepa = "|";

	/**
	 * Observation flags: 0 marks a regular observation, 3 a questionnaire row from the control
	 * group, and 1 is written into every profit row.
	 */
	public static final Integer ObservType0 = 0;
	public static final Integer ObservType1= 1;
	public static final Integer ObservType3= 3;



	/**
	 * Time of the last checkpoint, plus accumulated durations per named step; OutTimes reports
	 * them at the end of doWork.
	 */
	private long PrevDates = 0;
	private List<Long> Dates = new ArrayList<Long>();
	private List<String> DatesName = new ArrayList<String>();
	/**
	 * Column names read from the header line of the engine's profit file after a model run.
	 */
	private String[] attributesName=null;

	/**
	 * Renders each named duration as hours:minutes:seconds.millis with hours taken modulo 24. For
	 * example, 3723004 ms becomes "1:2:3.4", and names are separated by newlines.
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
	 * Resets all timing buckets and marks now as the start of the first step.
	 */
	private void StartTime(){
		Dates.clear();
		DatesName.clear();
		PrevDates = Calendar.getInstance().getTime().getTime();
	}

	/**
	 * Adds the time since the previous checkpoint to the bucket called Name, creating it on first
	 * use. Repeated names therefore accumulate, such as every "Data processing." step over all
	 * customers.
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
		PrevDates = Calendar.getInstance().getTime().getTime();
	}

	/*
	 * creates an empty array for the values of a date range
	 * double values were used for compactness
	 */
	private Double[] getPeriodsDatesValue(){
		// Slots: [0] period reference date (end of the history window), [1] questionnaire value,
		// [2] middle of the history window, used to split visits into halves, [3] latest
		// transaction date seen, for recency, and [4] control-group flag.
		Double[] Res =  new Double[5];
		return Res;
	}
	/*
	 * creates an empty array for the values of an observation period
	 * created as an array for possible faster access, with double values for compactness
	 */
	private Double[] getObsPeriodsValue(){

		// Slots: [0] observation ID, [1] summed value minus contact cost, [2] observation flag
		// (ObservType0 or ObservType3).
		Double[] Res =  new Double[3];
		return Res;
	}

	/**
	 * Runs the framework's role-change operator on the set, setting attribute column to role.
	 * doWork uses it to mark profit as label and prognosis as prediction.
	 */
	private ExampleSet changeRole(String column, String role,ExampleSet pft_Set) throws OperatorException {
		ChangeAttributeRole changeRoles = new ChangeAttributeRole(getOperatorDescription());
		changeRoles.setParameter("name", column);
		changeRoles.setParameter("target_role", role);
		return changeRoles.apply(pft_Set);
	}

	//Вызывается в цикле, для прерывании выполнения процесса пользователем
	private void CheckStop(boolean bStop) throws Exception{
		// With bStop set, the engine is killed and the method returns. Otherwise inApplyLoop gives
		// the framework a chance to interrupt the run, and any exception from it kills the engine
		// before being rethrown, so no engine process outlives a stopped run.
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
	 * Joins the upper-cased type names with ", " and puts " or " before the last, so three types
	 * read "A, B or C". It is used only in error messages.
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
		// Same check, with an empty field name counted as an error.
		return TestFieldType(prt, sFieldName, sInfo, false, valueTypes);
	}

	private boolean TestFieldType(InputPort prt, String sFieldName, String sInfo, boolean bPossibleEmpty, int... valueTypes) throws UndefinedParameterError {
		// Returns true only if the field name is set, the port's data contains that attribute and
		// its value type is in valueTypes. Each failure writes a SEVERE log line naming port,
		// field and context and returns false instead of throwing, so TestParams can report every
		// problem at once.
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
				// Types are compared by exact equality with no subtype check, which is why callers
				// list NOMINAL, BINOMINAL, POLYNOMINAL and the others one by one.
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
	 * Returns the field's value type, or -1 when it cannot be read. Passed to TestFieldType as the
	 * only allowed type, -1 never matches, so the field is reported as having the wrong type.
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
	 * Validates every field parameter against the connected ports. Each check ORs its failure into
	 * bErrorType so all problems are logged before a single exception stops doWork.
	 */
	private void TestParams(ExampleSet trn_Set, ExampleSet qst_Set) throws Exception {
		boolean bErrorType = false;

		boolean bTrnIdExists = false;
		// Transaction fields are checked unless offers come from questionnaires with no
		// transaction port connected.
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
			// In questionnaire-observation mode the target value comes from the questionnaire, so
			// its numeric type is required.
			bErrorType = !TestFieldType(qst, getParameterAsString(PARAMETER_AMOUNT_FIELD_QST), "Parameter: 'Value Field'", Ontology.NUMERICAL, Ontology.INTEGER, Ontology.REAL) || bErrorType;

		}

		//Проверка типов полей анкеты
		if (qst_Set != null){
			if (trn.isConnected() && bTrnIdExists){
				// The questionnaire ID is compared with the transaction ID during the merge, so it
				// must have exactly the same value type as the ID field.
				bErrorType = !TestFieldType(qst, getParameterAsString(PARAMETER_QUEST_ID), "Type of parameter 'Quest ID' does not match type of parameter 'ID Field'.", GetFieldType(trn, getParameterAsString(PARAMETER_ID_FIELD), "Parameter: 'ID Field'")) || bErrorType;
			}else{
				// Without transactions, the questionnaire ID may be empty; each questionnaire row
				// then becomes its own customer.
				bErrorType = !TestFieldType(qst, getParameterAsString(PARAMETER_QUEST_ID), "Parameter: 'Quest ID'", !trn.isConnected(),
						Ontology.NOMINAL, Ontology.BINOMINAL, 
						Ontology.POLYNOMINAL, Ontology.STRING
						, Ontology.NUMERICAL, Ontology.INTEGER, Ontology.REAL
						) || bErrorType;
			}

			// Date and control-group fields are optional, so empty names pass.
			bErrorType = !TestFieldType(qst, getParameterAsString(PARAMETER_QUEST_DATE), "Parameter: 'Quest Date'", true, Ontology.DATE_TIME, Ontology.DATE,Ontology.TIME) || bErrorType;
			bErrorType = !TestFieldType(qst, getParameterAsString(PARAMETER_CONTROLGROUP_FIELD_QST), "Parameter: 'Control Group Field'", true, Ontology.NUMERICAL, Ontology.INTEGER, Ontology.REAL,Ontology.NOMINAL) || bErrorType;
		}

		if (bErrorType) throw new Exception("Check parameters failed.");		
	}

	//We have to check the sort order of the port input and the parameters for accuracy!!! 
	private int SortTest(int iSort, double id1, double id2, Attribute attr, InputPort port, boolean bShowSortType) throws Exception{

		// Tracks the sort direction of an ID column. iSort 0 means not yet known; the first
		// unequal pair fixes it as +1 (ascending) or -1 (descending), and a later pair of the
		// opposite sign throws. For example, IDs 3, 5, 4 give +1 from 3->5 and then fail at 5->4.
		int iSortNext = IDCompare(id1, attr, id2, attr);

		if ((iSort>0 && iSortNext<0) || (iSort<0 && iSortNext>0))	{
			throw new Exception("Incorrect sorting data in port '"+port.getName()+"'. (Need sorting "+(bShowSortType?(iSort>0?"ASC":"DESC")+" for":"on")+" field '"+attr.getName()+"' as "+(IsText(attr)?"text":"numeric")+".)");
		}

		return (iSort==0?iSortNext:iSort);
	}

	private int IDCompare(double id1, Attribute attr1, double id2, Attribute attr2){
		// Returns +1 when the second ID is greater, -1 when the first is greater and 0 when equal.
		// For example, id1 = 7 and id2 = 9 give +1, which SortTest reads as ascending.
		if (IsNumerical(attr1) && IsNumerical(attr2)) return (id1==id2?0:(id1>id2?-1:1));
		if (IsText(attr1) && IsText(attr2)) {
			// Text IDs are compared by their strings through each attribute's own mapping, so IDs
			// of different attributes, such as the transaction and questionnaire IDs, compare by
			// text rather than by index.
			String sId1 = attr1.getMapping().mapIndex((int)id1);
			String sId2 = attr2.getMapping().mapIndex((int)id2);
			int iRes=sId2.compareTo(sId1);
			return (iRes<0?-1:(iRes>0?1:0));
		}else{
			// A numeric ID compared with a text ID counts as equal, so such pairs never fail the
			// sort check.
			return 0;
		}
	}  // Observation from the control group

    /**
     * Consumes all questionnaire rows for one customer, starting at QuestCurRowIdx and leaving the
     * cursor on the next customer's first row. It fills QstPeriods with characteristics from the
     * customer's latest row. In questionnaire-observation mode it also turns each row into a
     * period with one observation and appends a row per period to PeriodsTable.
     */
    public void GenerateQuestCharacteristics(ExampleSet qst_Set, Attribute qstIDAttribute, Attribute qstDateAttribute, Attribute qstControlGroupAttribute, HashMap<String, Double> QstPeriods, double nQuestID, int iSort, double MaxDate, double MinDate, int TargetPeriod, int HistoryPeriod, int Char3Size, MemoryExampleTable PeriodsTable) throws Exception
    {
      // In questionnaire-observation mode periods belong to one customer, so the previous
      // customer's periods are discarded first.
      if (paramQuestObsMode)
      {
        PeriodCount = 0;
        PeriodsDates.clear();
      }

      double dValue = 0.0;
      double dValue1;
      String sValue;
      Double[] dIDValue;

      String sName = "";
      // Row whose values become the customer's characteristics. It starts at the cursor and moves
      // to the row with the latest questionnaire date.
      int max_row = QuestCurRowIdx;

      double nNextQuestID;
      Iterator<Attribute> i_attr;
      Attribute attr;
      List<String> sWords;

      DataRow row;
      int PeriodID;
      Double ObsID;

      if (qst_Set != null)
      {
        QstPeriods.clear();

        // Stops at the first row whose ID is not NaN and differs from nQuestID. Rows with a NaN ID
        // are skipped, so they never start a new customer.
        while (QuestCurRowIdx < qst_Set.size()) // iterates records of questionary for current ID
        {
          // Without an ID attribute, each row gets row index + 1 as its ID, so every row is its
          // own customer.
          nNextQuestID = qstIDAttribute==null ? QuestCurRowIdx+1 : qst_Set.getExample(QuestCurRowIdx).getValue(qstIDAttribute);
          if (nNextQuestID == nQuestID) // same ID
          {
            if (qstDateAttribute == null)
            {
              max_row = QuestCurRowIdx; // actually here is the last record
            }
            else
            {
              // With '>=' the later of two rows with equal dates wins.
              if (qst_Set.getExample(QuestCurRowIdx).getValue(qstDateAttribute) >= qst_Set.getExample(max_row).getValue(qstDateAttribute))
              {
                max_row = QuestCurRowIdx; // actually here is the last record
              }
            }

            if (paramQuestObsMode == true) // Quest Obs Mode
            {
              // Reads the questionnaire value field ("Value Field " with the trailing space) for
              // this row.
              dValue = qst_Set.getExample(QuestCurRowIdx).getValue(qst_Set.getAttributes().get(this.getParameterAsString("Value Field ")));

              dIDValue = getPeriodsDatesValue();

              dIDValue[0] = Double.NaN; // here write date
              dIDValue[1] = dValue; // here write Value

              dIDValue[2] = 0.0; // Here will be a date in the middle of the period
              dIDValue[3] = 0.0;

              dIDValue[4] = 0.0; // ControlGroup

              if (qstDateAttribute != null)
              {
                dIDValue[0] = qst_Set.getExample(QuestCurRowIdx).getValue(qstDateAttribute);
              }
              if (Double.isNaN(dIDValue[0]))
              {
                // Rows without a date use MaxDate of the transactions. If there are no
                // transactions (both bounds 0), they use local midnight of the epoch day.
                dIDValue[0] = (MinDate == 0.0) && (MaxDate == 0.0) ? DATE_1970_01_01 : MaxDate; // no date: use 1970 or the max date in examples
              }

              // Equals date minus half the history period. For example, with HistoryPeriod 13 the
              // split point lies 6.5 days before the row date; doWork uses it to count visits in
              // the first and second half.
              dIDValue[2] = (dIDValue[0] + (dIDValue[0] - HistoryPeriod*86400000.0))/2.0; // Here is a date in the middle of the period
              // The control-group flag matters only when building a model; in prognosis it stays
              // 0.
              if (qstControlGroupAttribute != null && paramModelMode == true)
              {
                if (IsNumerical(qstControlGroupAttribute))
                {
                  dIDValue[4] = qst_Set.getExample(QuestCurRowIdx).getValue(qstControlGroupAttribute);
                }
                else if (IsText(qstControlGroupAttribute))
                {
                  sValue = GetValueAsString(qst_Set.getExample(QuestCurRowIdx).getValue(qstControlGroupAttribute), qstControlGroupAttribute);

                  // Text values "0", "0.0", "0,0", "", "false" and "no" (case-insensitive for the
                  // words) mean not in the control group; any other text means in the group.
                  if (sValue.equals("0.0") == true || sValue.equals("0") == true || sValue.equals("0,0") == true || sValue.equals("") == true || sValue.equalsIgnoreCase("false") == true || sValue.equalsIgnoreCase("no") == true)
                  {
                    dIDValue[4] = 0.0;
                  }
                  else
                  {
                    dIDValue[4] = 1.0;
                  }
                }
              }

              // Each matching row adds one period in questionnaire mode.
              PeriodsDates.add(dIDValue);
              PeriodCount++;
            }

            QuestCurRowIdx ++;
          }
          else if (!Double.isNaN(nNextQuestID)) // next ID reached
          {
            break;
          }
          else
          {
            QuestCurRowIdx++;
          }
        }

        // Builds characteristics from every questionnaire column except the ID, always reading the
        // latest row max_row. The map is cleared at the start, and each key is added only if
        // absent.
        i_attr = qst_Set.getAttributes().allAttributes();
        while (i_attr.hasNext()) // iterates attributes of questionary for current ID
        {
          attr = i_attr.next();

          if (attr == qstIDAttribute) // skip ID
          {
            continue;
          }

          sName = attr.getName();

          // In questionnaire-observation mode the value, date and control-group columns define the
          // observation itself, so they are not characteristics.
          if (getParameterAsBoolean("Questionary Observations") == true)
          {
            if (sName.equals(getParameterAsString("Value Field ")) || sName.equals(getParameterAsString("Quest Date")) || sName.equals(getParameterAsString("Control Group Field")))
            {
              continue;
            }
          }

          // A numeric answer becomes a characteristic named after its column, holding the answer's
          // value.
          if (IsNumerical(attr) == true)
          {
            dValue1 = qst_Set.getExample(max_row).getValue(attr);  // use last row for quest value
            if (!Double.isNaN(dValue1))
            {
              sName = attr.getName();
              if (!QstPeriods.containsKey(sName))
              {
                QstPeriods.put(sName, dValue1);
              }
            }
          }
          else if (IsDate(attr) == true)
          {
            dValue1 = qst_Set.getExample(max_row).getValue(attr);  // use last row for quest value
            if (!Double.isNaN(dValue1))
            {
              sName = attr.getName();
              if (!QstPeriods.containsKey(sName))
              {
                // A date answer is stored as a number whose digits read year, month, day, hour and
                // minute, two digits each, so tree thresholds can compare it.
                dValue = Double.parseDouble(LifeStyle_Targeting.DateFormat_yyMMddHHmm.format((long)dValue1));
                QstPeriods.put(sName, dValue);
              }
            }
          }
          else if (IsText(attr))
          {
            // A non-empty text answer yields presence flags (1.0) for the column, for "'value' in
            // column", for each multi-word phrase and, if "Words" is on, for each single word.
            sValue = GetValueAsString(qst_Set.getExample(max_row).getValue(attr), attr); // use last row for quest value
            if (!sValue.equals(""))
            {
              sName = attr.getName();
              if (!QstPeriods.containsKey(sName))
              {
                QstPeriods.put(sName, 1.0);
              }

              sName = "'" + sValue + "' in " + attr.getName();
              if (!QstPeriods.containsKey(sName))
              {
                QstPeriods.put(sName, 1.0);
              }

              // Phrases are runs of two or more consecutive words that are shorter than the whole
              // value; see MySplit.
              sWords = MySplit(sValue, " .,;:*+?!_@&()[]|'\"\n\\/", false, true);
              for (String sPhrase : sWords)
              {
                sName = "Phrase '" + sPhrase + "' in " + attr.getName();
                if (!QstPeriods.containsKey(sName))
                {
                  QstPeriods.put(sName, 1.0);
                }
              }

              if (this.getParameterAsBoolean("Words") == true)
              {
                sWords = MySplit(sValue, " .,;:*+?!_@&()[]|'\"\n\\/", false, false);
                for (String sWord : sWords)
                {
                  // Empty words, and a word equal to the whole value, are skipped because the
                  // whole value is already covered above.
                  if (!sWord.equals("") && !sWord.equals(sValue))
                  {
                    sName = "Word '" + sWord + "' in " + attr.getName();
                    if (!QstPeriods.containsKey(sName))
                    {
                      QstPeriods.put(sName, 1.0);
                    }
                  }
                }
              }
            } // !sValue.equals("")
          } // IsText(attr
        } // while
      } // if qst_Set

      // Turns this customer's questionnaire rows into observations, one per period.
      if (paramQuestObsMode == true)
      {
        DataRowFactory factory = new DataRowFactory(0, '.');

        if (PeriodCount > 0)
        {
          // The arrays are replaced by larger ones with fresh maps. This is safe because
          // OutputData has already cleared all buffers of the previous customer.
          if (PeriodCount >= ArrayPeriodsCount)
          {
            ArrayPeriodsCount = PeriodCount + 10;
            ObsPeriods = new HashMap[ArrayPeriodsCount];

            Char1Periods = new HashMap[ArrayPeriodsCount];
            Char1PeriodsTemp = new HashMap[ArrayPeriodsCount];
            Char2Periods = new HashMap[ArrayPeriodsCount];

            Char3Periods = new HashMap[ArrayPeriodsCount];
            Char3PeriodsTemp = new HashMap[ArrayPeriodsCount];

            for (PeriodID = 0; PeriodID < ArrayPeriodsCount; PeriodID++)
            {
              ObsPeriods[PeriodID] = new HashMap<>(250);

              Char1Periods[PeriodID] = new HashMap<>(500);
              Char1PeriodsTemp[PeriodID] = new HashMap<>(500);
              Char2Periods[PeriodID] = new HashMap<>(250*LabelAttributes.size());

              Char3Periods[PeriodID] = new HashMap<>(Char3Size);
              Char3PeriodsTemp[PeriodID] = new HashMap<>(32);
            }
          }

          // Each period holds exactly one observation, keyed by "" because questionnaire
          // observations carry no offer labels.
          for (PeriodID = 0; PeriodID < PeriodCount; PeriodID++)
          {
            ObsID = ObsCount;

              // A period is kept only if its whole history window lies inside the transaction
              // dates, so every characteristic window is fully covered. With no transactions the
              // check is skipped.
              if (bQuestCheckHistoryPeriodRange == false ||
                  (PeriodsDates.get(PeriodID)[0] - HistoryPeriod*86400000.0 >= MinDate && PeriodsDates.get(PeriodID)[0] <= MaxDate)
                 )
              {

                dIDValue = getObsPeriodsValue();
                dIDValue[0] = ObsID;
                // Profit of the observation is the questionnaire value minus the contact cost, for
                // example 120 - 1.0 = 119.
                dIDValue[1] = (PeriodsDates.get(PeriodID)[1] - this.getParameterAsDouble("Cost"));
                // Control-group rows are flagged 3, which the engine and the prognosis walk treat
                // as control observations.
                dIDValue[2] = PeriodsDates.get(PeriodID)[4] != 0.0 ? ObservType3.doubleValue() : ObservType0.doubleValue(); // Tag from control group field

                ObsPeriods[PeriodID].put("", dIDValue);

                // Incremented before the row is written, so the period table numbers observations
                // from 1 while ObsID starts at 0.
                ObsCount++;
                // Observation Table
                row = factory.create(5);
                row.set(PeriodAttributes.get(0), ObsCount); // obsID
                // History window start, questionnaire date (history end) and questionnaire date
                // plus the target period.
                row.set(PeriodAttributes.get(1), PeriodsDates.get(PeriodID)[0] - HistoryPeriod*86400000.0); // MinDate
                row.set(PeriodAttributes.get(2), PeriodsDates.get(PeriodID)[0]); // MaxDate
                row.set(PeriodAttributes.get(3), PeriodsDates.get(PeriodID)[0] + TargetPeriod*86400000.0); // Date
                // Without an ID column, the synthetic ID nQuestID is written.
                row.set(PeriodAttributes.get(4), qstIDAttribute==null ? nQuestID : qst_Set.getExample(max_row).getValue(qstIDAttribute)); // ID

                PeriodsTable.addDataRow(row);
            }
          }
        }
      }
    }

  // ---------------------------------------------------------------------------------------------------------------------------
  private void WriteLog(Level lType, String sMsg, int iPriority)
  {
    // LOG_PRIOR_NORMAL always logs and resets the throttle, so the next low-priority message also
    // appears at once. LOG_PRIOR_LOW logs only if more than LOG_TIME_INTERVAL ms have passed since
    // the last logged message, and other priorities are dropped. For example, progress lines sent
    // every 10 ms appear about once a second.
    if (iPriority == LOG_PRIOR_NORMAL)
    {
      getLogger().log(lType, sMsg);
        lLogTime = null;
    }
    else if (iPriority == LOG_PRIOR_LOW)
    {
        if (lLogTime == null || ((System.currentTimeMillis() - lLogTime) > LOG_TIME_INTERVAL))
        {
        getLogger().log(lType, sMsg);

            lLogTime = System.currentTimeMillis();
        }
    }
  }

  private void WriteLog(Level lType, String sMsg)
  {
    // Errors get an operator-name prefix so they stand out in the shared log; all two-argument
    // calls use normal priority.
    if (lType == Level.SEVERE)
    {
      WriteLog(lType, "LifeStyle Targeting: " + sMsg, LOG_PRIOR_NORMAL);
    }
    else
    {
      WriteLog(lType, sMsg, LOG_PRIOR_NORMAL);
    }
  }
// -------------------------------------------------------------------------------------------------------------------------------

  private String GetStrValue(Example example, Attribute attr)
  {
   // Reads a nominal value as its string through the attribute's mapping. The attribute must be
   // nominal, because the stored double is used as a mapping index.
   return attr.getMapping().mapIndex((int)example.getValue(attr));
  }

// ------------------------------------------------------------------------------------------------------------------------------

  private boolean IsText(Attribute attr)
  {
    // String and all nominal kinds count as text; their stored values are indexes into the
    // attribute's mapping.
    if (attr.getValueType() == Ontology.STRING || attr.getValueType() == Ontology.NOMINAL || attr.getValueType() == Ontology.BINOMINAL || attr.getValueType() == Ontology.POLYNOMINAL)
    {
                  return true;
                }
    return false;
  }
// ------------------------------------------------------------------------------------------------------------------------------

  private boolean IsInteger(Attribute attr)
  {
    if (attr.getValueType() == Ontology.INTEGER)
    {
      return true;
    }
    return false;
  }
// ------------------------------------------------------------------------------------------------------------------------------

  private boolean IsNumerical(Attribute attr)
  {
    // INTEGER, REAL and NUMERICAL count as numeric; date types do not.
    if (attr.getValueType() == Ontology.REAL || attr.getValueType() == Ontology.INTEGER || attr.getValueType() == Ontology.NUMERICAL)
    {
      return true;
    }
    return false;
  }
// ------------------------------------------------------------------------------------------------------------------------------

  private boolean IsDateTime(Attribute attr)
  {
    if (attr.getValueType() == Ontology.DATE_TIME)
    {
      return true;
    }
    return false;
  }
// ------------------------------------------------------------------------------------------------------------------------------

  private boolean IsDate(Attribute attr)
  {
    // Both DATE_TIME and DATE count as dates, unlike IsDateTime.
    if (attr.getValueType() == Ontology.DATE_TIME || attr.getValueType() == Ontology.DATE)
    {
      return true;
    }
    return false;
  }

// ------------------------------------------------------------------------------------------------------------------------------

  private String GetLabelAttrName(String AttrName)
  {
    // Builds the name of a weighted-average offer column, such as "AverageWtd(Price)" for Price.
    return  "AverageWtd" + "(" + AttrName + ")";
  }

// ------------------------------------------------------------------------------------------------------------------------------
  private String GetNumericAttrName(String AttrName)
  {
    // Reverses GetLabelAttrName. The prefix "AverageWtd(" is 11 characters, so "AverageWtd(Price)"
    // yields "Price"; names without the marker yield "". doWork uses the round trip to tell
    // average columns in the offer table from plain label columns.
    if (AttrName.indexOf("AverageWtd", 0) == -1)
    {
      return  "";
    }
    return  AttrName.substring(11, AttrName.length() - 1);
  }

// ------------------------------------------------------------------------------------------------------------------------------
  private void AddChar1ToTable(int PeriodID, double ObsID, MemoryExampleTable table, DataRow row, boolean bOnlyLastPeriod) throws OperatorException
  {
    // Copies the weighted-average offer values of one observation into the matching columns of
    // row. It does nothing when the observation has no Char1 map or, with bOnlyLastPeriod, when
    // the period is not the last one.
    if (Char1Periods[PeriodID].get(ObsID) == null) return;

    if (bOnlyLastPeriod && PeriodID != (PeriodCount - 1))
    {
      return;
    }

    // Only keys matching a numeric offer field's average name are copied; other Char1 entries have
    // no column in these tables.
    for (Attribute n_attr : LabelNumericAttribute)
    {
      for (Object Char1Key : ((HashMap<String,Double>)Char1Periods[PeriodID].get(ObsID)).keySet())
      {
        if (((String)Char1Key).equals(GetLabelAttrName(n_attr.getName())))
        {
          row.set(table.findAttribute((String)Char1Key), ((HashMap<String, Double>)Char1Periods[PeriodID].get(ObsID)).get(((String)Char1Key)));
        }
      }
         }
    }

// ------------------------------------------------------------------------------------------------------------------------------

  private String GetValueAsString(double dValue, Attribute attr)
  {
    // Formats a stored value by attribute type: NaN becomes "", INTEGER is truncated to an int,
    // real kinds use Double.toString, and text kinds are looked up in the mapping. Any other type,
    // such as dates, yields "".
    if (Double.isNaN(dValue)) // missing value
    {
      return "";
    }
    else if (attr.getValueType() == Ontology.INTEGER)
    {
      return Integer.toString((int)dValue);
    }
    else if (attr.getValueType() == Ontology.REAL)
    {
      return Double.toString(dValue);
    }
    else if (attr.getValueType() == Ontology.NUMERICAL || attr.getValueType() == Ontology.REAL)
    {
      return Double.toString(dValue);
    }
    else if (attr.getValueType() == Ontology.STRING || attr.getValueType() == Ontology.NOMINAL || attr.getValueType() == Ontology.BINOMINAL || attr.getValueType() == Ontology.POLYNOMINAL)
    {
      return attr.getMapping().mapIndex((int)dValue);
    }
    return "";
  }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private double SetValueAsString(String sValue, Attribute attr)
  {
    // Inverse of GetValueAsString for building rows: numbers are parsed from the text and nominal
    // text is mapped to its index. For BINOMINAL an empty string is passed to the mapping as null;
    // types not listed yield 0.0.
    if (attr.getValueType() == Ontology.INTEGER)
    {
      return Integer.valueOf(sValue);
    }
    else if (attr.getValueType() == Ontology.NUMERICAL || attr.getValueType() == Ontology.REAL)
    {
      return Double.valueOf(sValue);
    }
    else if (attr.getValueType() == Ontology.STRING || attr.getValueType() == Ontology.NOMINAL || attr.getValueType() == Ontology.POLYNOMINAL)
    {
      return attr.getMapping().mapString(sValue);
    }
    else if (attr.getValueType() == Ontology.BINOMINAL)
    {
      return attr.getMapping().mapString(sValue.equals("") ? null : sValue);
    }
    return 0.0;
  }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private Process ExtractAndRunProcess(String sExeFile, String sPath, String sCurDir, boolean bRewrite) throws Exception
  {
    // Extracts the file and starts it as a process.
    return ExtractAndRunProcess(sExeFile, sPath, sCurDir, bRewrite, true);
  }

  /**
   * Deletes the engine's parameter, hash and profit files from the project folder after a stopped
   * run. A missing folder is ignored.
   */
  private void DeleteTempFiles(String sWorkDir)
  {
    WriteLog(Level.INFO, "Delete temp files... ");
    File currentPath  = new File(sWorkDir);
    File[] fList = currentPath.listFiles(new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        // Matches Param.dat, Param followed by digits and ".dat", Param.dat.hash and Profit.txt.
        if (name.matches("Param[\\d]*.dat") || name.matches("Param.dat.hash") || name.matches("Profit.txt"))
        {
          return true;
        }
        return false;
      }
    });
    if (fList == null) return; // directory does not exist
    for (File fDelFiles : fList) // delete all temp files
    {
      fDelFiles.delete();
    }
  }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private Process ExtractAndRunProcess(String sExeFile, String sPath, String sCurDir, boolean bRewrite, boolean bRun) throws Exception
  {
    // Makes sure sExeFile exists in sPath, copying it out of the jar that holds this class when
    // needed, and, if bRun is set, starts it with sCurDir as working directory. It returns the
    // started process, or null when bRun is false.
    String sProgrammDir = sPath;
    File RMFolder = new File(sProgrammDir);
    RMFolder.mkdirs();

    final File fNewExe = new File (sProgrammDir + File.separator + sExeFile);

    // Without bRewrite, an existing file is used as is. With bRewrite, the copy below still
    // happens only when size or timestamp differ from the jar entry.
    if (bRewrite || !fNewExe.exists())
    {
      try
      {
        // Locates the jar through this class's code source, so the file must be an entry at the
        // jar's root.
        URI uJarFile = LifeStyle_Targeting.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        try (JarFile jarFile = new JarFile(new File(uJarFile.getPath())))
        {
          ZipEntry lss = jarFile.getEntry(sExeFile);
          if (!fNewExe.exists() || fNewExe.length() != lss.getSize() || fNewExe.lastModified() != lss.getTime())
          {
            WriteLog(Level.INFO, "Extract " + sExeFile + " ... ");

            byte[] bBuffer = new byte[BUFFER_SIZE];
            try (BufferedInputStream bis = new BufferedInputStream(jarFile.getInputStream(lss));
                 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fNewExe)))
            {
              int nRead = 0;
              while((nRead = (bis.read(bBuffer))) > 0)
              {
                bos.write(bBuffer, 0, nRead);
                bos.flush();
              }
            }

            // Stamping the file with the entry's time lets the next run see an unchanged copy and
            // skip extraction.
            fNewExe.setLastModified(lss.getTime());
          }
        }
      }
      catch(Exception e)
      {
        WriteLog(Level.SEVERE, e.getMessage() + " Jar-file \"" + "rmx_lsm.jar" + "\" is not found or \"" + sExeFile + "\" is not extracted.");
        throw(e);
      }
    }

    Process proc = null;
    if (bRun)
    {
      WriteLog(Level.INFO, "Shell " + sProgrammDir + File.separator + sExeFile + " ... ");

      // Started without arguments; its settings are sent later through its stdin by doWork.
      ProcessBuilder probuilder = new ProcessBuilder(sProgrammDir + File.separator + sExeFile);

      probuilder.directory(new File(sCurDir));
      proc = probuilder.start();
    }

    return proc;
  }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private ByteBuffer NeedData(BufferedInputStream Pipe, ByteBuffer Buffer, MutableInt nLoadedSize, int nNeedSize) throws IOException
  {
    // Makes sure nNeedSize unread bytes are available at Buffer.position() and returns Buffer
    // positioned at them, so the caller can chain getInt(), getDouble() and so on. nLoadedSize
    // marks the end of valid bytes and is updated in place. The read position itself moves only
    // when the caller reads.
    if (Buffer.position() + nNeedSize > nLoadedSize.toInteger())
    {
      // When the needed bytes would not fit before the end of the array, the unread rest is moved
      // to the front first. For example, at position 4194300 a request for 8 bytes triggers the
      // move, after which the rest sits at index 0.
      if (Buffer.position() + nNeedSize > BUFFER_SIZE - 1) // move the unread rest to the buffer start
      {
        nLoadedSize.setValue(nLoadedSize.intValue() - Buffer.position());
        System.arraycopy(Buffer.array(), Buffer.position(), Buffer.array(), 0, nLoadedSize.intValue());
        Buffer.position(0);
      }

      // Reads into the free tail until nNeedSize bytes are present.
      while (Buffer.position() + nNeedSize > nLoadedSize.intValue())
      {
        // Blocks on the pipe until enough bytes have arrived, reading as much as fits in the free
        // tail each time.
        int nRead = Pipe.read(Buffer.array(), nLoadedSize.intValue(), BUFFER_SIZE - nLoadedSize.intValue());
        if (nRead < 0) throw new IOException("Unexpected end of stream.");
        nLoadedSize.setValue(nLoadedSize.intValue() + nRead);
      }
    }
    return Buffer;
  }
	

	
	/**
	 * Reads len bytes from the buffer's position, advancing it, and decodes them with the platform
	 * default charset.
	 */
	private String GetStrFromBytebuffer(ByteBuffer Buffer, int len)
	{
		byte[] b = new byte[len]; 
		for (int iStr = 0; iStr < len; iStr++)
		{
			b[iStr] = Buffer.get();;
		}
		
		return new String(b);
	}
	
	/**
	 * Copies the engine's stderr into the log as SEVERE messages until doWork sets isErrorData to
	 * null.
	 */
	class ListenErrorThread implements Runnable
	{	
		public void run()
		{
			try
			{
				ByteBuffer bErrorBuffer = ByteBuffer.allocate(BUFFER_SIZE);
				bErrorBuffer.order(ByteOrder.LITTLE_ENDIAN);
				int nRead;
	
				// Polls every 100 ms and reads only what is available, so the thread never blocks
				// on the pipe and notices the null promptly.
				while (isErrorData != null)
				{
					Thread.sleep(100);
					if ((isErrorData != null) && (isErrorData.available() > 0)) 
					{
			            // Each read starts at index 0 of the array, so rewinding makes the message
			            // the first nRead bytes.
			            if((nRead = isErrorData.read(bErrorBuffer.array(),0,isErrorData.available()))>0)
			            {
			            	// new data was written at the start of the array
			            	bErrorBuffer.rewind();
	            			WriteLog(Level.SEVERE, "LifeStyleSegmentation.exe: " + GetStrFromBytebuffer(bErrorBuffer, nRead));
			            }
					}
				}
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Decodes the engine's stdout stream into three tables that doWork supplies before start:
	 * segments, best parameters, and their combination. The stream is a sequence of blocks, each
	 * starting with one type byte, in little-endian order.
	 */
	class ListenOutThread implements Runnable
	{
		public MemoryExampleTable SegmentData;
		public MemoryExampleTable BestParamData;
		public MemoryExampleTable SegmentsAndBestParams;
		public String sOutputDir;
		/**
		 * Set when the engine sends "#MESSAGE=1". doWork's transaction loop then stops feeding new
		 * transactions in model mode.
		 */
		public Boolean bEndObs;
		public String sEndObsMsg;
		
		private DataRowFactory factory = new DataRowFactory(0,'.'); 
		
		/**
		 * Commits a finished segment: its row, its best-parameter rows, and one combined Seg_/BP_
		 * row per best parameter. A segment without best parameters gets one combined row whose
		 * BP_ columns are NaN. A null seg_row, before the first 'S' block, commits nothing.
		 */
		private void InsertRows(DataRow seg_row, List<DataRow> bp_rows) throws OperatorException
		{
			DataRow sbp_row;
			Attribute sbp_attr, attr;
			
			if (seg_row != null)
			{
				//Insert row in SegmentData
				SegmentData.addDataRow(seg_row);
					
				//Insert rows in BestParamData and in SegmentsAndBestParams
				if (bp_rows.size() > 0)
				{		
					for (DataRow bp_row : bp_rows)
					{
						BestParamData.addDataRow(bp_row);
	
						sbp_row = factory.create(SegmentsAndBestParams.getAttributes().length);
						for (Attribute attribute : SegmentData.getAttributes())
						{
							attr = attribute;
							// Combined columns are found by prefixed name, so every segment
							// attribute must have a matching "Seg_" copy.
							sbp_attr = SegmentsAndBestParams.findAttribute("Seg_" + attr.getName());
							double dValue = 0;
							dValue = seg_row.get(attr);
							// Nominal values go through their string, so the stored index is valid
							// in the combined column's mapping.
							if (IsText(sbp_attr))
							{
								dValue = sbp_attr.getMapping().mapString(
											attr.getMapping().mapIndex((int)seg_row.get(attr)));
							}
							
							sbp_row.set(sbp_attr, dValue);
						}
						for (Attribute attribute : BestParamData.getAttributes())
						{
							attr = attribute;
							sbp_attr = SegmentsAndBestParams.findAttribute("BP_" + attr.getName());
							double dValue = 0;
							dValue = bp_row.get(attr);
							if (IsText(sbp_attr))
							{
								dValue = sbp_attr.getMapping().mapString(
											attr.getMapping().mapIndex((int)bp_row.get(attr)));
							}
							
							sbp_row.set(sbp_attr, dValue);
						}
						
						SegmentsAndBestParams.addDataRow(sbp_row);
					}				
				}
				else
				{
					// A segment with no best parameters still appears once in the combined table,
					// so the model covers every segment.
					sbp_row = factory.create(SegmentsAndBestParams.getAttributes().length);
					for (Attribute attribute : SegmentData.getAttributes())
					{
						attr = attribute;
						sbp_attr = SegmentsAndBestParams.findAttribute("Seg_" + attr.getName());
						double dValue = 0;
						dValue = seg_row.get(attr);
						if (IsText(sbp_attr))
						{
							dValue = sbp_attr.getMapping().mapString(
										attr.getMapping().mapIndex((int)seg_row.get(attr)));
						}
						sbp_row.set(sbp_attr, dValue);
					}
					for (Attribute attribute : BestParamData.getAttributes())
					{
						attr = attribute;
						sbp_attr = SegmentsAndBestParams.findAttribute("BP_" + attr.getName());
						sbp_row.set(sbp_attr, Double.NaN);
					}
					SegmentsAndBestParams.addDataRow(sbp_row);
				}
				
				// Emptied here so the next segment starts with no best parameters.
				bp_rows.clear();
			}
		}
		
		/**
		 * Empties all three tables for a new engine iteration. doWork only uses the tables once
		 * the thread has ended, so only data after the last 'I' block survives.
		 */
		private void ClearRows(DataRow seg_row, List<DataRow> bp_rows)
		{
			SegmentData.clear();
			seg_row = null;
			BestParamData.clear();
			bp_rows.clear();
			SegmentsAndBestParams.clear();
		}
		
		/**
		 * Reads blocks until type byte 26 or until isInData is null. Within a segment the order
		 * must be 'S' then its 'B' blocks, because 'B' rows take the segment ID from the last 'S'
		 * block and the next 'S' commits the previous segment. Any exception is only logged,
		 * ending the thread and leaving the tables as they are.
		 */
		public void run()
		{
			try
			{
				ByteBuffer Buffer = ByteBuffer.allocate(BUFFER_SIZE);
				Buffer.order(ByteOrder.LITTLE_ENDIAN);
	
				char cBlockType = 0;
				// nSize counts the bytes loaded into Buffer; NeedData updates it in place.
				MutableInt nSize = new MutableInt(0); //потом будет меняться в процессе загрузки считанного размера из буфера в другой код NeedData, нужна объектная переменная
				
				int nStrSize = 0;
	
				String LogStr = "";
				long lValue = 0;
				int nValue = 0;
				double dValue = 0;
				float fValue = 0;
				byte bValue = 0;
				String sValue = "";
	
				int SegmentStrID = -1;
				if (isInData != null)
				{
					DataRow seg_row = null;
					DataRow bp_row;
					List<DataRow> bp_rows = new ArrayList<DataRow>();
					
					while ((cBlockType != 26) && (isInData != null))
					{
						// Waits briefly when nothing has arrived, then NeedData blocks until the
						// next type byte is there.
						if (isInData.available() == 0) Thread.sleep(100);
						
						cBlockType = (char)NeedData(isInData, Buffer, nSize, 1).get();
						
						switch (cBlockType) //87,66,73,83 W B I S
						{
							// Progress or log block: int percent, int length, text. "#MESSAGE=1"
							// is a flag, not text to show; other messages are logged with the
							// percent appended, at normal priority only at 100% and otherwise
							// throttled.
							case 87: //"W" //Result and Log
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								nStrSize = NeedData(isInData, Buffer, nSize, 4).getInt();
								LogStr = GetStrFromBytebuffer(
											NeedData(isInData, Buffer, nSize, nStrSize), nStrSize);
								if (!bEndObs && LogStr.equals("#MESSAGE=1"))
								{
									bEndObs = true;
									sEndObsMsg = "100000 observations reached, ignoring others in restricted version.";
									WriteLog(Level.WARNING, sEndObsMsg);
								}
								else if (!LogStr.equals("#MESSAGE=1"))
								{
									LogStr  += (LogStr.equals("") ? "" : ", ") + Integer.toString(nValue) + "%";
									WriteLog(
										Level.INFO, 
										"LifeStyleSegmentation.exe: " + LogStr,
										nValue==100 ? LOG_PRIOR_NORMAL : LOG_PRIOR_LOW);
								}
								break;
								
							// Segment block. Layout: int (skipped), int length + segment ID text,
							// int (skipped), double Profit, int ObservationCnt, double
							// QuadroProfit, double StdAvrQuadroProfit, six int flag counts and six
							// double flag profits, then two bytes that are skipped.
							case 83: //"S" //Segments details: Segment data
								// The previous segment and its best parameters are complete once a
								// new 'S' block starts.
								InsertRows(seg_row, bp_rows);
								
								seg_row = factory.create(SegmentData.getAttributes().length);
								
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								
								nStrSize = NeedData(isInData, Buffer, nSize, 4).getInt();
								
								sValue = GetStrFromBytebuffer(
											NeedData(isInData, Buffer, nSize, nStrSize), nStrSize);
								// Kept for the following 'B' blocks, which record this same index
								// as their segment.
								SegmentStrID = SegmentData.getAttribute(0).getMapping().mapString(sValue);
								seg_row.set(SegmentData.getAttribute(0), SegmentStrID);
	
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
			
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
			
								seg_row.set(SegmentData.getAttribute(1), dValue);
								
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								seg_row.set(SegmentData.getAttribute(4), nValue);
								
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								seg_row.set(SegmentData.getAttribute(2), dValue);
			
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								seg_row.set(SegmentData.getAttribute(3), dValue);
			
								// The wire sends flag -1 before flag -2, while the columns are
								// ordered -2, -1, so indexes 6 and 5 (and 12 and 11 below) are
								// crossed on purpose to land each value in its column.
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								seg_row.set(SegmentData.getAttribute(6), nValue);
				
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								seg_row.set(SegmentData.getAttribute(5), nValue);
								
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								seg_row.set(SegmentData.getAttribute(7), nValue);
								
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								seg_row.set(SegmentData.getAttribute(8), nValue);
								
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								seg_row.set(SegmentData.getAttribute(9), nValue);
								
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								seg_row.set(SegmentData.getAttribute(10), nValue);
			
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								seg_row.set(SegmentData.getAttribute(12), dValue);
								
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								seg_row.set(SegmentData.getAttribute(11), dValue);
									
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								seg_row.set(SegmentData.getAttribute(13), dValue);
			
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								seg_row.set(SegmentData.getAttribute(14), dValue);
								
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								seg_row.set(SegmentData.getAttribute(15), dValue);
								
								
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								seg_row.set(SegmentData.getAttribute(16), dValue);
			
								bValue = NeedData(isInData, Buffer, nSize, 1).get();
			
								bValue = NeedData(isInData, Buffer, nSize, 1).get();
								
								break;
								
							// Iteration block: int, byte and int are skipped, then a long count of
							// unique parameter values. It marks a new engine iteration, so all
							// rows collected so far are thrown away.
							case 73: //"I" //Unique Parameter-Values Number
								nStrSize = NeedData(isInData, Buffer, nSize, 4).getInt();
			
								bValue = NeedData(isInData, Buffer, nSize, 1).get();
								
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								
								lValue = NeedData(isInData, Buffer, nSize, 8).getLong();
								uniqueParameterValuesNumber = lValue;
								LogStr = "Unique parameter-values number: " 
											+ Long.toString(uniqueParameterValuesNumber) + ".";
								WriteLog(Level.INFO, LogStr);
								
								
								WriteLog(Level.INFO, "Clear SampleSet for next iteration...");
	
								ClearRows(seg_row, bp_rows);
								seg_row = null;						
								
								break;
								
							// Best-parameter block belonging to the last segment: name text, float
							// threshold Value, byte Side, three skipped bytes, doubles AddProfit
							// and PDP, int ObservationCount, doubles Profit, Student and
							// BinmlCffcnt, long CntAttempt, and, only with "Least Squares" on, a
							// function text.
							case 66: //"B" //Best Parameters
								bp_row = factory.create(BestParamData.getAttributes().length);
								
								// The segment index comes from the preceding 'S' block; both
								// tables share the ID attribute object, so the index means the
								// same segment.
								bp_row.set(BestParamData.getAttribute(0), SegmentStrID);
								
								nStrSize = NeedData(isInData, Buffer, nSize, 4).getInt();
								
								sValue = GetStrFromBytebuffer(
											NeedData(isInData, Buffer, nSize, nStrSize), nStrSize);
								LogStr = sValue;
								bp_row.set(
										BestParamData.getAttribute(1), 
										BestParamData.getAttribute(1).getMapping().mapString(sValue));
			
								fValue = NeedData(isInData, Buffer, nSize, 4).getFloat();
								bp_row.set(BestParamData.getAttribute(2), fValue);
								
								bValue = NeedData(isInData, Buffer, nSize, 1).get();
								bp_row.set(BestParamData.getAttribute(3), bValue);
								
								nValue = NeedData(isInData, Buffer, nSize, 1).get();
								nValue = NeedData(isInData, Buffer, nSize, 1).get();
								nValue = NeedData(isInData, Buffer, nSize, 1).get();
			
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								bp_row.set(BestParamData.getAttribute(4), dValue);
								
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								bp_row.set(BestParamData.getAttribute(5), dValue);
			
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								bp_row.set(BestParamData.getAttribute(6), nValue);
								
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								bp_row.set(BestParamData.getAttribute(7), dValue);
								
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								bp_row.set(BestParamData.getAttribute(8), dValue);
								
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								bp_row.set(BestParamData.getAttribute(9), dValue);
								
								lValue = NeedData(isInData, Buffer, nSize, 8).getLong();
								bp_row.set(BestParamData.getAttribute(10), lValue);
			
								// The function string is part of the block only when "Least
								// Squares" is on; otherwise the column gets the empty string so
								// the stream stays aligned.
								if (!getParameterAsBoolean("Least Squares"))
								{
									bp_row.set(
										BestParamData.getAttribute(11), 
										BestParamData.getAttribute(11).getMapping().mapString(""));
								}
								else 
								{
									nStrSize = NeedData(isInData, Buffer, nSize, 4).getInt();
				
									sValue = GetStrFromBytebuffer(
												NeedData(isInData, Buffer, nSize, nStrSize), nStrSize);
									
									bp_row.set(
											BestParamData.getAttribute(11), 
											BestParamData.getAttribute(11).getMapping().mapString(sValue));
									
									LogStr += " " + sValue;
								}
			
								bp_rows.add(bp_row);
									
								break;
								
							// Type 26 ends the stream; the while condition then stops the loop.
							case 26:
								break;
								
							// An unknown type byte means the stream is out of step, so reading
							// cannot go on.
							default:
								throw new Exception("Incorrect signature block.");
						}
					}
					
					// Commits the last segment, which has no following 'S' block.
					InsertRows(seg_row, bp_rows);
				}
			}
			catch (Exception e)
			{
				WriteLog(Level.SEVERE, "Input thread error. " + e.getMessage()); 
				WriteLog(Level.SEVERE, e.toString());
			}
		}
	}
	
	//	Функция возвращает истину, если добавление возможно
	private Boolean getCompareStr(String sWord,String Filter) {
		// Returns true if the filter is unset or if sWord contains, ignoring case, any line of the
		// filter. An empty filter, null, or exactly a backslash followed by n, means no filter.
		// For example, the filter lines "milk" and "bread" accept "Whole Milk".
		Boolean bCompare = (Filter == null || Filter.equals("") || Filter.equals("\\n"));
		if (!bCompare)
		for (String sFilterWord:Filter.split("\\n"))
			if (sWord.toUpperCase().indexOf(sFilterWord.toUpperCase()) >= 0) {
				bCompare = true;
				break;
			}
		return bCompare;	
	}	
	
	//	Поиск первого найденного индекс разделителя начиная с указанной позиции
	private int SplitIndex(String sWords,int iIndex,int iEndIndex,String sSeparators,boolean bAllSeparators) {
		// Returns the first position after iIndex (strictly greater) at which any separator char
		// occurs, or iEndIndex if there is none. All callers pass false for bAllSeparators.
		int next_index = iEndIndex;
		for (int i = 0;i < sSeparators.length();i++) {
			int iCharIndex = sWords.indexOf(sSeparators.charAt(i),iIndex);
			if (iCharIndex > iIndex
					&& ((!bAllSeparators && iCharIndex < next_index) || (bAllSeparators && iCharIndex <= next_index + 1)))
				next_index = iCharIndex;
		}
		return next_index;
	}
	
	//	Разделение исходной последовательности на части с удалением дубликатов
	private List<String> SplitString(String sWords,String sSeparators,boolean bDelDublicate) {
		// Splits at every separator character. Adjacent separators and a trailing separator yield
		// empty strings, and "" yields [""]. For example, "a  b" gives "a", "", "b". With
		// bDelDublicate a word already in the list is not added again.
		List<String> lsWords = new ArrayList<String>();
		String sWord;
		int start_index = 0;
		int next_index = 0;
		while (start_index <= sWords.length()) {
			// найдём ближайший разделитель слов
			next_index = sWords.length();
			for (int i = 0;i < sSeparators.length();i++)
				if (sWords.indexOf(sSeparators.charAt(i),start_index) >= 0
						&& sWords.indexOf(sSeparators.charAt(i),start_index) < next_index)
					next_index = sWords.indexOf(sSeparators.charAt(i),start_index);
			// выделим слово как часть исходной строки начиная с  start_index
			sWord = sWords.substring(start_index,next_index);
			// если нужно убрать дубликаты, проверяем полученное слово на наличие такового в списке
			if (bDelDublicate) {
				// bDelDublicate is reused as a scratch flag and reset to true before the next
				// word, so the caller's choice stays in force.
				bDelDublicate = false;
				for (String sLine:lsWords)
					if (sLine.equals(sWord)) {
						bDelDublicate = true;
						break;
					}
				if (!bDelDublicate) {
					lsWords.add(sWord);
					bDelDublicate = true;
				}
			}
			else lsWords.add(sWord);
			// объявим начало нового слова
			start_index = next_index + 1;
		}
		return lsWords;		
	}
	
	//	Обёртка для более удобных вызовов функции разделения
	private List<String> MySplit(String sWords,String sSeparators) {
		return SplitString(sWords, sSeparators, false);
	}
	
	//	Обёртка для более удобных вызовов функции разделения
	private List<String> MySplit(String sWords,String sSeparators,boolean bAddFullName, boolean getPhrases) {
		return MySplit(sWords, sSeparators, bAddFullName, getPhrases ,false);
	}
	
	//	функция разделения строки на слова с убиранием дубликатов и добавлением полной исходник
	private List<String> MySplit(String sWords, String sSeparators, boolean bAddFullName, boolean getPhrases, boolean bDelDublicate) {
		// Returns either consecutive-word phrases (getPhrases) or single words. In word mode,
		// bAddFullName appends the whole input unless it is already one of the words, so "red car"
		// gives "red", "car", "red car" while "milk" gives only "milk".
		int Index = -1;
		List<String> ls = null;
		
		//	если нужно получить все фразы из подряд идущих слов
		if (getPhrases) {
			// Collects separator positions one by one. Each new position closes a phrase starting
			// after every earlier separator except the latest one, and phrases covering the whole
			// string are left out. For example, "red big car" yields "red big" and "big car" but
			// neither single words nor the full text.
			ls = new ArrayList<String>();
			List<Integer> Indexes = new ArrayList<Integer>();
			Indexes.add(-1);
			while (Index < sWords.length()) {
				Indexes.add(SplitIndex(sWords, Index + 1, sWords.length(), sSeparators,false));
				if (Indexes.size() > 2)	{
					for (int i = 0; i < Indexes.size()-2; i++) {
						if (i != 0 || Indexes.get(Indexes.size()-1) != sWords.length())
							ls.add(sWords.substring(Indexes.get(i) + 1, Indexes.get(Indexes.size()-1)));	
					}
				}
				
				Index = SplitIndex(sWords, Index + 1, sWords.length(), sSeparators,false);
			}
		
		} else {
			ls = SplitString(sWords, sSeparators, bDelDublicate);
			
			if (bAddFullName) {
				boolean bDublicate = false;
				
				for (String sLine:ls) {
					if (bDublicate = sLine.equals(sWords))
						break;						
				}
				
				if (!bDublicate)
					ls.add(sWords);
				
			}
		}			
		
		return ls;
	}
	
	//	Возвращает имя периода времени
	private String getPeriodName(Double date, String PeriodType) {
		// Names the part of the period that a date falls into, using the default calendar: hours
		// 0-5 " On Night", 6-11 " On Morning", 12-17 " On Day", 18-23 " On Evening". Week days and
		// months use their long names in Locale.ROOT, and the year uses its number. An unknown
		// type gives "". The leading space lets callers append the result to a characteristic
		// name.
		String sPeriodName = "";
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(date.longValue()));
		if (PeriodType.equals("Time Of Day")) {
			if (calendar.get(Calendar.HOUR_OF_DAY) >= 0 && calendar.get(Calendar.HOUR_OF_DAY) < 6) {
				sPeriodName = " On Night";
			} else if (calendar.get(Calendar.HOUR_OF_DAY) >= 6 && calendar.get(Calendar.HOUR_OF_DAY) < 12) {
				sPeriodName = " On Morning";
			} else if (calendar.get(Calendar.HOUR_OF_DAY) >= 12 && calendar.get(Calendar.HOUR_OF_DAY) < 18) {
				sPeriodName = " On Day";
			} else if (calendar.get(Calendar.HOUR_OF_DAY) >= 18 && calendar.get(Calendar.HOUR_OF_DAY) < 24) {
				sPeriodName = " On Evening";
			} 
		} else if (PeriodType.equals("Week Day")) {
			sPeriodName = new StringBuilder(" On ").append(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ROOT)).toString();
		} else if (PeriodType.equals("Month")) {
			sPeriodName = new StringBuilder(" On ").append(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ROOT)).toString();
		} else if (PeriodType.equals("Year")) {
			sPeriodName = new StringBuilder(" On ").append(Integer.toString(calendar.get(Calendar.YEAR))).toString();
		}
		
		return sPeriodName;
		
		
	}
	
	//	Преобразование данных внутреннего файла во входной буфере /путь/ и возврат выборки данных 
	private MemoryExampleTable GetExampleFromInputStream(BufferedInputStream FileData,
			List<Attribute> ProfitAttributes,String sFieldSep,String sLineSep,String sNotOut,MemoryExampleTable ProfitTable) throws Exception {
		// Parses the engine's profit text into ProfitTable: fields end at any sFieldSep char, rows
		// at any sLineSep char, and sNotOut chars are dropped. Columns are matched to
		// ProfitAttributes by position. The first line is a header and is skipped. A field that
		// fails to parse becomes NaN rather than failing the read.
		try {
			DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');
			boolean bIsProfitPortConnected = pft.isConnected();
			boolean bBreakRead = false;
	
			byte[] Buffer = new byte[BUFFER_SIZE];
			int nRead = 0,nLine = 0,nField = 0;
			byte[] bSymbBuf;
			String StrBuff = "";
			// Every column starts as NaN, so columns missing in a short line stay missing.
			DataRow row = factory.create(ProfitAttributes.size());
		
			for (int f = 0;f < ProfitAttributes.size();f++)
				row.set(ProfitAttributes.get(f), Double.NaN);	
			
			while (!bBreakRead && (nRead = FileData.read(Buffer)) > 0) {
				//	Циклический разбор буфера на данные и сохраняем данные в выборку
				for (int i = 0;i < nRead;i++) {
					//	Если разделитель
					if (sFieldSep.indexOf(Buffer[i]) >= 0 || sLineSep.indexOf(Buffer[i]) >= 0) {
						if (nLine > 0) {
							try {
								int Index;
								if (IsInteger(ProfitAttributes.get(nField))) {
									row.set(ProfitAttributes.get(nField),Integer.parseInt(StrBuff));
								} else if (IsNumerical(ProfitAttributes.get(nField))) {		
									row.set(ProfitAttributes.get(nField),Double.parseDouble(StrBuff));
								} else if (IsDateTime(ProfitAttributes.get(nField))) {	
									// Date-time fields must look like "yyyy.MM.dd HH:mm" and dates
									// like "yyyy.MM.dd"; both are parsed in the default time zone.
									SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm");
									row.set(ProfitAttributes.get(nField),sdf.parse(StrBuff).getTime());
								} else if (IsDate(ProfitAttributes.get(nField))) {	
									SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy.MM.dd");
									row.set(ProfitAttributes.get(nField),sdf.parse(StrBuff).getTime());
								} else {
									Index = ProfitAttributes.get(nField).getMapping().mapString(StrBuff);
									row.set(ProfitAttributes.get(nField),Index);									
								}
							} catch(Exception e) {
								row.set(ProfitAttributes.get(nField), Double.NaN);
							}	
						}
						if (sLineSep.indexOf(Buffer[i]) >= 0) {
							if (nLine > 0) ProfitTable.addDataRow(row);
							// When pft is not connected, nobody needs all rows, so reading stops
							// after paramObsPartSize rows.
							if (!bIsProfitPortConnected && paramObsPartSize > 0 && ProfitTable.size() >= paramObsPartSize) {
								bBreakRead = true;
								break;
							}
							row = factory.create(ProfitAttributes.size());
							for (int f = 0;f < ProfitAttributes.size();f++) row.set(ProfitAttributes.get(f), Double.NaN);
							nLine++;
							nField = 0;
						} else
							nField++;
						StrBuff = "";
					} else {
						// Each byte is turned into a one-character string and appended to the
						// current field.
						if (sNotOut.indexOf(Buffer[i]) == -1) {
							bSymbBuf = ByteBuffer.allocate(1).put(Buffer[i]).array();
							StrBuff += new String(bSymbBuf);
						}
					}					
				}
			}
			//	Закрываем файл
			FileData.close();
		} catch (Exception e) {
			throw new Exception("Error in read input stream. ("+e.getMessage()+")");
		}	
		
		return ProfitTable;
	}
	
	//	Сброс буфера в поток, если он заполнен больше чем наполовину или сброс не автоматический
	private void WriteBuffer(ByteBuffer buff,BufferedOutputStream osOutData,boolean bAuto) throws IOException {
		// Writes the buffered bytes to the stream and empties the buffer when more than half the
		// buffer is used, or always when bAuto is false. Without a stream the bytes are simply
		// discarded, so the buffer never overflows. For the 16 MiB output buffer the threshold is
		// 8 MiB.
		try {
			if (buff.position() > buff.limit() - buff.limit()/2 || !bAuto) {
				if (osOutData != null) {
					osOutData.write(buff.array(), 0, buff.position());
					osOutData.flush();
					buff.position(0);
				}
				buff.clear();
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	//	Автоматический сброс буфера с последующим сбросом потока
	private void WriteBuffer(ByteBuffer buff,BufferedOutputStream osOutData) throws IOException {
		// Also flushes the stream on every call, so the engine receives data promptly even when
		// the buffer stays under half full.
		WriteBuffer(buff,osOutData,true);
		try {
			if (osOutData != null) osOutData.flush();
		} catch (Exception e) {e.printStackTrace();}						
	} 
	
	//	Является ли линейной формула
	public static boolean IsLinearFormula(String AText) {
		// A function counts as linear when its text contains "*X+".
		if (AText.length() > 0 && AText.indexOf("*X+") != -1)
			return true;
		else
			return false;
	}

	//	Разбор линейной формулы
	private boolean ParseLinearFormula(String AFormula,Double[] dCoeff) {
		// Reads A and B from "<prefix> A*X+B". A is the text after the first space (or from the
		// start if there is none) up to the char before "X", and B is everything after "X+". For
		// example, "2.5*X+3" gives A = 2.5 and B = 3, and "Y= 2.5*X+3" gives the same.
		int vPos = AFormula.indexOf("X");
				
		// вообще-то должна быть, но на всякий случай...
		if (vPos == -1) {
			dCoeff[0] = 0.0;
			dCoeff[1] = 0.0;
			return false;
		}

		int vPosSepa = AFormula.indexOf(" ");
		
		// если пробел не нашли - вероятно, там просто ничего нет
		// значит, начало строки тоже принимается за пробел, ставим 0 
		if (vPosSepa == -1) 
			vPosSepa = 0;
		else
			vPosSepa++;
		
		dCoeff[0] = Double.parseDouble(AFormula.substring(vPosSepa, vPos-1));
		
		// предполагается, что "+" сразу после "X"
		// формула имеет вид <A> *X+ <B> 
		// индекс B - на 2 больше, чем индекс X
		
		dCoeff[1] = Double.parseDouble(AFormula.substring(vPos+2));
		
		return true;
	}

	//	Разбор пороговой формулы
	public static boolean ParseThresholdFormula(String AFormula, Double[] dCoeff) {

		// предполагается, что пробел есть всегда,
		// а если нет - то это ошибка
		
		int vPos = AFormula.indexOf(" ");

		// A threshold function is a number followed by a space; "12.5 x" yields 12.5. Without a
		// space the coefficient is 0 and false is returned.
		if (vPos == -1) {
			dCoeff[0] = 0.0;
			return false;
		}
		
		dCoeff[0] = Double.parseDouble(AFormula.substring(0, vPos));
		
		return true;
	}
	
	//	Вычисление значения линейной функции
	private Double CalculationLinearFormula(Double dValue,Double dA,Double dB) {
		
		// Evaluates A*x+B; a missing characteristic adds 0 rather than B.
		if (dValue == null)
			return 0.0;
		
		return dA*dValue+dB;
	}

    //Вывод наблюдений и характеристик по периодам в выходные таблицы и в буфер OBS
	private void OutputData(double id, double TargetPeriod, int PeriodCount, double MaxDate,
                            MemoryExampleTable CharactersTable, MemoryExampleTable ObservationsTable, MemoryExampleTable ProfitTable,
                            ExampleSet InBestParamSet, MemoryExampleTable OutLabels, ByteBuffer bOutputObs,
                            HashMap<String, Double> Qstionnaire,
                            HashMap BestParamsMap, HashMap<String,Boolean> SegmentsMap
                            ) throws Exception{
        // Writes one customer: for every period it finalizes derived characteristics, then for
        // every observation writes obs, chr and offer rows up to paramObsPartSize. In model mode
        // it also sends 'A', 'P' and 'T' blocks to the engine; otherwise it walks the model's
        // segment tree to compute a profit prognosis row. Finally it clears all per-period buffers
        // for the next customer.
        String ObsName = "";
        double ObsID;
        String QuestKey;
        Object ObsKey;
        Double dObsValue,dObsFlag,dObsDate;
        String sCharName = "";
        boolean isChar3Exists = false;//RFM
        List<String> OutChar2Keys = new ArrayList<String>();
        Date tmpDate = new Date();
        int  iOutputObsSize=0;
        try {
            DataRowFactory factory = new DataRowFactory(0, '.');

            // Period k corresponds to PeriodsDates[k]; in model mode 0 is the oldest period and
            // PeriodCount-1 the newest.
            for (int PeriodID = 0; PeriodID < PeriodCount; PeriodID++) {
                //Корректировки средних и их рассчет
                isChar3Exists = Char3Periods[PeriodID].size() != 0;
                if (isChar3Exists) {
                        // In this branch the monetary sum is divided by the visit count to give
                        // the average amount per visit, e.g. 300 / 4 = 75. Questionnaire mode has
                        // no amounts from transactions.
                        if (paramQuestObsMode == false) {//если не анкеты, тогда в Char3 кол-во деняг за все покупки за период отделить на кол-во покупок
                            sCharName = "Monetary Value (Avg amount per visit)";
                            Double dValue1 = (Double) Char3Periods[PeriodID].get(sCharName);
                            if (dValue1 != null) {
                                Char3Periods[PeriodID].put(sCharName, dValue1 / (Double) Char3Periods[PeriodID].get("Frequency (Number of visits)"));
                            }
                          }
                        sCharName = "Frequency Change (Number of visits half 2 - half 1)"; // на вход кол-во покупок в 1 половине и второй половине
                        Double dValue1 = (Double) Char3PeriodsTemp[PeriodID].get("Frequency Change (Number of visits half 1)");
                        Double dValue2 = (Double) Char3PeriodsTemp[PeriodID].get("Frequency Change (Number of visits half 2)");
                        // A missing half counts as 0, so 2 visits in the first half and 5 in the
                        // second give 3.
                        Char3Periods[PeriodID].put(sCharName, ((dValue2 != null ? dValue2.doubleValue():0) - (dValue1!=null?dValue1.doubleValue():0)));

                        if (paramQuestObsMode == false) {//если не анкеты, тогда в Char3 средний чек во второй половине минус средний чек 1 половине
                            sCharName = "Monetary Value Change (Avg amount per visit half 2 - half 1)";
                            dValue1 = (Double) Char3PeriodsTemp[PeriodID].get("Frequency Change (Number of visits half 1)");
                            // Average amount per visit in each half, with a half without visits
                            // counting as 0. For example, 100 over 2 visits and 90 over 3 visits
                            // give 30 - 50 = -20.
                            if ((dValue1 != null)&&(dValue1.doubleValue()!=0))
                                dValue1 = (Double) Char3PeriodsTemp[PeriodID].get("Monetary Value Change (Avg amount per visit half 1)") / dValue1;
                            else
                                dValue1 = 0d;
                            dValue2 = (Double) Char3PeriodsTemp[PeriodID].get("Frequency Change (Number of visits half 2)");
                            if ((dValue2 != null)&&(dValue2.doubleValue()!=0))
                                dValue2 = (Double) Char3PeriodsTemp[PeriodID].get("Monetary Value Change (Avg amount per visit half 2)") / dValue2;
                            else
                                dValue2 = 0d;
                            Char3Periods[PeriodID].put(sCharName, dValue2 - dValue1);
                        }
                    }

                //Расчет  для OBS
                Iterator<Object> it = ObsPeriods[PeriodID].keySet().iterator();
                // Observations are visited in HashMap order, which decides their ObsNumPP
                // numbering.
                while (it.hasNext()) {
                    ObsKey = it.next();
                    ObsID = ((Double[]) (ObsPeriods[PeriodID].get(ObsKey)))[0];
                    // Counts every observation, whether or not its rows are written to the tables.
                    ObsNumPP++;
                    dObsValue = ((Double[]) (ObsPeriods[PeriodID].get(ObsKey)))[1];
                    dObsFlag = ((Double[]) (ObsPeriods[PeriodID].get(ObsKey))) [2];
                    dObsDate = PeriodsDates.get(PeriodID)[0];

                    // In prognosis from transactions, every observation is dated at the last
                    // transaction and has no known outcome.
                    if ((paramPrognosisMode)&&(!paramQuestObsMode)){
                        dObsDate = MaxDate;
                        dObsValue = Double.NaN;
                    }

                    if (paramModelMode) {
                        //Расчет OfferTemp
                        if (Char1PeriodsTemp[PeriodID].get(ObsID)!=null) {
                            Double dValue1, dValue2;
                            // Weighted average of each numeric offer field: sum(x*amount) /
                            // sum(amount). For example, price 10 bought for 2 and price 20 bought
                            // for 1 give (20 + 20) / 3 = 13.33. A zero or missing total, or a NaN
                            // sum, gives NaN.
                            dValue1 = (Double) ((HashMap) Char1PeriodsTemp[PeriodID].get(ObsID)).get("Sum(Amount)");

                            for (Attribute  n_attr: this.LabelNumericAttribute) {
                                sCharName = "AverageWtd("+ n_attr.getName()+")";
                                dValue2 = (Double) ((HashMap) Char1PeriodsTemp[PeriodID].get(ObsID)).get(sCharName);
                                if ((dValue1 != null)&&(dValue2 != null)&&(dValue1 != 0)&&(!Double.isNaN(dValue1))&&(!Double.isNaN(dValue2)))
                                    ((HashMap) Char1Periods[PeriodID].get(ObsID)).put(sCharName, dValue2/dValue1);
                                else
                                    ((HashMap) Char1Periods[PeriodID].get(ObsID)).put(sCharName, Double.NaN );
                            }
                        }
                    }

                    //Расчет  для RFM
                    if (isChar3Exists){
                        // Recency is the negative number of days between observation date and last
                        // purchase; 5 days gives -5.
                        Double dValue1;
                        dValue1 = (dObsDate - PeriodsDates.get(PeriodID)[3]) / (24 * 60 * 60 * 1000);
                        Char3Periods[PeriodID].put("Recency (days from last purchase)", -dValue1);
                    }

                    if (isChar3Exists){
                        sCharName = "ObservationDate";
                        // A date characteristic from the questionnaire with the same name is kept
                        // in preference to the observation date.
                        if (!Char3Periods[PeriodID].containsKey(sCharName)) // проверка на наличие в анкетировании
                        {
                            Double dValue1 = Double.parseDouble(DateFormat_yyMMddHHmm.format(dObsDate));
                            Char3Periods[PeriodID].put(sCharName, dValue1);
                        }
                    }

                    //Расшифровка ключа
                    List<String> Labels = MySplit(ObsKey.toString(), "\n");

                    // Offers are taken from the newest period only, so each offer appears once per
                    // customer before deduplication.
                    if (PeriodID == PeriodCount-1){// если последний период для моделирования
                        if (paramModelMode) {// формируем выходную таблицу "Goods"
                            DataRow OutLabelsRow = factory.create(OutLabels.getAttributes().length);
                            for (int i = 0; i < LabelAttributes.size(); i++){// в таблицу забиваем классы
                                OutLabelsRow.set(OutLabels.findAttribute(LabelAttributes.get(i).getName()), SetValueAsString(Labels.get(i),OutLabels.findAttribute(LabelAttributes.get(i).getName())));
                            }
                            AddChar1ToTable(PeriodID,ObsID,OutLabels,OutLabelsRow, true);
                            OutLabels.addDataRow(OutLabelsRow);
                        }
                    }


                    // Only the first paramObsPartSize observations overall get a table row; 0
                    // means all.
                    if (((ObsNumPP < paramObsPartSize)) || (paramObsPartSize == 0)) {
                        DataRow ObsRow = factory.create(ObservationsTable.getAttributes().length);
                        ObsRow.set(ObservationsTable.getAttribute(0), ObsNumPP);
                        ObsRow.set(ObservationsTable.getAttribute(1), id);
                        ObsRow.set(ObservationsTable.getAttribute(2), dObsDate);
                        ObsRow.set(ObservationsTable.getAttribute(3), dObsValue);
                        ObsRow.set(ObservationsTable.getAttribute(4), dObsFlag);
                        for (int i = 0; i < LabelAttributes.size(); i++){
                            ObsRow.set(ObservationsTable.findAttribute(LabelAttributes.get(i).getName()), SetValueAsString(Labels.get(i),ObservationsTable.findAttribute(LabelAttributes.get(i).getName())));
                        }
                        AddChar1ToTable(PeriodID,ObsID,ObservationsTable,ObsRow, false);
                        ObservationsTable.addDataRow(ObsRow);

                    }
                    ObsName = "";
                    // ObsName is the customer ID as text, as sent to the engine. For example, ID
                    // 42 becomes "42" for INTEGER and "42.0" for REAL.
                    if ((ObservationsTable.getAttribute(1).getValueType() == Ontology.NOMINAL) ||
                            (ObservationsTable.getAttribute(1).getValueType() == Ontology.POLYNOMINAL) ||
                            (ObservationsTable.getAttribute(1).getValueType() == Ontology.BINOMINAL) ||
                            (ObservationsTable.getAttribute(1).getValueType() == Ontology.STRING) ){
                        ObsName = ObservationsTable.getAttribute(1).getMapping().mapIndex((int)id);
                    } else if (ObservationsTable.getAttribute(1).getValueType() == Ontology.INTEGER) {
                        ObsName = Integer.toString((int) id);
                    } else
                        ObsName = Double.toString(id);

                    //Подготовка (расчет предпочтения) Profit, так как нужно для всех значений на вход в OutputObs
                    if (paramModelMode == false) {
                        //Опеределение лучшего рецепта
                        Double dObsBestParamValue = null;
                        // Prognosis starts at the root segment "R": its average profit, minus the
                        // average profit of its control-group observations when there are any. For
                        // example, 500 over 100 observations with 60 over 20 control observations
                        // gives 5 - 3 = 2.
                        Double dPrognosis = 0d;
                        String sSegment = "R";
                        String sNextSegment = "R";
                        Double[] dCoeff = new Double[2];
                        boolean bFindChar = false;
                        boolean bOnControlGroup = false;

                        //Расчет базового значения
                        dPrognosis = (Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_Profit") /
                                (Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_ObservationCnt");
                        dCoeff[0]=(Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_ObservFlag3Cnt");
                        if (dCoeff[0] > 0) {
                            bOnControlGroup = true;
                            dPrognosis = dPrognosis - (Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_ObservFlag3Profit") /
                                    dCoeff[0];
                        }

                        //Расчет Profit
                        while (SegmentsMap.containsKey(sNextSegment)) {
                            // Each step visits one segment and appends one bit to its ID, building
                            // the child ID. It continues while the child is in SegmentsMap,
                            // meaning segments whose PDP is positive.
                            dObsBestParamValue = null;
                            sSegment = sNextSegment;
                            bFindChar = false;

                            // если искомая характеристика найдена, то идем по ветке попадания, если нет - ветке непопадания
                            //1.0. Если BP_Side = 0 (условие <=), то значение не Null и если оно больше BPValue, то ветка непопадания. Во всех остальных случаях ветка попадания.
                            //1.1. Если BP_Side = 1 (условие >), то значение null или значение не больше BPValue, то ветка непопадания. Во всех остальных случаях ветка попадания.
                            //2.0. Если BP_Side = 2 (отсутствует), то значения Char Null, то ветка непопадания. Во всех остальных случаях ветка попадания.
                            //2.1. Если BP_Side = 3 (попадание), то значения Char не null, то ветка непопадания. Во всех остальных случаях ветка попадания.

                            //Поиск характеристики
                            double dBestParamNameID = (Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("BP_Name");
                            // The best parameter's name is stored as a mapping index in the model
                            // set, so it is read back through the model's BP_Name mapping.
                            String sBestParamName = InBestParamSet.getAttributes().get("BP_Name").getMapping().mapIndex((int) dBestParamNameID);
                            double sBestParamValue = (Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("BP_Value");
                            int iSide = ((Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("BP_Side")).intValue();

                            //Поиск в группе товаров 1
                            if ((HashMap) Char1Periods[PeriodID].get(ObsID) != null) {
                                String sBestParamNameChr1 = "";
                                // Offer characteristics are named "Offer: " + the Char1 key in the
                                // model, so the prefix is stripped before looking the name up.
                                if (sBestParamName.indexOf("Offer: ") == 0)
                                    sBestParamNameChr1 = sBestParamName.substring("Offer: ".length(), sBestParamName.length());
                                if (((HashMap) Char1Periods[PeriodID].get(ObsID)).containsKey(sBestParamNameChr1)) {
                                    dObsBestParamValue = (Double) ((HashMap) Char1Periods[PeriodID].get(ObsID)).get(sBestParamNameChr1);
                                    bFindChar = true;
                                }
                            }

                            //Поиск в группе товаров 2
                            if (bFindChar == false){
                                // Builds the list of candidate words: each label value of the
                                // observation, plus the attribute name of each non-empty label, so
                                // that both "Offer: 'value' …" and "Offer: 'attribute'" names can
                                // match.
                                List<String> Keys = MySplit(ObsKey.toString(), "\n");

                                for (int i=0;i<LabelAttributes.size();i++){
                                    if ((i < Keys.size())&&(!Keys.get(i).equals("")))
                                        Keys.add(LabelAttributes.get(i).getName());
                                }

                                for (String sLabel : Keys) {
                                    for (String sWord : MySplit(sLabel, " .,;:*+?!_@&()[]|'\"\n\\/", true, false, true))
                                    {
                                        if (sLabel.equals(sWord))
                                            bFindChar = sBestParamName.indexOf("Offer: '" + sWord + "' ") == 0;
                                        else
                                            bFindChar = sBestParamName.indexOf("Offer: Words '" + sWord + "' ") == 0;
                                        // Once a name matches, the search stops even if
                                        // Char2Periods has no entry; the value then stays null and
                                        // the characteristic counts as absent.
                                        if (bFindChar) {
                                            if (Char2Periods[PeriodID].containsKey(sBestParamName)) {
                                                dObsBestParamValue = (Double) Char2Periods[PeriodID].get(sBestParamName);
                                            }
                                            break;
                                        }
                                    }
                                    if (bFindChar)
                                     break;
                                }
                            }

                            //Поиск в группе товаров 3
                            if ((bFindChar == false) && (Char3Periods[PeriodID].containsKey(sBestParamName))) {
                                // The remaining sources are customer-level characteristics,
                                // searched only if no offer characteristic matched.
                                dObsBestParamValue = (Double) Char3Periods[PeriodID].get(sBestParamName);
                                bFindChar = true;
                            }

                            //Поиск в рамках анкетирования
                            if ((bFindChar == false) && (Qstionnaire.containsKey(sBestParamName))) {
                                dObsBestParamValue = Qstionnaire.get(sBestParamName);
                                bFindChar = true;
                            }

                            //бит результата условия дерева
                            switch (iSide) {
                                // Side 0 (<=): a present value above the threshold appends "1";
                                // anything else, including a missing value, appends "0". For
                                // example, value 7 with threshold 5 moves from "R" to "R1".
                                case 0: // "<="
                                    if ((dObsBestParamValue != null)&&(dObsBestParamValue > sBestParamValue)) {
                                        sNextSegment += "1";
                                    } else {
                                        sNextSegment += "0";
                                    }
                                    break;
                                // Side 1 (>): a present value above the threshold appends "0";
                                // otherwise "1".
                                case 1: // ">"
                                    if ((dObsBestParamValue != null)&&(!(dObsBestParamValue <= sBestParamValue))) {
                                        sNextSegment += "0";
                                    } else {
                                        sNextSegment += "1";
                                    }
                                    break;
                                // Side 2: a missing characteristic appends "1", a present one "0".
                                case 2: // "< не сущ в блоке Наблюдений >"
                                    if (dObsBestParamValue == null) {
                                        sNextSegment += "1";
                                    } else {
                                        sNextSegment += "0";
                                    }
                                    break;
                                // Side 3: a present characteristic appends "1", a missing one "0".
                                case 3: // "< сущ в блоке Наблюдений >"
                                    if (dObsBestParamValue != null) {
                                        sNextSegment += "1";
                                    } else {
                                        sNextSegment += "0";
                                    }
                                    break;

                                default:
                                    //i не входит ни в одно условие
                                    throw new Exception("Incorrect Side value.");
                            }

                            //Проверка сегмента на существование и расчет его потенциальной прибыли
                            if (BestParamsMap.containsKey(sNextSegment)) {
                                // A child whose ID ends in '1' (or 'R') is on the positive branch.
                                boolean vPositive = sNextSegment.substring(sNextSegment.length() - 1, sNextSegment.length()).matches("[R1]");
                                //сдвигаем функцию вниз на полученный коэффициент
                                double dFuncID = (Double) ((HashMap) BestParamsMap.get(sSegment)).get("BP_Function");
                                String sFunc = InBestParamSet.getAttributes().get("BP_Function").getMapping().mapIndex((int) dFuncID);

                                //Строим прогноз согласно формулы для родительской функции
                                if ((sFunc != null) && (!sFunc.equals("")) && (IsLinearFormula(sFunc)) &&
                                        (((iSide == 3 && vPositive) || (iSide == 2 && !vPositive))))//если существует функция и ветка положительная
                                {
                                    // On the positive branch of a presence split with a linear
                                    // parent function, the prognosis grows by A*x+B of the
                                    // observation's characteristic value.
                                    if (ParseLinearFormula(sFunc, dCoeff)) {
                                        dPrognosis = dPrognosis + CalculationLinearFormula(dObsBestParamValue, dCoeff[0], dCoeff[1]);
                                    }
                                }else {
                                    //Строим прогноз согласно формулы для дочерней функции
                                    //Если функция существует и ее формат допустим
                                    dFuncID = (Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("BP_Function");
                                    sFunc = InBestParamSet.getAttributes().get("BP_Function").getMapping().mapIndex((int) dFuncID);
                                    // Otherwise the child's own threshold function, if it parses,
                                    // adds its constant.
                                    if ((sFunc != null) && (!sFunc.equals("")) && (ParseThresholdFormula(sFunc, dCoeff)))
                                    {
                                        dPrognosis = dPrognosis + dCoeff[0];
                                    }
                                    else{
                                        // Otherwise the prognosis moves by the difference in
                                        // average profit between child and parent. With control
                                        // groups, the difference of their control averages is
                                        // subtracted, counting a segment without control
                                        // observations as 0. For example, parent 5 and child 8 add
                                        // 3, and control averages of 1 and 2 then take away 1.
                                        if (bOnControlGroup){
                                            dCoeff[0]=(Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("Seg_ObservFlag3Cnt");
                                            dCoeff[1]=(Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_ObservFlag3Cnt");
                                            dPrognosis = dPrognosis +
                                                    ((Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("Seg_Profit") /
                                                    (Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("Seg_ObservationCnt") -
                                                    (Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_Profit") /
                                                    (Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_ObservationCnt"))
                                                    -
                                                    ( (dCoeff[0] > 0?((Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("Seg_ObservFlag3Profit")) / dCoeff[0]:0)
                                                    - (dCoeff[1] > 0?((Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_ObservFlag3Profit")) / dCoeff[1]:0) );
                                        }
                                        else{
                                            dPrognosis = dPrognosis +
                                                    (Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("Seg_Profit") /
                                                    (Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("Seg_ObservationCnt") -
                                                    (Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_Profit") /
                                                    (Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_ObservationCnt");
                                        }
                                    }
                                }
                            }
                        }

                        // If the walk stepped to an ID missing from the model, the customer is
                        // assigned the last segment that exists.
                        if (!BestParamsMap.containsKey(sNextSegment))
                         sNextSegment = sSegment;

                        // Counts the characteristics available to this observation: its own Char1
                        // entries plus all Char2, Char3 and questionnaire entries of the customer.
                        int ObsChrCount = 0;
                        if ((HashMap) Char1Periods[PeriodID].get(ObsID) != null)
                            ObsChrCount = ObsChrCount + ((HashMap) Char1Periods[PeriodID].get(ObsID)).keySet().size();
                        ObsChrCount = ObsChrCount + Char2Periods[PeriodID].keySet().size();
                        ObsChrCount = ObsChrCount + Char3Periods[PeriodID].keySet().size();
                        ObsChrCount = ObsChrCount + Qstionnaire.keySet().size();

                        // Column order must match ProfitAttributes as built in doWork:
                        // Observation, Action, Profit, Segment, Customer, ObservDate, Flag,
                        // CountParams, Prognosis, then the offer columns.
                        DataRow TargetRow = factory.create(ProfitTable.getAttributes().length);
                        TargetRow.set(ProfitTable.getAttribute(0), ObsNumPP);
                        TargetRow.set(ProfitTable.getAttribute(1), ACTION_ID);
                        TargetRow.set(ProfitTable.getAttribute(2), dObsValue);
                        TargetRow.set(ProfitTable.getAttribute(3), ProfitTable.getAttribute(3).getMapping().mapString(sNextSegment));
                        TargetRow.set(ProfitTable.getAttribute(4), id);
                        TargetRow.set(ProfitTable.getAttribute(5), dObsDate);
                        TargetRow.set(ProfitTable.getAttribute(6), ObservType1.intValue());
                        TargetRow.set(ProfitTable.getAttribute(7), ObsChrCount);
                        TargetRow.set(ProfitTable.getAttribute(8), dPrognosis);

                        for (int i = 0; i < LabelAttributes.size(); i++){
                            TargetRow.set(ProfitTable.findAttribute(LabelAttributes.get(i).getName()), SetValueAsString(Labels.get(i),ProfitTable.findAttribute(LabelAttributes.get(i).getName())));
                        }
                        AddChar1ToTable(PeriodID,ObsID,ProfitTable,TargetRow, false);
                        ProfitTable.addDataRow(TargetRow);
                    }else {

                        //Считаем размер пакеты вывода
                        iOutputObsSize = 9 +   (4 + ObsName.length()) +
                                4 +
                                4 +
                                4 +
                                4  ;

                    // Date.UTC reads the local wall-clock fields as if they were UTC, so the
                    // engine receives local time in seconds, free of time-zone offset.
                    tmpDate.setTime(dObsDate.longValue());
                    long tmpDateLong = Date.UTC(tmpDate.getYear(), tmpDate.getMonth(), tmpDate.getDate(), tmpDate.getHours(), tmpDate.getMinutes(), tmpDate.getSeconds());

                    // 'A' block: type byte, int 1, int payload length (total minus the 9-byte
                    // header), customer name, action, date in seconds, float value and int flag.
                    // The payload is 4 + name length + 16 bytes.
                    bOutputObs.put("A".getBytes());
                    bOutputObs.putInt(1);
                    bOutputObs.putInt(iOutputObsSize-9);
                    bOutputObs.putInt(ObsName.length());
                    bOutputObs.put(ObsName.getBytes());
                    bOutputObs.putInt(ACTION_ID);
                    bOutputObs.putInt((int)(tmpDateLong/1000l));
                    bOutputObs.putFloat(dObsValue.floatValue());
                    bOutputObs.putInt(dObsFlag.intValue());
                    WriteBuffer(bOutputObs, osOutData);
                    } // model

                     // In model mode, characteristics are always sent to the engine; table rows
                     // still stop at paramObsPartSize.
                     if (((ObsNumPP < paramObsPartSize)) || (paramObsPartSize == 0) || paramModelMode) {
                        //Запись данных анкетирования в OUT характеристик
                        if (Qstionnaire != null){
                            Iterator<String> IteratorCharacters = Qstionnaire.keySet().iterator();
                            while (IteratorCharacters.hasNext()){
                                QuestKey = IteratorCharacters.next().toString();
                                if (((ObsNumPP < paramObsPartSize)) || (paramObsPartSize == 0)) {
                                    DataRow QuestRow =factory.create(CharactersTable.getAttributes().length);
                                    QuestRow.set(CharactersTable.getAttribute(0), ObsNumPP);
                                    QuestRow.set(CharactersTable.getAttribute(1), CharactersTable.getAttribute(1).getMapping().mapString(QuestKey.toString()));
                                    QuestRow.set(CharactersTable.getAttribute(2), Qstionnaire.get(QuestKey).doubleValue());
                                    CharactersTable.addDataRow(QuestRow);
                                }
                                if (paramModelMode){
                                    String sFullNameParam = "";
                                    iOutputObsSize = 1 +
                                            (4 + QuestKey.length()) +
                                            4 + //Float
                                            (4 + sFullNameParam.length());
                                    // 'P' block: type byte, name length and bytes, float value,
                                    // and an empty second name. It belongs to the observation of
                                    // the 'A' block just sent.
                                    bOutputObs.put("P".getBytes());
                                    bOutputObs.putInt(QuestKey.length());
                                    bOutputObs.put(QuestKey.getBytes());
                                    bOutputObs.putFloat(Qstionnaire.get(QuestKey).floatValue());  //float!!!
                                    bOutputObs.putInt(sFullNameParam.length());
                                    bOutputObs.put(sFullNameParam.getBytes());
                                    WriteBuffer(bOutputObs, osOutData);
                                }
                            }
                        }

                        //Запись данных анкетирования в OUT группы товаров 1
                        if ((HashMap) Char1Periods[PeriodID].get(ObsID) != null) {
                            Iterator<Object> Char1Iterator = ((HashMap) (Char1Periods[PeriodID].get(ObsID))).keySet().iterator();
                            while (Char1Iterator.hasNext()) {
                                sCharName = Char1Iterator.next().toString();
                                Double dValue1 = (Double) ((HashMap) Char1Periods[PeriodID].get(ObsID)).get(sCharName);
                                // NaN averages carry no information, so they are neither shown nor
                                // sent.
                                if (dValue1.isNaN())
                                    continue;
                                sCharName = "Offer: " + sCharName;


                                if (((ObsNumPP < paramObsPartSize)) || (paramObsPartSize == 0)) {
                                    DataRow Char1Row =factory.create(CharactersTable.getAttributes().length);
                                    Char1Row.set(CharactersTable.getAttribute(0), ObsNumPP);
                                    Char1Row.set(CharactersTable.getAttribute(1), CharactersTable.getAttribute(1).getMapping().mapString(sCharName));
                                    Char1Row.set(CharactersTable.getAttribute(2), dValue1);
                                    CharactersTable.addDataRow(Char1Row);
                                }
                                if (paramModelMode){
                                    String sFullNameParam = "";
                                    iOutputObsSize = 1 + (4 + sCharName.length()) +
                                            4 + //Float
                                            (4 + sFullNameParam.length());
                                    bOutputObs.put("P".getBytes());
                                    bOutputObs.putInt(sCharName.length());
                                    bOutputObs.put(sCharName.getBytes());
                                    bOutputObs.putFloat(dValue1.floatValue());
                                    bOutputObs.putInt(sFullNameParam.length());
                                    bOutputObs.put(sFullNameParam.getBytes());
                                    WriteBuffer(bOutputObs, osOutData);
                                }
                            }
                        }

                        //Запись данных анкетирования в OUT группы товаров 2 в группе слов
                        List<String> ObsLabels = MySplit(ObsKey.toString(), "\n");
                        // Sends only those offer presence flags that match this observation's own
                        // labels, using the same names built in doWork, rather than every flag of
                        // the customer.
                        OutChar2Keys.clear();
                        int iAttr=0;
                        for (Attribute l_attr : LabelAttributes) {
                            String sLabel = ObsLabels.get(iAttr++);
                            // Each label's words are deduplicated, and the full label is added, so
                            // the full label matches the "Offer: 'value' in 'attr'" name and the
                            // other words match "Offer: Words …".
                            for (String sWord : MySplit(sLabel, " .,;:*+?!_@&()[]|'\"\n\\/", true, false, true)) {
                                if (sLabel.equals(sWord)) {
                                    sCharName = "Offer: '" + sWord + "' in '" + l_attr.getName() + "'";
                                    if (Char2Periods[PeriodID].containsKey(sCharName))
                                        OutChar2Keys.add(sCharName);
                                } else {
                                    sCharName = "Offer: Words '" + sWord + "' in '" + l_attr.getName() + "'";
                                    if (Char2Periods[PeriodID].containsKey(sCharName))
                                        OutChar2Keys.add(sCharName);
                                }
                            }
                            // An empty label has no presence flag for its attribute.
                            if (!sLabel.equals("")) {
                                sCharName = "Offer: '" + l_attr.getName() + "'";
                                if (Char2Periods[PeriodID].containsKey(sCharName))
                                    OutChar2Keys.add(sCharName);
                            }

                        }

                        for (String Char2Key : OutChar2Keys) {

                            if (((ObsNumPP < paramObsPartSize)) || (paramObsPartSize == 0)) {
                                DataRow Char2Row =factory.create(CharactersTable.getAttributes().length);
                                Char2Row.set(CharactersTable.getAttribute(0), ObsNumPP);
                                Char2Row.set(CharactersTable.getAttribute(1), CharactersTable.getAttribute(1).getMapping().mapString(Char2Key.trim()));
                                Char2Row.set(CharactersTable.getAttribute(2), (Double) Char2Periods[PeriodID].get(Char2Key));
                                CharactersTable.addDataRow(Char2Row);
                            }
                            if (paramModelMode){
                                String sFullNameParam = "";
                                iOutputObsSize = 1 + (4 + Char2Key.trim().length()) +
                                        4 +  //Float
                                        (4 + sFullNameParam.length());
                                bOutputObs.put("P".getBytes());
                                bOutputObs.putInt(Char2Key.trim().length());
                                bOutputObs.put(Char2Key.trim().getBytes());
                                bOutputObs.putFloat(((Double) Char2Periods[PeriodID].get(Char2Key)).floatValue());
                                bOutputObs.putInt(sFullNameParam.length());
                                bOutputObs.put(sFullNameParam.getBytes());
                                WriteBuffer(bOutputObs, osOutData);
                            }
                        }

                        //Запись RFM-характеристик в OUT характеристик
                        for (Object Char3Key : Char3Periods[PeriodID].keySet()) {
                            // All customer-level characteristics of the period are written for
                            // every observation of that period.
                            sCharName = Char3Key.toString();

                            if (((ObsNumPP < paramObsPartSize)) || (paramObsPartSize == 0)) {
                                DataRow  Char3Row = factory.create(CharactersTable.getAttributes().length);
                                Char3Row.set(CharactersTable.getAttribute(0), ObsNumPP);
                                Char3Row.set(CharactersTable.getAttribute(1), CharactersTable.getAttribute(1).getMapping().mapString(sCharName));
                                Char3Row.set(CharactersTable.getAttribute(2), (Double) Char3Periods[PeriodID].get(Char3Key));
                                CharactersTable.addDataRow(Char3Row);
                            }
                            if (paramModelMode){
                                String sFullNameParam = "";
                                iOutputObsSize = 1 + (4 + sCharName.length()) +
                                        4 +   //Float
                                        (4 + sFullNameParam.length());
                                bOutputObs.put("P".getBytes());
                                bOutputObs.putInt(sCharName.length());
                                bOutputObs.put(sCharName.getBytes());
                                bOutputObs.putFloat(((Double) Char3Periods[PeriodID].get(Char3Key)).floatValue());
                                bOutputObs.putInt(sFullNameParam.length());
                                bOutputObs.put(sFullNameParam.getBytes());
                                WriteBuffer(bOutputObs, osOutData);
                            }
                        }
                    }

                    // 'T' block, sent in model mode after an observation's characteristics:
                    // customer name, the count of offer fields, their names (text fields, then
                    // numeric average names), then their values as text in the same order. The
                    // length word excludes the 9-byte header, as in 'A'.
                    if (paramModelMode){
                        iOutputObsSize = 9 + (4 + ObsName.length()) +
                                                        4 ; //Int
                        for (int i = 0; i < LabelAttributes.size(); i++){
                            String sValue = Labels.get(i);
                            iOutputObsSize += 4 + LabelAttributes.get(i).getName().length();
                            iOutputObsSize += 4 + sValue.length();
                        }
                        for (int i = 0; i < LabelNumericAttribute.size(); i++){
                            String sValue = GetValueAsString((Double)((HashMap) Char1Periods[PeriodID].get(ObsID)).get(GetLabelAttrName(LabelNumericAttribute.get(i).getName())) ,LabelNumericAttribute.get(i));
                            iOutputObsSize += 4 + GetLabelAttrName(LabelNumericAttribute.get(i).getName()).length();
                            iOutputObsSize += 4 + sValue.length();
                        }
                        // Without any offer fields there is nothing to describe, so no 'T' block
                        // is sent.
                        if (LabelAttributes.size()+LabelNumericAttribute.size()!=0) {
                            bOutputObs.put("T".getBytes());
                            bOutputObs.putInt(1);
                            bOutputObs.putInt(iOutputObsSize - 9);
                            bOutputObs.putInt(ObsName.length());
                            bOutputObs.put(ObsName.getBytes());

                            bOutputObs.putInt(LabelAttributes.size()+LabelNumericAttribute.size()*1);
                            for (int i = 0; i < LabelAttributes.size(); i++){
                                bOutputObs.putInt(LabelAttributes.get(i).getName().length());
                                bOutputObs.put(LabelAttributes.get(i).getName().getBytes());
                            }
                            for (int i = 0; i < LabelNumericAttribute.size(); i++){
                                bOutputObs.putInt(GetLabelAttrName(LabelNumericAttribute.get(i).getName()).length());
                                bOutputObs.put(GetLabelAttrName(LabelNumericAttribute.get(i).getName()).getBytes());
                            }

                            for (int i = 0; i < LabelAttributes.size(); i++){
                                bOutputObs.putInt(Labels.get(i).length());
                                bOutputObs.put(Labels.get(i).getBytes());
                            }
                            for (int i = 0; i < LabelNumericAttribute.size(); i++){
                                String sValue = GetValueAsString((Double)((HashMap) Char1Periods[PeriodID].get(ObsID)).get(GetLabelAttrName(LabelNumericAttribute.get(i).getName())) ,LabelNumericAttribute.get(i));
                                bOutputObs.putInt(sValue.length());
                                bOutputObs.put(sValue.getBytes());
                            }
                        }
                        WriteBuffer(bOutputObs, osOutData);
                    }
                }

                //Clear
                Char3Periods[PeriodID].clear();
                Char3PeriodsTemp[PeriodID].clear();
                Char2Periods[PeriodID].clear();
                // Clears all buffers of the period, and the last-purchase date, so the next
                // customer starts empty; the arrays themselves are reused.
                Char1Periods[PeriodID].clear();
                Char1PeriodsTemp[PeriodID].clear();
                ObsPeriods[PeriodID].clear();
                PeriodsDates.get(PeriodID)[3] = 0d;
            }

            return;
        } catch(Exception e){
            // Any failure is wrapped in a message that names the output step.
            e.printStackTrace();
            throw new Exception ("Error in output data. ("+e+")");
        }
    }

    // Dates are in milliseconds; periods are in days (8.64E07 ms per day).
    private List<Integer> getPeriodHistoryIDs(double MinDate, double MaxDate, int PeriodCount, double TheDate,
            int TargetPeriod, int HistoryPeriod) {
        // Returns the indexes of the periods whose history window contains TheDate. Dates are in
        // ms and periods in days (8.64E07 ms per day). In questionnaire mode the window is [date -
        // HistoryPeriod, date) of each questionnaire period within the data range. In prognosis
        // from transactions there is a single period 0 for all dates from MinDate on.
        List<Integer> PeriodIDs = new ArrayList<>();
        if (paramQuestObsMode) {
            for (int PeriodID = 0; PeriodID < PeriodCount; PeriodID++) {
                if ((TheDate >= (PeriodsDates.get(PeriodID)[0] - HistoryPeriod * 8.64E07))
                        && (TheDate < PeriodsDates.get(PeriodID)[0])
                        && ((PeriodsDates.get(PeriodID)[0]
                         - HistoryPeriod * 8.64E07) >= MinDate)
                        && (PeriodsDates.get(PeriodID)[0] <= MaxDate)) {
                    PeriodIDs.add(PeriodID);
                }
            }
            return PeriodIDs;
        } else if (paramModelMode) {
            // Loop variable i counts back from the newest period; PeriodCount-1-i converts it to
            // the array index. Period i's history is [MaxDate-((i+1)T+H) days, MaxDate-(i+1)T
            // days], both ends inclusive. For example, with T = 3, H = 13 and 2 periods, index 1
            // covers 16 to 3 days before MaxDate.
            for (int PeriodID = PeriodCount - 1; PeriodID >= 0; PeriodID--) {
                if ((TheDate >= (MaxDate - ((PeriodID + 1) * TargetPeriod + HistoryPeriod) * 8.64E07))
                        && (TheDate <= (MaxDate - (PeriodID + 1) * TargetPeriod * 8.64E07))) {
                    PeriodIDs.add(PeriodCount - 1 - PeriodID);
                }
            }
            return PeriodIDs;
        } else {
            if (TheDate >= MinDate) {
                PeriodIDs.add(0);
            }
            return PeriodIDs;
        }
    }

    private List<Integer> getPeriodTargetIDs(double MinDate, double MaxDate, int PeriodCount, double TheDate,
            int TargetPeriod, int HistoryPeriod) {
        // Returns the periods whose target window contains TheDate; only model building from
        // transactions has target windows.
        List<Integer> PeriodIDs = new ArrayList<>();
        if (paramModelMode && !paramQuestObsMode) {
            for (int PeriodID = PeriodCount - 1; PeriodID >= 0; PeriodID--) {
                // Period i's target is [MaxDate-(i+1)T days, MaxDate-iT days], inclusive at both
                // ends, so a date exactly on a border belongs to both neighbouring periods.
                if ((TheDate >= MaxDate - (PeriodID + 1) * TargetPeriod * 8.64E07)
                        && (TheDate <= MaxDate - PeriodID * TargetPeriod * 8.64E07)) {
                    PeriodIDs.add(PeriodCount - 1 - PeriodID);
                }
            }
            return PeriodIDs;
        } else {
            return PeriodIDs;
        }
    }

    /**
     * Fills paramName with the name of the attribute holding roleName, but only while the
     * parameter is still empty, so a user's choice is never overwritten. Returns true only when a
     * value was set.
     */
    private boolean setParameterValueAsAttrNameByRole(ExampleSetMetaData md, String roleName, String paramName) {
        try {
            String paramValue = this.getParameterAsString(paramName);
            if ((paramValue == null) || paramValue.equals("")) {
                AttributeMetaData amd = md.getAttributeByRole(roleName);
                if (amd == null) {
                    return false;
                }
                this.setParameter(paramName, amd.getName());
                return true;
            }
        } catch (UndefinedParameterError e) {
            e.printStackTrace();
            this.WriteLog(Level.SEVERE, String.format(
                    "Port metaData change. Set \"%s\" value from role \"%s\" error: %s", paramName, roleName, e.getMessage()));
        }

        return false;
    }
	
	/**
	 * Declares port preconditions, role-based defaults for field parameters, the fixed columns of
	 * the period, segment and best-parameter tables, and the metadata rule that predicts output
	 * columns.
	 */
	public LifeStyle_Targeting(OperatorDescription description) {
		super(description);
		
		
		/** If offers are not questionary observations - train examples should be presented */
		trn.addPrecondition(new ParameterConditionedPrecondition(iof, new SimplePrecondition(trn, new MetaData(ExampleSet.class)), getParameterHandler(), 
				"Questionary Observations", "false"));
		// Transaction ID, date and value fields named by the parameters must exist in the
		// transaction set.
		trn.addPrecondition(new AttributeSetPrecondition(trn, 					
				AttributeSetPrecondition.getAttributesByParameter(this, new String[] { "ID Field", "Date Field", "Value Field" }),
				new String[] { }));
		
		/** if questionary observation is true and offers target value is contained in questionary observations */
		qst.addPrecondition(new ParameterConditionedPrecondition(iof, new SimplePrecondition(qst, new MetaData(ExampleSet.class)), getParameterHandler(), 
				"Questionary Observations", "true"));
		qst.addPrecondition(new AttributeSetPrecondition(qst, 					
				AttributeSetPrecondition.getAttributesByParameter(this, new String[] { "Quest ID", "Quest Date", "Value Field ", "Control Group Field" }),
				new String[] { }));

		
		// The offer set is required only when Mode is Prognosis and questionnaires are off, so
		// this condition is wrapped in a Mode condition below.
		ParameterConditionedPrecondition precondition = new ParameterConditionedPrecondition(iof, new SimplePrecondition(iof, new MetaData(ExampleSet.class)), getParameterHandler(), 
				"Questionary Observations", "false");
												
		// In prognosis mode if offer observations are same as train examples - Offer fields should be presented
		iof.addPrecondition(new ParameterConditionedPrecondition(iof, precondition, getParameterHandler(), "Mode", PARAMETER_MODE_NAMES[1]));
		// The selected offer fields must be present in the offer set.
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
				// When transaction metadata changes, empty Value and ID parameters are taken from
				// the label and id roles.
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
					// The questionnaire ID is only filled from the id role when transactions are
					// connected, because otherwise it may stay empty.
					setParameterValueAsAttrNameByRole(md, "label", "Value Field ");
					if (trn.isConnected())
						setParameterValueAsAttrNameByRole(md, "id", "Quest ID");
				}
			}
		});
		
		// period parameters setting
		PeriodAttributes.add(AttributeFactory.createAttribute("Period Number", Ontology.INTEGER));
		// Period columns are dates; doWork adds an ID column in questionnaire mode.
		PeriodAttributes.add(AttributeFactory.createAttribute("Start History Period", Ontology.DATE_TIME));
		PeriodAttributes.add(AttributeFactory.createAttribute("Start Target Period", Ontology.DATE_TIME));
		PeriodAttributes.add(AttributeFactory.createAttribute("End Target Period", Ontology.DATE_TIME));
		
		// segment attributes creation
		Attribute SegmentIDAttribute = AttributeFactory.createAttribute("ID", Ontology.NOMINAL);
		// A fresh polynominal mapping for segment IDs. The same attribute is reused as the first
		// best-parameter column below, so both tables map segment IDs alike.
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
		// Best-parameter names and functions are text, stored through their own mappings.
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
		Attribute BestParamFuncAttribute = AttributeFactory.createAttribute("Function", Ontology.NOMINAL);
		BestParamFuncAttribute.setMapping(new PolynominalMapping()); 
		BestParamAttributes.add(BestParamFuncAttribute);
		
		// we should re-register all attribute names concatenating attribute names with special prefixes
		for (Attribute attr : SegmentAttributes) {
			// Prefixed copies for the combined table. Text columns share the original mapping, so
			// indexes copied between tables keep their meaning.
			Attribute new_attr = AttributeFactory.createAttribute("Seg_"+attr.getName(), attr.getValueType());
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
					
		// Predicts the columns of every output port from the current parameters and input
		// metadata, mirroring how doWork builds its tables. An exception ends the rule silently
		// without delivering the remaining metadata.
		getTransformer().addRule(new MDTransformationRule() {						
			@Override
			public void transformMD() {
				ExampleSetMetaData prd_emd = new ExampleSetMetaData();
				ExampleSetMetaData obs_emd = new ExampleSetMetaData();
				ExampleSetMetaData chr_emd = new ExampleSetMetaData();
				ExampleSetMetaData pft_emd = new ExampleSetMetaData();
				ExampleSetMetaData olb_emd = new ExampleSetMetaData();
				ExampleSetMetaData sbp_emd = new ExampleSetMetaData();					
				try {
					// In prognosis, offer columns are the offer-set columns that also exist in the
					// transactions.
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
							// In model mode, numeric offer fields appear under their average
							// names, as doWork names them.
							for (String attr_name : getParameterAsString("Offer Fields").split("\\|")) 
								if (((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(attr_name) != null) {								
									AttributeMetaData l_attr = ((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(attr_name);
									if ((l_attr.getValueType() == Ontology.REAL) || (l_attr.getValueType() == Ontology.INTEGER) || (l_attr.getValueType() == Ontology.NUMERICAL)) 
										olb_emd.addAttribute(new AttributeMetaData( GetLabelAttrName(l_attr.getName()) , l_attr.getValueType()));
									else olb_emd.addAttribute(l_attr);
								}
						}
					}
					
					// Customer and observation ID columns copy the type of the questionnaire or
					// transaction ID field, defaulting to nominal.
					int ipft_cust_VT = Ontology.NOMINAL;
					if (qst.isConnected() && getParameterAsBoolean("Questionary Observations")) {
						if ((((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest ID"))) != null)
							ipft_cust_VT = ((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest ID")).getValueType();
					} else if ((((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(getParameterAsString("ID Field"))) != null) 
							ipft_cust_VT = ((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(getParameterAsString("ID Field")).getValueType();
						
					// Same order as the profit rows written by OutputData and read from the profit
					// file.
					pft_emd.addAttribute(new AttributeMetaData("Observation", Ontology.INTEGER));
					pft_emd.addAttribute(new AttributeMetaData("Action", Ontology.INTEGER));
					pft_emd.addAttribute(new AttributeMetaData("Profit", Ontology.REAL));	
					pft_emd.addAttribute(new AttributeMetaData("Segment", Ontology.NOMINAL));
					pft_emd.addAttribute(new AttributeMetaData("Customer", ipft_cust_VT));
					pft_emd.addAttribute(new AttributeMetaData("ObservDate", Ontology.DATE));										
					pft_emd.addAttribute(new AttributeMetaData("Flag", Ontology.INTEGER));
					pft_emd.addAttribute(new AttributeMetaData("CountParams", Ontology.INTEGER));
					pft_emd.addAttribute(new AttributeMetaData("Prognosis", Ontology.REAL));					
					
					int iobs_id_VT = Ontology.NOMINAL;
					if (qst.isConnected() && getParameterAsBoolean("Questionary Observations")) {
						if ((((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest ID"))) != null)
							iobs_id_VT = ((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest ID")).getValueType();
					} else if ((((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(getParameterAsString("ID Field"))) != null) 
							iobs_id_VT = ((ExampleSetMetaData)trn.getMetaData()).getAttributeByName(getParameterAsString("ID Field")).getValueType();
					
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
					
					// With questionnaires connected, the period table gains an ID column typed
					// like the questionnaire ID.
					if (qst.isConnected()) {
						AttributeMetaData id_attr = ((ExampleSetMetaData)qst.getMetaData()).getAttributeByName(getParameterAsString("Quest ID"));
						if (id_attr != null) {
							AttributeMetaData dummy = prd_emd.getAttributeByName("ID");
							if (dummy != null)
								prd_emd.removeAttribute(dummy);
							prd_emd.addAttribute(new AttributeMetaData(id_attr.getName(), id_attr.getValueType()));
						} else prd_emd.addAttribute(new AttributeMetaData("ID", Ontology.INTEGER));
					} 
					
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
					// Offers and model exist only after a model run.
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

 /**
  * Saves the current process XML, moves the engine's profit file into the project folder and
  * writes a project XML describing the settings and the segment tree. It does nothing when no main
  * process is known. Each step logs its own failure instead of stopping the others.
  */
 private void saveXMLAndProfitFiles(File profitFile, ExampleSet segmentsSet) throws Exception
 {
	if (mainRMProcess != null)
	{

	 // save the RMP file
	 File rmpFile = null;
	 { // saving local RMP

		// Files are named after the process, inside the project directory.
		rmpFile = new File(sProjectDirectory + File.separator + mainRMProcessName + ".rmp");

		BufferedWriter wrRMP = null;
		try
		{
		 String processXML = mainRMProcess.getRootOperator().getXML(true);
		 wrRMP = new BufferedWriter(new FileWriter(rmpFile));

		 wrRMP.write(processXML);
		 wrRMP.close();
		}
		catch (Exception e)
		{
		 if (wrRMP != null)
		 {
			wrRMP.close();
		 }
		 WriteLog(Level.SEVERE, String.format("Save the RMP file %s failed (%s).", rmpFile.getPath(), e.getMessage()));
		}
	 }

	 // move the profit file into the project directory
	 File profitFileNew = new File(sProjectDirectory + File.separator + mainRMProcessName + ".txt");
	 try
	 {
		if (profitFile != null)
		{
		 // The old copy is removed first, so the rename can succeed even when a file of that name
		 // already exists.
		 profitFileNew.delete();
		 profitFile.renameTo(profitFileNew);
		}
	 }
	 catch (Exception e)
	 {
		WriteLog(Level.SEVERE, String.format("Save the profit file %s failed (%s).", profitFileNew.getPath(), e.getMessage()));
	 }

	 // save the LSP model file
	 File lspFile = new File(sProjectDirectory + File.separator + mainRMProcessName + ".lsp");
	 BufferedWriter wrModel = null;
	 try
	 {
		wrModel = new BufferedWriter(new FileWriter(lspFile));

		// Paths written into the project point at the files the engine used during this run.
		String ParamDir = sProjectDirectory + File.separator + "Param.dat";
		String ProfitDir = profitFileNew.getPath();

		wrModel.write("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n");
		wrModel.write("<LSProject Name=\"" + mainRMProcessName + "-Model\"" + " Version=\"1\"" + " DecimalSeparator=\""
			+ DecimalFormatSymbols.getInstance().getDecimalSeparator() + "\">\r\n");
		// Percent parameters are stored as fractions, e.g. 90 becomes 0.9.
		wrModel.write("<Data SegmentLevel=\"" + getParameterAsInt("Levels") + "\"" + " MaxProfitStd=\""
			+ getParameterAsInt("Count Standard Deviation") + "\"" + " Reliability=\""
			+ (getParameterAsDouble("Reliability, %") / 100.0) + "\"" + " MinParamsForSegmentation=\""
			+ (getParameterAsDouble("Min Characteristics Needed, %") / 100.0) + "\"" + " TreatClients=\"1\"" + " CountParams=\""
			+ Long.toString(uniqueParameterValuesNumber) + "\"" + " CountObservs=\"0\"" + " ParamFileName=\"" + ParamDir
			+ "\"" + " ParamIncludeFileName=\"\"" + " ParamExludeFileName=\"\"" + " SaveOnlyGoodProfits=\"False\""
			+ " RedundancyObservations=\"1\"");
		// LeastDistance is the inverse of "Least Squares", matching the start parameter sent to
		// the engine.
		if (!getParameterAsBoolean("Least Squares"))
		{
		 wrModel.write(" LeastDistance=\"True\"");
		}
		else
		{
		 wrModel.write(" LeastDistance=\"False\"");
		}
		if (getParameterAsBoolean("Not Specify Model"))
		{
		 wrModel.write(" NotSpecifyModel=\"True\"");
		}
		else
		{
		 wrModel.write(" NotSpecifyModel=\"False\"");
		}
		wrModel.write("/>");

		wrModel.write("<Actions>");
		wrModel.write("<Action Name=\"1\" ID=\"1\" ProfitFileName=\"" + ProfitDir + "\">");
		wrModel.write("<AlgorithmScript Command=\"\" FileName=\"Algorithms\\Control_Surfaces.pl\" Params=\"\">");
		wrModel.write("<HTML>&lt;![CDATA[&lt;!DOCTYPE HTML &gt;&lt;html&gt;&lt;body&gt;LST SolreVex&lt;/body&gt;&lt;/html&gt;]]&gt;</HTML>");
		wrModel.write("</AlgorithmScript>");
		wrModel.write("<Tree>");

		String sSegId = "";
		String sSegIdPrev = "";
		// Rows must come grouped by Seg_ID, as InsertRows adds them: a new ID closes the previous
		// SegmentData element and opens another with the segment totals. Each row then adds one
		// BestParam child.
		for (Example e : segmentsSet)
		{
		 Attribute attr = e.getAttributes().get("Seg_ID");
		 sSegId = GetValueAsString(e.getValue(attr), attr);
		 if (!sSegId.equals(sSegIdPrev) || sSegIdPrev.equals(""))
		 {
			if (sSegIdPrev.equals(""))
			{
			 wrModel.write("<SegmentData ");
			}
			else
			{
			 wrModel.write("</SegmentData>");
			 wrModel.write("<SegmentData ");
			}
			sSegIdPrev = sSegId;

			// add segment node, first write segment ID, from field "Seg_ID"
			wrModel.write("Id=\"" + sSegId + "\" ");

			// write segment ObservationCount, from field "Seg_ObservationCnt"
			attr = e.getAttributes().get("Seg_ObservationCnt");
			wrModel.write("ObservationCount=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");

			// ObservationFlag-Values, from fields "Seg_ObservFlagXCnt"
			attr = e.getAttributes().get("Seg_ObservFlag_1Cnt");
			wrModel.write("ObservationFlag_1Cnt=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			attr = e.getAttributes().get("Seg_ObservFlag_2Cnt");
			wrModel.write("ObservationFlag_2Cnt=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			attr = e.getAttributes().get("Seg_ObservFlag0Cnt");
			wrModel.write("ObservationFlag0Cnt=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			attr = e.getAttributes().get("Seg_ObservFlag1Cnt");
			wrModel.write("ObservationFlag1Cnt=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			attr = e.getAttributes().get("Seg_ObservFlag2Cnt");
			wrModel.write("ObservationFlag2Cnt=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			attr = e.getAttributes().get("Seg_ObservFlag3Cnt");
			wrModel.write("ObservationFlag3Cnt=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");

			attr = e.getAttributes().get("Seg_ObservFlag_1Profit");
			wrModel.write("ObservationFlag_1Profit=\"" + Double.toString(e.getValue(attr)) + "\" ");
			attr = e.getAttributes().get("Seg_ObservFlag_2Profit");
			wrModel.write("ObservationFlag_2Profit=\"" + Double.toString(e.getValue(attr)) + "\" ");
			attr = e.getAttributes().get("Seg_ObservFlag0Profit");
			wrModel.write("ObservationFlag0Profit=\"" + Double.toString(e.getValue(attr)) + "\" ");
			attr = e.getAttributes().get("Seg_ObservFlag1Profit");
			wrModel.write("ObservationFlag1Profit=\"" + Double.toString(e.getValue(attr)) + "\" ");
			attr = e.getAttributes().get("Seg_ObservFlag2Profit");
			wrModel.write("ObservationFlag2Profit=\"" + Double.toString(e.getValue(attr)) + "\" ");
			attr = e.getAttributes().get("Seg_ObservFlag3Profit");
			wrModel.write("ObservationFlag3Profit=\"" + Double.toString(e.getValue(attr)) + "\" ");

			// total segment profit, from field "Seg_Profit"
			attr = e.getAttributes().get("Seg_Profit");
			wrModel.write("Profit=\"" + Double.toString(e.getValue(attr)) + "\" ");

			// total segment quadro profit, from field "Seg_QuadroProfit"
			attr = e.getAttributes().get("Seg_QuadroProfit");
			wrModel.write("QuadroProfit=\"" + Double.toString(e.getValue(attr)) + "\" ");

			// from field "Seg_StdAvrQuadroProfit"
			attr = e.getAttributes().get("Seg_StdAvrQuadroProfit");
			wrModel.write("StdAvrQuadroProfit=\"" + Double.toString(e.getValue(attr)) + "\" ");
			wrModel.write(">");
		 }

		 // add node for best model (if it not empty):
		 // write name of the best model, from field "BP_Name";
		 attr = e.getAttributes().get("BP_Name");
		 // Rows of a segment without best parameters have an empty name and add no child.
		 String sValue = GetValueAsString(e.getValue(attr), attr);
		 if (sValue != null && sValue.length() > 0)
		 {
			wrModel.write("<BestParam ");
			// Quotes become apostrophes and ampersands are escaped so the name stays a valid
			// attribute value.
			wrModel.write("Name=\"" + sValue.replace('\"', '\'').replaceAll("&", "&amp;") + "\" ");
			// write value of the best model, from field "BP_Value"
			attr = e.getAttributes().get("BP_Value");
			wrModel.write("Value=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			// write side value, from field "BP_Side"
			attr = e.getAttributes().get("BP_Side");
			wrModel.write("Side=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			// write profit, from field "BP_Profit"
			attr = e.getAttributes().get("BP_Profit");
			wrModel.write("Profit=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			// write ObservationCount, from field "BP_ObservationCount"
			attr = e.getAttributes().get("BP_ObservationCount");
			wrModel.write("ObservationCount=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			// write PDP, from field "BP_PDP"
			attr = e.getAttributes().get("BP_PDP");
			wrModel.write("PDP=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			// write Student, from field "BP_Student"
			attr = e.getAttributes().get("BP_Student");
			wrModel.write("Student=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			// write BinmlCffcnt, from field "BP_BinmlCffcnt"
			attr = e.getAttributes().get("BP_BinmlCffcnt");
			wrModel.write("BinmlCffcnt=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			// write count attempt, from field "BP_CntAttempt"
			attr = e.getAttributes().get("BP_CntAttempt");
			wrModel.write("CntAttempt=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			// write best model function, from field "BP_Function"
			attr = e.getAttributes().get("BP_Function");
			wrModel.write("Formula=\"" + GetValueAsString(e.getValue(attr), attr) + "\" ");
			wrModel.write("/>");
		 }
		}
		// Closes the last segment element, which no later ID change closed.
		wrModel.append("</SegmentData>");
		wrModel.append("</Tree>");
		wrModel.append("</Action>");
		wrModel.append("</Actions>");
		wrModel.append("</LSProject>");

		wrModel.close();
	 }
	 catch (Exception e)
	 {
		WriteLog(Level.SEVERE, String.format("Save the model file %s failed (%s).", lspFile.getPath(), e.getMessage()));
		if (wrModel != null)
		{
		 wrModel.close();
		}
	 }
	}
 }

 @Override
 protected void finalize() throws Throwable
 {
	// Destroys the engine process held in pr when the operator object is finalized.
	pr.destroy();
	pr = null;
 }

	//
	// Methods
	//
	@Override
	public void doWork() throws OperatorException {

		// Resets per-run state: the timing buckets, the questionnaire cursor, observation
		// numbering and the period array size.
		StartTime();

		QuestCurRowIdx = 0;
		ObsNumPP = -1;
		PeriodCount = 0;
		ArrayPeriodsCount = MAX_PERIODS_SIZE;

		ExampleSet trn_Set = null;
		ExampleSet ilb_Set = null;
		ExampleSet qst_Set = null;
		ExampleSet prd_Set = null;
		ExampleSet chr_Set = null;
		ExampleSet obs_Set = null;
		ExampleSet olb_Set = null;
		ExampleSet pft_Set = null;
		ExampleSet seg_Set = null;
		ExampleSet bpr_Set = null;
		ExampleSet sbp_Set = null;

		ObservationAttributes.clear();
		CharacterAttributes.clear();
		ProfitAttributes.clear();
		LabelAttributes.clear();
		LabelNumericAttribute.clear();

		// Fresh tables on every run; ListenOutThread fills them in model mode.
		MemoryExampleTable SegmentTable = new MemoryExampleTable(
				SegmentAttributes);
		MemoryExampleTable BestParamTable = new MemoryExampleTable(
				BestParamAttributes);
		MemoryExampleTable SegmentAndBestParamTable = new MemoryExampleTable(
				SegmentAndBestParamsAttributes);

		try {

			// *** Paths
			// If a directory is given, its disk must exist;
			// otherwise the system temp directory is used.
			//

			paramWorkDirectory = getParameterAsString("Path to temporary data");
			// A given path is made absolute, because the engine runs with the work directory as
			// its working directory and receives paths below it.
			if ((paramWorkDirectory != null) && !paramWorkDirectory.trim().equals("")) {
				// absolute, as the engine runs in the work directory and is handed paths below it
				paramWorkDirectory = new File(paramWorkDirectory).getAbsolutePath();
				File RMfolder = new File(paramWorkDirectory);
				// Walks up to the root so a missing drive can be reported; in that case the run
				// ends without output.
				while (RMfolder.getParentFile() != null) {
					RMfolder = RMfolder.getParentFile();
				}

				if (!RMfolder.exists()) {
					WriteLog(Level.SEVERE, String.format("Disk %s not found in \"%s\" value %s", RMfolder.getPath(), "Path to temporary data", paramWorkDirectory)
							);
					return;
				}
			} else {
				// Without a path, the system temporary folder is used, and engine files are
				// re-extracted when they differ from the jar.
				paramWorkDirectory = System.getProperty("java.io.tmpdir") + File.separator + "LSM";
			}

			// *** Paths
			MainFrame mainFrame = (MainFrame) MainFrame.getApplicationFrame();
			if (mainFrame != null) {
				mainRMProcess = mainFrame.getProcess();
				ProcessLocation loc = mainRMProcess.getProcessLocation();
				if (loc != null) {
					mainRMProcessName = loc.getShortName();
					// These names get a suffix so the project folder does not clash with the
					// folders the engine files are extracted to.
					if ((mainRMProcessName.equalsIgnoreCase("bin")) || (mainRMProcessName.equalsIgnoreCase("languages")) || (mainRMProcessName.equalsIgnoreCase("temp"))) {
						mainRMProcessName = mainRMProcessName + "_";
					}
				}
			}
			sProjectDirectory = paramWorkDirectory + File.separator + mainRMProcessName;

			//
			// Get Parameters
			//
			paramQuestObsMode = getParameterAsBoolean("Questionary Observations");
			// Mode "Model" builds a model through the engine; "Prognosis" scores customers against
			// an input model.
			paramModelMode = getParameterAsString("Mode").equals(PARAMETER_MODE_NAMES[0]);
			paramPrognosisMode = getParameterAsString("Mode").equals(PARAMETER_MODE_NAMES[1]);
			paramObsPartSize = getParameterAsInt("Number Of Observations To Show");

			// Parses midnight of the epoch day in the local zone, giving the negated zone offset
			// in ms.
			DATE_TIMEZONE_OFFSET = (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")).parse("01-01-1970 00:00:00").getTime();
			DATE_1970_01_01 = DATE_TIMEZONE_OFFSET;
			DATE_TIMEZONE_OFFSET = 0;

			// Holds binary blocks for the engine until WriteBuffer sends them.
			ByteBuffer bOutputObs = ByteBuffer.allocate(BUFFER_SIZE * 4);
			bOutputObs.order(ByteOrder.LITTLE_ENDIAN);

			// Nothing is computed unless a model is being built or a model input is connected.
			if (paramModelMode || mod_in.isConnected()) {
				//
				// Start Listen Thread
				//
				ListenOutThread lss_o_thread = new ListenOutThread();
				Thread LssOutThread = new Thread(lss_o_thread);

				ListenErrorThread lss_e_thread = new ListenErrorThread();
				Thread LssErrorThread = new Thread(lss_e_thread);

				//
				// Define input example set
				//
				trn_Set = (ExampleSet) trn.getDataOrNull();
				qst_Set = (ExampleSet) qst.getDataOrNull();

				// All field checks run before any data is read or the engine started.
				TestParams(trn_Set, qst_Set);

				DataRowFactory factory = new DataRowFactory(
						DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

				// SegBP maps a segment ID to all column values of its first model row; Seg holds
				// the IDs of segments with positive PDP, which the prognosis walk may enter.
				HashMap<String, HashMap> SegBP = new HashMap<String, HashMap>(
						100);
				HashMap<String, Boolean> Seg = new HashMap<String, Boolean>(100);
				MemoryExampleTable ProfitTable = null;

				HashMap<String, Integer> InLabels = null;
				HashMap<String, Boolean> InLabelsUniq = null;
				HashMap<String, List> InLabelNumbers = null;

				//
				// Load the model or open the segmentation process
				//
				if (!paramModelMode) {
					// Prognosis: the model's example set is checked and indexed by segment.
					LifeStyleModel model = null;
					try {
						model = mod_in
								.getData(LifeStyleModel.class);
						sbp_Set = model.getExampleSet();
					} catch (Exception e) {
						throw new Exception(
								"Incorrect Model class ("
										+ mod_in.getData().getClass()
												.toString()
										+ "). Need class LifeStyleModel.");
					}

					Iterator<Attribute> i = sbp_Set.getAttributes().allAttributes();
					while (i.hasNext()) {
						Attribute attr = i.next();
						// ID and name columns must be nominal, because they are read back through
						// their mappings.
						if (((attr.getName().equals("BP_ID")) || (attr.getName().equals("BP_Name"))) && (!IsText(attr))) {
							WriteLog(Level.SEVERE, "Incorrect Model attribute type (" + attr.getName()
									+ "). Need type NOMINAL.");
							throw new Exception("Incorrect Model attribute type ("
									+ attr.getName() + "). Need type NOMINAL.");
						}

						if ((attr.getName().equals("BP_PDP"))
								|| (attr.getName().equals("BP_Value"))
								|| (attr.getName().equals("BP_Profit"))
								|| (attr.getName().equals("BP_ObservationCount"))) {
							if ((attr.getValueType() != Ontology.REAL)
									&& (attr.getValueType() != Ontology.NUMERICAL)
									&& (attr.getValueType() != Ontology.INTEGER)) {
								WriteLog(Level.SEVERE,
										"Incorrect Model attribute type ("
												+ attr.getName()
												+ "). Need type REAL, NUMERICAL or INTEGER.");
								throw new Exception(
										"Incorrect Model attribute type ("
												+ attr.getName()
												+ "). Need type REAL, NUMERICAL or INTEGER.");
							}
						}
					}

					// Splits the model rows by segment; only the first row of each segment is
					// kept, so a segment's first best parameter is the one used for scoring.
					SplittedExampleSet splitted = SplittedExampleSet
							.splitByAttribute(
									sbp_Set,
									sbp_Set.getAttributes().get("Seg_ID"));
					for (int i1 = 0; i1 < splitted.getNumberOfSubsets(); i1++) {
						splitted.selectSingleSubset(i1);
						if (splitted.size() > 0) {
							HashMap hmBP = new HashMap(20);
							Double dPDP = null;
							String sSegID = null;

							dPDP = splitted.getExample(0).getValue(
									splitted.getExample(0).getAttributes()
											.get("BP_PDP"));
							sSegID = GetStrValue(splitted.getExample(0),
									splitted.getExample(0).getAttributes()
											.get("Seg_ID"));
							// Rows without a segment ID are ignored.
							if (!sSegID.equals("")) {
								Iterator<Attribute> i_sbp = splitted
										.getExample(0).getAttributes()
										.allAttributes();
								while (i_sbp.hasNext()) {
									Attribute sbp_attr = i_sbp.next();
									hmBP.put(sbp_attr.getName(), splitted
											.getExample(0).getValue(sbp_attr));
								}
								if (dPDP > 0)
									Seg.put(sSegID, true);
								SegBP.put(sSegID, hmBP);
							}
						}
					}
				} else {
					File RMFolder = new File(sProjectDirectory);
					RMFolder.mkdirs();
					// Kills any engine left over from an earlier run before starting a new one.
					CheckStop(true);

					// The language file is only extracted, not run; the engine presumably reads it
					// from the work directory's Languages folder.
					ExtractAndRunProcess(
							"language_default.txt",
							paramWorkDirectory + File.separator + "Languages",
							paramWorkDirectory,
							(getParameterAsString("Path to temporary data").trim().equals("")) ? true
									: false, false);

					// Extract from JAR file
					pr = ExtractAndRunProcess(
							"LifeStyleSegmentation.exe",
							paramWorkDirectory + File.separator + "bin",
							paramWorkDirectory,
							(getParameterAsString("Path to temporary data").trim().equals("")) ? true
									: false);

					// The engine's stdin receives settings and blocks, its stdout is decoded by
					// ListenOutThread and its stderr is logged by ListenErrorThread.
					osOutData = new BufferedOutputStream(pr.getOutputStream());
					isInData = new BufferedInputStream(pr.getInputStream());
					isErrorData = new BufferedInputStream(pr.getErrorStream());

					StringBuffer StartParamBuffer = new StringBuffer(2048);

					// Settings are sent as "key<TAB>value<CR><LF>" lines.
					StartParamBuffer.append("CalculatorMode\t1\t2\r\n");

					StartParamBuffer.append("DecimalSeparator\t"
							+ DecimalFormatSymbols.getInstance()
									.getDecimalSeparator() + "\r\n");

					StartParamBuffer
							.append("Reliability\t"
									+ Double.toString(getParameterAsDouble("Reliability, %") / 100.0)
									+ "\r\n");

					StartParamBuffer
							.append("MaxProfitStd\t"
									+ Integer.toString(getParameterAsInt("Count Standard Deviation"))
									+ "\r\n");

					// Memory in MB times 87382 records per MB; the parameter's upper bound keeps
					// this within int range.
					StartParamBuffer
							.append("CountParametersInSortingFile\t"
									+ Integer.toString(getParameterAsInt("Temporary memory, MB")
											* COUNT_PARAM_IN_1MB)
									+ "\r\n");

					StartParamBuffer
							.append("Levels\t"
									+ Integer.toString(getParameterAsInt("Levels"))
									+ "\r\n");

					StartParamBuffer.append("ParamsFileName\t"
							+ sProjectDirectory + File.separator + "Param.dat\r\n");

					StartParamBuffer.append("ActiveActionIndex\t"
							+ Integer.toString(ACTION_ID) + "\r\n");

					StartParamBuffer.append("SaveOnlyGoodProfits\t" + "0\r\n");

					StartParamBuffer
							.append("ReadObservFromSTDIN\t" + "1\r\n");

					// LeastDistance is 1 when "Least Squares" is off.
					StartParamBuffer
							.append("LeastDistance\t"
									+ Integer.toString(getParameterAsBoolean("Least Squares") ? 0
											: 1) + "\r\n");

					StartParamBuffer
							.append("NotSpecifyModel\t"
									+ Integer.toString(getParameterAsBoolean("Not Specify Model") ? 1
											: 0) + "\r\n");

					StartParamBuffer.append("TreatDataCapacity\t" + "1\r\n");

					StartParamBuffer
							.append("MinParamsForSegmentation\t"
									+ Double.toString(getParameterAsDouble("Min Characteristics Needed, %") / 100.0)
									+ "\r\n");

					StartParamBuffer
							.append("Action\t"
									+ Integer.toString(ACTION_ID)
									+ "\t"
									+ "ProfitsFileName\t"
									+ (sProjectDirectory + File.separator + "Profit.txt")
									+ "\r\n");

					// end-of-parameters marker
					StartParamBuffer.append((char) 26);

					StartParamBuffer.append("\r\n");

					osOutData.write(StartParamBuffer.toString().getBytes());

					osOutData.flush();
					// Gives the engine time to read its settings before the listener threads
					// start.
					Thread.sleep(2000);

					// Tables and flags are handed over before start; the thread writes them while
					// doWork only reads bEndObs until the thread ends.
					lss_o_thread.SegmentData = SegmentTable;
					lss_o_thread.BestParamData = BestParamTable;
					lss_o_thread.SegmentsAndBestParams = SegmentAndBestParamTable;
					lss_o_thread.sOutputDir = sProjectDirectory;
					lss_o_thread.bEndObs = false;

					LssOutThread.start();
					LssErrorThread.start();

				}

				Attribute IDAttribute = null;
				Attribute DateAttribute = null;
				Attribute AmountAttribute = null;
				List<Attribute> NumericAttributes = null;
				// Every numeric transaction column except the ID is summed as a characteristic.
				if (trn_Set != null) {
					IDAttribute = trn_Set.getAttributes().get(
							getParameterAsString("ID Field"));
					DateAttribute = trn_Set.getAttributes().get(
							getParameterAsString("Date Field"));
					AmountAttribute = trn_Set.getAttributes().get(
							getParameterAsString("Value Field"));
					NumericAttributes = new ArrayList<Attribute>();
					Iterator<Attribute> i = trn_Set.getAttributes()
							.allAttributes();
					while (i.hasNext()) {
						Attribute attr = i.next();
						if (!attr.getName().equals(
								getParameterAsString("ID Field"))) {
							if ((attr.getValueType() == Ontology.INTEGER)
									|| (attr.getValueType() == Ontology.REAL)
									|| (attr.getValueType() == Ontology.NUMERICAL))
								NumericAttributes.add(attr);
						}
					}
				}
				Attribute qstIDAttribute = (qst_Set == null) ? null : qst_Set
						.getAttributes().get(getParameterAsString(
								"Quest ID"));
				Attribute qstDateAttribute = null;
				if ((qst_Set != null)
						&& (getParameterAsString("Quest Date") != null)
						&& (!getParameterAsString("Quest Date")
								.equals(""))) {
					qstDateAttribute = qst_Set.getAttributes().get(
							getParameterAsString("Quest Date"));
				}
				Attribute qstControlGroupAttribute = ((qst_Set == null) ? null
						: qst_Set.getAttributes().get(
								getParameterAsString("Control Group Field")));

				List<String> PeriodTypes = new ArrayList<String>();
				// Period types apply only when "Periods:" is on; "" always stays as the
				// whole-period variant.
				if (getParameterAsBoolean("Periods:")) {
					for (String PeriodType : PERIOD_TYPES) {
						if (getParameterAsBoolean(PeriodType)) {
							PeriodTypes.add(PeriodType);
						}
					}
				}
				PeriodTypes.add(""); // No period in Characteristic Name (All
										// Period no filter).

				if ((getParameterAsBoolean("Questionary Observations"))
						&& (AmountAttribute == null)) {
					// In questionnaire mode without a transaction value field, the questionnaire
					// value field is used.
					AmountAttribute = (qst_Set == null) ? null : qst_Set
							.getAttributes().get(
									getParameterAsString("Value Field "));
				}

				//
				// Prepare Labels (Synonym)
				//
				if (getParameterAsString("Mode").equals(
						PARAMETER_MODE_NAMES[1])) {
					// Prognosis from transactions: each offer-set row becomes a key of its values
					// joined by newlines. InLabels maps the key to the row's position,
					// InLabelsUniq records the keys of the text columns only, and InLabelNumbers
					// holds the values of the average columns by row position.
					InLabels = new HashMap<String, Integer>(); // old labels
																// (first for
																// all string
																// label
																// fields) must
																// be
																// overwritten
					InLabelsUniq = new HashMap<String, Boolean>(); // old labels
																	// (first
																	// for all
																	// string
																	// label
																	// fields)
																	// must be
																	// overwritten
					InLabelNumbers = new HashMap<String, List>(); // labels -
																	// numeric
																	// fields

					Iterator<Attribute> i;
					if (iof.isConnected()) {
						ilb_Set = (ExampleSet) iof.getData();
					} else {
						// placeholder set if no offers are connected
						double[][] tmp = new double[1][1];
						// A one-cell placeholder set stands in when no offers are connected.
						ilb_Set = ExampleSetFactory.createExampleSet(tmp);
					}

					if (!paramQuestObsMode) {

						i = ilb_Set.getAttributes().allAttributes();
						while (i.hasNext()) {
							Attribute l_attr = i.next();

							// A column whose name survives the round trip through
							// GetNumericAttrName, such as "AverageWtd(Price)", is an average
							// column; others are label columns, looked up by name in the
							// transactions.
							if (GetLabelAttrName(GetNumericAttrName(l_attr.getName()))
									.equals(l_attr.getName())) {
								List<Double> lNumericValues = new ArrayList<Double>();
								InLabelNumbers.put(l_attr.getName(), lNumericValues);
								LabelNumericAttribute.add(AttributeFactory
										.createAttribute(
												GetNumericAttrName(l_attr.getName()),
												l_attr.getValueType()));
							} else {
								LabelAttributes.add(trn_Set.getAttributes().get(
										l_attr.getName()));
							}

						}

						Integer iPos = 0;
						boolean bFirstRec = true;
						boolean bFirstRecAll = true;
						String sKey = "";
						String sKeyUniq = "";
						for (Example example : ilb_Set) {
							sKey = "";
							sKeyUniq = "";

							bFirstRec = true;
							bFirstRecAll = true;

							i = example.getAttributes().allAttributes();
							while (i.hasNext()) {
								Attribute l_attr = i.next();

								if (GetLabelAttrName(GetNumericAttrName(l_attr.getName()))
										.equals(l_attr.getName())) {
									InLabelNumbers
											.get(l_attr.getName())
											.add(iPos, example.getValue(l_attr));
								} else {
									if (!bFirstRec)
										sKeyUniq = sKeyUniq + "\n";
									bFirstRec = false;
									sKeyUniq = sKeyUniq
											+ GetValueAsString(
													example.getValue(l_attr),
													l_attr);
								}

								if (!bFirstRecAll)
									sKey = sKey + "\n";
								bFirstRecAll = false;
								sKey = sKey
										+ GetValueAsString(
												example.getValue(l_attr),
												l_attr);
							}

							// A repeated key keeps the position of its last row.
							InLabels.put(sKey, iPos); // old labels (first for
														// all string label
														// fields) must be
														// overwritten
							InLabelsUniq.put(sKeyUniq, true);

							iPos++;
						}
					}

					// With no offers, one empty key still gives each customer one observation to
					// score.
					if (InLabels.isEmpty()) {
						InLabels.put("", 0);
					}

				}

				// Model building from transactions: offer fields are the selected columns other
				// than ID, date and value, split into text labels and numeric fields.
				if ((!paramQuestObsMode) && (InLabels == null)) {

					LabelAttributes.clear();
					LabelNumericAttribute.clear();

					List<String> attr_names = Arrays
							.asList(getParameterAsString("Offer Fields").split(
									"\\|"));
					List<String> removeAttr_names = Arrays
							.asList(new String[] { IDAttribute.getName(),
									DateAttribute.getName(),
									AmountAttribute.getName() });
					Iterator<Attribute> i = trn_Set.getAttributes()
							.allAttributes();
					while (i.hasNext()) {
						Attribute attr = i.next();
						if ((!removeAttr_names.contains(attr.getName()))
								&& (attr_names.contains(attr.getName()))) {
							if (IsText(attr)) {
								LabelAttributes.add(attr);
							} else {
								LabelNumericAttribute.add(attr);
							}
						}
					}
				}
				// Removes the ID column that an earlier questionnaire run appended, so the period
				// table has the four fixed columns again.
				if (PeriodAttributes.size() >= 5)
					PeriodAttributes.remove(PeriodAttributes.size() - 1);
				if (paramQuestObsMode) {
					Attribute attr;
					if (qstIDAttribute != null) {
						attr = AttributeFactory.createAttribute(
								qstIDAttribute.getName(),
								qstIDAttribute.getValueType());
						if (IsText(attr)) {
							attr.setMapping(qstIDAttribute.getMapping());
						}
					} else {
						attr = AttributeFactory.createAttribute("ID", Ontology.INTEGER);
					}
					PeriodAttributes.add(attr);
				}

				// Scans transactions once for the date range and the ID sort order.
				double old_id = Double.NaN;
				int iSort = 0;

				CheckTime("Data preparation.");

				double MinDate = 0.0;
				double MaxDate = 0.0;
				int CountRecords = 0;
				if (trn_Set != null) {
					for (Example example : trn_Set) {
						// A bound of 0 counts as unset, so the first date always replaces it.
						if (((MinDate > example.getValue(DateAttribute)) || (MinDate == 0))) {
							MinDate = example.getValue(DateAttribute);
						}
						if (((MaxDate < example.getValue(DateAttribute)) || (MaxDate == 0))) {
							MaxDate = example.getValue(DateAttribute);
						}
						if (!Double.isNaN(old_id)) {
							iSort = SortTest(iSort, old_id, example
									.getValue(IDAttribute), IDAttribute, trn,
									false);
						}
						old_id = example.getValue(IDAttribute);
						CountRecords++;
					}
				}

				CheckTime("Finding first and last transaction.");

				// The questionnaire sort check only looks at its first ID change, here; later
				// pairs are checked during the merge, with the same direction as the transactions.
				if ((qst_Set != null) && (qstIDAttribute != null)) {
					old_id = Double.NaN;
					for (Example example : qst_Set) {
						if (!Double.isNaN(old_id)) {
							iSort = SortTest(iSort, old_id, example
									.getValue(qstIDAttribute), qstIDAttribute,
									qst, true);
							if (old_id != example.getValue(qstIDAttribute))
								break;
						}
						old_id = example.getValue(qstIDAttribute);
					}
				}

				CheckTime("Checking Questionnaire sorting.");

				PeriodsDates = new ArrayList<Double[]>(ArrayPeriodsCount);
				MemoryExampleTable PeriodsTable = new MemoryExampleTable(
						PeriodAttributes);

				int TargetPeriod = getParameterAsInt("Target Period"); // days
				int HistoryPeriod = getParameterAsInt("History Period"); // days
				double MinDateForPrognose = MinDate;

				PeriodCount = 0;
				ArrayPeriodsCount = MAX_PERIODS_SIZE;
				// Without any transaction dates, questionnaire periods are not checked against a
				// range.
				bQuestCheckHistoryPeriodRange = (MinDate != 0.0)
						|| (MaxDate != 0.0);
				if (!paramQuestObsMode) {
					// Number of whole target periods that fit after one history period. For
					// example, 100 days of data with H = 13 and T = 3 give (87/3 - 0.5) = 28.5,
					// rounded to 29; 86 days give 28.17, rounded to 28.
					PeriodCount = (int) Math
							.round(((MaxDate - MinDate) / 8.64E07 - HistoryPeriod)
									/ TargetPeriod - 0.5);
					if (getParameterAsString("Mode").equals(
							PARAMETER_MODE_NAMES[1])) {
						// Prognosis uses one period with no target, covering only the last
						// HistoryPeriod days plus 1 ms, so older transactions are skipped.
						PeriodCount = 1;
						TargetPeriod = 0;
						MinDateForPrognose = MaxDate - (HistoryPeriod * 8.64E07 + 1.0);
					}

					if (PeriodCount <= 0) {
						throw new Exception(
								"Error. The count of periods is zero.");
					}

					ArrayPeriodsCount = PeriodCount;
					// Builds periods from oldest (i = PeriodCount-1) to newest, so PeriodsDates
					// index 0 is the oldest. For example, with 2 periods, T = 3 and H = 13, period
					// 1 has history 19 to 6 days before MaxDate and target 6 to 3 days before, and
					// period 2 each 3 days later.
					for (int i = PeriodCount - 1; i >= 0; i--) {
						DataRow row = factory.create(4); // create a new row
															// with capacity =
															// 4
						row.set(PeriodAttributes.get(0), PeriodCount - i); // PeriodID
						row.set(PeriodAttributes.get(1), MaxDate
								- ((i + 1) * TargetPeriod + HistoryPeriod) * 8.64E07); // HistoryStart
						row.set(PeriodAttributes.get(2), MaxDate
								- (i + 1) * TargetPeriod * 8.64E07); // TargetStart,
																		// HistoryEnd
						row.set(PeriodAttributes.get(3), MaxDate - i
								* TargetPeriod * 8.64E07); // TargetEnd

						// Create time period
						Double[] dValue = getPeriodsDatesValue();
						// The reference date of a period is its target start, which is also its
						// history end.
						dValue[0] = row.get(PeriodAttributes.get(2));
						dValue[1] = Double.NaN;
						// The middle of the history window splits visits into first and second
						// half.
						dValue[2] = (row.get(PeriodAttributes.get(1)) + row
								.get(PeriodAttributes.get(2))) / 2;
						dValue[3] = 0.0;

						PeriodsDates.add(dValue);
						PeriodsTable.addDataRow(row);
					}
					prd_Set = PeriodsTable.createExampleSet();
					prd_Set.setSource("Periods");
					prd.deliver(prd_Set);
				} else { // Single (whole) period if PeriodCount
							// = 1 (else PeriodCount = 0)
					TargetPeriod = 0;
					// In questionnaire mode, periods come from each customer's questionnaire rows,
					// created by GenerateQuestCharacteristics.
					PeriodCount = 0; // no history
					if (getParameterAsString("Mode").equals(
							PARAMETER_MODE_NAMES[1])) {
						// Prognosis without transactions dates everything at local midnight of the
						// epoch day.
						if ((MaxDate == 0) && (MinDate == 0)) {
							MinDate = DATE_1970_01_01;
							MaxDate = DATE_1970_01_01;
							MinDateForPrognose = DATE_1970_01_01;
						}
						PeriodCount = 1;
						ArrayPeriodsCount = 1;
					}

				}

				// Parameters from Questionary for expand current transaction
				// attributes (QUEST_ANSWER,"COUNT_ANSWERS")
				HashMap<String, Double> Qstionnaire = new HashMap<String, Double>(
						10);

				// Buffers of observations and characteristics per period
				ObsPeriods = new HashMap[ArrayPeriodsCount];
				Char1Periods = new HashMap[ArrayPeriodsCount];
				Char1PeriodsTemp = new HashMap[ArrayPeriodsCount];
				Char2Periods = new HashMap[ArrayPeriodsCount];
				Char3Periods = new HashMap[ArrayPeriodsCount];
				Char3PeriodsTemp = new HashMap[ArrayPeriodsCount];

				// Each period gets its own maps. The Char3 capacity grows with the square of the
				// attribute count, since text values combine with numeric columns.
				for (int i = 0; i < ArrayPeriodsCount; i++) {
					ObsPeriods[i] = new HashMap(250);
					Char1Periods[i] = new HashMap(500);
					Char1PeriodsTemp[i] = new HashMap(500);
					Char2Periods[i] = new HashMap(250 * LabelAttributes.size());
					Char3Periods[i] = new HashMap(100
							* ((trn_Set == null) ? 0 : trn_Set.getAttributes()
									.size()
									* trn_Set.getAttributes().size())
							* PeriodTypes.size());
					Char3PeriodsTemp[i] = new HashMap(32);
				}

				// Offer table columns: text labels sharing their mappings, then average columns
				// for numeric offer fields.
				List<Attribute> OutLabelsAttributes = new ArrayList<Attribute>();
				for (Attribute l_attr : LabelAttributes) {
					Attribute ol_attr = AttributeFactory.createAttribute(l_attr
							.getName(), l_attr.getValueType());
					ol_attr.setMapping(l_attr.getMapping());
					OutLabelsAttributes.add(ol_attr);
				}

				for (Attribute l_attr : LabelNumericAttribute) {
					OutLabelsAttributes.add(AttributeFactory.createAttribute(
							GetLabelAttrName(l_attr.getName()), l_attr
									.getValueType()));
				}

				MemoryExampleTable LabelsTable = new MemoryExampleTable(
						OutLabelsAttributes);

				//
				// Create Observation Table for OUT
				//
				ObservationAttributes.add(AttributeFactory.createAttribute(
						"ObsNum", Ontology.INTEGER));
				// The observation ID column takes the questionnaire ID type in questionnaire mode,
				// otherwise the transaction ID type; text IDs share the source mapping so IDs can
				// be written as indexes.
				if (paramQuestObsMode && (qst_Set != null)) {
					Attribute id_attr;
					if (qstIDAttribute != null) {
						id_attr = AttributeFactory.createAttribute("ID",
								qstIDAttribute.getValueType());
						if (IsText(qst_Set.getAttributes().get(
								getParameterAsString("Quest ID")))) {
							id_attr.setMapping(qst_Set.getAttributes().get(
									getParameterAsString("Quest ID"))
									.getMapping());
						}
					} else {
						id_attr = AttributeFactory.createAttribute("ID",
								Ontology.INTEGER);
					}
					ObservationAttributes.add(id_attr);

					if (!getParameterAsString("Quest Date").equals("")) {
						ObservationAttributes.add(AttributeFactory
								.createAttribute(
										"ObsDate",
										qst_Set.getAttributes()
												.get(
														getParameterAsString("Quest Date"))
												.getValueType()));
					} else {
						ObservationAttributes.add(AttributeFactory
								.createAttribute("ObsDate", Ontology.DATE));
					}
				} else {
					Attribute id_attr = AttributeFactory.createAttribute("ID",
							trn_Set.getAttributes().get(
									getParameterAsString("ID Field"))
									.getValueType());
					if (IsText(trn_Set.getAttributes().get(
							getParameterAsString("ID Field")))) {
						id_attr.setMapping(trn_Set
								.getAttributes()
								.get(getParameterAsString("ID Field"))
								.getMapping());
					}
					ObservationAttributes.add(id_attr);
					ObservationAttributes.add(AttributeFactory.createAttribute(
							"ObsDate", trn_Set.getAttributes().get(
									getParameterAsString("Date Field"))
									.getValueType()));
				}
				// The remaining columns follow the order OutputData writes: TargetValue, Flag,
				// then offer fields.
				ObservationAttributes.add(AttributeFactory.createAttribute(
						"TargetValue", Ontology.REAL));
				ObservationAttributes.add(AttributeFactory.createAttribute(
						"Flag", Ontology.REAL));
				for (Attribute l_attr : LabelAttributes) {
					ObservationAttributes.add(AttributeFactory.createAttribute(
							l_attr.getName(), l_attr.getValueType()));
				}
				for (Attribute l_attr : LabelNumericAttribute) {
					ObservationAttributes.add(AttributeFactory.createAttribute(
							GetLabelAttrName(l_attr.getName()), l_attr
									.getValueType()));
				}
				MemoryExampleTable ObservationsTable = new MemoryExampleTable(
						ObservationAttributes);
				//
				// Create Characteristic Table for OUT
				//
				CharacterAttributes.add(AttributeFactory.createAttribute(
						"ObsNum", Ontology.INTEGER));
				CharacterAttributes.add(AttributeFactory.createAttribute(
						"CharacterName", Ontology.NOMINAL));
				CharacterAttributes.add(AttributeFactory.createAttribute(
						"Value", Ontology.REAL));
				MemoryExampleTable CharactersTable = new MemoryExampleTable(
						CharacterAttributes);
				//
				// Create Profit Table for OUT
				//

				if (getParameterAsString("Mode").equals(
						PARAMETER_MODE_NAMES[1])) {
					// Profit table for prognosis, in the column order OutputData writes. The
					// Segment column shares the model's Seg_ID mapping, so segment IDs stay
					// comparable.
					ProfitAttributes.add(AttributeFactory.createAttribute(
							"Observation", Ontology.INTEGER));
					ProfitAttributes.add(AttributeFactory.createAttribute(
							"Action", Ontology.INTEGER));
					ProfitAttributes.add(AttributeFactory.createAttribute(
							"Profit", Ontology.REAL));
					// Segment attribute must be NOM
					Attribute seg_attr = AttributeFactory.createAttribute(
							"Segment", sbp_Set.getAttributes().get("Seg_ID")
									.getValueType());
					seg_attr.setMapping(sbp_Set.getAttributes().get("Seg_ID")
							.getMapping());
					ProfitAttributes.add(seg_attr);
					if ((qst_Set != null)
							&& (getParameterAsBoolean("Questionary Observations"))) {
						Attribute cust_attr = AttributeFactory
								.createAttribute(
										"Customer",
										qst_Set.getAttributes()
												.get(
														getParameterAsString("Quest ID"))
												.getValueType());
						if (IsText(qst_Set.getAttributes().get(
								getParameterAsString("Quest ID")))) {
							cust_attr.setMapping(qst_Set.getAttributes().get(
									getParameterAsString("Quest ID"))
									.getMapping());
						}
						ProfitAttributes.add(cust_attr);
					} else {
						Attribute cust_attr = AttributeFactory.createAttribute(
								"Customer",
								trn_Set
										.getAttributes()
										.get(
												getParameterAsString("ID Field"))
										.getValueType());
						if (IsText(trn_Set.getAttributes().get(
								getParameterAsString("ID Field")))) {
							cust_attr.setMapping(trn_Set.getAttributes().get(
									getParameterAsString("ID Field"))
									.getMapping());
						}
						ProfitAttributes.add(cust_attr);
					}
					ProfitAttributes.add(AttributeFactory.createAttribute(
							"ObservDate", Ontology.DATE_TIME));
					ProfitAttributes.add(AttributeFactory.createAttribute(
							"Flag", Ontology.INTEGER));
					ProfitAttributes.add(AttributeFactory.createAttribute(
							"CountParams", Ontology.INTEGER));
					ProfitAttributes.add(AttributeFactory.createAttribute(
							"Prognosis", Ontology.REAL));
					// Offer columns are added only when offers come from transactions.
					if (!getParameterAsBoolean("Questionary Observations")) {
						for (Attribute l_attr : LabelAttributes) {
							Attribute new_l_attr = AttributeFactory
									.createAttribute(l_attr.getName(), l_attr
											.getValueType());
							new_l_attr.setMapping(l_attr.getMapping());
							ProfitAttributes.add(new_l_attr);
						}
						for (Attribute n_attr : LabelNumericAttribute) {
							ProfitAttributes.add(AttributeFactory
									.createAttribute(GetLabelAttrName(n_attr
											.getName()), n_attr.getValueType()));
						}
					}
					ProfitTable = new MemoryExampleTable(ProfitAttributes);
				}
				//
				// Main Calculate Cycle
				//

				int out_row = 0;
				// -1 marks that no customer has been read yet.
				double id = -1;
				ObsCount = 0.0;
				int TheRecord = 0;
				boolean bTestInLabels = false;
				String CharacterName = "";
				Double dValue = 0.0;
				Double dValue1 = 0.0;
				String idTemp = "";
				boolean bIncludedInLabels = true;

				CheckTime("Data preparation.");

				if (trn_Set != null) {
					for (Example example : trn_Set) {

						TheRecord++;

						// Logs the percentage of the previous record whenever the integer
						// percentage changes; throttled to about once a second.
						if (((TheRecord - 1) * 100 / CountRecords) != ((TheRecord) * 100 / CountRecords)) {
							WriteLog(Level.INFO, "Processing... "
									+ (((TheRecord - 1) * 100 / CountRecords)
											+ "%"), LOG_PRIOR_LOW);
						}
						if (TheRecord == CountRecords) {
							WriteLog(Level.INFO, "Processing... 100%",
									LOG_PRIOR_NORMAL);
						}

						// The engine may report a limit on observations; no further transactions
						// are read after that.
						if (getParameterAsString("Mode").equals(
								PARAMETER_MODE_NAMES[0])) {
							if (lss_o_thread.bEndObs)
								break;
						}

						// Checking
						idTemp = GetValueAsString(example.getValue(IDAttribute), IDAttribute);
						// Rows without an ID, or without a value when not in questionnaire mode,
						// are skipped.
						if ((idTemp == null)
								|| idTemp.equals("")
								|| (!paramQuestObsMode && Double.valueOf(
										example.getValue(AmountAttribute))
										.isNaN())) {
							continue;
						}


						// Skips transactions before the earliest useful date (the prognosis
						// history start, or MinDate).
						if ((MinDateForPrognose > Double.valueOf(example.getValue(DateAttribute)))) {
							continue;
						}


						// A new customer starts: the previous one is written, the questionnaire is
						// advanced and prognosis offers are seeded.
						if (id != example.getValue(IDAttribute)) {
							// If not first ID
							CheckTime("Data processing.");

							// The previous customer's buffers are written only after all its rows
							// were read, which is why transactions must be sorted by ID.
							if ((id != -1) && (PeriodsDates.size() > 0)) {
								// Get all observations and characteristics from
								// buffers and write to output
								CheckTime("Data processing.");

								OutputData(
										(qst_Set != null)
												&& getParameterAsBoolean("Questionary Observations") ? qst_Set
												.getExample(out_row).getValue(
														qstIDAttribute)
												: id, TargetPeriod * 8.64E07,
										PeriodCount, MaxDate,
										CharactersTable, ObservationsTable,
										ProfitTable, sbp_Set, LabelsTable,
										bOutputObs, Qstionnaire, SegBP, Seg);

								CheckTime("Data transfer to LifeStyleSegmentation.exe.");
							}

							// Billing old ID
							if (qst_Set != null) {
								boolean bIsFind = false;
								while (QuestCurRowIdx < qst_Set.size()) {
									// Advances the questionnaire until it reaches this customer's
									// ID or passes it. res == 0 means found; res of the same sign
									// as the sort direction means the questionnaire is already
									// ahead.
									int res = IDCompare(example.getValue(IDAttribute),
											IDAttribute,
											qst_Set.getExample(QuestCurRowIdx)
													.getValue(qstIDAttribute),
											qstIDAttribute);

									// Every step checks the questionnaire's order against the
									// transactions' direction.
									if (QuestCurRowIdx > 0) {
										SortTest(
														iSort,
														qst_Set.getExample(
																QuestCurRowIdx - 1)
																.getValue(qstIDAttribute),
														qst_Set.getExample(
																QuestCurRowIdx)
																.getValue(qstIDAttribute),
														qstIDAttribute, qst, true);
									}

									bIsFind = (res == 0);
									if (((iSort < 0) && (res < 0))
											|| ((iSort > 0) && (res > 0))
											|| bIsFind) {
										break;
									}
									// In questionnaire mode, a questionnaire customer without
									// transactions still gets its own observations; this also
									// moves the cursor past it.
									if (paramQuestObsMode) {
										// Billing questionnaire ID
										// (if <next> customer
										// have it
										int old_row = QuestCurRowIdx;
										CheckTime("Data processing.");

										GenerateQuestCharacteristics(
														qst_Set,
														qstIDAttribute,
														qstDateAttribute,
														qstControlGroupAttribute,
														Qstionnaire,
														qst_Set.getExample(
																old_row)
																.getValue(qstIDAttribute),
														iSort,
														MaxDate,
														MinDate,
														TargetPeriod,
														HistoryPeriod,
														100 * ((trn_Set == null) ? 0
																: trn_Set
																		.getAttributes()
																		.size()
																		* trn_Set
																				.getAttributes()
																				.size())
																* PeriodTypes
																		.size(),
														PeriodsTable);

										CheckTime("Generation of the questionnaire characteristics.");

										OutputData(
												qst_Set.getExample(old_row)
														.getValue(qstIDAttribute),
												TargetPeriod * 8.64E07,
												PeriodCount, MaxDate,
												CharactersTable,
												ObservationsTable,
												ProfitTable, sbp_Set,
												LabelsTable, bOutputObs,
												Qstionnaire, SegBP, Seg);

										CheckTime("Data transfer to LifeStyleSegmentation.exe.");
										continue;
									}
									QuestCurRowIdx++;

								}

								// Questionnaire characteristics of the previous customer must not
								// carry over.
								Qstionnaire.clear();

								// Find current ID from questionnaire to map
								// variables
								CheckTime("Data processing.");
								// Only a matching questionnaire customer adds characteristics to
								// this customer; out_row remembers where its ID is read from.
								if ((QuestCurRowIdx < qst_Set.size()) && bIsFind) {
									out_row = QuestCurRowIdx;
									GenerateQuestCharacteristics(qst_Set,
											qstIDAttribute, qstDateAttribute,
											qstControlGroupAttribute,
											Qstionnaire, qst_Set.getExample(
													QuestCurRowIdx).getValue(
													qstIDAttribute), iSort,
											MaxDate, MinDate, TargetPeriod,
											HistoryPeriod,
											100
													*
													((trn_Set == null) ? 0
															: trn_Set
																	.getAttributes()
																	.size()
																	* trn_Set
																			.getAttributes()
																			.size())
													* PeriodTypes.size(),
											PeriodsTable);
								}

								CheckTime("Generation of the questionnaire characteristics.");

							}

							// The obs and chr tables stop growing once ObsNumPP reaches the limit,
							// so they can be delivered early and only once.
							if (((ObsNumPP >= getParameterAsInt("Number Of Observations To Show")) && (getParameterAsInt("Number Of Observations To Show") != 0))) {
								if (obs_Set == null) {
									// Deliver Observations
									WriteLog(Level.INFO,
											"Output Observations ...");
									obs_Set = ObservationsTable
											.createExampleSet();
									obs_Set.setSource("Observations");
									obs.deliver(obs_Set);
								}
								if (chr_Set == null) {
									//
									// Output Characteristics
									//
									WriteLog(Level.INFO,
											"Output Characteristics ...");
									chr_Set = CharactersTable
											.createExampleSet();
									chr_Set.setSource("Characteristics");
									chr.deliver(chr_Set);
								}

							}
							id = example.getValue(IDAttribute);

							//
							// Put offers names and words into characteristic
							// table
							//
							if ((id != -1)
									&& (paramPrognosisMode && (!paramQuestObsMode))) {

								// In prognosis from transactions, every customer gets one
								// observation per offer key in period 0, built before the
								// customer's own transactions add history characteristics.
								ObsPeriods[0].clear();
								Char1Periods[0].clear();
								Char1PeriodsTemp[0].clear();
								Char2Periods[0].clear();
								Char3Periods[0].clear();
								Char3PeriodsTemp[0].clear();

								for (String sLabelKey : InLabels.keySet()) {
									double ObsID = ObsCount;

									// Each new key gets the next ObsID, value 0, flag 0 and an
									// empty Char1 map.
									if (ObsPeriods[0].containsKey(sLabelKey)) {
										ObsID = ((Double[]) ObsPeriods[0]
												.get(sLabelKey))[0];
									} else {

										Double[] dIDValue = getObsPeriodsValue();
										dIDValue[0] = ObsID;
										dIDValue[1] = 0.0;
										dIDValue[2] = ObservType0
												.doubleValue();
										ObsPeriods[0].put(sLabelKey, dIDValue);
										Char1Periods[0].put(ObsID, new HashMap(
												1 * NumericAttributes.size(),
												1.0f));

										ObsCount++;
									}

									//
									// Generate Characteristics - Values Offers
									// (for obs ID)per ObsID
									//

									CheckTime("Generation of the observations.");

									// Offer-table average values become this observation's Char1
									// characteristics under their average column names.
									for (String sAttrName : InLabelNumbers
											.keySet()) {
										dValue = (Double) InLabelNumbers.get(
												sAttrName).get(
												InLabels.get(sLabelKey));
										if (!Double.isNaN(dValue)) {
											if (!((HashMap) (Char1Periods[0]
													.get(ObsID)))
													.containsKey(sAttrName)) {
												((HashMap) (Char1Periods[0]
														.get(ObsID))).put(
														sAttrName, dValue);
											}
										}
									}

									CheckTime("Generation of the characteristic (offer values)");

									// iStr steps only through text columns, matching the split of
									// the key.
									int iStr = 0;
									List<String> Labels = MySplit(sLabelKey,
											"\n");
									Iterator<Attribute> i = ilb_Set
											.getAttributes().allAttributes();
									while (i.hasNext()) {
										Attribute l_attr = i.next();

										// Presence flags for the offer field and for its value,
										// plus single words when "Words" is on, named as
										// OutputData and the model expect them.
										if (IsText(l_attr)) {
											if (!Labels.get(iStr).equals("")) {

												String FullCharacterName = "Offer: '"
														+ l_attr.getName()
														+ "'";
												if (!Char2Periods[0].containsKey(FullCharacterName))
													Char2Periods[0].put(
															FullCharacterName,
															1.0);

												FullCharacterName = "Offer: '"
														+ Labels.get(iStr)
														+ "' in '"
														+ l_attr.getName()
														+ "'";
												if (!Char2Periods[0].containsKey(FullCharacterName))
													Char2Periods[0].put(
															FullCharacterName,
															1.0);
											}
											for (String sWord : MySplit(Labels
													.get(iStr),
													" .,;:*+?!_@&()[]|'\"\n\\/")) {
												if (((!sWord.equals("")) && (getParameterAsBoolean("Words")))
														&& (!sWord
																.equals(Labels
																		.get(iStr)))) {

													CharacterName = "Offer: Words '"
															+ sWord + "' in '"
															+ l_attr.getName()
															+ "'";
													if (!Char2Periods[0]
															.containsKey(CharacterName))
														Char2Periods[0].put(
																CharacterName,
																1.0);
												}
											}
											iStr++;
										}
									}

									CheckTime("Generation of the characteristic (offer words)");

								}
							}

						}

						//
						// Generate observations and characteristics for all
						// periods
						//

						bTestInLabels = false;
						// Target periods make observations; history periods make characteristics.
						// The offer filter is tested once per transaction and shared by both
						// loops.
						bIncludedInLabels = false;

						// Dates and values are read once, as objects, for reuse below.
						Double example_DateAttributeValue = example.getValue(DateAttribute);
						Double example_AmountAttributeValue = example.getValue(AmountAttribute);

						for (Integer PeriodID : getPeriodTargetIDs(
								MinDateForPrognose, MaxDate, PeriodCount,
								example_DateAttributeValue, TargetPeriod,
								HistoryPeriod)) {

							if (!bTestInLabels) {
								bTestInLabels = true;
								bIncludedInLabels = false;
								// A transaction passes if any of its text offer fields matches the
								// filter; with no text offer fields all pass.
								if (LabelAttributes.size() != 0) {
									for (Attribute l_attr : LabelAttributes) {
										String sWord = GetValueAsString(example
												.getValue(l_attr), l_attr);
										bIncludedInLabels = bIncludedInLabels
												|| getCompareStr(
														sWord,
														getParameterAsString("Offer Filter"));

										if (bIncludedInLabels) {
											break;
										}
									}
								} else {
									bIncludedInLabels = true;
								}
							}

							if (bIncludedInLabels
									&& !(example_DateAttributeValue < MinDateForPrognose)) {

								Double ObsID = ObsCount;

								//
								// Generate Observations (for obs ID)per period
								//

								String sObsKey = "";
								// Observation key: text offer values joined by newlines, so one
								// observation per distinct offer and period.
								for (Attribute l_attr : LabelAttributes) {
									if (LabelAttributes.get(0) != l_attr) {
										sObsKey = sObsKey + "\n";
									}
									sObsKey = sObsKey
											+ GetValueAsString(
													example.getValue(l_attr),
													l_attr);
								}

								if (!ObsPeriods[PeriodID]
										.containsKey(sObsKey)) {
									Double[] dIDValue = getObsPeriodsValue();
									dIDValue[0] = ObsID;

									// Profit of a new observation: value minus cost, subtracted
									// once. Later rows only add their value, so amounts 50 and 30
									// with cost 1 give 49 and then 79.
									dIDValue[1] = example_AmountAttributeValue
											- getParameterAsDouble("Cost"); // Profit - Cost
																			// (here)
									dIDValue[2] = ObservType0.doubleValue();
									ObsPeriods[PeriodID].put(sObsKey, dIDValue);
									ObsCount++;
									Char1Periods[PeriodID]
											.put(ObsID, new HashMap(
													1 * NumericAttributes
															.size(), 1.0f));
									Char1PeriodsTemp[PeriodID]
											.put(ObsID, new HashMap(
													1 * NumericAttributes
															.size(), 1.0f));
								} else {
									// An existing observation keeps its ObsID and adds the value;
									// a NaN sum is replaced instead.
									ObsID = ((Double[]) ObsPeriods[PeriodID]
											.get(sObsKey))[0];
									double dAmount = ((Double[]) ObsPeriods[PeriodID]
											.get(sObsKey))[1];
									if (Double.isNaN(dAmount)) {
										((Double[]) ObsPeriods[PeriodID]
												.get(sObsKey))[1] = example_AmountAttributeValue; // Summary
																					// Profit
																					// [1]
									} else {
										((Double[]) ObsPeriods[PeriodID]
												.get(sObsKey))[1] = dAmount
												+ example_AmountAttributeValue;
									}
									if (!Char1Periods[PeriodID]
											.containsKey(ObsID)) {
										Char1Periods[PeriodID]
												.put(ObsID, new HashMap(
														1 * NumericAttributes
																.size(), 1.0f));
										Char1PeriodsTemp[PeriodID]
												.put(ObsID, new HashMap(
														1 * NumericAttributes
																.size(), 1.0f));
									}
								}

								//
								// Generate Characteristics - Values Offers -
								// average / sum (Offer Numeric Label
								// Attributes)(for obs ID)per period
								//

								CheckTime("Generation of the observations.");

								// With no text offer fields, the flag is reset so the history loop
								// tests the filter itself.
								if (LabelAttributes.size() == 0) {
									bTestInLabels = false;
								} else {
									// Adds x*amount for each numeric offer field. A NaN x marks
									// the average as NaN, and it then stays NaN for the period.
									for (Attribute n_attr : LabelNumericAttribute) {
										dValue1 = example.getValue(n_attr);
										CharacterName = "AverageWtd("
												+ n_attr.getName() + ")";
										if (dValue1.isNaN()) {
											((HashMap) Char1PeriodsTemp[PeriodID]
													.get(ObsID)).put(
													CharacterName, Double.NaN);
										} else {
											dValue = (Double) ((HashMap) Char1PeriodsTemp[PeriodID]
													.get(ObsID))
													.get(CharacterName);
											if (dValue != null) {
												if (!dValue.isNaN())
													((HashMap) Char1PeriodsTemp[PeriodID]
															.get(ObsID)).put(
															CharacterName,
															dValue
																	+ dValue1
																	* example_AmountAttributeValue); // Amount
																									// of
																									// offers
																									// per
																									// period
											} else {
												((HashMap) Char1PeriodsTemp[PeriodID]
														.get(ObsID))
														.put(
																CharacterName,
																dValue1 * example_AmountAttributeValue);
											}
										}
									}

									//
									// Generate Characteristics - Values Offers -
									// Sum of the Amount (Count of Offers)(for obs
									// ID)per period
									//
									CharacterName = "Sum(Amount)";
									// Total amount of the observation, the denominator of the
									// weighted averages.
									dValue = (Double) ((HashMap) Char1PeriodsTemp[PeriodID]
											.get(ObsID)).get(CharacterName);
									if (dValue != null) {
										((HashMap) Char1PeriodsTemp[PeriodID]
												.get(ObsID)).put(CharacterName,
												dValue
														+ example_AmountAttributeValue); // Amount
																				// of
																				// offers
																				// per
																				// period
									} else {
										((HashMap) Char1PeriodsTemp[PeriodID]
												.get(ObsID)).put(CharacterName,
												example_AmountAttributeValue);
									}

									CheckTime("Generation of the characteristic (offer values)");

									//
									// Generate Characteristics - Values Offers -
									// by string units and words
									//
									for (Attribute l_attr : LabelAttributes) {
										// Presence flags for the offer field and its value in this
										// period, shared by all observations of the customer.
										if (!GetValueAsString(
												example.getValue(l_attr),
												l_attr).equals("")) {

											String FullCharacterName = "Offer: '"
													+ l_attr.getName() + "'";
											if (!Char2Periods[PeriodID]
													.containsKey(FullCharacterName))
												Char2Periods[PeriodID].put(
														FullCharacterName, 1.0);

											FullCharacterName = "Offer: '"
													+ GetValueAsString(
															example
																	.getValue(l_attr),
															l_attr)
													+ "' in '"
													+ l_attr.getName() + "'";
											if (!Char2Periods[PeriodID]
													.containsKey(FullCharacterName))
												Char2Periods[PeriodID].put(
														FullCharacterName, 1.0);
										}
										// Single words of the value are flagged only when "Words"
										// is on and the word differs from the whole value.
										for (String sWord : MySplit(
												GetValueAsString(
														example.getValue(l_attr),
														l_attr),
												" .,;:*+?!_@&()[]|'\"\n\\/")) {
											if (!sWord.equals("")
													&& getParameterAsBoolean("Words")
													&& !sWord.equals(GetValueAsString(example.getValue(l_attr), l_attr))) {
												CharacterName = "Offer: Words '"
														+ sWord
														+ "' in '"
														+ l_attr.getName()
														+ "'";
												if (!Char2Periods[PeriodID]
														.containsKey(CharacterName))
													Char2Periods[PeriodID].put(CharacterName, 1.0);
											}
										}
									}

									CheckTime("Generation of the characteristic (offer words)");


								}
							}
						}


						// Characteristics from history windows. A transaction may belong to
						// several periods' histories.
						for (Integer PeriodID : getPeriodHistoryIDs(
								MinDateForPrognose, MaxDate, PeriodCount,
								example_DateAttributeValue, TargetPeriod,
								HistoryPeriod)) {

							if (!bTestInLabels) {
								bTestInLabels = true;
								bIncludedInLabels = false;

								for (Attribute l_attr : LabelAttributes) {
									String sWord = GetValueAsString(example
											.getValue(l_attr), l_attr);
									bIncludedInLabels = bIncludedInLabels
											|| getCompareStr(
													sWord,
													getParameterAsString("Offer Filter"));

									if (bIncludedInLabels) {
										break;
									}
								}
							}

							// Amount of filtered offers in the period, in total and per enabled
							// period type, e.g. "Amount of Offer On Evening".
							if (!paramQuestObsMode && bIncludedInLabels) {

								//
								// Generate Characteristics from trn_Set filtered
								// by string units and words
								// Amount by offer in period
								//
								for (String PeriodType : PeriodTypes) {
									CharacterName = "Amount of Offer";
									if (PeriodType.equals("")) {
										dValue = (Double) Char3Periods[PeriodID]
												.get(CharacterName);
										if (dValue != null) {
											Char3Periods[PeriodID].put(CharacterName,
													dValue
															+ example_AmountAttributeValue);
										} else {
											Char3Periods[PeriodID].put(CharacterName,
													example_AmountAttributeValue);
										}
									} else {
										CharacterName += getPeriodName(
												example_DateAttributeValue,
												PeriodType);
										dValue = (Double) Char3Periods[PeriodID]
												.get(CharacterName);
										if (dValue != null) {
											Char3Periods[PeriodID].put(CharacterName,
													dValue
															+ example_AmountAttributeValue);
										} else {
											Char3Periods[PeriodID].put(CharacterName,
													example_AmountAttributeValue);
										}
									}
								}
							}

							//
							// Generate Characteristics from trn_Set numeric
							// values
							// Sum (Over all values)
							//
							for (Attribute n_attr : NumericAttributes) {
								// Sum of every numeric column other than the ID over the history
								// window.
								if (!Double.valueOf(example.getValue(n_attr)).isNaN()
										&& !n_attr.getName().equals(
												getParameterAsString("ID Field"))) {
									CharacterName = "Sum(" + n_attr.getName()
											+ ")";
									dValue = (Double) Char3Periods[PeriodID]
											.get(CharacterName);
									if (dValue != null) {
										Char3Periods[PeriodID].put(CharacterName,
												dValue + example.getValue(n_attr));
									} else {
										Char3Periods[PeriodID].put(CharacterName, example
												.getValue(n_attr));
									}
								}
							}

							//
							// Generate Characteristics from trn_Set date values
							//
							if (PeriodsDates.get(PeriodID)[3] < example_DateAttributeValue) {
								// Keeps the latest transaction date for recency.
								PeriodsDates.get(PeriodID)[3] = example_DateAttributeValue;
							}
							//
							// Generate Characteristics from trn_Set frequency
							// values
							//
							CharacterName = "Frequency (Number of visits)"
									+ "|" + example_DateAttributeValue;
							// A visit is counted once per distinct timestamp: the first row with a
							// date leaves a marker, so two rows at one timestamp make one visit.
							if (!Char3PeriodsTemp[PeriodID]
									.containsKey(CharacterName)) {
								Char3PeriodsTemp[PeriodID].put(CharacterName, 1.0);

								CharacterName = "Frequency (Number of visits)";
								dValue = (Double) Char3Periods[PeriodID]
										.get(CharacterName);
								if (dValue != null) {
									Char3Periods[PeriodID].put(CharacterName,
											dValue + 1.0);
								} else {
									Char3Periods[PeriodID].put(CharacterName,
											1.0);
								}
							}
							//
							// Generate Characteristics from trn_Set monetary
							// values
							// Sum (Over all values)
							//
							if (!paramQuestObsMode) {
								// Total amount, later divided by visits in OutputData.
								CharacterName = "Monetary Value (Avg amount per visit)";
								if (!Double.isNaN(example_AmountAttributeValue)) {
									dValue = (Double) Char3Periods[PeriodID]
											.get(CharacterName);
									if (dValue != null) {
										Char3Periods[PeriodID].put(CharacterName,
												dValue + example_AmountAttributeValue);
									} else {
										Char3Periods[PeriodID].put(CharacterName,
												example_AmountAttributeValue);
									}
								}
							}
							//
							// Generate Characteristics from trn_Set frequency
							// values
							//
							if (example_DateAttributeValue <= PeriodsDates.get(PeriodID)[2]) {
								// Visits and amounts up to the middle of the history window count
								// for the first half, later ones for the second.
								CharacterName = "Frequency Change (Number of visits half 1)"
										+ "|" + example_DateAttributeValue;
								if (!Char3PeriodsTemp[PeriodID]
										.containsKey(CharacterName)) {
									Char3PeriodsTemp[PeriodID]
											.put(CharacterName, 1.0);

									CharacterName = "Frequency Change (Number of visits half 1)";
									dValue = (Double) Char3PeriodsTemp[PeriodID]
											.get(CharacterName);
									if (dValue != null) {
										Char3PeriodsTemp[PeriodID].put(
												CharacterName, dValue + 1.0);
									} else {
										Char3PeriodsTemp[PeriodID].put(
												CharacterName, 1.0);
									}
								}
								if (!paramQuestObsMode) {
									CharacterName = "Monetary Value Change (Avg amount per visit half 1)";
									if (!Double
													.isNaN(example_AmountAttributeValue)) {
										dValue = (Double) Char3PeriodsTemp[PeriodID]
												.get(CharacterName);
										if (dValue != null) {
											Char3PeriodsTemp[PeriodID].put(
													CharacterName, dValue
															+ example_AmountAttributeValue);
										} else {
											Char3PeriodsTemp[PeriodID].put(
													CharacterName,
													example_AmountAttributeValue);
										}
									}
								}
							} else {
								CharacterName = "Frequency Change (Number of visits half 2)"
										+ "|" + example_DateAttributeValue;
								if (!Char3PeriodsTemp[PeriodID]
										.containsKey(CharacterName)) {
									Char3PeriodsTemp[PeriodID]
											.put(CharacterName, 1.0);

									CharacterName = "Frequency Change (Number of visits half 2)";
									dValue = (Double) Char3PeriodsTemp[PeriodID]
											.get(CharacterName);
									if (dValue != null) {
										Char3PeriodsTemp[PeriodID].put(
												CharacterName, dValue + 1.0);
									} else {
										Char3PeriodsTemp[PeriodID].put(
												CharacterName, 1.0);
									}
								}
								if (!paramQuestObsMode) {
									CharacterName = "Monetary Value Change (Avg amount per visit half 2)";
									if (!Double
													.isNaN(example_AmountAttributeValue)) {
										dValue = (Double) Char3PeriodsTemp[PeriodID]
												.get(CharacterName);
										if (dValue != null) {
											Char3PeriodsTemp[PeriodID].put(
													CharacterName, dValue
															+ example_AmountAttributeValue);
										} else {
											Char3PeriodsTemp[PeriodID].put(
													CharacterName,
													example_AmountAttributeValue);
										}
									}
								}
							}
							//
							// Generate Characteristics from trn_Set nominal
							// values and Words
							// Sum (Over all values)
							//
							Iterator<Attribute> i = example.getAttributes().allAttributes();
							// For each text column except the ID: sums of numeric columns and
							// counts per value, in total and per period type. For example,
							// "Sum(Price) with 'Milk' in 'Product' On Morning".
							while (i.hasNext()) {
								Attribute l_attr = i.next();
								if (IsText(l_attr)
										&& (!l_attr
												.getName()
												.equals(
														getParameterAsString("ID Field")))) {
									for (String PeriodType : PeriodTypes) {
										for (Attribute n_attr : NumericAttributes) {
											dValue = example
													.getValue(n_attr);
											if (!dValue.isNaN()) {
												CharacterName = "Sum("
														+ n_attr.getName()
														+ ") with '"
														+ GetValueAsString(
																example
																		.getValue(l_attr),
																l_attr)
														+ "' in '"
														+ l_attr.getName()
														+ "'";
												if (PeriodType.equals("")) {
													dValue1 = (Double) Char3Periods[PeriodID]
															.get(CharacterName);
													if (dValue1 != null) {
														Char3Periods[PeriodID].put(CharacterName, dValue1+dValue);
													} else {
														Char3Periods[PeriodID].put(CharacterName, dValue);
													}
												} else {
													// The period name is appended to the base name for
													// the type-specific variant.
													CharacterName += getPeriodName(example_DateAttributeValue, PeriodType);
													dValue1 = (Double) Char3Periods[PeriodID].get(CharacterName);
													if (dValue1 != null) {
														Char3Periods[PeriodID].put(CharacterName, dValue1+dValue);
													} else {
														Char3Periods[PeriodID].put(CharacterName, dValue);
													}
												}
											}

										}
										//
										// Generate Characteristics from trn_Set
										// nominal
										// values
										// Count (Over all values)
										//
										CharacterName = "Count with '"
												+ GetValueAsString(example
														.getValue(l_attr),
														l_attr) + "' in '"
												+ l_attr.getName() + "'";
										if (PeriodType.equals("")) {
											dValue1 = (Double) Char3Periods[PeriodID]
													.get(CharacterName);
											if (dValue1 != null) {
												Char3Periods[PeriodID].put(CharacterName,
														dValue1 + 1.0);
											} else {
												Char3Periods[PeriodID].put(CharacterName, 1.0);
											}
										} else {
											CharacterName += getPeriodName(
													example_DateAttributeValue,
													PeriodType);
											dValue1 = (Double) Char3Periods[PeriodID]
													.get(CharacterName);
											if (dValue1 != null) {
												Char3Periods[PeriodID].put(CharacterName,
														dValue1 + 1.0);
											} else {
												Char3Periods[PeriodID].put(CharacterName,
														1.0);
											}
										}
									}

									// The same sums and counts per word of the value. This split
									// keeps duplicates, so a repeated word is counted once per
									// occurrence.
									for (String sWord : MySplit(GetValueAsString(example.getValue(l_attr), l_attr),
											" .,;:*+?!_@&()[]|'\"\n\\/")) {
										if (!sWord.equals("")
												&& getParameterAsBoolean("Words")
												&& !sWord
														.equals(GetValueAsString(
																example
																		.getValue(l_attr),
																l_attr))) {
											for (String PeriodType : PeriodTypes) {
												for (Attribute n_attr : NumericAttributes) {
													if (!Double.valueOf(example.getValue(n_attr)).isNaN()) {
														CharacterName = "Sum("
																+ n_attr.getName()
																+ ") with Word '"
																+ sWord + "' in '"
																+ l_attr.getName()
																+ "'";
														if (PeriodType.equals("")) {
															dValue1 = (Double) Char3Periods[PeriodID].get(CharacterName);
															if (dValue1 != null) {
																Char3Periods[PeriodID].put(
																				CharacterName,
																				dValue1
																						+ Double.valueOf(example.getValue(n_attr)));
															} else {
																Char3Periods[PeriodID]
																		.put(CharacterName, example.getValue(n_attr));
															}
														} else {
															CharacterName = CharacterName
																	+ getPeriodName(
																			example_DateAttributeValue,
																			PeriodType);
															dValue1 = (Double) Char3Periods[PeriodID]
																	.get(CharacterName);
															if (dValue1 != null) {
																Char3Periods[PeriodID]
																		.put(
																				CharacterName,
																				dValue1
																						+ Double
																								.valueOf(example
																										.getValue(n_attr)));
															} else {
																Char3Periods[PeriodID]
																		.put(
																				CharacterName,
																				example
																						.getValue(n_attr));
															}
														}
													}
												}
												CharacterName = "Count with Word '"
														+ sWord
														+ "' in '"
														+ l_attr
																.getName()
														+ "'";
												if (PeriodType.equals("")) {
													dValue1 = (Double) Char3Periods[PeriodID]
															.get(CharacterName);
													if (dValue1 != null) {
														Char3Periods[PeriodID]
																.put(
																		CharacterName,
																		dValue1 + 1.0);
													} else {
														Char3Periods[PeriodID]
																.put(
																		CharacterName,
																		1.0);
													}
												} else {
													CharacterName = CharacterName
															+ getPeriodName(
																	example_DateAttributeValue,
																	PeriodType);
													dValue1 = (Double) Char3Periods[PeriodID]
															.get(CharacterName);
													if (dValue1 != null) {
														Char3Periods[PeriodID]
																.put(
																		CharacterName,
																		dValue1 + 1.0);
													} else {
														Char3Periods[PeriodID]
																.put(
																		CharacterName,
																		1.0);
													}
												}
											}
										}
									}
								}
							}
							CheckTime("Generation of the characteristic (transaction values)");

						}
						// Lets the user stop the run between transactions; the engine is killed if
						// so.
						CheckStop(false);
					}
				}

				// Writes the last customer, whose output was not triggered by an ID change.
				if ((id != -1) && (PeriodsDates.size() > 0)) {
					// Get all observations and characteristics from buffers and
					// write to output
					CheckTime("Data processing.");

					OutputData(
							(qst_Set != null)
									&& getParameterAsBoolean("Questionary Observations") ? qst_Set
									.getExample(out_row).getValue(qstIDAttribute)
									: id, TargetPeriod * 8.64E07,
							PeriodCount, MaxDate, CharactersTable,
							ObservationsTable, ProfitTable, sbp_Set,
							LabelsTable, bOutputObs, Qstionnaire, SegBP, Seg);

					CheckTime("Data transfer to LifeStyleSegmentation.exe.");
				}

				// Questionnaire customers after the last transaction ID still become observations.
				if ((qst_Set != null)
						&& getParameterAsBoolean("Questionary Observations")) {
					while (QuestCurRowIdx < qst_Set.size()) {
						if ((QuestCurRowIdx > 0) && (qstIDAttribute != null)) {
							SortTest(
											iSort,
											qst_Set.getExample(
													QuestCurRowIdx - 1).getValue(
													qstIDAttribute),
											qst_Set.getExample(QuestCurRowIdx).getValue(
													qstIDAttribute),
											qstIDAttribute, qst, true);
						}

						{
							// Without an ID column, each row's number + 1 is its ID.
							double nQuestID = (qstIDAttribute == null) ? QuestCurRowIdx + 1
									: qst_Set.getExample(QuestCurRowIdx)
											.getValue(qstIDAttribute);
							CheckTime("Data processing.");

							GenerateQuestCharacteristics(qst_Set,
									qstIDAttribute, qstDateAttribute,
									qstControlGroupAttribute, Qstionnaire,
									nQuestID, iSort, MaxDate, MinDate,
									TargetPeriod, HistoryPeriod, 100
											* ((trn_Set == null) ? 0 : trn_Set
													.getAttributes().size()
													* trn_Set.getAttributes()
															.size())
											* PeriodTypes.size(), PeriodsTable);

							CheckTime("Generation of the questionnaire characteristics.");

							OutputData(nQuestID, TargetPeriod * 8.64E07,
									PeriodCount, MaxDate,
									CharactersTable, ObservationsTable,
									ProfitTable, sbp_Set, LabelsTable,
									bOutputObs, Qstionnaire, SegBP, Seg);

							CheckTime("Data transfer to LifeStyleSegmentation.exe.");
						}
					}
					Qstionnaire.clear();
				}

				// Write last records
				WriteBuffer(bOutputObs, osOutData,false);

				// The last bytes have just been sent regardless of buffer fill.
				WriteLog(Level.INFO, "Processing done. ");

				WriteLog(Level.INFO, (OutTimes()));

				// Tables not delivered early are delivered now.
				if (chr_Set == null) {
					chr_Set = CharactersTable.createExampleSet();
					chr_Set.setSource("Characteristics");
					chr.deliver(chr_Set);

				}

				if (obs_Set == null) {
					// Deliver Observations
					obs_Set = ObservationsTable.createExampleSet();
					obs_Set.setSource("Observations");
					obs.deliver(obs_Set);
				}
				if (prd_Set == null) {
					prd_Set = PeriodsTable.createExampleSet();
					prd_Set.setSource("Periods");
					prd.deliver(prd_Set);
				}
				// Test if Model is empty
				boolean bModelExists = true;
				if (paramModelMode) {
					WriteLog(Level.INFO, "Offers output.");
					// Removes rows equal in every column to an earlier row, comparing each pair.
					for (int iFind = 0; iFind < LabelsTable.size(); iFind++) {
						for (int iPos = iFind + 1; iPos < LabelsTable.size(); iPos++) {
							boolean bDelete = true;
							for (Attribute ol_attr : LabelsTable.getAttributes()) {
								bDelete = (LabelsTable.getDataRow(iPos).get(ol_attr) == LabelsTable.getDataRow(iFind).get(ol_attr));
								if (!bDelete)
									break;
							}
							if (bDelete) {
								LabelsTable.removeDataRow(iPos);
								iPos--;
							}
						}
					}
					// With no offer fields at all, one blank row keeps the offers output from
					// being empty.
					if ((LabelsTable.size() == 0)
							&& ((LabelAttributes.size()
									+ LabelNumericAttribute.size() == 0))) {
						DataRow OutLabelsRow = factory
								.create(LabelsTable.getAttributes().length);
						LabelsTable.addDataRow(OutLabelsRow);
					}
					olb_Set = LabelsTable.createExampleSet();
					olb_Set.setSource("OutOffers");
					oof.deliver(olb_Set);

					// close output pipe
					osOutData.write(26);
					osOutData.write(13);
					osOutData.write(10);
					osOutData.close();

					// The closing bytes tell the engine that the data has ended; its remaining
					// output is read by ListenOutThread, which ends at block 26. The wait checks
					// for user stops.
					while (LssOutThread.isAlive()) {
						Thread.sleep(100);
						CheckStop(false);
					}

					// Nulling the streams also ends ListenErrorThread's polling loop.
					isErrorData.close();
					isErrorData = null;
					isInData.close();
					isInData = null;
					osOutData.close();
					osOutData = null;
					// Waits for the engine to exit so its profit file is complete.
					pr.waitFor();
					Thread.sleep(1000);

					if ((SegmentAndBestParamTable != null)
							&& (SegmentAndBestParamTable.size() == 0)) {
						bModelExists = false;
						WriteLog(Level.SEVERE, "Model is empty.");
					}

					File ProfitFile = new File(sProjectDirectory+File.separator+"Profit.txt");
					// In model mode ProfitAttributes is still empty here, so its columns come from
					// the profit file's header line.
					if ((bModelExists) && (ProfitAttributes.size() == 0)) {
						// If Model open - create profit st with attrs from
						// profit file
						BufferedReader profitReader = new BufferedReader(
								new InputStreamReader(new FileInputStream(
										ProfitFile)));
						attributesName = profitReader.readLine().split("\t");
						profitReader.close();
						roleParameters[0] = attributesName[2];
						roleParameters[1] = attributesName[8];

						// The first nine columns have fixed meanings: observation, action, profit,
						// segment, customer, date, flag, count of parameters and prognosis.
						ProfitAttributes.add(AttributeFactory.createAttribute(attributesName[0], Ontology.INTEGER));
						ProfitAttributes.add(AttributeFactory.createAttribute(	attributesName[1], Ontology.INTEGER));
						ProfitAttributes.add(AttributeFactory.createAttribute(attributesName[2], Ontology.REAL));
						// Segment attribute must be NOM
						Attribute attr = AttributeFactory.createAttribute(attributesName[3], Ontology.NOMINAL);
						attr.setMapping(new PolynominalMapping());
						ProfitAttributes.add(attr);
						if ((qst_Set != null)
								&& (getParameterAsBoolean("Questionary Observations"))) {
							Attribute cust_attr;
							if (qstIDAttribute != null) {
								cust_attr = AttributeFactory.createAttribute(
										attributesName[4], qstIDAttribute
												.getValueType());
								if (IsText(qst_Set.getAttributes().get(
										getParameterAsString("Quest ID")))) {
									cust_attr.setMapping(qst_Set.getAttributes().get(getParameterAsString("Quest ID")).getMapping());
								}
							} else {
								cust_attr = AttributeFactory.createAttribute(
										attributesName[4], Ontology.INTEGER);
							}
							ProfitAttributes.add(cust_attr);
						} else {
							Attribute cust_attr = AttributeFactory.createAttribute(
											attributesName[4],
											trn_Set.getAttributes()
													.get(	getParameterAsString("ID Field"))
													.getValueType());
							if (IsText(trn_Set.getAttributes().get(	getParameterAsString("ID Field")))) {
								cust_attr.setMapping(
										trn_Set.getAttributes()
											.get(getParameterAsString("ID Field")).getMapping());
							}
							ProfitAttributes.add(cust_attr);
						}
						ProfitAttributes.add(AttributeFactory.createAttribute(
								attributesName[5], Ontology.DATE_TIME));
						ProfitAttributes.add(AttributeFactory.createAttribute(
								attributesName[6], Ontology.INTEGER));
						ProfitAttributes.add(AttributeFactory.createAttribute(
								attributesName[7], Ontology.INTEGER));
						ProfitAttributes.add(AttributeFactory.createAttribute(
								attributesName[8], Ontology.REAL));
						int jTemp = 1;
						if (!getParameterAsBoolean("Questionary Observations")) {

							for (Attribute l_attr : LabelAttributes) {
								Attribute new_l_attr = AttributeFactory
										.createAttribute(l_attr.getName(),
												l_attr.getValueType());
								new_l_attr.setMapping(l_attr.getMapping());
								ProfitAttributes.add(new_l_attr);
								jTemp++;
							}
							for (Attribute l_attr : LabelNumericAttribute) {
								attr = AttributeFactory
										.createAttribute(GetLabelAttrName(l_attr
												.getName()), l_attr.getValueType());
								ProfitAttributes.add(attr);
								jTemp++;
							}
						}
						// Any columns after the nine fixed ones and the offer columns are read as
						// real numbers. For example, with two label fields jTemp is 3 and extra
						// columns start at index 11.
						for (int i = 8 + jTemp; i < attributesName.length; i++) {
							attr = AttributeFactory.createAttribute(
									attributesName[i], Ontology.REAL);
							if (!ProfitAttributes.contains(attr)) {
								ProfitAttributes.add(attr);
							}
						}
					}

					seg_Set = SegmentTable.createExampleSet();
					bpr_Set = BestParamTable.createExampleSet();
					sbp_Set = SegmentAndBestParamTable.createExampleSet();

					ProfitTable = new MemoryExampleTable(ProfitAttributes);
					// The profit file is read only when a model exists, observations were sent and
					// the file is there; the project files are then saved.
					if (bModelExists && (ObsCount > 0) && ProfitFile.exists()) {
						WriteLog(Level.INFO, "Read ES Profit. Wait... ");
						ProfitTable = GetExampleFromInputStream(
								new BufferedInputStream(new FileInputStream(ProfitFile)),
								ProfitAttributes, String.valueOf('\t'),String.valueOf('\r'),
								String.valueOf('\n'), ProfitTable);
						saveXMLAndProfitFiles(ProfitFile, sbp_Set);
					}
					pft_Set = ProfitTable.createExampleSet();
					seg_Set.setSource("Segment");
					bpr_Set.setSource("BestParam");
					sbp_Set.setSource("Segments And BestParam");
					// BP_ID repeats Seg_ID, so it is dropped before building the tree.
					sbp_Set.getAttributes().remove(sbp_Set.getAttributes().get("BP_ID"));

					LifeStyleTreeBuilder builder = new LifeStyleTreeBuilder(sbp_Set.getAttributes().get("Seg_ID"));
					// A model is delivered only when the combined table has rows.
					if (sbp_Set.size() > 0) {
						Tree root = builder.learnTree(sbp_Set);
						LifeStyleModel model = new LifeStyleModel(sbp_Set, root);
						mod.deliver(model);
					}

				} else {
					// In prognosis, the profit table filled by OutputData is the output.
					pft_Set = ProfitTable.createExampleSet();// Generate output port
																	// pft in prognosis mode

					oof.deliver(null);

				}

				pft_Set.setSource("Profit");
				// Set roles:
				if (bModelExists) {
					// Column 2 is Profit and column 8 is Prognosis in every profit table layout.
					pft_Set.getAttributes().setLabel(pft_Set.getExampleTable().getAttribute(2));
					pft_Set.getAttributes().setPredictedLabel(pft_Set.getExampleTable().getAttribute(8));

					String profit = pft_Set.getExampleTable().getAttribute(2).getConstruction();
					try {
						pft_Set = changeRole(profit, "label", pft_Set);
					} catch (OperatorException e) {	}

					String prognosis = pft_Set.getExampleTable().getAttribute(8).getConstruction();
					try {
						pft_Set = changeRole(prognosis, "prediction",pft_Set);
					} catch (OperatorException e) {	}
				}
				ExampleSetMetaData pft_emd = new ExampleSetMetaData(pft_Set);
				// The delivered metadata carries the same roles as the data.
				if (bModelExists) {
					pft_emd.getAttributeByName("Profit").setRole("label");
					pft_emd.getAttributeByName("Prognosis").setRole("prediction");
				}
				pft.deliverMD(pft_emd);
				pft.deliver(pft_Set);
			} // if paramModelMode || mod_in.isConnected()

		} catch (ProcessStoppedException e) {
			// A user stop removes the engine's temporary files and is passed on unchanged.
			DeleteTempFiles(sProjectDirectory);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			WriteLog(Level.SEVERE, "Error in doWork. "
					+ e.getMessage() + " (" + e.toString() + ")");
			try {
				// Other failures kill the engine and close the pipes before the error is wrapped.
				CheckStop(true);
				if (isErrorData != null) isErrorData.close();
				isErrorData = null;
				if (isInData != null) isInData.close();
				isInData = null;
				osOutData.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			throw new OperatorException("Error in doWork. " + e.getMessage(), e);
		}

		System.gc();

	}
	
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
		// Parameters appear in the order they are added.
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = null;

		type = new ParameterTypeStringCategory("Mode", "Mode", PARAMETER_MODE_NAMES, PARAMETER_MODE_NAMES[0], false);
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeAttribute (
															"ID Field", "Field containing Customer ID.", trn,
															true, false, new int[] { 2,	1 }); 
		  // The ID field becomes mandatory only while the transaction port is connected; the
		  // condition always returns true so the parameter stays visible.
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
		// Shown only when offers come from questionnaires.
		type.registerDependencyCondition(new EqualStringCondition(this, "Questionary Observations", false, new String[] { "true" }));
		types.add(type);
		types.add(new ParameterTypeBoolean("Questionary Observations", "Form Observations based on Questionary data.", false, false));		
		
		type = new ParameterTypeAttribute ("Value Field",
				"Financial value of event in transactions (purchase amount etc), or questionnaires if using questionnaire observations", trn,
				true, false, new int[] { 2 });
		// The transaction value field applies when questionnaires are off; the next condition
		// makes it mandatory while transactions are connected.
		type.registerDependencyCondition(new EqualStringCondition(this, "Questionary Observations", false, new String[] { "false" }));
		type.registerDependencyCondition(new ParameterCondition(super.getParameterHandler(),	false) {
			public boolean isConditionFullfilled() {
				  becomeMandatory = trn.isConnected(); 
				  return true; 
				}
		  });
		types.add(type);
		// Questionnaire value field; its key carries a trailing space to keep it distinct from the
		// transaction one.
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
		// Mandatory only when both ports are connected, because the ID is needed to match
		// questionnaires to transactions.
		type.registerDependencyCondition(new ParameterCondition(super.getParameterHandler(), false) {
			public boolean isConditionFullfilled() {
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

		// Target period in days; it applies only when observations come from transactions.
		type = new ParameterTypeInt("Target Period",
				"Number of days for target period, used to calculate "
						+ "Financial value and Offer labels.", 1, 10000000, 3, false);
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
		// Each period type is shown only while "Periods:" is on.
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

		// Limits only the rows shown in the outputs; 0 shows all.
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
		// The upper bound is the largest multiple of 1000 whose product with 87382 records per MB
		// fits in int: 2147483647 / 87382 = 24575, rounded down to 24000.
		types
				.add(new ParameterTypeInt(
						"Temporary memory, MB",
						"Size of RAM memory for LifeStyle Segmentation.",	
						1, Integer.MAX_VALUE / COUNT_PARAM_IN_1MB - Integer.MAX_VALUE / COUNT_PARAM_IN_1MB % 1000, 100, true));
		// Off by default; when on, the engine also returns a function for each best parameter.
		types
				.add(new ParameterTypeBoolean(
						"Least Squares", "Use Least Squares metric. Yes/No.",
						false, true));
        types.add(new ParameterTypeBoolean("Not Specify Model", "The model is not detailed after the characteristic filtering. Yes/No.", false, true));
		return types;
	}

}
