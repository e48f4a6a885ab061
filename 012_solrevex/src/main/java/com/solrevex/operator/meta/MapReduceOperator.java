/*
 * Splits the input example set into chunks and runs a separate clone of the Map subprocess on each
 * chunk in parallel through MapReduceExecutorLocal. The Reduce subprocess then receives all
 * interim results as one collection, and its output is delivered. The operator serves as its own
 * mapper and reducer factory. doWork sets additionalIOObject, which mapper threads and the reducer
 * then read. A Reduce failure is parked in reduceException and checked after the run. Metadata
 * rules forward the optional additional input to both subprocesses and pass the Reduce output to
 * the outer output.
 */
package com.solrevex.operator.meta;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.mapreduce.MapReduceException;
import com.solrevex.mapreduce.MapReduceExecutor;
import com.solrevex.mapreduce.MapReduceExecutorLocal;
import com.solrevex.mapreduce.Mapper;
import com.solrevex.mapreduce.MapperFactory;
import com.solrevex.mapreduce.Reducer;
import com.solrevex.mapreduce.ReducerFactory;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MapReduceOperator extends OperatorChain implements MapperFactory<ExampleSet, IOObject>,
		ReducerFactory<IOObject, IOObject> {

	private static final String PK_NR_OF_THREADS = "nr_of_threads";

	private static final String PK_NR_OF_CHUNKS = "nr_of_chunks";

	private static final String PK_CHUNKS_EQUAL_THREADS = "chunks_equal_threads";

	protected final InputPort input = getInputPorts().createPort("exampleSet", ExampleSet.class);

	protected final InputPort additional = getInputPorts().createPort("additional");

	protected final OutputPort output = getOutputPorts().createPort("output");

	// internal i/o ports for mapper
	protected final OutputPort mapInput = getMapExecutionUnit().getInnerSources().createPort(
			"exampleSet");

	/**
	 * Created second on the Map sources, so it has index 1; mappers deliver to it by that index.
	 */
	protected final OutputPort additionalMapInput = getMapExecutionUnit().getInnerSources()
			.createPort("additional");

	protected final InputPort mapOutput = getMapExecutionUnit().getInnerSinks().createPort(
			"interim result");

	// internal i/o ports for reducer
	protected final OutputPort reduceInput = getReducerExecutionUnit().getInnerSources()
			.createPort("interim result");

	/**
	 * Created second on the Reduce sources, giving index 1 for the reducer's delivery.
	 */
	protected final OutputPort additionalReducerInput = getReducerExecutionUnit().getInnerSources()
			.createPort("additional");

	protected final InputPort reduceOutput = getReducerExecutionUnit().getInnerSinks().createPort(
			"output");

	/**
	 * Refreshed by each doWork from the optional port and may be null.
	 */
	private IOObject additionalIOObject;

	/**
	 * Set when the Reduce subprocess fails during a run; null otherwise.
	 */
	private volatile OperatorException reduceException;
	
	/**
	 * Static, so it is shared by all instances of this operator and never reset; each increment
	 * names one map clone uniquely.
	 */
	private static AtomicInteger lastExecutionUnitId = new AtomicInteger(0);

	public MapReduceOperator(OperatorDescription description) {
		// Subprocess 0 is Map and 1 is Reduce. Field initializers run after this super call, which
		// is why the ports above can already reach both subprocesses.
		super(description, new String[] { "Map", "Reduce" });
		// Reduce receives an IOObjectCollection of interim results, so its input metadata is
		// declared as that type.
		getTransformer().addGenerationRule(reduceInput, IOObjectCollection.class);
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				MetaData additionalMD = additional.getMetaData();
				// The additional port is optional; without metadata nothing is forwarded.
				if (additionalMD != null) {
					additionalMapInput.deliverMD(additionalMD);
					additionalReducerInput.deliverMD(additionalMD);
				}
			}
		});
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				MetaData outputMD = reduceOutput.getMetaData();
				if (outputMD != null) {
					output.deliverMD(outputMD);
				}
			}
		});
	}

	@Override
	public void doWork() throws OperatorException {
		int nrOfThreads = getParameterAsInt(PK_NR_OF_THREADS);
		// With chunks_equal_threads set and 4 threads, there are 4 chunks, one mapper task each.
		int nrOfChunks = getParameterAsBoolean(PK_CHUNKS_EQUAL_THREADS) ? nrOfThreads
				: getParameterAsInt(PK_NR_OF_CHUNKS);

		ExampleSet inputExampleSet = input.getData(ExampleSet.class);
		additionalIOObject = additional.getDataOrNull();
		// Cleared so that a Reduce failure from an earlier run cannot fail this one.
		reduceException = null;
		SplittedExampleSet splitted = new SplittedExampleSet(inputExampleSet, nrOfChunks, 0, false,
				-1);
		Collection<ExampleSet> mapReduceInput = new ArrayList<ExampleSet>();
		for (int i = 0; i < nrOfChunks; i++) {
			// The chunk is copied while subset i is selected, since the same splitted object is
			// reselected on the next pass.
			splitted.selectSingleSubset(i);
			mapReduceInput.add((ExampleSet) splitted.copy());
		}
		try {
			MapReduceExecutor<ExampleSet, IOObject, IOObject> executor = new MapReduceExecutorLocal<ExampleSet, IOObject, IOObject>(
					nrOfThreads);
			// This operator acts as both factories: one mapper per chunk, one reducer per run.
			IOObject result = executor.mapReduce(mapReduceInput, this, this);
			// The reducer returns null instead of throwing on failure, so its stored error is
			// checked here.
			if (reduceException != null) {
				throw new UserError(this, reduceException, 935);
			}
			output.deliver(result);
		} catch (MapReduceException e) {
			// Failures of a Map clone arrive here wrapped in MapReduceException.
			throw new UserError(this, e, 935);
		}

	}

	private ExecutionUnit getMapExecutionUnit() {
		return getSubprocess(0);
	}

	private ExecutionUnit getReducerExecutionUnit() {
		return getSubprocess(1);
	}

	private IOObject getAdditionalIOObject() {
		return additionalIOObject;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(
				PK_NR_OF_THREADS,
				"Determines the number of threads which will be used for parallel execution",
				1, Integer.MAX_VALUE, Runtime.getRuntime().availableProcessors()));
		types.add(new ParameterTypeBoolean(PK_CHUNKS_EQUAL_THREADS,
				"Indicates if the number of chunks wil be equal to the number of threads", true));

		ParameterTypeInt chunksType = new ParameterTypeInt(PK_NR_OF_CHUNKS,
				"The number of chunks to split the example set", 1, Integer.MAX_VALUE, Runtime
						.getRuntime().availableProcessors());
		// nr_of_chunks depends on chunks_equal_threads, which in doWork decides whether this value
		// is read at all.
		chunksType.registerDependencyCondition(new BooleanParameterCondition(this,
				PK_CHUNKS_EQUAL_THREADS, true, false));
		types.add(chunksType);

		return types;
	}

	public class ExecutionUnitMapper implements Mapper<ExampleSet, IOObject> {

		@Override
		public IOObject map(ExampleSet input) throws MapReduceException {
			
			try {
				// Atomic because mappers run concurrently on pool threads.
				int nextId = lastExecutionUnitId.addAndGet(1);
				System.err.println("Computing on " + input.size() + " examples with MapUnit#" + nextId);
				
				// each mapper runs on its own copy of the map subprocess
				ExecutionUnit unit = cloneExecutionUnit(nextId);
				// Index 0 is the example set port, since the clone recreates ports in the original
				// order.
				unit.getInnerSources().getPortByIndex(0).deliver(input);

				// Only delivered when the outer additional port had data.
				if (getAdditionalIOObject() != null) {
					unit.getInnerSources().getPortByIndex(1).deliver(getAdditionalIOObject());
				}
				
				unit.execute();
				System.err.println("MapUnit#" + nextId + " finished");

				// The clone's first sink holds this chunk's interim result.
				return unit.getInnerSinks().getPortByIndex(0).getData();

			} catch (OperatorException e) {
				throw new MapReduceException(e);
			}

		}

		/**
		 * Makes a new unit under the same enclosing operator and recreates every source and sink
		 * port by name in the original order, so indexes 0 and 1 still match. It then clones the
		 * Map subprocess's content into it, which keeps concurrent mappers off the shared Map
		 * subprocess.
		 */
		private ExecutionUnit cloneExecutionUnit(int id) {
			ExecutionUnit unit = new ExecutionUnit(getMapExecutionUnit().getEnclosingOperator(),
					"MapUnit#" + id);

			for (OutputPort o : getMapExecutionUnit().getInnerSources().getAllPorts()) {
				unit.getInnerSources().createPort(o.getName());
			}
			for (InputPort i : getMapExecutionUnit().getInnerSinks().getAllPorts()) {
				unit.getInnerSinks().createPort(i.getName());
			}

			unit.cloneExecutionUnitFrom(getMapExecutionUnit(), true);

			return unit;
		}
	}

	public class ExecutionUnitReducer implements Reducer<IOObject, IOObject> {

		@Override
		public IOObject reduce(Collection<IOObject> input) {
			// Gathers all interim results into one collection, in the order the executor collected
			// them.
			IOObjectCollection<IOObject> iooCollection = new IOObjectCollection<IOObject>();
			for (IOObject ioObject : input) {
				iooCollection.add(ioObject);
			}
			try {
				
				// Runs the shared Reduce subprocess directly, not a clone, since only one reducer
				// is created per run.
				getReducerExecutionUnit().getInnerSources().getPortByIndex(0).deliver(iooCollection);

				if (getAdditionalIOObject() != null) {
					getReducerExecutionUnit().getInnerSources().getPortByIndex(1).deliver(getAdditionalIOObject());
				}
				
				getReducerExecutionUnit().execute();
				return getReducerExecutionUnit().getInnerSinks().getPortByIndex(0).getData();
			} catch (OperatorException e) {
				// The error is stored for doWork, which raises it as a UserError, and null is
				// returned instead of throwing.
				e.printStackTrace();
				reduceException = e;
				return null;
			}
		}

	}

	@Override
	public Reducer<IOObject, IOObject> createReducer() {
		// A new instance is returned on each call.
		return new ExecutionUnitReducer();
	}

	@Override
	public Mapper<ExampleSet, IOObject> createMapper() {
		return new ExecutionUnitMapper();
	}
}
