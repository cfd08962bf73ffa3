// Stand-in for the SCL compiler's module values (no registry serves SCL).
package org.daldaren.scl.compiler.elaboration.modules;

import org.daldaren.scl.compiler.types.Type;
import org.daldaren.scl.runtime.function.Function;

public class SCLValue {
	private final String name;
	private final Type type;
	private final int arity;
	private final Function body;

	/** The body takes the values of the arity parameters. */
	public SCLValue(String name, Type type, int arity, Function body) {
		this.name = name;
		this.type = type;
		this.arity = arity;
		this.body = body;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	/** The value as a function of its parameters; one without parameters is evaluated when applied to none. */
	public Function function() {
		return parameters -> {
			if (parameters.length != arity)
				throw new IllegalArgumentException(name + " takes " + arity + " parameters, not " + parameters.length + ".");
			return body.applyArray(parameters);
		};
	}

	/** What the name stands for in an expression: a value without parameters is evaluated. */
	public Object value() {
		return arity == 0 ? body.applyArray() : function();
	}
}
