package miralix.prog.fastsimj2.remodel;

/**
 * Tunable inputs for the remodeller. The SoC limit tables can be replaced through the adjust
 * methods.
 */
public class XEVReModellerConstants {
	
	/*The following constant defines the non-battery, non-motor component of mass per unit increase (or decrease) in total vehicle KG (representing increase in battery and/or motor KW size)*/
	public float gliderMassCoeffKgPerDeltaKGSimMass = 0.1297447f;
	
	/*Non-glider variable part of vehicle weight for the base PHEV and BEV models*/
	public float phevBase_nonGliderVarMass = 543.9314f; //kg
	/**
	 * These base masses and target ratios are not read by XEVReModeller, which derives both from
	 * the base vehicle it is given.
	 */
	public float bevBase_nonGliderVarMass = 469.24f; //kg
	
	//Target motor power - weight ratios
	public float phevTargetMcKWPerTotKg = 0.0229063f;
	public float bevTargetMcKWPerTotKg = 0.04811185f;
	
	public XEVReModellerConstants() {		
		// PHEV SoC window widens from 0.4 to 0.8 at 4.4 kWh out to 0.2 to 0.85 at 16 kWh.
		phevLimAdjust[0] = new SOCLimValues(4.4f, 0.4f, 0.8f);
		phevLimAdjust[1] = new SOCLimValues(16.0f, 0.2f, 0.85f);
		// A single-point table makes the BEV limits constant (0.05 to 0.94), since both clamp
		// checks return the only entry.
		bevLimAdjust = new SOCLimValues[1];
		bevLimAdjust[0] = new SOCLimValues(24.0f, 0.05f, 0.94f);
	}
	
	/*
	The constants below control the minimum and maximum SoC allowed by the energy storage system
	as a function of the energy storage size
	*/
	
	private class SOCLimValues {
		public float essMaxKWh; public float minSoC; public float maxSoC;
		private SOCLimValues(float essKWh, float minSC, float maxSC) {
			essMaxKWh = essKWh;
			minSoC = minSC;
			maxSoC = maxSC;
		}
	}
	
	//minSoC and maxSoC for non-HEV vehicles is obtained by linear interpolation of the values below - ordered non-decreasing in essMaxKWh
	private SOCLimValues[] phevLimAdjust = new SOCLimValues[2]; //SoC limits for PHEV
	private SOCLimValues[] bevLimAdjust; //SoC limits for BEV
	
	/**
	 * Arrays must be the same length and non-empty, with essKWHs sorted non-decreasing, or the
	 * interpolation breaks.
	 */
	public void adjustSoCLimPHEV(float[] essKWHs, float[] minSoCs, float[] maxSoCs) {
		//no input checking
		phevLimAdjust = new SOCLimValues[essKWHs.length];
		for (int i = 0; i < phevLimAdjust.length; i++) {
			phevLimAdjust[i] = new SOCLimValues(essKWHs[i], minSoCs[i], maxSoCs[i]);
		}
		return;
	}
	
	public void adjustSoCLimBEV(float[] essKWHs, float[] minSoCs, float[] maxSoCs) {
		//no input checking
		bevLimAdjust = new SOCLimValues[essKWHs.length];
		for (int i = 0; i < bevLimAdjust.length; i++) {
			bevLimAdjust[i] = new SOCLimValues(essKWHs[i], minSoCs[i], maxSoCs[i]);
		}
		return;
	}
	
