package miralix.prog.fastsimj2.remodel;

import miralix.prog.fastsimj2.FASTSimJ2;
import miralix.prog.fastsimj2.FSJSimConstants;
import miralix.prog.fastsimj2.FSJVehicleModelParameters;
import miralix.prog.fastsimj2.components.VehicleDriveTrainType;

/**
 * Resizes a PHEV or BEV so its nominal all-electric range meets a target, scaling motor power with
 * the battery so the motor-kW-per-total-kg ratio stays at the base vehicle's value.
 */
public class XEVReModeller {
	
	private XEVReModellerConstants remodConsts;
	
	public XEVReModeller(XEVReModellerConstants remConsts) {
		remodConsts = remConsts;
	}
	
	/**
	 * The base model is copied, not changed. Every early return hands back the summary at the last
	 * multipliers tried, so hitting an iteration cap still gives a result, though not a converged
	 * one.
	 */
	public ReModelSummary reModelXEV(FSJVehicleModelParameters baseVehModel, float reqNominalAERMiles, 
			FSJSimConstants simConsts, float[] ftpMPH, float[] hwfetMPH) {
		
		//First set up constants for remodelling procedure
		ReModelSummary remodelSummary = new ReModelSummary(baseVehModel);
		
		VehicleDriveTrainType driveTrainType = remodelSummary.vehModel.vehPtType;
		float gliderMassCoeff = remodConsts.gliderMassCoeffKgPerDeltaKGSimMass; //simple constant - no switch needed
		float nonGliderVarMass = 0.0f; 
		float targetMcKWPerTotKg = 0.0f;
		
		// The target power-to-mass ratio and the base non-glider variable mass come from the base
		// vehicle itself. For other drivetrain types both stay 0, and the relative error in
		// calcAccelErr then divides by zero.
		switch (driveTrainType) {
		case phev:
			// Unlike the BEV case, this includes fuel converter mass. Fuel tank mass is counted as in
			// setSizeMultipliers, so the glider adjustment at multiplier 1 is zero.
			nonGliderVarMass = baseVehModel.maxFuelConvKw / baseVehModel.fuelConvKwPerKg + 
			baseVehModel.fuelStorKwh / baseVehModel.fuelStorKwhPerKg +
			baseVehModel.transKg +
			baseVehModel.mcPeBaseKg + baseVehModel.mcPeKgPerKw * baseVehModel.maxMotorKw +
			baseVehModel.essBaseKg + baseVehModel.essKgPerKwh * baseVehModel.maxEssKwh;
			float totMassPHEV = nonGliderVarMass + baseVehModel.gliderKg + baseVehModel.cargoKg;
			targetMcKWPerTotKg = baseVehModel.maxMotorKw /  totMassPHEV;
			break;
		case bev:
			nonGliderVarMass = baseVehModel.fuelStorKwh / baseVehModel.fuelStorKwhPerKg +
			baseVehModel.transKg +
			baseVehModel.mcPeBaseKg + baseVehModel.mcPeKgPerKw * baseVehModel.maxMotorKw +
			baseVehModel.essBaseKg + baseVehModel.essKgPerKwh * baseVehModel.maxEssKwh;
			float totMassBEV = nonGliderVarMass + baseVehModel.gliderKg + baseVehModel.cargoKg;
			targetMcKWPerTotKg = baseVehModel.maxMotorKw /  totMassBEV;
			break;
		default:			
		}
			
		//Use a bracketing approach to find battery size multiplier to satisfy driving range condition
		//assume vehicle pre-strategized and do not need to re-run strategy optimiser
		int nMaxIter = 24; //max number of bracketing search iterations
		float errTol = 0.00001f; //relative range error convergence tolerance
		float stepMult = 2.0f; //step multiplier on failing to bracket root
		float bsLB = 1.0f; //battery size lower bound
		setBatterySizeMultiplier(remodelSummary, bsLB, gliderMassCoeff, nonGliderVarMass, targetMcKWPerTotKg, driveTrainType);
		float lbErr = calcRangeErr(remodelSummary.vehModel, simConsts, ftpMPH, hwfetMPH, reqNominalAERMiles);
		float bsUB = bsLB;//battery size upper bound
		float ubErr = lbErr;
		// A negative error means the range is short, so the upper bound doubles (1, 2, 4, ...)
		// until the range reaches the target and the root is bracketed between bsLB and bsUB.
		if (lbErr < -errTol) { //bracket root moving upward
			int iCount = 0;
			bsUB *= stepMult;
			setBatterySizeMultiplier(remodelSummary, bsUB, gliderMassCoeff, nonGliderVarMass, targetMcKWPerTotKg, driveTrainType);
			ubErr = calcRangeErr(remodelSummary.vehModel, simConsts, ftpMPH, hwfetMPH, reqNominalAERMiles);
			while (ubErr < 0) {
				bsUB *= stepMult;
				setBatterySizeMultiplier(remodelSummary, bsUB, gliderMassCoeff, nonGliderVarMass, targetMcKWPerTotKg, driveTrainType);
				ubErr = calcRangeErr(remodelSummary.vehModel, simConsts, ftpMPH, hwfetMPH, reqNominalAERMiles);
				if (++iCount > nMaxIter) {
					return remodelSummary;
				}
			}
		} else if (lbErr > errTol) { //bracket root moving downward
			int iCount = 0;
			bsLB *= 1.0f/stepMult;
			setBatterySizeMultiplier(remodelSummary, bsLB, gliderMassCoeff, nonGliderVarMass, targetMcKWPerTotKg, driveTrainType);
			lbErr = calcRangeErr(remodelSummary.vehModel, simConsts, ftpMPH, hwfetMPH, reqNominalAERMiles);
			while (lbErr > 0) {
				bsLB *= 1.0f/stepMult;
				setBatterySizeMultiplier(remodelSummary, bsLB, gliderMassCoeff, nonGliderVarMass, targetMcKWPerTotKg, driveTrainType);
				lbErr = calcRangeErr(remodelSummary.vehModel, simConsts, ftpMPH, hwfetMPH, reqNominalAERMiles);
				if (++iCount > nMaxIter) {
					return remodelSummary;
				}
			}
		} else { //initial point is within tolerance
			return remodelSummary;
		}
		//Do the bisection search with bracket limits
		int iCount = 0;
		// Bisection assumes range rises with battery multiplier, so a negative error moves the
		// lower bound and a positive one moves the upper bound.
		float bsTry = 0.5f*(bsLB+bsUB);
		setBatterySizeMultiplier(remodelSummary, bsTry, gliderMassCoeff, nonGliderVarMass, targetMcKWPerTotKg, driveTrainType);
		float errTry = calcRangeErr(remodelSummary.vehModel, simConsts, ftpMPH, hwfetMPH, reqNominalAERMiles);
		while (Math.abs(errTry) > errTol) {
			if (errTry < 0) {
				bsLB = bsTry;
				lbErr = errTry;
			} else {
				bsUB = bsTry;
				ubErr = errTry;
			}
			bsTry = 0.5f*(bsLB+bsUB);
			setBatterySizeMultiplier(remodelSummary, bsTry, gliderMassCoeff, nonGliderVarMass, targetMcKWPerTotKg, driveTrainType);
			errTry = calcRangeErr(remodelSummary.vehModel, simConsts, ftpMPH, hwfetMPH, reqNominalAERMiles);
			if (++iCount > nMaxIter) {
				return remodelSummary;
			}
		}
		
		return remodelSummary;
	}
		
