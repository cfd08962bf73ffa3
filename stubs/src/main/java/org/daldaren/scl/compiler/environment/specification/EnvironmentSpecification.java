// Stand-in for the SCL compiler's environment specification (no registry serves SCL).
package org.daldaren.scl.compiler.environment.specification;

import java.util.ArrayList;
import java.util.List;

import org.daldaren.scl.compiler.module.ImportDeclaration;

public class EnvironmentSpecification {
	public final List<ImportDeclaration> imports = new ArrayList<>();

	/** Takes pairs of module name and local name. */
	public static EnvironmentSpecification of(String... moduleAndLocalNames) {
		EnvironmentSpecification specification = new EnvironmentSpecification();
		for (int i = 0; i + 1 < moduleAndLocalNames.length; i += 2)
			specification.imports.add(new ImportDeclaration(moduleAndLocalNames[i], moduleAndLocalNames[i + 1]));
		return specification;
	}
}
