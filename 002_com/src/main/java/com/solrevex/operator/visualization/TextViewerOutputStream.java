package com.solrevex.operator.visualization;

import com.solrevex.gui.plotter.ColorProvider;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.Tools;

import java.awt.Color;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Writes text into a text pane and keeps the Annotations on top of the text.
 * It also performs the conversion from bytes to chars.
 */
public class TextViewerOutputStream extends OutputStream {

	/**
	 * Shared by all streams and replaced whenever a stream is constructed. getHighlightingColor
	 * needs one to have been constructed first.
	 */
	static ColorProvider cProv;

	private JTextPane textArea;
	private ArrayList<Annotation> aList = new ArrayList<Annotation>();
	private int currentLineLength = 0;
	private int currentTextLength = 0;

	private Charset cs = Charset.forName("windows-1256");


	/**
	 * With -1 text is appended; otherwise it is inserted at this document offset.
	 */
	int offsetPosition = -1; // -1 means write to end of text.

	private int color = -1;
	/** Used to recognize line ending. */
	private char lastChar = Character.MAX_VALUE;

	private SimpleAttributeSet attributeSet;

	/** Keeps track of the length of the lines. */
	private LinkedList<Integer> lineLengths = new LinkedList<Integer>();

	private StringBuffer lastStyledText = new StringBuffer();

	/**
	 * This creates a new <code>TextViewerOutputStream</code> which will write
	 * everything into the given text pane.
	 */
	public TextViewerOutputStream(JTextPane textArea) {
		attributeSet = new SimpleAttributeSet();
		this.textArea = textArea;
		cProv = new ColorProvider();
	}

	public ArrayList<Annotation> getAnnotations() {
		return aList;
	}

	public void addAnnotation(Annotation a) {
		if (!aList.contains(a)) {
			aList.add(a);
		}
	}

	/**
	 * Inserts at a given index to keep begin order, without the duplicate check of the
	 * single-argument form.
	 */
	public void addAnnotation(Annotation a, int i) {
		aList.add(i, a);
	}

	/**
	 * Finds the Annotations which overlap the given range of examples.
	 * 
	 * @return The indexes of the overlapping annotations, or <code>null</code>
	 *         if there are none.
	 */
	public Object[] indexOfAnnotation(int startExample, int endExample) {
		// Ranges are inclusive. Existing 2..4 matches query 3..6 because its end lies inside.
		// Indexes are returned as Integers in list order.
		Iterator<Annotation> it = aList.iterator();
		int annotationIndex = 0;
		ArrayList<Integer> matches = new ArrayList<Integer>();
		while (it.hasNext()) {
			Annotation check = it.next();
			if ((check.getEndExampleNumber() >= startExample)
					&& (check.getEndExampleNumber() <= endExample)) {
				if (!matches.contains(annotationIndex)) {
					matches.add(annotationIndex);
				}
			} else if ((check.getBeginExampleNumber() >= startExample)
					&& (check.getBeginExampleNumber() <= endExample)) {
				if (!matches.contains(annotationIndex)) {
					matches.add(annotationIndex);
				}
			} else if ((check.getBeginExampleNumber() <= startExample)
					&& (check.getEndExampleNumber() >= endExample)) {
				if (!matches.contains(annotationIndex)) {
					matches.add(annotationIndex);
				}
			} else if ((check.getBeginExampleNumber() >= startExample)
					&& (check.getEndExampleNumber() <= endExample)) {
				if (!matches.contains(annotationIndex)) {
					matches.add(annotationIndex);
				}
			}
			annotationIndex++;
		}
		for (int i = 0; i < matches.size(); i++) {
		}
		if (matches.size() == 0)
			return null;
		else {
			return matches.toArray();
		}
	}

	/**
	 * Finds the index of the first Annotation whose BeginExampleNumber is
	 * greater than startExample.
	 * 
	 * @param startExample
	 * @return The index of the Annotation before which the annotation should be
	 *         inserted.
	 */
	public int indexOfInsertPoint(int startExample) {
		// Annotations with an equal begin stay before the new one. For begins [1,3,3,7] and 3 the
		// result is 3. The result is never negative.
		Iterator<Annotation> it = aList.iterator();
		int index = 0;
		while (it.hasNext()) {
			Annotation check = it.next();
			if (startExample < check.getBeginExampleNumber()) {
				return index;
			}
			index++;
		}
		return index;
	}

