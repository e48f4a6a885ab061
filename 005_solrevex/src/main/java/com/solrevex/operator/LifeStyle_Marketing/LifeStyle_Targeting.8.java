package com.solrevex.operator.LifeStyle_Marketing;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormatSymbols;
import java.util.logging.Level;

public class LifeStyle_Targeting extends Operator
{

 private Process pr = null;
 private com.solrevex.Process mainRMProcess = null;
 private String mainRMProcessName = "new process";

 private String sProjectDirectory = null;

 /**
  * Written into the model as CountParams.
  */
 private long uniqueParameterValuesNumber = 0;

 /**
  * Writes three files named after the process into the project directory: the process XML (.rmp),
  * the moved profit file (.txt) and the model (.lsp). Each step logs its own failure and the next
  * step still runs. Nothing is written while no main process is set.
  */
 private void saveXMLAndProfitFiles(File profitFile, ExampleSet segmentsSet) throws Exception
 {
	if (mainRMProcess != null)
	{

	 // save the RMP file
	 File rmpFile = null;
	 { // saving local RMP

		// Paths are joined with a backslash, in Windows form, the same as the .txt and .lsp files
		// below.
		rmpFile = new File(sProjectDirectory + "\\" + mainRMProcessName + ".rmp");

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
	 File profitFileNew = new File(sProjectDirectory + "\\" + mainRMProcessName + ".txt");
	 try
	 {
		if (profitFile != null)
		{
		 // Any older file with the target name is removed first, so the rename can put the new
		 // profit file in its place.
		 profitFileNew.delete();
		 profitFile.renameTo(profitFileNew);
		}
	 }
	 catch (Exception e)
	 {
		WriteLog(Level.SEVERE, String.format("Save the profit file %s failed (%s).", profitFileNew.getPath(), e.getMessage()));
	 }

	 // save the LSP model file
	 File lspFile = new File(sProjectDirectory + "\\" + mainRMProcessName + ".lsp");
	 BufferedWriter wrModel = null;
	 try
	 {
		wrModel = new BufferedWriter(new FileWriter(lspFile));

		String ParamDir = sProjectDirectory + "\\" + "Param.dat";
		// The model refers to the target path of the move whether or not the rename succeeded.
		String ProfitDir = profitFileNew.getPath();

		wrModel.write("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n");
		// The separator comes from the default locale at the time of writing.
		wrModel.write("<LSProject Name=\"" + mainRMProcessName + "-Model\"" + " Version=\"1\"" + " DecimalSeparator=\""
			+ DecimalFormatSymbols.getInstance().getDecimalSeparator() + "\">\r\n");
		// Percent parameters are stored as fractions, e.g. a reliability of 95 is written as 0.95.
		wrModel.write("<Data SegmentLevel=\"" + getParameterAsInt("Levels") + "\"" + " MaxProfitStd=\""
			+ getParameterAsInt("Count Standard Deviation") + "\"" + " Reliability=\""
			+ (getParameterAsDouble("Reliability, %") / 100.0) + "\"" + " MinParamsForSegmentation=\""
			+ (getParameterAsDouble("Min Characteristics Needed, %") / 100.0) + "\"" + " TreatClients=\"1\"" + " CountParams=\""
			+ Long.toString(uniqueParameterValuesNumber) + "\"" + " CountObservs=\"0\"" + " ParamFileName=\"" + ParamDir
			+ "\"" + " ParamIncludeFileName=\"\"" + " ParamExludeFileName=\"\"" + " SaveOnlyGoodProfits=\"False\""
			+ " RedundancyObservations=\"1\"");
		// LeastDistance is always the opposite of the "Least Squares" parameter.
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
		// The markup is written as escaped text, so it stays character data of the HTML element
		// rather than child elements.
		wrModel.write("<HTML>&lt;![CDATA[&lt;!DOCTYPE HTML &gt;&lt;html&gt;&lt;body&gt;LST SolreVex&lt;/body&gt;&lt;/html&gt;]]&gt;</HTML>");
		wrModel.write("</AlgorithmScript>");
		wrModel.write("<Tree>");

		String sSegId = "";
		String sSegIdPrev = "";
		for (Example e : segmentsSet)
		{
		 Attribute attr = e.getAttributes().get("Seg_ID");
		 sSegId = GetValueAsString(e.getValue(attr), attr);
		 // Rows of one segment must be consecutive, because a new SegmentData element opens only
		 // when Seg_ID changes. The empty previous ID marks the first row, which opens a segment
		 // without closing one.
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

			// Profit values are written as raw doubles, while counts go through GetValueAsString.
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
		 String sValue = GetValueAsString(e.getValue(attr), attr);
		 if (sValue != null && sValue.length() > 0)
		 {
			wrModel.write("<BestParam ");
			// Double quotes become single quotes and ampersands become entities, so the name
			// cannot end the attribute early.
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
		// Closes the segment left open by the last change of Seg_ID in the loop.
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
	pr.destroy();
	pr = null;
 }

}