	/**
	 * Relative error: a 40 mile range against a 50 mile target gives (40-50)/50 = -0.2. A required
	 * range of 0 divides by zero.
	 */
	private float calcRangeErr(FSJVehicleModelParameters vehModel, FSJSimConstants simConsts, float[] ftpMPH, float[] hwfetMPH, float reqNominalAERMiles) {
		//relative error of nominal all-electric range against the required range
		float nomRangeMiles = calcNomAERMiles(vehModel, simConsts, ftpMPH, hwfetMPH);
		return (nomRangeMiles - reqNominalAERMiles)/(reqNominalAERMiles);
	}
	
	/**
	 * Runs each cycle once, derates the energy use, then blends 43% city with 57% highway.
	 * Example: 0.25 kWh/mi FTP gives 0.003259+1.1805*0.25 = 0.2984.
	 */
	private float calcNomAERMiles(FSJVehicleModelParameters vehModel, FSJSimConstants simConsts, float[] ftpMPH, float[] hwfetMPH) {
		FASTSimJ2 fsmj = new FASTSimJ2(simConsts);
		fsmj.runC(vehModel, null, ftpMPH, null, null, 1.0f);
		float ftpKWHPM = fsmj.lastSimSummary().kwhpm();
		//apply c- and d-factors to adjust ftp value
		float ftpDerated = 0.003259f+1.1805f*ftpKWHPM;
		//now calculate hwfet kwh/m
		fsmj.runC(vehModel, null, hwfetMPH, null, null, 1.0f);
		float hwfetKWHPM = fsmj.lastSimSummary().kwhpm();
		float hwfetDerated = 0.001376f+1.3466f*hwfetKWHPM;
		//apply city/highway adjustment factors: 43% city; 57% highway
		float combDeratedKWHPM = 0.43f*ftpDerated+0.57f*hwfetDerated;
		// Only the usable SoC window counts. 10 kWh with SoC limits 0.2 to 0.85 gives 6.5 kWh.
		float swingKWh = vehModel.maxEssKwh*(vehModel.maxSoc-vehModel.minSoc);
		float aerMiles = swingKWh/combDeratedKWHPM;
		return aerMiles;
	}
	
