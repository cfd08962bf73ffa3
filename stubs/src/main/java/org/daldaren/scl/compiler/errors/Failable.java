// Stand-in for the SCL compiler's results (no registry serves SCL).
package org.daldaren.scl.compiler.errors;

public class Failable<T> {
	private final T result;

	public Failable(T result) {
		this.result = result;
	}

	public boolean didSucceed() {
		return !(this instanceof Failure);
	}

	public T getResult() {
		return result;
	}
}
