/*
 * Shows a dialog where channel-energy calibration points are edited in a table, fitted to the line
 * Energy = a + b * Channel with ImageJ's CurveFitter, and plotted with JFreeChart as measured
 * points plus a fitted line over 0 to maxCh. The table model holds the points, and a model
 * listener rebuilds the point series after each change. The Fit button recomputes a and b, redraws
 * the line and passes both values to the owning spectrum frame. Rows persist in user Preferences
 * as a comma-separated string, written when the window closes and read in the constructor, and
 * they can also be saved to and reopened from CSV files.
 */
package jp.go.velretor.pixe;

import ij.measure.CurveFitter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * エネルギー校正フィッティング用ダイアログ
 *
 */
@SuppressWarnings("serial")
class EnergyCalibDialog extends JDialog {
	/**
	 * ダイアログの幅
	 */
	private static final int DIALOG_WIDTH = 600;
	/**
	 * ダイアログの高さ
	 */
	private static final int DIALOG_HEIGHT = 400;

	/**
	 * テーブルの幅
	 */
	private static final int CALIB_TABLE_WIDTH = 160;
	/**
	 * テーブルの高さ
	 */
	private static final int CALIB_TABLE_HEIGHT = 160;

	/**
	 * ADC最大値
	 */
	private int maxCh;
	/**
	 * 校正フィッティングパラメータ
	 */
	private double[] fittedParams = new double[] { 0, 0 };

	/**
	 * 校正用テーブルのモデル
	 */
	private DefaultTableModel calibTableModel;
	/**
	 * 校正用テーブル
	 */
	private JTable calibTable;

	/**
	 * チャートに表示するグラフオブジェクト
	 */
	private JFreeChart chart;
	/**
	 * 測定点プロットデータ
	 */
	private XYSeries measurementSeries = new XYSeries("Measurement");
	/**
	 * フィッティングを表すプロットデータ
	 */
	private XYSeries fittedSeries = new XYSeries("Fit");

	/**
	 * チャンネル入力テキストフィールド
	 */
	private JTextField channelField = new JTextField("0", 5);

	/**
	 * エネルギー入力テキストフィールド
	 */
	private JTextField energyField = new JTextField("0.0", 6);

	/**
	 * フィッティングパラメータa表示用テキストフィールド
	 */
	private JTextField fittedAField = new JTextField(9);

	/**
	 * フィッティングパラメータb表示用テキストフィールド
	 */
	private JTextField fittedBField = new JTextField(9);

	/**
	 * フィッティングパラメータの表示形式
	 */
	private DecimalFormat fittedParamsFormat = new DecimalFormat("####.####");

	/**
	 * エネルギーの表示形式
	 */
	private DecimalFormat energyFormat = new DecimalFormat("####.##");

	/**
	 * スペクトルフレーム
	 */
	private PIXEanaSpectrumFrame spectrumFrame;

