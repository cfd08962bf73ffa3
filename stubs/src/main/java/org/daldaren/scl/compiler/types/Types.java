// Stand-in for the SCL compiler's type operations (no registry serves SCL).
package org.daldaren.scl.compiler.types;

import java.util.ArrayList;
import java.util.List;

import org.daldaren.scl.compiler.types.util.MultiFunction;

public class Types {
	public static final Type DOUBLE = new Type("Double");
	public static final Type STRING = new Type("String");
	public static final Type INTEGER = new Type("Integer");
	public static final Type FLOAT = new Type("Float");
	public static final Type BOOLEAN = new Type("Boolean");

	public static boolean equals(Type a, Type b) {
		return a.text.equals(b.text);
	}

	/** Splits the type on the arrows outside brackets; the first n parts are the parameter types. */
	public static MultiFunction matchFunction(Type type, int arity) {
		List<String> parts = new ArrayList<>();
		String text = type.text;
		int depth = 0, start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.startsWith("->", i)) {
				if (depth == 0) {
					parts.add(text.substring(start, i));
					start = i + 2;
				}
				i++;
			} else if ("([<".indexOf(text.charAt(i)) >= 0)
				depth++;
			else if (")]>".indexOf(text.charAt(i)) >= 0)
				depth--;
		}
		if (parts.size() < arity)
			throw new IllegalArgumentException("Type " + type + " does not take " + arity + " parameters.");
		return new MultiFunction(parts.subList(0, arity).stream().map(Type::new).toArray(Type[]::new));
	}
}
