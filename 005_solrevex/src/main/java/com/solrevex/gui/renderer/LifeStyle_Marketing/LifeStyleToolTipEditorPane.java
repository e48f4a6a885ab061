/*
 * An HTML pane that shows the hint attribute of the anchor under the mouse as a tooltip, and lets
 * F3 pin that hint into a separate dialog. The hyperlink listener sets the link flag and both hint
 * strings when a hinted anchor is entered, and clears them on any other event. getToolTipText
 * returns the prepared hint and remembers the mouse event, which the F3 handler passes to
 * makeDialog. makeDialog fills the dialog with the raw hint and keeps the dialog on screen. ESC or
 * loss of focus hides the dialog, and activating the save-and-open anchor calls the model, so
 * setModel must come first.
 */
package com.solrevex.gui.renderer.LifeStyle_Marketing;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.LifeStyle_Marketing.LifeStyleModel;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class LifeStyleToolTipEditorPane extends JEditorPane {

	/**
	 * True only from entering a hinted anchor until the next hyperlink event.
	 */
	private boolean bIsLink = false;

	private static final long serialVersionUID = -785617173357156649L;

	/**
	 * The raw hint is what the dialog shows.
	 */
	private String sToolTipOrigin;
	/**
	 * The same hint as tooltip HTML: escaped, with line breaks and the F3 footer.
	 */
	private String sToolTip;

	private JDialog currentDialog;

	private final JScrollPane tipScrollPane;
	private final JPanel mainPanel = new JPanel(new BorderLayout());
	private final JTextPane tipPane = new JTextPane();

	/**
	 * The event of the last tooltip returned, whose point places the dialog; null when no hint is
	 * pending.
	 */
	private MouseEvent mouseTipEvent;
	private LifeStyleModel model = null;

	public LifeStyleToolTipEditorPane() {
		super();
		HTMLEditorKit kit = new HTMLEditorKit();
		setEditorKit(kit);
		Document doc = kit.createDefaultDocument();
		setDocument(doc);

		setEditable(false);

		// we are an editor pane and return text as tooltip
		setToolTipText("");

		addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
					// These are the anchor attributes of the element under the mouse, or null
					// outside a link.
					AttributeSet attrSet = (AttributeSet) e.getSourceElement().getAttributes().getAttribute(HTML.Tag.A);
					if (attrSet != null) {
						sToolTipOrigin = (String) attrSet.getAttribute("hint");
						if (sToolTipOrigin != null) {
							bIsLink = true;
							sToolTip = Tools.escapeHTML(sToolTipOrigin);
							sToolTip = sToolTip.replace("\n", "<br>");
							sToolTip = "<html><body>" + sToolTip + "<br><h5>Press 'F3' for focus</h5></body></html>";
							// Returning here keeps the new state; every other path falls through
							// to the reset below.
							return;
						}
					}
				} else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					AttributeSet attrSet = (AttributeSet) e.getSourceElement().getAttributes().getAttribute(HTML.Tag.A);
					if (attrSet != null) {
						// The constant comes first, so an anchor without action_id simply compares
						// false.
						if (LifeStyleModel.ACTION_SAVE_AND_OPEN_IN_EXCEL.equals(attrSet.getAttribute("action_id"))) {
							model.saveAndOpenInExcel();
						}
					}
				}
				// Reached on exit, activation or an anchor without a hint, so no stale tip
				// remains.
				bIsLink = false;
				sToolTip = null;
				sToolTipOrigin = null;
			}
		});

		setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
		setBackground(new JLabel().getBackground());

		addKeyListener(new KeyListener() {

			public void keyTyped(KeyEvent event) {
			}

			public void keyReleased(KeyEvent event) {
			}

			public void keyPressed(KeyEvent event) {
				int key = event.getKeyCode();
				// F3 does something only while a tooltip is pending.
				if (key == KeyEvent.VK_F3) {
					if (mouseTipEvent != null) {
						makeDialog(mouseTipEvent.getPoint());
					}
				}
			}
		});

		tipPane.setEditable(false);
		// scroll pane for very long tool tips
		tipScrollPane = new JScrollPane(tipPane);
		tipScrollPane.setBorder(null);
		tipScrollPane.setViewportView(tipPane);
		mainPanel.add(tipScrollPane, BorderLayout.CENTER);

		// One dialog per pane, owned by the main frame and reused for every F3.
		currentDialog = new JDialog(SolreVexGUI.getMainFrame());
		currentDialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		currentDialog.getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK));
		currentDialog.getContentPane().setLayout(new BorderLayout());
		currentDialog.getContentPane().add(mainPanel);
		currentDialog.setMinimumSize(new Dimension(450, 150));

		currentDialog.setTitle("Press ESC for close");
		SwingTools.setDialogIcon(currentDialog);
		currentDialog.addWindowListener(new WindowAdapter() {

			public void windowOpened(WindowEvent arg0) {
			}

			public void windowClosed(WindowEvent arg0) {
			}
		});

		currentDialog.addWindowFocusListener(new WindowFocusListener() {

			public void windowGainedFocus(WindowEvent arg0) {
			}

			// Clicking anywhere else dismisses the pinned hint.
			public void windowLostFocus(WindowEvent arg0) {
				currentDialog.setVisible(false);
			}

		});

		// ESC
		currentDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "CLOSE");
		currentDialog.getRootPane().getActionMap().put("CLOSE", new AbstractAction() {

			private static final long serialVersionUID = 1373293026453738733L;

			public void actionPerformed(ActionEvent e) {
				currentDialog.setVisible(false);
			}
		});
	}

	public void setModel(LifeStyleModel model) {
		this.model = model;
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// releases the native resources of the dialog; showing it again recreates them
		currentDialog.dispose();
	}

	public String getToolTipText(MouseEvent e) {
		// No tooltip appears while the pinned dialog is showing the same text.
		if (currentDialog.isVisible()) {
			return null;
		}

		// Taking focus lets the key listener receive F3 while the mouse hovers.
		requestFocus();

		if (bIsLink) {
			if (sToolTip != null) {
				mouseTipEvent = e;
				return sToolTip;
			}
		}

		// Clearing this keeps F3 from opening a hint the mouse has already left.
		mouseTipEvent = null;
		return null;
	}

	private void makeDialog(Point point) {
		// put tool tip text to dialog
		refreshDialogContents();

		// move to nice place
		JComponent parent = this;
		// The point is relative to this pane, so the pane's screen origin is added, plus 16 to go
		// below the cursor: a pane at (100,200) and point (30,40) give (130,256).
		this.currentDialog.setLocation(new Point((int) (parent.getLocationOnScreen().getX() + point.getX()),
				(int) (parent.getLocationOnScreen().getY() + point.getY() + 16)));

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle bounds = currentDialog.getBounds();
		// Pull the dialog back from the right edge: with a 1920-wide screen, a 450-wide dialog at
		// x 1600 ends at 2050 and moves to 1470. Bounds are read again so the vertical check uses
		// the new x.
		if (bounds.getMaxX() > screenSize.getWidth()) {
			this.currentDialog.setLocation(new Point((int) (screenSize.getWidth() - bounds.getWidth()), (int) bounds.getY()));
			bounds = currentDialog.getBounds();
		}

		if (bounds.getMaxY() > screenSize.getHeight()) {
			this.currentDialog.setLocation(new Point((int) bounds.getX(), (int) (screenSize.getHeight() - bounds.getHeight())));
		}

		// Further F3 presses do nothing until a new tooltip is shown.
		mouseTipEvent = null;
		this.currentDialog.setVisible(true);
	}

	/**
	 * Put tip text to dialog and rebuild its components. Does nothing if there is no tip text.
	 */
	private void refreshDialogContents() {
		// The raw hint is used, not the escaped tooltip HTML.
		String tipText = sToolTipOrigin;
		if (tipText == null || tipText.length() == 0) {
			return;
		}

		// tipPane is never a direct child of mainPanel, so removing it changes nothing. The scroll
		// pane is taken out and then added back in the centre.
		mainPanel.remove(tipScrollPane);
		mainPanel.remove(tipPane);
		tipPane.setText(tipText);

		mainPanel.remove(tipPane);
		mainPanel.remove(tipScrollPane);
		this.tipScrollPane.setViewportView(tipPane);
		this.mainPanel.add(tipScrollPane, BorderLayout.CENTER);
	}
}
