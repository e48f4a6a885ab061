package com.solrevex.operator.LifeStyle_Marketing;

import com.solrevex.ProcessLocation;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.ExampleSetFactory;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.gui.MainFrame;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.tools.Ontology;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * This operator groups transactions by customer into periods and builds observations and
 * characteristics from them. In Model mode it streams them to LifeStyleSegmentation.exe and builds
 * a LifeStyleModel from the returned segments; in Prognosis mode it scores the data against the
 * connected model's segments.
 */
public class LifeStyle_Targeting extends Operator {

	//
	// Properties
	//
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

	private Process pr = null;

	final public static String[] PERIOD_TYPES = { "Time Of Day", "Week Day",
			"Month", "Year" };
	final public static String[] PARAMETER_MODE_NAMES = { "Model", "Prognosis" };

	// number of parameter blocks per megabyte, rounded up
	final public static Integer COUNT_PARAM_IN_1MB = 1048576
			/ LifeStyle_Targeting.PARAM_BLOCK_SIZE
			+ ((1048576 % LifeStyle_Targeting.PARAM_BLOCK_SIZE == 0) ? 0 : 1);

	private HashMap[] ObsPeriods = null; // ObsKey -> ObsID, amount, type
											// (all observations
											// for profit-matrix)
	private HashMap[] Char1Periods = null; // ObsID -> CharName -> CharValue
											// (all characteristics for profit-matrix)
	private HashMap[] Char1PeriodsTemp = null; // ObsID -> CharName -> CharValue
												// (all characteristics for profit-matrix)
	private HashMap[] Char2Periods = null; // CharName (all
											// characteristics-words
											// for profit-matrix)
	private HashMap[] Char3Periods = null; // CharName (all
											// characteristics-transactions for
											// profit-matrix)
	private HashMap[] Char3PeriodsTemp = null; // CharName (all
												// characteristics-transactions for
												// profit-matrix)
	private List<Double[]> PeriodsDates = null; // PeriodID -> History End,
												// (unused), History Middle,
												// Last History Transaction

	//
	// Parameters
	//

	private boolean paramQuestObsMode = false;
	private boolean paramPrognosisMode = false;
	private boolean paramModelMode = false;
	private int paramObsPartSize = 0;
	private com.solrevex.Process mainRMProcess = null;
	private String mainRMProcessName = "new process";
	private String paramWorkDirectory = null;
	private String sProjectDirectory = null;

	private boolean bQuestCheckHistoryPeriodRange = true;

	//
	// Members
	//

	private BufferedOutputStream osOutData = null;
	private BufferedInputStream isInData = null;
	private BufferedInputStream isErrorData = null;
	private long DATE_TIMEZONE_OFFSET = 0;
	private double DATE_1970_01_01 = 0;
	private Double ObsCount = 0.0;
	private int PeriodCount = 0;
	private static int MAX_PERIODS_SIZE = 100;
	/**
	 * MAX_PERIODS_SIZE is the default buffer count; it is replaced by PeriodCount when periods are
	 * built.
	 */
	private int ArrayPeriodsCount = MAX_PERIODS_SIZE;

	private static int BUFFER_SIZE = 1048576 * 4;
	private static int LOG_PRIOR_NORMAL = 2;
	private static int LOG_PRIOR_LOW = 3;

	private String[] roleParameters = new String[] { "Profit", "Prognosis" };
	private int QuestCurRowIdx = 0;
	private int ObsNumPP = 0;
	private static int ACTION_ID = 1;
	public static final Integer ObservType0 = 0;
	private String[] attributesName = null;

