/*
 * Interface for algorithms that position graph cells, wholly or stepwise.
 */
package us.albenex.graph.layout;

public interface Layout {

	void calculate();

	void recalculate();

	void step(double timeStep);

	<T extends Cell> void dragStep(T cell, double timeStep);

}
