/*
 * Checks the list-mode reader against files written by Gui.listFile: the figures and text dump
 * printed by main, the report of a bad header, that reading leaves no files open, the split of
 * spectra and 128 × 128 maps by the kick bit with inclusive channel bounds, and how several files
 * combine into one set of figures. capture swaps System.out or System.err for a buffer while a
 * runnable runs and puts it back in finally, so a failing run cannot leave the stream redirected.
 */
package jp.go.velretor.pixe;

import static jp.go.velretor.pixe.Gui.listFile;
import static jp.go.velretor.pixe.Gui.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.Test;

import com.sun.management.UnixOperatingSystemMXBean;

public class PIXEanaDataReaderTest {

	private static String capture(boolean err, Runnable r) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream old = err ? System.err : System.out;
		if (err) System.setErr(new PrintStream(b)); else System.setOut(new PrintStream(b));
		try {
			r.run();
		} finally {
			if (err) System.setErr(old); else System.setOut(old);
		}
		return b.toString();
	}

	@Test
	public void mainPrintsFiguresSpectrumAndMap() throws Exception {
		String file = sample();
		// A newline goes in front so that every expected line, the first one included, can be
		// matched whole between two newlines.
		String out = "\n" + capture(false, () -> PIXEanaDataReader.main(new String[] { file }));
		for (String line : new String[] { "Total Counts: 6", "Measuring Time:922.0", "Width: 100",
				"Height: 80", "Dose: 12.3", "Kick: On", "100\t2", "1000\t1", "4095\t0" }) {
			assertTrue(line, out.contains("\n" + line + "\n"));
		}
		// The map follows the six-character Map: header and is 128 rows of 128 tab-separated
		// values.
		String[] map = out.substring(out.indexOf("Map: \n") + 6).split("\n");
		assertEquals(128, map.length);
		assertEquals(128, map[0].split("\t").length);
		assertTrue(map[0].endsWith("\t1"));
	}

	@Test
	public void wrongHeaderIsReported() throws Exception {
		String file = new File(Gui.DIR, "bad.dat").getPath();
		Files.write(Paths.get(file), new byte[] { 1, 2, 3, 4, 5, 6 });
		assertTrue(capture(true, () -> new PIXEanaDataReader(file)).contains("Wrong file header."));
		// With the bad file first in the list, it is skipped and the sample is still read: six
		// counts, two in channel 100.
		PIXEanaDataReader r = new PIXEanaDataReader(new String[] { file, sample() });
		assertEquals(6, r.getTotalCounts());
		assertEquals(2, r.getSpectrum()[100]);
	}

	@Test
	public void filesAreClosedAfterEachPass() throws Exception {
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		String file = sample();
		long before = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 10; i++) {
			PIXEanaDataReader r = new PIXEanaDataReader(file);
			r.getSpectrum();
			r.getMap(0, 4095);
		}
		// Ten passes each read a spectrum and a map; one descriptor left open per pass would bring
		// the rise to ten and fail the check.
		assertTrue(os.getOpenFileDescriptorCount() - before < 10);
	}

	@Test
	public void spectraAndMapsSplitByKickBitWithInclusiveBounds() throws Exception {
		PIXEanaDataReader r = new PIXEanaDataReader(sample());
		assertTrue(r.getKicked());
		int[] s = r.getSpectrum(), k = r.getSpectrum(true);
		assertEquals(4096, s.length);
		assertEquals(2, s[100]);
		assertEquals(1, s[101]);
		assertEquals(0, s[200]);
		assertEquals(1, k[200]);
		assertEquals(0, k[100]);
		// Channel 100 holds the events at (0, 0) and (4095, 4095), which land in opposite corners.
		int[][] m = r.getMap(100, 100);
		// x is flipped onto the rows and y onto the columns.
		assertEquals(1, m[127][127]);
		assertEquals(1, m[0][0]);
		// Bounds are inclusive: 100 to 101 takes the two events of channel 100 and the one of 101.
		assertEquals(3, sum(r.getMap(100, 101)));
		assertEquals(1, sum(r.getMap(101, 101)));
		assertEquals(0, sum(r.getMap(102, 999)));
		// The only channel-200 event is kicked, so the unkicked map has none, and the kicked one
		// has it at row 127, column 63, from x 0 and y 2048.
		assertEquals(0, sum(r.getMap(200, 200)));
		assertEquals(1, r.getMap(200, 200, true)[127][63]);
		// A file whose only event is unkicked reports no kicking.
		assertFalse(new PIXEanaDataReader(listFile("plain.dat", new int[] { 0, 0, 0, 0, 0, 0 },
				new int[] { 1, 1, 5, 0 })).getKicked());
	}

	@Test
	public void severalFilesAreCombined() throws Exception {
		String other = listFile("other.dat", new int[] { 900, 1100, 5, 201, 161, 50 },
				new int[] { 0, 0, 100, 0 });
		PIXEanaDataReader r = new PIXEanaDataReader(new String[] { sample(), other });
		// Counts add up: six sample events plus one.
		assertEquals(7, r.getTotalCounts());
		assertEquals(3, r.getSpectrum()[100]);
		// Width and height are expected as (100 + 201) / 2 and (80 + 161) / 2 in integer
		// arithmetic, while the dose adds 12.3 and 5.0.
		assertEquals(150, r.getWidth());
		assertEquals(120, r.getHeight());
		assertEquals(17.3, r.getDose(), 1e-9);
		// Start is the earlier 09:00 and stop the later 11:00 with the second file's 5 seconds;
		// the measuring time 7205000 is that span of 7205 seconds in milliseconds.
		assertEquals(9, r.getStartTime().get(Calendar.HOUR_OF_DAY));
		assertEquals(0, r.getStartTime().get(Calendar.MINUTE));
		assertEquals(11, r.getStopTime().get(Calendar.HOUR_OF_DAY));
		assertEquals(5, r.getStopTime().get(Calendar.SECOND));
		assertEquals(7205000.0, r.getMeasuringTime(), 0);
		// The title is the first path followed by +… for the rest.
		assertEquals(sample() + "+\u2026", r.getTitle());
	}

	private static int sum(int[][] m) {
		int s = 0;
		for (int[] row : m) for (int v : row) s += v;
		return s;
	}
}
