/*
 * Runs the inner subprocess once for each model in the incoming collection, giving it that model
 * together with the same test example set, then reads back the performance vector and model that
 * the subprocess produced. Each result is annotated with its criterion statistics, the storage
 * path of its partner object and the run date, then stored in the repository under the configured
 * folder, optionally inside a subfolder named by the formatted run date. One row per criterion is
 * merged into a performance history table, which is read from and written back to a fixed location
 * on every pass. The fields iterationValue, bestPerformanceValue and avgPerformanceValue are
 * updated inside the loop and read by the logged values registered in the constructor. After the
 * loop, the best model and its performance vector go to the outer output ports.
 */
package com.solrevex.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.preprocessing.join.ExampleSetMerge;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 The process for the model management works as follows. 1. The models are stored in folder. 2. The process read in all the models one at a time. For
 each model, generate performance vector and model annotation. 3. Each performance vector will be stored in a log repository location. 4. Track the
 performance vector.
 */
public class ModelManagement extends SimpleOperatorChain {

    /** The parameter name for &quot;Path for the SolreVex Repository folder to store performance vector and model.&quot; */
    public static final String PARAMETER_ROOTFOLDER = "folder";

    /** The parameter name for &quot;Optional: Time out for the model management in minutes.&quot; */
    public static final String PARAMETER_TIMEOUT = "timeout";

    /** The parameter name for &quot;Whether the timeout is enabled.&quot; */
    public static final String PARAMETER_ENABLE_TIMEOUT = "enable_timeout";

    /** The parameter name for "Optional Date Format" */
    public static final String PARAMETER_DATE_FORMAT = "date_format";

    /** Iteration value. */
    private int iterationValue;

    /** BestPerformance value. */
    private double bestPerformanceValue = 0.0;

    /** avgPerformance value. */
    private double avgPerformanceValue = 0.0;

    /**
     * These column names are used, in the same order, by both createPerformanceDataSet and
     * appendtoPerformanceTable, so a new empty history table and the rows added on each pass share
     * one column layout.
     */
    private static final String ATTRIBUTE_CRITERION = "Criterion";
    private static final String ATTRIBUTE_VALUE = "Value";
    private static final String ATTRIBUTE_STANDARD_DEVIATION = "Standard Deviation";
    private static final String ATTRIBUTE_VARIANCE = "Variance";
    private static final String ATTRIBUTE_MODEL_NAME = "Model Name";
    private static final String ATTRIBUTE_MODEL_DATE = "Date of testing";
    private static final String ATTRIBUTE_MODEL_LOC = "Location of Model";

    /** The collectionInput port. */
    private final InputPort collectionInput = this.getInputPorts().createPort("model collection" , new CollectionMetaData(new MetaData()));

    /** The testDataInput port. */
    private final InputPort testDataInput = this.getInputPorts().createPort("test data" , true);

    /** The singleInnerSource port. */
    private final OutputPort singleInnerSource = this.getSubprocess(0).getInnerSources().createPort("model");

    /** The singleInnerdataset port. */
    private final OutputPort singleInnerdataset = this.getSubprocess(0).getInnerSources().createPort("test data");

    /** The rundate this iteration is run. */
    private Date rundate;

    /** The innerPerformanceSink port. */
    private final InputPort innerPerformanceSink = this.getSubprocess(0).getInnerSinks().createPort("performance" , PerformanceVector.class);

    /** The innerModelSink port. */
    private final InputPort innerModelSink = this.getSubprocess(0).getInnerSinks().createPort("model" , Model.class);

    /** The performanceOutput port. */
    private final OutputPort performanceOutput = this.getOutputPorts().createPort("performance");

    /** The modelOutput port. */
    private final OutputPort modelOutput = this.getOutputPorts().createPort("model");

    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(ModelManagement.class.getName());

