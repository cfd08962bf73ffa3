/*
 * Starts the packaged program as a separate JVM, using a minimal FMU zip and small SCL scripts
 * written to a temporary directory, and checks its exit status and combined output. A successful
 * run exits with 0 and prints what main prints. Each failing check (too few arguments, a missing
 * file, a script that doesn't compile, a missing main, or a parameter type that can't be
 * converted) exits with 255 and prints its message.
 */
package org.peltetix.fmi.profile.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program in Equinox as README's start command does, on the layout that the build made. */
class ApplicationIT {
	@TempDir
	Path dir;
	private String fmu;
	private String output;

	@BeforeEach
	void writeFmu() throws Exception {
		fmu = dir.resolve("tank.fmu").toString();
		// The FMU holds only modelDescription.xml, with model name Tank and two scalar variables;
		// no other entries are written.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Path.of(fmu)))) {
			zip.putNextEntry(new ZipEntry("modelDescription.xml"));
			zip.write(("<fmiModelDescription fmiVersion=\"2.0\" modelName=\"Tank\"><ModelVariables>"
					+ "<ScalarVariable name=\"level\"/><ScalarVariable name=\"flow\"/>"
					+ "</ModelVariables></fmiModelDescription>").getBytes(StandardCharsets.UTF_8));
		}
	}

	private String script(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/** Runs the program and gives its exit status; its output is kept in output. */
	private int run(String... args) throws Exception {
		// Uses the same Java installation as the test JVM; the launcher and configuration paths
		// are relative, so the test has to run from the module directory after the build has
		// filled target/equinox.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", "target/equinox/org.eclipse.osgi.jar", "-configuration", "target/equinox/configuration"));
		command.addAll(List.of(args));
		// Stderr is merged into stdout, so error messages also end up in output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child can't block on a full pipe.
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	@Test
	void appliesMainToTheParametersConvertedToItsTypes() throws Exception {
		String main = script("main.scl", "main :: Double -> String -> Integer -> Float -> Boolean -> <Proc> ()\n"
				+ "main x name n f ok = print (name + \": \" + (x + x) + \" \" + (n + n) + \" \" + (f + f) + \" \" + ok)\n");
		// output is passed as the assertion message, so a failure shows the program's own log.
		assertEquals(0, run(fmu, main, "0.5", "pump", "2", "1.5", "true"), output);
		// Each parameter keeps its declared type: 0.5 + 0.5 gives 1.0 as a Double, 2 + 2 gives 4
		// as an Integer, and 1.5 + 1.5 gives 3.0 as a Float.
		assertTrue(output.contains("pump: 1.0 4 3.0 true\n"), output);
	}

	@Test
	void runsMainWithoutParametersThroughTheSequenceRunner() throws Exception {
		String main = script("main.scl", "// no parameters\nmain = print \"done\"\n");
		assertEquals(0, run(fmu, main), output);
		// The runner's line must come before "done", so main ran only after the FMU's description
		// had been read.
		int runner = output.indexOf(" of model Tank with variables [level, flow]");
		assertTrue(runner > 0 && output.indexOf("done\n") > runner, output);
	}

	@Test
	void stopsWithStatus255OnEachCheck() throws Exception {
		String main = script("main.scl", "main = print \"done\"\n");
		// With only the FMU given, the argument check fails before anything else runs.
		assertEquals(255, run(fmu));
		assertTrue(output.contains("At least two parameters"), output);
		assertEquals(255, run(dir.resolve("missing.fmu").toString(), main));
		assertTrue(output.contains("Couldn't find model file"), output);
		assertEquals(255, run(fmu, dir.resolve("missing.scl").toString()));
		assertTrue(output.contains("Couldn't find script file"), output);
		assertEquals(255, run(fmu, script("unknown.scl", "main = print unknownName\n")));
		// Column 14 is where unknownName starts, after the 13 characters of "main = print ".
		assertTrue(output.contains("1:14: Couldn't resolve unknownName.\nmain = print unknownName\n"), output);
		// After the compile error, the missing action is reported as well.
		assertTrue(output.contains("Action was null"), output);
		assertEquals(255, run(fmu, script("nomain.scl", "other = 1\n")));
		assertTrue(output.contains("Function main is not defined."), output);
		// A list parameter type is refused even though "1" would be a valid element.
		assertEquals(255, run(fmu, script("list.scl", "main :: [Double] -> <Proc> ()\nmain x = print x\n"), "1"));
		assertTrue(output.contains("Cannot convert command line parameter to type [Double]."), output);
	}
}
