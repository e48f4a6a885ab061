// Stand-in for the SolreVex host core (not in this repository, served by no registry): facts about the system the studio runs on.
package com.solrevex.tools;

import java.util.Locale;

public class SystemInfoUtilities {

	public enum OperatingSystem {
		WINDOWS, OSX, UNIX, SOLARIS, OTHER
	}

	public static OperatingSystem getOperatingSystem() {
		String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		if (name.contains("win")) {
			return OperatingSystem.WINDOWS;
		} else if (name.contains("mac")) {
			return OperatingSystem.OSX;
		} else if (name.contains("nix") || name.contains("nux") || name.contains("aix")) {
			return OperatingSystem.UNIX;
		} else if (name.contains("sunos")) {
			return OperatingSystem.SOLARIS;
		}
		return OperatingSystem.OTHER;
	}
}
