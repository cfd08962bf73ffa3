// Stand-in for the SCL compiler's error formatting (no registry serves SCL).
package org.daldaren.scl.compiler.errors;

public class CompilationErrorFormatter {
	/** Each error as "line:column: message" followed by its line of the source. */
	public static String toString(String source, CompilationError[] errors) {
		String[] lines = source.split("\n", -1);
		StringBuilder b = new StringBuilder();
		for (CompilationError error : errors) {
			b.append(error.line).append(':').append(error.column).append(": ").append(error.message).append('\n');
			if (error.line >= 1 && error.line <= lines.length)
				b.append(lines[error.line - 1]).append('\n');
		}
		return b.toString();
	}
}
