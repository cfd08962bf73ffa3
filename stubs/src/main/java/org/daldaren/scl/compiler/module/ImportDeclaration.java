// Stand-in for the SCL compiler's import declaration (no registry serves SCL).
package org.daldaren.scl.compiler.module;

public class ImportDeclaration {
	public final String moduleName;
	public final String localName;

	public ImportDeclaration(String moduleName, String localName) {
		this.moduleName = moduleName;
		this.localName = localName;
	}
}
