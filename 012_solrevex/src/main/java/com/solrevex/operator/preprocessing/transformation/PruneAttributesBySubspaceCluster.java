/*
 * Removes from an example set every attribute whose name occurs in no subspace of the minimal
 * descriptions read from an extra input port. apply first gathers the union of subspace attribute
 * names, then collects the attributes missing from it, then removes them, and returns the same
 * example set object it was given.
 */
package com.solrevex.operator.preprocessing.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.features.selection.AbstractFeatureSelection;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.subspace.MinimalDescription;
import com.solrevex.subspace.MinimalDescriptionCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PruneAttributesBySubspaceCluster extends AbstractFeatureSelection {

    /**
     * The expected contents are MinimalDescriptionCollection objects, which apply casts to.
     */
    private InputPort minimalDescriptionsInput = getInputPorts().createPort("minimal descriptions", IOObjectCollection.class);

    public PruneAttributesBySubspaceCluster(OperatorDescription description) {
        super(description);
    }

    @Override
    public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
        IOObjectCollection<MinimalDescriptionCollection> mds = (IOObjectCollection<MinimalDescriptionCollection>) minimalDescriptionsInput.getData(IOObjectCollection.class);

        // A set merges names that appear in several subspaces, so each name is tested once no
        // matter how often it occurs.
        Set<String> attributeNames = new HashSet<String>();
        for (MinimalDescriptionCollection mdc : mds.getObjects()) {
            for (MinimalDescription md : mdc.getObjects()) {
                attributeNames.addAll(md.getSubspace().getAttributeNames());
            }
        }

        // Attributes are gathered here and removed in a second loop, so the attribute collection
        // is not changed while it is being iterated.
        Collection<Attribute> removeSet = new ArrayList<Attribute>();
        for (Attribute attribute : exampleSet.getAttributes()) {
            // Matching is by exact name string; with no descriptions the name set is empty and
            // every attribute is removed.
            if (!attributeNames.contains(attribute.getName())) {
                removeSet.add(attribute);
            }
        }

        for (Attribute attribute : removeSet) {
            exampleSet.getAttributes().remove(attribute);
        }

        // The returned object is the input example set with its attributes reduced in place.
        return exampleSet;
    }
}
