// Stand-in for the SolreVex host core (not in this repository, served by no registry): the studio's main window: a tab for each result, drawn by its registered
// renderers, and a tab for each operator's parameters.
package com.solrevex.gui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.solrevex.Process;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ResultObjectAdapter;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private static MainFrame applicationFrame;

	private Process process;

	public MainFrame() {
		super("SolreVex");
		applicationFrame = this;
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}

	public static MainFrame getApplicationFrame() {
		return applicationFrame;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public void showResults(IOContainer results) {
		SwingUtilities.invokeLater(() -> {
			JTabbedPane tabs = new JTabbedPane();
			int number = 1;
			for (IOObject result : results.asList()) {
				String title = "Result " + number++ + ": " + result.getClass().getSimpleName();
				boolean drawn = false;
				for (Renderer renderer : RendererService.getRenderers(result)) {
					try {
						Component component = renderer.getVisualizationComponent(result, results);
						tabs.addTab(title + " (" + renderer.getName() + ")", component);
						drawn = true;
					} catch (RuntimeException e) {
						System.err.println("Renderer " + renderer.getName() + " failed: " + e);
					}
				}
				if (!drawn) {
					JTextArea text = new JTextArea(result instanceof ResultObjectAdapter
							? ((ResultObjectAdapter) result).toResultString() : result.toString());
					text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
					text.setEditable(false);
					tabs.addTab(title, new JScrollPane(text));
				}
			}
			if (process != null) {
				for (Operator operator : process.getAllOperators()) {
					tabs.addTab("Parameters: " + operator.getName(), PropertyPanel.createPanel(operator));
				}
			}
			getContentPane().add(tabs);
			setSize(1000, 700);
			setVisible(true);
		});
	}
}
