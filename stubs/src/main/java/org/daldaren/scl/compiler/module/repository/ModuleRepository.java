// Stand-in for the SCL compiler's module repository (no registry serves SCL).
package org.daldaren.scl.compiler.module.repository;

import java.util.HashMap;
import java.util.Map;

import org.daldaren.scl.compiler.elaboration.modules.SCLValue;
import org.daldaren.scl.compiler.errors.CompilationError;
import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.errors.Failure;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.source.ModuleSource;
import org.daldaren.scl.compiler.source.repository.MapModuleSourceRepository;

public class ModuleRepository {
	private final ModuleRepository parent;
	private final MapModuleSourceRepository sources;
	private final Map<String, Failable<Module>> modules = new HashMap<>();

	/** Modules that the sources don't hold are looked up in the parent, which may be null. */
	public ModuleRepository(ModuleRepository parent, MapModuleSourceRepository sources) {
		this.parent = parent;
		this.sources = sources;
	}

	/** Compiles the module once; a module found nowhere is a failure. */
	public synchronized Failable<Module> getModule(String moduleName) {
		Failable<Module> module = modules.get(moduleName);
		if (module == null) {
			ModuleSource source = sources.getModuleSource(moduleName);
			if (source == null)
				return parent != null ? parent.getModule(moduleName) : new Failure<>(new CompilationError(0, 0, "Couldn't find module " + moduleName + "."));
			module = source.compile(this);
			modules.put(moduleName, module);
		}
		return module;
	}

	/** The named value of the module as a function of its parameters. */
	public Object getValue(String moduleName, String valueName) {
		Failable<Module> module = getModule(moduleName);
		SCLValue value = module.didSucceed() ? module.getResult().getValue(valueName) : null;
		if (value == null)
			throw new IllegalArgumentException("Couldn't find " + moduleName + "/" + valueName + ".");
		return value.function();
	}
}
