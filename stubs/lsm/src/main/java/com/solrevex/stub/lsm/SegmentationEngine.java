// Stand-in for LifeStyleSegmentation.exe (not in this repository, served by no registry): the segmentation engine
// that the LifeStyle_Targeting operator of 005_solrevex starts as a child process. It speaks the operator's pipe
// protocol: a parameter header ("Name\tValue\r\n" lines ended by char 26) and little-endian packets A
// (observation), P (characteristic of the last observation), T (offer labels of the last observation) ended by
// 26,13,10 on stdin; W (progress), I (unique parameter-value count), S (segment) and B (best parameter) blocks
// ended by 26 on stdout; and the profit file named by "ProfitsFileName". Its segmentation is its own plain one:
// a binary tree from "R", each segment split on the characteristic whose split (present/absent, or a threshold)
// gives the largest Welch t of the target values, kept while |t| reaches the normal quantile of "Reliability"
// and within "Levels". The statistics it reports are defined at their writers below.
package com.solrevex.stub.lsm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

public class SegmentationEngine {

	/** One observation: an A packet with its P and T packets. */
	static class Observation {
		String name;
		int action;
		int dateSeconds;
		double value;
		int flag;
		final Map<String, Double> characteristics = new LinkedHashMap<>();
		final Map<String, String> offers = new LinkedHashMap<>();
	}

	/** A candidate or chosen split of a segment. */
	static class Split {
		String name;
		double threshold;
		int side; // 0: value > threshold goes to "1"; 3: present goes to "1"
		double t;
		List<Observation> positive;
		List<Observation> negative;
		String function = "";
	}

	final Map<String, String> parameters = new HashMap<>();
	String profitsFileName;
	final List<Observation> observations = new ArrayList<>();
	final List<String> offerNames = new ArrayList<>();
	final Map<String, String> leafOf = new HashMap<>();
	final Map<String, List<Observation>> segments = new LinkedHashMap<>();
	final Map<String, Split> splits = new HashMap<>();
	long attempts;

