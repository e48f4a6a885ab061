// Stand-in for the SolreVex host core (not in this repository, served by no registry): holds the one licence manager.
package com.solrevex.license;

public enum LicenseManagerRegistry {

	INSTANCE;

	private final LicenseManager manager = new LicenseManager();

	public LicenseManager get() {
		return manager;
	}
}
