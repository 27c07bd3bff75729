package miralix.prog.fastsimj2;

import miralix.prog.fastsimj2.components.EnergyMgmtControlStrategy;
import miralix.prog.fastsimj2.components.FuelConverterEffType;
import miralix.prog.fastsimj2.components.VehicleDriveTrainType;

/**
 * One vehicle's parameters as public fields, read from and written back to a 54-field
 * comma-separated line in a fixed column order.
 */
public class FSJVehicleModelParameters {
	//vehicle identification
		public String name;						//user identifying string
		public VehicleDriveTrainType vehPtType;	//drive train type
		
		//vehicle body properties
		public float dragCoef;				//drag coefficient, []
		public float frontalAreaM2;			//frontal area, m^2
		public float gliderKg;				//empty body weight, kg
		public float vehCgM;					//center of gravity displacement, m
		public float driveAxleWeightFrac;	//fraction of load on drive axle, []
		public float wheelBaseM;				//axle seperation, m
		public float cargoKg;				//added cargo, kg
		
		//fuel convertor parameters
		public float maxFuelStorKw;			//max power of fuel storage sys, kW
		public float fuelStorSecsToPeakPwr;	//time required to reach peak power, s
		public float fuelStorKwh;			//stored fuel capacity, kWh
		public float fuelStorKwhPerKg;		//stored fuel mass ratio, kWhr/kg
		
		public float maxFuelConvKw;			//engine power rating, kW
		public FuelConverterEffType fcEffType;	//efficiency type, Spark Ignition, Atkinson, or Diesel
		public float fuelConvSecsToPeakPwr;	//time required to reach peak power, s
		public float fuelConvKwPerKg;		//engine power to mass ratio, kW/kg
		
		//electric motor parameters
		public float maxMotorKw;				//rated power, kW
		public float motorPeakEff;			//peak efficiency, [], 0-1
		public float motorSecsToPeakPwr;		//time required to reach peak power, s
		public float mcPeKgPerKw;			//power electronics mass factor, [kg/kW] 0 - 2
		public float mcPeBaseKg;				//power electronics base weight, kg
		
		//energy storage System
		public float maxEssKw;				//rated battery power, kW
		public boolean useMotorKwInsteadOfESS;
		public float maxEssKwh;				//rated battery energy, kWh, with allowable depth of discharge applied
		public float essKgPerKwh;			//battery mass to energy ratio, [kg/kWh]
		public float essBaseKg;				//battery base weight, kg
		public float essRountTripEff;			//one-way trip efficiency, []
		public float essLifeCoefA;			//parameter of function giving battery life as function of DOD, []
		public float essLifeCoefB;			//parameter of function giving battery life as function of DOD, []
		
		//wheel parameters
		public float wheelInteriaKgM2;			//wheel inertia, kg-m^2
		public float numWheels;				//number of wheels
		public float wheelRrCoef;			//wheel rolling resistance, []
		public float wheelRadiusM;			//wheel radius, m
		public float wheelCoefOfFric;		//coefficient of friction
		
		//Control Strategy
		public EnergyMgmtControlStrategy controlStrategy; // control strategy
		public float minSoc;					// Minimum battery SOC, []
		public float maxSoc;					// Maximum battery SOC, []
		public float minSocMph;				// Speed at which minimum SOC is held, mph
		public float maxSocMph;				// Speed at which maximum SOC is held, mph
		public float assistKwPerPercOff;		// battery-assist discharging power, kW/%off 
		public float chgKwPerPercOff;		// regenerative braking charging power, kW/%off
		public float percUsableSocPassBuf;	// energy waiting to be regained by regenerative braking if SOC has not been depleted, kWh/kWh
		public float percFcPwrDoneElec;		//fraction of maximum engine power shared by regenerative braking and kWdemand
		public float percHighAccBuf;		//buffer for providing large accelerations
		public float mphFcOn;				//minimum vehicle speed when engine on, mph
		public float kwDemandFcOn;			//minimum engine operating level for high speed cruising or startup with excess power demand, kW
		
		public float altEff;					//alternator efficiency
		public float chgEff;					//charging efficiency
		public float auxKw;					//auxiliary load power, kW
		public float transKg;				//transmission mass, kg
		public float transEff;				//full throttle transmission efficiency
		public float essToFuelOkError;		//allowable energy error 
		public float maxRegen;				// maximum regeneration efficiency
		
	/**
	 * Throws on fewer than 54 fields, on non-numeric text in a numeric column or on an enum code
	 * outside its range.
	 */
	public FSJVehicleModelParameters(String csvLine) {
		parseCSVLine(csvLine);
	}
	
	/**
	 * Copies by writing the source to a CSV line and parsing it back, so every field must
	 * round-trip through toString and parseCSVLine.
	 */
	public FSJVehicleModelParameters(FSJVehicleModelParameters vehModel) {
		parseCSVLine(vehModel.toString());
	}
	