	/**
	 * For a fixed battery multiplier, finds the motor multiplier that restores the target
	 * power-to-mass ratio. This is an inner search, run on every outer range-search step.
	 */
	private void setBatterySizeMultiplier(ReModelSummary rmSummary, float batterySizeMult, 
			float gliderMassCoeff, float nonGliderVarMass, float targetMcKWPerTotKg, VehicleDriveTrainType driveTrainType) {
		//express motor power multiplier as function of battery energy multiplier using bracketing routine		
		float stepSizeMult = 2.0f; //step multiplier 
		float errTol = 0.00001f; //convergence tolerance
		int nMaxIter = 50; //max number of bracketing iterations
		float mcmLB = 1.0f; //lower bound motor power multiplier
		setSizeMultipliers(rmSummary, batterySizeMult, mcmLB, gliderMassCoeff, nonGliderVarMass, driveTrainType);
		float errLB = calcAccelErr(rmSummary, targetMcKWPerTotKg);
		float mcmUB = 0.0f; //upper bound motor power multiplier
		float errUB = 0.0f;
		
		int iCount = 0;
		//Bracket search 
		if (errLB < -errTol) { //bracket root moving upward
			mcmUB = mcmLB*stepSizeMult;
			setSizeMultipliers(rmSummary, batterySizeMult, mcmUB, gliderMassCoeff, nonGliderVarMass, driveTrainType);
			errUB = calcAccelErr(rmSummary, targetMcKWPerTotKg);
			while (errUB < 0) {
				mcmUB *= stepSizeMult;
				setSizeMultipliers(rmSummary, batterySizeMult, mcmUB, gliderMassCoeff, nonGliderVarMass, driveTrainType);
				errUB = calcAccelErr(rmSummary, targetMcKWPerTotKg);
				if (++iCount > nMaxIter) {
					return;
				}
			}
		} else if (errLB > errTol) { //bracket root moving downward
			// The start point 1 overshoots, so it becomes the upper bound while the lower bound
			// halves.
			mcmUB = mcmLB;
			errUB = errLB;
			mcmLB *= 1.0f/stepSizeMult;
			setSizeMultipliers(rmSummary, batterySizeMult, mcmLB, gliderMassCoeff, nonGliderVarMass, driveTrainType);
			errLB = calcAccelErr(rmSummary, targetMcKWPerTotKg);
			while (errLB > 0) {
				mcmLB *= 1.0f/stepSizeMult;
				setSizeMultipliers(rmSummary, batterySizeMult, mcmLB, gliderMassCoeff, nonGliderVarMass, driveTrainType);
				errLB = calcAccelErr(rmSummary, targetMcKWPerTotKg);
				if (++iCount > nMaxIter) {
					return;
				}
			}
		} else { //existing motor within default tolerance
			return;
		}
		
		//Do the bisection search with bracket limits
		iCount = 0;
		float curTry = 0.5f*(mcmLB+mcmUB);
		setSizeMultipliers(rmSummary, batterySizeMult, curTry, gliderMassCoeff, nonGliderVarMass, driveTrainType);
		float curErr = calcAccelErr(rmSummary, targetMcKWPerTotKg);
		while (Math.abs(curErr) > errTol) {
			if (curErr < 0) { //use new lb/ub
				mcmLB = curTry;
			} else { //use new lb/ub
				mcmUB = curTry;
			}
			curTry = 0.5f*(mcmLB+mcmUB);
			setSizeMultipliers(rmSummary, batterySizeMult, curTry, gliderMassCoeff, nonGliderVarMass, driveTrainType);
			curErr = calcAccelErr(rmSummary, targetMcKWPerTotKg);
			if (++iCount > nMaxIter) {
				return;
			}
		}
		return;
	}
	