	//
	// Methods
	//
	@Override
	public void doWork() throws OperatorException {

		StartTime();

		// These counters are fields, so they are reset on every run; otherwise a second run would
		// continue from the last run's positions.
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

			paramWorkDirectory = (String) getParameterAsString("Path to temporary data");
			if ((paramWorkDirectory != null) && !paramWorkDirectory.trim().equals("")) {
				File RMfolder = new File(paramWorkDirectory);
				// This walks up to the root so that only the disk of the given path has to exist.
				// If it is missing, the run returns without delivering any output.
				while (RMfolder.getParentFile() != null) {
					RMfolder = RMfolder.getParentFile();
				}

				if (!RMfolder.exists()) {
					WriteLog(Level.SEVERE, String.format("Disk %s not found in \"%s\" value %s", RMfolder.getPath(), "Path to temporary data", paramWorkDirectory)
							);
					return;
				}
			} else {
				paramWorkDirectory = System.getenv("TEMP") + "\\LSM";
			}

			// *** Paths
			MainFrame mainFrame = (MainFrame) MainFrame.getApplicationFrame();
			if (mainFrame != null) {
				mainRMProcess = mainFrame.getProcess();
				ProcessLocation loc = mainRMProcess.getProcessLocation();
				if (loc != null) {
					mainRMProcessName = loc.getShortName();
					// These names are matched case-insensitively and get "_" appended, so the
					// project folder does not take the name of the "bin" or "Languages" folders
					// created under the same work directory, or of "temp".
					if ((mainRMProcessName.equalsIgnoreCase("bin")) || (mainRMProcessName.equalsIgnoreCase("languages")) || (mainRMProcessName.equalsIgnoreCase("temp"))) {
						mainRMProcessName = mainRMProcessName + "_";
					}
				}
			}
			sProjectDirectory = paramWorkDirectory + "\\" + mainRMProcessName;

			//
			// Get Parameters
			//
			paramQuestObsMode = getParameterAsBoolean("Questionary Observations");
			paramModelMode = getParameterAsString("Mode").equals(PARAMETER_MODE_NAMES[0]);
			paramPrognosisMode = getParameterAsString("Mode").equals(PARAMETER_MODE_NAMES[1]);
			paramObsPartSize = getParameterAsInt("Number Of Observations To Show");

			// Parsing the epoch in the default time zone yields the local offset in milliseconds,
			// for example -10,800,000 at UTC+3. It is kept as DATE_1970_01_01 for the placeholder
			// dates, and the offset field goes back to 0.
			DATE_TIMEZONE_OFFSET = (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")).parse("01-01-1970 00:00:00").getTime();
			DATE_1970_01_01 = DATE_TIMEZONE_OFFSET;
			DATE_TIMEZONE_OFFSET = 0;

			// This is 16 MiB (4 × 4,194,304 bytes), filled in little-endian order by OutputData
			// and sent by WriteBuffer.
			ByteBuffer bOutputObs = ByteBuffer.allocate(BUFFER_SIZE * 4);
			bOutputObs.order(ByteOrder.LITTLE_ENDIAN);

			// Nothing is computed or delivered unless Model mode is selected or a model is
			// connected.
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

				TestParams(trn_Set, qst_Set);

				DataRowFactory factory = new DataRowFactory(
						DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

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
					LifeStyleModel model = null;
					try {
						model = (LifeStyleModel) mod_in
								.getData(LifeStyleModel.class);
						sbp_Set = model.getExampleSet();
					} catch (Exception e) {
						// The failed cast is reported with the actual class of the connected
						// object.
						throw new Exception(
								"Incorrect Model class ("
										+ mod_in.getData().getClass()
												.toString()
										+ "). Need class LifeStyleModel.");
					}

					// Model attributes are type-checked before any segment is read, so a wrong
					// model stops the run with a logged error.
					Iterator<Attribute> i = sbp_Set.getAttributes().allAttributes();
					while (i.hasNext()) {
						Attribute attr = i.next();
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

					// Only the first example of each Seg_ID subset is read: all of its attribute
					// values go into that segment's map. Segments with an empty Seg_ID are
					// skipped.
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
							if (!sSegID.equals("")) {
								Iterator<Attribute> i_sbp = splitted
										.getExample(0).getAttributes()
										.allAttributes();
								while (i_sbp.hasNext()) {
									Attribute sbp_attr = i_sbp.next();
									hmBP.put(sbp_attr.getName(), splitted
											.getExample(0).getValue(sbp_attr));
								}
								// Only segments with a positive BP_PDP enter Seg; a NaN BP_PDP
								// fails this test.
								if (dPDP > 0)
									Seg.put(sSegID, true);
								SegBP.put(sSegID, hmBP);
							}
						}
					}
				} else {
					File RMFolder = new File(sProjectDirectory);
					// The project directory must exist because Param.dat and Profit.txt are named
					// inside it.
					RMFolder.mkdirs();
					CheckStop(true);

					ExtractAndRunProcess(
							"language_default.txt",
							paramWorkDirectory + "\\Languages",
							paramWorkDirectory,
							(getParameterAsString("Path to temporary data").trim().equals("")) ? true
									: false, false);

					// Extract from JAR file
					pr = ExtractAndRunProcess(
							"LifeStyleSegmentation.exe",
							paramWorkDirectory + "\\bin",
							paramWorkDirectory,
							(getParameterAsString("Path to temporary data").trim().equals("")) ? true
									: false);

					osOutData = new BufferedOutputStream(pr.getOutputStream());
					isInData = new BufferedInputStream(pr.getInputStream());
					isErrorData = new BufferedInputStream(pr.getErrorStream());

					// The parameters go to the process's standard input as "Name\tValue\r\n"
					// lines, ended by the character-26 line.
					StringBuffer StartParamBuffer = new StringBuffer(2048);

					StartParamBuffer.append("CalculatorMode\t1\t2\r\n");

					StartParamBuffer.append("DecimalSeparator\t"
							+ DecimalFormatSymbols.getInstance()
									.getDecimalSeparator() + "\r\n");

					// A percentage is sent as a fraction: 95 becomes 0.95.
					StartParamBuffer
							.append("Reliability\t"
									+ Double.toString(getParameterAsDouble("Reliability, %") / 100.0)
									+ "\r\n");

					StartParamBuffer
							.append("MaxProfitStd\t"
									+ Integer.toString(getParameterAsInt("Count Standard Deviation"))
									+ "\r\n");

					// The count is the memory in MB × parameter blocks per MB.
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
							+ sProjectDirectory + "\\Param.dat\r\n");

					StartParamBuffer.append("ActiveActionIndex\t"
							+ Integer.toString(ACTION_ID) + "\r\n");

					StartParamBuffer.append("SaveOnlyGoodProfits\t" + "0\r\n");

					StartParamBuffer
							.append("ReadObservFromSTDIN\t" + "1\r\n");

					// The flag is inverted: 0 is sent when "Least Squares" is set.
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
									+ (sProjectDirectory + "\\Profit.txt")
									+ "\r\n");

