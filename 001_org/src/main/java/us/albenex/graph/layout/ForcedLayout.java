/*
 * Moves the graph's cells by a force simulation that an animation timer advances once per frame.
 * The constructor fixes the cell order, and the velocity arrays vx and vy are indexed in step with
 * that list. calculate starts the timer, step stops it once movement settles, dragStep advances
 * around a held cell, and recalculate clears velocities before restarting.
 */
package us.albenex.graph.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.animation.AnimationTimer;
import javafx.scene.layout.Pane;

/**
 * A force-directed layout: cells repel each other, edges pull their ends together (the attraction
 * coefficient scales the pull), and every cell is drawn gently to the centre. The layout runs as an
 * animation until the movement settles.
 */
public class ForcedLayout implements Layout {

	private static final double REPULSION = 20000;
	private static final double SPRING_LENGTH = 80;
	private static final double GRAVITY = 0.01;
	private static final double DAMPING = 0.85;
	private static final double SETTLED = 0.05;

	private final Graph<Cell> graph;
	private final double width;
	private final double height;
	private final double attraction;
	private final List<Cell> cells;
	private double[] vx;
	private double[] vy;
	private AnimationTimer timer;

	public ForcedLayout(Pane root, Graph<Cell> graph, double width, double height, double attraction) {
		this.graph = graph;
		this.width = width;
		this.height = height;
		this.attraction = attraction;
		// The list is taken once, in the map's insertion order; cells added to the graph later are
		// never moved, and move skips edges that reach them.
		this.cells = new ArrayList<Cell>(graph.getCells().values());
		root.getChildren().addAll(graph.getEdges());
		root.getChildren().addAll(cells);
		// Seeding with the cell count gives a graph of the same size the same start; each x falls
		// in [width/4, 3*width/4), and y likewise.
		Random random = new Random(cells.size());
		for (Cell cell : cells) {
			cell.relocate(width / 4 + random.nextDouble() * width / 2, height / 4 + random.nextDouble() * height / 2);
		}
		vx = new double[cells.size()];
		vy = new double[cells.size()];
	}

	@Override
	public void calculate() {
		if (timer == null) {
			timer = new AnimationTimer() {
				@Override
				public void handle(long now) {
					step(1.0);
				}
			};
		}
		timer.start();
	}

	@Override
	public void recalculate() {
		vx = new double[cells.size()];
		vy = new double[cells.size()];
		calculate();
	}

	@Override
	public void step(double timeStep) {
		double movement = move(null, timeStep);
		// Settled means summed movement below 0.05 per cell, e.g. under 0.5 pixels for 10 cells;
		// max(1, n) keeps the bar positive for an empty graph.
		if (movement < SETTLED * Math.max(1, cells.size()) && timer != null) {
			timer.stop();
		}
	}

	@Override
	public <T extends Cell> void dragStep(T cell, double timeStep) {
		move(cell, timeStep);
	}

	/** One step of the simulation; the fixed cell (being dragged) does not move. Returns the total movement. */
	private double move(Cell fixed, double timeStep) {
		int n = cells.size();
		double[] fx = new double[n];
		double[] fy = new double[n];
		for (int i = 0; i < n; i++) {
			Cell a = cells.get(i);
			for (int j = i + 1; j < n; j++) {
				Cell b = cells.get(j);
				double dx = a.getLayoutX() - b.getLayoutX();
				double dy = a.getLayoutY() - b.getLayoutY();
				// Clamping the squared distance at 1 avoids dividing by zero, though two cells on
				// one point still get no push, as dx and dy are zero; at distance 100 the push is
				// 20000 / 10000 = 2.
				double d2 = Math.max(dx * dx + dy * dy, 1);
				double d = Math.sqrt(d2);
				double f = REPULSION / d2;
				fx[i] += f * dx / d;
				fy[i] += f * dy / d;
				fx[j] -= f * dx / d;
				fy[j] -= f * dy / d;
			}
			fx[i] += GRAVITY * (width / 2 - a.getLayoutX());
			fy[i] += GRAVITY * (height / 2 - a.getLayoutY());
		}
		for (Edge<Cell> edge : graph.getEdges()) {
			int i = cells.indexOf(edge.getSource());
			int j = cells.indexOf(edge.getTarget());
			if (i < 0 || j < 0 || i == j) {
				continue;
			}
			double dx = cells.get(j).getLayoutX() - cells.get(i).getLayoutX();
			double dy = cells.get(j).getLayoutY() - cells.get(i).getLayoutY();
			double d = Math.max(Math.sqrt(dx * dx + dy * dy), 1);
			// Positive f pulls the ends together when the edge is longer than 80 and negative f
			// pushes them apart when shorter; with attraction 0.1 and d = 180 the force is 0.1 *
			// 100 = 10 along the edge.
			double f = attraction * (d - SPRING_LENGTH) / d;
			fx[i] += f * dx;
			fy[i] += f * dy;
			fx[j] -= f * dx;
			fy[j] -= f * dy;
		}
		double movement = 0;
		for (int i = 0; i < n; i++) {
			Cell cell = cells.get(i);
			if (cell == fixed) {
				vx[i] = vy[i] = 0;
				continue;
			}
			vx[i] = (vx[i] + fx[i] * timeStep) * DAMPING;
			vy[i] = (vy[i] + fy[i] * timeStep) * DAMPING;
			// Velocity keeps 85% after the force is added; the position is clamped into the area
			// and movement is measured after clamping, so a cell pressed against a border counts
			// as still.
			double x = Math.min(Math.max(cell.getLayoutX() + vx[i], 0), width);
			double y = Math.min(Math.max(cell.getLayoutY() + vy[i], 0), height);
			movement += Math.abs(x - cell.getLayoutX()) + Math.abs(y - cell.getLayoutY());
			cell.setLayoutX(x);
			cell.setLayoutY(y);
		}
		return movement;
	}
}
