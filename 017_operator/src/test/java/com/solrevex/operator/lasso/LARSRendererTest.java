/*
 * Checks that a LARSModel fitted on a small CSV gets exactly one registered renderer, and that
 * this renderer draws it. The read_csv operator loads the rows, the model is built from them, its
 * weights are checked, and then the renderer found for the model is asked for its component.
 */
package com.solrevex.operator.lasso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JScrollPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.tools.OperatorService;

/** No operator of the part makes a LARSModel; the model is built here as a learner would, and drawn by the registered renderer. */
class LARSRendererTest {

	@BeforeAll
	static void plugins() {
		// The property is set before the plugins load and any Swing component is built, so the
		// scroll pane can be created on a machine with no display.
		System.setProperty("java.awt.headless", "true");
		SolreVex.loadPlugins(null);
	}

	@Test
	void registeredRendererDrawsTheCoefficientPathOfTheModel(@TempDir Path dir) throws Exception {
		// In every row y is exactly twice x1 (1→2, 2→4, 5→10, -1→-2), while x2 varies apart from
		// y. An exact fit therefore puts weight 2 on x1 and 0 on x2, which the next assertions
		// check to 1e-6.
		Files.writeString(dir.resolve("t.csv"), "x1,x2,y\n1,0.5,2\n2,-0.3,4\n3,0.2,6\n4,-0.1,8\n5,0.4,10\n-1,0.1,-2\n");
		Operator reader = OperatorService.createOperator("read_csv");
		reader.setParameter("csv_file", dir.resolve("t.csv").toString());
		reader.setParameter("label_attribute", "y");
		reader.execute();
		ExampleSet data = reader.getOutputPorts().getPortByName("output").getDataOrNull();
		LARSModel model = new LARSModel(data, false, 0.0, 1e-4);
		assertEquals(2.0, model.getWeights().getWeight("x1"), 1e-6);
		assertEquals(0.0, model.getWeights().getWeight("x2"), 1e-6);

		List<Renderer> renderers = RendererService.getRenderers(model);
		// Exactly one renderer must match the model's class; a second registration for it would
		// fail here.
		assertEquals(1, renderers.size());
		JScrollPane pane = (JScrollPane) renderers.get(0).getVisualizationComponent(model, new IOContainer(model));
		assertEquals("LARS iterations", renderers.get(0).getName());
		assertTrue(pane.getViewport().getView() instanceof LARSVisualization);
	}
}