	public float interpolatePHEVMinSoC(float essKWh) {
		// Values outside the table range are clamped to the end points. An empty table throws
		// here.
		if (essKWh <= phevLimAdjust[0].essMaxKWh) return phevLimAdjust[0].minSoC;
		if (essKWh >= phevLimAdjust[phevLimAdjust.length-1].essMaxKWh) return phevLimAdjust[phevLimAdjust.length-1].minSoC;
		
		float retValue = phevLimAdjust[0].minSoC;
		for (int i = 0; i < phevLimAdjust.length-1; i++) {
			if (essKWh >= phevLimAdjust[i].essMaxKWh && essKWh <= phevLimAdjust[i+1].essMaxKWh) {
				// Linear interpolation. For 10.2 kWh: 0.4+(0.2-0.4)*(10.2-4.4)/(16-4.4) = 0.3.
				retValue = phevLimAdjust[i].minSoC + (phevLimAdjust[i+1].minSoC-phevLimAdjust[i].minSoC)*(essKWh-phevLimAdjust[i].essMaxKWh)/(phevLimAdjust[i+1].essMaxKWh-phevLimAdjust[i].essMaxKWh);
				break;
			}
		}
		return retValue;
	}
	
	public float interpolatePHEVMaxSoC(float essKWh) {
		if (essKWh <= phevLimAdjust[0].essMaxKWh) return phevLimAdjust[0].maxSoC;
		if (essKWh >= phevLimAdjust[phevLimAdjust.length-1].essMaxKWh) return phevLimAdjust[phevLimAdjust.length-1].maxSoC;
		
		float retValue = phevLimAdjust[0].maxSoC;
		for (int i = 0; i < phevLimAdjust.length-1; i++) {
			if (essKWh >= phevLimAdjust[i].essMaxKWh && essKWh <= phevLimAdjust[i+1].essMaxKWh) {
				// For 10.2 kWh: 0.8+0.05*5.8/11.6 = 0.825.
				retValue = phevLimAdjust[i].maxSoC + (phevLimAdjust[i+1].maxSoC-phevLimAdjust[i].maxSoC)*(essKWh-phevLimAdjust[i].essMaxKWh)/(phevLimAdjust[i+1].essMaxKWh-phevLimAdjust[i].essMaxKWh);
				break;
			}
		}
		return retValue;
	}
	
	public float interpolateBEVMinSoC(float essKWh) {
		if (essKWh <= bevLimAdjust[0].essMaxKWh) return bevLimAdjust[0].minSoC;
		if (essKWh >= bevLimAdjust[bevLimAdjust.length-1].essMaxKWh) return bevLimAdjust[bevLimAdjust.length-1].minSoC;
		
		float retValue = bevLimAdjust[0].minSoC;
		for (int i = 0; i < bevLimAdjust.length-1; i++) {
			if (essKWh >= bevLimAdjust[i].essMaxKWh && essKWh <= bevLimAdjust[i+1].essMaxKWh) {
				// Two equal essMaxKWh entries would divide by zero, but only if essKWh falls
				// strictly between them, which cannot happen once the clamp checks have passed.
				retValue = bevLimAdjust[i].minSoC + (bevLimAdjust[i+1].minSoC-bevLimAdjust[i].minSoC)*(essKWh-bevLimAdjust[i].essMaxKWh)/(bevLimAdjust[i+1].essMaxKWh-bevLimAdjust[i].essMaxKWh);
				break;
			}
		}
		return retValue;
	}
	
	public float interpolateBEVMaxSoC(float essKWh) {
		if (essKWh <= bevLimAdjust[0].essMaxKWh) return bevLimAdjust[0].maxSoC;
		if (essKWh >= bevLimAdjust[bevLimAdjust.length-1].essMaxKWh) return bevLimAdjust[bevLimAdjust.length-1].maxSoC;
		
		float retValue = bevLimAdjust[0].maxSoC;
		for (int i = 0; i < bevLimAdjust.length-1; i++) {
			if (essKWh >= bevLimAdjust[i].essMaxKWh && essKWh <= bevLimAdjust[i+1].essMaxKWh) {
				retValue = bevLimAdjust[i].maxSoC + (bevLimAdjust[i+1].maxSoC-bevLimAdjust[i].maxSoC)*(essKWh-bevLimAdjust[i].essMaxKWh)/(bevLimAdjust[i+1].essMaxKWh-bevLimAdjust[i].essMaxKWh);
				break;
			}
		}
		return retValue;
	}	
	
	
}
