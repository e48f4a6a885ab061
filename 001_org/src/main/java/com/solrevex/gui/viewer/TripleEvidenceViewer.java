/*
 * Shows a container's queries one at a time: each query is a set of triples and comes with a list
 * of evidence fragments, each marked true or false. The left panel holds navigation buttons, a
 * save button, a substring search box and a JavaFX graph of the current query's triples; the
 * centre holds the evidence list as HTML. The shared cursor picks the shown query; every
 * navigation path sets it and then calls updateCursor, which rebuilds the graph on the JavaFX
 * thread and the HTML on the calling thread. Clicking a TRUE/FALSE link flips that fragment's flag
 * in place and redraws the list.
 */
package com.solrevex.gui.viewer;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ExtendedHTMLJEditorPane;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.owl.Literal;
import com.solrevex.operator.owl.TripleEvidenceContainer;
import com.solrevex.report.Renderable;
import com.solrevex.tools.container.Pair;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import us.albenex.graph.layout.Cell;
import us.albenex.graph.layout.Edge;
import us.albenex.graph.layout.ForcedLayout;
import us.albenex.graph.layout.Graph;
import us.albenex.graph.layout.Layout;
import us.albenex.graph.layout.MouseGestures;

public class TripleEvidenceViewer extends JPanel implements Renderable, HyperlinkListener {
	
	private static final long serialVersionUID = 1734663975999780255L;
	
	/**
	 * Width and height of the option panel and of each JavaFX scene built for the graph.
	 */
	private static final int WIDTH = 240;
	
	private static final int HEIGHT = 600;
	
	/**
	 * First of each pair: the query's triples; second: the evidence fragments, each with a flag
	 * that hyperlinkUpdate flips in place.
	 */
	private List<Pair<Literal[], Pair<String, Boolean>[]>> bcqEvidencePairs;
	/**
	 * String form of each query, index-aligned with bcqEvidencePairs; Locate searches these and
	 * navigation copies them into keyField.
	 */
	private String[] bcqContents;
	/**
	 * Zero-based index of the shown query, or -1 when the list is empty.
	 */
	private int cursor;
	
	/**
	 * Current HTML font size; it goes back to 12 whenever the evidence list is rebuilt, because
	 * setText replaces the styled document.
	 */
	private int fontSize = 12;
	
	private JLabel titleLabel;
	private JEditorPane textPane;
	private JFXPanel fxPanel;
	private JTextField keyField;
	/**
	 * Key used by the last Locate; clicking Locate again with the same text continues the search
	 * after the cursor instead of restarting.
	 */
	private String lastKey;
	
