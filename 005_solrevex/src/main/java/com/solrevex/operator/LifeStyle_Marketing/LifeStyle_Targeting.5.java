package com.solrevex.operator.LifeStyle_Marketing;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.tools.Ontology;
import java.io.BufferedOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Operator that turns per-period purchase data into observation rows, characteristic rows, profit
 * prognoses and a binary packet stream. Its period arrays are filled elsewhere and emptied by
 * OutputData.
 */
public class LifeStyle_Targeting extends Operator
{
    private static final SimpleDateFormat DateFormat_yyMMddHHmm = new SimpleDateFormat("yyMMddHHmm");
    private List<Attribute> LabelAttributes = new ArrayList<Attribute>();
    private List<Attribute> LabelNumericAttribute = new ArrayList<Attribute>();
    private HashMap[] ObsPeriods = null;                   //Наименование наблюдения, сумма покупки, флаг соответствия покупателя контрольной группе
    private HashMap[] Char1Periods = null;                  //Характеристики группы Offers
    private HashMap[] Char1PeriodsTemp = null;              //Для расчета средних значений
    private HashMap[] Char2Periods = null;                  //Характеристики группы Words
    private HashMap[] Char3Periods = null;                  //Характеристики группы RFM
    private HashMap[] Char3PeriodsTemp = null;
    private List<Double[]> PeriodsDates = null;             //Даты для соответствующего номера периода - 0, начало периода - 1, конец периода - 2, дата покупки в MinPurchaseCount - 3
    private boolean paramQuestObsMode = false; //Режим перевода в OBS характеристик анкетирования
    private boolean paramPrognosisMode = false; //Режим прогнозирования (с импутацией дат для новых покупок)
    private boolean paramModelMode = false; //Режим обучения
    private int paramObsPartSize = 0;
    private BufferedOutputStream  osOutData = null;
    /**
     * The running observation number is shared by all calls on this operator instance.
     */
    private int ObsNumPP = 0;
    private static int ACTION_ID = 1;
    public static final Integer ObservType1 = 1;

