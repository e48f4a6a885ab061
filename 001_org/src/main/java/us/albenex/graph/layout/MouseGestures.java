package us.albenex.graph.layout;

import javafx.scene.input.MouseEvent;

/**
 * Lets the user drag cells; while a cell is dragged the others follow the layout, and on release the
 * layout runs again if asked.
 */
public class MouseGestures {

	private final Graph<Cell> graph;
	private final Layout layout;
	private double offsetX;
	private double offsetY;

	public MouseGestures(Graph<Cell> graph, Layout layout) {
		this.graph = graph;
		this.layout = layout;
	}

	public void apply(final Cell cell, final boolean relayoutOnDrag) {
		cell.setOnMousePressed((MouseEvent event) -> {
			offsetX = cell.getLayoutX() + cell.getLayoutBounds().getMinX() - event.getSceneX();
			offsetY = cell.getLayoutY() + cell.getLayoutBounds().getMinY() - event.getSceneY();
		});
		cell.setOnMouseDragged((MouseEvent event) -> {
			cell.relocate(event.getSceneX() + offsetX, event.getSceneY() + offsetY);
			if (relayoutOnDrag) {
				layout.dragStep(cell, 1.0);
			}
		});
		cell.setOnMouseReleased((MouseEvent event) -> {
			if (relayoutOnDrag) {
				layout.recalculate();
			}
		});
	}
}
