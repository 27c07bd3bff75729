package miralix.prog.fastsimj2;

import java.io.File;

/**
 * Paths to the sample files under src/test/resources, and the vehicles and traces read from them.
 */
public class TestFiles {
	//rows of vehicles.csv
	public static final int CV = 0, HEV = 1, PHEV = 2, BEV = 3, DIESEL_CV = 4, HEV_EE = 5;
	
	public static String path(String name){
		// The path is relative to the working directory, so tests must run from the project root.
		return new File("src/test/resources", name).getAbsolutePath();
	}
	
	public static FSJVehicleModelParameters vehicle(int id){
		// The file is read anew on every call, so each caller gets a vehicle it can change without
		// affecting other callers.
		return new FSJVehModelsTable(path("vehicles.csv")).getVehicleModel(id);
	}
	
	public static FASTSimJ2Run.SpeedTraceFile trace(String name){
		return new FASTSimJ2Run.SpeedTraceFile(path(name));
	}
	
	/**
	 * Compact run of one vehicle over one trace on a new simulator, as the program's own calls make it.
	 */
	public static FASTSimJ2.TripCSummary runC(int vehicleID, String traceName, float initialRelSoC){
		FASTSimJ2Run.SpeedTraceFile spdTrace = trace(traceName);
		FASTSimJ2 fsj = new FASTSimJ2(new FSJSimConstants());
		fsj.runC(vehicle(vehicleID), spdTrace.time, spdTrace.speedMPH, spdTrace.grade, null, initialRelSoC);
		return fsj.lastSimSummary();
	}
}