	/**
	 * Retrieves the Annotation with the given index.
	 * 
	 * @return The Annotation or <code>null</code> if not found.
	 */
	public Annotation getAnnotation(int index) throws Exception {
		// An out-of-range index yields null instead of an exception.
		try {
			return aList.get(index);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Replaces the Annotations at the positions given by 'matchIndexes' with
	 * the new Annotation a, splitting or shortening the existing Annotations
	 * where they only partly overlap.
	 */
	public void replaceAnnotation(Annotation a, Object[] matchIndexes) {
		// Indexes refer to aList while edits go to a copy. The existing Annotation objects are
		// changed in place, so other holders see the new bounds.
		ArrayList<Annotation> tempAList = copyAnnotationsList(aList);
		int aStart = a.getBeginExampleNumber();
		int aEnd = a.getEndExampleNumber();
		for (int i = 0; i < matchIndexes.length; i++) {
			int listIndex = ((Integer) matchIndexes[i]).intValue();
			Annotation existing = aList.get(listIndex);
			int bStart = existing.getBeginExampleNumber();
			int bEnd = existing.getEndExampleNumber();
			if (aStart <= bStart) {

				if (aEnd >= bEnd) {
					// Case DDDDDRRR
					if (i == matchIndexes.length - 1)
						tempAList.set(listIndex - i, a);
					else
						tempAList.remove(listIndex);
				} else {
					// Case RRRDDDDD
					existing.setBeginExampleNumber(bStart + (aEnd - bStart) + 1);
					tempAList.set(listIndex, existing);
					tempAList.add(listIndex, a);
				}
			} else {
				// The clone keeps the original end so it can become the tail after the split.
				Annotation tempB = existing.clone();
				// The end becomes aStart - 1. Existing 2..8 under new 4..5 is left as 2..3, and
				// the clone becomes 6..8.
				existing.setEndExampleNumber(bEnd - (bEnd - aStart) - 1);
				tempAList.set(listIndex, existing);
				if (aEnd < bEnd) {
					tempAList.add(listIndex + 1, a);
					tempB
							.setBeginExampleNumber(bStart + (aEnd - bStart)
									+ 1);
					tempAList.add(listIndex + 2, tempB);
				} else {
					tempAList.add(listIndex + 1, a);
				}
			}
		}

		// aList becomes a new list, so a list obtained earlier from getAnnotations no longer
		// changes.
		aList = copyAnnotationsList(tempAList);
	}

	private ArrayList<Annotation> copyAnnotationsList(
			ArrayList<Annotation> source) {
		ArrayList<Annotation> copy = new ArrayList<Annotation>();
		for (int i = 0; i < source.size(); i++) {
			copy.add(source.get(i));
		}
		return copy;
	}

	public SimpleAttributeSet getAttributeSet() {
		return attributeSet;
	}

	public void addTextToBuffer(String text) {
		lastStyledText.append(text);
	}

	public void finish() {
			addTextToViewer();
	}

	private void addTextToViewer() {
		// Inserting text moves the caret and selection, so both are saved here and restored
		// afterwards.
		int s = textArea.getSelectionStart();
		int e = textArea.getSelectionEnd();
		int oldPosition = textArea.getCaretPosition();
		Document doc = textArea.getStyledDocument();
		try {
			if (offsetPosition == -1) {
				doc.insertString(doc.getLength(), lastStyledText.toString(),
						attributeSet);
			} else {

				doc.insertString(offsetPosition, lastStyledText.toString(),
						attributeSet);
				offsetPosition += lastStyledText.length();
			}
		} catch (BadLocationException ex) {
			SwingTools.showSimpleErrorMessage("Error during logging: ", ex);
		}

			int maxRows = lineLengths.size();
			if (maxRows >= 0) {
				int removeLength = 0;
				while (lineLengths.size() > maxRows) {
					removeLength += lineLengths.removeFirst()
							.intValue();
				}
				try {
					doc.remove(0, removeLength);
				} catch (BadLocationException ex) {
					SwingTools.showSimpleErrorMessage("Error during logging: ",
							ex);
				}
			}
		
		textArea.setCaretPosition(oldPosition);
		// The buffer is emptied after each flush so the same text is never inserted twice.
		lastStyledText = new StringBuffer();
		textArea.setSelectionStart(s);
		textArea.setSelectionEnd(e);
	}

	public void setColor(int annotationClass, boolean printText,
			int classCount) {
		try {
			int newColor = annotationClass;
			// Pending text is flushed before the colour changes only when printText is set;
			// otherwise it takes the new background.
			if (newColor != color) {
				if (printText) {
					addTextToViewer();
				}
				color = newColor;
				StyleConstants.setBackground(attributeSet, getHighlightingColor(color,
						classCount));
			}
		} catch (Exception ex) {

		}
	}

	public void write(int b) {
		if (offsetPosition == -1) {
			// Counted only when appending, because inserted text re-colours existing text.
			currentTextLength++;
		}
		char ch = (char) b;
		switch (b) {
		case '\t':
			String spaceString = "    ";
			addTextToBuffer(spaceString);
			currentLineLength += spaceString.length();
			break;
		case '\n':
		case '\r':
			// A separator is added only after a real character, so "\r\n" and runs of blank lines
			// give one separator. Every break flushes.
			if (lastChar != Character.MAX_VALUE) {
				addTextToBuffer(Tools.getLineSeparator());
					lineLengths.add(currentLineLength
							+ Tools.getLineSeparator().length());
			}
			addTextToViewer();
			lastChar = Character.MAX_VALUE;
			currentLineLength = 0;
			break;
		default:
					// Decode the single byte with the charset.
					lastStyledText.append(
						cs.decode(ByteBuffer.wrap(new byte[] { (byte) b })));
			currentLineLength++;
			lastChar = ch;
			break;
		}
	}

	/**
	 * Annotations and buffered, unflushed text are kept. Only the line and length counters are
	 * reset.
	 */
	public void clear() {
		lastChar = Character.MAX_VALUE;

		currentLineLength = 0;
		currentTextLength = 0;

		lineLengths.clear();
	}
	
	public static Color getHighlightingColor(int annotationClass, int classCount) {
		Color color = null;
		if (annotationClass == 0)
			color = Color.WHITE;
		else {
			// The colour follows class/count, for example class 2 of 4 gives 0.5. Class 0 is
			// always white.
			color = cProv.getPointColor((double) annotationClass / (double) classCount);
		}
		return color;
	}

	/**
	 * Returns the offsetPosition (used to place annotations correct).
	 * @return The offsetPosition
	 */
	public int getOffsetPosition() {
		return offsetPosition;
	}

	/**
	 * Sets the offsetPosition (used to place annotations correctly).
	 * @param offsetPosition The offsetPosition to set
	 */
	public void setOffsetPosition(int offsetPosition) {
		this.offsetPosition = offsetPosition;
	}
}
