// Stand-in for the SCL compiler's compiled modules (no registry serves SCL).
package org.daldaren.scl.compiler.module;

import java.util.HashMap;
import java.util.Map;

import org.daldaren.scl.compiler.elaboration.modules.SCLValue;

public class Module {
	private final Map<String, SCLValue> values = new HashMap<>();

	public void addValue(SCLValue value) {
		values.put(value.getName(), value);
	}

	public SCLValue getValue(String name) {
		return values.get(name);
	}
}
