/*
 * Checks the simulator's two run modes on the sample vehicles. runC leaves only a trip summary,
 * while runF also keeps one VehicleState per trace point, which can be written out as CSV. For an
 * HEV the initial relative SoC argument picks the start: -1 for the least-squares fit, and a value
 * such as 0.5 for a bisection on the start SoC. BEVs and PHEVs start at the value given.
 * runFHEV_InitSoCAbs takes an absolute SoC instead, and the summary ratios answer -1 when their
 * divisor is zero.
 */
package miralix.prog.fastsimj2;

import static miralix.prog.fastsimj2.TestFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import miralix.prog.fastsimj2.components.VehicleState;

public class FASTSimJ2Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void compactRunsOfEachDrivetrain() {
		FASTSimJ2.TripCSummary cv = runC(CV, "trace3.csv", -1);
		assertTrue(cv.fuelUse > 0);
		assertEquals(0f, cv.batteryUse, 0f);
		// mpg() must equal miles divided by fuelUse.
		assertEquals(cv.miles / cv.fuelUse, cv.mpg(), 1e-3);
		
		FASTSimJ2.TripCSummary bev = runC(BEV, "trace1.csv", -1);
		assertEquals(0f, bev.fuelUse, 0f);
		// A BEV burns no fuel, so mpg() has a zero divisor and answers -1.
		assertEquals(-1f, bev.mpg(), 0f);
		assertTrue(bev.batteryUse > 0);
		assertEquals(bev.batteryUse / bev.miles, bev.kwhpm(), 1e-6);
		// a new simulator starts a BEV or PHEV at the charge asked for
		FSJVehicleModelParameters bevModel = vehicle(BEV);
		// Usable energy is maxEssKwh times the SoC window; the final relative SoC plus the share
		// of it that was used must come back to the 0.5 start.
		FASTSimJ2.TripCSummary bevHalf = runC(BEV, "trace1.csv", 0.5f);
		assertEquals(0.5f, bevHalf.finalRelSoC
				+ bevHalf.batteryUse / (bevModel.maxEssKwh * (bevModel.maxSoc - bevModel.minSoc)), 1e-4);
		
		// starting full, the PHEV drives the city trace on its battery alone
		FASTSimJ2.TripCSummary phev = runC(PHEV, "trace1.csv", 1f);
		assertEquals(0f, phev.fuelUse, 0f);
		assertTrue(phev.batteryUse > 0);
		
		// the least-squares fit reports the fuel use at no change in charge
		FASTSimJ2.TripCSummary hevFit = runC(HEV, "trace1.csv", -1);
		assertEquals(0f, hevFit.batteryUse, 0f);
		assertTrue(hevFit.fuelUse > 0);
		
		// the bisection picks a start SoC that the trip ends within 0.0001 of
		FSJVehicleModelParameters hev = vehicle(HEV);
		FASTSimJ2.TripCSummary hevBisect = runC(HEV, "trace2.csv", 0.5f);
		// The battery energy used, divided by usable capacity, is the trip's net change in
		// relative SoC, which the bisection must bring to within 1e-4 of zero.
		float socChange = hevBisect.batteryUse / (hev.maxEssKwh * (hev.maxSoc - hev.minSoc));
		assertEquals(0f, socChange, 1e-4);
		assertTrue(hevBisect.fuelUse > 0);
	}
	
	@Test
	public void fullRunKeepsAndWritesOneStatePerPoint() throws Exception {
		FASTSimJ2Run.SpeedTraceFile spdTrace = trace("trace2.csv");
		FASTSimJ2 fsj = new FASTSimJ2(new FSJSimConstants());
		// trace2 has no time column, so runF gets a null time array here.
		fsj.runF(vehicle(BEV), spdTrace.time, spdTrace.speedMPH, spdTrace.grade, null, 0.5f);
		VehicleState[] states = fsj.getLastSimVehStates();
		assertEquals(0.5f, states[0].relSoC, 0f);
		// One state per trace point, the first included, and its relSoC is exactly the start asked
		// for.
		assertEquals(spdTrace.speedMPH.length, states.length);
		assertEquals(spdTrace.speedMPH[10], states[10].speedMPH, 1e-3);
		assertEquals(fsj.lastSimSummary().finalRelSoC, states[states.length - 1].relSoC, 0f);
		
		File out = new File(tmp.getRoot(), "states.csv");
		VehicleState.writeArrayToFile(out.getPath(), states);
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(states.length + 1, lines.size());
		assertEquals(VehicleState.getHeaderString(), lines.get(0));
		assertEquals(states[5].toString(), lines.get(6));
		assertEquals(lines.get(0).split(",").length, lines.get(6).split(",").length);
	}
	
	@Test
	public void hevRunFromAnAbsoluteSoC() {
		FASTSimJ2Run.SpeedTraceFile spdTrace = trace("trace1.csv");
		FASTSimJ2 fsj = new FASTSimJ2(new FSJSimConstants());
		FSJVehicleModelParameters hev = vehicle(HEV);
		// 0.6 lies halfway through the window of 0.4 to 0.8
		fsj.runFHEV_InitSoCAbs(hev, null, spdTrace.speedMPH, null, null, 0.6f);
		// (0.6 - 0.4) / (0.8 - 0.4) = 0.5.
		assertEquals(0.5f, fsj.getLastSimVehStates()[0].relSoC, 1e-6);
		// Absolute values outside the window are clamped: 0.3, below 0.4, starts at 0, and 0.95,
		// above 0.8, starts at 1.
		fsj.runFHEV_InitSoCAbs(hev, null, spdTrace.speedMPH, null, null, 0.3f);
		assertEquals(0f, fsj.getLastSimVehStates()[0].relSoC, 0f);
		fsj.runFHEV_InitSoCAbs(hev, null, spdTrace.speedMPH, null, null, 0.95f);
		VehicleState[] states = fsj.getLastSimVehStates();
		assertEquals(1f, states[0].relSoC, 0f);
		assertEquals(spdTrace.speedMPH.length, states.length);
		
		// any other vehicle type leaves the last results as they were
		String summary = FASTSimJ2Run.tripSummaryString(fsj.lastSimSummary());
		// The states array is expected to be the very same object, not just equal, after a PHEV is
		// passed.
		fsj.runFHEV_InitSoCAbs(vehicle(PHEV), null, spdTrace.speedMPH, null, null, 0.6f);
		assertSame(states, fsj.getLastSimVehStates());
		assertEquals(summary, FASTSimJ2Run.tripSummaryString(fsj.lastSimSummary()));
	}
	
	@Test
	public void summaryAnswersMinusOneForNoFuelNoMilesOrNoTime() {
		FASTSimJ2 fsj = new FASTSimJ2(new FSJSimConstants());
		// A single point at zero speed gives no fuel, no miles and no elapsed time, so all three
		// ratios answer -1.
		fsj.runC(vehicle(CV), null, new float[]{0f}, null, null, -1);
		assertEquals(-1f, fsj.lastSimSummary().mpg(), 0f);
		assertEquals(-1f, fsj.lastSimSummary().kwhpm(), 0f);
		assertEquals(-1f, fsj.lastSimSummary().fracIdling(), 0f);
	}
}
