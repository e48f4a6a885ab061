package com.solrevex.operator.LifeStyle_Marketing;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.OutputPort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LifeStyle_Targeting extends Operator {
	
	private OutputPort pft = getOutputPorts().createPort("pft");
	private List<Attribute> ProfitAttributes = new ArrayList<Attribute>();	//	Описание профитных атрибутов
	private int paramObsPartSize = 0;
	private static int BUFFER_SIZE = 4*1024*1024;
	
	//	Функция возвращает истину, если добавление возможно
	private Boolean getCompareStr(String sWord,String Filter) {
		// A null filter, an empty one, or the two-character text backslash-n lets every word pass.
		// Otherwise, a word passes if any filter line occurs in it, ignoring case.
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
		// Returns iEndIndex when no separator lies strictly after iIndex.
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
		List<String> lsWords = new ArrayList<String>();
		String sWord;
		int start_index = 0;
		int next_index = 0;
		// Using <= means a trailing separator yields a final empty word, e.g. "a,b," gives "a",
		// "b", "". Empty input gives one empty word.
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
				// bDelDublicate is reused as a found flag and always set back to true before the
				// next word.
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
		int Index = -1;
		List<String> ls = null;
		
		//	если нужно получить все фразы из подряд идущих слов
		if (getPhrases) {
			ls = new ArrayList<String>();
			List<Integer> Indexes = new ArrayList<Integer>();
			Indexes.add(-1);
			while (Index < sWords.length()) {
				// Phrase mode yields every run of two or more adjacent words except the whole
				// string, e.g. "a b c" gives "a b" and "b c", and "a b" gives nothing.
				// bAddFullName and bDelDublicate are ignored here.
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
					// The full string is appended only if splitting did not already produce it.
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
		String sPeriodName = "";
		Calendar calendar = Calendar.getInstance();
		// The date is taken as epoch milliseconds in the default time zone. An unknown PeriodType
		// gives "".
		calendar.setTime(new Date(date.longValue()));
		if (PeriodType.equals("Time Of Day")) {
			if (calendar.get(Calendar.HOUR_OF_DAY) >= 0 && calendar.get(Calendar.HOUR_OF_DAY) < 6) {
				// Names start with a space so they can be appended directly to another name.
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
		try {
			DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');
			boolean bIsProfitPortConnected = pft.isConnected();
			boolean bBreakRead = false;
	
			byte[] Buffer = new byte[BUFFER_SIZE];
			int nRead = 0,nLine = 0,nField = 0;
			byte[] bSymbBuf;
			String StrBuff = "";
			DataRow row = factory.create(ProfitAttributes.size());
		
			for (int f = 0;f < ProfitAttributes.size();f++)
				row.set(ProfitAttributes.get(f), Double.NaN);	
			
			while (!bBreakRead && (nRead = FileData.read(Buffer)) > 0) {
				//	Циклический разбор буфера на данные и сохраняем данные в выборку
				for (int i = 0;i < nRead;i++) {
					//	Если разделитель
					if (sFieldSep.indexOf(Buffer[i]) >= 0 || sLineSep.indexOf(Buffer[i]) >= 0) {
						// Line 0 is treated as a header, so its fields are never parsed and it
						// never becomes a row.
						if (nLine > 0) {
							try {
								int Index;
								if (IsInteger(ProfitAttributes.get(nField))) {
									row.set(ProfitAttributes.get(nField),Integer.parseInt(StrBuff));
								} else if (IsNumerical(ProfitAttributes.get(nField))) {		
									row.set(ProfitAttributes.get(nField),Double.parseDouble(StrBuff));
								} else if (IsDateTime(ProfitAttributes.get(nField))) {	
									// Dates are read in the default time zone and stored as epoch
									// milliseconds.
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
						// Text after the last line separator is never added, so a final line needs
						// a trailing separator.
						if (sLineSep.indexOf(Buffer[i]) >= 0) {
							if (nLine > 0) ProfitTable.addDataRow(row);
							// The early stop applies only while the profit port is unconnected and
							// paramObsPartSize is positive; 0 means read everything.
							if (!bIsProfitPortConnected && paramObsPartSize > 0 && ProfitTable.size() >= paramObsPartSize) {
								bBreakRead = true;
								break;
							}
							// The fresh row starts all NaN, so fields missing from a short line
							// stay NaN.
							row = factory.create(ProfitAttributes.size());
							for (int f = 0;f < ProfitAttributes.size();f++) row.set(ProfitAttributes.get(f), Double.NaN);
							nLine++;
							nField = 0;
						} else
							nField++;
						StrBuff = "";
					} else {
						if (sNotOut.indexOf(Buffer[i]) == -1) {
							bSymbBuf = ByteBuffer.allocate(1).put(Buffer[i]).array();
							// Each byte is decoded on its own with the platform charset, so only
							// single-byte encodings survive intact.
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
		try {
			// Flushes once more than half the limit is used, e.g. past 2 MiB of a 4 MiB buffer.
			// With a null stream, the contents are dropped.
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
		WriteBuffer(buff,osOutData,true);
		// Errors from this final flush are printed, not thrown.
		try {
			if (osOutData != null) osOutData.flush();
		} catch (Exception e) {e.printStackTrace();}						
	} 
	
	//	Является ли линейной формула
	public static boolean IsLinearFormula(String AText) {
		// Only a literal "*X+" counts, so "2*X-3" is not linear.
		if (AText.length() > 0 && AText.indexOf("*X+") != -1)
			return true;
		else
			return false;
	}

	//	Разбор линейной формулы
	private boolean ParseLinearFormula(String AFormula,Double[] dCoeff) {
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
		
		// Expects "<A>*X+<B>", with A after the first space if any. E.g. "k 2.5*X+1" gives A=2.5
		// and B=1, and "2*X+3" gives A=2 and B=3.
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

		if (vPos == -1) {
			dCoeff[0] = 0.0;
			return false;
		}
		
		// Only the number before the first space is kept, e.g. "0.5 x" gives 0.5.
		dCoeff[0] = Double.parseDouble(AFormula.substring(0, vPos));
		
		return true;
	}
	
	//	Вычисление значения линейной функции
	private Double CalculationLinearFormula(Double dValue,Double dA,Double dB) {
		
		// A null value gives 0.0, not dB. Otherwise, e.g. dA=2, dB=3, value 4 gives 11.
		if (dValue == null)
			return 0.0;
		
		return dA*dValue+dB;
	}
	
}
