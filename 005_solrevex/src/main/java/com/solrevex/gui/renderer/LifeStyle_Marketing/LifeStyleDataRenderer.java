/*
 * Wraps the example set of a LifeStyleModel in a data table, adding attribute weights from the IO
 * container only if a weight object is present and gives a number for every attribute. Otherwise
 * the table is built without weights.
 */
package com.solrevex.gui.renderer.LifeStyle_Marketing;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.DataTableExampleSetAdapter;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.renderer.AbstractDataTableTableRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.LifeStyle_Marketing.LifeStyleModel;
import com.solrevex.operator.MissingIOObjectException;

public class LifeStyleDataRenderer extends AbstractDataTableTableRenderer {

    @Override
    public DataTable getDataTable(Object renderable, IOContainer ioContainer, boolean isRendering) {
            // The renderable must be a LifeStyleModel, or this cast throws ClassCastException.
            ExampleSet exampleSet = ((LifeStyleModel)renderable).getExampleSet();
            AttributeWeights weights = null;
            if (ioContainer != null) {
                    try {
                            weights = ioContainer.get(AttributeWeights.class);
                            // weights are only used if every attribute has one
                            for (Attribute a : exampleSet.getAttributes()) {
                                    double weight = weights.getWeight(a.getName());
                                    // A single NaN, such as an attribute the weight object does
                                    // not cover, drops all weights.
                                    if (Double.isNaN(weight)) {
                                            weights = null;
                                            break;
                                    }
                            }
                    } catch (MissingIOObjectException e) {
                            // With no weight object in the container, the table is still built,
                            // just without weights.
                            weights = null;
                    }
            }
            return new DataTableExampleSetAdapter(exampleSet, weights);
    }

}
