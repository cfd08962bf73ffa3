/*
 * Eclipse Equinox application entry that loads an FMU model named by the first argument, compiles
 * the SCL script named by the second into a module called Main, and takes that module's main value
 * as the action. actionFromFile hands the action and any converted extra arguments back to start
 * through a map under two fixed keys. With extra arguments the action is applied to them directly;
 * without them it is run by FMISequenceRunner against the FMU file. The process always ends
 * through System.exit in the finally block of start.
 */
package org.peltetix.fmi.profile.product;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.daldaren.fmi.experiment.FMISequenceRunner;
import org.daldaren.fmi.experiment.FMUSequenceLoader;
import org.daldaren.scl.compiler.elaboration.modules.SCLValue;
import org.daldaren.scl.compiler.environment.specification.EnvironmentSpecification;
import org.daldaren.scl.compiler.errors.CompilationErrorFormatter;
import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.errors.Failure;
import org.daldaren.scl.compiler.module.ImportDeclaration;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.source.FileModuleSource;
import org.daldaren.scl.compiler.source.ModuleSource;
import org.daldaren.scl.compiler.source.repository.MapModuleSourceRepository;
import org.daldaren.scl.compiler.types.Type;
import org.daldaren.scl.compiler.types.Types;
import org.daldaren.scl.compiler.types.util.MultiFunction;
import org.daldaren.scl.osgi.SCLOsgi;
import org.daldaren.scl.runtime.function.Function;

public class Application implements IApplication {
	/**
	 * Keys of the map that actionFromFile fills and start reads back.
	 */
	private static final String ACTION_KEY = "action";
	private static final String PARAMS_KEY = "params";
	private static Logger logger = Logger.getLogger(Application.class.getName());
	/**
	 * Imports given to the script module, so it compiles against Builtin and StandardLibrary.
	 */
	public static EnvironmentSpecification BUILTIN_IMPORTS = EnvironmentSpecification.of("Builtin", "", "StandardLibrary", "");

	@Override
	public Object start(IApplicationContext context) throws Exception {
		System.out.println("Starting FMI application...");
		// Stays -1 unless the whole run completes, so any early return or thrown error still exits
		// the process with -1.
		int returnValue = -1;
		try {
			String[] args = (String[]) context.getArguments().get("application.args");
			// For example "model.fmu run.scl 1.5 x" yields the FMU file, the script file and two
			// action parameters.
			if(args.length < 2) {
				logger.severe("At least two parameters, an fmu input file name and script file name, should be given.");
				return EXIT_OK;
			}
			
			logger.info("Finding args...");
			String fmuFile = args[0];
			if (!Files.exists(Paths.get(fmuFile))) {
				throw new FileNotFoundException("Couldn't find model file <" + fmuFile + ">");
			}
			logger.info("FMU File: " + fmuFile);
			
			// The FMU is loaded before the script file is checked or compiled.
			FMUSequenceLoader.loadFMU(fmuFile);
						
			
			String scriptFile = args[1];
			if (!Files.exists(Paths.get(scriptFile))) {
				throw new FileNotFoundException("Couldn't find script file <" + scriptFile + ">");
			}
			logger.info("Script File: " + scriptFile);
			File file = new File(fmuFile);
			logger.info("FMU file initialized...");
			
			logger.info("Finding action...");
			// Arguments after the first two are passed on as strings, to be converted by main's
			// parameter types.
			HashMap<String, Object> actionAndParams = actionFromFile(scriptFile, Arrays.copyOfRange(args, 2, args.length));
			// actionFromFile returns null when the script cannot be compiled or has no main
			Object action_obj = actionAndParams == null ? null : actionAndParams.get(ACTION_KEY);
			Object params_obj = actionAndParams == null ? null : actionAndParams.get(PARAMS_KEY);
			if (action_obj == null) {
				System.out.println("Action was null, cannot proceed. Terminating...");
				return -1;
			}
			
			Function action = (Function) action_obj;
			Object[] params = (Object[]) params_obj;
			// With parameters, the action is applied directly and FMISequenceRunner is not used.
			if (params.length > 0) {
				logger.info("Running action with params...");
				action.applyArray(params);
				logger.info("...returned from action run with params.");
			} 
			else {
				logger.info("Calling FMISequenceRunner.runAction with file and script...");
				String uuid = UUID.randomUUID().toString(); 
				// Without parameters, the action runs against the FMU file under a fresh random
				// id.
				FMISequenceRunner.runActionFromFile(file, uuid, action, true);
				logger.info("...returned from FMISequenceRunner.runAction.");
			}
		
			returnValue = 0;
			logger.info("Returned from runSCLFromFile");
			return EXIT_OK;
			
		} catch (Throwable t) {
			// The throwable is printed and rethrown, but the finally block still runs and exits
			// with -1.
			t.printStackTrace();
			throw t;
		} finally {
			// Runs on every path out of the try, so the process exit code is always returnValue.
			System.exit(returnValue);	
		}
		
	}


