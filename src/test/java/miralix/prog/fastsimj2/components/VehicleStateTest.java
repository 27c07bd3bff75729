/*
 * Runs short made-up traces through runF and checks single VehicleState steps. These cover the
 * tyre-grip and power limits that make the vehicle fall behind the trace, regenerative braking
 * into a part-charged battery, and the engine power chosen by the engine-efficiency HEV strategy.
 * Each run uses a new simulator with default constants, unless a test reruns one to start from a
 * given SoC.
 */
package miralix.prog.fastsimj2.components;

import static miralix.prog.fastsimj2.TestFiles.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import miralix.prog.fastsimj2.FASTSimJ2;
import miralix.prog.fastsimj2.FSJSimConstants;
import miralix.prog.fastsimj2.FSJVehicleModelParameters;

public class VehicleStateTest {
	
	@Test
	public void traceSlipsWhenTheTyresCannotGripEnough() {
		FSJVehicleModelParameters cv = vehicle(CV);
		FSJSimConstants simConsts = new FSJSimConstants();
		// Asks for 0 to 60 mph in a single step, far more than the tyres can give.
		VehicleState[] states = runF(cv, new float[]{0f, 60f, 60f}, null).getLastSimVehStates();
		// Grip limit: friction times drive-axle weight fraction times g, divided by 1 + cgHeight *
		// friction / wheelbase for the weight shift. The first step's speed is expected to equal
		// this acceleration converted to mph.
		float maxAccelMS2 = cv.wheelCoefOfFric * cv.driveAxleWeightFrac * simConsts.gravity
				/ (1 + cv.vehCgM * cv.wheelCoefOfFric / cv.wheelBaseM);
		assertEquals(maxAccelMS2 * simConsts.mphPerMps, states[1].speedMPH, 1e-3);
		// Slip is the trace speed minus the speed reached.
		assertEquals(60f - states[1].speedMPH, states[1].speedTraceSlipMPH, 1e-3);
	}
	
	@Test
	public void traceSlipsWhenThePowerIsShort() {
		float[] speedMPH = new float[60];
		float[] grade = new float[60];
		for(int i=0; i<speedMPH.length; i++){
			// Speed climbs 2 mph per step to a 70 mph cap; a grade of 0.25 is a 25% climb.
			speedMPH[i] = Math.min(70f, 2f * i);
			grade[i] = 0.25f;
		}
		FSJVehicleModelParameters cv = vehicle(CV);
		// On the flat the CV keeps up to within 0.01 mph, but on the steep grade it falls more
		// than 5 mph behind.
		assertEquals(0f, runF(cv, speedMPH, null).lastSimSummary().maxSpeedSlipMPH, 0.01f);
		assertTrue(runF(cv, speedMPH, grade).lastSimSummary().maxSpeedSlipMPH > 5f);
	}
	
	@Test
	public void regenerativeBrakingChargesTheBattery() {
		float[] speedMPH = {40f, 40f, 35f, 30f, 25f};
		FASTSimJ2 fsj = runF(vehicle(BEV), speedMPH, null);
		// a full battery has no room for regen; the second run of the same vehicle starts half full
		fsj.runF(vehicle(BEV), null, speedMPH, null, null, 0.5f);
		VehicleState[] states = fsj.getLastSimVehStates();
		assertEquals(0.5f, states[0].relSoC, 0f);
		// Step 1 holds 40 mph, so the battery gives energy; every step after that slows down, so
		// regen must charge it and relSoC must rise each step.
		assertTrue(states[1].batteryUseSLS > 0);
		for(int i=2; i<states.length; i++){
			assertTrue(states[i].regenKW > 0);
			assertTrue(states[i].batteryUseSLS < 0);
			assertTrue(states[i].relSoC > states[i-1].relSoC);
		}
	}
	
	@Test
	public void engineEfficiencyStrategyChargesWithTheEngineAtItsBestPower() {
		float[] speedMPH = new float[10];
		Arrays.fill(speedMPH, 35f);
		FSJVehicleModelParameters hevEE = vehicle(HEV_EE);
		// The engine's most efficient output, which the engine-efficiency strategy is expected to
		// run at while charging.
		float bestKW = new FuelConverterModel(hevEE).powerAtMaxEffKW();
		FASTSimJ2 fsj = new FASTSimJ2(new FSJSimConstants());
		fsj.runFHEV_InitSoCAbs(hevEE, null, speedMPH, null, null, 0.5f);
		VehicleState cruise = fsj.getLastSimVehStates()[9];
		assertTrue(cruise.batteryUseSLS < 0);
		// The check allows 10% of the best power either way.
		assertEquals(bestKW, cruise.fcPowerOut, 0.1f * bestKW);
		// the same HEV with the kinetic energy strategy charges harder, off the engine's best point
		fsj.runFHEV_InitSoCAbs(vehicle(HEV), null, speedMPH, null, null, 0.5f);
		// More than 1.5 times the best power shows the kinetic energy strategy running the engine
		// well above its best point.
		assertTrue(fsj.getLastSimVehStates()[9].fcPowerOut > 1.5f * bestKW);
	}
	
	private static FASTSimJ2 runF(FSJVehicleModelParameters vehModel, float[] speedMPH, float[] grade){
		FASTSimJ2 fsj = new FASTSimJ2(new FSJSimConstants());
		fsj.runF(vehModel, null, speedMPH, grade, null, -1);
		return fsj;
	}
}
