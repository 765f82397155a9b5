/*
 * Stand-in for the "rexx" engine that BSF registers under this name: no registry serves it. It
 * hands each script to the Regina REXX interpreter ("regina -" reads it from standard input), whose
 * output goes to System.out; the script's BSFGetTID() answers the calling Java thread's id.
 */
package org.rexxla.bsf.engines.rexx;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.bsf.BSFException;
import org.apache.bsf.util.BSFEngineImpl;

public class RexxEngine extends BSFEngineImpl {
	public Object eval(String source, int lineNo, int columnNo, Object script) throws BSFException {
		String program = script + "\nexit\nBSFGetTID: return " + Thread.currentThread().getId() + "\n";
		int rc;
		try {
			Process regina = new ProcessBuilder("regina", "-").redirectError(ProcessBuilder.Redirect.INHERIT).start();
			try (OutputStream in = regina.getOutputStream()) {
				in.write(program.getBytes());
			}
			regina.getInputStream().transferTo(System.out);
			rc = regina.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new BSFException(BSFException.REASON_IO_ERROR, "cannot run regina: " + e, e);
		}
		if (rc != 0)
			throw new BSFException(BSFException.REASON_EXECUTION_ERROR, "regina ended with code " + rc);
		return null;
	}

	public Object call(Object object, String name, Object[] args) throws BSFException {
		throw new BSFException(BSFException.REASON_UNSUPPORTED_FEATURE, "call is not supported");
	}
}