	public static void main(String[] args) throws IOException {
		SegmentationEngine engine = new SegmentationEngine();
		DataInputStream in = new DataInputStream(new BufferedInputStream(System.in));
		engine.readHeader(in);
		engine.readPackets(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		engine.run(out);
		System.out.write(out.toByteArray());
		System.out.flush();
	}

	void readHeader(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == 26) {
				in.read(); // CR
				in.read(); // LF
				return;
			}
			if (c == '\n') {
				String[] fields = line.toString().replace("\r", "").split("\t");
				for (int i = 0; i + 1 < fields.length; i += 2) {
					parameters.put(fields[i], fields[i + 1]);
				}
				line.setLength(0);
			} else {
				line.append((char) c);
			}
		}
		throw new EOFException("no end of the parameter header");
	}

	void readPackets(DataInputStream in) throws IOException {
		profitsFileName = parameters.get("ProfitsFileName");
		Observation current = null;
		while (true) {
			int type = in.read();
			if (type == -1 || type == 26) {
				return;
			}
			switch (type) {
				case 'A':
					le(in, 4);
					le(in, 4).getInt();
					current = new Observation();
					current.name = string(in);
					current.action = le(in, 4).getInt();
					current.dateSeconds = le(in, 4).getInt();
					current.value = le(in, 4).getFloat();
					current.flag = le(in, 4).getInt();
					observations.add(current);
					break;
				case 'P': {
					String name = string(in);
					double value = le(in, 4).getFloat();
					string(in);
					if (current != null) {
						current.characteristics.put(name, value);
					}
					break;
				}
				case 'T': {
					le(in, 4);
					le(in, 4);
					string(in);
					int count = le(in, 4).getInt();
					String[] names = new String[count];
					for (int i = 0; i < count; i++) {
						names[i] = string(in);
						if (!offerNames.contains(names[i])) {
							offerNames.add(names[i]);
						}
					}
					for (int i = 0; i < count; i++) {
						String value = string(in);
						if (current != null) {
							current.offers.put(names[i], value);
						}
					}
					break;
				}
				default:
					throw new IOException("unknown packet type " + type);
			}
		}
	}

	private static ByteBuffer le(DataInputStream in, int size) throws IOException {
		byte[] bytes = new byte[size];
		in.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String string(DataInputStream in) throws IOException {
		byte[] bytes = new byte[le(in, 4).getInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	private double parameter(String name, double defaultValue) {
		String value = parameters.get(name);
		try {
			return value == null ? defaultValue : Double.parseDouble(value.replace(',', '.'));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Segments the observations, writes the profit file and the answer blocks. */
	void run(OutputStream out) throws IOException {
		progress(out, 0, "Reading observations");
		List<Observation> kept = keptObservations();
		Set<String> pairs = new HashSet<>();
		for (Observation o : kept) {
			for (Map.Entry<String, Double> c : o.characteristics.entrySet()) {
				pairs.add(c.getKey() + "\t" + c.getValue());
			}
		}
		segment("R", kept, 0, (int) parameter("Levels", 8));
		progress(out, 100, "Segmentation");
		ByteBuffer unique = block(18);
		unique.put((byte) 'I').putInt(8).put((byte) 0).putInt(0).putLong(pairs.size());
		out.write(unique.array());
		boolean leastSquares = parameter("LeastDistance", 1) == 0;
		for (Map.Entry<String, List<Observation>> s : segments.entrySet()) {
			writeSegment(out, s.getKey(), s.getValue());
			Split split = splits.get(s.getKey());
			if (split != null) {
				writeBestParameter(out, s.getValue(), split, leastSquares);
			}
		}
		if (profitsFileName != null) {
			writeProfits(kept);
		}
		out.write(26);
	}

	/**
	 * "MaxProfitStd" k > 0 drops observations more than k standard deviations from the mean value;
	 * "MinParamsForSegmentation" f drops observations with fewer than f times the largest characteristic count.
	 */
	List<Observation> keptObservations() {
		double[] stats = stats(observations);
		double k = parameter("MaxProfitStd", 0);
		double f = parameter("MinParamsForSegmentation", 0);
		int most = 0;
		for (Observation o : observations) {
			most = Math.max(most, o.characteristics.size());
		}
		List<Observation> kept = new ArrayList<>();
		for (Observation o : observations) {
			boolean inRange = k <= 0 || Math.abs(o.value - stats[1]) <= k * stats[2];
			if (inRange && o.characteristics.size() >= f * most) {
				kept.add(o);
			}
		}
		return kept;
	}

	/** count, mean, standard deviation of the values. */
	static double[] stats(List<Observation> list) {
		double sum = 0, squares = 0;
		for (Observation o : list) {
			sum += o.value;
			squares += o.value * o.value;
		}
		int n = list.size();
		double mean = n == 0 ? 0 : sum / n;
		double variance = n < 2 ? 0 : Math.max(0, (squares - n * mean * mean) / (n - 1));
		return new double[] { n, mean, Math.sqrt(variance) };
	}

	void segment(String id, List<Observation> members, int level, int levels) {
		segments.put(id, members);
		for (Observation o : members) {
			leafOf.put(key(o), id);
		}
		if (level >= levels) {
			return;
		}
		Split best = bestSplit(members);
		if (best == null || Math.abs(best.t) < quantile(parameter("Reliability", 0.9))) {
			return;
		}
		splits.put(id, best);
		segment(id + "0", best.negative, level + 1, levels);
		segment(id + "1", best.positive, level + 1, levels);
	}

	private static String key(Observation o) {
		return System.identityHashCode(o) + "";
	}

	Split bestSplit(List<Observation> members) {
		Set<String> names = new TreeSet<>();
		for (Observation o : members) {
			names.addAll(o.characteristics.keySet());
		}
		Split best = null;
		for (String name : names) {
			Split present = split(members, name, 3, 0);
			best = better(best, present);
			TreeSet<Double> values = new TreeSet<>();
			for (Observation o : members) {
				Double v = o.characteristics.get(name);
				if (v != null) {
					values.add(v);
				}
			}
			for (Double threshold : values.headSet(values.last())) {
				best = better(best, split(members, name, 0, threshold));
			}
		}
		return best;
	}

	private Split split(List<Observation> members, String name, int side, double threshold) {
		attempts++;
		Split split = new Split();
		split.name = name;
		split.side = side;
		split.threshold = threshold;
		split.positive = new ArrayList<>();
		split.negative = new ArrayList<>();
		for (Observation o : members) {
			Double v = o.characteristics.get(name);
			boolean positive = side == 3 ? v != null : v != null && v > threshold;
			(positive ? split.positive : split.negative).add(o);
		}
		if (split.positive.size() < 2 || split.negative.size() < 2) {
			return null;
		}
		double[] p = stats(split.positive), n = stats(split.negative);
		double error = Math.sqrt(p[2] * p[2] / p[0] + n[2] * n[2] / n[0]);
		split.t = error == 0 ? (p[1] == n[1] ? 0 : Math.signum(p[1] - n[1]) * 1e6) : (p[1] - n[1]) / error;
		return split;
	}

	private static Split better(Split a, Split b) {
		return b != null && (a == null || Math.abs(b.t) > Math.abs(a.t)) ? b : a;
	}

	/** The standard normal quantile of p (Acklam's rational approximation). */
	static double quantile(double p) {
		p = Math.min(Math.max(p, 1e-9), 1 - 1e-9);
		double[] a = { -39.69683028665376, 220.9460984245205, -275.9285104469687, 138.3577518672690,
				-30.66479806614716, 2.506628274631000 };
		double[] b = { -54.47609879822406, 161.5858368580409, -155.6989798598866, 66.80131188771972,
				-13.28068155288572 };
		double[] c = { -0.007784894002430293, -0.3223964580411365, -2.400758277161838, -2.549732539343734,
				4.374664141464968, 2.938163982698783 };
		double[] d = { 0.007784695709041462, 0.3224671290700398, 2.445134137142996, 3.754408661907416 };
		if (p < 0.02425 || p > 1 - 0.02425) {
			double q = Math.sqrt(-2 * Math.log(p < 0.5 ? p : 1 - p));
			double x = (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
					/ ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
			return p < 0.5 ? x : -x;
		}
		double q = p - 0.5, r = q * q;
		return (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q
				/ (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
	}

	private static ByteBuffer block(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void progress(OutputStream out, int percent, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		ByteBuffer w = block(9 + bytes.length);
		w.put((byte) 'W').putInt(percent).putInt(bytes.length).put(bytes);
		out.write(w.array());
	}

	/**
	 * S block: profit = sum of values, quadro profit = sum of squared values, its companion the standard
	 * deviation; then the observation count and the count and value sum per flag -2..3.
	 */
	private static void writeSegment(OutputStream out, String id, List<Observation> members) throws IOException {
		byte[] name = id.getBytes(StandardCharsets.ISO_8859_1);
		int[] counts = new int[6];
		double[] sums = new double[6];
		double sum = 0, squares = 0;
		for (Observation o : members) {
			sum += o.value;
			squares += o.value * o.value;
			if (o.flag >= -2 && o.flag <= 3) {
				counts[o.flag + 2]++;
				sums[o.flag + 2] += o.value;
			}
		}
		ByteBuffer s = block(1 + 4 + 4 + name.length + 4 + 8 + 4 + 8 + 8 + 6 * 4 + 6 * 8 + 2);
		s.put((byte) 'S').putInt(0).putInt(name.length).put(name).putInt(0);
		s.putDouble(sum).putInt(members.size()).putDouble(squares).putDouble(stats(members)[2]);
		// wire order of the counts: -1, -2, 0, 1, 2, 3; of the sums: -1, -2, 0, 1, 2, 3
		s.putInt(counts[1]).putInt(counts[0]).putInt(counts[2]).putInt(counts[3]).putInt(counts[4]).putInt(counts[5]);
		s.putDouble(sums[1]).putDouble(sums[0]).putDouble(sums[2]).putDouble(sums[3]).putDouble(sums[4])
				.putDouble(sums[5]);
		s.put((byte) 0).put((byte) 0);
		out.write(s.array());
	}

	/**
	 * B block of a split segment: add profit = (mean of the "1" branch - mean of the segment) x its count, PDP =
	 * |mean "1" - mean "0"|, then the "1" branch's count and value sum, the Welch t ("Student"), the count of its
	 * values above the segment mean ("BinmlCffcnt") and the splits tried so far; with least squares, the line
	 * a*X+b fitted to the "1" branch's values over the characteristic.
	 */
	private void writeBestParameter(OutputStream out, List<Observation> members, Split split, boolean leastSquares)
			throws IOException {
		double[] all = stats(members), p = stats(split.positive), n = stats(split.negative);
		int above = 0;
		for (Observation o : split.positive) {
			if (o.value > all[1]) {
				above++;
			}
		}
		byte[] name = split.name.getBytes(StandardCharsets.ISO_8859_1);
		byte[] function = leastSquares ? fit(split).getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
		ByteBuffer b = block(1 + 4 + name.length + 4 + 1 + 3 + 8 + 8 + 4 + 8 + 8 + 8 + 8
				+ (leastSquares ? 4 + function.length : 0));
		b.put((byte) 'B').putInt(name.length).put(name).putFloat((float) split.threshold).put((byte) split.side);
		b.put((byte) 0).put((byte) 0).put((byte) 0);
		b.putDouble((p[1] - all[1]) * p[0]).putDouble(Math.abs(p[1] - n[1])).putInt((int) p[0]);
		b.putDouble(p[1] * p[0]).putDouble(split.t).putDouble(above).putLong(attempts);
		if (leastSquares) {
			b.putInt(function.length).put(function);
		}
		out.write(b.array());
	}

	/** Least squares line of the value over the characteristic in the "1" branch, as "a*X+b". */
	static String fit(Split split) {
		double sx = 0, sy = 0, sxx = 0, sxy = 0;
		int n = 0;
		for (Observation o : split.positive) {
			Double x = o.characteristics.get(split.name);
			if (x != null) {
				sx += x;
				sy += o.value;
				sxx += x * x;
				sxy += x * o.value;
				n++;
			}
		}
		double denominator = n * sxx - sx * sx;
		double a = denominator == 0 ? 0 : (n * sxy - sx * sy) / denominator;
		double b = n == 0 ? 0 : (sy - a * sx) / n;
		return String.format(Locale.ROOT, "%.4f*X+%.4f", a, b);
	}

	/**
	 * The profit file: a header, then per observation its number, action, value, leaf segment, customer, date,
	 * flag, characteristic count, prognosis (the leaf's mean value, less the mean of its control group, flag 3,
	 * where it has one) and its offer labels; tab separated, CRLF lines.
	 */
	void writeProfits(List<Observation> kept) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try (Writer w = new OutputStreamWriter(new FileOutputStream(profitsFileName), StandardCharsets.ISO_8859_1)) {
			StringBuilder header = new StringBuilder(
					"Observation\tAction\tProfit\tSegment\tCustomer\tObservDate\tFlag\tCountParams\tPrognosis");
			for (String offer : offerNames) {
				header.append('\t').append(offer);
			}
			w.write(header + "\r\n");
			int number = 0;
			for (Observation o : kept) {
				String leaf = leafOf.get(key(o));
				List<Observation> members = segments.get(leaf);
				double mean = stats(members)[1];
				List<Observation> control = new ArrayList<>();
				for (Observation m : members) {
					if (m.flag == 3) {
						control.add(m);
					}
				}
				double prognosis = control.isEmpty() ? mean : mean - stats(control)[1];
				StringBuilder line = new StringBuilder();
				line.append(++number).append('\t').append(o.action).append('\t').append(number(o.value)).append('\t')
						.append(leaf).append('\t').append(o.name).append('\t')
						.append(format.format(new Date(o.dateSeconds * 1000L))).append('\t').append(o.flag).append('\t')
						.append(o.characteristics.size()).append('\t').append(number(prognosis));
				for (String offer : offerNames) {
					line.append('\t').append(o.offers.getOrDefault(offer, ""));
				}
				w.write(line + "\r\n");
			}
		}
	}

	private static String number(double value) {
		return String.format(Locale.ROOT, "%.4f", value);
	}
}
