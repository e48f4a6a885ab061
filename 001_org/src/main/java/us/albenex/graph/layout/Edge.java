/*
 * A line whose ends are bound to the layout positions of its source and target cells, so moving
 * either cell redraws it with no further calls; the name is kept for callers and not drawn.
 */
package us.albenex.graph.layout;

import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

/**
 * A named line between two cells that follows them as they move.
 */
public class Edge<T extends Cell> extends Group {

	private final T source;
	private final T target;
	private String name;

	public Edge(T source, T target, String name) {
		this.source = source;
		this.target = target;
		this.name = name;
		Line line = new Line();
		line.setStroke(Color.GRAY);
		line.setStrokeWidth(2);
		// Cell draws its circle around its own origin, so each end sits at a circle's centre.
		line.startXProperty().bind(source.layoutXProperty());
		line.startYProperty().bind(source.layoutYProperty());
		line.endXProperty().bind(target.layoutXProperty());
		line.endYProperty().bind(target.layoutYProperty());
		getChildren().add(line);
	}

	public T getSource() {
		return source;
	}

	public T getTarget() {
		return target;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
