/*
 * A checked exception that, when its stack trace is printed to a stream or writer, first writes a
 * line naming the four allowed request types, with no newline before the trace.
 */
package com.lorredor.xhttp;

import java.io.PrintStream;
import java.io.PrintWriter;

public class IllegalTypeException extends Exception {
	
	@Override
	public Throwable getCause() {
		return super.getCause();
	}
	
	@Override
	public void printStackTrace(PrintStream err) {
		err.print("the request type must must be one of TYPE_GET, TYPE_POST, TYPE_DELETE, TYPE_PUT");
		super.printStackTrace(err);
	}
	
	@Override
	public void printStackTrace(PrintWriter err) {
		err.print("the request type must must be one of TYPE_GET, TYPE_POST, TYPE_DELETE, TYPE_PUT");
		super.printStackTrace(err);
		
	}
}