    /**
     * The constructor.
     *
     * @param description the description
     **/
    public ModelManagement(OperatorDescription description) {
        super(description, "Optimizing");
        // The output ports get their metadata from these generation rules at design time; at run
        // time doWork delivers the best model and its performance vector to them.
        this.getTransformer().addGenerationRule(this.performanceOutput, PerformanceVector.class);
        this.getTransformer().addGenerationRule(this.modelOutput, Model.class);
        // Inner operators should see the metadata of one model, not of the whole collection,
        // because the inner "model" source delivers a single element on each pass.
        this.getTransformer().addRule(new MDTransformationRule() {

            /**
             * @see com.solrevex.operator.ports.metadata.MDTransformationRule#transformMD()
             **/
            @Override
            public void transformMD() {
                MetaData md = ModelManagement.this.collectionInput.getMetaData();
                // For a collection, the recursive element metadata is forwarded; any other
                // metadata, null included, is passed on unchanged.
                if (md != null && md instanceof CollectionMetaData) {
                    ModelManagement.this.singleInnerSource.deliverMD(((CollectionMetaData) md).getElementMetaDataRecursive());
                } else {
                    ModelManagement.this.singleInnerSource.deliverMD(md);
                }
            }
        });

        // The three logged values read the instance fields directly, so a log taken during the
        // loop shows the state as of the last completed pass.
        addValue(new ValueDouble("iteration", "The number of the current iteration.") {

            /**
             * @return iterationValue
             **/
            @Override
            public double getDoubleValue() {
                return ModelManagement.this.iterationValue;
            }
        });

        addValue(new ValueDouble("performance", "The current best performance") {

            /**
             * @return bestPerformanceValue
             **/
            @Override
            public double getDoubleValue() {
                // This is the fitness of the best vector's main criterion, while avg_performance
                // averages the main criterion's getAverage values.
                return ModelManagement.this.bestPerformanceValue;
            }
        });

        addValue(new ValueDouble("avg_performance", "The average performance") {

            /**
             * @return avgPerformanceValue
             **/
            @Override
            public double getDoubleValue() {
                return ModelManagement.this.avgPerformanceValue;
            }
        });

    }

