package us.albenex.graph.layout;

import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * A node of the graph: a labelled circle whose node id is the cell id.
 */
public class Cell extends StackPane {

	private final String name;

	public Cell(String id, String name) {
		this.name = name;
		setId(id);
		Circle circle = new Circle(6, Color.STEELBLUE);
		Label label = new Label(name);
		label.setTranslateY(14);
		getChildren().addAll(circle, label);
		setPickOnBounds(false);
	}

	public String getName() {
		return name;
	}

	/** The centre of the circle in the parent's coordinates. */
	double getCenterX() {
		return getLayoutX();
	}

	double getCenterY() {
		return getLayoutY();
	}
}
