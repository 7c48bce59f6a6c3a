/*
 * Lets the user pick one or more files in a multi-select chooser that opens in ImageJ's last-used
 * folder, then stores the folder of the last picked file as the new default. The absolute paths go
 * to a PIXEanaDataReader, which feeds a 900 by 675 spectrum window placed at the screen origin.
 */
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.io.File;

import javax.swing.JFileChooser;

import jp.go.velretor.pixe.PIXEanaDataReader;
import jp.go.velretor.pixe.PIXEanaSpectrumFrame;

public class PIXEana_Reader implements PlugIn {

	public static void main(String[] args) {
		// Any argument works here because run never reads it.
		new PIXEana_Reader().run("");
	}

	public void run(String arg) {
		int width = 900;
		int height = 675;
		int x = 0;
		int y = 0;

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setMultiSelectionEnabled(true);

		// 最後に選択されたフォルダを読み込む
		String defaultDirectory = OpenDialog.getDefaultDirectory();
		if (defaultDirectory != null) {
			fileChooser.setCurrentDirectory(new File(defaultDirectory));
		}

		// ファイル選択
		int selected = fileChooser.showOpenDialog(null);

		if (selected == JFileChooser.APPROVE_OPTION) {
			// 選択した複数のファイルをStringに変換
			File[] files = fileChooser.getSelectedFiles();
			String[] fileStrings = new String[files.length];
			for (int i = 0; i < fileStrings.length; i++) {
				fileStrings[i] = files[i].getAbsolutePath();
			}
			OpenDialog.setDefaultDirectory(files[files.length - 1].getParent());

			PIXEanaSpectrumFrame frame = new PIXEanaSpectrumFrame(new PIXEanaDataReader(
					fileStrings), width, height, x, y);
			frame.setVisible(true);
		}
	}
}
