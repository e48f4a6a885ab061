/*
 * Base class for discretizers that compute cut points for each numerical attribute and hand them
 * to a DiscretizationModel. createPreprocessingModel makes one chunk per numerical attribute, each
 * pairing that attribute with the whole example set. A local map-reduce executor runs the mapper
 * from createMapper on each chunk, and that mapper calls the subclass's discretize. The reducer
 * from createReducer gathers the cut arrays into a map keyed by attribute. The total interval
 * count is then summed from that map, reported through the intervals value, and the range-naming
 * parameters decide how the model labels each range.
 */
package com.solrevex.operator.preprocessing.discretization;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.mapreduce.MapReduceException;
import com.solrevex.mapreduce.MapReduceExecutor;
import com.solrevex.mapreduce.MapReduceExecutorLocal;
import com.solrevex.mapreduce.Mapper;
import com.solrevex.mapreduce.MapperFactory;
import com.solrevex.mapreduce.Reducer;
import com.solrevex.mapreduce.ReducerFactory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.Value;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The operator is its own mapper and reducer factory, so mapReduce receives this instance twice;
 * the mapper calls back into this instance's discretize.
 */
public abstract class MapReduceDiscretization extends AbstractDiscretizationOperator implements MapperFactory<Pair<Attribute, ExampleSet>, Pair<Attribute, double[]>>,
		ReducerFactory<Pair<Attribute, double[]>, Map<Attribute, double[]>> {

	/** The parameter name for &quot;Number of threads to compute&quot;. */
	private static final String PARAMETER_THREADS = "threads";
	/**
	 * Base name passed to setRanges for labelling the ranges of every discretized attribute.
	 */
	private static final String RANGE_NAME_BASE = "range";

	/** The parameter name for &quot;Indicates if long range names including the limits should be used.&quot; */
	public static final String PARAMETER_RANGE_NAME_TYPE = "range_name_type";

	/** The parameter name for &quot;Indicates if the number of digits should be automatically determined for the range names.&quot; */
	public static final String PARAMETER_AUTOMATIC_NUMBER_OF_DIGITS = "automatic_number_of_digits";

	/** The parameter name for &quot;The minimum number of digits used for the interval names.&quot; */
	public static final String PARAMETER_NUMBER_OF_DIGITS = "number_of_digits";

	/**
	 * Interval total over all numerical attributes from the latest createPreprocessingModel run;
	 * reset to zero at its start and read by the intervals value.
	 */
	private int numberOfIntervals = 0;

	public MapReduceDiscretization(OperatorDescription description) {
		super(description);
		// Registers a numeric value named intervals that returns numberOfIntervals at the time it
		// is read, so it reflects the most recent run.
		addValue(new Value("intervals", "Number of intervals created") {

			@Override
			public boolean isNominal() {
				return false;
			}

			@Override
			public Object getValue() {
				return Double.valueOf(numberOfIntervals);
			}

		});
	}

	@Override
	public PreprocessingModel createPreprocessingModel(final ExampleSet exampleSet) throws OperatorException {
		DiscretizationModel model = new DiscretizationModel(exampleSet);
		// Recalculated before mapping because discretizers read statistics from this set, such as
		// the minimum and maximum the MAFIA variant uses for its initial bins.
		exampleSet.recalculateAllAttributeStatistics();
		// Resets the total so repeated runs do not add onto the previous count.
		numberOfIntervals = 0;
		int threads = getParameterAsInt(PARAMETER_THREADS);
		// Thread count comes from the threads parameter, whose range starts at one.
		MapReduceExecutor<Pair<Attribute, ExampleSet>, Pair<Attribute, double[]>, Map<Attribute, double[]>> mr = new MapReduceExecutorLocal<Pair<Attribute, ExampleSet>, Pair<Attribute, double[]>, Map<Attribute, double[]>>(
				threads);
		Collection<Pair<Attribute, ExampleSet>> chunks = new ArrayList<Pair<Attribute, ExampleSet>>();
		// Only numerical attributes get a chunk, so other attributes have no entry in the
		// resulting ranges map.
		for (Attribute attribute : exampleSet.getAttributes()) {
			if (attribute.isNumerical()) {
				chunks.add(new Pair<Attribute, ExampleSet>(attribute, exampleSet));
			}
		}
		Map<Attribute, double[]> ranges;
		try {
			// The mapper wraps a UserError from discretize in a MapReduceException; here the cause
			// is unwrapped and rethrown as the original UserError, while any other cause is
			// rethrown as an unchecked RuntimeException.
			ranges = mr.mapReduce(chunks, this, this);
		} catch (MapReduceException e) {
			Throwable caught = e.getCause();
			if (caught instanceof UserError) {
				throw (UserError) caught;
			} else {
				throw new RuntimeException(caught);
			}
		}
		// Example: cut arrays of length 4 and 1 add 3 and 1, giving 4 intervals in total.
		for (double[] cuts : ranges.values()) {
			// n cuts bound n - 1 ranges (see discretize), and fewer than two cuts still make one.
			numberOfIntervals += Math.max(1, cuts.length - 1);
		}
		// -1 is passed when the digit count is automatic; a fixed count is read only when
		// automatic_number_of_digits is false.
		int numberOfDigits = -1;
		if (!getParameterAsBoolean(PARAMETER_AUTOMATIC_NUMBER_OF_DIGITS)) {
			numberOfDigits = getParameterAsInt(PARAMETER_NUMBER_OF_DIGITS);
		}
		model.setRanges(ranges, RANGE_NAME_BASE, getParameterAsInt(PARAMETER_RANGE_NAME_TYPE), numberOfDigits);
		return model;
	}

	/**
	 * Returns a list of cuts for ranges. The attribute value {@code v} is within the range {@code c}
	 * and {@code c+1} if &forall; cut in cuts &exist; c in cuts: {@code c &le; v < c+1}
	 */
	public abstract double[] discretize(Attribute attribute, ExampleSet exampleSet) throws UserError;

	@Override
	public Class<? extends PreprocessingModel> getPreprocessingModelClass() {
		return DiscretizationModel.class;
	}

	@Override
	public Mapper<Pair<Attribute, ExampleSet>, Pair<Attribute, double[]>> createMapper() {
		return new Mapper<Pair<Attribute, ExampleSet>, Pair<Attribute, double[]>>() {

			@Override
			public Pair<Attribute, double[]> map(Pair<Attribute, ExampleSet> input) throws MapReduceException {
				try {
					// Pairs the cut array with its attribute so the reducer can key the result by
					// attribute.
					double[] discretization = discretize(input.getFirst(), input.getSecond());
					return new Pair<Attribute, double[]>(input.getFirst(), discretization);
				} catch (UserError e) {
					throw new MapReduceException(e);
				}
			}

		};
	}

	@Override
	public Reducer<Pair<Attribute, double[]>, Map<Attribute, double[]>> createReducer() {
		return new Reducer<Pair<Attribute, double[]>, Map<Attribute, double[]>>() {

			@Override
			public Map<Attribute, double[]> reduce(Collection<Pair<Attribute, double[]>> input) throws MapReduceException {
				// Each attribute is in exactly one chunk, so each key is put once; a second pair
				// for the same attribute would overwrite the first.
				Map<Attribute, double[]> result = new HashMap<Attribute, double[]>();
				for (Pair<Attribute, double[]> pair : input) {
					result.put(pair.getFirst(), pair.getSecond());
				}
				return result;
			}

		};
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Defaults to the number of processors available to the JVM.
		ParameterType type = new ParameterTypeInt(PARAMETER_THREADS, "Number of threads to compute", 1, Integer.MAX_VALUE, Runtime.getRuntime().availableProcessors());
		type.setExpert(true);
		types.add(type);
		types.add(new ParameterTypeCategory(PARAMETER_RANGE_NAME_TYPE, "Indicates if long range names including the limits should be used.", DiscretizationModel.RANGE_NAME_TYPES, 0));
		type = new ParameterTypeBoolean(PARAMETER_AUTOMATIC_NUMBER_OF_DIGITS, "Indicates if the number of digits should be automatically determined for the range names.", true);
		// Automatic digits depends on range_name_type through an EqualTypeCondition on index 2 of
		// RANGE_NAME_TYPES.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_RANGE_NAME_TYPE, DiscretizationModel.RANGE_NAME_TYPES, false, new int[] { 2 }));
		types.add(type);
		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_DIGITS, "The minimum number of digits used for the interval names.", 1, Integer.MAX_VALUE, 3);
		// number_of_digits applies only while automatic_number_of_digits is false.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_AUTOMATIC_NUMBER_OF_DIGITS, false, false));
		types.add(type);
		return types;
	}
}
