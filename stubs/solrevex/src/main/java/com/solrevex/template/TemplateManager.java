// Stand-in for the SolreVex host core (not in this repository, served by no registry): the names of the process templates the plug-ins offer.
package com.solrevex.template;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum TemplateManager {

	INSTANCE;

	private final List<String> templates = new CopyOnWriteArrayList<>();

	public void registerTemplate(String name) {
		if (!templates.contains(name)) {
			templates.add(name);
		}
	}

	public List<String> getTemplateNames() {
		return templates;
	}
}