    /**
     * @see com.solrevex.operator.OperatorChain#doWork()
     **/
    @Override
    public void doWork() throws OperatorException {
        //Read Model Collection and Test Set
        IOObjectCollection<IOObject> models = this.collectionInput.getData(IOObjectCollection.class);
        ExampleSet testExampleset = this.testDataInput.getData(ExampleSet.class);
        // The loop runs once per collection element; an empty collection skips it, so null is
        // delivered for both the best model and the best performance.
        int maxIterations = models.size();
        List<IOObject> list = models.getObjects();

        int timeout = getParameterAsInt(PARAMETER_TIMEOUT);
        long stoptime;
        // When timeouts are disabled the deadline can never be reached; the timeout value is then
        // read but not used.
        if (!getParameterAsBoolean(PARAMETER_ENABLE_TIMEOUT)) {
            stoptime = Long.MAX_VALUE;
        } else {
            // The arithmetic is done in long, so a large int timeout cannot overflow; for example,
            // timeout 5 gives a deadline 300000 ms after now.
            stoptime = System.currentTimeMillis() + 1000L * 60 * timeout;
        }

        getProgress().setTotal(maxIterations);
        getProgress().setCheckForStop(false);

        double perfSum = 0.0d;
        PerformanceVector bestPerformance = null;
        Model bestModel = null;

        String timeStamp = "";
        // rundate is taken once per run, so every annotation, history row and timestamp folder
        // from this run shares the same instant.
        this.rundate = new Date();

        //Set up date
        if (getParameterAsString(PARAMETER_DATE_FORMAT) != null && !getParameterAsString(PARAMETER_DATE_FORMAT).isEmpty()) {
            // The formatted run date becomes one folder segment in the storage paths, so all
            // models from one run land under the same subfolder.
            timeStamp = new SimpleDateFormat(getParameterAsString(PARAMETER_DATE_FORMAT)).format(this.rundate);
        }

        String modelLocation;
        String performanceLocation;
        String modelName;

        for (this.iterationValue = 0; this.iterationValue < maxIterations ; this.iterationValue++) {

            // Both inner sources must be filled before super.doWork runs the subprocess, and the
            // inner sinks are read only afterwards. The test set is the same object on every pass.
            this.singleInnerSource.deliver(list.get(this.iterationValue));
            this.singleInnerdataset.deliver(testExampleset);


            super.doWork();

            PerformanceVector performanceVector = this.innerPerformanceSink.getData(PerformanceVector.class);
            Model currentModel = this.innerModelSink.getData(Model.class);

            // The iteration index prefix keeps names distinct when two models report the same
            // source; for example, iteration 2 with source "Tree" gives "2_Tree".
            modelName = this.iterationValue + "_" + currentModel.getSource();
            performanceLocation = "";
            modelLocation = "";

            //Checking for timeStamp

            if ((timeStamp != null && !timeStamp.isEmpty())) {
                // Paths take the form root/model/<timestamp>/<modelName> and
                // root/performance/<timestamp>/<modelName>; for example, root "//Local/mm",
                // timestamp T and name "0_Tree" give "//Local/mm/model/T/0_Tree".
                modelLocation = getParameterAsRepositoryLocation(PARAMETER_ROOTFOLDER)
                + "/" + "model"
                + "/" + timeStamp
                + "/" + modelName;

                performanceLocation = getParameterAsRepositoryLocation(PARAMETER_ROOTFOLDER)
                + "/" + "performance"
                + "/" + timeStamp
                + "/" + modelName;

                // The model and the performance vector each record where the other is stored, so
                // either one can be traced to its partner in the repository.
                currentModel.getAnnotations().setAnnotation("Path for performance", performanceLocation);
                performanceVector.getAnnotations().setAnnotation("Path for Model",modelLocation);

                currentModel.getAnnotations().setAnnotation("Date Tested",this.rundate.toString());
                performanceVector.getAnnotations().setAnnotation("Date Tested", this.rundate.toString());


                // The criterion statistics are added before storing, so the stored model carries
                // them.
                addPerformanceAnnotations(currentModel, performanceVector);

                //Model Storage
                store(currentModel, modelLocation);

                //Performance Storage
                store(performanceVector, performanceLocation);

            } else {

                // Without a timestamp, paths have no date segment, so a later run that produces
                // the same model names writes to the same locations.
                modelLocation = getParameterAsRepositoryLocation(PARAMETER_ROOTFOLDER)
                + "/" + "model"
                + "/" + modelName;

                performanceLocation = getParameterAsRepositoryLocation(PARAMETER_ROOTFOLDER)
                + "/" + "performance"
                + "/" + modelName;

                currentModel.getAnnotations().setAnnotation("Path for performance", performanceLocation);
                currentModel.getAnnotations().setAnnotation("Date Tested",this.rundate.toString());

                performanceVector.getAnnotations().setAnnotation("Path for Model",modelLocation);
                performanceVector.getAnnotations().setAnnotation("Date Tested", this.rundate.toString());


                addPerformanceAnnotations(currentModel, performanceVector);

                //Performance Storage
                store(performanceVector, performanceLocation);


                //Model Storage
                store(currentModel, modelLocation);
            }

            //Append values to the performance history table
            ExampleSet appendedPerftable;
            try {
                // Builds the rows for this model, reads the stored history and merges the two. A
                // failure to create the merge operator becomes UserError 904.
                appendedPerftable = appendtoPerformanceTable( performanceVector,modelName, modelLocation, this.rundate);
            } catch (OperatorCreationException e) {
                throw new UserError(this, 904, "inner operator", e.getMessage());
            }
            // The history is written back after every model, so the next pass reads a table that
            // already includes this pass's rows.
            performanceLocation = getParameterAsRepositoryLocation(PARAMETER_ROOTFOLDER)
            + "/" + "PerformanceHistory"
            + "/" + "PerformanceRecords";
            store(appendedPerftable, performanceLocation);

            // check if new result is better
            if (bestPerformance == null) {
                bestPerformance = performanceVector;
                bestModel = currentModel;
            } else {

                if (performanceVector.getMainCriterion().compareTo(bestPerformance.getMainCriterion()) == 1) {
                    bestPerformance = performanceVector;
                    bestModel = currentModel;
                }
            }

            this.bestPerformanceValue = bestPerformance.getMainCriterion().getFitness();

            // Running mean of the main criterion; for example, averages 0.8 and 0.6 give 1.4 / 2 =
            // 0.7 after the second pass.
            perfSum = perfSum + performanceVector.getMainCriterion().getAverage();

            this.avgPerformanceValue = perfSum / (this.iterationValue + 1);

            // The deadline is checked only after a pass has finished storing and scoring, so the
            // pass that crosses the deadline still counts; the break skips inApplyLoop and the
            // progress step.
            if (System.currentTimeMillis() > stoptime) {
                log("Runtime exceeded in iteration " + this.iterationValue + ".");
                break;
            }



            inApplyLoop();
            getProgress().step();

        }

        // The outputs receive the best result found, even when the loop ended early on timeout.
        this.modelOutput.deliver(bestModel);
        this.performanceOutput.deliver(bestPerformance);

        getProgress().complete();
    }

    //Add performance parameters as annotations to the models
    private void addPerformanceAnnotations(Model model, PerformanceVector vector) {
        // Each criterion gets three annotations keyed by its name; for example, criterion
        // "accuracy" with average 0.9 yields "Average accuracy" = "0.9", plus matching "Std Dev"
        // and "Variance" entries.
        for (String name:vector.getCriteriaNames()) {
            PerformanceCriterion crit = vector.getCriterion(name);
            model.getAnnotations().setAnnotation("Average " + crit.getName(), String.valueOf(crit.getAverage()));
            model.getAnnotations().setAnnotation("Std Dev " + crit.getName(), String.valueOf(crit.getStandardDeviation()));
            model.getAnnotations().setAnnotation("Variance " + crit.getName(), String.valueOf(crit.getVariance()));
        }
    }

