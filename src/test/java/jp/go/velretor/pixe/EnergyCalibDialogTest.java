/*
 * Drives the energy-calibration dialog opened from a spectrum frame's menu, whose table holds
 * channel/energy pairs. Each test starts from a fresh frame on the sample file and an emptied
 * preferences node, so the table begins with the default points 0/0 and 4095/20. The tests cover
 * rows that follow the frame's cursor, adding and removing rows, keeping the table in preferences
 * across closes, falling back on unreadable stored tables, a linear fit that recalibrates the
 * frame, and CSV save and open.
 */
package jp.go.velretor.pixe;

import static jp.go.velretor.pixe.Gui.call;
import static jp.go.velretor.pixe.Gui.choose;
import static jp.go.velretor.pixe.Gui.click;
import static jp.go.velretor.pixe.Gui.edt;
import static jp.go.velretor.pixe.Gui.find;
import static jp.go.velretor.pixe.Gui.frame;
import static jp.go.velretor.pixe.Gui.get;
import static jp.go.velretor.pixe.Gui.idle;
import static jp.go.velretor.pixe.Gui.sample;
import static jp.go.velretor.pixe.Gui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EnergyCalibDialogTest {
	private PIXEanaSpectrumFrame frame;
	private EnergyCalibDialog dialog;

	@Before
	public void setUp() throws Exception {
		// The dialog stores its table in this package's preferences node, which reset clears; a
		// table left by an earlier test would change every expected row.
		Gui.reset();
		open();
	}

	@After
	public void tearDown() throws Exception {
		Gui.reset();
	}

	private void open() throws Exception {
		frame = frame(sample());
		click(frame.getJMenuBar(), "Energy Calibration");
		dialog = Gui.await(EnergyCalibDialog.class);
		idle();
	}

	/**
	 * Joins each row as channel/energy with spaces between, reading the table on the event thread;
	 * the first JTable in the dialog is taken as the calibration table.
	 */
	private String rows() throws Exception {
		JTable table = Gui.all(dialog, JTable.class).get(0);
		return call(() -> {
			String s = "";
			for (int i = 0; i < table.getRowCount(); i++) {
				s += table.getValueAt(i, 0) + "/" + table.getValueAt(i, 1) + " ";
			}
			return s.trim();
		});
	}

	private void button(String text) throws Exception {
		edt(find(dialog, JButton.class, text)::doClick);
		idle();
	}

	private void add(String ch, String energy) throws Exception {
		edt(() -> {
			find(dialog, JTextField.class, "Ch").setText(ch);
			find(dialog, JTextField.class, "E [keV]").setText(energy);
		});
		button("Add");
	}

	private void select(int... rows) throws Exception {
		JTable table = Gui.all(dialog, JTable.class).get(0);
		edt(() -> {
			table.clearSelection();
			for (int r : rows) {
				table.addRowSelectionInterval(r, r);
			}
		});
	}

	@Test
	public void tableFollowsCursorAddsRemovesAndIsKept() throws Exception {
		assertEquals("0.0/0.0 4095.0/20.0", rows());
		PIXEanaSpectrumFrameTest.enter(get(frame, "channelField"), "1000");
		assertEquals("1000", text(dialog, "Ch"));
		// 4.88 follows from the default line: 1000 × 20 / 4095 ≈ 4.884, shown with two decimals.
		assertEquals("4.88", text(dialog, "E [keV]"));
		button("Add");
		// A non-numeric channel adds no row, as the next assertion shows; only the cursor row from
		// the Add click above is appended.
		add("x", "1");
		assertEquals("0.0/0.0 4095.0/20.0 1000.0/4.88", rows());
		// Removing rows 0 and 2 together leaves only the second default point.
		select(0, 2);
		button("Remove");
		assertEquals("4095.0/20.0", rows());
		add("0", "0.5");
		click(dialog.getJMenuBar(), "Close");
		idle();
		assertTrue(!dialog.isShowing());

		// Disposing the frame and opening a new one shows that the rows left at Close, with 0/0.5
		// still at the end, come back from preferences in the same order.
		edt(frame::dispose);
		open();
		assertEquals("4095.0/20.0 0.0/0.5", rows());
		add("10", "1");
		// Closing through the window event stores the table just as the Close menu item does.
		edt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		open();
		assertEquals("4095.0/20.0 0.0/0.5 10.0/1.0", rows());
	}

	@Test
	public void badStoredTableFallsBackToDefault() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(EnergyCalibDialog.class);
		// One stored value has a non-numeric entry and the other declares a single row; each is
		// rejected and the two default points come back.
		for (String stored : new String[] { "2,0.0,x,1.0,1.0,", "1,5.0,5.0," }) {
			prefs.put("table", stored);
			dialog = call(() -> new EnergyCalibDialog(frame, "t", false, 4095));
			assertEquals("0.0/0.0 4095.0/20.0", rows());
		}
	}

	@Test
	public void fitRecalibratesTheFrame() throws Exception {
		PIXEanaSpectrumFrameTest.enter(get(frame, "lowField"), "100");
		PIXEanaSpectrumFrameTest.enter(get(frame, "highField"), "200");
		select(0, 1);
		button("Remove");
		// These points lie on E = 0.0064 × ch, so the fit gives slope 0.0064 and intercept 0
		// within rounding.
		add("0", "0");
		add("1000", "6.4");
		add("2000", "12.8");
		button("Fit");
		assertEquals("0.0064", call(((JTextField) get(dialog, "fittedBField"))::getText));
		assertEquals(0.0064, frame.getFittedParams(1), 1e-12);
		assertEquals(0, frame.getFittedParams(0), 1e-9);
		XYPlot line = PIXEanaSpectrumFrameTest.plot(dialog);
		// The dialog's fitted line at its second point: 0.0064 × 4095 = 26.208.
		assertEquals(26.208, line.getDataset().getYValue(1, 1), 1e-9);
		XYPlot plot = PIXEanaSpectrumFrameTest.plot(frame);
		// The frame's spectra now use the fit: channel 1000 of the first series sits at 6.4 keV
		// and channel 200 of the second at 1.28 keV, and the ROI band set to 100–200 spans 0.64 to
		// 1.28.
		assertEquals(6.4, plot.getDataset().getXValue(0, 1000), 1e-9);
		assertEquals(1.28, plot.getDataset().getXValue(1, 200), 1e-9);
		IntervalMarker band = get(frame, "roiInterval");
		assertEquals(0.64, band.getStartValue(), 1e-9);
		assertEquals(1.28, band.getEndValue(), 1e-9);

		// With the first two rows removed only one point is left, and fitting then leaves the
		// earlier slope in place.
		select(0, 1);
		button("Remove");
		button("Fit");
		assertEquals(0.0064, frame.getFittedParams(1), 1e-12);
	}

	@Test
	public void csvSavesParametersAndOpensSkippingCommentsAndBadLines() throws Exception {
		click(dialog.getJMenuBar(), "Save CSV");
		// A name given without extension is saved as calib.csv.
		choose(new File(Gui.DIR, "calib"));
		List<String> lines = Files.readAllLines(new File(Gui.DIR, "calib.csv").toPath());
		assertEquals("# Energy Calibration Fitting", lines.get(0));
		assertTrue(lines.get(3).startsWith("# a = "));
		// 0.004884 is the slope 20 / 4095 of the two default points.
		assertTrue(lines.get(4).startsWith("# b = 0.004884"));
		assertEquals("0.0, 0.0", lines.get(6));
		assertEquals("4095.0, 20.0", lines.get(7));

		File csv = new File(Gui.DIR, "open.csv");
		// The comment, the non-numeric line and the empty line are skipped, and the two valid rows
		// replace the table instead of joining the defaults.
		Files.write(csv.toPath(), "# a = 1\n10, 1\nbad, line\n\n20, 2.5\n".getBytes());
		click(dialog.getJMenuBar(), "Open CSV");
		choose(csv);
		assertEquals("10.0/1.0 20.0/2.5", rows());
	}
}
