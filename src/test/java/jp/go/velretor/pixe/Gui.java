package jp.go.velretor.pixe;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/** Test helper: writes list-mode files and drives the windows on the event thread. */
public class Gui {
	public static final File DIR = new File("target/test-files");

	/**
	 * Writes a list-mode file. footer is {start hhmm, stop hhmm, seconds word, width, height,
	 * dose in tenths}; each event is {x, y, channel, kick}.
	 */
	public static String listFile(String name, int[] footer, int[]... events) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] { 0, 0, 0, 0, -1, -1 });
		for (int[] e : events) {
			b.write(new byte[] { (byte) e[0], (byte) (e[0] >> 8 & 0x0f | e[3] << 4), (byte) e[1],
					(byte) (e[1] >> 8), (byte) e[2], (byte) (e[2] >> 8) });
		}
		b.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0 });
		for (int i = 0; i < footer.length; i++) {
			if (i == 5) {
				b.write(new byte[8]);
			}
			b.write(new byte[] { (byte) footer[i], (byte) (footer[i] >> 8) });
		}
		DIR.mkdirs();
		File f = new File(DIR, name);
		Files.write(f.toPath(), b.toByteArray());
		return f.getAbsolutePath();
	}

	/** Unkicked: two events in channel 100, one each in 101, 1000 and 4000; kicked: one in 200. */
	public static String sample() throws Exception {
		return listFile("sample.dat", new int[] { 1030, 1045, 1234, 100, 80, 123 },
				new int[] { 0, 0, 100, 0 }, new int[] { 4095, 4095, 100, 0 },
				new int[] { 2048, 0, 101, 0 }, new int[] { 0, 2048, 200, 1 },
				new int[] { 4095, 0, 1000, 0 }, new int[] { 100, 100, 4000, 0 });
	}

	public static void reset() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		Preferences.userNodeForPackage(Gui.class).clear();
	}

	public static PIXEanaSpectrumFrame frame(String... files) throws Exception {
		return call(() -> {
			PIXEanaSpectrumFrame f = new PIXEanaSpectrumFrame(new PIXEanaDataReader(files), 900, 675, 0, 0);
			f.setVisible(true);
			return f;
		});
	}

	public static List<PIXEanaSpectrumFrame> frames() {
		List<PIXEanaSpectrumFrame> out = new ArrayList<PIXEanaSpectrumFrame>();
		for (Window w : Window.getWindows()) {
			if (w instanceof PIXEanaSpectrumFrame && w.isShowing()) {
				out.add((PIXEanaSpectrumFrame) w);
			}
		}
		return out;
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static <T> T call(Callable<T> c) throws Exception {
		List<T> out = new ArrayList<T>();
		edt(() -> {
			try {
				out.add(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return out.get(0);
	}

	/** Lets the event thread run what is queued, chart redraws included. */
	public static void idle() throws Exception {
		for (int i = 0; i < 3; i++) {
			edt(() -> { });
			Thread.sleep(50);
		}
	}

	/** Waits for a showing window, or component in one, of the type. */
	public static <T extends Component> T await(Class<T> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				List<T> found = all(w, type);
				if (type.isInstance(w)) {
					found.add(0, type.cast(w));
				}
				if (w.isShowing() && !found.isEmpty()) {
					return found.get(0);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Answers the file chooser that is shown next: approves the files, or cancels with none. */
	public static void choose(File... files) throws Exception {
		JFileChooser fc = await(JFileChooser.class);
		edt(() -> {
			if (files.length == 0) {
				fc.cancelSelection();
			} else if (fc.isMultiSelectionEnabled()) {
				fc.setSelectedFiles(files);
				fc.approveSelection();
			} else {
				fc.setSelectedFile(files[0]);
				fc.approveSelection();
			}
		});
		idle();
	}

	/** Clicks a menu item later, so that a modal window it opens does not block the caller. */
	public static void click(JMenuBar bar, String text) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu m = bar.getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++) {
				JMenuItem item = m.getItem(j);
				if (item != null && item.getText().equals(text)) {
					SwingUtilities.invokeLater(item::doClick);
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	public static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				out.add(type.cast(child));
			}
			if (child instanceof Container) {
				out.addAll(all((Container) child, type));
			}
		}
		return out;
	}

	/** The text field, or other component, whose titled border or text is the given one. */
	public static <T extends JComponent> T find(Container c, Class<T> type, String title) {
		for (T t : all(c, type)) {
			if (t.getBorder() instanceof TitledBorder
					&& ((TitledBorder) t.getBorder()).getTitle().equals(title)
					|| t instanceof AbstractButton && ((AbstractButton) t).getText().equals(title)) {
				return t;
			}
		}
		throw new AssertionError("no " + title);
	}

	public static String text(Container c, String title) throws Exception {
		return call(() -> find(c, JTextField.class, title).getText());
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
