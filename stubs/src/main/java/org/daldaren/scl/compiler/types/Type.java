// Stand-in for the SCL compiler's types (no registry serves SCL): a type is named by its text.
package org.daldaren.scl.compiler.types;

public class Type {
	final String text;

	public Type(String text) {
		this.text = text.trim();
	}

	@Override
	public String toString() {
		return text;
	}
}