	/**
	 * The order matters. Motor and battery sizes must be set before the SoC limits and the glider
	 * mass, because both are derived from the new maxEssKwh and maxMotorKw.
	 */
	private void setSizeMultipliers(ReModelSummary rmSummary, float batterySizeMult, float motorPowerMult,
			float gliderMassCoeff, float nonGliderVarMass, VehicleDriveTrainType driveTrainType) {
		rmSummary.batterySizeMult = batterySizeMult;
		rmSummary.motorPowerMult = motorPowerMult;
		//Set new max motor power according to motor power multiplier
		rmSummary.vehModel.maxMotorKw = motorPowerMult * rmSummary.baseModel.maxMotorKw;
		//Set new max energy storage according to battery multiplier
		rmSummary.vehModel.maxEssKwh = batterySizeMult * rmSummary.baseModel.maxEssKwh;
		rmSummary.vehModel.maxEssKw = batterySizeMult * rmSummary.baseModel.maxEssKw;
		
		//Set new min and max SoCs based on battery size
		if (driveTrainType == VehicleDriveTrainType.phev) {
			rmSummary.vehModel.minSoc = remodConsts.interpolatePHEVMinSoC(rmSummary.vehModel.maxEssKwh);
			rmSummary.vehModel.maxSoc = remodConsts.interpolatePHEVMaxSoC(rmSummary.vehModel.maxEssKwh);
		} else if (driveTrainType == VehicleDriveTrainType.bev) {
			rmSummary.vehModel.minSoc = remodConsts.interpolateBEVMinSoC(rmSummary.vehModel.maxEssKwh);
			rmSummary.vehModel.maxSoc = remodConsts.interpolateBEVMaxSoC(rmSummary.vehModel.maxEssKwh);
		}
		
		//Adjust glider mass according to change in non-glider, variable mass
		float transMass = rmSummary.vehModel.transKg;
		float fcMass = rmSummary.vehModel.maxFuelConvKw/rmSummary.vehModel.fuelConvKwPerKg;
		float tankMass = rmSummary.vehModel.fuelStorKwh/rmSummary.vehModel.fuelStorKwhPerKg;
		float mcMass = rmSummary.vehModel.mcPeBaseKg + rmSummary.vehModel.maxMotorKw*rmSummary.vehModel.mcPeKgPerKw;
		float essMass = rmSummary.vehModel.essBaseKg + rmSummary.vehModel.maxEssKwh*rmSummary.vehModel.essKgPerKwh;
		// Only a fraction of the change in component mass is added to the glider. A component mass
		// growth of 100 kg over the base adds 100*0.1297447 ≈ 13 kg with the default coefficient.
		float adjustmentToGliderMass = (transMass + fcMass + tankMass + mcMass + essMass - nonGliderVarMass) * gliderMassCoeff;
		rmSummary.vehModel.gliderKg = rmSummary.baseModel.gliderKg + adjustmentToGliderMass;
		return;
	}
	
	private float calcAccelErr(ReModelSummary rmSummary, float targetMcKWPerTotKg) {
		//need to calculate total vehicle mass and compare to new max motor power		
		float fcMass = rmSummary.vehModel.maxFuelConvKw/rmSummary.vehModel.fuelConvKwPerKg;
		float tankMass = rmSummary.vehModel.fuelStorKwh/rmSummary.vehModel.fuelStorKwhPerKg;
		float mcMass = rmSummary.vehModel.mcPeBaseKg + rmSummary.vehModel.maxMotorKw*rmSummary.vehModel.mcPeKgPerKw;
		float essMass = rmSummary.vehModel.essBaseKg + rmSummary.vehModel.maxEssKwh*rmSummary.vehModel.essKgPerKwh;
		float transMass = rmSummary.vehModel.transKg;
		float gliderMass = rmSummary.vehModel.gliderKg;
		float cargoMass = rmSummary.vehModel.cargoKg;
		float totalVehMass = gliderMass + cargoMass + tankMass + fcMass + mcMass + essMass + transMass;
		// Relative deviation of kW per total kg from the target. It is positive when the motor is
		// oversized for the current mass.
		return (rmSummary.vehModel.maxMotorKw/totalVehMass - targetMcKWPerTotKg)/(targetMcKWPerTotKg);
	}
	
	/**
	 * Holds an untouched copy of the base model and the working model that the searches keep
	 * changing. The vehModel() getter returns a copy, so callers cannot change the stored state.
	 */
	public class ReModelSummary {		
		private FSJVehicleModelParameters baseModel;
		private FSJVehicleModelParameters vehModel;
		private float batterySizeMult;
		private float motorPowerMult;
		
		public FSJVehicleModelParameters vehModel() {
			return new FSJVehicleModelParameters(vehModel);
		}
		public float batterySizeMult() {
			return batterySizeMult;
		}
		public float motorPowerMult() {
			return motorPowerMult;
		}
		
		private ReModelSummary(FSJVehicleModelParameters baseVehModel) {
			baseModel = new FSJVehicleModelParameters(baseVehModel);
			vehModel = new FSJVehicleModelParameters(baseVehModel);
			// The suffix marks the copy as the resized vehicle.
			vehModel.name = baseModel.name + "_remodelled";
			batterySizeMult = 1.0f;
			motorPowerMult = 1.0f;
		}
		
		
	}
	
}
