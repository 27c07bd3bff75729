/*
 * Resizes the sample PHEV and BEV for a required range with XEVReModeller, given city and highway
 * speed traces, and checks the returned summary. The summary holds battery and motor multipliers,
 * a new model with a suffixed name, and a minimum SoC taken from the XEVReModellerConstants
 * tables. The base model must come out unchanged. The second test checks the table lookups: linear
 * interpolation between points, clamping outside them, and replacing the tables.
 */
package miralix.prog.fastsimj2.remodel;

import static miralix.prog.fastsimj2.TestFiles.*;
import static org.junit.Assert.*;

import org.junit.Test;

import miralix.prog.fastsimj2.FSJSimConstants;
import miralix.prog.fastsimj2.FSJVehicleModelParameters;

public class XEVReModellerTest {
	
	@Test
	public void longerRangeGivesALargerBattery() {
		XEVReModellerConstants remodConsts = new XEVReModellerConstants();
		XEVReModeller reModeller = new XEVReModeller(remodConsts);
		float[] cityMPH = trace("trace1.csv").speedMPH;
		float[] hwyMPH = trace("hwy.csv").speedMPH;
		for(int id : new int[]{PHEV, BEV}){
			FSJVehicleModelParameters base = vehicle(id);
			String baseBefore = base.toString();
			// The two calls differ only in the range asked for, 30 against 90.
			XEVReModeller.ReModelSummary shortRange = reModeller.reModelXEV(base, 30f, new FSJSimConstants(), cityMPH, hwyMPH);
			XEVReModeller.ReModelSummary longRange = reModeller.reModelXEV(base, 90f, new FSJSimConstants(), cityMPH, hwyMPH);
			assertTrue(longRange.batterySizeMult() > shortRange.batterySizeMult());
			// The toString row is compared to show that resizing did not change any field of the
			// base vehicle.
			assertEquals(baseBefore, base.toString());
			
			FSJVehicleModelParameters resized = longRange.vehModel();
			assertEquals(base.name + "_remodelled", resized.name);
			assertEquals(base.maxEssKwh * longRange.batterySizeMult(), resized.maxEssKwh, 1e-4);
			assertEquals(base.maxMotorKw * longRange.motorPowerMult(), resized.maxMotorKw, 1e-4);
			assertTrue(resized.gliderKg > base.gliderKg);
			// the motor keeps the base vehicle's kW per kg, the fuel tank's mass counted in both
			assertEquals(1f, resized.maxMotorKw / massKg(resized) / (base.maxMotorKw / massKg(base)), 1e-4);
			float minSoc = id == PHEV ? remodConsts.interpolatePHEVMinSoC(resized.maxEssKwh)
					: remodConsts.interpolateBEVMinSoC(resized.maxEssKwh);
			assertEquals(minSoc, resized.minSoc, 0f);
		}
	}
	
	/**
	 * Total mass: glider, cargo and transmission, plus fuel storage from its kWh and kWh per kg,
	 * engine from its kW and kW per kg, motor base plus kg per kW, and battery base plus kg per
	 * kWh.
	 */
	private static float massKg(FSJVehicleModelParameters v) {
		return v.gliderKg + v.cargoKg + v.transKg + v.fuelStorKwh / v.fuelStorKwhPerKg + v.maxFuelConvKw / v.fuelConvKwPerKg
				+ v.mcPeBaseKg + v.mcPeKgPerKw * v.maxMotorKw + v.essBaseKg + v.essKgPerKwh * v.maxEssKwh;
	}
	
	@Test
	public void socLimitsInterpolateAndClampOnBatterySize() {
		XEVReModellerConstants remodConsts = new XEVReModellerConstants();
		// PHEV table: 0.4 to 0.8 at 4.4 kWh, 0.2 to 0.85 at 16 kWh
		assertEquals(0.3f, remodConsts.interpolatePHEVMinSoC(10.2f), 1e-6);
		assertEquals(0.825f, remodConsts.interpolatePHEVMaxSoC(10.2f), 1e-6);
		// Below the first point the table's first value holds (0.4 at 2 kWh), and above the last
		// point its last value holds (0.85 at 40 kWh).
		assertEquals(0.4f, remodConsts.interpolatePHEVMinSoC(2f), 0f);
		assertEquals(0.85f, remodConsts.interpolatePHEVMaxSoC(40f), 0f);
		// the one-point BEV table holds at any size until it is replaced
		assertEquals(0.05f, remodConsts.interpolateBEVMinSoC(60f), 0f);
		// With the new BEV table, 20 kWh is halfway between 10 and 30, so the minimum goes from
		// 0.1 to 0.05 and the maximum from 0.9 to 0.95.
		remodConsts.adjustSoCLimBEV(new float[]{10f, 30f}, new float[]{0.1f, 0f}, new float[]{0.9f, 1f});
		assertEquals(0.05f, remodConsts.interpolateBEVMinSoC(20f), 1e-6);
		assertEquals(0.95f, remodConsts.interpolateBEVMaxSoC(20f), 1e-6);
		// A one-point PHEV table gives the same 0.75 maximum at every size.
		remodConsts.adjustSoCLimPHEV(new float[]{5f}, new float[]{0.25f}, new float[]{0.75f});
		assertEquals(0.75f, remodConsts.interpolatePHEVMaxSoC(10.2f), 0f);
	}
}
