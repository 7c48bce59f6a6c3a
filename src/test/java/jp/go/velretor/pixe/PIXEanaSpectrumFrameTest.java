/*
 * Drives a spectrum frame opened on the sample file through its fields, buttons and menus on the
 * event thread via Gui, and checks the plot, the figure fields and the files it writes. press,
 * type and enter feed text fields at three levels: one key sent straight to the key listeners, a
 * value typed key by key and ended by Enter or a lost focus, and a value set at once and confirmed
 * by an action event. Each test starts and ends with Gui.reset, which closes every window and
 * clears the stored preferences, so ROIs kept by one test do not reach the next.
 */
package jp.go.velretor.pixe;

import static jp.go.velretor.pixe.Gui.all;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PIXEanaSpectrumFrameTest {
	private String file;
	private PIXEanaSpectrumFrame frame;

	@Before
	public void setUp() throws Exception {
		Gui.reset();
		file = sample();
		frame = frame(file);
		idle();
	}

	@After
	public void tearDown() throws Exception {
		Gui.reset();
	}

	/**
	 * The spectrum chart is taken to be the first ChartPanel in the window; the dialog test uses
	 * this too.
	 */
	static XYPlot plot(Window w) {
		return all(w, ChartPanel.class).get(0).getChart().getXYPlot();
	}

	/** Presses a key in the field as a user does: the key listeners first, then the typed text. */
	static void press(JTextField f, int code, char c) throws Exception {
		edt(() -> {
			// The listeners get the press before the character is inserted, so a key handler sees
			// the field's text as it stood before the key.
			KeyEvent e = new KeyEvent(f, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c);
			for (KeyListener l : f.getKeyListeners()) {
				l.keyPressed(e);
			}
			// Arrow keys carry CHAR_UNDEFINED and so only reach the listeners, inserting no text.
			if (c != KeyEvent.CHAR_UNDEFINED) {
				f.replaceSelection(String.valueOf(c));
			}
		});
		idle();
	}

	/** Types the value key by key into the emptied field, then presses Enter or leaves the field. */
	static void type(JTextField f, String value, boolean enter) throws Exception {
		// Emptied first so the value replaces what the field holds instead of extending it.
		edt(() -> f.setText(""));
		for (char c : value.toCharArray()) {
			press(f, KeyEvent.getExtendedKeyCodeForChar(c), c);
		}
		edt(() -> {
			if (enter) {
				f.postActionEvent();
			} else {
				// Leaving the field is shown by calling each focus listener with a FOCUS_LOST
				// event, without moving the real focus.
				for (FocusListener l : f.getFocusListeners()) {
					l.focusLost(new FocusEvent(f, FocusEvent.FOCUS_LOST));
				}
			}
		});
		idle();
	}

	/**
	 * Unlike type, sets the whole value at once and fires the action, so the key listeners are
	 * never called.
	 */
	static void enter(JTextField f, String value) throws Exception {
		edt(() -> {
			f.setText(value);
			f.postActionEvent();
		});
		idle();
	}

	private JTextField field(String name) throws Exception {
		return get(frame, name);
	}

	private void button(String text) throws Exception {
		edt(find(frame, JButton.class, text)::doClick);
		idle();
	}

	/**
	 * Formats with two decimals, as the frame's Energy field shows it, so values can be compared
	 * as text.
	 */
	private String energy(int ch) {
		return new DecimalFormat("##0.00").format(frame.getEnergy(ch));
	}

	@Test
	public void mainOpensTheFrame() throws Exception {
		// Drops the frame from setUp so that the first showing frame is the one main opens.
		Gui.reset();
		edt(() -> PIXEanaSpectrumFrame.main(new String[] { file }));
		assertEquals(file, Gui.frames().get(0).getTitle());
	}

	@Test
	public void showsSpectraOnTheEnergyAxisAndTheFigures() throws Exception {
		XYPlot plot = plot(frame);
		// One series for unkicked and one for kicked events, each placed on the energy of its
		// channel.
		assertEquals(2, plot.getDataset().getSeriesCount());
		assertEquals(frame.getEnergy(100), plot.getDataset().getXValue(0, 100), 0);
		assertEquals(2, plot.getDataset().getYValue(0, 100), 0);
		assertEquals(1, plot.getDataset().getYValue(1, 200), 0);
		assertEquals("6", text(frame, "Total Counts"));
		assertEquals("922.0", text(frame, "Time [sec]"));
		assertEquals("100.0", text(frame, "Width [\u03BCm]"));
		assertEquals("80.0", text(frame, "Height [\u03BCm]"));
		assertEquals("12.3", text(frame, "Dose [nC]"));
		assertEquals("0", text(frame, "Kicked"));

		// A file whose only event is unkicked gets one series and no Kicked field.
		PIXEanaSpectrumFrame plain = frame(Gui.listFile("plain.dat", new int[] { 0, 0, 0, 0, 0, 0 },
				new int[] { 1, 1, 5, 0 }));
		assertEquals(1, plot(plain).getDataset().getSeriesCount());
		assertTrue(all(plain, JTextField.class).stream().noneMatch(f -> f.getBorder() instanceof TitledBorder
				&& ((TitledBorder) f.getBorder()).getTitle().equals("Kicked")));
	}

	@Test
	public void cursorFollowsClicksTypedChannelsAndArrowKeys() throws Exception {
		ChartPanel panel = all(frame, ChartPanel.class).get(0);
		// A click in the middle of the chart moves the cursor to some channel above 0, whose
		// counts and energy must then match that channel.
		edt(() -> panel.mouseClicked(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0,
				panel.getWidth() / 2, panel.getHeight() / 2, 1, false)));
		idle();
		int ch = Integer.parseInt(text(frame, "Ch"));
		assertTrue(ch > 0);
		assertEquals(Integer.toString(new PIXEanaDataReader(file).getSpectrum()[ch]), text(frame, "Counts"));
		assertEquals(energy(ch), text(frame, "Energy"));

		JTextField chField = field("channelField");
		// Enter and a lost focus both move the cursor; at 100 the field shows the two events
		// there.
		type(chField, "950", true);
		assertEquals("950", text(frame, "Ch"));
		assertEquals(energy(950), text(frame, "Energy"));
		type(chField, "100", false);
		assertEquals("2", text(frame, "Counts"));
		// Arrow keys step the cursor one channel: up to 101, then down twice to 99.
		press(chField, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		assertEquals("101", text(frame, "Ch"));
		assertEquals("1", text(frame, "Counts"));
		press(chField, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		press(chField, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		assertEquals("99", text(frame, "Ch"));
		type(chField, "4095", true);
		// At 4095 up does not move the cursor, and at 0 down does not either.
		press(chField, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		assertEquals("4095", text(frame, "Ch"));
		type(chField, "0", true);
		press(chField, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		assertEquals("0", text(frame, "Ch"));
	}

	@Test
	public void roiEdgesSumsAndBandFollowTheActiveRoi() throws Exception {
		JComboBox<?> combo = get(frame, "roiComboBox");
		IntervalMarker band = get(frame, "roiInterval");
		JTextField low = field("lowField"), high = field("highField");
		// Works on the second ROI; L and H take the cursor channel as its low and high edges.
		edt(() -> combo.setSelectedIndex(1));
		enter(field("channelField"), "100");
		button("L");
		enter(field("channelField"), "200");
		button("H");
		// Gross 3 counts the unkicked events at 100 and 101 inside 100–200, and Kicked 1 is the
		// kicked event at 200.
		assertEquals("3", text(frame, "Gross"));
		assertEquals("1", text(frame, "Kicked"));
		assertEquals(frame.getEnergy(100), band.getStartValue(), 0);
		assertEquals(frame.getEnergy(200), band.getEndValue(), 0);

		// Raising the low edge to 101 leaves one unkicked event, and the band's start follows the
		// edge.
		type(low, "101", true);
		assertEquals("101", call(low::getText));
		assertEquals("1", text(frame, "Gross"));
		assertEquals(frame.getEnergy(101), band.getStartValue(), 0);
		// Down and up in the low field step the edge to 100 and back to 101.
		press(low, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		assertEquals("3", text(frame, "Gross"));
		press(low, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		assertEquals("1", text(frame, "Gross"));
		// Lowering the high edge to 199 drops the kicked event at 200; up and down in the field
		// step it across 200 and back.
		type(high, "199", false);
		assertEquals("0", text(frame, "Kicked"));
		assertEquals(frame.getEnergy(199), band.getEndValue(), 0);
		press(high, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		assertEquals("1", text(frame, "Kicked"));
		press(high, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		assertEquals("0", text(frame, "Kicked"));
		assertEquals(frame.getEnergy(199), band.getEndValue(), 0);

		// Each ROI keeps its own edges: the first still ends at 0, and switching back restores 101
		// and 199.
		edt(() -> combo.setSelectedIndex(0));
		idle();
		assertEquals("0", call(high::getText));
		assertEquals(frame.getEnergy(0), band.getEndValue(), 0);
		edt(() -> combo.setSelectedIndex(1));
		idle();
		assertEquals("101", call(low::getText));
		assertEquals("199", call(high::getText));

		// Edges stay inside the spectrum, and an edge stepped past the other one sums nothing.
		type(high, "5000", true);
		// 5000 is cut to 4095 and a further up stays there, the low edge stops at 0, and the whole
		// range then holds the five unkicked events at 100, 100, 101, 1000 and 4000.
		press(high, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		type(low, "0", false);
		press(low, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		assertEquals("0", call(low::getText));
		assertEquals("4095", call(high::getText));
		assertEquals("5", text(frame, "Gross"));
		roi(100, 100);
		// From 100–100, low stepped to 102 and high to 99 cross each other and give 0; stepping
		// back to 100–100 gives the two events of channel 100.
		press(low, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		press(low, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		press(high, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		assertEquals("0", text(frame, "Gross"));
		press(low, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		press(low, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		press(high, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		assertEquals("2", text(frame, "Gross"));
	}

	private void roi(int lo, int hi) throws Exception {
		enter(field("lowField"), Integer.toString(lo));
		enter(field("highField"), Integer.toString(hi));
	}

	@Test
	public void sortOpensTheCalibratedRoiMap() throws Exception {
		// 100–101 holds three unkicked events.
		roi(100, 101);
		button("Sort");
		// The map image is named after the file with the edges zero-padded to four digits.
		ImagePlus imp = WindowManager.getImage(file + "_0100-0101");
		assertEquals(128, imp.getWidth());
		assertEquals(1, imp.getProcessor().getPixelValue(0, 0), 0);
		assertEquals(1, imp.getProcessor().getPixelValue(127, 127), 0);
		assertEquals(1, imp.getProcessor().getPixelValue(63, 127), 0);
		// mean × 128 × 128 gives back the total of 3 events in the map.
		assertEquals(3, imp.getStatistics().mean * 128 * 128, 1e-6);
		// A pixel is the scan width or height split over 128 pixels: 100 / 128 and 80 / 128 µm.
		assertEquals(100 / 128.0, imp.getCalibration().pixelWidth, 1e-12);
		assertEquals(80 / 128.0, imp.getCalibration().pixelHeight, 1e-12);
		// Either spelling of micrometres is accepted as the unit.
		assertTrue(imp.getCalibration().getUnit().matches("um|\u00B5m"));
	}

	@Test
	public void saveSpectrumWritesCsv() throws Exception {
		click(frame.getJMenuBar(), "Save Spectrum");
		// The .csv extension is added to a name given without it.
		choose(new File(Gui.DIR, "spectrum"));
		List<String> lines = Files.readAllLines(Paths.get(Gui.DIR.getPath(), "spectrum.csv"));
		// A header plus one line per channel 0–4095, so channel n is on line n + 1.
		assertEquals(4097, lines.size());
		assertEquals("#Channel, Energy [keV], Counts, Kicked Counts", lines.get(0));
		assertEquals("100, " + frame.getEnergy(100) + ", 2, 0", lines.get(101));
		assertEquals("200, " + frame.getEnergy(200) + ", 0, 1", lines.get(201));
	}

	@Test
	public void roisSaveAndLoadSkippingBadRows() throws Exception {
		roi(100, 200);
		click(frame.getJMenuBar(), "Save ROI");
		choose(new File(Gui.DIR, "roi.csv"));
		List<String> lines = Files.readAllLines(Paths.get(Gui.DIR.getPath(), "roi.csv"));
		assertEquals("#ROI No., Low, High, Gross, Kicked", lines.get(0));
		assertEquals("0, 100, 200, 3, 1", lines.get(1));
		assertEquals("4, 0, 0, 0, 0", lines.get(5));

		// Cleared before loading so that Gross 3 and high 200 can only come from the file.
		roi(0, 0);
		click(frame.getJMenuBar(), "Load ROI");
		choose(new File(Gui.DIR, "roi.csv"));
		assertEquals("3", text(frame, "Gross"));
		assertEquals("200", call(field("highField")::getText));

		File bad = new File(Gui.DIR, "bad-roi.csv");
		// The comment and the non-numeric row are skipped; the rows set ROI 0 to 101–101, one
		// event, and ROI 1 to 7–8.
		Files.write(bad.toPath(), "# comment\n0, 101, 101\nx, y, z\n1, 7, 8\n".getBytes());
		click(frame.getJMenuBar(), "Load ROI");
		choose(bad);
		assertEquals("1", text(frame, "Gross"));
		JComboBox<?> combo = get(frame, "roiComboBox");
		edt(() -> combo.setSelectedIndex(1));
		idle();
		assertEquals("7", call(field("lowField")::getText));
		assertEquals("8", call(field("highField")::getText));
	}

	@Test
	public void roisAreKeptBetweenRuns() throws Exception {
		roi(100, 101);
		// The Close menu item disposes the frame, and a new frame on the same file reads the
		// stored ROI back.
		click(frame.getJMenuBar(), "Close");
		idle();
		assertFalse(frame.isDisplayable());
		frame = frame(file);
		idle();
		assertEquals("101", call(field("highField")::getText));
		assertEquals("3", text(frame, "Gross"));

		roi(101, 101);
		// Closing through the window event stores the ROI just as Close does.
		edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		frame = frame(file);
		idle();
		assertEquals("101", call(field("lowField")::getText));
		assertEquals("1", text(frame, "Gross"));
	}

	@Test
	public void viewMenuTogglesAxisAnnotationCursorAndRoi() throws Exception {
		XYPlot plot = plot(frame);
		IntervalMarker band = get(frame, "roiInterval");
		// The log range axis is on at start, so the first click turns it off.
		click(frame.getJMenuBar(), "Log axis");
		idle();
		assertFalse(plot.getRangeAxis() instanceof LogAxis);
		click(frame.getJMenuBar(), "Log axis");
		idle();
		assertTrue(plot.getRangeAxis() instanceof LogAxis);

		click(frame.getJMenuBar(), "Annotation");
		idle();
		List<?> labels = plot.getAnnotations();
		// Annotation adds one label per entry in elements, the first being Na at 1.04 keV.
		assertEquals(PIXEanaSpectrumFrame.elements.length, labels.size());
		XYTextAnnotation na = (XYTextAnnotation) labels.get(0);
		assertEquals("Na", na.getText());
		assertEquals(1.04, na.getX(), 0);
		click(frame.getJMenuBar(), "Annotation");
		idle();
		assertTrue(plot.getAnnotations().isEmpty());

		// Crosshairs start visible, and Cursor switches both together.
		click(frame.getJMenuBar(), "Cursor");
		idle();
		assertFalse(plot.isDomainCrosshairVisible() || plot.isRangeCrosshairVisible());
		click(frame.getJMenuBar(), "Cursor");
		idle();
		assertTrue(plot.isDomainCrosshairVisible() && plot.isRangeCrosshairVisible());

		// The ROI band is drawn as a background domain marker, which the ROI item removes and puts
		// back.
		click(frame.getJMenuBar(), "ROI");
		idle();
		assertEquals(0, count(plot.getDomainMarkers(Layer.BACKGROUND), band));
		click(frame.getJMenuBar(), "ROI");
		idle();
		assertEquals(1, count(plot.getDomainMarkers(Layer.BACKGROUND), band));
	}

	static int count(Collection<?> markers, Object band) {
		// A null collection counts as no markers.
		return markers == null ? 0 : Collections.frequency(markers, band);
	}

	@Test
	public void aboutShowsTheAboutBox() throws Exception {
		click(frame.getJMenuBar(), "About PIXEana Reader");
		// The about box is a JOptionPane in its own window; disposing that window lets the test
		// end without answering it.
		JOptionPane pane = Gui.await(JOptionPane.class);
		assertTrue(pane.getMessage().toString().startsWith("PIXEana Reader Plugin for ImageJ"));
		edt(() -> SwingUtilities.getWindowAncestor(pane).dispose());
	}
}
