/*
 * A mutable bean holding one cluster's centre, radius, id and two observation counts, with a
 * getter and setter for each field and a no-argument constructor. centre and radius start as empty
 * lists, so their getters return null only after a setter was given null.
 */
package com.solrevex.operator.bigdata.runner.helpers;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One cluster found by Mahout, as a plain bean that travels over the runner web service: its
 * centre, radius, id and observation counts.
 */
public class Clusterz implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The setters keep the list they are given rather than a copy, so later changes made by the
	 * caller show in this object.
	 */
	private ArrayList<Double> center = new ArrayList<Double>();
	private ArrayList<Double> radius = new ArrayList<Double>();
	private int id;
	private long numObservations;
	private long totalObservations;

	public ArrayList<Double> getCenter() {
		return center;
	}

	public void setCenter(ArrayList<Double> center) {
		this.center = center;
	}

	public ArrayList<Double> getRadius() {
		return radius;
	}

	public void setRadius(ArrayList<Double> radius) {
		this.radius = radius;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getNumObservations() {
		return numObservations;
	}

	public void setNumObservations(long numObservations) {
		this.numObservations = numObservations;
	}

	public long getTotalObservations() {
		return totalObservations;
	}

	public void setTotalObservations(long totalObservations) {
		this.totalObservations = totalObservations;
	}
}
