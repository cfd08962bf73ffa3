// Stand-in for the SCL modules installed in OSGi (no registry serves SCL): Builtin gives +,
// StandardLibrary gives print.
package org.daldaren.scl.osgi;

import org.daldaren.scl.compiler.elaboration.modules.SCLValue;
import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.source.ModuleSource;
import org.daldaren.scl.compiler.source.repository.MapModuleSourceRepository;
import org.daldaren.scl.compiler.types.Type;

public class SCLOsgi {
	public static final ModuleRepository MODULE_REPOSITORY = new ModuleRepository(null, new MapModuleSourceRepository(new ModuleSource[] {
			module("Builtin", new SCLValue("+", new Type("a -> a -> a"), 2, p -> plus(p[0], p[1]))),
			module("StandardLibrary", new SCLValue("print", new Type("a -> <Proc> ()"), 1, p -> {
				System.out.println(p[0]);
				return null;
			})) }));

	private static ModuleSource module(String moduleName, SCLValue value) {
		Module module = new Module();
		module.addValue(value);
		return new ModuleSource(moduleName) {
			@Override
			public Failable<Module> compile(ModuleRepository repository) {
				return new Failable<>(module);
			}
		};
	}

	/** Strings concatenate with any value; numbers of the same type add. */
	private static Object plus(Object a, Object b) {
		if (a instanceof String || b instanceof String)
			return "" + a + b;
		if (a instanceof Double && b instanceof Double)
			return (Double) a + (Double) b;
		if (a instanceof Integer && b instanceof Integer)
			return (Integer) a + (Integer) b;
		if (a instanceof Float && b instanceof Float)
			return (Float) a + (Float) b;
		throw new IllegalArgumentException("Cannot add " + a + " and " + b + ".");
	}
}
