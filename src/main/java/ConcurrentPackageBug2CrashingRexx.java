/*
 * Runs the same per-thread endless loop over a Rexx script read once by main, but each iteration
 * builds a new BSFManager before loading the "rexx" engine and executing the script. Managers are
 * therefore created continuously on all threads for as long as the process runs.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.bsf.BSFEngine;
import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

public class ConcurrentPackageBug2CrashingRexx {
	private static final int THREADS = 16;
	
	public static void main(String[] args) throws Exception {
		int threadsCount = THREADS;
		String fName = "crash2.rxj";
		if (args.length > 0) {
			threadsCount = Integer.parseInt(args[0]);
			if (args.length > 1)
				fName = args[1];
		}
		
		final String code = readFile(fName);
		System.out.println("THREADS: [" + threadsCount + "]");
		System.out.println("FNAME:   [" + fName + "]:");
		System.out.println("--> code:\n" + code + "\n<--");
		
		for (int i = 0; i < threadsCount; i++) {
			final int threadIndex = i;
			new Thread(new Runnable() { public void run() {
				while (true) {
					// a fresh manager for every run of the script
					final BSFManager mgr = new BSFManager();
					System.out.println("i=" + threadIndex + ", manager=" + mgr);
					// The prepended say statement tags each run's output with the thread index,
					// the BSFGetTID() result and the manager. Its trailing semicolon separates it
					// from the file's code.
					String codeInThread = "say 'ooRexx in thread group=['" + threadIndex + "'] " +
						"BSFGetTID=['||BSFGetTID()'] manager=[" + mgr + "]'; " + code;
					
					try {
						BSFEngine engine = mgr.loadScriptingEngine("rexx");
						engine.exec("", -1, -1, codeInThread);
					} catch (BSFException e) {
						e.printStackTrace();
					}
				}
			}}).start();
		}
	}

	/**
	 * Reads the whole file into one string; the reader is then closed, and a missing file stops
	 * main before any thread starts.
	 */
	public static String readFile(String filename) throws IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
			String line = null;
			StringBuilder sb = new StringBuilder();
			String ls = System.getProperty("line.separator");
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append(ls);
			}
			return sb.toString();
		}
	}
}
