// Stand-in for the SCL compiler's module sources (no registry serves SCL).
package org.daldaren.scl.compiler.source;

import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;

public abstract class ModuleSource {
	public final String moduleName;

	protected ModuleSource(String moduleName) {
		this.moduleName = moduleName;
	}

	/** Compiles the module, finding its imports through the repository. */
	public abstract Failable<Module> compile(ModuleRepository repository);
}
