// Stand-in for the SCL runtime's function values (no registry serves SCL).
package org.daldaren.scl.runtime.function;

public interface Function {
	Object applyArray(Object... parameters);
}
