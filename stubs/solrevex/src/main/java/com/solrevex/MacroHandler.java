// Stand-in for the SolreVex host core (not in this repository, served by no registry): the macros of a process. "%{name}" in a text stands for the
// value of macro "name"; the predefined ones are %{n} (the operator's name), %{process_name} (the process
// file's name without extension) and %{t} (the current time, yyyy_MM_dd-HH_mm_ss).
package com.solrevex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.operator.Operator;

public class MacroHandler {

	private final Process process;
	private final Map<String, String> macros = new LinkedHashMap<>();

	public MacroHandler(Process process) {
		this.process = process;
	}

	public void addMacro(String name, String value) {
		macros.put(name, value);
	}

	public String getMacro(String name) {
		return macros.get(name);
	}

	/** Replaces the defined macros; the name tells where the text comes from (for messages). */
	public String resolveMacros(String name, String text) {
		if (text == null) {
			return null;
		}
		for (Map.Entry<String, String> macro : macros.entrySet()) {
			text = text.replace("%{" + macro.getKey() + "}", macro.getValue());
		}
		return text;
	}

	public String resolvePredefinedMacros(String text, Operator operator) {
		if (text == null) {
			return null;
		}
		if (operator != null) {
			text = text.replace("%{n}", operator.getName());
		}
		if (process.getProcessFile() != null) {
			text = text.replace("%{process_name}", process.getProcessFile().getName().replaceFirst("\\.[^.]*$", ""));
		}
		return text.replace("%{t}", new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss").format(new Date()));
	}
}