					// end-of-parameters marker
					StartParamBuffer.append((char) 26);

					StartParamBuffer.append("\r\n");

					osOutData.write(StartParamBuffer.toString().getBytes(), 0,
							StartParamBuffer.length());

					osOutData.flush();
					Thread.sleep(2000);

					// These fields are assigned before start(); Thread.start makes them visible to
					// the listener thread.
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
							// The value type must be exactly INTEGER, REAL or NUMERICAL. The ID
							// field is excluded; the amount field is not.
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
					AmountAttribute = (qst_Set == null) ? null : qst_Set
							.getAttributes().get(
									getParameterAsString("Value Field "));
				}

				//
				// Prepare Labels (Synonym)
				//
				if (getParameterAsString("Mode").equals(
						PARAMETER_MODE_NAMES[1])) {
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
						ilb_Set = ExampleSetFactory.createExampleSet(tmp);
					}

					if (!paramQuestObsMode) {

						i = ilb_Set.getAttributes().allAttributes();
						while (i.hasNext()) {
							Attribute l_attr = i.next();

							// An attribute counts as a numeric offer field when mapping its name
							// to the numeric name and back returns the same name. All other offer
							// attributes are looked up by name in the transactions.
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

							// sKey joins all offer values, numeric ones included, while sKeyUniq
							// joins only the text ones. A later row with the same sKey overwrites
							// the earlier row index.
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

							InLabels.put(sKey, iPos); // old labels (first for
														// all string label
														// fields) must be
														// overwritten
							InLabelsUniq.put(sKeyUniq, true);

							iPos++;
						}
					}

					if (InLabels.isEmpty()) {
						InLabels.put("", 0);
					}

				}

				if ((!paramQuestObsMode) && (InLabels == null)) {

					LabelAttributes.clear();
					LabelNumericAttribute.clear();

					// In Model mode, offers come from "Offer Fields" split at "|". The ID, date
					// and amount fields are excluded; text fields become label attributes and the
					// rest numeric ones. "Product|Price" gives Product as text and Price as
					// numeric.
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
				// PeriodAttributes is not cleared between runs; only indices 0 to 3 are used for
				// the period rows. A fifth entry, the ID appended in questionnaire mode below, is
				// dropped so the list does not grow by one on each run.
				if (PeriodAttributes.size() >= 5)
					PeriodAttributes.remove(PeriodAttributes.size() - 1);
				// In questionnaire mode each period row also carries the questionnaire ID. The
				// mapping is copied so nominal IDs keep their indices.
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

				double old_id = Double.NaN;
				int iSort = 0;

				CheckTime("Data preparation.");

				double MinDate = 0.0;
				double MaxDate = 0.0;
				int CountRecords = 0;
				if (trn_Set != null) {
					for (Example example : trn_Set) {
						// 0 doubles as "not set yet", so a date whose stored value is exactly 0
						// can never remain the minimum or maximum.
						if (((MinDate > example.getValue(DateAttribute)) || (MinDate == 0))) {
							MinDate = example.getValue(DateAttribute);
						}
						if (((MaxDate < example.getValue(DateAttribute)) || (MaxDate == 0))) {
							MaxDate = example.getValue(DateAttribute);
						}
						// iSort carries the sort direction found so far between SortTest calls;
						// the first row has no predecessor and is skipped.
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

				if ((qst_Set != null) && (qstIDAttribute != null)) {
					old_id = Double.NaN;
					// Only the first change of questionnaire ID is checked here; that is enough to
					// fix the direction in iSort.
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
				bQuestCheckHistoryPeriodRange = (MinDate != 0.0)
						|| (MaxDate != 0.0);
				if (!paramQuestObsMode) {
					// 8.64E07 is milliseconds per day. Math.round(x - 0.5) equals floor(x), so
					// this counts the whole target periods that fit after one history period. For
					// example, a 400-day span with History 180 and Target 30 gives floor(220 / 30)
					// = 7 periods.
					PeriodCount = (int) Math
							.round(((MaxDate - MinDate) / 8.64E07 - HistoryPeriod)
									/ TargetPeriod - 0.5);
					if (getParameterAsString("Mode").equals(
							PARAMETER_MODE_NAMES[1])) {
						PeriodCount = 1;
						TargetPeriod = 0;
						// In Prognosis mode only the last HistoryPeriod days are kept, with 1 ms
						// extra so a transaction exactly on the boundary passes the check below.
						// With History 90 this is MaxDate minus 7,776,000,001 ms.
						MinDateForPrognose = MaxDate - (HistoryPeriod * 8.64E07 + 1.0);
					}

					// Zero periods means the date span is shorter than one history plus one target
					// period.
					if (PeriodCount <= 0) {
						throw new Exception(
								"Error. The count of periods is zero.");
					}

					ArrayPeriodsCount = PeriodCount;
					// Periods are built oldest first, so PeriodID runs from 1 (oldest) to
					// PeriodCount (newest), and PeriodsDates index 0 belongs to PeriodID 1. With
					// Target 30 and History 180, period i = 0 has its history from 210 to 30 days
					// before MaxDate and its target over the last 30 days.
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
						dValue[0] = row.get(PeriodAttributes.get(2));
						dValue[1] = Double.NaN;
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
					PeriodCount = 0; // no history
					if (getParameterAsString("Mode").equals(
							PARAMETER_MODE_NAMES[1])) {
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

				for (int i = 0; i < ArrayPeriodsCount; i++) {
					ObsPeriods[i] = new HashMap(250);
					Char1Periods[i] = new HashMap(500);
					Char1PeriodsTemp[i] = new HashMap(500);
					Char2Periods[i] = new HashMap(250 * LabelAttributes.size());
					// This is a capacity hint: 100 × attributes² × period types. With 10
					// attributes and two period types (one selected plus "") it is 20,000.
					Char3Periods[i] = new HashMap(100
							* ((trn_Set == null) ? 0 : trn_Set.getAttributes()
									.size()
									* trn_Set.getAttributes().size())
							* PeriodTypes.size());
					Char3PeriodsTemp[i] = new HashMap(32);
				}

				// Label attributes are copied with their mappings so nominal offer values keep the
				// same indices in the output tables.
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

						// Progress is logged whenever the whole percent changes; with 200 records
						// that is every 2 records. CountRecords also counts rows that are skipped
						// later, and when it is 0 this loop body never runs.
						if (((TheRecord - 1) * 100 / CountRecords) != ((TheRecord) * 100 / CountRecords)) {
							WriteLog(Level.INFO, "Processing... "
									+ (((TheRecord - 1) * 100 / CountRecords)
											+ "%"), LOG_PRIOR_LOW);
						}
						if (TheRecord == CountRecords) {
							WriteLog(Level.INFO, "Processing... 100%",
									LOG_PRIOR_NORMAL);
						}

						if (getParameterAsString("Mode").equals(
								PARAMETER_MODE_NAMES[0])) {
							// In Model mode, reading stops early once the listener thread sets
							// bEndObs.
							if (lss_o_thread.bEndObs)
								break;
						}

						// Checking
						idTemp = GetValueAsString(example.getValue(IDAttribute), IDAttribute);
						// Rows with an empty ID are skipped, and outside questionnaire mode so are
						// rows with a missing amount.
						if ((idTemp == null)
								|| idTemp.equals("")
								|| (!paramQuestObsMode && Double.valueOf(
										example.getValue(AmountAttribute))
										.isNaN())) {
							continue;
						}


						// In Model mode MinDateForPrognose equals MinDate, so nothing is skipped
						// here; in Prognosis mode this drops transactions older than the history
						// window.
						if ((MinDateForPrognose > Double.valueOf(example.getValue(DateAttribute)))) {
							continue;
						}


						// Rows must be grouped by customer ID. A change of ID flushes everything
						// buffered for the previous customer, and the first customer (id still -1)
						// has nothing to flush. A numeric ID whose value is exactly -1 is treated
						// as "no customer yet".
						if (id != example.getValue(IDAttribute)) {
							// If not first ID
							CheckTime("Data processing.");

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
									int res = IDCompare(example.getValue(IDAttribute),
											IDAttribute,
											qst_Set.getExample(QuestCurRowIdx)
													.getValue(qstIDAttribute),
											qstIDAttribute);

									if (QuestCurRowIdx > 0) {
										// The sort order of consecutive questionnaire rows is
										// checked again here; the returned direction is not kept.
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
									// In questionnaire mode, a questionnaire row whose ID has no
									// transactions still becomes its own observation.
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
										// No increment follows this continue, so moving past
										// old_row depends on QuestCurRowIdx, a field, being
										// advanced by the calls above.
										continue;
									}
									QuestCurRowIdx++;

								}

								Qstionnaire.clear();

								// Find current ID from questionnaire to map
								// variables
								CheckTime("Data processing.");
								// out_row records the matched questionnaire row; the next flush
								// uses it as the observation ID instead of the transaction ID.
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

							// When "Number Of Observations To Show" is reached (0 means no limit),
							// observations and characteristics are delivered early, once each.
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
							// id changes only after the flush and the questionnaire walk, so both
							// of those still saw the previous customer.
							id = example.getValue(IDAttribute);

							//
							// Put offers names and words into characteristic
							// table
							//
							if ((id != -1)
									&& (paramPrognosisMode && (!paramQuestObsMode))) {

								// In Prognosis mode without a questionnaire there is exactly one
								// period, so index 0 holds all of this customer's buffers and is
								// reset per customer.
								ObsPeriods[0].clear();
								Char1Periods[0].clear();
								Char1PeriodsTemp[0].clear();
								Char2Periods[0].clear();
								Char3Periods[0].clear();
								Char3PeriodsTemp[0].clear();

								// Every known offer combination becomes its own observation for
								// this customer, so a prognosis is produced for each offer.
								for (String sLabelKey : InLabels.keySet()) {
									double ObsID = ObsCount;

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

									for (String sAttrName : InLabelNumbers
											.keySet()) {
										dValue = (Double) InLabelNumbers.get(
												sAttrName).get(
												InLabels.get(sLabelKey));
										// A numeric offer value is stored once per observation;
										// the first non-NaN value wins.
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

									int iStr = 0;
									List<String> Labels = MySplit(sLabelKey,
											"\n");
									Iterator<Attribute> i = ilb_Set
											.getAttributes().allAttributes();
									while (i.hasNext()) {
										Attribute l_attr = i.next();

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
												// A word equal to the whole value is skipped,
												// because the full value already has its own "Offer:
												// '...' in '...'" characteristic.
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
						bIncludedInLabels = false;

						Double example_DateAttributeValue = example.getValue(DateAttribute);
						Double example_AmountAttributeValue = example.getValue(AmountAttribute);

						for (Integer PeriodID : getPeriodTargetIDs(
								MinDateForPrognose, MaxDate, PeriodCount,
								example_DateAttributeValue, TargetPeriod,
								HistoryPeriod)) {

							// The offer filter is evaluated once per transaction and reused for
							// the remaining target and history periods. With no label attributes,
							// every transaction passes.
							if (!bTestInLabels) {
								bTestInLabels = true;
								bIncludedInLabels = false;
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

									// The first transaction of an observation stores its amount
									// minus "Cost"; later transactions add their raw amount, so
									// the cost is taken off once per observation. For example,
									// amounts 50 and 30 with Cost 5 give 75. If the stored sum is
									// NaN, the next amount replaces it without the cost.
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

								if (LabelAttributes.size() == 0) {
									// With no label attributes, the history pass below re-tests
									// the filter over an empty list, so bIncludedInLabels ends
									// false and the "Amount of Offer" sums are not collected.
									bTestInLabels = false;
								} else {
									// This is accumulated as the sum of value × amount, with
									// Sum(Amount) kept alongside. Price 10 with amount 2 plus
									// price 20 with amount 1 gives 40 and 3. Once a NaN is stored
									// it stays NaN, because the update branch skips NaN.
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
								PeriodsDates.get(PeriodID)[3] = example_DateAttributeValue;
							}
							//
							// Generate Characteristics from trn_Set frequency
							// values
							//
							CharacterName = "Frequency (Number of visits)"
									+ "|" + example_DateAttributeValue;
							// The key "name|date" in Char3PeriodsTemp makes each distinct
							// transaction timestamp count as one visit per period. Three rows with
							// the same date value add 1, not 3.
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
								// This keeps only the summed amount; no division per visit is made
								// here.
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
						CheckStop(false);
					}
				}

				// The loop flushes only when the ID changes, so the last customer's buffers are
				// written here.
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

				// Questionnaire rows left after the last transaction are each output as their own
				// observation. Without an ID attribute, the row number + 1 stands as the ID.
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

				WriteLog(Level.INFO, "Processing done. ");

				WriteLog(Level.INFO, (OutTimes()));

				// Outputs not already delivered early are delivered here.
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
					// This removes duplicate offer rows by comparing every column with ==. A row
					// holding NaN never equals another, so it is never removed. After a removal,
					// iPos-- re-checks the row that shifted into that slot.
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
					// If there are no label attributes at all, one empty row is added so the
					// offers output is not an empty set.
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

					// The process streams are closed only after the listener thread ends. Polling
					// every 100 ms with CheckStop keeps the run stoppable while waiting.
					while (LssOutThread.isAlive()) {
						Thread.sleep(100);
						CheckStop(false);
					}

					isErrorData.close();
					isErrorData = null;
					isInData.close();
					isInData = null;
					osOutData.close();
					osOutData = null;
					pr.waitFor();
					Thread.sleep(1000);

					// An empty segment table means no model: no roles are set, and Profit.txt is
					// not read.
					if ((SegmentAndBestParamTable != null)
							&& (SegmentAndBestParamTable.size() == 0)) {
						bModelExists = false;
						WriteLog(Level.SEVERE, "Model is empty.");
					}

					File ProfitFile = new File(sProjectDirectory+"\\Profit.txt");
					if ((bModelExists) && (ProfitAttributes.size() == 0)) {
						// If Model open - create profit st with attrs from
						// profit file
						BufferedReader profitReader = new BufferedReader(
								new InputStreamReader(new FileInputStream(
										ProfitFile)));
						// In Model mode ProfitAttributes is still empty here, so the Profit.txt
						// header line (tab-separated) names the columns. Header positions 2 and 8
						// become the label and prediction names.
						attributesName = profitReader.readLine().split("\t");
						profitReader.close();
						roleParameters[0] = attributesName[2];
						roleParameters[1] = attributesName[8];

						ProfitAttributes.add(AttributeFactory.createAttribute(attributesName[0], Ontology.INTEGER));
						ProfitAttributes.add(AttributeFactory.createAttribute(	attributesName[1], Ontology.INTEGER));
						ProfitAttributes.add(AttributeFactory.createAttribute(attributesName[2], Ontology.REAL));
						// Segment attribute must be NOM
						Attribute attr = AttributeFactory.createAttribute(attributesName[3], Ontology.NOMINAL);
						attr.setMapping(new BinominalMapping());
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
						// Extra profit-file columns start after the nine fixed ones and the label
						// columns. jTemp starts at 1, so with two label columns the extras start
						// at header index 11, and each is read as REAL.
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
					// Profit.txt is read only when a model exists, observations were sent, and the
					// file exists. Otherwise the profit set keeps its columns and has no rows.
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
					// BP_ID is dropped before the tree is learned; a model is delivered only when
					// there are segment rows.
					sbp_Set.getAttributes().remove(sbp_Set.getAttributes().get("BP_ID"));

					LifeStyleTreeBuilder builder = new LifeStyleTreeBuilder(sbp_Set.getAttributes().get("Seg_ID"));
					if (sbp_Set.size() > 0) {
						Tree root = builder.learnTree(sbp_Set);
						LifeStyleModel model = new LifeStyleModel(sbp_Set, root);
						mod.deliver(model);
					}

				} else {
					pft_Set = ProfitTable.createExampleSet();// Generate output port
																	// pft in prognosis mode

					oof.deliver(null);

				}

				pft_Set.setSource("Profit");
				// Set roles:
				if (bModelExists) {
					// The label and prediction roles are taken by column position (2 and 8); the
					// metadata below sets them by the names "Profit" and "Prognosis". Both refer
					// to the same columns only while those names sit at those positions.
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
				if (bModelExists) {
					pft_emd.getAttributeByName("Profit").setRole("label");
					pft_emd.getAttributeByName("Prognosis").setRole("prediction");
				}
				pft.deliverMD(pft_emd);
				pft.deliver(pft_Set);
			} // if paramModelMode || mod_in.isConnected()

		} catch (ProcessStoppedException e) {
			// On stop, temporary files are removed and the stop is rethrown.
			DeleteTempFiles(sProjectDirectory);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			WriteLog(Level.SEVERE, "Error in doWork. "
					+ e.getMessage() + " (" + e.toString() + ")");
			try {
				CheckStop(true);
				osOutData.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		// This requests a collection once the per-period maps and tables are out of scope.
		System.gc();

	}

}
