package miralix.prog.fastsimj2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

/**
 * Class for reading and writing to a file with vehicle models.
 * 
 * @see miralix.prog.fastsimj2.FASTSimJ2Run
 */
public class FSJVehModelsTable {
	/**
	 * This array keeps the vehicle models
	 */
	private FSJVehicleModelParameters[] vehModels;
	
	/**
	 * Get the number of vehicle models in the table
	 * @return The number of vehicle models
	 */
	public int numVehicleModels(){
		return vehModels.length;
	}
	
	/**
	 * Get the i-th vehicle model
	 * @param id The ID of the vehicle model (starting from 0)
	 * @return The vehicle model at the given index
	 */
	public FSJVehicleModelParameters getVehicleModel(int id){
		// Throws ArrayIndexOutOfBoundsException for an ID outside 0 to numVehicleModels() - 1; IDs
		// are row positions after the header, not values read from the file.
		return vehModels[id];
	}
	
	/**
	 * Constructor reads vehicle models from a file
	 * 
	 * @param fname The file to read the vhicle models from
	 */
	public FSJVehModelsTable(String fname){
		readFromFile(fname);
	}
	
	/**
	 * Constructor that initializes from an array
	 */
	public FSJVehModelsTable(FSJVehicleModelParameters[] vModels){
		copyFrom(vModels);
	}
	
	/**
	 * Copy constructor
	 * @param other The table to copy
	 */
	public FSJVehModelsTable(FSJVehModelsTable other){
		copyFrom(other);
	}

	/**
	 * Copy from array of vehicle parameters
	 * @param vModels The vehicle parameters used
	 */
	public void copyFrom(FSJVehicleModelParameters[] vModels){
		// Each entry is copied through the FSJVehicleModelParameters copy constructor, so later
		// edits to the source array's objects do not reach this table.
		vehModels = new FSJVehicleModelParameters[vModels.length];
		for(int i=0; i<vehModels.length; i++){
			vehModels[i] = new FSJVehicleModelParameters(vModels[i]);
		}
	}
	
	/**
	 * Copy from another vehicle table
	 * @param otherTable The table to copy from
	 */
	public void copyFrom(FSJVehModelsTable otherTable){
		// Reads the other table's private array directly; a null table throws
		// NullPointerException.
		copyFrom(otherTable.vehModels);
	}
	
	/**
	 * Read from a file to update the vehicle list
	 * @param fname The file to read the vehicle models from
	 */
	public void readFromFile(String fname){
		ArrayList<FSJVehicleModelParameters> lst = new ArrayList<FSJVehicleModelParameters>();

		try (BufferedReader readingBuffer = 
					new BufferedReader(new FileReader(fname))) {

			// The header line is skipped without checking, so its columns are never matched
			// against headerString.
			String readLine = readingBuffer.readLine(); //skip header
			while ((readLine = readingBuffer.readLine()) != null){
				lst.add(new FSJVehicleModelParameters(readLine));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		// Copy to vehModels
		vehModels = new FSJVehicleModelParameters[lst.size()];
		for(int i=0; i<vehModels.length; i++){
			vehModels[i] = lst.get(i);
		}
	}
	
	/**
	 * Write to a file the vehicle records contained in this class
	 */
	public void writeToFile(String fname){
		try (FileWriter fWriter = new FileWriter(fname)) {
			String lsep = System.getProperty("line.separator");
			fWriter.append(headerString());
			fWriter.append(lsep);

			// Rows are written with toString, which must produce the same column order as
			// headerString for readFromFile to read the file back.
			for(int i=0; i<vehModels.length; i++){
				fWriter.append(vehModels[i].toString());
				fWriter.append(lsep);
			}
			fWriter.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * String to hold the vehicle model header
	 * @return CSV header string of the vehicle models
	 */
	private static String headerString(){
		// The last column has no trailing comma; new columns must go before it or the final comma
		// moved.
		String MDL_STR = "Scenario name,";
		MDL_STR += "vehPtType,";
		MDL_STR += "dragCoef,";
		MDL_STR += "frontalAreaM2,";
		MDL_STR += "gliderKg,";
		MDL_STR += "vehCgM,";
		MDL_STR += "driveAxleWeightFrac,";
		MDL_STR += "wheelBaseM,";
		MDL_STR += "cargoKg,";
		MDL_STR += "maxFuelStorKw,";
		MDL_STR += "fuelStorSecsToPeakPwr,";
		MDL_STR += "fuelStorKwh,";
		MDL_STR += "fuelStorKwhPerKg,";
		MDL_STR += "maxFuelConvKw,";
		MDL_STR += "fcEffType,";
		MDL_STR += "fuelConvSecsToPeakPwr,";
		MDL_STR += "fuelConvKwPerKg,";
		MDL_STR += "maxMotorKw,";
		MDL_STR += "motorPeakEff,";
		MDL_STR += "motorSecsToPeakPwr,";
		MDL_STR += "mcPeKgPerKw,";
		MDL_STR += "mcPeBaseKg,";
		MDL_STR += "maxEssKw,";
		MDL_STR += "useMotorKwInsteadOfESS,";
		MDL_STR += "maxEssKwh,";
		MDL_STR += "essKgPerKwh,";
		MDL_STR += "essBaseKg,";
		MDL_STR += "essRountTripEff,";

		MDL_STR += "essLifeCoefA,";
		MDL_STR += "essLifeCoefB,";
		MDL_STR += "wheelInteriaKgM2,";
		MDL_STR += "numWheels,";
		MDL_STR += "wheelRrCoef,";
		MDL_STR += "wheelRadiusM,";
		MDL_STR += "wheelCoefOfFric,";

		MDL_STR += "controlStrategy,";
		MDL_STR += "minSoc,";
		MDL_STR += "maxSoc,";
		MDL_STR += "minSocMph,";
		MDL_STR += "maxSocMph,";
		MDL_STR += "assistKwPerPercOff,";
		MDL_STR += "chgKwPerPercOff,";
		MDL_STR += "percUsableSocPassBuf,";
		MDL_STR += "percFcPwrDoneElec,";
		MDL_STR += "percHighAccBuf,";
		MDL_STR += "mphFcOn,";
		MDL_STR += "kwDemandFcOn,";
		MDL_STR += "altEff,";
		MDL_STR += "chgEff,";
		MDL_STR += "auxKw,";
		MDL_STR += "transKg,";
		MDL_STR += "transEff,";
		MDL_STR += "essToFuelOkError,";
		MDL_STR += "maxRegen";

		return MDL_STR;
	}
}
