package com.solrevex.operator.LifeStyle_Marketing;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

public class LifeStyle_Targeting extends Operator
{
  /**
   * Holds an int that NeedData changes in place, so the caller sees the new loaded size.
   */
  public class MutableInt
  {
    private int FValue;
    public MutableInt(int iValue)
    {
      FValue = iValue;
    }

    public void setValue(int iValue)
    {
      FValue = iValue;
    }
    public int intValue()
    {
      return FValue;
    }
    public int toInteger()
    {
      return FValue;
    }
  }

  private List<Attribute> PeriodAttributes = new ArrayList<Attribute>();

  private List<Attribute> LabelAttributes = new ArrayList<Attribute>();
  private List<Attribute> LabelNumericAttribute = new ArrayList<Attribute>();

  private HashMap[] ObsPeriods = null;
  private HashMap[] Char1Periods = null;
  private HashMap[] Char1PeriodsTemp = null;
  private HashMap[] Char2Periods = null;
  private HashMap[] Char3Periods = null;
  private HashMap[] Char3PeriodsTemp = null;

  private List<Double[]> PeriodsDates = null;

  private boolean paramQuestObsMode = false;
  private boolean paramModelMode = false;

  private boolean bQuestCheckHistoryPeriodRange = true;

  /**
   * The epoch in milliseconds, used as the fallback quest date.
   */
  private double DATE_1970_01_01 = 0.0;

  private Double ObsCount = 0.0;
  private int PeriodCount = 0;
  private int ArrayPeriodsCount = LifeStyle_Targeting.MAX_PERIODS_SIZE;

  /**
   * 4 MiB (4194304 bytes), used for extraction and by NeedData.
   */
  private static int BUFFER_SIZE = 1024*1024*4;
  private static long LOG_TIME_INTERVAL = 1000;  // 1 second
  private static int LOG_PRIOR_NORMAL = 2;
  private static int LOG_PRIOR_LOW = 3;
    private Long lLogTime = null;

  private int QuestCurRowIdx = 0;

  private static final SimpleDateFormat DateFormat_yyMMddHHmm = new SimpleDateFormat("yyMMddHHmm");


    public final static Integer ObservType0 = 0;
    /**
     * Marks observations whose control-group flag is nonzero.
     */
    public final static Integer ObservType3 = 3;  // Observation from the control group

