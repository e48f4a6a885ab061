package com.solrevex.operator.LifeStyle_Marketing;
import com.solrevex.example.Attribute;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

import java.io.BufferedInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class LifeStyle_Targeting extends Operator
{
	/**
	 * Used for NeedData().
	 */
	public class MutableInt
	{
		private int FValue;
		public MutableInt(int iValue)
		{
			this.setValue(iValue);
		}
		public void setValue(int iValue) { this.FValue = iValue; }
		public int intValue() { return this.FValue; }
		public int toInteger() { return this.FValue; }
	}
	
	private long uniqueParameterValuesNumber = 0;
	private BufferedInputStream isInData = null;
	private BufferedInputStream isErrorData = null;
	private static int BUFFER_SIZE = 4194304; // 4 Mb
	private static int LOG_PRIOR_NORMAL = 2;
	private static int LOG_PRIOR_LOW = 3;
	

	
	/**
	 * Reads len bytes from the current position and advances it. Decoding uses the platform
	 * default charset, and len 0 yields "".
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
	
	class ListenErrorThread implements Runnable
	{	
		public void run()
		{
			try
			{
				ByteBuffer bErrorBuffer = ByteBuffer.allocate(BUFFER_SIZE);
				bErrorBuffer.order(ByteOrder.LITTLE_ENDIAN);
				int nRead;
	
				// Polls every 100 ms until another thread nulls isErrorData. The field is checked
				// again because it can change during the sleep.
				while (isErrorData != null)
				{
					Thread.sleep(100);
					if ((isErrorData != null) && (isErrorData.available() > 0)) 
					{
			            // Bytes land at index 0 of the array regardless of the buffer position,
			            // hence the rewind.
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
	
	class ListenOutThread implements Runnable
	{
		public MemoryExampleTable SegmentData;
		public MemoryExampleTable BestParamData;
		public MemoryExampleTable SegmentsAndBestParams;
		public String sOutputDir;
		public Boolean bEndObs;
		public String sEndObsMsg;
		
		private DataRowFactory factory = new DataRowFactory(0,'.'); 
		
		private void InsertRows(DataRow seg_row, List<DataRow> bp_rows) throws OperatorException
		{
			DataRow sbp_row;
			Attribute sbp_attr, attr;
			
			// With no pending segment nothing is inserted, and bp_rows is kept.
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
							// SegmentsAndBestParams must contain a "Seg_" and a "BP_" column for
							// every source attribute.
							sbp_attr = SegmentsAndBestParams.findAttribute("Seg_" + attr.getName());
							double dValue = 0;
							dValue = seg_row.get(attr);
							// Nominal indices differ between tables, so text values are re-mapped
							// by their string. Numeric values are copied unchanged.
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
					// A segment without best-parameter rows still gets one combined row, with
					// every BP_ column set to NaN.
					for (Attribute attribute : BestParamData.getAttributes())
					{
						attr = attribute;
						sbp_attr = SegmentsAndBestParams.findAttribute("BP_" + attr.getName());
						sbp_row.set(sbp_attr, Double.NaN);
					}
					SegmentsAndBestParams.addDataRow(sbp_row);
				}
				
				// Clearing here keeps B rows from being attached to the next segment as well.
				bp_rows.clear();
			}
		}
		
		private void ClearRows(DataRow seg_row, List<DataRow> bp_rows)
		{
			SegmentData.clear();
			seg_row = null;
			BestParamData.clear();
			bp_rows.clear();
			SegmentsAndBestParams.clear();
		}
		
		public void run()
		{
			try
			{
				ByteBuffer Buffer = ByteBuffer.allocate(BUFFER_SIZE);
				// Multi-byte fields in the stream are little-endian.
				Buffer.order(ByteOrder.LITTLE_ENDIAN);
	
				char cBlockType = 0;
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
					
					// The loop ends on block type 26 or when another thread sets isInData to null.
					// Each block starts with a one-byte type, and its fixed layout must be read in
					// full so that the next type byte lines up.
					while ((cBlockType != 26) && (isInData != null))
					{
						if (isInData.available() == 0) Thread.sleep(100);
						
						cBlockType = (char)NeedData(isInData, Buffer, nSize, 1).get();
						
						switch (cBlockType) //87,66,73,83 W B I S
						{
							case 87: //"W" //Result and Log
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								nStrSize = NeedData(isInData, Buffer, nSize, 4).getInt();
								LogStr = GetStrFromBytebuffer(
											NeedData(isInData, Buffer, nSize, nStrSize), nStrSize);
								// "#MESSAGE=1" sets bEndObs only once. It is never logged as
								// progress.
								if (!bEndObs && LogStr.equals("#MESSAGE=1"))
								{
									bEndObs = true;
									sEndObsMsg = "100000 observations reached, ignoring others in restricted version.";
									WriteLog(Level.WARNING, sEndObsMsg);
								}
								else if (!LogStr.equals("#MESSAGE=1"))
								{
									// For example, "Iter" with 40 gives "Iter, 40%", and an empty
									// string with 40 gives "40%".
									LogStr  += (LogStr.equals("") ? "" : ", ") + Integer.toString(nValue) + "%";
									WriteLog(
										Level.INFO, 
										"LifeStyleSegmentation.exe: " + LogStr,
										nValue==100 ? LOG_PRIOR_NORMAL : LOG_PRIOR_LOW);
								}
								break;
								
							case 83: //"S" //Segments details: Segment data
								// An S block first flushes the previous segment together with the
								// B rows collected since it. So B blocks always belong to the most
								// recent S block.
								InsertRows(seg_row, bp_rows);
								
								seg_row = factory.create(SegmentData.getAttributes().length);
								
								// This value is read only to consume its four bytes and is then
								// overwritten. The same applies to the bytes read at 257, 309,
								// 311, 318, 320 and 356 to 358.
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								
								nStrSize = NeedData(isInData, Buffer, nSize, 4).getInt();
								
								sValue = GetStrFromBytebuffer(
											NeedData(isInData, Buffer, nSize, nStrSize), nStrSize);
								SegmentStrID = SegmentData.getAttribute(0).getMapping().mapString(sValue);
								seg_row.set(SegmentData.getAttribute(0), SegmentStrID);
	
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
			
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
			
								seg_row.set(SegmentData.getAttribute(1), dValue);
								
								nValue = NeedData(isInData, Buffer, nSize, 4).getInt();
								// Attribute indices follow the wire order of the fields, not
								// ascending order. Keep the read order exactly as it is.
								seg_row.set(SegmentData.getAttribute(4), nValue);
								
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								seg_row.set(SegmentData.getAttribute(2), dValue);
			
								dValue = NeedData(isInData, Buffer, nSize, 8).getDouble();
								seg_row.set(SegmentData.getAttribute(3), dValue);
			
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
								// ClearRows cannot reset the caller's variable. Nulling it here
								// keeps the next S block from inserting a segment from the cleared
								// iteration.
								seg_row = null;						
								
								break;
								
							case 66: //"B" //Best Parameters
								bp_row = factory.create(BestParamData.getAttributes().length);
								
								// B rows take the segment index from the last S block. A B block
								// that arrives before any S block gets -1, and its rows wait in
								// bp_rows until a segment exists.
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
			
								// The extra string is present in the stream only when "Least
								// Squares" is true. If this flag does not match what the producer
								// writes, every later block is misread.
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
								
							case 26:
								break;
								
							default:
								// An unknown type aborts the thread. The catch below only logs it,
								// and the pending segment is not inserted.
								throw new Exception("Incorrect signature block.");
						}
					}
					
					// This flushes the last segment after the end block.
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
}