	/**
	 * コンストラクタ
	 *
	 * @param frame
	 *            スペクトルフレーム
	 * @param title
	 *            ダイアログのタイトル
	 * @param modal
	 *            モーダルかモードレスか
	 * @param maxCh
	 *            ADC最大値
	 */
	public EnergyCalibDialog(final PIXEanaSpectrumFrame frame, String title,
			boolean modal, int maxCh) {
		super(frame, title, modal);

		// Saving on windowClosing covers both the title-bar close button and the Close menu item,
		// which raises the same event.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				savePrefs();
			}
		});

		this.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);

		this.spectrumFrame = frame;
		this.maxCh = maxCh;

		// メニューバー
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("File");
		menuBar.add(menu);

		JMenuItem openItem = new JMenuItem("Open CSV");
		openItem.addActionListener(new MenuOpenListener());
		menu.add(openItem);

		JMenuItem saveItem = new JMenuItem("Save CSV");
		saveItem.addActionListener(new MenuSaveListener());
		menu.add(saveItem);

		menu.addSeparator();

		JMenuItem closeItem = new JMenuItem("Close");
		closeItem.addActionListener(new MenuCloseListener());
		menu.add(closeItem);

		this.setJMenuBar(menuBar);

		String[] names = { "Channel", "Energy [keV]" };
		// This single placeholder row of Doubles lets getColumnClass report Double for both
		// columns; loadPrefs removes it before adding the stored rows.
		Object[][] data = { { 0d, 0d } };

		// 校正用テーブルの設定
		this.calibTableModel = new DefaultTableModel(data, names) {
			public Class<?> getColumnClass(int column) {
				// The column type is taken from row 0, so the table renders and edits both columns
				// as Double; every row added in this class holds Doubles.
				return getValueAt(0, column).getClass();
			}
		};

		// The listener counts rows through calibTable, so no row may change before calibTable is
		// set below. loadPrefs is called only after that.
		this.calibTableModel.addTableModelListener(new CalibTableModelListener());

		this.calibTable = new JTable(this.calibTableModel);
		JScrollPane scrollCTable = new JScrollPane(this.calibTable);
		scrollCTable.setPreferredSize(new Dimension(CALIB_TABLE_WIDTH,
				CALIB_TABLE_HEIGHT));

		// This must run after the table exists and before the chart series are built, since both
		// read the rows it adds.
		loadPrefs();

		// GUI
		JPanel subPanel = new JPanel();
		subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.Y_AXIS));

		subPanel.add(scrollCTable);

		JLabel label1 = new JLabel("Energy = a + b * Channel");
		label1.setAlignmentX(0.5f);
		subPanel.add(label1);

		this.fittedAField.setHorizontalAlignment(SwingConstants.RIGHT);
		this.fittedAField.setEditable(false);
		JPanel subA = new JPanel();
		subA.setLayout(new FlowLayout());
		subA.add(new JLabel("a = "));
		subA.add(this.fittedAField);
		subPanel.add(subA);

		this.fittedBField.setHorizontalAlignment(SwingConstants.RIGHT);
		this.fittedBField.setEditable(false);
		JPanel subB = new JPanel();
		subB.setLayout(new FlowLayout());
		subB.add(new JLabel("b = "));
		subB.add(this.fittedBField);
		subPanel.add(subB);

		JPanel subFields = new JPanel();
		subFields.setLayout(new FlowLayout());

		this.channelField.setBorder(new TitledBorder("Ch"));
		this.channelField.setHorizontalAlignment(SwingConstants.RIGHT);
		subFields.add(this.channelField);
		this.energyField.setBorder(new TitledBorder("E [keV]"));
		this.energyField.setHorizontalAlignment(SwingConstants.RIGHT);
		subFields.add(this.energyField);

		subPanel.add(subFields);

		JButton addCalibButton = new JButton("Add");
		addCalibButton.addActionListener(new AddCalibButtonListener());

		JPanel subButtons = new JPanel();
		subButtons.add(addCalibButton);

		JButton removeCalibButton = new JButton("Remove");
		removeCalibButton
				.addActionListener(new RemoveCalibButtonListener());
		subButtons.add(removeCalibButton);

		JButton fitCalibButton = new JButton("Fit");
		fitCalibButton.addActionListener(new FitCalibButtonListener());
		subButtons.add(fitCalibButton);

		subPanel.add(subButtons);

		this.setLayout(new BorderLayout());

		this.add(subPanel, BorderLayout.EAST);

		XYSeriesCollection dataset = new XYSeriesCollection();

		for (int i = 0; i < this.calibTableModel.getRowCount(); i++) {
			this.measurementSeries.add(Double.parseDouble(this.calibTableModel
					.getValueAt(i, 0).toString()),
					Double.parseDouble(this.calibTableModel.getValueAt(i, 1)
							.toString()));
		}

		dataset.addSeries(this.measurementSeries);

		// The initial line and the a and b fields come from the stored points; with fewer than two
		// rows, a and b stay 0.
		doFit();

		// A straight line needs only two points, at x = 0 and x = maxCh. With maxCh 4095, a 0 and
		// b 0.004884, they are (0, 0) and (4095, 20).
		for (int i = 0; i < 2; i++) {
			double x = i * maxCh;
			this.fittedSeries.add(x, getEnergy(x));
		}

		dataset.addSeries(this.fittedSeries);

		// Legend, tooltips and URLs are off, and the chart title repeats the dialog title.
		this.chart = ChartFactory.createXYLineChart(title, "Channel",
				"Energy [keV]", dataset, PlotOrientation.VERTICAL, false,
				false, false);
		XYPlot xyPlot = this.chart.getXYPlot();
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		// Series indices follow the order in which they were added to the dataset: 0 is the
		// measured points, drawn as shapes only, and 1 is the fit, drawn as a line only.
		renderer.setSeriesLinesVisible(0, false); // 点
		renderer.setSeriesShapesVisible(0, true);
		renderer.setSeriesLinesVisible(1, true); // 近似曲線
		renderer.setSeriesShapesVisible(1, false);
		xyPlot.setRenderer(renderer);

		this.add(new ChartPanel(this.chart), BorderLayout.CENTER);
	}

	/**
	 * 校正パラメータを取得する
	 *
	 * @param index
	 *            パラメータインデックス
	 * @return 校正パラメータ
	 */
	public double getFittedParams(int index) {
		// Index 0 is the intercept a and index 1 is the slope b, as last set by doFit; both are 0
		// until a fit runs with two or more rows.
		return this.fittedParams[index];
	}

	/**
	 * チャンネル入力フィールドに値を設定
	 *
	 * @param ch
	 *            ADC
	 */
	public void setChannelField(double ch) {
		// The cast truncates toward zero, so 123.7 shows as 123.
		this.channelField.setText(Integer.toString((int) ch));
	}

	/**
	 * エネルギー入力フィールドに値を設定
	 *
	 * @param energy
	 *            エネルギー
	 */
	public void setEnergyField(double energy) {
		// At most two decimals are shown and trailing zeros are dropped, so 6.4037 shows as 6.4.
		this.energyField.setText(this.energyFormat.format(energy));
	}

	/**
	 * フィッティング線分用のエネルギーを算出する
	 *
	 * @param x
	 *            ADC
	 * @return エネルギー
	 */
	private double getEnergy(double x) {
		// Evaluates Energy = a + b * x with the current fit; for example, a 0.5 and b 0.01 give
		// 41.45 at x 4095.
		return this.fittedParams[0] + x * this.fittedParams[1];
	}

	/**
	 * フィッティング処理を行う
	 */
	private void doFit() {
		int length = this.calibTableModel.getRowCount();
		// A line needs at least two points; with fewer, the previous parameters and displayed
		// values are kept.
		if (length < 2) {
			return;
		}

		double[] ch = new double[length];
		double[] energy = new double[length];
		for (int i = 0; i < length; i++) {
			// Cells go through toString and parseDouble, which accepts Double cells and numeric
			// strings alike.
			ch[i] = Double.parseDouble(this.calibTableModel.getValueAt(i, 0)
					.toString());
			energy[i] = Double.parseDouble(this.calibTableModel.getValueAt(i, 1)
					.toString());
		}

		CurveFitter fitter = new CurveFitter(ch, energy);
		// With STRAIGHT_LINE the parameters come back as intercept then slope, which matches a and
		// b in getEnergy.
		fitter.doFit(CurveFitter.STRAIGHT_LINE);

		this.fittedParams = fitter.getParams();
		// Up to four decimals are shown, so a slope of 0.0048840 displays as 0.0049.
		this.fittedAField.setText(this.fittedParamsFormat
				.format(this.fittedParams[0]));
		this.fittedBField.setText(this.fittedParamsFormat
				.format(this.fittedParams[1]));
	}

	// テーブルのデータを設定に保存
	private void savePrefs() {
		int length = this.calibTableModel.getRowCount();
		// The row count comes first, then each row's channel and energy, each value followed by a
		// comma; rows (0,0) and (4095,20) give 2,0.0,0.0,4095.0,20.0, which loadPrefs reads back.
		String data = Integer.toString(length) + ",";
		for (int i = 0; i < length; i++) {
			for (int j = 0; j < 2; j++) {
				data += this.calibTableModel.getValueAt(i, j) + ",";
			}
		}
		// The string is stored under the key table in this package's user preferences node, the
		// same place loadPrefs reads from.
		Preferences.userNodeForPackage(this.getClass()).put("table", data);
	}

	// 設定からデータを読み込み
	private void loadPrefs() {
		// Used when nothing is stored or the stored count is below 2: channel 0 at 0 keV and
		// channel 4095 at 20 keV.
		String defaultData = "2,0.0,0.0,4095.0,20.0,";

		String dataStr = Preferences.userNodeForPackage(this.getClass())
				.get("table", defaultData);

		// split drops the trailing empty token, so the default gives five tokens: the count
		// followed by the pairs.
		String[] data = dataStr.split(",");

		// Removes the constructor's placeholder row so that only the stored rows remain.
		this.calibTableModel.removeRow(0);

		Object[] row = new Object[2];
		try {
			int length = Integer.parseInt(data[0]);
			if (length < 2) {
				length = 2;
				data = defaultData.split(",");
			}

			double[][] d = new double[length][2];
			for (int i = 0; i < length; i++) {
				for (int j = 0; j < 2; j++) {
					// Row i, column j is token 2i + j + 1, counting after the count token; in the
					// default, the energy of row 1 is token 4, which is 20.0.
					d[i][j] = Double.parseDouble(data[i * 2 + j + 1]);
				}
			}

			for (int i = 0; i < length; i++) {
				for (int j = 0; j < 2; j++) {
					row[j] = d[i][j];
				}
				this.calibTableModel.addRow(row);
			}

		} catch (NumberFormatException ex) {
			// All parsing finishes before any row is added, so a non-numeric token leaves the
			// table with just these two default rows.
			Object[][] d = { { 0d, 0d }, { 4095d, 20d } };
			for (int i = 0; i < 2; i++) {
				this.calibTableModel.addRow(d[i]);
			}
		}
	}

	// CSVフォーマットでデータ保存
	private class MenuSaveListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			JFileChooser fileChooser = new JFileChooser();
			FileFilter filter = new FileNameExtensionFilter("CSV File", "csv",
					"CSV");
			fileChooser.addChoosableFileFilter(filter);

			if (fileChooser.showSaveDialog(EnergyCalibDialog.this) == JFileChooser.APPROVE_OPTION) {
				// ファイルを選択しダイアログ表示
				try {
					File file = fileChooser.getSelectedFile();
					String fileName = file.toString();

					PrintWriter pw;

					// 拡張子csvをつける
					Pattern pattern = Pattern.compile("\\.(csv|CSV)$");
					Matcher m = pattern.matcher(fileName);
					if (m.find()) {
						pw = new PrintWriter(file);
					} else {
						pw = new PrintWriter(file + ".csv");
					}

					// Header lines begin with #, which the Open CSV reader skips, so a saved file
					// can be loaded back.
					pw.println("# Energy Calibration Fitting");
					pw.println("# Fitted Parameters");
					pw.println("# Energy = a + b * Channel");
					pw.println("# a = " + EnergyCalibDialog.this.fittedParams[0]);
					pw.println("# b = " + EnergyCalibDialog.this.fittedParams[1]);
					pw.println("# Channel, Energy [keV]");

					// Each row is written on its own line as the channel, a comma and a space,
					// then the energy.
					for (int i = 0; i < calibTableModel.getRowCount(); i++) {
						pw.println(calibTableModel.getValueAt(i, 0) + ", "
								+ calibTableModel.getValueAt(i, 1));
					}

					pw.close();
				} catch (IOException ex) {
					System.err.println(ex);
				}
			}
		}
	}

	// CSVフォーマットからデータ読み込み
	private class MenuOpenListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			JFileChooser fileChooser = new JFileChooser();
			FileFilter filter = new FileNameExtensionFilter("CSV File", "csv",
					"CSV");
			fileChooser.setFileFilter(filter);

			if (fileChooser.showOpenDialog(EnergyCalibDialog.this) == JFileChooser.APPROVE_OPTION) {
				// ファイルを選択しダイアログ表示
				Pattern pattern = Pattern.compile("^#.*");

				Object[] row = new Object[2];
				File file = fileChooser.getSelectedFile();
				try (BufferedReader br = new BufferedReader(new FileReader(file))) {
					// 既存の行をすべて削除する
					for (int i = calibTableModel.getRowCount() - 1; i >= 0; i--) {
						calibTableModel.removeRow(i);
					}

					String data;
					while ((data = br.readLine()) != null) {
						Matcher m = pattern.matcher(data);
						// コメントを読み飛ばす
						if (m.find()) {
							continue;
						}

						// Only the first two fields are read; any further columns are ignored.
						String[] str = data.split(",");
						try {
							for (int i = 0; i < 2; i++) {
								// parseDouble ignores the space after the comma in saved lines. A
								// blank, non-numeric or single-value line is reported and skipped.
								row[i] = Double.parseDouble(str[i]);
							}
						} catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
							System.err.println(ex);
							continue;
						}
						calibTableModel.addRow(row);
					}
				} catch (IOException ex) {
					System.err.println(ex);
				}
			}
		}
	}

	// Closeメニュー
	private class MenuCloseListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			// processEvent delivers WINDOW_CLOSING to the window listener, so savePrefs runs just
			// as for the title-bar close, and then the dialog's default close operation applies.
			EnergyCalibDialog.this.processEvent(new WindowEvent(
					EnergyCalibDialog.this, WindowEvent.WINDOW_CLOSING));
		}
	}

	private class CalibTableModelListener implements TableModelListener {
		public void tableChanged(TableModelEvent event) {
			// Any table change, whether an add, a removal or an edit, clears the series and
			// refills it from every row, so the plotted points follow the table.
			measurementSeries.clear();
			// No sorter or filter is set on this table, so its view row count equals the model's.
			for (int i = 0; i < calibTable.getRowCount(); i++) {
				double x = Double.parseDouble(calibTableModel.getValueAt(i, 0)
						.toString());
				double y = Double.parseDouble(calibTableModel.getValueAt(i, 1)
						.toString());
				measurementSeries.add(x, y);
			}
		}
	}

	private class AddCalibButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			double[] d = new double[2];

			try {
				// If either field cannot be parsed, the error is printed and nothing is added.
				d[0] = Double.parseDouble(channelField.getText());
				d[1] = Double.parseDouble(energyField.getText());
			} catch (NumberFormatException ex) {
				System.err.println(ex);
				return;
			}

			// The addRow below fires the model listener, which rebuilds the series from all rows,
			// including this one.
			measurementSeries.add(d[0], d[1]);

			Object[] row = new Object[2];
			for (int i = 0; i < 2; i++) {
				row[i] = d[i];
			}

			calibTableModel.addRow(row);
		}
	}

	// 校正データ削除
	private class RemoveCalibButtonListener implements ActionListener {
		public synchronized void actionPerformed(ActionEvent event) {
			// 選択中の先頭行を選択数だけ繰り返し削除する
			int n = calibTable.getSelectedRowCount();
			for (int i = 0; i < n; i++) {
				calibTableModel.removeRow(calibTable.getSelectedRow());
			}
		}
	}

	// 校正実行
	private class FitCalibButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			// With fewer than two rows doFit keeps the old parameters, but the line is still
			// redrawn from them.
			doFit();
			fittedSeries.clear();
			for (int i = 0; i < 2; i++) {
				double x = i * maxCh;
				fittedSeries.add(x, getEnergy(x));
			}
			// a and b go to the spectrum frame as indices 0 and 1, and only the second call passes
			// true.
			spectrumFrame.setFittedParams(0, fittedParams[0], false);
			spectrumFrame.setFittedParams(1, fittedParams[1], true);
		}
	}
}
