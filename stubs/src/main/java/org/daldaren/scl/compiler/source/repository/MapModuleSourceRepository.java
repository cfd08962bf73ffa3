// Stand-in for the SCL compiler's source repositories (no registry serves SCL).
package org.daldaren.scl.compiler.source.repository;

import java.util.HashMap;
import java.util.Map;

import org.daldaren.scl.compiler.source.ModuleSource;

public class MapModuleSourceRepository {
	private final Map<String, ModuleSource> sources = new HashMap<>();

	public MapModuleSourceRepository(ModuleSource[] sources) {
		for (ModuleSource source : sources)
			this.sources.put(source.moduleName, source);
	}

	public ModuleSource getModuleSource(String moduleName) {
		return sources.get(moduleName);
	}
}
