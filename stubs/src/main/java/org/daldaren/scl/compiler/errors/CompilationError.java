// Stand-in for the SCL compiler's errors (no registry serves SCL).
package org.daldaren.scl.compiler.errors;

public class CompilationError {
	/** Line and column in the source, from 1. */
	public final int line;
	public final int column;
	public final String message;

	public CompilationError(int line, int column, String message) {
		this.line = line;
		this.column = column;
		this.message = message;
	}
}
