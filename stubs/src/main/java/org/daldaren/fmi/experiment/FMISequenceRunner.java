// Stand-in for the FMI experiment runner (no registry serves it). It names the FMU's model and variables
// and runs the action; the model's own native code is not run, since no FMI runtime is served.
package org.daldaren.fmi.experiment;

import java.io.File;

import org.daldaren.scl.runtime.function.Function;

public class FMISequenceRunner {
	/** Runs the action for the FMU of the file under the id, loading the FMU first if needed; dispose drops it after. */
	public static void runActionFromFile(File file, String id, Function action, boolean dispose) throws Exception {
		String key = file.getAbsolutePath();
		if (!FMUSequenceLoader.LOADED.containsKey(key))
			FMUSequenceLoader.loadFMU(key);
		FMUSequenceLoader.FMU fmu = FMUSequenceLoader.LOADED.get(key);
		System.out.println("Run " + id + " of model " + fmu.modelName() + " with variables " + fmu.variables());
		action.applyArray();
		if (dispose)
			FMUSequenceLoader.LOADED.remove(key);
	}
}
