/*
 * Starts the program with no arguments, finds its visible main window and drives it from the test
 * thread. It presses the two Load buttons and answers their file choosers, then checks the vehicle
 * list and the ten right-aligned result labels against compact runs made directly through
 * TestFiles.runC. Each read or change of a Swing component goes through invokeAndWait or
 * invokeLater so it runs on the event dispatch thread, and waitFor polls for results that arrive
 * later. The window is disposed in a finally block so a failed assertion does not leave it open.
 */
package miralix.prog.fastsimj2;

import static miralix.prog.fastsimj2.TestFiles.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Drives the main window as a user would; needs a display (Xvfb in CI).
 */
public class FASTSimJ2GUITest {
	
	@Test
	public void loadsTheFilesAndShowsTheChosenVehiclesRun() throws Exception {
		// With an empty argument array main is expected to open the window; the loop keeps the
		// last visible FASTSimJ2GUI among all frames, so hidden frames are skipped.
		FASTSimJ2Run.main(new String[0]);
		FASTSimJ2GUI frame = null;
		for(Frame f : Frame.getFrames()){
			if(f instanceof FASTSimJ2GUI && f.isVisible())
				frame = (FASTSimJ2GUI) f;
		}
		assertNotNull(frame);
		try {
			List<JButton> loadButtons = new ArrayList<JButton>();
			for(JButton btn : find(frame.getContentPane(), JButton.class)){
				if(btn.getText().equals("Load..."))
					loadButtons.add(btn);
			}
			// The two buttons are told apart only by order: the first loads the vehicle table and
			// the second the speed trace, as the calls below use them.
			assertEquals(2, loadButtons.size());
			JList<?> vehList = find(frame.getContentPane(), JList.class).get(0);
			List<JLabel> resultBoxes = new ArrayList<JLabel>();
			for(JLabel lbl : find(frame.getContentPane(), JLabel.class)){
				// Result boxes are recognised only by right alignment, so any other right-aligned
				// label in the window would change the count of 10 and the joined text.
				if(lbl.getHorizontalAlignment() == JLabel.RIGHT)
					resultBoxes.add(lbl);
			}
			assertEquals(10, resultBoxes.size());
			
			answerFileChooser(loadButtons.get(0), "vehicles.csv");
			// The file is read after the chooser closes, off the test thread, so the list size is
			// polled until all six rows of vehicles.csv appear.
			waitFor(() -> vehList.getModel().getSize() == 6);
			assertEquals("Sedan PHEV", vehList.getModel().getElementAt(PHEV));
			
			// a vehicle chosen before any trace leaves the boxes blank
			SwingUtilities.invokeAndWait(() -> vehList.setSelectedIndex(PHEV));
			// Ten empty labels joined with commas give nine commas.
			assertEquals(",,,,,,,,,", boxesText(resultBoxes));
			
			// loading the trace runs the vehicle already chosen
			answerFileChooser(loadButtons.get(1), "trace2.csv");
			// Waiting on the first box alone assumes all ten are filled in the same event-thread
			// step, since boxesText then reads them all at once.
			waitFor(() -> !resultBoxes.get(0).getText().isEmpty());
			assertEquals(FASTSimJ2Run.tripSummaryString(runC(PHEV, "trace2.csv", -1)), boxesText(resultBoxes));
			
			SwingUtilities.invokeAndWait(() -> vehList.setSelectedIndex(CV));
			// The comparison follows invokeAndWait directly, so the test expects the selection
			// handler to refill the boxes within that same event.
			assertEquals(FASTSimJ2Run.tripSummaryString(runC(CV, "trace2.csv", -1)), boxesText(resultBoxes));
		} finally {
			frame.dispose();
		}
	}
	
	/**
	 * Presses a "Load..." button and answers the file chooser that it opens with a sample file.
	 */
	private static void answerFileChooser(JButton button, String fileName) throws Exception {
		// invokeLater is needed because a file chooser's open dialog is modal: with invokeAndWait
		// the test thread would block until the dialog closed, and nothing could close it.
		SwingUtilities.invokeLater(button::doClick);
		List<JFileChooser> choosers = new ArrayList<JFileChooser>();
		// Searches every showing JDialog for a JFileChooser; the lambda only adds to the list, so
		// the list can be captured and read after the wait.
		waitFor(() -> {
			for(Window w : Window.getWindows()){
				if(w instanceof JDialog && w.isShowing())
					choosers.addAll(find(w, JFileChooser.class));
			}
			return !choosers.isEmpty();
		});
		JFileChooser chooser = choosers.get(0);
		// setSelectedFile followed by approveSelection closes the dialog as if the user had
		// pressed the approve button, with both calls made on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(new File(path(fileName)));
			chooser.approveSelection();
		});
	}
	
	/**
	 * Joins the label texts with commas, the form the tests compare against tripSummaryString.
	 */
	private static String boxesText(List<JLabel> resultBoxes) throws Exception {
		List<String> texts = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> resultBoxes.forEach(lbl -> texts.add(lbl.getText())));
		return String.join(",", texts);
	}
	
	/**
	 * Polls every 20 ms; once 10 seconds pass with the condition still false, the assertion fails
	 * the test with "timed out".
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean()){
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
	
	/**
	 * Depth-first walk; a matching component that is itself a Container is both added and
	 * searched, so nested matches are found as well.
	 */
	private static <T> List<T> find(Container parent, Class<T> type){
		List<T> found = new ArrayList<T>();
		for(Component c : parent.getComponents()){
			if(type.isInstance(c))
				found.add(type.cast(c));
			if(c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}
}
