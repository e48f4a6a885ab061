// Stand-in for the SolreVex host core (not in this repository, served by no registry): the meta data of a model: its class and the example set meta data it was trained on.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.Model;

public class ModelMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private final ExampleSetMetaData trainingSetMetaData;

	public ModelMetaData(Class<? extends Model> modelClass, ExampleSetMetaData trainingSetMetaData) {
		super(modelClass);
		this.trainingSetMetaData = trainingSetMetaData;
	}

	public ExampleSetMetaData getTrainingSetMetaData() {
		return trainingSetMetaData;
	}
}