    public void GenerateQuestCharacteristics(ExampleSet qst_Set, Attribute qstIDAttribute, Attribute qstDateAttribute, Attribute qstControlGroupAttribute, HashMap<String, Double> QstPeriods, double nQuestID, int iSort, double MaxDate, double MinDate, int TargetPeriod, int HistoryPeriod, int Char3Size, MemoryExampleTable PeriodsTable) throws Exception
    {
      // In observation mode each call starts a fresh period list for this quest ID.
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

        // The cursor QuestCurRowIdx survives between calls and is not reset here. Rows must
        // therefore be grouped by ID in the order callers pass nQuestID.
        while (QuestCurRowIdx < qst_Set.size()) // iterates records of questionary for current ID
        {
          // Without an ID attribute, row index + 1 acts as the ID, so each call consumes at most
          // the row matching nQuestID.
          nNextQuestID = qstIDAttribute==null ? QuestCurRowIdx+1 : qst_Set.getExample(QuestCurRowIdx).getValue(qstIDAttribute);
          if (nNextQuestID == nQuestID) // same ID
          {
            if (qstDateAttribute == null)
            {
              max_row = QuestCurRowIdx; // actually here is the last record
            }
            else
            {
              // ">=" lets the later row win on equal dates. max_row starts at the cursor position
              // on entry.
              if (qst_Set.getExample(QuestCurRowIdx).getValue(qstDateAttribute) >= qst_Set.getExample(max_row).getValue(qstDateAttribute))
              {
                max_row = QuestCurRowIdx; // actually here is the last record
              }
            }

            if (paramQuestObsMode == true) // Quest Obs Mode
            {
              dValue = qst_Set.getExample(QuestCurRowIdx).getValue(qst_Set.getAttributes().get(this.getParameterAsString("Value Field ")));

              // Layout: [0] date, [1] value, [2] middle of the history period, [3] set to 0.0, [4]
              // control-group flag.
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
                // Both bounds 0.0 means no example dates exist, so the epoch is used. Otherwise
                // the latest example date is used.
                dIDValue[0] = (MinDate == 0.0) && (MaxDate == 0.0) ? DATE_1970_01_01 : MaxDate; // no date: use 1970 or the max date in examples
              }

              // Equal to date - HistoryPeriod * 43200000 ms. With HistoryPeriod 30, the middle
              // lies 15 days (1296000000 ms) before the date.
              dIDValue[2] = (dIDValue[0] + (dIDValue[0] - HistoryPeriod*86400000.0))/2.0; // Here is a date in the middle of the period
              if (qstControlGroupAttribute != null && paramModelMode == true)
              {
                if (IsNumerical(qstControlGroupAttribute))
                {
                  dIDValue[4] = qst_Set.getExample(QuestCurRowIdx).getValue(qstControlGroupAttribute);
                }
                else if (IsText(qstControlGroupAttribute))
                {
                  sValue = GetValueAsString(qst_Set.getExample(QuestCurRowIdx).getValue(qstControlGroupAttribute), qstControlGroupAttribute);

                  // These text values mean "not in control group". Any other non-missing text
                  // counts as 1.0.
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

        i_attr = qst_Set.getAttributes().allAttributes();
        while (i_attr.hasNext()) // iterates attributes of questionary for current ID
        {
          attr = i_attr.next();

          if (attr == qstIDAttribute) // skip ID
          {
            continue;
          }

          sName = attr.getName();

          // In observation mode the value, date and control-group fields are consumed above and
          // must not become characteristics.
          if (getParameterAsBoolean("Questionary Observations") == true)
          {
            if (sName.equals(getParameterAsString("Value Field ")) || sName.equals(getParameterAsString("Quest Date")) || sName.equals(getParameterAsString("Control Group Field")))
            {
              continue;
            }
          }

          if (IsNumerical(attr) == true)
          {
            dValue1 = qst_Set.getExample(max_row).getValue(attr);  // use last row for quest value
            if (!Double.isNaN(dValue1))
            {
              sName = attr.getName();
              // The first value stored for a name wins. QstPeriods is cleared only when qst_Set is
              // not null.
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
                // Stores the date as the number formed by yyMMddHHmm digits, in the default time
                // zone. Values therefore order chronologically only within one century.
                dValue = Double.parseDouble(LifeStyle_Targeting.DateFormat_yyMMddHHmm.format((long)dValue1));
                QstPeriods.put(sName, dValue);
              }
            }
          }
          else if (IsText(attr))
          {
            sValue = GetValueAsString(qst_Set.getExample(max_row).getValue(attr), attr); // use last row for quest value
            if (!sValue.equals(""))
            {
              sName = attr.getName();
              if (!QstPeriods.containsKey(sName))
              {
                QstPeriods.put(sName, 1.0);
              }

              // Text yields presence flags (1.0) for the field, the whole value, each phrase and
              // optionally each word.
              sName = "'" + sValue + "' in " + attr.getName();
              if (!QstPeriods.containsKey(sName))
              {
                QstPeriods.put(sName, 1.0);
              }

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
                  // Skips empty words and a word equal to the whole value, which already has its
                  // own key.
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

      if (paramQuestObsMode == true)
      {
        DataRowFactory factory = new DataRowFactory(0, '.');

        if (PeriodCount > 0)
        {
          // Grows all per-period arrays with 10 spare slots. Every map is recreated, so earlier
          // per-period content is dropped.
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
              // Capacity scales with the number of label attributes.
              Char2Periods[PeriodID] = new HashMap<>(250*LabelAttributes.size());

              Char3Periods[PeriodID] = new HashMap<>(Char3Size);
              Char3PeriodsTemp[PeriodID] = new HashMap<>(32);
            }
          }

          for (PeriodID = 0; PeriodID < PeriodCount; PeriodID++)
          {
            // The map key uses the count before the increment. The table row uses it after, so the
            // first observation is 0 in ObsPeriods and 1 in the table.
            ObsID = ObsCount;

              // Keeps a period only if its whole history window [date - HistoryPeriod days, date]
              // lies inside [MinDate, MaxDate]. Skipped periods do not advance ObsCount.
              if (bQuestCheckHistoryPeriodRange == false ||
                  (PeriodsDates.get(PeriodID)[0] - HistoryPeriod*86400000.0 >= MinDate && PeriodsDates.get(PeriodID)[0] <= MaxDate)
                 )
              {

                dIDValue = getObsPeriodsValue();
                dIDValue[0] = ObsID;
                // The observation value is the quest value minus the "Cost" parameter.
                dIDValue[1] = (PeriodsDates.get(PeriodID)[1] - this.getParameterAsDouble("Cost"));
                // Any nonzero control flag tags the observation as ObservType3.
                dIDValue[2] = PeriodsDates.get(PeriodID)[4] != 0.0 ? ObservType3.doubleValue() : ObservType0.doubleValue(); // Tag from control group field

                ObsPeriods[PeriodID].put("", dIDValue);

                ObsCount++;
                // Observation Table
                row = factory.create(5);
                row.set(PeriodAttributes.get(0), ObsCount); // obsID
                row.set(PeriodAttributes.get(1), PeriodsDates.get(PeriodID)[0] - HistoryPeriod*86400000.0); // MinDate
                row.set(PeriodAttributes.get(2), PeriodsDates.get(PeriodID)[0]); // MaxDate
                // Target date is TargetPeriod days (86400000 ms each) after the quest date.
                row.set(PeriodAttributes.get(3), PeriodsDates.get(PeriodID)[0] + TargetPeriod*86400000.0); // Date
                // Without an ID attribute, the row gets the quest ID passed in.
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
    // Normal priority always logs and clears the throttle, so the next low-priority message is
    // printed at once. Low priority prints at most once per LOG_TIME_INTERVAL. Other priorities
    // are dropped.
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
   return attr.getMapping().mapIndex((int)example.getValue(attr));
  }

// ------------------------------------------------------------------------------------------------------------------------------

  private boolean IsText(Attribute attr)
  {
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
    if (attr.getValueType() == Ontology.DATE_TIME || attr.getValueType() == Ontology.DATE)
    {
      return true;
    }
    return false;
  }

// ------------------------------------------------------------------------------------------------------------------------------

  private String GetLabelAttrName(String AttrName)
  {
    return  "AverageWtd" + "(" + AttrName + ")";
  }

// ------------------------------------------------------------------------------------------------------------------------------
  private String GetNumericAttrName(String AttrName)
  {
    if (AttrName.indexOf("AverageWtd", 0) == -1)
    {
      return  "";
    }
    // Assumes the name has the form "AverageWtd(x)". For example, "AverageWtd(Age)" loses the
    // 11-character prefix and the trailing ")" and becomes "Age".
    return  AttrName.substring(11, AttrName.length() - 1);
  }

// ------------------------------------------------------------------------------------------------------------------------------
  private void AddChar1ToTable(int PeriodID, double ObsID, MemoryExampleTable table, DataRow row, boolean bOnlyLastPeriod) throws OperatorException
  {
    // Per-period maps are keyed by the Double observation ID. Observations with no entry leave the
    // row unchanged.
    if (Char1Periods[PeriodID].get(ObsID) == null) return;

    // With bOnlyLastPeriod, only period PeriodCount - 1 contributes.
    if (bOnlyLastPeriod && PeriodID != (PeriodCount - 1))
    {
      return;
    }

    for (Attribute n_attr : LabelNumericAttribute)
    {
      for (Object Char1Key : ((HashMap<String,Double>)Char1Periods[PeriodID].get(ObsID)).keySet())
      {
        // Copies only the weighted-average keys of numeric label attributes.
        if (((String)Char1Key).equals(GetLabelAttrName(n_attr.getName())))
        {
          row.set(table.findAttribute((String)Char1Key), (Double)((HashMap<String, Double>)Char1Periods[PeriodID].get(ObsID)).get(((String)Char1Key)));
        }
      }
         }
    }

// ------------------------------------------------------------------------------------------------------------------------------

  private String GetValueAsString(double dValue, Attribute attr)
  {
    // A missing value becomes "". Types not listed below also yield "".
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
      // An empty string is mapped as null for binominal attributes.
      return attr.getMapping().mapString(sValue.equals("") ? null : sValue);
    }
    // Unlisted value types give 0.0.
    return 0.0;
  }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private Process ExtractAndRunProcess(String sExeFile, String sPath, String sCurDir, boolean bRewrite) throws Exception
  {
    return ExtractAndRunProcess(sExeFile, sPath, sCurDir, bRewrite, true);
  }

  private void DeleteTempFiles(String sWorkDir)
  {
    WriteLog(Level.INFO, "Delete temp files... ");
    File currentPath  = new File(sWorkDir);
    File[] fList = currentPath.listFiles(new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        // These are regex patterns, so "." matches any character.
        if (name.matches("Param[\\d]*.dat") || name.matches("Param.dat.hash") || name.matches("Profit.txt"))
        {
          return true;
        }
        return false;
      }
    });
    for (File fDelFiles : fList) // delete all temp files
    {
      fDelFiles.delete();
    }
  }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private Process ExtractAndRunProcess(String sExeFile, String sPath, String sCurDir, boolean bRewrite, boolean bRun) throws Exception
  {
    String sProgrammDir = sPath;
    File RMFolder = new File(sProgrammDir);
    RMFolder.mkdirs();

    // The path is joined with a backslash, so it is built Windows-style.
    final File fNewExe = new File (sProgrammDir + "\\" + sExeFile);

    if (bRewrite || !fNewExe.exists())
    {
      try
      {
        // Locates the jar file that holds this class.
        URI uJarFile = LifeStyle_Targeting.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        JarFile jarFile = new JarFile(new File(uJarFile.getPath()));

        ZipEntry lss = jarFile.getEntry(sExeFile);
        // Extracts again only when the file is missing or its size or timestamp differs from the
        // jar entry.
        if (!fNewExe.exists() || fNewExe.length() != lss.getSize() || fNewExe.lastModified() != lss.getTime())
        {
          WriteLog(Level.INFO, "Extract " + sExeFile + " ... ");

          byte[] bBuffer = new byte[BUFFER_SIZE];
          BufferedInputStream bis = new BufferedInputStream(jarFile.getInputStream(lss));
          BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fNewExe));
          int nRead = 0;
          while((nRead = (bis.read(bBuffer))) > 0)
          {
            bos.write(bBuffer, 0, nRead);
            bos.flush();
          }
          bos.close();
          bis.close();

          // Copies the entry time so the next comparison finds the file up to date.
          fNewExe.setLastModified(lss.getTime());
        }
      }
      catch(Exception e)
      {
        WriteLog(Level.SEVERE, e.getMessage() + " Jar-file \"" + "rmx_lsm.jar" + "\" is not found or \"" + sExeFile + "\" is not extracted.");
        throw(e);
      }
    }

    // Stays null when bRun is false, so callers that only extract get null.
    Process proc = null;
    if (bRun)
    {
      WriteLog(Level.INFO, "Shell " + sProgrammDir + "\\" + sExeFile + " ... ");

      ProcessBuilder probuilder = new ProcessBuilder(sProgrammDir + "\\" + sExeFile);

      // The process runs in sCurDir, not in the folder of the executable.
      probuilder.directory(new File(sCurDir));
      proc = probuilder.start();
    }

    return proc;
  }
//---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private ByteBuffer NeedData(BufferedInputStream Pipe, ByteBuffer Buffer, MutableInt nLoadedSize, int nNeedSize) throws IOException
  {
    // Ensures nNeedSize bytes can be read from the current position. The buffer's backing array
    // must hold BUFFER_SIZE bytes, since array() is read and written directly.
    if (Buffer.position() + nNeedSize > nLoadedSize.toInteger())
    {
      // Compacts when the request would pass BUFFER_SIZE - 1. With BUFFER_SIZE 4194304, position
      // 4194000 and a need of 500, 4194500 > 4194303, so the unread bytes move to index 0.
      if (Buffer.position() + nNeedSize > BUFFER_SIZE - 1) // move the unread rest to the buffer start
      {
        nLoadedSize.setValue(nLoadedSize.intValue() - Buffer.position());
        System.arraycopy(Buffer.array(), Buffer.position(), Buffer.array(), 0, nLoadedSize.intValue());
        Buffer.position(0);
      }

      // Only one read is issued into the free tail, so fewer than nNeedSize bytes may be present
      // afterwards.
      nLoadedSize.setValue(nLoadedSize.intValue() + Pipe.read(Buffer.array(), nLoadedSize.intValue(), BUFFER_SIZE - nLoadedSize.intValue()));
    }
    return Buffer;
  }
}
