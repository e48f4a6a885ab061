package com.solrevex.operator.scripting;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.Tools;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

/**
 * The base of the setup testers of scripting languages: it runs the language's executable on
 * test scripts and looks for the executable on the PATH and in the usual folders.
 */
public abstract class AbstractSetupTester {

	/** Seconds a quick test may take before it counts as failed. */
	private static final int FAST_TIMEOUT = 10;

	/** Seconds any other test may take. */
	private static final int TIMEOUT = 60;

	/** Tests the executable at the path; the result's message is HTML. */
	public abstract ActionResult scriptingSetupTest(String path);

	/** An action that helps with what the last test found missing, or null. */
	public abstract ResourceAction showActionLink();

	/** Looks for the executable and sets the path setting to it. */
	public abstract void autodetectPath();

	/** True when the process ends with exit code 0 within the short timeout. */
	protected boolean processTestFast(ProcessBuilder processBuilder) {
		try {
			return run(processBuilder, FAST_TIMEOUT) == 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs the process: SUCCESS with its first output line, or FAILURE with what it wrote or why it
	 * could not start; the message is HTML ending in "</html>".
	 */
	protected ActionResult processTest(ProcessBuilder processBuilder) {
		processBuilder.redirectErrorStream(true);
		try {
			Process process = processBuilder.start();
			CompletableFuture<String> reader = CompletableFuture.supplyAsync(() -> {
				try {
					return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
				} catch (IOException e) {
					throw new UncheckedIOException(e.getMessage(), e);
				}
			});
			if (!process.waitFor(TIMEOUT, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				return new SimpleActionResult(html("The test did not end within " + TIMEOUT + " seconds."), ActionResult.Result.FAILURE);
			}
			String output = reader.join();
			String firstLine = output.isEmpty() ? String.join(" ", processBuilder.command()) : output.split("\\R")[0];
			return process.exitValue() == 0 ? new SimpleActionResult(html(firstLine), ActionResult.Result.SUCCESS)
					: new SimpleActionResult(html(firstLine + " (exit code " + process.exitValue() + ")"), ActionResult.Result.FAILURE);
		} catch (IOException e) {
			return new SimpleActionResult(html(e.getMessage()), ActionResult.Result.FAILURE);
		} catch (CompletionException e) {
			return new SimpleActionResult(html(e.getCause().getMessage()), ActionResult.Result.FAILURE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new SimpleActionResult(html("The test was interrupted."), ActionResult.Result.FAILURE);
		}
	}

	private static String html(String text) {
		return "<html>" + Tools.escapeHTML(text) + "</html>";
	}

	/** True when the executable runs the script (written to a file with the extension) with exit code 0. */
	protected boolean checkScriptForSuccess(String script, String executable, String extension) {
		return checkScriptForExitCode(script, executable, 0, extension);
	}

	/** True when the executable runs the script with the given exit code. */
	protected boolean checkScriptForExitCode(String script, String executable, int exitCode, String extension) {
		if (executable == null) {
			return false;
		}
		Path file = null;
		try {
			file = Files.createTempFile("setup_test", extension);
			Files.writeString(file, script);
			ProcessBuilder builder = new ProcessBuilder(executable, file.toString());
			builder.redirectErrorStream(true);
			return run(builder, TIMEOUT) == exitCode;
		} catch (IOException e) {
			return false;
		} finally {
			if (file != null) {
				file.toFile().delete();
			}
		}
	}

	/** The exit code, or -1 when the process did not end in time. */
	private static int run(ProcessBuilder builder, int seconds) throws IOException {
		builder.redirectErrorStream(true);
		builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		Process process = builder.start();
		try {
			if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				return -1;
			}
			return process.exitValue();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			process.destroyForcibly();
			return -1;
		}
	}

	/**
	 * The first executable of the name (the Windows one on Windows) in the folders of the PATH, then
	 * in the additional folders; null when there is none.
	 */
	protected Path checkOnPath(String windowsName, String unixName, String[] additionalFolders) {
		String name = File.separatorChar == '\\' ? windowsName : unixName;
		String path = System.getenv("PATH");
		if (path != null) {
			for (String folder : path.split(File.pathSeparator)) {
				Path candidate = executable(Paths.get(folder).resolve(name));
				if (candidate != null) {
					return candidate;
				}
			}
		}
		for (int i = 0; additionalFolders != null && i < additionalFolders.length; i++) {
			Path candidate = executable(Paths.get(additionalFolders[i]).resolve(name));
			if (candidate != null) {
				return candidate;
			}
		}
		return null;
	}

	/** In each prefix folder, each sub folder matching a glob, the file there; the first that exists. */
	protected Path checkPossibleWindowsFolders(String[] prefixes, String[] folderGlobs, String fileName) {
		for (String prefix : prefixes) {
			for (String glob : folderGlobs) {
				Path found = first(Paths.get(prefix), glob, fileName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** In each folder, the first executable whose name matches the glob. */
	protected Path checkPossibleLinuxMacFolders(String[] folders, String fileGlob) {
		for (String folder : folders) {
			Path found = first(Paths.get(folder), fileGlob, null);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Path first(Path folder, String glob, String fileName) {
		if (!Files.isDirectory(folder)) {
			return null;
		}
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder, glob)) {
			for (Path entry : entries) {
				Path candidate = executable(fileName == null ? entry : entry.resolve(fileName));
				if (candidate != null) {
					return candidate;
				}
			}
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	private static Path executable(Path file) {
		return Files.isRegularFile(file) && Files.isExecutable(file) ? file : null;
	}
}