    /**
     * Function to store item in the repo
     *
     * @param ioObject
     *
     * @throws OperatorException
     */
    private void store(IOObject ioObject, String location) throws OperatorException {
        try {
            // The string is resolved relative to this operator before storing. A
            // RepositoryException is rethrown as UserError 904 naming the location, which ends
            // doWork.
            RepositoryLocation loc = RepositoryLocation.getRepositoryLocation(location, this);
            LOGGER.log(Level.FINE, "Repo Name is" +  loc.getRepositoryName());
            RepositoryManager.getInstance(null).store(ioObject, loc, this);
        }
        catch (RepositoryException e) {
            e.printStackTrace();
            throw new UserError(this, 904, "Error in Store" +  location, e.getMessage());
        }

    }

    /**
     * Builds an empty table with the seven history columns, used as the starting history when
     * nothing suitable is stored yet.
     */
    private ExampleSet createPerformanceDataSet() {
        List<Attribute> attributes = new LinkedList<Attribute>();
        Attribute modelAttribute = AttributeFactory.createAttribute(ATTRIBUTE_MODEL_NAME,Ontology.NOMINAL);
        Attribute modelRUNTIME = AttributeFactory.createAttribute(ATTRIBUTE_MODEL_DATE,Ontology.DATE_TIME);
        Attribute modelLocationAttr = AttributeFactory.createAttribute(ATTRIBUTE_MODEL_LOC,Ontology.NOMINAL);
        Attribute nameAttribute = AttributeFactory.createAttribute(ATTRIBUTE_CRITERION,Ontology.NOMINAL);
        Attribute valueAttribute = AttributeFactory.createAttribute(ATTRIBUTE_VALUE,Ontology.REAL);
        Attribute stdevAttribute = AttributeFactory.createAttribute(ATTRIBUTE_STANDARD_DEVIATION,Ontology.REAL);
        Attribute varianceAttribute = AttributeFactory.createAttribute(ATTRIBUTE_VARIANCE,Ontology.REAL);

        attributes.add(modelAttribute);
        attributes.add(modelRUNTIME);
        attributes.add(modelLocationAttr);
        attributes.add(nameAttribute);
        attributes.add(valueAttribute);
        attributes.add(stdevAttribute);
        attributes.add(varianceAttribute);


        MemoryExampleTable table = new MemoryExampleTable(attributes);

        return table.createExampleSet();
    }

    /**
     * Produces the complete updated history: the new rows for this performance vector, merged with
     * the stored history.
     */
    private ExampleSet appendtoPerformanceTable(PerformanceVector performanceVector,String modelName, String modelLocation, Date runtime) throws OperatorException, OperatorCreationException {

        List<Attribute> attributes = new LinkedList<Attribute>();
        Attribute modelAttribute = AttributeFactory.createAttribute(ATTRIBUTE_MODEL_NAME,Ontology.NOMINAL);
        Attribute modelRUNTIME = AttributeFactory.createAttribute(ATTRIBUTE_MODEL_DATE,Ontology.DATE_TIME);
        Attribute modelLocationAttr = AttributeFactory.createAttribute(ATTRIBUTE_MODEL_LOC,Ontology.NOMINAL);
        Attribute nameAttribute = AttributeFactory.createAttribute(ATTRIBUTE_CRITERION,Ontology.NOMINAL);
        Attribute valueAttribute = AttributeFactory.createAttribute(ATTRIBUTE_VALUE,Ontology.REAL);
        Attribute stdevAttribute = AttributeFactory.createAttribute(ATTRIBUTE_STANDARD_DEVIATION,Ontology.REAL);
        Attribute varianceAttribute = AttributeFactory.createAttribute(ATTRIBUTE_VARIANCE,Ontology.REAL);

        attributes.add(modelAttribute);
        attributes.add(modelRUNTIME);
        attributes.add(modelLocationAttr);
        attributes.add(nameAttribute);
        attributes.add(valueAttribute);
        attributes.add(stdevAttribute);
        attributes.add(varianceAttribute);

        // Column positions come from the list order, so each data array is filled in the same
        // layout the table was built with.
        int modelnameIdx = attributes.indexOf(modelAttribute);
        int modelRunTimeIdx = attributes.indexOf(modelRUNTIME);
        int modelLocationIdx = attributes.indexOf(modelLocationAttr);
        int nameIdx = attributes.indexOf(nameAttribute);
        int valueIdx = attributes.indexOf(valueAttribute);
        int stdevIdx = attributes.indexOf(stdevAttribute);
        int varianceIdx = attributes.indexOf(varianceAttribute);

        MemoryExampleTable table = new MemoryExampleTable(attributes);

         for (String name:performanceVector.getCriteriaNames()) {
             PerformanceCriterion crit = performanceVector.getCriterion(name);
            double[] data = new double[attributes.size()];
            // Nominal values are stored as the index returned by each attribute's mapping, and the
            // run date as epoch milliseconds. A vector with two criteria gives two rows that share
            // the model name, location and time.
            data[modelnameIdx] =  modelAttribute.getMapping().mapString(modelName);
            data[modelLocationIdx] = modelLocationAttr.getMapping().mapString(modelLocation);
            data[modelRunTimeIdx] = runtime.getTime();
            data[nameIdx] = nameAttribute.getMapping().mapString(name);
            data[valueIdx] = crit.getAverage();
            data[stdevIdx] = crit.getStandardDeviation();
            data[varianceIdx] = crit.getVariance();
            table.addDataRow(new DoubleArrayDataRow(data));
         }
         // The history reader returns null when resolving or reading failed, and that case aborts
         // the operator here rather than storing a table with no history.
         ExampleSet performanceVectortable = table.createExampleSet();
         ExampleSet performanceHistorytable = createOrOpenPerformanceVectorTable();
         if (performanceHistorytable == null) {
             throw new UserError(this, 904, "Error in reading PerformanceRecords", "The stored performance history could not be read.");
         }
        List<ExampleSet> allExampleSets = new ArrayList<ExampleSet>();
        allExampleSets.add(performanceVectortable);
        allExampleSets.add(performanceHistorytable);

        ExampleSetMerge mergeOperator = OperatorService.createOperator(ExampleSetMerge.class);
        // The merge receives the new rows first and the stored history second.
        return mergeOperator.merge(Arrays.asList(performanceVectortable,performanceHistorytable));
    }

