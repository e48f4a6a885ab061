/*
 * Runs ssh_command_line_operator inside a masters_node pointed at the local host and checks that
 * the command really runs there and that a pattern found in stdout or stderr raises an
 * OperatorException with a fixed message. Each call to run writes a fresh process XML into the
 * temporary directory and runs it.
 */
package com.solrevex.operator.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.operator.OperatorException;

/** The SSH operator against the sshd that .ci/run starts on 127.0.0.1:22 (login hadoop-user/hadoop, the masters_node defaults). */
class SshTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void plugins() {
		SolreVex.loadPlugins(null);
	}

	/**
	 * An empty pattern leaves that stream unchecked; values go into XML attributes unescaped, so
	 * callers must escape characters such as & themselves.
	 */
	private void run(String command, String stdoutPattern, String stderrPattern) throws Exception {
		File file = dir.resolve("ssh.xml").toFile();
		Files.writeString(file.toPath(), "<process><operator name='M' class='masters_node'>"
				+ "<parameter key='master_address' value='127.0.0.1'/><process>"
				+ "<operator name='S' class='ssh_command_line_operator'><parameter key='command' value='" + command + "'/>"
				+ "<parameter key='exception_when_stdout_contains' value='" + stdoutPattern + "'/>"
				+ "<parameter key='exception_when_stderr_contains' value='" + stderrPattern + "'/>"
				+ "</operator></process></operator></process>");
		new Process(file).run();
	}

	@Test
	void commandRunsOnTheMasterAndItsOutputIsChecked() throws Exception {
		// The process id makes the marker name unique per test JVM; since the master is this host,
		// the file's existence afterwards proves the command ran.
		Path marker = Path.of("/tmp/bigdata-ssh-" + ProcessHandle.current().pid());
		run("touch " + marker + "; echo done", "failed", "");
		assertTrue(Files.exists(marker));
		Files.delete(marker);

		OperatorException stdout = assertThrows(OperatorException.class, () -> run("echo job failed", "failed", ""));
		assertEquals("Exception: Pattern 'failed' was found in stdout.", stdout.getMessage());
		// After XML parsing, 1>&amp;2 becomes 1>&2 and sends the echo to stderr; unlike the stdout
		// message, the stderr message quotes the matched output.
		OperatorException stderr = assertThrows(OperatorException.class, () -> run("echo no such file 1>&amp;2", "", "no such"));
		assertEquals("Exception: Pattern 'no such' was found in stderr: no such file", stderr.getMessage());
	}
}
