/*
 * Runs the command-line entry point with the sample files and checks what it writes. A
 * four-argument call writes one header line and one trip-summary line. A fifth argument, the
 * charging model's ordinal, makes the fourth a batch file whose rows give a day, the hours since
 * the previous trip and a trace. runBatch builds such a file in a temporary folder and works each
 * trip's starting relative SoC back out of the written summaries, so the charging models can be
 * checked trip by trip. Failing reads and writes are expected to surface as UncheckedIOException.
 */
package miralix.prog.fastsimj2;

import static miralix.prog.fastsimj2.TestFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FASTSimJ2RunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void fourArgumentsWriteTheHeaderAndTheTripSummary() throws Exception {
		File out = new File(tmp.getRoot(), "out.csv");
		// Arguments in order: vehicle table, row index of the vehicle as text, output path, trace
		// file.
		FASTSimJ2Run.main(new String[]{path("vehicles.csv"), "" + PHEV, out.getPath(), path("trace3.csv")});
		
		String expected = FASTSimJ2Run.tripSummaryString(runC(PHEV, "trace3.csv", -1));
		assertEquals(Arrays.asList(FASTSimJ2Run.tripSummaryHeader(), expected), Files.readAllLines(out.toPath()));
	}
	
	@Test
	public void aTraceThatCannotBeReadOrAnOutputThatCannotBeWrittenStopsTheRun() {
		String out = new File(tmp.getRoot(), "out.csv").getPath();
		String outInNoFolder = new File(tmp.getRoot(), "no/such/folder/out.csv").getPath();
		// The test relies on missing.csv not existing among the sample resources.
		assertThrows(UncheckedIOException.class,
				() -> FASTSimJ2Run.main(new String[]{path("vehicles.csv"), "" + CV, out, path("missing.csv")}));
		// no/such/folder is never created under the temporary root, so the output cannot be
		// opened; the third call shows that the batch path fails the same way.
		assertThrows(UncheckedIOException.class,
				() -> FASTSimJ2Run.main(new String[]{path("vehicles.csv"), "" + CV, outInNoFolder, path("trace1.csv")}));
		assertThrows(UncheckedIOException.class,
				() -> FASTSimJ2Run.main(new String[]{path("vehicles.csv"), "" + CV, outInNoFolder, path("batch.csv"), "0"}));
	}
	
	@Test
	public void overnightChargingCarriesTheChargeThroughTheDay() throws Exception {
		// Day 1's first trip starts full, the second, one hour later on the same day, starts where
		// the first ended and below full, and the third, on day 2, starts full again.
		float[][] trips = runBatch(BEV, FASTSimJ2Run.ChargingModel.overnight,
				"1,0,trace1.csv", "1,1,trace2.csv", "2,10,trace3.csv");
		assertEquals(1f, trips[0][0], 1e-4);
		assertEquals(trips[0][1], trips[1][0], 1e-4);
		assertTrue(trips[1][0] < 0.99f);
		assertEquals(1f, trips[2][0], 1e-4);
	}
	
	@Test
	public void opportuneChargingRechargesAfterFourHoursOrMore() throws Exception {
		// The 4-hour gap before the second trip is enough to start it full; the 3.9-hour gap
		// before the third is just short of it, so the third starts at the second's final SoC.
		float[][] trips = runBatch(PHEV, FASTSimJ2Run.ChargingModel.opp4hr,
				"1,0,trace1.csv", "1,4,trace2.csv", "1,3.9,trace3.csv");
		assertEquals(1f, trips[1][0], 1e-4);
		assertEquals(trips[1][1], trips[2][0], 1e-4);
		assertTrue(trips[2][0] < 0.99f);
	}
	
	@Test
	public void speedTraceFormatsAndUnevenTimeSteps() {
		// trace1 has only speed, trace2 adds grade, and trace3 has time, speed and grade, as the
		// null and length checks show.
		FASTSimJ2Run.SpeedTraceFile speedOnly = trace("trace1.csv");
		FASTSimJ2Run.SpeedTraceFile withGrade = trace("trace2.csv");
		FASTSimJ2Run.SpeedTraceFile withTime = trace("trace3.csv");
		assertNull(speedOnly.time);
		assertNull(speedOnly.grade);
		assertNull(withGrade.time);
		assertEquals(withGrade.speedMPH.length, withGrade.grade.length);
		assertEquals(-0.01f, withGrade.grade[0], 0f);
		assertEquals(withTime.speedMPH.length, withTime.time.length);
		assertEquals(withTime.speedMPH.length, withTime.grade.length);
		
		// the summary counts the seconds of the time column, not one per point
		float[] time = withTime.time;
		// The time span must differ from the point count minus one by more than 1 s, so the next
		// check can tell elapsed seconds from a count of steps.
		assertNotEquals(time.length - 1, time[time.length - 1] - time[0], 1f);
		assertEquals(time[time.length - 1] - time[0], runC(CV, "trace3.csv", -1).seconds, 1e-3);
	}
	
	/**
	 * Runs a batch file through main and returns each trip's starting and final relative SoC; the
	 * start is worked out from the final SoC and the battery energy the trip used.
	 */
	private float[][] runBatch(int vehicleID, FASTSimJ2Run.ChargingModel chgModel, String... rows) throws Exception {
		// Each trace name is replaced by its absolute path, so main finds the file whatever the
		// working directory is.
		StringBuilder batch = new StringBuilder("dayID,hoursSinceLastTrip,speedTraceFile\n");
		for(String row : rows){
			String[] cols = row.split(",");
			batch.append(cols[0] + "," + cols[1] + "," + path(cols[2]) + "\n");
		}
		File batchFile = tmp.newFile("batch.csv");
		Files.write(batchFile.toPath(), batch.toString().getBytes());
		File out = new File(tmp.getRoot(), "out.csv");
		FASTSimJ2Run.main(new String[]{path("vehicles.csv"), "" + vehicleID, out.getPath(), batchFile.getPath(),
				"" + chgModel.ordinal()});
		
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(FASTSimJ2Run.tripSummaryHeader(), lines.get(0));
		assertEquals(rows.length + 1, lines.size());
		FSJVehicleModelParameters vehModel = vehicle(vehicleID);
		// Column 2 is read as battery energy used and column 4 as final relative SoC, so start =
		// final + used / usable; for example a final 0.7 after using 8.1 of 54 usable kWh gives
		// 0.7 + 0.15 = 0.85.
		float usableKWh = vehModel.maxEssKwh * (vehModel.maxSoc - vehModel.minSoc);
		float[][] trips = new float[rows.length][];
		for(int i=0; i<rows.length; i++){
			String[] cols = lines.get(i + 1).split(",");
			float finalRelSoC = Float.parseFloat(cols[4]);
			trips[i] = new float[]{finalRelSoC + Float.parseFloat(cols[2]) / usableKWh, finalRelSoC};
		}
		return trips;
	}
}
