// Stand-in for the SCL compiler's file sources (no registry serves SCL).
package org.daldaren.scl.compiler.source;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.daldaren.scl.compiler.SCLCompiler;
import org.daldaren.scl.compiler.errors.CompilationError;
import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.errors.Failure;
import org.daldaren.scl.compiler.module.ImportDeclaration;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;

public class FileModuleSource extends ModuleSource {
	private final File file;
	private final ImportDeclaration[] imports;

	/** The class loader is not used by this stand-in. */
	public FileModuleSource(String moduleName, ClassLoader classLoader, File file, ImportDeclaration[] imports) {
		super(moduleName);
		this.file = file;
		this.imports = imports;
	}

	/** The listener is not used by this stand-in. */
	public String getSourceText(Object listener) throws IOException {
		return Files.readString(file.toPath());
	}

	@Override
	public Failable<Module> compile(ModuleRepository repository) {
		try {
			return new SCLCompiler(repository).compile(getSourceText(null), imports);
		} catch (IOException e) {
			return new Failure<>(new CompilationError(0, 0, "Cannot read " + file + ": " + e));
		}
	}
}