	@Override
	public void stop() {
	}
	
	/**
	 * Returns null if the file is missing, compilation fails, main is undefined, or fetching or
	 * converting throws an Exception; otherwise a map with the action and its parameter array.
	 */
	private static HashMap<String, Object> actionFromFile(String filename, String[] parameters) throws IOException {
		logger.info("Finding the action from file...");
		File file = new File(filename);
		if(!file.exists()) {
			logger.severe("Didn't find " + filename + ".");
			return null;
		}
		FileModuleSource source = new FileModuleSource("Main", Application.class.getClassLoader(), file, BUILTIN_IMPORTS.imports.toArray(new ImportDeclaration[BUILTIN_IMPORTS.imports.size()]));
		// Combines the shared SCLOsgi repository with a source repository holding only this script
		// as Main.
		ModuleRepository repository = new ModuleRepository(SCLOsgi.MODULE_REPOSITORY, new MapModuleSourceRepository(new ModuleSource[] {source}));
		logger.info("Compiling script...");
		Failable<Module> module = repository.getModule("Main");
		if(!module.didSucceed()) {
			// Only a Failure carries the errors that are formatted against the script text.
			if(module instanceof Failure)
				System.out.println(CompilationErrorFormatter.toString(source.getSourceText(null), ((Failure)module).errors));
			return null;
		}
		// The SCLValue supplies main's type; its runtime value is fetched separately below.
		SCLValue valueRef = module.getResult().getValue("main");
		if(valueRef == null) {
			System.err.println("Function main is not defined.");
			return null;
		}
		
        try {
            Object value = repository.getValue("Main", "main"); 
        	logger.info("... found the action from the script file.");
        	HashMap<String, Object> result = new HashMap<>();
        	result.put(ACTION_KEY, value);
        	if (parameters.length > 0) {
        		System.out.println("parameters was > 0");
        		Type t = valueRef.getType();
        		// Splits main's type into parameter types for exactly as many arguments as were
        		// given.
        		MultiFunction ft = Types.matchFunction(t, parameters.length);
        		Object[] ps = new Object[parameters.length];
        		for(int i = 0; i < parameters.length; i++) {
        			Type pt = ft.parameterTypes[i];
        			// For main with parameter types Double and String and arguments "2.5" "a", ps
        			// becomes 2.5 and "a"; any other type throws, and a bad number throws while
        			// parsing, both ending in null below.
        			if(Types.equals(pt, Types.DOUBLE))
        				ps[i] = Double.valueOf(parameters[i]);
        			else if(Types.equals(pt, Types.STRING))
        				ps[i] = parameters[i];
        			else if(Types.equals(pt, Types.INTEGER))
        				ps[i] = Integer.valueOf(parameters[i]);
        			else if(Types.equals(pt, Types.FLOAT))
        				ps[i] = Float.valueOf(parameters[i]);
        			else if(Types.equals(pt, Types.BOOLEAN))
        				ps[i] = Boolean.valueOf(parameters[i]);
        			else 
        				throw new RuntimeException("Cannot convert command line parameter to type " + pt + ".");
        			logger.info("ps[" + i + "] = " + ps[i] + " :: " + pt + " (converted from \"" + parameters[i] + "\")");
        		}
        		
        		result.put(PARAMS_KEY, ps);
        		return result;
        	}
        	// An empty array makes start take the FMISequenceRunner path.
        	result.put(PARAMS_KEY, new Object[0]);
            return result;
        }
        catch (Exception e) {
            // Only the message is logged; the null result makes start report a null action and
            // return -1.
            logger.severe(e.getMessage());
            return null;
        }
	}
}
