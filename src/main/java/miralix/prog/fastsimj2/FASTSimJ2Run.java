package miralix.prog.fastsimj2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import miralix.prog.fastsimj2.components.VehicleDriveTrainType;

/**
 * Run-time class that runs simulation based on command line arguments.
 * Three different cases are supported:
 * <dl>
 * <dt>No Arguments given</dt>
 * <dd>GUI</dd>
 * <dt>4 Arguments given</dt>
 * <dd>args[0]: vehicle parameters file</dd>
 * <dd>args[1]: vehicle ID to use -- as found in the vehicle parameters file</dd>
 * <dd>args[2]: name of the output file to write</dd>
 * <dd>args[3]: speed trace file
 * <dt>5 Arguments given</dt>
 * <dd>args[0] to args[2]: as above</dd>
 * <dd>args[3]: speed traces batch file</dd>
 * <dd>args[4]: charging model index</dd>
 * </dl>
 * 
 * @see	FSJVehicleModelParameters
 */
public class FASTSimJ2Run {

	public static void main(String args[]){
		// Any argument count other than 4 or 5, including zero, opens the GUI.
		switch(args.length){
			case(4):
				runSingle(args); //run a single speed trace
				break;
			case(5):
				runMultiple(args); //run a batch of speed traces
				break;
			default:
				new FASTSimJ2GUI();
				break;
		}
	}
	
