// Stand-in for the SCL compiler (no registry serves SCL). It reads a small part of the language, one
// declaration a line: import "Module", name :: Type, and name p1 ... pn = expression, where an expression
// is made of string literals, whole and decimal numbers, names, parentheses, application and infix +.
// Types are not checked.
package org.daldaren.scl.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daldaren.scl.compiler.elaboration.modules.SCLValue;
import org.daldaren.scl.compiler.errors.CompilationError;
import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.errors.Failure;
import org.daldaren.scl.compiler.module.ImportDeclaration;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.types.Type;
import org.daldaren.scl.runtime.function.Function;

public class SCLCompiler {
	private static final Pattern IMPORT = Pattern.compile("\\s*import\\s+\"([^\"]*)\"\\s*");
	private static final Pattern SIGNATURE = Pattern.compile("\\s*(\\w+)\\s*::(.*)");
	private static final Pattern DEFINITION = Pattern.compile("\\s*(\\w+)((?:\\s+\\w+)*)\\s*=(.*)");
	private static final Pattern TOKEN = Pattern.compile("\\s*(\"[^\"]*\"|\\d+\\.\\d+|\\d+|\\w+|[()+])");

	private final ModuleRepository repository;
	private final Module module = new Module();
	private final List<Module> imported = new ArrayList<>();
	private final Set<String> definedNames = new HashSet<>();
	private final List<CompilationError> errors = new ArrayList<>();
	// The definition being compiled: its line, parameters and tokens with their columns.
	private int line;
	private List<String> parameters;
	private final List<String> tokens = new ArrayList<>();
	private final List<Integer> columns = new ArrayList<>();
	private int position;

	public SCLCompiler(ModuleRepository repository) {
		this.repository = repository;
	}

	public Failable<Module> compile(String text, ImportDeclaration[] imports) {
		for (ImportDeclaration declaration : imports)
			importModule(declaration.moduleName, 0, 0);
		String[] lines = text.split("\r?\n", -1);
		Map<String, Type> signatures = new HashMap<>();
		Map<Integer, Matcher> definitions = new TreeMap<>();
		for (int i = 0; i < lines.length; i++) {
			String trimmed = lines[i].trim();
			Matcher m;
			if (trimmed.isEmpty() || trimmed.startsWith("//"))
				continue;
			if ((m = IMPORT.matcher(lines[i])).matches())
				importModule(m.group(1), i + 1, m.start(1) + 1);
			else if ((m = SIGNATURE.matcher(lines[i])).matches())
				signatures.put(m.group(1), new Type(m.group(2)));
			else if ((m = DEFINITION.matcher(lines[i])).matches()) {
				definitions.put(i + 1, m);
				definedNames.add(m.group(1));
			} else
				errors.add(new CompilationError(i + 1, lines[i].indexOf(trimmed) + 1, "Unexpected line."));
		}
		for (Map.Entry<Integer, Matcher> definition : definitions.entrySet()) {
			Matcher m = definition.getValue();
			line = definition.getKey();
			parameters = m.group(2).isBlank() ? List.of() : Arrays.asList(m.group(2).trim().split("\\s+"));
			Type type = signatures.getOrDefault(m.group(1), new Type("a -> ".repeat(parameters.size()) + "a"));
			try {
				module.addValue(new SCLValue(m.group(1), type, parameters.size(), body(m.group(3), m.start(3))));
			} catch (IllegalStateException e) {
				// The syntax error is recorded.
			}
		}
		return errors.isEmpty() ? new Failable<>(module) : new Failure<>(errors.toArray(new CompilationError[0]));
	}

	private void importModule(String moduleName, int line, int column) {
		Failable<Module> m = repository.getModule(moduleName);
		if (m.didSucceed())
			imported.add(m.getResult());
		else
			errors.add(new CompilationError(line, column, "Cannot import module " + moduleName + "."));
	}

	private Function body(String text, int offset) {
		tokens.clear();
		columns.clear();
		position = 0;
		Matcher m = TOKEN.matcher(text);
		int end = 0;
		while (m.region(end, text.length()).lookingAt()) {
			tokens.add(m.group(1));
			columns.add(offset + m.start(1) + 1);
			end = m.end();
		}
		if (!text.substring(end).isBlank())
			throw syntaxError(offset + end + 1, "Unexpected character.");
		Function expression = expression();
		if (position < tokens.size())
			throw syntaxError(columns.get(position), "Unexpected " + tokens.get(position) + ".");
		return expression;
	}

	// expression = application ('+' application)*, application = atom atom*
	private Function expression() {
		Function left = application();
		while (position < tokens.size() && tokens.get(position).equals("+")) {
			Function plus = name(position++), l = left, r = application();
			left = p -> apply(plus.applyArray(p), l.applyArray(p), r.applyArray(p));
		}
		return left;
	}

	private Function application() {
		Function function = atom();
		List<Function> arguments = new ArrayList<>();
		while (position < tokens.size() && !tokens.get(position).matches("[+)]"))
			arguments.add(atom());
		if (arguments.isEmpty())
			return function;
		return p -> apply(function.applyArray(p), arguments.stream().map(a -> a.applyArray(p)).toArray());
	}

	private Function atom() {
		if (position >= tokens.size())
			throw syntaxError(columns.isEmpty() ? 0 : columns.get(columns.size() - 1), "Expression expected.");
		String token = tokens.get(position);
		if (token.equals("(")) {
			position++;
			Function expression = expression();
			if (position >= tokens.size() || !tokens.get(position).equals(")"))
				throw syntaxError(columns.get(position - 1), "Missing ).");
			position++;
			return expression;
		}
		if (token.matches("[+)]"))
			throw syntaxError(columns.get(position), "Unexpected " + token + ".");
		position++;
		if (token.startsWith("\""))
			return p -> token.substring(1, token.length() - 1);
		if (token.matches("\\d+\\.\\d+"))
			return p -> Double.valueOf(token);
		if (token.matches("\\d+"))
			return p -> Integer.valueOf(token);
		return name(position - 1);
	}

	/** A parameter, a definition of the module or a value of an imported module. */
	private Function name(int index) {
		String name = tokens.get(index);
		int parameter = parameters.indexOf(name);
		if (parameter >= 0)
			return p -> p[parameter];
		if (definedNames.contains(name))
			return p -> module.getValue(name).value();
		for (Module m : imported) {
			SCLValue value = m.getValue(name);
			if (value != null)
				return p -> value.value();
		}
		errors.add(new CompilationError(line, columns.get(index), "Couldn't resolve " + name + "."));
		return p -> null;
	}

	private static Object apply(Object function, Object... arguments) {
		if (!(function instanceof Function))
			throw new IllegalArgumentException(function + " is not a function.");
		return ((Function) function).applyArray(arguments);
	}

	private IllegalStateException syntaxError(int column, String message) {
		errors.add(new CompilationError(line, column, message));
		return new IllegalStateException(message);
	}
}
