/*
 * Builds HTML tables for a segment tree held as one example per segment, where Seg_ID is a path
 * string: "R" is the root and each child appends "1" or "0" to its parent's ID. getHTML resets the
 * shared row holder and calls getTree. getTree scans every segment to decide which observation
 * groups get columns, then recurses from "R" to build two copies of the table: a display copy with
 * icons and condition hints, which it returns, and an export copy with a marker column, which it
 * stores in htmlContentForExcel. The recursion shares several caches across calls: ID to subset
 * index, ID to condition text, and image URLs. saveAndOpenInExcel writes the stored export copy,
 * so getHTML must run first, and then hands the file to openExcelFile, which launches the program
 * Windows associates with .xls.
 */
package com.solrevex.operator.LifeStyle_Marketing;

import com.solrevex.ProcessLocation;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.tools.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class LifeStyleModel extends TreeModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the display parts of one tree row; a single instance in curSegment is refilled for
	 * every row.
	 */
	protected class Segment {
		public String text;
		public String hint;
		public String image;
		public boolean isPositive; // false -> Not Good
	}

	/**
	 * Mutable string holder that lets the recursive getTree hand back the export rows alongside
	 * its returned display rows.
	 */
	public class StringOut {
		private String _content;

		public String setContent(String content) {
			_content = content;
			return _content;
		}

		public String getContent() {
			return _content;
		}

		@Override
		public String toString() {
			return _content;
		}
	}

	/**
	 * Written into the display table's link as its action_id value.
	 */
	public static String ACTION_SAVE_AND_OPEN_IN_EXCEL = "save_and_open_in_excel";
	/**
	 * Segment examples given to the constructor; getHTML renders from this set.
	 */
	private ExampleSet SegmentsAndBestParams = null;
	/**
	 * Image file name to URL, filled by GetImage the first time each image is used and exposed
	 * through getURLs.
	 */
	private HashMap<String, String> urlsMap = new HashMap<String, String>();

	/**
	 * The four group flags are set by getTree(ExampleSet) before any row is built; both the header
	 * and every row decide on their columns from them.
	 */
	private boolean bEducation = false;
	private boolean bTarget = false;
	private boolean bAtypical = false;
	private boolean bControl = false;

	/**
	 * Seg_ID text to subset index, built once on the first GetExample call and reused for every
	 * later lookup.
	 */
	private HashMap<String, Integer> hashMap = null;
	/**
	 * Seg_ID to that segment's own condition text; getTree stores a segment's entry before
	 * recursing, so descendants can find every ancestor's entry.
	 */
	private HashMap<String, String> hmSegmentContition = null;
	
	/**
	 * Export copy from the last getHTML call; stays null until then.
	 */
	private String htmlContentForExcel;

	private Segment curSegment = null;

	public HashMap<String, String> getURLs() {
		return urlsMap;
	}

	public LifeStyleModel(ExampleSet exampleSet, Tree root) {
		super(exampleSet, root);
		SegmentsAndBestParams = exampleSet;
	}

	/**
	 * Produces a URL of the form file:\\ followed by the image name; only the first URL for each
	 * name is recorded in urlsMap.
	 */
	private String GetImage(String imageFile) {
		String sURL = "file:\\\\" + imageFile;
		if (!urlsMap.containsKey(imageFile))
			urlsMap.put(imageFile, sURL);
		return sURL;
	}

	/**
	 * Reads a nominal value by turning the stored numeric index back into its text through the
	 * attribute's mapping.
	 */
	private String GetStrValue(Example example, Attribute attr) {
		return attr.getMapping().mapIndex((int) example.getValue(attr));
	}

	/**
	 * Looks up the segment whose Seg_ID equals Id and returns its first example, or null if no
	 * such ID exists.
	 */
	private Example GetExample(String Id, ExampleSet exampleSet) {
		// The split is rebuilt on every call, but subset indices are only mapped on the first
		// call; later lookups rely on the split order staying the same.
		SplittedExampleSet splitted = SplittedExampleSet.splitByAttribute(exampleSet, exampleSet.getAttributes().get("Seg_ID"));
		Attribute attr = exampleSet.getAttributes().get("Seg_ID");

		// Each subset is keyed by the Seg_ID of its first example.
		if (hashMap == null) {
			hashMap = new HashMap<String, Integer>();
			for (int i = 0; i < splitted.getNumberOfSubsets(); i++) {
				splitted.selectSingleSubset(i);
				hashMap.put(GetStrValue(splitted.getExample(0), attr), i);
			}
		}

		Integer i = hashMap.get(Id);
		if (i != null) {
			splitted.selectSingleSubset(i);
			if (splitted.size() > 0)
				return splitted.getExample(0);
			else
				return null;
		} else
			return null;
	}

	/**
	 * Repeats sImage length times; zero or a negative length gives an empty string, so the root
	 * row gets no indent.
	 */
	private String getSpace(int length, String sImage) {
		String sHTML = "";
		for (int i = 0; i < length; i++) {
			sHTML = sHTML + sImage;
		}
		return sHTML;
	}

	/**
	 * Uses exactly fraction decimals in the default locale; for example, 3.14159 with 2 gives
	 * "3.14" under an English locale.
	 */
	public String formatDouble(double d, int fraction) {
		NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
		format.setMaximumFractionDigits(fraction);
		format.setMinimumFractionDigits(fraction);
		return format.format(d);
	}

	/**
	 * Treats a missing value as 0, as getTree does for a segment's own values.
	 */
	private double zeroIfNaN(double d) {
		return Double.isNaN(d) ? 0.0 : d;
	}

	/**
	 * Picks the row icon and sets outSegment.isPositive. The root is judged on its own Seg_Profit.
	 * Other segments get a direction from their branch and a good or bad verdict, either from
	 * their profit or, when a control group exists, from their education-versus-control trend.
	 */
	private Segment GetImageTree(Segment outSegment, Example parentExample, Example currentExample, boolean bOnControlGroup, Double dEducCnt, Double dEduc, Double dControlCnt,
			Double dControl) {
		String sImageName = null;
		// A root whose Seg_Profit is NaN fails the greater-than-zero test and gets the bad icon.
		if (parentExample == null) {
			// Root
			Double profit = currentExample.getValue(currentExample.getAttributes().get("Seg_Profit"));
			if (profit > 0) {
				outSegment.isPositive = true;
				sImageName = "<img src=\"" + GetImage("cImRootGood.png") + "\">";
			} else {
				outSegment.isPositive = false;
				sImageName = "<img src=\"" + GetImage("cImRootNoGood.png") + "\">";
			}
		} else {
			String Id = GetStrValue(currentExample, currentExample.getAttributes().get("Seg_ID"));
			
			// A segment ID ending in "1" (or the "R" root) counts as an up branch; one ending in
			// "0" counts as down.
			boolean vPositive = Id.substring(Id.length() - 1, Id.length()).matches("[R1]");

			double vSide = parentExample.getValue(parentExample.getAttributes().get("BP_Side"));

			// The parent's BP_Function and BP_Side decide whether this child is drawn with the
			// linear icon.
			boolean vIsFormula = false;
			vIsFormula = LifeStyle_Targeting.IsLinearFormula(GetStrValue(parentExample, parentExample.getAttributes().get("BP_Function")));
			vIsFormula = vIsFormula && ((vPositive && vSide == 3) || (!vPositive && vSide == 2)); // linear formula only on the branch matching BP_Side

			// Used only when there is no control group.
			Double profit = currentExample.getValue(currentExample.getAttributes().get("Seg_Profit"));

			if (bOnControlGroup) { // profit against profit of control group
				// tr1 is the relative gap between the education average and the control average.
				// For example, averages of 10 and 5 give (10-5)/max(10,5) = 0.5. With no education
				// rows, or both averages 0, tr1 becomes NaN, and every later comparison with it is
				// false.
				Double tr1 = dEduc / dEducCnt;
				Double tr4 = (dControlCnt == 0.0) ? 0.0 : dControl / dControlCnt;
				Double tr3 = tr1 - tr4;
				Double tr2 = Math.max(Math.abs(tr1), Math.abs(tr4));
				tr1 = tr3 / tr2; // trend Education & Control relatively to Max

				// The same relative trend is computed for the parent from its own flag 0, 2 and 3
				// columns, with missing values counted as 0.
				Double tr_parent = (zeroIfNaN(parentExample.getValue(currentExample.getAttributes().get("Seg_ObservFlag0Profit"))) + zeroIfNaN(parentExample.getValue(currentExample.getAttributes().get(
						"Seg_ObservFlag2Profit"))))
						/ (zeroIfNaN(parentExample.getValue(currentExample.getAttributes().get("Seg_ObservFlag0Cnt"))) + zeroIfNaN(parentExample.getValue(currentExample.getAttributes().get("Seg_ObservFlag2Cnt"))));

				// Here the direction no longer comes from the branch digit; the icon points up
				// only when this segment's trend beats its parent's trend.
				Double dControlCntParent = zeroIfNaN(parentExample.getValue(currentExample.getAttributes().get("Seg_ObservFlag3Cnt")));
				Double dControlProfitParent = zeroIfNaN(parentExample.getValue(currentExample.getAttributes().get("Seg_ObservFlag3Profit")));
				tr4 = (dControlCntParent == 0) ? 0.0 : dControlProfitParent / dControlCntParent;
				tr3 = tr_parent - tr4;
				tr2 = Math.max(Math.abs(tr_parent), Math.abs(tr4));
				tr_parent = tr3 / tr2; // trend Education & Control relatively
										// to Max

				vPositive = tr1 > tr_parent; // Up when trend exceeds the parent trend

				// In control mode the verdict is tr1 > 0: the education average beats the control
				// average.
				if (vIsFormula) {
					if (tr1 > 0) {
						outSegment.isPositive = true;
						sImageName = "<img src=\"" + GetImage("cImLinearGood.png") + "\">";
					} else {
						outSegment.isPositive = false;
						sImageName = "<img src=\"" + GetImage("cImLinearNoGood.png") + "\">";
					}
				} else {
					if (vPositive) {
						if (tr1 > 0) {
							outSegment.isPositive = true;
							sImageName = "<img src=\"" + GetImage("cImGoodUp.png") + "\">";
						} else {
							outSegment.isPositive = false;
							sImageName = "<img src=\"" + GetImage("cImNotGoodUp.png") + "\">";
						}
					} else {
						if (tr1 > 0) {
							outSegment.isPositive = true;
							sImageName = "<img src=\"" + GetImage("cImGoodDown.png") + "\">";
						} else {
							outSegment.isPositive = false;
							sImageName = "<img src=\"" + GetImage("cImNotGoodDown.png") + "\">";
						}

					}
				}
			} else { // profit against profit of education + test groups for
						// each Sgment
				if (vIsFormula) {
					if (profit > 0) {
						outSegment.isPositive = true;
						sImageName = "<img src=\"" + GetImage("cImLinearGood.png") + "\">";
					} else {
						outSegment.isPositive = false;
						sImageName = "<img src=\"" + GetImage("cImLinearNoGood.png") + "\">";
					}
				} else {
					// Without a control group, direction comes from the branch digit and the
					// verdict from this segment's Seg_Profit.
					if (vPositive) {
						if (profit > 0) {
							outSegment.isPositive = true;
							sImageName = "<img src=\"" + GetImage("cImGoodUp.png") + "\">";
						} else {
							outSegment.isPositive = false;
							sImageName = "<img src=\"" + GetImage("cImNotGoodUp.png") + "\">";
						}
					} else {
						if (profit > 0) {
							outSegment.isPositive = true;
							sImageName = "<img src=\"" + GetImage("cImGoodDown.png") + "\">";
						} else {
							outSegment.isPositive = false;
							sImageName = "<img src=\"" + GetImage("cImNotGoodDown.png") + "\">";
						}
					}

				}
			}
		}
		outSegment.image = sImageName;
		return outSegment;
	}

	public String GetTreeLineName(Example example, Example parent) {
		return LifeStyleTreeBuilder.GetTreeLineName(example, parent, false);
	}

	/**
	 * Sets outSegment.text to the segment's own condition and outSegment.hint to the joined
	 * conditions from the root down. This needs hmSegmentContition entries for every ancestor,
	 * which getTree has stored before it gets here.
	 */
	private Segment GetTreeLineFullSegmentCondition(Segment outSegment, ExampleSet exampleSet, Example example) {
		Attribute attr = example.getAttributes().get("Seg_ID");
		String sId = attr.getMapping().mapIndex((int)example.getValue(attr));

		String sRootCond = hmSegmentContition.get("R");
		// A root whose stored condition is the plain "R" gets no hint.
		if (sId.equals("R") && sRootCond.equals("R")) {
			outSegment.text = sRootCond;
			outSegment.hint = "";
			return outSegment;
		} else {
			String sCond = hmSegmentContition.get(sId);

			StringBuilder res = new StringBuilder(255);

			// A direct child of a plain "R" root has only one condition, so the hint is that
			// condition alone.
			if (sId.length() == 2 && sRootCond.equals("R")) {
				res.append(hmSegmentContition.get(sId));
			} else {

				// An ID of length n has at most n ancestors counting itself, so the array cannot
				// overflow.
				String sbFullSegmentCondition[] = new String[sId.length()];

				int i = 0;
				// Walks upward by dropping the last ID character. For example, "R10" collects
				// conditions for R10 and then R1, and stops at a plain "R" root. Otherwise it also
				// takes the root's condition and stops when the shortened ID no longer finds a
				// segment.
				while (!(sId.equals("R") && sRootCond.equals("R"))) {
					Example segment = GetExample(sId, exampleSet);
					if (segment != null) {
						sbFullSegmentCondition[i++] = hmSegmentContition.get(sId);
						sId = sId.substring(0, sId.length() - 1);
					}
					if (segment == null)
						break;
				}
				// Joins from the outermost condition to this segment's, with " AND" and a line
				// break between them.
				for (int j = i - 1; j >= 0; j--) {
					res.append(Tools.escapeHTML(sbFullSegmentCondition[j]));
					if (j > 0)
						res.append(" AND\n");
				}
			}
			outSegment.text = sCond;
			outSegment.hint = res.toString();

			return outSegment;
		}
	}

	/**
	 * Sets the four group flags, writes the header rows for both copies, and appends the recursive
	 * rows. It stores the export copy and returns the display copy.
	 */
	private String getTree(ExampleSet exampleSet) {

		// Each flag loop stops at the first segment that qualifies, so a flag ends up true when
		// any segment has that group.
		for (Example example : exampleSet) {
			bTarget = !Double.isNaN(example.getValue(example.getAttributes().get("Seg_ObservFlag1Cnt"))) && !Double.isNaN(example.getValue(example.getAttributes().get("Seg_ObservFlag2Cnt")))
					&& ((example.getValue(example.getAttributes().get("Seg_ObservFlag1Cnt")) > 0) || (example.getValue(example.getAttributes().get("Seg_ObservFlag2Cnt")) > 0));
			if (bTarget)
				break;
		}

		for (Example example : exampleSet) {
			bEducation = !Double.isNaN(example.getValue(example.getAttributes().get("Seg_ObservFlag0Cnt"))) && !Double.isNaN(example.getValue(example.getAttributes().get("Seg_ObservFlag2Cnt")))
					&& ((example.getValue(example.getAttributes().get("Seg_ObservFlag0Cnt")) > 0) || (example.getValue(example.getAttributes().get("Seg_ObservFlag2Cnt")) > 0));
			if (bEducation)
				break;
		}

		for (Example example : exampleSet) {
			bAtypical = !Double.isNaN(example.getValue(example.getAttributes().get("Seg_ObservFlag_1Cnt"))) && !Double.isNaN(example.getValue(example.getAttributes().get("Seg_ObservFlag_2Cnt")))
					&& ((example.getValue(example.getAttributes().get("Seg_ObservFlag_1Cnt")) > 0) || (example.getValue(example.getAttributes().get("Seg_ObservFlag_2Cnt")) > 0));
			if (bAtypical)
				break;
		}

		for (Example example : exampleSet) {
			bControl = !Double.isNaN(example.getValue(example.getAttributes().get("Seg_ObservFlag3Cnt"))) && (example.getValue(example.getAttributes().get("Seg_ObservFlag3Cnt")) > 0);
			if (bControl)
				break;
		}

		// One segment column plus three per group; for example, target and education present gives
		// 1 + 3 + 3 = 7.
		int icols = 1 + (bTarget ? 3 : 0) + (bEducation ? 3 : 0) + (bAtypical ? 3 : 0) + (bControl ? 3 : 0);

		StringOut sTreeExcel = new StringOut();

		// Must run after the flags are set, because each row writes only the columns the flags
		// allow.
		String sTree = getTree(exampleSet, "R", null, sTreeExcel);

		StringBuilder sbRes = new StringBuilder();
		StringBuilder sbResExcel = new StringBuilder();

		String str = "";

		sbRes.append("<html><body><table bordercolor=\"#102040\" cols=\"" + String.valueOf(icols) + "\" cellpadding=\"1\" border=\"1px\"><tr>");
		sbResExcel.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"/></head><body><table bordercolor=\"#102040\" cols=\""
				+ String.valueOf(icols) + "\" cellpadding=\"1\" border=\"1px\"><tr>");

		// The display title cell carries the link whose action_id names the save-and-open action.
		sbRes.append("<td rowspan=\"0\" align=\"left\"><font size=\"5\"><b>"
				+ "Decision tree" + "</b></font><br><a style=\"color:black;\" href=# action_id=\"" + ACTION_SAVE_AND_OPEN_IN_EXCEL + "\">Save and open in Excel</a></td>");
		// The export title spans two columns because export rows have a marker cell before the
		// segment text.
		sbResExcel.append("<td colspan=\"2\" rowspan=\"0\" align=\"left\"><font size=\"5\"><b>" + "Decision tree" + "</b></font></td>");

		// Shoulders of the table
		str = (bTarget ? "<td align=\"center\" border=\"1px\" colspan=\"3\">" + "Target observations" + "</td>" : "") + (bEducation ? "<td align=\"center\" border=\"1px\" colspan=\"3\">"
				+ "Learning observations" + "</td>" : "")
				+ (bControl ? "<td align=\"center\" border=\"1px\" colspan=\"3\">" + "Control observations" + "</td>" + (bEducation ? "<td align=\"center\" border=\"1px\" colspan=\"0\">"
						+ "Change" + "</td>" : "") : "")
				+ (bAtypical ? "<td align=\"center\" border=\"1px\" colspan=\"3\">" + "Atypical observations" + "</td>" : "");

		// The group-name row is the same in both copies, including the Change column shown when
		// both control and education data exist.
		sbRes.append(str);
		sbResExcel.append(str);

		str = "<tr>" + "<td align=\"center\" border=\"1px\" width=\"60\">" + "Segment" + "</td>" + (bTarget ? "<td align=\"center\" border=\"1px\" width=\"60\">" + "Count" + "</td>"
				+ "<td align=\"center\" border=\"1px\" width=\"60\">" + "Avg.Value" + "</td>" + "<td align=\"center\" border=\"1px\" width=\"70\">" + "Volume" + "</td>" : "")
				+ (bEducation ? "<td align=\"center\" border=\"1px\" width=\"60\">" + "Count" + "</td>" + "<td align=\"center\" border=\"1px\" width=\"60\">" + "Avg.Value" + "</td>"
						+ "<td align=\"center\" border=\"1px\" width=\"70\">" + "Volume" + "</td>" : "")
				+ (bControl ? "<td align=\"center\" border=\"1px\" width=\"60\">" + "Count" + "</td>" + "<td align=\"center\" border=\"1px\" width=\"60\">" + "Avg.Value" + "</td>"
						+ "<td align=\"center\" border=\"1px\" width=\"70\">" + "Volume" + "</td>" + (bEducation ? "<td align=\"center\" border=\"1px\" width=\"60\">" + "Avg.Value" + "</td>" : "")
						: "")
				+ (bAtypical ? "<td align=\"center\" border=\"1px\" width=\"60\">" + "Count" + "</td>" + "<td align=\"center\" border=\"1px\" width=\"60\">" + "Avg.Value" + "</td>"
						+ "<td align=\"center\" border=\"1px\" width=\"70\">" + "Volume" + "</td>" : "") + "</tr>";

		sbRes.append(str);

		// The export header differs from the display header only in its two-column Segment cell
		// and its widths.
		str = "<tr>" + "<td colspan=\"2\" align=\"center\" border=\"1px\" width=\"2\">" + "Segment" + "</td>" + (bTarget ? "<td align=\"center\" border=\"1px\" width=\"60\">" + "Count" + "</td>"
				+ "<td align=\"center\" border=\"1px\" width=\"100\">" + "Avg.Value" + "</td>" + "<td align=\"center\" border=\"1px\" width=\"100\">" + "Volume" + "</td>" : "")
				+ (bEducation ? "<td align=\"center\" border=\"1px\" width=\"60\">" + "Count" + "</td>" + "<td align=\"center\" border=\"1px\" width=\"100\">" + "Avg.Value" + "</td>"
						+ "<td align=\"center\" border=\"1px\" width=\"100\">" + "Volume" + "</td>" : "")
				+ (bControl ? "<td align=\"center\" border=\"1px\" width=\"60\">" + "Count" + "</td>" + "<td align=\"center\" border=\"1px\" width=\"100\">" + "Avg.Value" + "</td>"
						+ "<td align=\"center\" border=\"1px\" width=\"100\">" + "Volume" + "</td>" + (bEducation ? "<td align=\"center\" border=\"1px\" width=\"70\">" + "Avg.Value" + "</td>" : "")
						: "")
				+ (bAtypical ? "<td align=\"center\" border=\"1px\" width=\"60\">" + "Count" + "</td>" + "<td align=\"center\" border=\"1px\" width=\"100\">" + "Avg.Value" + "</td>"
						+ "<td align=\"center\" border=\"1px\" width=\"100\">" + "Volume" + "</td>" : "") + "</tr>";

		sbResExcel.append(str);

		sbRes.append(sTree);
		// Appends the export rows through StringOut.toString.
		sbResExcel.append(sTreeExcel);

		str = "</table></body></html>";

		sbRes.append(str);
		sbResExcel.append(str);

		// Kept here for saveAndOpenInExcel.
		htmlContentForExcel = sbResExcel.toString();

		return sbRes.toString();
	}

	/**
	 * Builds rows for segment Id and all its descendants. It returns the display rows and puts the
	 * export rows in outExcel. Each segment's row comes before its "1" subtree, which comes before
	 * its "0" subtree.
	 */
	private String getTree(ExampleSet exampleSet, String Id, Example parentExample, StringOut outExcel) {
		String sR0Tree = "";
		String sR1Tree = "";

		String sR0TreeExcel = "";
		String sR1TreeExcel = "";

		// One holder serves both child calls; each result is copied out right after its call,
		// before the next call overwrites it.
		StringOut resExcel = new StringOut();

		Example parent = GetExample(Id, exampleSet);

		Example Id_example = GetExample(Id, exampleSet);
		// The condition map is created on the first visit and sized from the number of segments.
		if (hmSegmentContition == null) {
			hmSegmentContition = new HashMap<String, String>(exampleSet.size() / 5 + 1);
		}
		// Stored before recursing so the children's full-condition hints can find this segment's
		// condition.
		hmSegmentContition.put(Id, GetTreeLineName(Id_example, parentExample));

		// Children are built first, so their rows are ready to append after this row. This also
		// means they refill curSegment before this segment fills it for its own row.
		String NewId = Id + "1";
		if (GetExample(NewId, exampleSet) != null) {
			sR0Tree = sR0Tree + getTree(exampleSet, NewId, parent, resExcel);
			sR0TreeExcel = sR0TreeExcel + resExcel.getContent();
		}

		NewId = Id + "0";
		if (GetExample(NewId, exampleSet) != null) {
			sR1Tree = sR1Tree + getTree(exampleSet, NewId, parent, resExcel);
			sR1TreeExcel = sR1TreeExcel + resExcel.getContent();
		}

		// Missing group values are read as NaN and set to 0 below, so totals and counts always add
		// up to numbers.
		Double dObservFlag3Profit = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag3Profit"));
		Double dObservFlag2Profit = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag2Profit"));
		Double dObservFlag1Profit = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag1Profit"));
		Double dObservFlag0Profit = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag0Profit"));
		Double dObservFlag_1Profit = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag_1Profit"));
		Double dObservFlag_2Profit = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag_2Profit"));

		Double dObservFlag3Cnt = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag3Cnt"));
		Double dObservFlag2Cnt = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag2Cnt"));
		Double dObservFlag1Cnt = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag1Cnt"));
		Double dObservFlag0Cnt = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag0Cnt"));
		Double dObservFlag_1Cnt = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag_1Cnt"));
		Double dObservFlag_2Cnt = Id_example.getValue(Id_example.getAttributes().get("Seg_ObservFlag_2Cnt"));

		dObservFlag3Profit = (Double.isNaN(dObservFlag3Profit)) ? 0.0 : dObservFlag3Profit;
		dObservFlag2Profit = (Double.isNaN(dObservFlag2Profit)) ? 0.0 : dObservFlag2Profit;
		dObservFlag1Profit = (Double.isNaN(dObservFlag1Profit)) ? 0.0 : dObservFlag1Profit;
		dObservFlag0Profit = (Double.isNaN(dObservFlag0Profit)) ? 0.0 : dObservFlag0Profit;
		dObservFlag_1Profit = (Double.isNaN(dObservFlag_1Profit)) ? 0.0 : dObservFlag_1Profit;
		dObservFlag_2Profit = (Double.isNaN(dObservFlag_2Profit)) ? 0.0 : dObservFlag_2Profit;

		dObservFlag3Cnt = (Double.isNaN(dObservFlag3Cnt)) ? 0.0 : dObservFlag3Cnt;
		dObservFlag2Cnt = (Double.isNaN(dObservFlag2Cnt)) ? 0.0 : dObservFlag2Cnt;
		dObservFlag1Cnt = (Double.isNaN(dObservFlag1Cnt)) ? 0.0 : dObservFlag1Cnt;
		dObservFlag0Cnt = (Double.isNaN(dObservFlag0Cnt)) ? 0.0 : dObservFlag0Cnt;
		dObservFlag_1Cnt = (Double.isNaN(dObservFlag_1Cnt)) ? 0.0 : dObservFlag_1Cnt;
		dObservFlag_2Cnt = (Double.isNaN(dObservFlag_2Cnt)) ? 0.0 : dObservFlag_2Cnt;

		// Flag 2 rows count toward both the target totals and the education totals; control uses
		// flag 3 alone.
		Double dTarget = dObservFlag1Profit + dObservFlag2Profit;
		Double dEduc = dObservFlag0Profit + dObservFlag2Profit;
		Double dATypical = dObservFlag_1Profit + dObservFlag_2Profit;
		Double dControl = dObservFlag3Profit;

		Double dTargetCnt = dObservFlag1Cnt + dObservFlag2Cnt;
		Double dEducCnt = dObservFlag0Cnt + dObservFlag2Cnt;
		Double dATypicalCnt = dObservFlag_1Cnt + dObservFlag_2Cnt;
		Double dControlCnt = dObservFlag3Cnt;

		// Change is the relative gap in percent; for example, averages of 10 (education) and 5
		// (control) give (5/10)*100 = 50. It stays NaN when either count is 0 or both averages are
		// 0.
		Double dChange = Double.NaN;
		if (dControlCnt > 0 && dEducCnt > 0) {
			Double tr1 = dEduc / dEducCnt;
			Double tr2 = dControl / dControlCnt;
			Double tr3 = tr1 - tr2;
			tr2 = Math.max(Math.abs(tr1), Math.abs(tr2));
			if (tr2 != 0)
				dChange = (tr3 / tr2) * 100;
		}

		// Both helpers fill the shared curSegment, and the row below reads it at once.
		curSegment = GetTreeLineFullSegmentCondition(curSegment, exampleSet, Id_example);

		curSegment = GetImageTree(curSegment, parentExample, Id_example, bControl, dEducCnt, dEduc, dControlCnt, dControl);

		String sRes = "";
		String sResExcel = "";
		String sTmp = "";

		// The display row is indented one em space per level below the root ("R1" gets 1, "R10"
		// gets 2), and the hint attribute carries the full condition.
		sRes += "<tr><td border=\"1px\">" + "<span>" + getSpace(Id.length() - 1, "&emsp;") + "</span>" + curSegment.image + "<span>&nbsp;</span><span><a href=# style=\"text-decoration:node;color:black;"
				+ "\" hint=\"" + curSegment.hint + "\">" + Tools.escapeHTML(curSegment.text) + "</a></span></td>";
		// The export root spans both the marker and segment columns.
		if (Id.equals("R")) {
			sResExcel += "<td colspan=\"2\" width=\"550\" border=\"1px\">" + "<span>" + getSpace(Id.length() - 1, "&emsp;") + "</span><span>" + Tools.escapeHTML(curSegment.text) + "</span></td>";
		} else {
			// The marker colour follows the verdict from GetImageTree, and a segment with no child
			// rows gets a dot.
			sResExcel += "<td width=\"10\" border=\"1px\" style=\"color:" + ((curSegment.isPositive) ? "#ffc618" : "#848484") + "\">";
			// leaf segments get a dot marker
			if (sR0Tree.equals("") && sR1Tree.equals("")) {
				sResExcel += "&#183;";
			} else {
				sResExcel += "&nbsp;";
			}
			sResExcel += "</td>";
			// One less indent than the display copy, since the marker column already sets children
			// apart.
			sResExcel += "<td width=\"550\" border=\"1px\">" + "<span>" + getSpace(Id.length() - 2, "&emsp;") + "</span><span>" + Tools.escapeHTML(curSegment.text) + "</span></td>";
		}

		// Average cells are left blank when the count is 0, which avoids dividing by zero; the
		// same cells go into both copies.
		sTmp = (bTarget ? "<td style=\"mso-number-format:'0'\" align=\"right\" border=\"1px\">" + LifeStyleTreeBuilder.formatDouble(dTargetCnt) + "</td>"
				+ "<td style=\"mso-number-format:'0\\.00'\" align=\"right\" border=\"1px\">" + ((dTargetCnt == 0) ? "" : LifeStyleTreeBuilder.formatDouble(dTarget / dTargetCnt)) + "</td>"
				+ "<td style=\"mso-number-format:'0\\.00'\" align=\"right\" border=\"1px\">" + LifeStyleTreeBuilder.formatDouble(dTarget) + "</td>" : "")
				+ (bEducation ? "<td style=\"mso-number-format:'0'\" align=\"right\" border=\"1px\">" + LifeStyleTreeBuilder.formatDouble(dEducCnt) + "</td>"
						+ "<td style=\"mso-number-format:'0\\.00'\" align=\"right\" border=\"1px\">" + ((dEducCnt == 0) ? "" : LifeStyleTreeBuilder.formatDouble(dEduc / dEducCnt)) + "</td>"
						+ "<td style=\"mso-number-format:'0\\.00'\" align=\"right\" border=\"1px\">" + LifeStyleTreeBuilder.formatDouble(dEduc) + "</td>" : "")
				+ (bControl ? "<td style=\"mso-number-format:'0'\" align=\"right\" border=\"1px\">" + LifeStyleTreeBuilder.formatDouble(dControlCnt) + "</td>"
						+ "<td style=\"mso-number-format:'0\\.00'\" align=\"right\" border=\"1px\">" + ((dControlCnt == 0) ? "" : LifeStyleTreeBuilder.formatDouble(dControl / dControlCnt)) + "</td>"
						+ "<td style=\"mso-number-format:'0\\.00'\" align=\"right\" border=\"1px\">" + LifeStyleTreeBuilder.formatDouble(dControl) + "</td>"
						+ (bEducation ? "<td style=\"mso-number-format:'Percent'\" align=\"right\" border=\"1px\">" + LifeStyleTreeBuilder.formatPercente(dChange) + "</td>" : "") : "")
						+ (bAtypical ? "<td style=\"mso-number-format:'0'\" align=\"right\" border=\"1px\">" + LifeStyleTreeBuilder.formatDouble(dATypicalCnt) + "</td>"
								+ "<td style=\"mso-number-format:'0\\.00'\" align=\"right\" border=\"1px\">" + ((dATypicalCnt == 0) ? "" : LifeStyleTreeBuilder.formatDouble(dATypical / dATypicalCnt))
								+ "</td>"
								+ "<td style=\"mso-number-format:'0\\.00'\" align=\"right\" border=\"1px\">" + LifeStyleTreeBuilder.formatDouble(dATypical) + "</td>" : "")

						+ "</tr>";

		sRes += sTmp;
		sResExcel += sTmp;

		// Children's rows follow this segment's row, keeping the tree order top-down.
		sRes += sR0Tree + sR1Tree;
		sResExcel += sR0TreeExcel + sR1TreeExcel;

		// The caller reads this before its next child call reuses the holder.
		outExcel.setContent(sResExcel);
		return sRes;
	}

	/**
	 * Asks Windows "assoc .xls" for the file type, from a line of the form ext=type. It then asks
	 * "ftype <type>" for the command, from a line of the form type=command. It runs that command
	 * with the file path in place of the %1 placeholder, or quoted and added as the last argument
	 * when there is no placeholder. Any failure is reported in a dialog.
	 */
	public static void openExcelFile(File f) {
		try {
			// The first output line of assoc looks like ext=type, so the part after "=" is the
			// file type.
			Process p = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "assoc", ".xls" });
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String extensionType = input.readLine();
			input.close();
			p.waitFor();
			// An empty assoc output is reported as no associated program.
			if (extensionType == null) {
				JOptionPane.showMessageDialog(MainFrame.getApplicationFrame(), "No Excel installed.",
						"Run Excel", JOptionPane.ERROR_MESSAGE);
				return;
			}
			String[] fileType = extensionType.split("=");

			p = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "ftype", fileType[1] });
			input = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String fileAssociation = input.readLine();
			input.close();
			p.waitFor();
			// If ftype prints nothing, or a line without "=", this throws, and the catch below
			// reports it in a dialog.
			String execPath = fileAssociation.split("=")[1];

			// keep spaces inside quoted parts from splitting the command line
			String rx = "(\\\"[^\"]+\\\")";
			Pattern pt = Pattern.compile(rx);
			Matcher m = pt.matcher(execPath);
			// Spaces inside each quoted part become line breaks so the split on spaces keeps the
			// quoted part whole. For example, "\"C:\\Program Files\\a.exe\" \"%1\"" splits into
			// two arguments.
			while (m.find()) {
				execPath = execPath.replace(m.group(), m.group().replace(' ', '\n'));
			}
			String[] execArgs = execPath.split(" ");
			// Both names refer to the same array, so restoring the spaces here also changes
			// execArgs for the loops below.
			String[] execArgsAll = execArgs;
			for (int i = 0; i < execArgs.length; i++) {
				execArgsAll[i] = execArgs[i].replace('\n', ' ');
			}

			// With a null file, the associated command runs with no file argument.
			if (f != null) {
				boolean bReplaced = false;
				for (int i = 0; i < execArgs.length; i++) {
					// Every argument containing %1 gets the path; the quotes around the
					// placeholder stay in place.
					if (execArgs[i].contains("%1")) {
						execArgsAll[i] = execArgs[i].replace("%1", f.getPath());
						bReplaced = true;
					}
				}
				// Without a placeholder, the path is added, in quotes, as one extra last argument.
				if (!bReplaced) {
					execArgsAll = new String[execArgs.length + 1];
					for (int i = 0; i < execArgs.length; i++) {
						execArgsAll[i] = execArgs[i];
					}
					execArgsAll[execArgsAll.length - 1] = "\"" + f.getPath() + "\"";
				}
			}

			p = Runtime.getRuntime().exec(execArgsAll);

		} catch (Exception err) {
			// Any failure in the three process runs or in parsing their output ends here with an
			// error dialog.
			JOptionPane.showMessageDialog(MainFrame.getApplicationFrame(),
					"Run Excel error: " + err.getMessage(), "Run Excel", JOptionPane.ERROR_MESSAGE);
			err.printStackTrace();
		}
	}
	
	/**
	 * Asks for a target file, writes the export copy built by the last getHTML call, and opens it
	 * with openExcelFile.
	 */
	public void saveAndOpenInExcel(){
		BufferedWriter wr = null;
		try {
			String initFileName = "";
			File initFile = null;

			// The suggested name comes from the current process location's short name when the
			// main window, process and location all exist.
			MainFrame mainFrame = (MainFrame) MainFrame.getApplicationFrame();
			if (mainFrame!=null){
				com.solrevex.Process pr = mainFrame.getProcess();
				if (pr!=null){
					ProcessLocation loc = pr.getProcessLocation();
					if (loc!=null)
						initFileName = loc.getShortName();
				}
			}
			if (initFileName!=null){
				// With no process name, the suggestion falls back to model.html.
				if (initFileName.equals("")) initFileName="model.html";
				initFile = new File(initFileName);
			}

			File file =  SwingTools.chooseFile(mainFrame, null, initFile, false, false, new String[] { "html"},
					new String[] { "HTML File"}, true);
			if (file != null) {
				String sExt = ".html";
				String sPath = file.getPath();
				boolean bAddExt = false;
				// ".html" is appended unless the text after the last dot is already .html in any
				// case; for example, "report" becomes "report.html" and "report.htm" becomes
				// "report.htm.html".
				if (sPath.lastIndexOf('.') >= 0) {
					if (!sPath.substring(sPath.lastIndexOf('.')).equalsIgnoreCase(sExt))
						bAddExt = true;
				} else
					bAddExt = true;
				if (bAddExt) {
					sPath += sExt;
					file = new File(sPath);
				}

				// Writes with the platform's default encoding and closes the file before it is
				// handed to the external program.
				wr = new BufferedWriter(new FileWriter(file));
				wr.append(htmlContentForExcel);
				wr.close();
				openExcelFile(file);
			}

		} catch (IOException e) {
			// Only I/O errors are caught here; they are reported in a dialog.
			JOptionPane.showMessageDialog(MainFrame.getApplicationFrame(),
					"Open file error: " + e.getMessage(), "Open file error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	public String getHTML() {
		// A fresh row holder is needed before rendering; the row helpers write into curSegment
		// without creating it.
		curSegment = new Segment();
		return getTree(SegmentsAndBestParams);
	}

	@Override
	public String toString() {
		return "LifeStyleModel";
	}

	/**
	 * Returns the segment set the model was built with, which getHTML renders.
	 */
	public ExampleSet getExampleSet() {
		return SegmentsAndBestParams;
	}

}
