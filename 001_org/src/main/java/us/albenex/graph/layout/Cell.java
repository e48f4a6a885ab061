package us.albenex.graph.layout;

import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * A node of the graph: a labelled circle whose node id is the cell id.
 */
public class Cell extends Group {

	private final String name;

	public Cell(String id, String name) {
		this.name = name;
		setId(id);
		Circle circle = new Circle(6, Color.STEELBLUE);
		Label label = new Label(name);
		label.setTranslateX(-6);
		label.setTranslateY(8);
		getChildren().addAll(circle, label);
	}

	public String getName() {
		return name;
	}
}
