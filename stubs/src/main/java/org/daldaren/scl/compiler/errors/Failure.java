// Stand-in for the SCL compiler's failed results (no registry serves SCL).
package org.daldaren.scl.compiler.errors;

public class Failure<T> extends Failable<T> {
	public final CompilationError[] errors;

	public Failure(CompilationError... errors) {
		super(null);
		this.errors = errors;
	}
}
