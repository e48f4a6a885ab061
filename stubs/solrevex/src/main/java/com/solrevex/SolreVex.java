// Stand-in for the SolreVex host core (not in this repository, served by no registry): the launcher. It loads the plug-ins named by every
// META-INF/solrevex-plugin.xml on the classpath, calls their init hooks, runs a process file and prints the
// results; with -gui it also shows them in a window.
//   usage: SolreVex [-gui] PROCESS_FILE
package com.solrevex;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.OperatorService;

public class SolreVex {

	public static final String DESCRIPTOR = "META-INF/solrevex-plugin.xml";

	/** How the studio runs: with its window (UI) or without (COMMAND_LINE). */
	public enum ExecutionMode {
		UI(false), COMMAND_LINE(true);

		private final boolean headless;

		ExecutionMode(boolean headless) {
			this.headless = headless;
		}

		public boolean isHeadless() {
			return headless;
		}
	}

	private static ExecutionMode executionMode = ExecutionMode.COMMAND_LINE;

	public static ExecutionMode getExecutionMode() {
		return executionMode;
	}

	private static final List<Class<?>> INIT_CLASSES = new ArrayList<>();
	private static boolean pluginsLoaded;

	public static void main(String[] args) {
		boolean gui = args.length > 0 && args[0].equals("-gui");
		if (args.length != (gui ? 2 : 1)) {
			System.err.println("usage: SolreVex [-gui] PROCESS_FILE");
			System.exit(2);
		}
		int status = run(new File(args[args.length - 1]), gui);
		if (!gui || MainFrame.getApplicationFrame().getProcess() == null) {
			System.exit(status);
		}
		// with -gui the window of a process that was read stays until it is closed, which ends the program
	}

	/** Returns 0 when the process ran, 1 when it could not be read or failed. */
	public static int run(File processFile, boolean gui) {
		executionMode = gui ? ExecutionMode.UI : ExecutionMode.COMMAND_LINE;
		MainFrame mainFrame = gui ? new MainFrame() : null;
		loadPlugins(mainFrame);
		Process process;
		try {
			process = new Process(processFile);
		} catch (Exception e) {
			System.err.println("Cannot read process " + processFile + ": " + message(e));
			return 1;
		}
		if (mainFrame != null) {
			mainFrame.setProcess(process);
		}
		IOContainer results;
		try {
			results = process.run();
		} catch (Exception e) {
			System.err.println("Process failed: " + message(e));
			if (mainFrame != null) {
				// the studio still shows the process: its operators' parameters, with no results
				mainFrame.showResults(new IOContainer());
			}
			return 1;
		}
		for (IOObject result : results.asList()) {
			System.out.println(result instanceof ResultObjectAdapter ? ((ResultObjectAdapter) result).toResultString()
					: result.toString());
			System.out.println();
		}
		if (mainFrame != null) {
			mainFrame.showResults(results);
		}
		return 0;
	}

	/** Reads every plug-in descriptor once; with a main frame the plug-ins' GUI hooks run too. */
	public static synchronized void loadPlugins(MainFrame mainFrame) {
		if (pluginsLoaded) {
			return;
		}
		pluginsLoaded = true;
		try {
			Enumeration<URL> descriptors = SolreVex.class.getClassLoader().getResources(DESCRIPTOR);
			while (descriptors.hasMoreElements()) {
				URL url = descriptors.nextElement();
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream())
						.getDocumentElement();
				NodeList plugins = root.getElementsByTagName("plugin");
				for (int i = 0; i < plugins.getLength(); i++) {
					loadPlugin((Element) plugins.item(i));
				}
			}
		} catch (Exception e) {
			System.err.println("Cannot read the plug-in descriptors: " + message(e));
		}
		for (Class<?> init : INIT_CLASSES) {
			if (mainFrame != null) {
				callHook(init, "initGui", mainFrame);
			}
			callHook(init, "initFinalChecks");
			callHook(init, "initPluginManager");
		}
	}

	@SuppressWarnings("unchecked")
	private static void loadPlugin(Element plugin) {
		String name = plugin.getAttribute("name");
		String init = plugin.getAttribute("init");
		if (!init.isEmpty()) {
			try {
				Class<?> initClass = Class.forName(init);
				callHookOrFail(initClass, "initPlugin");
				INIT_CLASSES.add(initClass);
			} catch (Throwable e) {
				System.err.println("Plug-in '" + name + "' not loaded: " + message(e));
				return;
			}
		}
		NodeList operators = plugin.getElementsByTagName("operator");
		for (int i = 0; i < operators.getLength(); i++) {
			Element operator = (Element) operators.item(i);
			try {
				Class<? extends Operator> operatorClass = (Class<? extends Operator>) Class.forName(operator.getAttribute("class"));
				OperatorService.registerOperator(new OperatorDescription(operator.getAttribute("key"), operatorClass));
			} catch (Throwable e) {
				System.err.println("Operator '" + operator.getAttribute("key") + "' of plug-in '" + name
						+ "' not registered: " + message(e));
			}
		}
		NodeList renderers = plugin.getElementsByTagName("renderer");
		for (int i = 0; i < renderers.getLength(); i++) {
			Element renderer = (Element) renderers.item(i);
			try {
				RendererService.registerRenderer(Class.forName(renderer.getAttribute("object")),
						Class.forName(renderer.getAttribute("class")));
			} catch (Throwable e) {
				System.err.println("Renderer '" + renderer.getAttribute("class") + "' of plug-in '" + name
						+ "' not registered: " + message(e));
			}
		}
	}

	private static void callHookOrFail(Class<?> init, String hook, Object... arguments) throws Throwable {
		for (Method method : init.getMethods()) {
			if (method.getName().equals(hook) && method.getParameterCount() == arguments.length) {
				try {
					method.invoke(null, arguments);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				return;
			}
		}
	}

	private static void callHook(Class<?> init, String hook, Object... arguments) {
		try {
			callHookOrFail(init, hook, arguments);
		} catch (Throwable e) {
			System.err.println(init.getName() + "." + hook + " failed: " + message(e));
		}
	}

	/** The message of the innermost cause that has one. */
	static String message(Throwable e) {
		String message = e.toString();
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t.getMessage() != null) {
				message = t.getClass().getName().startsWith("com.solrevex.") || t instanceof java.security.GeneralSecurityException
						? t.getMessage() : t.getClass().getSimpleName() + ": " + t.getMessage();
			}
			if (t.getCause() == t) {
				break;
			}
		}
		return message;
	}
}