	public TripleEvidenceViewer(final TripleEvidenceContainer container) {
		super(new BorderLayout());
		
		this.bcqEvidencePairs = container.getBCQEvidencePairList();
		
		this.bcqContents = new String[this.bcqEvidencePairs.size()];
		for(int i=0;i<this.bcqContents.length;i++)
			this.bcqContents[i] = Literal.toString(this.bcqEvidencePairs.get(i).getFirst());
		
		this.cursor = this.bcqEvidencePairs.size() > 0 ? 0 : -1;
		this.lastKey = this.bcqEvidencePairs.size() > 0 ? this.bcqContents[0] : null;
		
		JPanel optionPanel = new JPanel(new BorderLayout());
		optionPanel.setSize(TripleEvidenceViewer.WIDTH, TripleEvidenceViewer.HEIGHT);
		optionPanel.setBorder(BorderFactory.createEtchedBorder());
		this.add(optionPanel, BorderLayout.WEST);
		
		this.textPane = new ExtendedHTMLJEditorPane("text/html", "");
		this.textPane.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
		this.textPane.setEditable(false);
		this.textPane.addHyperlinkListener(this);
		this.textPane.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.getWheelRotation() != 0) {
					// Rotating down makes the text smaller: size 12 and rotation 3 give 9, and the
					// size never drops below 4; the size is applied to the whole document and
					// merged with the existing attributes.
					TripleEvidenceViewer.this.fontSize -= e.getWheelRotation();
					if(TripleEvidenceViewer.this.fontSize < 4)
						TripleEvidenceViewer.this.fontSize = 4;
					SimpleAttributeSet attr = new SimpleAttributeSet();
					StyleConstants.setFontSize(attr, TripleEvidenceViewer.this.fontSize);
					StyledDocument doc = (StyledDocument)TripleEvidenceViewer.this.textPane.getDocument();
					doc.setCharacterAttributes(0, doc.getLength(), attr, false);
				}
			}
		});
		this.add(new ExtendedJScrollPane(this.textPane), BorderLayout.CENTER);
		
		FlowLayout layout = new FlowLayout(FlowLayout.CENTER);
		
		JPanel titlePanel = new JPanel(layout);
		titlePanel.setBorder(BorderFactory.createEtchedBorder());
		optionPanel.add(titlePanel, BorderLayout.NORTH);
		
		this.titleLabel = new JLabel("0/0 Query");
		final JTextField numberField = new JTextField(4);
		numberField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				String nstr = numberField.getText();
				// Any text that fails to parse as an int, including a value too large for int, is
				// replaced by "1"; empty text is left alone.
				if(nstr.length() > 0) {
					try {
						Integer.parseInt(nstr);
					}
					catch(NumberFormatException ex) {
						numberField.setText("1");
					}
				}
			}
		});
		
		JButton goButton = new JButton("Go");
		goButton.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				String nstr = numberField.getText();
				if(nstr.length() > 0) {
					int number = Integer.parseInt(nstr);
					// The number is one-based: with 5 queries, typing 3 sets the cursor to 2. A
					// number equal to the current position, or one outside 1 to size, does
					// nothing.
					if(number != cursor + 1) {
						if(number > 0 && bcqEvidencePairs.size() >= number) {
							cursor = number - 1;
							updateCursor(true);
						}
					}
				}
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
		});
		
		titlePanel.add(this.titleLabel);
		titlePanel.add(numberField);
		titlePanel.add(goButton);
		
		JPanel bottomPanel = new JPanel(new GridLayout(2,1));
		bottomPanel.setBorder(BorderFactory.createEtchedBorder());
		
		JPanel buttonPanel = new JPanel(layout);
		bottomPanel.add(buttonPanel);
		
		JPanel locatePanel = new JPanel(layout);
		bottomPanel.add(locatePanel);
		
		optionPanel.add(bottomPanel, BorderLayout.SOUTH);
		
		JButton firstButton = new JButton("<<");
		firstButton.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if(cursor > 0) {
					if(bcqEvidencePairs.size() > 0) {
						cursor = 0;
						updateCursor(true);
					}
				}
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
		});
		
		JButton prevButton = new JButton("<");
		prevButton.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if(cursor > 0) {
					if(bcqEvidencePairs.size() > 0) {
						cursor--;
						updateCursor(true);
					}
				}
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
		});
		
		JButton nextButton = new JButton(">");
		nextButton.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if(bcqEvidencePairs.size() > 0) {
					if(cursor < bcqEvidencePairs.size() - 1) {
						cursor++;
						updateCursor(true);
					}
				}
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
		});
		
		JButton lastButton = new JButton(">>");
		lastButton.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if(bcqEvidencePairs.size() > 0) {
					if(cursor < bcqEvidencePairs.size() - 1) {
						cursor = bcqEvidencePairs.size() - 1;
						updateCursor(true);
					}
				}
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
		});
		
		JButton saveButton = new JButton("Save");
		saveButton.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// The chosen file gets the container written through gzip; the stream is closed in
				// finally, and an IOException is printed and shown in a dialog.
				final File objectFile = SwingTools.chooseFile(SolreVexGUI.getMainFrame(),
						null, false, "ioo", "Filename of the object file.");
				if(objectFile != null) {
					try {
						OutputStream out = new GZIPOutputStream(new FileOutputStream(objectFile));
						try {
							container.write(out);
						} finally {
							out.close();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(TripleEvidenceViewer.this, e1.getMessage(), "Error saving object file " + objectFile, JOptionPane.ERROR_MESSAGE);
					}
				}
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
		});
		
		buttonPanel.add(firstButton);
		buttonPanel.add(prevButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(lastButton);
		buttonPanel.add(saveButton);
		
		this.keyField = new JTextField(16);
		JButton locateButton = new JButton("Locate");
		locateButton.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				String newKey = keyField.getText();
                // A repeated key searches from the query after the current one to the end, with no
                // wrap-around; a new key becomes lastKey and searches from the first query.
                // Matching is a plain substring test on bcqContents.
                if(newKey.equals(lastKey)) {
                	//Search from the query after the current one
                	int k;
                	for(k = cursor + 1;k < bcqEvidencePairs.size();k++) {
                		if(bcqContents[k].indexOf(newKey) >= 0)
                			break;
                	}
                				
                	if(k >= bcqEvidencePairs.size())
                		JOptionPane.showMessageDialog(TripleEvidenceViewer.this, "Cannot locate the specified key from the next query.");
                	else {
                		cursor = k;
                		// Passing false keeps the typed key in keyField so Locate can be clicked
                		// again to find the next match.
                		updateCursor(false);
                	}
                }
                else {
                	//Search from the first query
                	lastKey = newKey;
                	int k;
                	for(k=0;k<bcqEvidencePairs.size();k++) {
                		if(bcqContents[k].indexOf(newKey) >= 0)
                			break;
                	}
                	
                	if(k >= bcqEvidencePairs.size())
                		JOptionPane.showMessageDialog(TripleEvidenceViewer.this, "Cannot locate the specified key from the first query.");
                	else {
                		cursor = k;
                		updateCursor(false);
                	}
                }
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
		});
		
		locatePanel.add(this.keyField);
		locatePanel.add(locateButton);
		
		this.fxPanel = new JFXPanel();
		optionPanel.add(this.fxPanel, BorderLayout.CENTER);
		
		// Runs once at construction to show the first query, or an empty graph and list when there
		// is none.
		this.updateCursor(true);
	}
	
	protected void updateCursor(final boolean updateText) {
		// The graph runs on the JavaFX thread. Each call builds a new scene, replacing the previous graph.
		final int current = cursor;
		Platform.runLater(new Runnable() {
            @SuppressWarnings("unchecked")
			public void run() {
            	BorderPane root = new BorderPane();
                Scene scene = new Scene(root,TripleEvidenceViewer.WIDTH,TripleEvidenceViewer.HEIGHT);
                // A fresh scene is set every time, so the previous graph disappears even when the
                // cursor is invalid and nothing is drawn.
                fxPanel.setScene(scene);
                
    	        if(current >= 0 && current < bcqEvidencePairs.size()) {
    	        	Graph<Cell> graph = buildGraph(bcqEvidencePairs.get(current).getFirst());
    	        	Layout layout = new ForcedLayout(root, graph, TripleEvidenceViewer.WIDTH, TripleEvidenceViewer.HEIGHT, 2 * bcqEvidencePairs.get(current).getFirst().length);
    	        	MouseGestures mouseGestures = new MouseGestures(graph, layout);
    	            for(Cell cell:graph.getCells().values()) {
    	                mouseGestures.apply(cell,false);
    	            }
    	            for(Edge<Cell> edge:graph.getEdges()) {
    	            	// Shows as name(source,target), where the name may hold several predicates
    	            	// joined by '|' from buildGraph.
    	            	String tooltip = edge.getName() + "(" + edge.getSource().getName() + "," + edge.getTarget().getName() + ")";
    	            	Tooltip.install(edge, new Tooltip(tooltip));
    	            }
    	            layout.calculate();
    	        }
            }
        });
		
		StringBuffer strbuf = new StringBuffer("<ol>\n");
		if(cursor >= 0 && cursor < bcqEvidencePairs.size()) {
    	            
	                Pair<String,Boolean>[] pairs = bcqEvidencePairs.get(cursor).getSecond();
	                for(int i=0;i<pairs.length;i++) {
	                	String fragment = pairs[i].getFirst();
	                	String state = pairs[i].getSecond() ? "TRUE" : "FALSE";
	                	// Each link's href is "E" plus the fragment's index, which hyperlinkUpdate
	                	// parses back to find the pair to toggle.
	                	strbuf.append(String.format("<li>(<a href='E%d'>%s</a>) %s</li>\n", i, state, fragment));
	                }
	                // Set only when a query is shown, so an empty viewer keeps the "0/0 Query"
	                // label.
	                titleLabel.setText(String.format("%d/%d Query", cursor+1, bcqEvidencePairs.size()));
    	        }
    	        
    	        strbuf.append("</ol>");
    	        textPane.setText(strbuf.toString());
    	        
    	        fontSize = 12;
    	        
    	        // Navigation passes true to copy the query text into the search box; Locate passes
    	        // false to keep the user's key.
    	        if(updateText && cursor >= 0 && cursor < bcqContents.length)
    	        	keyField.setText(bcqContents[cursor]);
	}
	
	/**
	 * Turns a query's triples into a graph whose cells are the distinct first and second
	 * arguments. Each cell's id is its index as text and its label is the argument. Example: (a p
	 * b), (b q a), (a r c) give a=0, b=1, c=2; the second triple finds the existing a-b edge,
	 * which is renamed "p|q", and a new edge a-c "r" is added.
	 */
	private Graph<Cell> buildGraph(Literal[] triples) {
		// Give each distinct subject/object an index in order of appearance
		Map<String,Integer> e2iMap = new TreeMap<String,Integer>();
		for(int i=0;i<triples.length;i++) {
			if(!e2iMap.containsKey(triples[i].arguments[0]))
				e2iMap.put(triples[i].arguments[0], e2iMap.size());
			if(!e2iMap.containsKey(triples[i].arguments[1]))
				e2iMap.put(triples[i].arguments[1], e2iMap.size());
		}
		
		Graph<Cell> graph = new Graph<Cell>();
		
		Cell[] cells = new Cell[e2iMap.size()];
		for(Map.Entry<String, Integer> entry:e2iMap.entrySet()) {
			// Stores each cell at its index so cells[s] and cells[t] below match the map's values.
			cells[entry.getValue()] = new Cell(entry.getValue().toString(), entry.getKey());
		}
		
        for(Cell cell:cells)
            graph.addCell(cell);
        
        // Predicates between the same pair of entities share one edge
        for(int i=0;i<triples.length;i++) {
        	int s = e2iMap.get(triples[i].arguments[0]);
        	int t = e2iMap.get(triples[i].arguments[1]);
        	// Uses the predicate's fragment when it has one, else its full string.
        	String name = triples[i].predicate.getFragment() !=null ? triples[i].predicate.getFragment() : triples[i].predicate.toString();
        	Edge<Cell> edge = graph.findUndirectedEdge(cells[s].getId(), cells[t].getId());
        	if(edge != null)
        		edge.setName(edge.getName() + "|" + name);
        	else
        		graph.addEdge(cells[s].getId(), cells[t].getId(), name);
        }
        
        return graph;
	}
	
	@Override
	public void finishRendering() {
	}
	
	@Override
	public int getRenderHeight(int preferredHeight) {
		return Math.max(this.getPreferredSize().height, preferredHeight);
	}
	
	@Override
	public int getRenderWidth(int preferredWidth) {
		return Math.max(this.getPreferredSize().width, preferredWidth);
	}
	
	@Override
	public void prepareRendering() {
	}
	
	@Override
	public void render(Graphics graphics, int width, int height) {
		this.setSize(width, height);
		this.paint(graphics);
	}
	
	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// With no query shown there are no links to act on.
		if(cursor < 0 || cursor >= bcqEvidencePairs.size())
			return;
		
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			Pair<String,Boolean>[] pairs = bcqEvidencePairs.get(cursor).getSecond();
			String href = e.getDescription();
			// Only the "E<index>" links made in updateCursor are handled; an index outside the
			// pair array is ignored.
			if(href.startsWith("E")) {
				// Toggle the state of the clicked evidence entry
				int index = Integer.parseInt(href.substring(1));
				if(index >= 0 && index < pairs.length) {
					pairs[index].setSecond(!pairs[index].getSecond());
					// Rebuilds the list exactly as updateCursor does, but leaves the title, the
					// search box and the graph unchanged.
					StringBuffer strbuf = new StringBuffer("<ol>\n");
					for(int i=0;i<pairs.length;i++) {
						String fragment = pairs[i].getFirst();
						String state = pairs[i].getSecond() ? "TRUE" : "FALSE";
						strbuf.append(String.format("<li>(<a href='E%d'>%s</a>) %s</li>\n", i, state, fragment));
					}
					strbuf.append("</ol>");
					this.textPane.setText(strbuf.toString());
					this.fontSize = 12;
				}
			}
		}
	}
}