    private ExampleSet createOrOpenPerformanceVectorTable() {

        //Create new example set
        ExampleSet perfExampleset = createPerformanceDataSet();

        // Check whether example set exists
        //get data from location
        Entry entry;
        try {
            // This is the same location that doWork writes the merged history to, so each read
            // sees the previous pass's write.
            StringBuilder    strbuilder = new StringBuilder();
            strbuilder.append(getParameterAsRepositoryLocation(PARAMETER_ROOTFOLDER))
            .append("/PerformanceHistory/")
            .append("PerformanceRecords");
            String perfRecordsLocation = strbuilder.toString();
            RepositoryLocation loc = RepositoryLocation.getRepositoryLocation(perfRecordsLocation, this);
            super.log("output from new log" + loc.getRepositoryName());

            // A missing entry, or one that is not a data IOObjectEntry, yields a new empty table.
            // If resolving or reading throws, null is returned so the caller can abort.
            entry = loc.locateEntry();
            if (entry == null) {
                perfExampleset = createPerformanceDataSet();
            } else if ((entry instanceof IOObjectEntry) && entry.getType() == "data"  ){
                IOObjectEntry ioObjectEntry = (IOObjectEntry) entry;
                perfExampleset = (ExampleSet) ioObjectEntry.retrieveData(null);
            } else {
                perfExampleset = createPerformanceDataSet();
            }
        } catch (UserError e) {
            // Both failure kinds print a stack trace and return null; appendtoPerformanceTable
            // turns the null into a UserError.
            e.printStackTrace();
            return null;
        } catch (RepositoryException e) {
            e.printStackTrace();
            return null;
        }
        return perfExampleset;
    }

    /**
     * @see com.solrevex.operator.Operator#getParameterTypes()
     **/
    @Override
    public List<ParameterType> getParameterTypes() {
        // Adds the storage folder, the optional date format used for timestamp subfolders, and the
        // timeout settings to the inherited parameters.
        List<ParameterType> types = super.getParameterTypes();

        ParameterTypeRepositoryLocation repolocationtype = new ParameterTypeRepositoryLocation(PARAMETER_ROOTFOLDER, "Repository entry.", false, true, true, false, true, true);
        types.add(repolocationtype);

        ParameterTypeDateFormat dateformat = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "Optional Time Format", false);
        types.add(dateformat);

        types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_TIMEOUT, "If used the processing will be aborted after the next completed execution of child operators.", false,true));
        ParameterType type = new ParameterTypeInt(PARAMETER_TIMEOUT, "Timeout in minutes", 1, Integer.MAX_VALUE, 1);
        // The timeout applies only while enable_timeout is true, matching doWork, which ignores
        // the timeout value when timeouts are disabled.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_TIMEOUT, true, true));
        types.add(type);

        return types;
    }



}
