package miralix.prog.fastsimj2.components;

import static miralix.prog.fastsimj2.TestFiles.*;
import static org.junit.Assert.*;

import org.junit.Test;

import miralix.prog.fastsimj2.FSJVehicleModelParameters;

public class ModelFitsTest {
	
	@Test
	public void fuelConverterFitFollowsItsEfficiencyKnots() {
		// spark ignition knots: 0.28 at 10% load, 0.36 at 28%, 0.26 at full load
		FSJVehicleModelParameters sparkIgnition = vehicle(CV);
		FuelConverterModel fcModel = new FuelConverterModel(sparkIgnition);
		float maxKW = sparkIgnition.maxFuelConvKw;
		// Efficiency is output over input, and each knot must be matched within 0.025.
		assertEquals(0.28f, efficiency(fcModel.inputPowerKW(0.1f * maxKW), 0.1f * maxKW), 0.025f);
		assertEquals(0.36f, efficiency(fcModel.inputPowerKW(0.28f * maxKW), 0.28f * maxKW), 0.025f);
		assertEquals(0.26f, efficiency(fcModel.inputPowerKW(maxKW), maxKW), 0.025f);
		// The best point must fall between 20% and 50% load, around the 28% peak knot.
		assertTrue(fcModel.powerAtMaxEffKW() > 0.2f * maxKW && fcModel.powerAtMaxEffKW() < 0.5f * maxKW);
		// requests beyond the rating, or below zero, are clamped
		assertEquals(fcModel.inputPowerKW(maxKW), fcModel.inputPowerKW(1.5f * maxKW), 0f);
		// Negative requests cost the same as zero.
		assertEquals(fcModel.inputPowerKW(0f), fcModel.inputPowerKW(-10f), 0f);
		
		// diesel knots: 0.31 at 10%, 0.36 at 40%, 0.33 at full load
		FSJVehicleModelParameters diesel = vehicle(DIESEL_CV);
		FuelConverterModel dzModel = new FuelConverterModel(diesel);
		maxKW = diesel.maxFuelConvKw;
		assertEquals(0.31f, efficiency(dzModel.inputPowerKW(0.1f * maxKW), 0.1f * maxKW), 0.025f);
		assertEquals(0.36f, efficiency(dzModel.inputPowerKW(0.4f * maxKW), 0.4f * maxKW), 0.025f);
		assertEquals(0.33f, efficiency(dzModel.inputPowerKW(maxKW), maxKW), 0.025f);
	}
	
	@Test
	public void motorFitFollowsItsEfficiencyKnotsBothWays() {
		// knots: peak less 0.01 at 65% load, 98% of that at full load
		FSJVehicleModelParameters bev = vehicle(BEV);
		ElectMotorModel mtModel = new ElectMotorModel(bev);
		float maxKW = bev.maxMotorKw;
		float peak = bev.motorPeakEff - 0.01f;
		// Peak is the vehicle's motorPeakEff less 0.01. For example, 0.95 gives 0.94 at 65% load
		// and 0.92 at full load.
		assertEquals(peak, efficiency(mtModel.inputPowerKW(0.65f * maxKW), 0.65f * maxKW), 0.01f);
		assertEquals(0.98f * peak, efficiency(mtModel.inputPowerKW(maxKW), maxKW), 0.01f);
		assertEquals(0.3f, mtModel.minMotorEff(), 0f);
		// the inverse fit maps the input back to about the same output
		assertEquals(0.3f * maxKW, mtModel.outputPowerKW(mtModel.inputPowerKW(0.3f * maxKW)), 0.01f * maxKW);
		assertEquals(0.65f * maxKW, mtModel.outputPowerKW(mtModel.inputPowerKW(0.65f * maxKW)), 0.01f * maxKW);
		// both directions are clamped at the rating
		assertEquals(mtModel.inputPowerKW(maxKW), mtModel.inputPowerKW(2f * maxKW), 0f);
		// The largest input is maxKW over 0.98 × peak, for example 100 / 0.92 ≈ 108.7 kW. Ten
		// times the rating must map to the same output as that input.
		assertEquals(mtModel.outputPowerKW(maxKW / (0.98f * peak)), mtModel.outputPowerKW(10f * maxKW), 1e-4f);
	}
	
	private static float efficiency(float inKW, float outKW){
		return outKW / inKW;
	}
}
