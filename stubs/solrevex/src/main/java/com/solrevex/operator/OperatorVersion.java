// Stand-in for the SolreVex host core (not in this repository, served by no registry): a version major.minor.patch, used as an operator's compatibility level.
package com.solrevex.operator;

public class OperatorVersion implements Comparable<OperatorVersion> {

	/** The version of this stand-in host: operators made here run at this level. */
	private static final OperatorVersion LATEST = new OperatorVersion(9, 0, 0);

	private final int major;
	private final int minor;
	private final int patch;

	public OperatorVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	public static OperatorVersion getLatestVersion() {
		return LATEST;
	}

	public boolean isAbove(OperatorVersion other) {
		return compareTo(other) > 0;
	}

	@Override
	public int compareTo(OperatorVersion other) {
		int result = Integer.compare(major, other.major);
		if (result == 0) {
			result = Integer.compare(minor, other.minor);
		}
		return result != 0 ? result : Integer.compare(patch, other.patch);
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