    //Вывод наблюдений и характеристик по периодам в выходные таблицы и в буфер OBS
	private void OutputData(double id, double TargetPeriod, int PeriodCount, double MaxDate,
                            MemoryExampleTable CharactersTable, MemoryExampleTable ObservationsTable, MemoryExampleTable ProfitTable,
                            ExampleSet InBestParamSet, MemoryExampleTable OutLabels, ByteBuffer bOutputObs,
                            HashMap<String, Double> Qstionnaire,
                            HashMap BestParamsMap, HashMap<String,Boolean> SegmentsMap
                            ) throws Exception{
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

            for (int PeriodID = 0; PeriodID < PeriodCount; PeriodID++) {
                //Корректировки средних и их рассчет
                isChar3Exists = Char3Periods[PeriodID].size() != 0;
                // Derived RFM values are computed once per period, before its observations,
                // because the Char3 map is shared by all of them. The in-place divisions must not
                // run twice on the same filled map.
                if (isChar3Exists) {
                        // The stored sum is turned into a per-visit average, for example 300 over
                        // 4 visits gives 75. Frequency must be present whenever Monetary Value is.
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
                        // A missing half counts as 0 visits, for example half 1 = 3 and half 2 = 5
                        // gives 2.
                        Char3Periods[PeriodID].put(sCharName, ((dValue2 != null ? dValue2.doubleValue():0) - (dValue1!=null?dValue1.doubleValue():0)));

                        if (paramQuestObsMode == false) {//если не анкеты, тогда в Char3 средний чек во второй половине минус средний чек 1 половине
                            sCharName = "Monetary Value Change (Avg amount per visit half 2 - half 1)";
                            dValue1 = (Double) Char3PeriodsTemp[PeriodID].get("Frequency Change (Number of visits half 1)");
                            // For example, half 1 gives 120/3 = 40 and half 2 gives 250/5 = 50, so
                            // the change is 10. Zero or missing visits make that half's average 0.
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
                while (it.hasNext()) {
                    ObsKey = it.next();
                    ObsID = ((Double[]) (ObsPeriods[PeriodID].get(ObsKey)))[0];
                    // The counter lives in the instance and is raised before any output. Numbering
                    // therefore starts at 1 and continues across calls. With paramObsPartSize 3,
                    // only observations 1 and 2 reach the tables.
                    ObsNumPP++;
                    dObsValue = ((Double[]) (ObsPeriods[PeriodID].get(ObsKey)))[1];
                    dObsFlag = ((Double[]) (ObsPeriods[PeriodID].get(ObsKey))) [2];
                    // Slot 0 of the period dates is the observation date. Slot 3, used for
                    // recency, is the last purchase date.
                    dObsDate = PeriodsDates.get(PeriodID)[0];

                    // In prognosis mode the observation is placed at MaxDate and its value is left
                    // unknown as NaN, except for questionnaire observations.
                    if ((paramPrognosisMode)&&(!paramQuestObsMode)){
                        dObsDate = MaxDate;
                        dObsValue = Double.NaN;
                    }

                    if (paramModelMode) {
                        //Расчет OfferTemp
                        if (Char1PeriodsTemp[PeriodID].get(ObsID)!=null) {
                            Double dValue1, dValue2;
                            dValue1 = (Double) ((HashMap) Char1PeriodsTemp[PeriodID].get(ObsID)).get("Sum(Amount)");

                            for (Attribute  n_attr: this.LabelNumericAttribute) {
                                sCharName = "AverageWtd("+ n_attr.getName()+")";
                                dValue2 = (Double) ((HashMap) Char1PeriodsTemp[PeriodID].get(ObsID)).get(sCharName);
                                if ((dValue1 != 0)&&(!Double.isNaN(dValue1))&&(!Double.isNaN(dValue2)))
                                    ((HashMap) Char1Periods[PeriodID].get(ObsID)).put(sCharName, dValue2/dValue1);
                                else
                                    ((HashMap) Char1Periods[PeriodID].get(ObsID)).put(sCharName, Double.NaN );
                            }
                        }
                    }

                    //Расчет  для RFM
                    if (isChar3Exists){
                        Double dValue1;
                        // Milliseconds divided by 86,400,000 give days. For example, an
                        // observation 10 days after the last purchase gives 10, stored as -10.
                        // Char3 is shared by the period, so each observation overwrites the value
                        // with its own.
                        dValue1 = (dObsDate - PeriodsDates.get(PeriodID)[3]) / (24 * 60 * 60 * 1000);
                        Char3Periods[PeriodID].put("Recency (days from last purchase)", -dValue1);
                    }

                    if (isChar3Exists){
                        sCharName = "ObservationDate";
                        // A questionnaire value of ObservationDate wins over the derived one.
                        if (!Char3Periods[PeriodID].containsKey(sCharName)) // проверка на наличие в анкетировании
                        {
                            // Format.format with a Number treats it as epoch milliseconds. The
                            // yyMMddHHmm text becomes a ten-digit number, stored once per period
                            // unless the questionnaire already set it.
                            Double dValue1 = Double.parseDouble(DateFormat_yyMMddHHmm.format(dObsDate));
                            Char3Periods[PeriodID].put(sCharName, dValue1);
                        }
                    }

                    //Расшифровка ключа
                    List<String> Labels = MySplit(ObsKey.toString(), "\n");

                    // The labelled output row is built only for the last period and only in model
                    // mode.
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


                    // paramObsPartSize 0 means no row limit. The limit applies only to the tables,
                    // never to the buffer.
                    if (((ObsNumPP < paramObsPartSize)) || (paramObsPartSize == 0)) {
                        DataRow ObsRow = factory.create(ObservationsTable.getAttributes().length);
                        // ObservationsTable columns 0 to 4 must be number, id, date, value and
                        // flag, in this order.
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
                    // The printable name follows the type of the id column. Nominal and string ids
                    // map through the attribute's mapping, and INTEGER gives "42" for 42.0. Any
                    // other type gives "42.0".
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
                        Double dPrognosis = 0d;
                        String sSegment = "R";
                        String sNextSegment = "R";
                        // Scratch array reused in turn for control-group counts and for formula
                        // coefficients, each use overwriting the last.
                        Double[] dCoeff = new Double[2];
                        boolean bFindChar = false;
                        boolean bOnControlGroup = false;

                        //Расчет базового значения
                        dPrognosis = (Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_Profit") /
                                (Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_ObservationCnt");
                        // Base prognosis for root "R" is the average profit minus the
                        // control-group (flag 3) average profit. For example, 1000/50 = 20 and
                        // 200/20 = 10 give 10. A zero control count skips the subtraction.
                        dCoeff[0]=(Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_ObservFlag3Cnt");
                        if (dCoeff[0] > 0) {
                            bOnControlGroup = true;
                            dPrognosis = dPrognosis - (Double) ((HashMap) BestParamsMap.get(sSegment)).get("Seg_ObservFlag3Profit") /
                                    dCoeff[0];
                        }

                        //Расчет Profit
                        while (SegmentsMap.containsKey(sNextSegment)) {
                            // Tree walk: the path starts at "R" and each step appends '0' or '1',
                            // for example "R", then "R0", then "R01". It stops once SegmentsMap
                            // lacks the next path. dPrognosis accumulates the profit gain of each
                            // step.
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
                            // BP_Name holds a nominal index, turned back into the name through the
                            // mapping of InBestParamSet's BP_Name attribute.
                            String sBestParamName = InBestParamSet.getAttributes().get("BP_Name").getMapping().mapIndex((int) dBestParamNameID);
                            double sBestParamValue = (Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("BP_Value");
                            // BP_Side is stored as a double and truncated. Only 0 to 3 are
                            // accepted, and any other value aborts the output through the
                            // exception below.
                            int iSide = ((Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("BP_Side")).intValue();

                            //Поиск в группе товаров 1
                            if ((HashMap) Char1Periods[PeriodID].get(ObsID) != null) {
                                String sBestParamNameChr1 = "";
                                // Only names starting with "Offer: " are stripped to the bare
                                // Char1 key. Other names find no Char1 entry here.
                                if (sBestParamName.indexOf("Offer: ") == 0)
                                    sBestParamNameChr1 = sBestParamName.substring("Offer: ".length(), sBestParamName.length());
                                if (((HashMap) Char1Periods[PeriodID].get(ObsID)).containsKey(sBestParamNameChr1)) {
                                    dObsBestParamValue = (Double) ((HashMap) Char1Periods[PeriodID].get(ObsID)).get(sBestParamNameChr1);
                                    bFindChar = true;
                                }
                            }

                            //Поиск в группе товаров 2
                            if (bFindChar == false){
                                // Each non-empty label also adds its attribute name to the list,
                                // so attribute names are tested as words too.
                                List<String> Keys = MySplit(ObsKey.toString(), "\n");

                                for (int i=0;i<LabelAttributes.size();i++){
                                    if ((i < Keys.size())&&(!Keys.get(i).equals("")))
                                        Keys.add(LabelAttributes.get(i).getName());
                                }

                                for (String sLabel : Keys) {
                                    for (String sWord : MySplit(sLabel, " .,;:*+?!_@&()[]|'\"\n\\/", true, false, true))
                                    {
                                        // A word equal to the whole label is a single-word label
                                        // and uses the "Offer: '" prefix. A word inside a longer
                                        // label uses "Offer: Words '".
                                        if (sLabel.equals(sWord))
                                            bFindChar = sBestParamName.indexOf("Offer: '" + sWord + "' ") == 0;
                                        else
                                            bFindChar = sBestParamName.indexOf("Offer: Words '" + sWord + "' ") == 0;
                                        // A name match ends the word search even if Char2 holds no
                                        // value for that name. The value then stays null and the
                                        // later groups are not searched.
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
                                case 0: // "<="
                                    // A missing value goes to the '0' branch here. In case 1
                                    // below, a missing value goes to '1'.
                                    if ((dObsBestParamValue != null)&&(dObsBestParamValue > sBestParamValue)) {
                                        sNextSegment += "1";
                                    } else {
                                        sNextSegment += "0";
                                    }
                                    break;
                                case 1: // ">"
                                    if ((dObsBestParamValue != null)&&(!(dObsBestParamValue <= sBestParamValue))) {
                                        sNextSegment += "0";
                                    } else {
                                        sNextSegment += "1";
                                    }
                                    break;
                                case 2: // "< не сущ в блоке Наблюдений >"
                                    if (dObsBestParamValue == null) {
                                        sNextSegment += "1";
                                    } else {
                                        sNextSegment += "0";
                                    }
                                    break;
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
                                // A last path bit of '1' marks the positive branch. A linear
                                // formula of the parent segment applies only on the positive
                                // branch of side 3 or the '0' branch of side 2.
                                boolean vPositive = sNextSegment.substring(sNextSegment.length() - 1, sNextSegment.length()).matches("[R1]");
                                //сдвигаем функцию вниз на полученный коэффициент
                                double dFuncID = (Double) ((HashMap) BestParamsMap.get(sSegment)).get("BP_Function");
                                String sFunc = InBestParamSet.getAttributes().get("BP_Function").getMapping().mapIndex((int) dFuncID);

                                //Строим прогноз согласно формулы для родительской функции
                                if ((sFunc != null) && (!sFunc.equals("")) && (IsLinearFormula(sFunc)) &&
                                        (((iSide == 3 && vPositive) || (iSide == 2 && !vPositive))))//если существует функция и ветка положительная
                                {
                                    // ParseLinearFormula overwrites both dCoeff slots. The
                                    // control-group count stored there earlier is not needed after
                                    // the base value.
                                    if (ParseLinearFormula(sFunc, dCoeff)) {
                                        dPrognosis = dPrognosis + CalculationLinearFormula(dObsBestParamValue, dCoeff[0], dCoeff[1]);
                                    }
                                }else {
                                    //Строим прогноз согласно формулы для дочерней функции
                                    //Если функция существует и ее формат допустим
                                    dFuncID = (Double) ((HashMap) BestParamsMap.get(sNextSegment)).get("BP_Function");
                                    sFunc = InBestParamSet.getAttributes().get("BP_Function").getMapping().mapIndex((int) dFuncID);
                                    // A threshold formula of the child segment adds its first
                                    // coefficient as a fixed gain.
                                    if ((sFunc != null) && (!sFunc.equals("")) && (ParseThresholdFormula(sFunc, dCoeff)))
                                    {
                                        dPrognosis = dPrognosis + dCoeff[0];
                                    }
                                    else{
                                        // With no usable formula, the gain is the change in
                                        // average profit from parent to child. When there is a
                                        // control group, its own change is subtracted. For
                                        // example, child 30 against parent 20 gives +10, and
                                        // control 12 against 10 gives -2, so the total is +8. A
                                        // zero control count counts as 0.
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

                        // If the final appended path has no BestParamsMap entry, the last existing
                        // segment is reported instead.
                        if (!BestParamsMap.containsKey(sNextSegment))
                         sNextSegment = sSegment;

                        // The count includes the period-wide Char2, Char3 and questionnaire keys,
                        // not only this observation's Char1 keys.
                        int ObsChrCount = 0;
                        if ((HashMap) Char1Periods[PeriodID].get(ObsID) != null)
                            ObsChrCount = ObsChrCount + ((HashMap) Char1Periods[PeriodID].get(ObsID)).keySet().size();
                        ObsChrCount = ObsChrCount + Char2Periods[PeriodID].keySet().size();
                        ObsChrCount = ObsChrCount + Char3Periods[PeriodID].keySet().size();
                        ObsChrCount = ObsChrCount + Qstionnaire.keySet().size();

                        // ProfitTable columns 0 to 8 must keep this order: number, action, value,
                        // segment, id, date, type, characteristic count and prognosis.
                        DataRow TargetRow = factory.create(ProfitTable.getAttributes().length);
                        TargetRow.set(ProfitTable.getAttribute(0), ObsNumPP);
                        TargetRow.set(ProfitTable.getAttribute(1), ACTION_ID);
                        TargetRow.set(ProfitTable.getAttribute(2), dObsValue);
                        // mapString stores the segment path as a nominal index, adding it to the
                        // mapping if it is new.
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

                    // An "A" packet has a 9-byte header: the tag byte, an int 1 and an int payload
                    // length, which is iOutputObsSize minus 9. The payload is the name (int length
                    // plus bytes), action id, date seconds, float value and int flag. For a name
                    // "42" that is 9 + 6 + 16 = 31 bytes, with 22 written as the length.
                    tmpDate.setTime(dObsDate.longValue());
                    // Date.UTC is given the local wall-clock fields, so the local time is read as
                    // if it were UTC. The resulting epoch seconds carry no time-zone offset, and
                    // the milliseconds are dropped by the division below.
                    long tmpDateLong = Date.UTC(tmpDate.getYear(), tmpDate.getMonth(), tmpDate.getDate(), tmpDate.getHours(), tmpDate.getMinutes(), tmpDate.getSeconds());

                    bOutputObs.put("A".getBytes());
                    bOutputObs.putInt(1);
                    bOutputObs.putInt(iOutputObsSize-9);
                    // Lengths are char counts, not byte counts. They match the bytes written only
                    // while every char of the name encodes to one byte in the platform charset.
                    bOutputObs.putInt(ObsName.length());
                    bOutputObs.put(ObsName.getBytes());
                    bOutputObs.putInt(ACTION_ID);
                    bOutputObs.putInt((int)(tmpDateLong/1000l));
                    bOutputObs.putFloat(dObsValue.floatValue());
                    bOutputObs.putInt(dObsFlag.intValue());
                    WriteBuffer(bOutputObs, osOutData);
                    } // model

                     // In model mode the buffer packets are written even after the table row limit
                     // is reached.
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
                                    // A "P" packet is the tag, the name with its int length, the
                                    // value narrowed to float, and an empty full-name string
                                    // written as length 0.
                                    iOutputObsSize = 1 +
                                            (4 + QuestKey.length()) +
                                            4 + //Float
                                            (4 + sFullNameParam.length());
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
                                // NaN characteristics are left out of both the table and the
                                // buffer.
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
                        OutChar2Keys.clear();
                        int iAttr=0;
                        for (Attribute l_attr : LabelAttributes) {
                            // The key must split into at least as many parts as there are label
                            // attributes.
                            String sLabel = ObsLabels.get(iAttr++);
                            for (String sWord : MySplit(sLabel, " .,;:*+?!_@&()[]|'\"\n\\/", true, false, true)) {
                                if (sLabel.equals(sWord)) {
                                    // Char2 keys follow the patterns "Offer: '<word>' in
                                    // '<attr>'", "Offer: Words '<word>' in '<attr>'" and "Offer:
                                    // '<attr>'". Only keys already present in Char2 are written.
                                    sCharName = "Offer: '" + sWord + "' in '" + l_attr.getName() + "'";
                                    if (Char2Periods[PeriodID].containsKey(sCharName))
                                        OutChar2Keys.add(sCharName);
                                } else {
                                    sCharName = "Offer: Words '" + sWord + "' in '" + l_attr.getName() + "'";
                                    if (Char2Periods[PeriodID].containsKey(sCharName))
                                        OutChar2Keys.add(sCharName);
                                }
                            }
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
                                // The trimmed name is what goes into the mapping and the buffer.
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

                    // A "T" packet lists every label attribute name first, then every value in the
                    // same order. The size sum above and the writes below must walk the lists in
                    // the same order. Numeric label values are read from this observation's Char1
                    // map, so that map must exist whenever LabelNumericAttribute is not empty.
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
                        // This call runs in model mode even when no "T" packet was built because
                        // there are no label attributes.
                        WriteBuffer(bOutputObs, osOutData);
                    }
                }

                //Clear
                Char3Periods[PeriodID].clear();
                // The per-period maps are emptied after all of the period's observations are
                // written, so the next call starts its accumulation fresh.
                Char3PeriodsTemp[PeriodID].clear();
                Char2Periods[PeriodID].clear();
                Char1Periods[PeriodID].clear();
                Char1PeriodsTemp[PeriodID].clear();
                ObsPeriods[PeriodID].clear();
                // The last purchase date is reset so recency cannot carry over into the next call.
                PeriodsDates.get(PeriodID)[3] = 0d;
            }

            return;
        } catch(Exception e){
            e.printStackTrace();
            // The original exception appears only in the message text and is not attached as the
            // cause.
            throw new Exception ("Error in output data. ("+e+")");
        }
    }
}
