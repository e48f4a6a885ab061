/*
 * Builds a Swing view that steps through the parse trees of an example set one at a time. For each
 * example it collects a heading (label if present, then sentence) and the bracketed parse tree
 * string. A horizontal scrollbar's value indexes both lists, and its listener swaps the heading
 * and a freshly parsed tree panel into one shared BorderLayout panel. Trees are re-parsed from
 * their strings on every move rather than kept.
 */
package com.solrevex.operator.visualization;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.visualization.tools.TreeJZoomPanel;

import edu.stanford.nlp.ling.StringLabelFactory;
import edu.stanford.nlp.trees.LabeledScoredTreeFactory;
import edu.stanford.nlp.trees.PennTreeReader;
import edu.stanford.nlp.trees.Tree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ParseTreeVisualizer extends ResultObjectAdapter {

	private static final long serialVersionUID = 3751858312210901936L;

	private ExampleSet eSet;
	private String name;
	private String sentenceAttribute;
	private String parsetreeAttribute;
	private JPanel panel;
	private LabeledScoredTreeFactory lstf;
	private ArrayList<String> panelList;
	private ArrayList<JLabel> sentenceList;

	/**
	 * These hold the components currently shown; they are fields rather than locals so the
	 * scrollbar listener can replace them.
	 */
	Component parseTreePanel;
	Component sentenceLabel;

	public ParseTreeVisualizer(String name, ExampleSet exampleSet, String sentenceAttribute, String parsetreeAttribute) {
		this.name = name;
		this.sentenceAttribute = sentenceAttribute;
		this.eSet = exampleSet;
		this.parsetreeAttribute = parsetreeAttribute;
		this.lstf = new LabeledScoredTreeFactory(new StringLabelFactory());
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getExtension() {
		return "parseTreeViz";
	}

	@Override
	public String getFileDescription() {
		return null;
	}

	public Component getVisualizationComponent(IOContainer container) {
		try {
			Attribute sentence = eSet.getAttributes().get(sentenceAttribute);
			Attribute parsetree = this.eSet.getAttributes().get(this.parsetreeAttribute);

			this.panelList = new ArrayList<String>();
			this.sentenceList = new ArrayList<JLabel>();

			// Without a label attribute the heading keeps the separator, giving " --- The cat sat"
			// instead of "yes --- The cat sat".
			boolean labelAvailable = eSet.getAttributes().getLabel() != null;

			for (int i = 0; i < eSet.size(); i++) {
				String s = "";
				String p = "";
				Example e = null;
				// An example that fails to read is printed and skipped. Both lists are appended
				// only after both values are read, so their entries stay aligned, though an index
				// may then no longer match the example number.
				try {
					e = eSet.getExample(i);
					if (labelAvailable)
						s = e.getValueAsString(eSet.getAttributes().getLabel()) + " --- "
								+ e.getValueAsString(sentence);
					else
						s = " --- " + e.getValueAsString(sentence);
					p = e.getValueAsString(parsetree);
					panelList.add(p);
					
					sentenceList.add(new JLabel(s));

				} catch (Exception ee) {
					ee.printStackTrace();
					System.out.println("Sentence: " + s);
					System.out.println("ParseTree: " + p);
				}
			}

			this.panel = new JPanel(new BorderLayout());
			
			// Starts on the first entry. An empty example set makes get(0) throw, which the outer
			// catch turns into a null return.
			this.sentenceLabel = this.sentenceList.get(0);
			this.panel.add(sentenceLabel, BorderLayout.NORTH);

			this.parseTreePanel = getPanel(this.panelList.get(0), this.lstf);
			this.panel.add(parseTreePanel, BorderLayout.CENTER);
			
			int extent = 0;
			Scrollbar sb = new Scrollbar(Scrollbar.HORIZONTAL, 0, extent, 0, this.panelList.size());

			AdjustmentListener adjustmentListener = new AdjustmentListener() {

				public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
					panel.remove(sentenceLabel);
					sentenceLabel = sentenceList.get(adjustmentEvent.getValue());
					panel.add(sentenceLabel, BorderLayout.NORTH);
					sentenceLabel.validate();
					
					panel.remove(parseTreePanel);
					// If the new tree fails to parse, parseTreePanel still refers to the panel
					// just removed, which is then added back, so the previous tree stays visible
					// under the new heading.
					try {
						parseTreePanel = getPanel(panelList.get(adjustmentEvent.getValue()), lstf);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					panel.add(parseTreePanel, BorderLayout.CENTER);
					parseTreePanel.validate();
					panel.revalidate();

				}
			};

			sb.addAdjustmentListener(adjustmentListener);
			this.panel.add(sb, BorderLayout.SOUTH);
			return this.panel;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the first tree from the Penn bracket string, building string labels through the shared
	 * factory.
	 */
	private TreeJZoomPanel getPanel(String parseTree, LabeledScoredTreeFactory lstf) throws Exception {
		PennTreeReader ptr = new PennTreeReader(new StringReader(parseTree), lstf);

		Tree parse = ptr.readTree();

		TreeJZoomPanel tp = new TreeJZoomPanel();
		tp.setTree(parse);
		return tp;
	}

}
