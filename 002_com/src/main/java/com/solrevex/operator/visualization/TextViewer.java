/*
 * Shows text in a read-only pane and lets the user tag selected ranges with annotation classes. A
 * selection is mapped to example indexes through positionsOfExamples. The output stream finds any
 * annotations that overlap it and records the new one. The selected text is then removed and
 * rewritten through that stream with the class's background color. Releasing Control or Alt steps
 * the class up or down, and a right-click menu offers one entry per class name plus save and
 * search. classNames must be set before annotate or the popup runs.
 */
package com.solrevex.operator.visualization;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.dialog.SearchDialog;
import com.solrevex.gui.dialog.SearchableJTextComponent;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.IconSize;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.parameter.UndefinedParameterError;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;

/** This is a a container to display the {@link TextViewerOutputStream}.
 *  It also handles all user input, such as arrow keys, mouse selections 
 *  and menu selections.
 */
public class TextViewer extends ExtendedJScrollPane implements MouseListener,
		KeyListener {

	/** Charset used to turn the selected text back into bytes for the output stream. */
	private final Charset cs = Charset.forName("windows-1256");

	private static final long serialVersionUID = 551259537624386372L;
	
	/**
	 * The index of a name in this list is its annotation class number; class 0 is drawn white by
	 * getHighlightingColor.
	 */
	private List<String> classNames;
	/**
	 * Character offsets where each example begins, in ascending order; annotate stops at the first
	 * offset not below the selection start.
	 */
	private List<Integer> positionsOfExamples;
	public transient TextViewerOutputStream outputStream;
	/**
	 * The small variants go into the popup menu; both sizes act on this viewer.
	 */
	public final Action SAVE_LOGFILE_ACTION_24 = new SaveLogFileAction(this, IconSize.SMALL);
	public final Action SAVE_LOGFILE_ACTION_32 = new SaveLogFileAction(this, IconSize.LARGE);
	public final Action SEARCH_ACTION_24 = new LoggingSearchAction(this, IconSize.SMALL);
	public final Action SEARCH_ACTION_32 = new LoggingSearchAction(this, IconSize.LARGE);
	private JTextPane textArea;

	/** Mouse selection color. */
	private Color selectColor;

	/**
	 * Creates a new viewer for the given annotation class names and the
	 * text positions at which the examples start.
	 */
	public TextViewer(List<String> classNames,
			List<Integer> positionsOfExamples, List<Integer> lengthsOfExamples) {
		// The pane is built here and handed to the private constructor, so it can be passed to
		// super and still be kept as a field.
		this(new JTextPane());
		this.classNames = classNames;
		this.positionsOfExamples = positionsOfExamples;

	}

	/**
	 * Sets up the non-editable text pane, its listeners and the output stream
	 * writing into it.
	 */
	private TextViewer(JTextPane textArea) {
		super(textArea);
		this.textArea = textArea;
		this.textArea.setEditable(false);
		// The default selection color is kept so it can be restored after annotate tints the
		// selection with a class color.
		selectColor = textArea.getSelectionColor();
		this.textArea.addMouseListener(this);
		this.textArea.addKeyListener(this);
		this.textArea.setFont(this.textArea.getFont().deriveFont(Font.PLAIN));
		outputStream = new TextViewerOutputStream(textArea);
	}

	/**
	 * outputStream is transient, so after deserialization it is rebuilt here on the same pane.
	 */
	protected Object readResolve() {
		outputStream = new TextViewerOutputStream(textArea);
		return this;
	}

	// Mouse implementations
	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
		// Any mouse press or release drops the class tint that annotate left on the selection.
		if (textArea.getSelectionColor() != selectColor)
			textArea.setSelectionColor(selectColor);
		// Both press and release are checked because platforms differ in which of them is the
		// popup trigger.
		evaluatePopup(e);
	}

	public void mousePressed(MouseEvent e) {
		if (textArea.getSelectionColor() != selectColor)
			textArea.setSelectionColor(selectColor);
		evaluatePopup(e);
	}

	private void evaluatePopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			createPopupMenu().show(textArea, e.getX(), e.getY());
		}
	}
	
	/**
	 * The next popup picks up the new list, since createPopupMenu rebuilds the menu on every
	 * trigger.
	 */
	public void updateLinkedList(List<String> classNames) {
		this.classNames = classNames;
	}

	/** @return the menu to be displayed on right click. */
	private JPopupMenu createPopupMenu() {
		JPopupMenu menu = new JPopupMenu();
		JMenu annotateMenu = new JMenu("Annotate as:");
		// Each class gets its own action, carrying its list index as the class number.
		for (int i = 0; i < classNames.size(); i++) {
			annotateMenu.add(new AnnotationAction(this, classNames.get(i), i, IconSize.SMALL));
		}
		menu.add(annotateMenu);
		menu.add(SAVE_LOGFILE_ACTION_24);
		menu.add(SEARCH_ACTION_24);
		return menu;
	}

	/** @return the displayed text. */
	public String getLogMessage() {
		return textArea.getText();
	}

	/** Clears the log message. */
	public void clear() {
		// Only the stream's line counters are reset; its annotation list is left as it is.
		outputStream.clear();
		textArea.setText("");
	}

	/** @return the current cursor position in the current text. */
	public int getCursorPosition() {
		return textArea.getCaretPosition();
	}

	/** Sets the cursor to the given position. */
	public void setCursorPosition(int position) {
		textArea.setCaretPosition(position);
	}

	/**
	 * Steps the class of the selected range by one. The base is the class of the first overlapping
	 * annotation; with none, a new annotation is created.
	 */
	public void annotate(boolean up) {
		try {
			int selectionStart = textArea.getSelectionStart(); // Index into
			// scrollpane.
			int selectionEnd = textArea.getSelectionEnd(); // Index into
			// scrollpane.

			if ((selectionEnd - selectionStart) <= 0) {
				return;
			}

			// These strings have exactly selectionStart and selectionEnd chars, so start and end
			// begin as character offsets.
			String text1 = textArea.getText(0, selectionStart);
			String text2 = textArea.getText(0, selectionEnd);

			int start = text1.length();
			int end = text2.length();

			boolean startFound = false;
			boolean endFound = false;
			// Example: with positions [0,10,20] and selection 12..18, i=2 is the first offset at
			// or above 12, so start=1; since 18<=20, end=1. With selection 10..25, start=1 and no
			// end is found, so end=2.
			for (int i = 0; i < positionsOfExamples.size(); i++) {
				int pos = positionsOfExamples.get(i);
				if ((!startFound) && (start <= pos)) {
					startFound = true;
					if (pos == start)
						start = i;
					else
						start = i - 1;
				}
				if (startFound && (end <= pos)) {
					end = i - 1;
					endFound = true;
					break;
				}
			}
			// A selection beginning after the last example offset is pinned to the last example.
			if (!startFound) {
				start = positionsOfExamples.size() - 1;
				end = start;
			} else if (!endFound) {
				end = positionsOfExamples.size() - 1;
			}

			int annotationClass = 0;

			// Yields the list indexes of annotations overlapping examples start..end, or null when
			// there are none.
			Object[] matchIndexes = outputStream.indexOfAnnotation(start, end); // Returns
			// null
			// if
			// no
			// conflicting
			// entries.
			Annotation annotation = null;
			if (matchIndexes != null) {
				annotation = outputStream
						.getAnnotation(((Integer) matchIndexes[0]).intValue());
				annotationClass = annotation.getAnnotationClass();

			// Steps wrap around the class count: with 3 classes, up from 2 gives 0 and down from 0
			// gives 2.
			if (up) {
				annotationClass++;
				if (annotationClass >= classNames.size()) {
					annotationClass = 0;
				}
			} else {
				annotationClass--;
				if (annotationClass < 0) {
					annotationClass = classNames.size()-1;
				}
			}
				
				annotation.setAnnotationClass(annotationClass);

				// Overlapping annotations are shortened or split around the new range.
				outputStream.replaceAnnotation(annotation, matchIndexes);
			} else {
				if (up) {
					// A new annotation goes up to class 1 or down to the last class, so class 0 is
					// never its first class.
					annotationClass = 1;
				} else {
					annotationClass = (classNames.size()-1);
				}
				annotation = new Annotation(selectionStart, selectionEnd
						- selectionStart, annotationClass, start, end);
				// Inserting before the first annotation that begins after start keeps the list
				// ordered by begin example.
				int newIndex = outputStream
						.indexOfInsertPoint(start);
				if (newIndex < 0)
					newIndex = 0;
				outputStream.addAnnotation(annotation, newIndex);
			}

			// Replace mark with a new mark.
			String selection = textArea.getSelectedText();
			// replaceSelection does nothing on a non-editable pane, so editing is enabled just for
			// this removal.
			textArea.setEditable(true);
			textArea.replaceSelection(null);
			textArea.setEditable(false);

			// Makes finish insert the rewritten text at the old selection start instead of
			// appending it at the end.
			outputStream.setOffsetPosition(selectionStart);
			// With printText false this only changes the background attribute, and only when the
			// class differs from the stream's last one.
			outputStream.setColor(annotationClass, false, classNames.size());

			// Both sides use the same charset; write decodes each byte back into one char, and a
			// tab comes back as four spaces.
			outputStream.write(selection.getBytes(cs));

			// finish inserts the buffered text with the class background, then restores the caret
			// and selection.
			outputStream.finish();

			// The original range is selected again and tinted with the class color to show the
			// current class.
			textArea.setSelectionStart(selectionStart);
			textArea.setSelectionEnd(selectionEnd);
			textArea.setSelectionColor(TextViewerOutputStream
					.getHighlightingColor(annotationClass, classNames.size()));

		} catch (Exception ex) {
			// On any failure the annotation is left half done, and the stack trace is printed.
			ex.printStackTrace();
		}

	}

	/**
	 * Assigns the given class directly; every overlapping annotation is replaced by the new one
	 * rather than cycled.
	 */
	public void annotate(int annotationClass) {
		try {
			int selectionStart = textArea.getSelectionStart(); // Index into
			// scrollpane.
			int selectionEnd = textArea.getSelectionEnd(); // Index into
			// scrollpane.

			if ((selectionEnd - selectionStart) <= 0) {
				return;
			}

			String text1 = textArea.getText(0, selectionStart);
			String text2 = textArea.getText(0, selectionEnd);
			int start = text1.length();
			int end = text2.length();
			boolean startFound = false;
			boolean endFound = false;
			for (int i = 0; i < positionsOfExamples.size(); i++) {
				int pos = positionsOfExamples.get(i);
				if ((!startFound) && (start <= pos)) {
					startFound = true;
					if (pos == start)
						start = i;
					else
						start = i - 1;
				}
				if (startFound && (end <= pos)) {
					end = i - 1;
					endFound = true;
					break;
				}
			}
			if (!startFound) {
				start = positionsOfExamples.size() - 1;
				end = start;
			} else if (!endFound) {
				end = positionsOfExamples.size() - 1;
			}

			Object[] matchIndexes = outputStream.indexOfAnnotation(start, end); // Returns
			// null
			// if
			// no
			// conflicting
			// entries.
			Annotation annotation = null;
			annotation = new Annotation(selectionStart, selectionEnd
					- selectionStart, annotationClass, start, end);

			if (matchIndexes != null) {
				outputStream.replaceAnnotation(annotation, matchIndexes);
			} else {
				int newIndex = outputStream.indexOfInsertPoint(start);
				if (newIndex < 0)
					newIndex = 0;

				outputStream.addAnnotation(annotation, newIndex);
			}

			// Replace mark with a new mark.
			String selection = textArea.getSelectedText();
			textArea.setEditable(true);
			textArea.replaceSelection(null);
			textArea.setEditable(false);

			outputStream.setOffsetPosition(selectionStart);
			outputStream.setColor(annotationClass, false, classNames.size());

			outputStream.write(selection.getBytes(cs));

			outputStream.finish();

			textArea.setSelectionStart(selectionStart);
			textArea.setSelectionEnd(selectionEnd);
			textArea.setSelectionColor(TextViewerOutputStream
					.getHighlightingColor(annotationClass, classNames.size()));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Shows a file chooser dialog and saves the log file. */
	public void saveLog() {
		File file = new File("." + File.separator);
		String logFile = null;
		try {
			// If the root operator has no logfile parameter, the error is ignored and the chooser
			// starts in the process file's folder.
			logFile = SolreVexGUI.getMainFrame().getProcess()
					.getRootOperator().getParameterAsString("logfile");
		} catch (UndefinedParameterError e) {
		}
		if (logFile != null) {
			file = SolreVexGUI.getMainFrame().getProcess()
					.resolveFileName(logFile);
		} else {
			file = SolreVexGUI.getMainFrame().getProcess().getProcessFile();
			// There may be no process file, in which case the chooser gets null as its start.
			if (file != null) {
				file = file.getParentFile();
			}
		}
		file = SwingTools.chooseFile(this, file, false, "log", "log file");
		if (file != null) {
			try {
				// The whole pane text is written, followed by one line separator from println.
				PrintWriter out = new PrintWriter(new FileWriter(file));
				out.println(textArea.getText());
				out.close();
			} catch (IOException ex) {
				SwingTools.showSimpleErrorMessage("Cannot write log file.", ex);
			}
		}
	}

	/** Shows a search dialog. */
	public void performSearch() {
		new SearchDialog(this, new SearchableJTextComponent(textArea))
				.setVisible(true);
	}

	// KEYBOARD
	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	/**
	 * Control steps the class up and Alt steps it down; any other defined key restores the default
	 * selection color.
	 */
	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
			annotate(true);
		} else if (e.getKeyCode() == KeyEvent.VK_ALT) {
			annotate(false);
		} else if (e.getKeyCode() == KeyEvent.VK_UNDEFINED) {
			// Selects the next word.
			try {
				selectNextWord();
			} catch (Exception exc) {
			}
		} else {
			textArea.setSelectionColor(selectColor);
		}

	}

	/**
	 * Selects the next word starting from the end of the current selection.
	 * */
	private void selectNextWord() throws Exception {
		// Grows a window from the selection end one char at a time until it ends with a space. For
		// "ab cd" from 0, it stops at "ab " and selects 0..3, which includes the space.
		int selectionStart2 = textArea.getSelectionEnd();
		String word = null;
		int len = 1;
		while (word == null) {
			word = textArea.getText(selectionStart2, len++);
			if (word.endsWith(" ")) {
				textArea.setSelectionStart(selectionStart2);
				textArea.setSelectionEnd(selectionStart2 + len - 1);
				textArea.setSelectionColor(selectColor);
			} else {
				word = null;
			}
		}
	}
}
