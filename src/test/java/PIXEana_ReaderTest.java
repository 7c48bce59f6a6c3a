/*
 * Runs the PIXEana_Reader ImageJ plugin and its main method on background threads, since each
 * waits on a file chooser that the test answers through Gui. The plugin test checks that the
 * chooser opens in OpenDialog's default directory with multi-selection on, that cancelling opens
 * no frame, and that choosing a file opens one frame titled by its path and stores its folder as
 * the new default. The main test checks that two chosen files go into a single frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.io.OpenDialog;

import java.io.File;

import javax.swing.JFileChooser;

import jp.go.velretor.pixe.Gui;

import org.junit.After;
import org.junit.Test;

public class PIXEana_ReaderTest {

	@After
	public void tearDown() throws Exception {
		Gui.reset();
	}

	private static Thread start(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	@Test
	public void imageJPluginStartsInLastFolderAndStoresTheChosenOne() throws Exception {
		File sample = new File(Gui.sample());
		OpenDialog.setDefaultDirectory(new File("target").getAbsolutePath());
		Thread t = start(() -> IJ.runPlugIn("PIXEana_Reader", ""));
		JFileChooser fc = Gui.await(JFileChooser.class);
		assertEquals(new File("target").getAbsoluteFile(), fc.getCurrentDirectory());
		assertTrue(fc.isMultiSelectionEnabled());
		Gui.choose();
		// join waits five seconds at most, so a run that never returns still reaches the frame
		// assertions below.
		t.join(5000);
		assertTrue(Gui.frames().isEmpty());

		t = start(() -> IJ.runPlugIn("PIXEana_Reader", ""));
		Gui.choose(sample);
		t.join(5000);
		assertEquals(sample.getParentFile(), new File(OpenDialog.getDefaultDirectory()));
		assertEquals(1, Gui.frames().size());
		assertEquals(sample.getPath(), Gui.frames().get(0).getTitle());
	}

	@Test
	public void mainOpensOneFrameForAllChosenFiles() throws Exception {
		File sample = new File(Gui.sample());
		File other = new File(Gui.listFile("other.dat", new int[] { 900, 1100, 5, 200, 160, 50 },
				new int[] { 0, 0, 100, 0 }));
		Thread t = start(() -> PIXEana_Reader.main(new String[0]));
		Gui.choose(sample, other);
		t.join(5000);
		assertEquals(1, Gui.frames().size());
		assertTrue(Gui.frames().get(0).getTitle().endsWith(".dat+\u2026"));
		// 7 is the six events of the sample plus the single event of other.dat.
		assertEquals("7", Gui.text(Gui.frames().get(0), "Total Counts"));
	}
}
