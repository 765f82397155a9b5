/*
 * Runs a Rexx script from a file on several threads at once: main reads the file once, then starts
 * the threads. Each thread loads the "rexx" engine through its own BSFManager and executes the
 * script in an endless loop. The threads never end, so the process keeps running until it is
 * killed.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.bsf.BSFEngine;
import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

public class ConcurrentPackageBug1 {
	private static final int THREADS = 16;
	
	public static void main(String[] args) throws Exception {
		int threadsCount = THREADS;
		String fName = "crash2.rxj";
		// The first argument sets the thread count and the second the script file. A non-numeric
		// count throws NumberFormatException, and a count of 0 starts no threads.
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
				// one manager per thread, reused for every run of the script
				BSFManager mgr = new BSFManager();
				while (true) {
					System.out.println("i=" + threadIndex + ", manager=" + mgr);
					String codeInThread = "say 'ooRexx in thread group=['" + threadIndex + "'] BSFGetTID=['||BSFGetTID()'] manager=[" + mgr + "]'; " + code;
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

	public static String readFile(String filename) throws IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
			String line = null;
			StringBuilder sb = new StringBuilder();
			String ls = System.getProperty("line.separator");
			// Each line, including the last, ends with the platform separator, and an empty file
			// yields "".
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append(ls);
			}
			return sb.toString();
		}
	}
}
