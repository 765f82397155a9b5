/*
 * Tests ConcurrentPackageBug1 and ConcurrentPackageBug2CrashingRexx both in-process and as child
 * JVMs. In-process checks cover readFile's line endings and main's error paths, with System.out
 * captured. Child-JVM checks go through run, which returns the output lines for thread 0's manager
 * so tests can count the distinct managers. script writes temporary REXX source and returns its
 * path for use as a program argument.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

public class ConcurrentPackageBugTest {
	/**
	 * Gives both programs' static main methods one functional type, so the error-path test can
	 * loop over them.
	 */
	interface Main {
		void main(String[] args) throws Exception;
	}

	static String script(String code) throws Exception {
		File f = File.createTempFile("script", ".rxj");
		f.deleteOnExit();
		// Files.write returns the path it wrote, so its toString is the file name passed to the
		// programs.
		return Files.write(f.toPath(), code.getBytes()).toString();
	}

	/** Starts a program as a child JVM, reads its output for five seconds at most, and returns thread 0's managers. */
	static List<String> run(String output, String... mainAndArgs) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path")));
		command.addAll(List.of(mainAndArgs));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		// The deadline and the 300-line cap bound the read, but the deadline is only checked
		// between readLine calls.
		long end = System.currentTimeMillis() + 5000;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String l; lines.size() < 300 && System.currentTimeMillis() < end && (l = r.readLine()) != null;)
				lines.add(l);
		} finally {
			p.destroyForcibly();
		}
		String printed = String.join("\n", lines);
		// For groups 0 and 1, the group's banner line must appear, followed later by the expected
		// output on its own line; (?s) lets .* span lines.
		for (int group = 0; group < 2; group++)
			assertTrue(printed, Pattern.compile("(?s)ooRexx in thread group=\\[" + group + "\\] BSFGetTID=\\[\\d+\\] .*\n"
					+ Pattern.quote(output) + "\n").matcher(printed).find());
		List<String> managers = lines.stream().filter(l -> l.startsWith("i=0, manager=")).collect(Collectors.toList());
		// Requiring more than one line means thread 0 made several passes, so the set-size checks
		// compare several values.
		assertTrue(printed, managers.size() > 1);
		return managers;
	}

	@Test
	public void readFileEndsEachLineWithTheSeparator() throws Exception {
		String path = script("a\nb"), ls = System.lineSeparator();
		assertEquals("a" + ls + "b" + ls, ConcurrentPackageBug1.readFile(path));
		assertEquals("a" + ls + "b" + ls, ConcurrentPackageBug2CrashingRexx.readFile(path));
	}

	@Test
	public void mainErrorPathsStartNoThread() throws Exception {
		String path = script("say 1");
		PrintStream out = System.out;
		for (Main program : new Main[] { ConcurrentPackageBug1::main, ConcurrentPackageBug2CrashingRexx::main }) {
			assertThrows(NumberFormatException.class, () -> program.main(new String[] { "two" }));
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try {
				assertThrows(FileNotFoundException.class, () -> program.main(new String[] { "1", "missing.rxj" }));
				assertEquals("", printed.toString());
				int threads = Thread.activeCount();
				program.main(new String[] { "0", path });
				// With a thread count of 0, main only echoes the file name and code, and the
				// unchanged activeCount shows no thread was left behind.
				assertEquals("THREADS: [0]\nFNAME:   [" + path + "]:\n--> code:\nsay 1\n\n<--\n", printed.toString());
				assertEquals(threads, Thread.activeCount());
			} finally {
				System.setOut(out);
			}
		}
	}

	@Test
	public void bug1KeepsOneManagerPerThread() throws Exception {
		String path = script("s = 0; do k = 1 to 4; s = s + k; end; say 'sum' s");
		// A single distinct line means Bug1 keeps one manager across passes, while 1+2+3+4 gives
		// the expected "sum 10".
		assertEquals(1, new HashSet<>(run("sum 10", "ConcurrentPackageBug1", "2", path)).size());
	}

	@Test
	public void bug2BuildsANewManagerEachPassOnTheDefaultScript() throws Exception {
		List<String> managers = run("sum of 1 to 10 = 55", "ConcurrentPackageBug2CrashingRexx", "2");
		// Equal sizes mean no manager line repeats, so every pass printed a different one.
		assertEquals(managers.size(), new HashSet<>(managers).size());
	}

	@Test
	public void scriptErrorIsPrintedAndTheThreadGoesOn() throws Exception {
		// The unbalanced interpret makes regina fail, and run still demands this text from both
		// groups plus several manager lines, so the thread kept looping.
		run("org.apache.bsf.BSFException: regina ended with code 220", "ConcurrentPackageBug1", "2", script("interpret 'x = ('"));
	}
}