	/**
	 * Column order here must match toString exactly; adding a field means adding it at the same
	 * index in both places.
	 */
	public void parseCSVLine(String csvLine) {
		// Plain split with no quoting, so a name containing a comma shifts every later column.
		String[] strSplit = csvLine.split(",");
		name = strSplit[0];
		// Enum codes in the file are 1-based: code 1 maps to ordinal 0; a code of 0 or above the
		// enum size throws.
		vehPtType = VehicleDriveTrainType.values()[Integer.parseInt(strSplit[1])-1];
		
		dragCoef = Float.parseFloat(strSplit[2]);
		frontalAreaM2 = Float.parseFloat(strSplit[3]);
		gliderKg = Float.parseFloat(strSplit[4]);
		vehCgM = Float.parseFloat(strSplit[5]);
		driveAxleWeightFrac = Float.parseFloat(strSplit[6]);
		wheelBaseM = Float.parseFloat(strSplit[7]);
		cargoKg = Float.parseFloat(strSplit[8]);
		
		maxFuelStorKw = Float.parseFloat(strSplit[9]);
		fuelStorSecsToPeakPwr = Float.parseFloat(strSplit[10]);
		fuelStorKwh = Float.parseFloat(strSplit[11]);
		fuelStorKwhPerKg = Float.parseFloat(strSplit[12]);
		
		maxFuelConvKw = Float.parseFloat(strSplit[13]);
		fcEffType = FuelConverterEffType.values()[Integer.parseInt(strSplit[14])-1];
		fuelConvSecsToPeakPwr = Float.parseFloat(strSplit[15]);
		fuelConvKwPerKg = Float.parseFloat(strSplit[16]);
		
		maxMotorKw = Float.parseFloat(strSplit[17]);
		motorPeakEff = Float.parseFloat(strSplit[18]);
		motorSecsToPeakPwr = Float.parseFloat(strSplit[19]);
		mcPeKgPerKw = Float.parseFloat(strSplit[20]);
		mcPeBaseKg = Float.parseFloat(strSplit[21]);
		
		maxEssKw = Float.parseFloat(strSplit[22]);
		// Any nonzero integer sets the flag, while toString writes it back only as 0 or 1.
		useMotorKwInsteadOfESS = false;
		if(Integer.parseInt(strSplit[23]) != 0)
			useMotorKwInsteadOfESS = true;
		maxEssKwh = Float.parseFloat(strSplit[24]);
		essKgPerKwh = Float.parseFloat(strSplit[25]);
		essBaseKg = Float.parseFloat(strSplit[26]);
		essRountTripEff = Float.parseFloat(strSplit[27]);
		essLifeCoefA = Float.parseFloat(strSplit[28]);
		essLifeCoefB = Float.parseFloat(strSplit[29]);
		
		wheelInteriaKgM2 = Float.parseFloat(strSplit[30]);
		numWheels = Float.parseFloat(strSplit[31]);
		wheelRrCoef = Float.parseFloat(strSplit[32]);
		wheelRadiusM = Float.parseFloat(strSplit[33]);
		wheelCoefOfFric = Float.parseFloat(strSplit[34]);
		
		controlStrategy = EnergyMgmtControlStrategy.values()[Integer.parseInt(strSplit[35])-1];
		minSoc = Float.parseFloat(strSplit[36]);
		maxSoc = Float.parseFloat(strSplit[37]);
		minSocMph = Float.parseFloat(strSplit[38]);
		maxSocMph = Float.parseFloat(strSplit[39]);
		assistKwPerPercOff = Float.parseFloat(strSplit[40]);
		chgKwPerPercOff = Float.parseFloat(strSplit[41]);
		percUsableSocPassBuf = Float.parseFloat(strSplit[42]);
		percFcPwrDoneElec = Float.parseFloat(strSplit[43]);
		percHighAccBuf = Float.parseFloat(strSplit[44]);
		mphFcOn = Float.parseFloat(strSplit[45]);
		kwDemandFcOn = Float.parseFloat(strSplit[46]);
		
		altEff = Float.parseFloat(strSplit[47]);
		chgEff = Float.parseFloat(strSplit[48]);
		auxKw = Float.parseFloat(strSplit[49]);
		transKg = Float.parseFloat(strSplit[50]);
		transEff = Float.parseFloat(strSplit[51]);
		essToFuelOkError = Float.parseFloat(strSplit[52]);
		maxRegen = Float.parseFloat(strSplit[53]);
	}
	
	public String toString() {
		int useMotorKwInsteadOfESSInt = 0;
		if(useMotorKwInsteadOfESS)
			useMotorKwInsteadOfESSInt = 1;
		// Enums are written as ordinal+1 to match the 1-based codes read by parseCSVLine.
		return name+","+(vehPtType.ordinal()+1)+","			//vehPtType
				+dragCoef+","+frontalAreaM2+","+gliderKg+","+vehCgM+","+driveAxleWeightFrac+","+wheelBaseM+","+cargoKg				//body properties
				+","+maxFuelStorKw+","+fuelStorSecsToPeakPwr+","+fuelStorKwh+","+fuelStorKwhPerKg										//fuel convertor
				+","+maxFuelConvKw+","+(fcEffType.ordinal()+1)+","+fuelConvSecsToPeakPwr+","+fuelConvKwPerKg								//fuel convertor
				+","+maxMotorKw+","+motorPeakEff+","+motorSecsToPeakPwr+","+mcPeKgPerKw+","+mcPeBaseKg									//electric motor
				+","+maxEssKw+","+useMotorKwInsteadOfESSInt+","+maxEssKwh+","+essKgPerKwh+","+essBaseKg+","+essRountTripEff+","+essLifeCoefA+","+essLifeCoefB					//energy storage system
				+","+wheelInteriaKgM2+","+numWheels+","+wheelRrCoef+","+wheelRadiusM+","+wheelCoefOfFric									//wheel parameters
				+","+(controlStrategy.ordinal()+1)+","+minSoc+","+maxSoc+","+minSocMph+","+maxSocMph+","+ assistKwPerPercOff																//control strategy
				+","+chgKwPerPercOff+","+percUsableSocPassBuf+","+percFcPwrDoneElec+","+percHighAccBuf+","+mphFcOn+","+kwDemandFcOn
				+","+altEff+","+chgEff+","+auxKw+","+transKg+","+transEff+","+essToFuelOkError+","+maxRegen;
	}
}