	private static void runSingle(String args[]){
		//single file and simulate
		String vehicleModelsFile = args[0];
		int chosenVehicleID = Integer.parseInt(args[1]);
		String outputFile = args[2];
		String speedTraceFile = args[3];
		
		//Set up vehicle table (need to expand if accepting multiple files)
		FSJVehModelsTable vehTable = new FSJVehModelsTable(vehicleModelsFile); 
		FSJVehicleModelParameters vehModel = vehTable.getVehicleModel(chosenVehicleID);
		
		//Setup simulator core
		FASTSimJ2 fsj = new FASTSimJ2(new FSJSimConstants()); //should allow modification of the simulation constants
		
		System.out.println("Vehicles Table: " + vehicleModelsFile); 
		System.out.println("Chosen Vehicle ID: " + chosenVehicleID 
				+  " (" + vehModel.name +  ")");
		System.out.println("Speed Trace: " + speedTraceFile);
		
		//Read speed trace file and run the model
		SpeedTraceFile spdTrace = new SpeedTraceFile(speedTraceFile);
		// The null argument and -1 match what the batch path passes for vehicle types other than
		// phev and bev.
		fsj.runC(vehModel, spdTrace.time, spdTrace.speedMPH, spdTrace.grade, null, -1);
		
		//Write output file (trip summary)
		System.out.println("Writing output file: " + outputFile);
		
		// An IOException here stops the run before "Done!" is printed.
		try (FileWriter fWriter = new FileWriter(outputFile)) {
			String lsep = System.getProperty("line.separator");
			fWriter.append(tripSummaryHeader());
			fWriter.append(lsep);
			fWriter.append(tripSummaryString(fsj.lastSimSummary()));
			fWriter.append(lsep);
			fWriter.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		System.out.println("Done!");
	}
	
	private static void runMultiple(String args[]){
		String vehicleModelsFile = args[0];
		int chosenVehicleID = Integer.parseInt(args[1]);
		String outputFile = args[2];
		String speedTracesFile = args[3];
		int chargingModelID = Integer.parseInt(args[4]);
		// The index is the enum's declaration order, so 0 to 3 map to startFull, opp4hr, overnight
		// and never; any other value throws ArrayIndexOutOfBoundsException before any file is
		// opened.
		ChargingModel chgModel = ChargingModel.values()[chargingModelID];
		
		//Setup vehicle table (need to expand if accepting multiple files)
		FSJVehModelsTable vehTable = new FSJVehModelsTable(vehicleModelsFile);
		FSJVehicleModelParameters vehModel = vehTable.getVehicleModel(chosenVehicleID);
		
		//Setup simulator core
		FASTSimJ2 fsj = new FASTSimJ2(new FSJSimConstants());
		
		System.out.println("Vehicles Table: " + vehicleModelsFile);
		System.out.println("Chosen Vehicle ID: " + chosenVehicleID 
				+  " (" + vehModel.name +  ")");
		
		//Read speed traces and run the model
		SpeedTracesBatch spdTracesInfo = new SpeedTracesBatch(speedTracesFile);
		
		System.out.println("Output file: " + outputFile);
		
		try (FileWriter fWriter = new FileWriter(outputFile)) {
			String lsep = System.getProperty("line.separator");
			fWriter.append(tripSummaryHeader());
			fWriter.append(lsep);
			
			// Starts below any real day ID so the first trip always counts as a new day under
			// opp4hr and overnight.
			int lastDayID = -1;
			/* This method will obtain the speed trace file, run the model,
			 * and then write out results for each file
			 */
			for(int i=0; i<spdTracesInfo.speedTracesInfo.length; i++){
				//Read speed trace file and run the model
				String curSpeedTraceFile = spdTracesInfo.speedTracesInfo[i].speedTraceFile;
				System.out.println("Speed Trace: " + curSpeedTraceFile);
				
				SpeedTraceFile spdTrace = new SpeedTraceFile(curSpeedTraceFile);
				
				//The initial state of charge depends on the charging model
				//We need to extract the day and see that we are not on the same day. 
				switch(vehModel.vehPtType){
				case phev:
				case bev:
					float relSoC = 0;
					
					int curDayID = spdTracesInfo.speedTracesInfo[i].dayID;
					
					switch(chgModel){
					case startFull:
						relSoC = 1.0f; //Charge to full
						break;
					case opp4hr:
						// Day IDs must rise through the batch file; a trip whose day ID is not
						// greater than the last charged day counts as the same day, so
						// out-of-order rows skip the full charge.
						if(curDayID>lastDayID){ //first trip of a new day
							relSoC = 1.0f; //Charge to full
							lastDayID = curDayID;
						}else{
							//This is subsequent trip of the day
							//    check for 4hr cut off
							float hrThreshold = 4.0f; //4 hours charging at opportune time only
							// Exactly 4.0 hours already qualifies for a full recharge, since the
							// test is greater than or equal.
							if(spdTracesInfo.speedTracesInfo[i].hoursSinceLastTrip>=hrThreshold){
								relSoC = 1.0f; //Refuel fully
							}else{
								// A negative relative SoC is passed on to runC in place of a
								// charge level; the single-trace run passes -1 the same way.
								relSoC = -1f; //Ignore refuel
							}
						}
						break;
					case overnight:
						if(curDayID>lastDayID){ //first trip of a new day
							relSoC = 1.0f; //Charge to full
							lastDayID = curDayID;
						}else{
							//No charging between trips of the same day
							relSoC = -1f; //Ignore refuel
						}
						break;
					case never:
						relSoC = 0.0f; //Charging never
						break;
					}
					
					fsj.runC(vehModel, spdTrace.time, spdTrace.speedMPH, spdTrace.grade, null,relSoC);
					//The first speed trace is simulated a second time
					if(i==0){
						fsj.runC(vehModel, spdTrace.time, spdTrace.speedMPH, spdTrace.grade, null,relSoC);
					}
					break;
				default:
					// Vehicles of other powertrain types ignore the charging model and day IDs
					// altogether.
					fsj.runC(vehModel, spdTrace.time, spdTrace.speedMPH, spdTrace.grade, null,-1);
				}
				fWriter.append(tripSummaryString(fsj.lastSimSummary()));
				fWriter.append(lsep);
				fWriter.flush();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		System.out.println("Done!");
	}
	
	public enum ChargingModel{
		startFull("Start full"),
		opp4hr("Opportune 4hr"),
		overnight("Overnight Only"),
		never("Never Charge");
		
		public String tag;
		ChargingModel(String c){
			tag = c;
		}
	}
	
	/**
	 * A utility class to read speed traces.
	 * Supported formats:
	 * <dl>
	 * 		<dt>Format 1</dt>
	 * 		<dd>One column, speed in miles per hour</dd>
	 * 		<dt>Format 2</dt>
	 * 		<dd>Two columns: speed in miles per hour, and grade</dd>
	 * 		<dt>Format 3</dt>
	 * 		<dd>Three columns: time, speed in miles per hour, and grade</dd>
	 * </dl>
	 * 
	 * @see FASTSimJ2
	 */
	public static class SpeedTraceFile{
		public float time[];
		public float speedMPH[];
		public float grade[];
		
		public SpeedTraceFile(String fname){
			ArrayList<Float> lstTime = new ArrayList<Float>();
			ArrayList<Float> lstSpeed = new ArrayList<Float>();
			ArrayList<Float> lstGrade = new ArrayList<Float>();
			
			try (BufferedReader readingBuffer = 
						new BufferedReader(new FileReader(fname))) {

				// The header's comma count alone fixes the format for every later line; a header
				// with four or more columns matches no case and leaves all lists empty. An empty
				// file makes readLine return null and split throw NullPointerException.
				String readLine = readingBuffer.readLine(); //read header, and determine the columns
				String[] strSplit = readLine.split(",");
				int numColumns = strSplit.length;
				switch(numColumns){
				case(1): //speed only format
					while ((readLine = readingBuffer.readLine()) != null){
						lstSpeed.add(Float.parseFloat(readLine));
					}
					break;
				case(2): //speed and grade format
					while ((readLine = readingBuffer.readLine()) != null){
						strSplit = readLine.split(",");
						lstSpeed.add(Float.parseFloat(strSplit[0]));
						lstGrade.add(Float.parseFloat(strSplit[1]));
					}
					break;
				case(3): //time, speed, and grade format
					while ((readLine = readingBuffer.readLine()) != null){
						strSplit = readLine.split(",");
						lstTime.add(Float.parseFloat(strSplit[0]));
						lstSpeed.add(Float.parseFloat(strSplit[1]));
						lstGrade.add(Float.parseFloat(strSplit[2]));
					}
					break;
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			
			speedMPH = new float[lstSpeed.size()];
			for(int i=0; i<speedMPH.length; i++){
				speedMPH[i] = lstSpeed.get(i);
			}
			
			// Time is only filled by the three-column format and grade by the two- and
			// three-column ones; otherwise the field stays null rather than empty.
			time = null;
			if(lstTime.size()>0){ //otherwise, will be null
				time = new float[lstTime.size()];
				for(int i=0; i<time.length; i++){
					time[i] = lstTime.get(i);
				}
			}

			grade = null;
			if(lstGrade.size()>0){ //otherwise, will be null
				grade = new float[lstGrade.size()];
				for(int i=0; i<grade.length; i++){
					grade[i] = lstGrade.get(i);
				}
			}
		}
	}
	
	/**
	 * Class to parse speed trace batch file
	 */
	public static class SpeedTracesBatch{
		public SpeedTraceInBatch[] speedTracesInfo;
		
		public SpeedTracesBatch(String fname){
			ArrayList<SpeedTraceInBatch> lst = new ArrayList<SpeedTraceInBatch>();
			
			try (BufferedReader readingBuffer = 
						new BufferedReader(new FileReader(fname))) {

				// The first line is always discarded as a header, even if it holds data.
				String readLine = readingBuffer.readLine(); //header
				
				while ((readLine = readingBuffer.readLine()) != null){
					lst.add(new SpeedTraceInBatch(readLine));
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			
			speedTracesInfo = new SpeedTraceInBatch[lst.size()];
			for(int i=0; i<speedTracesInfo.length; i++){
				speedTracesInfo[i] = lst.get(i);
			}
		}
	}
	
	/**
	 * Speed trace in batch
	 */
	public static class SpeedTraceInBatch{
		public int dayID;
		public float hoursSinceLastTrip;
		public String speedTraceFile;

		/**
		 * Expects at least three comma-separated fields: day ID, hours since last trip, trace file
		 * name. Fewer fields throw ArrayIndexOutOfBoundsException and a non-numeric first or
		 * second field throws NumberFormatException.
		 */
		public SpeedTraceInBatch(String readLine){
			//extract information
			String[] strSplit = readLine.split(",");
			dayID = Integer.parseInt(strSplit[0]);
			hoursSinceLastTrip = Float.parseFloat(strSplit[1]);
			speedTraceFile = strSplit[2];
		}
	}

	/**
	 * Field order must stay in step with tripSummaryHeader, since both build the same CSV row.
	 */
	public static String tripSummaryString(FASTSimJ2.TripCSummary cSummary){
		String strOut = "";
		strOut += cSummary.miles;
		strOut += "," + cSummary.fuelUse;
		strOut += "," + cSummary.batteryUse;
		strOut += "," + cSummary.maxSpeedSlipMPH;
		strOut += "," + cSummary.finalRelSoC;
		strOut += "," + cSummary.seconds;
		strOut += "," + cSummary.secondsIdling;

		//computed quantities
		strOut += "," + cSummary.mpg();
		strOut += "," + cSummary.kwhpm();
		strOut += "," + cSummary.fracIdling();
		
		return strOut;
	}

	/**
	 * Column names and order must match tripSummaryString; changing one without the other
	 * misaligns every output row.
	 */
	public static String tripSummaryHeader(){
		String strOut = "";
		strOut += "miles";
		strOut += "," + "fuelUse";
		strOut += "," + "batteryUse";
		strOut += "," + "maxSpeedSlipMPH";
		strOut += "," + "finalRelSoC";
		strOut += "," + "seconds";
		strOut += "," + "secondsIdling";

		//computed quantities
		strOut += "," + "mpg";
		strOut += "," + "kwhpm";
		strOut += "," + "fracIdling";
		
		return strOut;
	}
	
}
