/*
 * Checks the vehicle table's file round trip and how its rows map to enum values. A vehicle's
 * toString is one comma-separated row of 54 columns, which writeToFile writes and the one-string
 * constructor parses back. Both copy constructors are expected to hold their own vehicles, so
 * later changes to the source table do not show in them.
 */
package miralix.prog.fastsimj2;

import static miralix.prog.fastsimj2.TestFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.UncheckedIOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import miralix.prog.fastsimj2.components.EnergyMgmtControlStrategy;
import miralix.prog.fastsimj2.components.FuelConverterEffType;
import miralix.prog.fastsimj2.components.VehicleDriveTrainType;

public class FSJVehModelsTableTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void writtenTableReadsBackUnchanged() {
		FSJVehModelsTable table = new FSJVehModelsTable(path("vehicles.csv"));
		assertEquals(6, table.numVehicleModels());
		String copyFile = new File(tmp.getRoot(), "vehicles.csv").getPath();
		table.writeToFile(copyFile);
		FSJVehModelsTable readBack = new FSJVehModelsTable(copyFile);
		assertEquals(table.numVehicleModels(), readBack.numVehicleModels());
		// Rows are compared as text because toString is the same form the file holds.
		for(int i=0; i<table.numVehicleModels(); i++){
			assertEquals(table.getVehicleModel(i).toString(), readBack.getVehicleModel(i).toString());
		}
		assertThrows(UncheckedIOException.class,
				() -> table.writeToFile(new File(tmp.getRoot(), "no/such/folder/vehicles.csv").getPath()));
		
		// the copies hold their own vehicles
		FSJVehModelsTable copy = new FSJVehModelsTable(table);
		FSJVehModelsTable fromArray = new FSJVehModelsTable(new FSJVehicleModelParameters[]{table.getVehicleModel(BEV)});
		// The names are changed only after both copies were made, so the copies must still show
		// the old names.
		table.getVehicleModel(CV).name = "changed";
		table.getVehicleModel(BEV).name = "changed";
		assertEquals("Sedan CV", copy.getVehicleModel(CV).name);
		assertEquals("Sedan BEV", fromArray.getVehicleModel(0).name);
	}
	
	@Test
	public void codesInTheFileStartAtOne() {
		FSJVehicleModelParameters diesel = vehicle(DIESEL_CV);
		assertEquals(VehicleDriveTrainType.cv, diesel.vehPtType);
		assertEquals(FuelConverterEffType.diesel, diesel.fcEffType);
		assertEquals(EnergyMgmtControlStrategy.engineEfficiency, diesel.controlStrategy);
		assertEquals(VehicleDriveTrainType.bev, vehicle(BEV).vehPtType);
		
		// Enum codes in the row count from one. Writing 0 into column 1 below is expected to make
		// parsing throw ArrayIndexOutOfBoundsException.
		String[] cols = diesel.toString().split(",");
		assertEquals(54, cols.length);
		assertEquals("1", cols[1]);
		assertEquals("3", cols[14]);
		assertEquals("2", cols[35]);
		cols[1] = "0";
		assertThrows(ArrayIndexOutOfBoundsException.class,
				() -> new FSJVehicleModelParameters(String.join(",", cols)));
	}
}
