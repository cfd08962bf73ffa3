// Stand-in for the SCL compiler's function type view (no registry serves SCL).
package org.daldaren.scl.compiler.types.util;

import org.daldaren.scl.compiler.types.Type;

public class MultiFunction {
	public final Type[] parameterTypes;

	public MultiFunction(Type[] parameterTypes) {
		this.parameterTypes = parameterTypes;
	}
}
