/*
 * Shows a spectrum of counts per channel from a PIXEanaDataReader as a JFreeChart line plot
 * against energy, with an optional second kicked series. The user moves a crosshair, sets five
 * channel ROIs and reads their summed counts. Channels map to energy through the linear
 * calibration in fittedParams, which EnergyCalibDialog supplies, so the series, the ROI band and
 * the element labels are all placed through getEnergy and getChannel. Menus, keys, buttons and
 * fields change the frame state (crossHairCh, roi, roiIndex, the gross sums) and the plot, and
 * after each redraw SpectrumListener copies that state into the text fields and the dialog. ROI
 * bounds are saved to user preferences on closing and loaded at construction, can be saved to and
 * read from CSV, and Sort turns the current ROI into an ImageJ image built from the reader's map.
 */
package jp.go.velretor.pixe;

import ij.ImagePlus;
import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.jfree.ui.TextAnchor;

/**
 * The class for the main frame of PIXEana Reader Plugin.
 *
 * Uses org.jfree.chart.JFreeChart
 */
public class PIXEanaSpectrumFrame extends JFrame{

    /**
     * Element labels for the annotation layer, paired by index with charEnergy; a symbol repeats
     * when it has more than one listed energy. Both arrays hold 69 entries and must stay equal in
     * length, because the annotation loop runs to elements.length and uses the same counter to
     * index charEnergy.
     */
    public static final String[]
        elements = {"Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "Ar", "K", "K",
                    "Ca", "Ca", "Sc", "Sc", "Ti", "Ti", "V", "V", "Cr", "Cr",
                    "Mn", "Mn", "Fe", "Fe", "Co", "Co", "Ni", "Ni", "Cu", "Cu",
                    "Zn", "Zn", "Ga", "Ga", "Ge", "Ge", "As", "As", "Se", "Se",
                    "Br", "Br", "Kr", "Kr", "Rb", "Rb", "Sr", "Sr", "Sr", "Mo",
                    "Mo", "Ag", "Ag", "Cd", "Cd", "Cd", "In", "In", "Sn", "Sn",
                    "Sb", "Sb", "Sb", "I", "I", "I", "Ba", "Ba"};
    /**
     * Energies in keV at which the label with the same index in elements is drawn. The entries
     * need no order, since each label is placed on its own.
     */
    public static final double[]
        charEnergy = {1.04, 1.25, 1.49, 1.74, 2.01, 2.31, 2.62, 2.96, 3.19,
                      3.31, 3.59, 3.69, 4.01, 4.09, 4.46, 4.51, 4.93, 4.95,
                      5.43, 5.41, 5.95, 5.89, 6.49, 6.40, 7.06, 6.92, 7.65,
                      7.47, 8.26, 8.04, 8.90, 8.63, 9.57, 9.24, 10.26, 9.87,
                      10.98, 10.53, 11.72, 11.21, 12.49, 11.91, 13.29, 12.63,
                      14.11, 13.37, 14.96, 14.14, 15.83, 1.80, 17.44, 19.61,
                      22.10, 24.94, 23.11, 26.09, 3.13, 24.14, 27.27, 25.19,
                      28.48, 26.27, 29.72, 3.84, 28.51, 32.29, 3.94, 32.06, 36.37};

    /**
     * Source of the spectra, title, scan size, dose and ROI maps; setFittedParams and the Sort
     * listener also read its kicked flag and maps later.
     */
    private PIXEanaDataReader reader;
    /**
     * Counts indexed by channel number, taken from the reader once at construction and not
     * replaced afterwards. ROI bounds are clamped against spectrum.length but also index
     * kickSpectrum in the summing loops.
     */
    private int[] spectrum, kickSpectrum;
    /**
     * crossHairCh is the channel under the vertical crosshair. grossCounts and kickGrossCounts
     * cache the sums for the selected ROI, and the ROI handlers keep them current either by a full
     * re-sum or by adding or subtracting a single channel.
     */
    private int crossHairCh = 0, grossCounts = 0, kickGrossCounts = 0;
    /**
     * Linear calibration: element 0 is the offset in keV and element 1 the keV per channel. Both
     * start at 0.0 until the constructor copies them from the dialog.
     */
    private double[] fittedParams = new double[2];
    /**
     * Index of the ROI chosen in the combo box, 0 to 4; every edit handler acts on roi[roiIndex].
     */
    private int roiIndex = 0;
    // ROI: {{low, high}, {low, high}, ...
    private int[][] roi = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

    /**
     * Shared by every listener. It is assigned only once the chart is built, so the handlers rely
     * on construction having finished.
     */
    private XYPlot xyPlot;
    private XYSeries spectrumSeries = new XYSeries("Measurement");
    private XYSeries kickSpectrumSeries = new XYSeries("Kicked");
    /**
     * Both range axes are kept so the View menu can swap them without rebuilding anything; the log
     * axis is the one installed first.
     */
    private LogAxis rangeLogAxis = new LogAxis("Counts/Channel");
    private NumberAxis rangeNumberAxis = new NumberAxis("Counts/Channel");
    /**
     * These are fields so SpectrumListener can rewrite them after each redraw; only the channel,
     * low and high fields accept input.
     */
    private JTextField 
        channelField = new JTextField("0", 6),
        energyField = new JTextField("0.00", 6),
        countsField = new JTextField("0", 6),
        lowField = new JTextField("0", 6),
        highField = new JTextField("0", 6),
        grossField = new JTextField("0", 6),
        kickGrossField = new JTextField("0", 6);
    /**
     * One background band reused for whichever ROI is selected. Its start and end are energies, so
     * they are recomputed whenever the ROI bounds or the calibration change.
     */
    private IntervalMarker roiInterval = new IntervalMarker(0, 0);
    private JMenuBar menuBar = new JMenuBar();

    /**
     * Shows energies with two decimals, e.g. 6.4 as "6.40".
     */
    private DecimalFormat energyFormat = new DecimalFormat("##0.00");
    private JPanel settingPanel = new JPanel();
    /**
     * Built in the constructor before the series are filled, because its calibration provides
     * fittedParams.
     */
    private EnergyCalibDialog energyCalibDialog;
    /**
     * Items "1" to "5" map to roi indices 0 to 4 by selection index.
     */
    private JComboBox roiComboBox;


    /////////////////////////////
    // Main method
    /////////////////////////////
    public static void main(String[] args){
        // The command-line arguments go straight to the reader, and the frame opens at 900 by 675.
        PIXEanaDataReader reader = new PIXEanaDataReader(args);
        new PIXEanaSpectrumFrame(reader, 900, 675, 0, 0).setVisible(true);
    }


    /////////////////////////////////////////////////
    // Constructor to setup and draw a main frame UI
    /////////////////////////////////////////////////
    public PIXEanaSpectrumFrame(PIXEanaDataReader reader,
                                int width, int height, int x, int y){
        // Super class constructor
        super(reader.getTitle());

        // Initialize the main frame
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setSize(width, height);
        // Saving the ROIs here covers both the title-bar close and the File > Close item, which
        // raises the same event; DISPOSE_ON_CLOSE then disposes the frame.
        this.addWindowListener(new WindowAdapter(){
                public void windowClosing(WindowEvent e){
                    savePrefs();
                }
            });
        // Save spectrum data to reference in other methods and classes
        this.reader = reader;
        // The kicked spectrum is fetched whatever getKicked returns. The chart and the Kicked
        // field show it only when getKicked is true, but Save Spectrum writes its values in every
        // row.
        spectrum = reader.getSpectrum();
        kickSpectrum = reader.getSpectrum(true);

        //////////////////
        // Menu for frame
        //////////////////
        // File
        JMenu menu = new JMenu("File");
        menuBar.add(menu);
        //   Save spectrum
        JMenuItem menuItem = new JMenuItem("Save Spectrum");
        menuItem.addActionListener(new MenuSaveSpectrumListener());
        menu.add(menuItem);
        //   Save ROI
        menuItem = new JMenuItem("Save ROI");
        menuItem.addActionListener(new MenuSaveRoiListener());
        menu.add(menuItem);
        //   Load ROI
        menuItem = new JMenuItem("Load ROI");
        menuItem.addActionListener(new MenuLoadRoiListener());
        menu.add(menuItem);
        //   Close
        menu.addSeparator();
        menuItem = new JMenuItem("Close");
        menuItem.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // Sending WINDOW_CLOSING through processEvent runs the same window listener as
                    // the title-bar close, so the preferences are saved before the frame is
                    // disposed.
                    processEvent(new WindowEvent(PIXEanaSpectrumFrame.this,
                                                 WindowEvent.WINDOW_CLOSING));
                }
            });  
        menu.add(menuItem);
        // Set JMenuBar
        setJMenuBar(menuBar);
        // Edit
        menu = new JMenu("Edit");
        menuBar.add(menu);
        //   Energy calibration
        menuItem = new JMenuItem("Energy Calibration");
        menuItem.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        // Only shows the dialog built further down; this runs after construction,
                        // so the field is set by then.
                        energyCalibDialog.setVisible(true);
                    }
                });
        menu.add(menuItem);
        // Energy calibration dialog
        energyCalibDialog = new EnergyCalibDialog(
                                    this, this.getTitle() + "-Energy Cal.",
                                    false, spectrum.length - 1);
        // Get fitted parameters
        for(int i = 0; i < fittedParams.length; i++){
            // Copied before the spectrum series are filled, because getEnergy computes every x
            // value from these two parameters. With the initial 0.0 values every point would sit
            // at 0 keV.
            fittedParams[i] = energyCalibDialog.getFittedParams(i);
        }
        // View
        menu = new JMenu("View");
        menuBar.add(menu);
        //   Log axis
        JCheckBoxMenuItem checkBoxItem = new JCheckBoxMenuItem("Log axis", true);
        checkBoxItem.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e){
                    // Swapping the range axis keeps the data; the log axis is the default because
                    // the checkbox starts selected.
                    switch(e.getStateChange()){
                    case ItemEvent.SELECTED:
                        xyPlot.setRangeAxis(rangeLogAxis);
                        break;
                    case ItemEvent.DESELECTED:
                        xyPlot.setRangeAxis(rangeNumberAxis);
                        break;
                    }
                }
            });
        menu.add(checkBoxItem);
        //   Annotation
        checkBoxItem = new JCheckBoxMenuItem("Annotation", false);
        checkBoxItem.addItemListener(new AnnotCheckBoxListener());
        menu.add(checkBoxItem);
        //   Cross hair
        checkBoxItem = new JCheckBoxMenuItem("Cursor", true);
        checkBoxItem.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e){
                    switch(e.getStateChange()){
                    case ItemEvent.SELECTED:
                        xyPlot.setDomainCrosshairVisible(true);
                        xyPlot.setRangeCrosshairVisible(true);
                        break;
                    case ItemEvent.DESELECTED:
                        xyPlot.setDomainCrosshairVisible(false);
                        xyPlot.setRangeCrosshairVisible(false);
                        break;
                    }
                }
            });
        menu.add(checkBoxItem);
        //   ROI
        checkBoxItem = new JCheckBoxMenuItem("ROI", true);
        checkBoxItem.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e){
                    switch(e.getStateChange()){
                    case ItemEvent.SELECTED:
                        // Adding or removing the one shared marker hides the band without losing
                        // the roi bounds, which the handlers keep updating while it is hidden.
                        xyPlot.addDomainMarker(roiInterval, Layer.BACKGROUND);
                        break;
                    case ItemEvent.DESELECTED:
                        xyPlot.removeDomainMarker(roiInterval, Layer.BACKGROUND);
                        break;
                    }
                }
            });
        menu.add(checkBoxItem);
        //   Help
        menu = new JMenu("Help");
        menuBar.add(menu);
        //      About
        menuItem = new JMenuItem("About PIXEana Reader");
        menuItem.addActionListener(new MenuAboutListener());
        menu.add(menuItem);
  
        /////////////////
        // Information UI
        /////////////////
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        // Read-only summary of the measurement, stacked vertically on the right of the frame.
        JTextField textField = new JTextField(Integer.toString(reader.getTotalCounts()), 8);
        textField.setBorder(new TitledBorder("Total Counts"));
        textField.setEditable(false);
        textField.setHorizontalAlignment(JTextField.RIGHT);
        infoPanel.add(textField);
        // The reader's measuring time is divided by 1000 to fill the seconds label.
        textField = new JTextField(Double.toString(reader.getMeasuringTime()/1000.0), 10);
        textField.setBorder(new TitledBorder("Time [sec]"));
        textField.setEditable(false);
        textField.setHorizontalAlignment(JTextField.RIGHT);
        infoPanel.add(textField);
        textField = new JTextField(Double.toString(reader.getWidth()), 10);
        textField.setBorder(new TitledBorder("Width [\u03BCm]"));
        textField.setEditable(false);
        textField.setHorizontalAlignment(JTextField.RIGHT);
        infoPanel.add(textField);
        textField = new JTextField(Double.toString(reader.getHeight()), 10);
        textField.setBorder(new TitledBorder("Height [\u03BCm]"));
        textField.setEditable(false);
        textField.setHorizontalAlignment(JTextField.RIGHT);
        infoPanel.add(textField);
        textField = new JTextField(Double.toString(reader.getDose()), 10);
        textField.setBorder(new TitledBorder("Dose [nC]"));
        textField.setEditable(false);
        textField.setHorizontalAlignment(JTextField.RIGHT);
        infoPanel.add(textField);
        this.getContentPane().add(infoPanel, BorderLayout.EAST);

        ///////////////
        // Spectrum UI
        ///////////////
        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(spectrumSeries);
        for(int i = 0; i < spectrum.length; i++){
            // x is an energy, not a channel, so values read from the chart map back to channels
            // only through getChannel.
            spectrumSeries.add(getEnergy(i), spectrum[i]);
        }
        if(reader.getKicked()){
            // Added second, so the kicked series is series 1 for the renderer below.
            dataset.addSeries(kickSpectrumSeries);
            for(int i = 0; i < kickSpectrum.length; i++){
                kickSpectrumSeries.add(getEnergy(i), kickSpectrum[i]);
            }
        }
        JFreeChart chart = ChartFactory.createXYLineChart(
                               reader.getTitle(),
                               "Energy [keV]",
                               "Counts/Channel",
                               dataset,
                               PlotOrientation.VERTICAL,
                               false,
                               false,
                               false);
        // For plot
        xyPlot = chart.getXYPlot();
        // Wide, translucent green lines keep the crosshair visible without hiding the data points.
        Color color = new Color(0.0f, 1.0f, 0.0f, 0.3f); // Green
        BasicStroke stroke = new BasicStroke(5.0f);
        xyPlot.setDomainCrosshairPaint(color);
        xyPlot.setDomainCrosshairStroke(stroke);
        xyPlot.setDomainCrosshairVisible(true);
        xyPlot.setRangeCrosshairPaint(color);
        xyPlot.setRangeCrosshairStroke(stroke);
        xyPlot.setRangeCrosshairVisible(true);
        // Line and shapes
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        renderer.setSeriesLinesVisible(0, true);
        renderer.setSeriesShapesVisible(0, true);
        renderer.setSeriesShape(0, new Ellipse2D.Double(-2.0, -2.0, 4.0, 4.0));
        // Series 1 exists only when the kicked series was added; otherwise these settings go
        // unused.
        renderer.setSeriesLinesVisible(1, true);
        renderer.setSeriesShapesVisible(1, true);
        renderer.setSeriesShape(1, new Ellipse2D.Double(-2.0, -2.0, 4.0, 4.0));
        xyPlot.setRenderer(renderer);
        // Axis
        rangeNumberAxis.setAutoRangeIncludesZero(true);
        // A log axis cannot place zero, so a smallest value of 1 keeps channels with no counts
        // from pulling the range below one count.
        rangeLogAxis.setSmallestValue(1);
        xyPlot.setRangeAxis(rangeLogAxis);
        // ROI Interval
        xyPlot.addDomainMarker(roiInterval, Layer.BACKGROUND);
        // Add to UI
        Container contentPane = this.getContentPane();
        // A click in the ChartPanel moves the plot's crosshairs, and SpectrumListener catches the
        // redraw that follows.
        contentPane.add(new ChartPanel(chart), BorderLayout.CENTER);

        ///////////////
        // Setting UI
        ///////////////
        settingPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        // Channel
        channelField.setBorder(new TitledBorder("Ch"));
        channelField.addKeyListener(new KeyAdapter(){
                public void keyPressed(KeyEvent e){
                    switch(e.getKeyCode()){
                    // The channel stops at the first and the last channel of the spectrum.
                    case KeyEvent.VK_UP:
                        if(crossHairCh < spectrum.length - 1)
                            crossHairCh++;
                        break;
                    case KeyEvent.VK_DOWN:
                        if(crossHairCh > 0)
                            crossHairCh--;
                        break;
                    default:
                        // Other keys leave state and chart alone, so typed digits are kept.
                        return;
                    }
                    // The horizontal crosshair follows that channel's count.
                    xyPlot.setDomainCrosshairValue(getEnergy(crossHairCh));
                    xyPlot.setRangeCrosshairValue(spectrum[crossHairCh]);
                }
            });
        channelField.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // Nothing is clamped here. An out-of-range channel is corrected only when the
                    // next redraw recomputes crossHairCh from the crosshair energy and clamps it.
                    crossHairCh = Integer.parseInt(channelField.getText());
                    xyPlot.setDomainCrosshairValue(getEnergy(crossHairCh));
                }
            });
        channelField.addFocusListener(new FocusAdapter(){
                public void focusLost(FocusEvent e){
                    // Same update as pressing Enter, so leaving the field also applies the typed
                    // channel.
                    crossHairCh = Integer.parseInt(channelField.getText());
                    xyPlot.setDomainCrosshairValue(getEnergy(crossHairCh));
                }
            });
        channelField.setHorizontalAlignment(JTextField.RIGHT);
        settingPanel.add(channelField);
        // Counts
        countsField.setBorder(new TitledBorder("Counts"));
        countsField.setHorizontalAlignment(JTextField.RIGHT);
        countsField.setEditable(false);
        settingPanel.add(countsField);
        // Energy
        energyField.setBorder(new TitledBorder("Energy"));
        energyField.setHorizontalAlignment(JTextField.RIGHT);
        energyField.setEditable(false);
        settingPanel.add(energyField);
        // ROI
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel.setBorder(new TitledBorder("ROI"));
        // ROI combo box
        roiComboBox = new JComboBox(new String[]{"1", "2", "3", "4", "5"});
        roiComboBox.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // Switching ROI moves the band to the stored bounds and re-sums both totals.
                    // The band change also causes the redraw that refreshes the low, high and
                    // gross fields.
                    roiIndex = roiComboBox.getSelectedIndex();
                    roiInterval.setStartValue(getEnergy(roi[roiIndex][0]));
                    roiInterval.setEndValue(getEnergy(roi[roiIndex][1]));
                    // Update gross count
                    grossCounts = getRoiCounts(roiIndex);
                    // Update kicked gross count
                    kickGrossCounts = getKickRoiCounts(roiIndex);
                }
            });
        panel.add(roiComboBox);
        // Low
        JButton button = new JButton("L");
        button.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // The low edge jumps to the crosshair channel. Both sums are recomputed before
                    // the marker moves, so the redraw caused by the marker change shows the new
                    // totals.
                    roi[roiIndex][0] = crossHairCh;
                    // Update gross count
                    grossCounts = getRoiCounts(roiIndex);
                    // Update kicked gross count
                    kickGrossCounts = getKickRoiCounts(roiIndex);
                    roiInterval.setStartValue(getEnergy(roi[roiIndex][0]));
                }
            });
        panel.add(button);
        // Low field
        lowField.addKeyListener(new KeyAdapter(){
                // Arrow keys move the low edge by one channel and adjust both gross sums in place
                // instead of summing again. Up subtracts the old low channel before moving; down
                // moves first and then adds the new low channel. Example: ROI 10–20, Up removes
                // spectrum[10] and leaves 11–20. A channel above the high edge is in no sum, so it
                // is neither subtracted nor added, and the edge stops at the ends of the spectrum.
                public void keyPressed(KeyEvent e){
                    switch(e.getKeyCode()){
                    case KeyEvent.VK_UP:
                        // Stops at the last channel so the next Up cannot index past the spectrum.
                        if(roi[roiIndex][0] >= spectrum.length - 1)
                            return;
                        if(roi[roiIndex][0] <= roi[roiIndex][1]){
                            // Update gross count
                            grossCounts -= spectrum[roi[roiIndex][0]];
                            // Update kicked gross count
                            kickGrossCounts -= kickSpectrum[roi[roiIndex][0]];
                        }
                        roi[roiIndex][0]++;
                        break;
                    case KeyEvent.VK_DOWN:
                        if(roi[roiIndex][0] <= 0)
                            return;
                        roi[roiIndex][0]--;
                        if(roi[roiIndex][0] <= roi[roiIndex][1]){
                            // Update gross count
                            grossCounts += spectrum[roi[roiIndex][0]];
                            // Update kicked gross count
                            kickGrossCounts += kickSpectrum[roi[roiIndex][0]];
                        }
                        break;
                    default:
                        return;
                    }
                    // Moving the band causes the redraw that writes the new low edge and gross
                    // values back into the fields.
                    roiInterval.setStartValue(getEnergy(roi[roiIndex][0]));
                }
            });
        lowField.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // The field must hold an integer; a channel outside the spectrum is taken as its
                    // nearest end. A full re-sum is used here because the edge may jump by any amount.
                    roi[roiIndex][0] = Math.max(0, Math.min(Integer.parseInt(lowField.getText()),
                                                             spectrum.length - 1));
                    // Update gross count
                    grossCounts = getRoiCounts(roiIndex);
                    // Update kicked gross count
                    kickGrossCounts = getKickRoiCounts(roiIndex);
                    roiInterval.setStartValue(getEnergy(roi[roiIndex][0]));
                }
            });         
        lowField.addFocusListener(new FocusAdapter(){
                public void focusLost(FocusEvent e){
                    // Mirrors the Enter handler, so leaving the field applies the typed low edge
                    // with the same clamping and full re-sum.
                    roi[roiIndex][0] = Math.max(0, Math.min(Integer.parseInt(lowField.getText()),
                                                             spectrum.length - 1));
                    // Update gross count
                    grossCounts = getRoiCounts(roiIndex);
                    // Update kicked gross count
                    kickGrossCounts = getKickRoiCounts(roiIndex);
                    roiInterval.setStartValue(getEnergy(roi[roiIndex][0]));
                }
            });         
        lowField.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(lowField);
        // High
        button = new JButton("H");
        button.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // The high edge jumps to the crosshair channel. If it lands below the low
                    // edge, the summing loops run zero times and both totals become 0.
                    roi[roiIndex][1] = crossHairCh;
                    // Update gross count
                    grossCounts = getRoiCounts(roiIndex);
                    // Update kicked gross count
                    kickGrossCounts = getKickRoiCounts(roiIndex);
                    roiInterval.setEndValue(getEnergy(roi[roiIndex][1]));
                }
            });
        panel.add(button);
        // High field
        highField.addKeyListener(new KeyAdapter(){
                // Mirror of the low-edge keys. Up moves the high edge first and then adds the new
                // channel; Down subtracts the old channel and then moves. Example: from ROI 10–20,
                // Up adds spectrum[21] to give 10–21, and Down removes spectrum[20] to give 10–19.
                // From 15–14, Up adds spectrum[15] and leaves the single channel 15.
                public void keyPressed(KeyEvent e){
                    switch(e.getKeyCode()){
                    case KeyEvent.VK_UP:
                        if(roi[roiIndex][1] >= spectrum.length - 1)
                            return;
                        roi[roiIndex][1]++;
                        if(roi[roiIndex][0] <= roi[roiIndex][1]){
                            // Update gross count
                            grossCounts += spectrum[roi[roiIndex][1]];
                            // Update kicked gross count
                            kickGrossCounts += kickSpectrum[roi[roiIndex][1]];
                        }
                        break;
                    case KeyEvent.VK_DOWN:
                        if(roi[roiIndex][1] <= 0)
                            return;
                        if(roi[roiIndex][0] <= roi[roiIndex][1]){
                            // Update gross count
                            grossCounts -= spectrum[roi[roiIndex][1]];
                            // Update kicked gross count
                            kickGrossCounts -= kickSpectrum[roi[roiIndex][1]];
                        }
                        roi[roiIndex][1]--;
                        break;
                    default:
                        return;
                    }
                    roiInterval.setEndValue(getEnergy(roi[roiIndex][1]));
                }
            });
        highField.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // Example: with 1024 channels, typing 5000 stores 1023 and typing -3 stores 0;
                    // non-integer text is not accepted by parseInt.
                    roi[roiIndex][1] = Math.max(0, Math.min(Integer.parseInt(highField.getText()),
                                                             spectrum.length - 1));
                    // Update gross count
                    grossCounts = getRoiCounts(roiIndex);
                    // Update kicked gross count
                    kickGrossCounts = getKickRoiCounts(roiIndex);
                    roiInterval.setEndValue(getEnergy(roi[roiIndex][1]));
                }
            });         
        highField.addFocusListener(new FocusAdapter(){
                public void focusLost(FocusEvent e){
                    // Mirrors the Enter handler, so leaving the field applies the typed high edge
                    // in the same way.
                    roi[roiIndex][1] = Math.max(0, Math.min(Integer.parseInt(highField.getText()),
                                                             spectrum.length - 1));
                    // Update gross count
                    grossCounts = getRoiCounts(roiIndex);
                    // Update kicked gross count
                    kickGrossCounts = getKickRoiCounts(roiIndex);
                    roiInterval.setEndValue(getEnergy(roi[roiIndex][1]));
                }
            });         
        highField.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(highField);
        // Gross
        grossField.setBorder(new TitledBorder("Gross"));
        grossField.setHorizontalAlignment(JTextField.RIGHT);
        grossField.setEditable(false);
        panel.add(grossField);
        // Kicked
        if(reader.getKicked()){
            kickGrossField.setBorder(new TitledBorder("Kicked"));
            kickGrossField.setHorizontalAlignment(JTextField.RIGHT);
            kickGrossField.setEditable(false);
            panel.add(kickGrossField);
        }
        settingPanel.add(panel);
        contentPane.add(settingPanel, BorderLayout.SOUTH);

        // Sort button
        button = new JButton("Sort");
        // Builds an image from the selected ROI's channel range; see SortButtonListener.
        button.addActionListener(new SortButtonListener());
        settingPanel.add(button);

        /////////
        // Others
        /////////
        // Chart listener
        chart.addProgressListener(new SpectrumListener());
        // Preferences for ROI
        loadPrefs();
        // Update
        this.validate();
    }


    /////////////////////
    // Utility functions
    /////////////////////
    // Get counts for a ROI
    public int getRoiCounts(int roiNo){
        // Sums spectrum over low..high inclusive; e.g. bounds 10 and 12 add spectrum[10],
        // spectrum[11] and spectrum[12]. When low exceeds high the loop never runs and 0 is
        // returned. Both bounds must lie within the spectrum.
        int count = 0;
        for(int i = roi[roiNo][0]; i <= roi[roiNo][1]; i++){
            count += spectrum[i];
        }
        return count;
    }


    // Get kicked counts for a ROI
    public int getKickRoiCounts(int roiNo){
        // Same inclusive sum over kickSpectrum with the same bounds, so kickSpectrum must reach at
        // least the high bound.
        int count = 0;
        for(int i = roi[roiNo][0]; i <= roi[roiNo][1]; i++){
            count += kickSpectrum[i];
        }
        return count;
    }


    // Get fitted parameters
    public double getFittedParams(int n){
        // n is 0 for the offset and 1 for the slope.
        return fittedParams[n];
    }


    // Set fitted parameters
    public void setFittedParams(int n, double param, boolean doRefresh){
        // The series and the ROI band are placed again. Pass doRefresh on the last of a pair of
        // calls to rebuild once.
        fittedParams[n] = param;
        if(doRefresh){
            // Refresh UI
            spectrumSeries.clear();
            // Points are removed and added again because their x values are energies computed from
            // the parameters; the counts themselves do not change.
            for(int i = 0; i < spectrum.length; i++){
                spectrumSeries.add(getEnergy(i), spectrum[i]);
            }
            if(reader.getKicked()){
                kickSpectrumSeries.clear();
                for(int i = 0; i < kickSpectrum.length; i++){
                    kickSpectrumSeries.add(getEnergy(i), kickSpectrum[i]);
                }
            }
            // Resets the band for the current ROI on the new energy scale.
            roiInterval.setStartValue(getEnergy(roi[roiIndex][0]));
            roiInterval.setEndValue(getEnergy(roi[roiIndex][1]));
        }
    }


    // Get energy from channel
    public double getEnergy(double channel){
        // Offset plus channel times slope; e.g. offset 0.1 and slope 0.02 turn channel 100 into
        // 0.1 + 2.0 = 2.1 keV. It takes a double, so fractional channels convert as well.
        return fittedParams[0] + channel*fittedParams[1];
    }


    // Get channel from energy
    public double getChannel(double energy){
        // Inverse of getEnergy: with offset 0.1 and slope 0.02, 2.1 keV gives (2.1 − 0.1)/0.02 =
        // 100. Both callers truncate the result with an int cast and then clamp it into the
        // spectrum.
        return (energy - fittedParams[0])/fittedParams[1];
    }


    // Save ROI to the preferences file
    private void savePrefs(){
        // Stored as the ROI count followed by the low and high of each ROI, each with a trailing
        // comma; ROI 0 at 10–20 and the rest at 0 gives "5,10,20,0,0,0,0,0,0,0,0,".
        String s = Integer.toString(roi.length) + ",";
        for(int i = 0; i < roi.length; i++){
            for(int j = 0; j < 2; j++){
                s += Integer.toString(roi[i][j]) + ",";
            }
        }
        // The key lives in the user node for this class's package and is shared by every frame, so
        // the frame that closes last sets the ROIs the next frame loads.
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        prefs.put("roi", s);
    }


    // Load ROI from the preferences files
    private void loadPrefs(){
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        // Values are read from index 1 onward to skip the leading count, at position i*2 + j + 1;
        // e.g. roi[2][1] is field 6. The default string gives five ROIs at channel 0, and split
        // drops the trailing empty field.
        String[] s = prefs.get("roi", "5,0,0,0,0,0,0,0,0,0,0,").split(",");
        try{
            for(int i = 0; i < roi.length; i++){
                for(int j = 0; j < 2; j++){
                    // Parsed as a double and then truncated, so "12.0" also loads as 12.
                    roi[i][j] = (int)Double.parseDouble(s[i*2 + j + 1]);
                }
            }
            // The band and sums are set for ROI 0, which matches roiIndex and the combo box's
            // initial selection.
            roiInterval.setStartValue(getEnergy(roi[0][0]));
            roiInterval.setEndValue(getEnergy(roi[0][1]));
            // Update gross count
            grossCounts = getRoiCounts(0);
            // Update kicked gross count
            kickGrossCounts = getKickRoiCounts(0);
        }
        catch(NumberFormatException nfe){
            // A malformed number stops the load; ROIs parsed before it keep their new values and
            // the later ones stay as they were.
            System.err.println(nfe);
        }
    }


    ///////////////////////
    // Inner private classes
    ///////////////////////
    // Listener to sort spectrum
    private class SortButtonListener implements ActionListener{
        /**
         * Asks the reader for a map of the current ROI's channel range and shows it as a 32-bit
         * float ImageJ image.
         */
        public void actionPerformed(ActionEvent e){
            // Get map
            int[][] map = reader.getMap(roi[roiIndex][0], roi[roiIndex][1]);
            // Create FloatProcessor
            FloatProcessor fp = new FloatProcessor(map);
            // Sets the display range to the data's own minimum and maximum.
            fp.resetMinAndMax();
            // Get title
            DecimalFormat df = new DecimalFormat("0000");
            // Bounds are zero-padded to four digits, so ROI 10–20 on a title "sample" gives
            // "sample_0010-0020".
            String title = reader.getTitle() + "_"
                           + df.format(roi[roiIndex][0]) + "-"
                           + df.format(roi[roiIndex][1]);
            // Create ImagePlus object
            ImagePlus ip = new ImagePlus(title, fp);
            // Set calibration
            Calibration cal = ip.getCalibration();
            // FloatProcessor(int[][]) takes the first index as x, so map.length is the pixel count
            // across and map[0].length the count down. Dividing the scan width and height in µm by
            // these counts gives the pixel size.
            cal.setUnit("um");
            // Spatial calibration
            cal.pixelWidth =
                (double)reader.getWidth()/map.length;
            cal.pixelHeight =
                (double)reader.getHeight()/map[0].length;
            // Show window
            ip.show();
        }
    }  


    // Listener to handle the selection of annotation check box
    private class AnnotCheckBoxListener implements ItemListener{
        public void itemStateChanged(ItemEvent e){
            // Annotations are cleared on both transitions, so deselecting needs no other step and
            // selecting never adds a second set.
            xyPlot.clearAnnotations();
            switch(e.getStateChange()){
            case ItemEvent.SELECTED:
                // Each label sits at its tabulated energy, with the height of the channel under
                // it. That channel is clamped into the spectrum, so lines outside the calibrated
                // range take an edge channel's count.
                for(int i = 0; i < elements.length; i++){
                    double x = charEnergy[i];
                    // The int cast truncates toward zero, so 99.9 becomes 99 and -0.7 becomes 0.
                    int ch = (int)getChannel(x);
                    if(ch < 0)
                        ch = 0;
                    else if(spectrum.length - 1 < ch)
                        ch = spectrum.length - 1;
                    XYTextAnnotation annotation =
                        new XYTextAnnotation(elements[i], x, spectrum[ch]);
                    // Anchoring at the bottom centre puts each label just above its data height.
                    annotation.setTextAnchor(TextAnchor.BOTTOM_CENTER);
                    xyPlot.addAnnotation(annotation);
                }
                break;
            case ItemEvent.DESELECTED:
                // Do nothing
                break;
            }
        }
    }


    // Listener for the spectrum window
    private class SpectrumListener implements ChartProgressListener{
        public void chartProgress(ChartProgressEvent e){
            // Runs after each finished redraw. The crosshair energy, moved by a click, a key or
            // the channel field, is turned back into a channel, and every field is rewritten from
            // the frame's state, so the handlers elsewhere never touch the fields themselves.
            if(e.getType() == ChartProgressEvent.DRAWING_FINISHED){
                // Update channel field
                crossHairCh =
                    (int)getChannel(xyPlot.getDomainCrosshairValue());
                // Keeps the counts lookup below in range when the crosshair lies outside the
                // spectrum; e.g. a crosshair at 0 keV with offset 0.1 and slope 0.02 gives channel
                // -5, which becomes 0.
                if(crossHairCh < 0)
                    crossHairCh = 0;
                else if(spectrum.length - 1 < crossHairCh)
                    crossHairCh = spectrum.length - 1;
                channelField.setText(Integer.toString(crossHairCh));
                // Update counts field
                countsField.setText(Integer.toString(spectrum[crossHairCh]));
                // Update energy field
                energyField.setText(energyFormat.format(getEnergy(crossHairCh)));
                // Update low field
                lowField.setText(Integer.toString(roi[roiIndex][0]));
                // Update high field
                highField.setText(Integer.toString(roi[roiIndex][1]));
                // Update gross field
                grossField.setText(Integer.toString(grossCounts));
                // Update kicked gross field
                kickGrossField.setText(Integer.toString(kickGrossCounts));
                // Update energy calibration dialog
                energyCalibDialog.setChannelField(crossHairCh);
                // The dialog receives the cursor channel and its present energy, which keeps it in
                // step with the cursor.
                energyCalibDialog.setEnergyField(getEnergy(crossHairCh));
            }
        }
    }


    // Listener to handle the "Save spectrum" item in the menu
    private class MenuSaveSpectrumListener implements ActionListener{
        public void actionPerformed(ActionEvent e){
            JFileChooser fc = new JFileChooser();
            FileFilter filter = new FileNameExtensionFilter("CSV File", "csv", "CSV");
            fc.setFileFilter(filter);
            int retval = fc.showSaveDialog(PIXEanaSpectrumFrame.this);
            // Only an approved choice writes a file; cancelling does nothing.
            if(retval == JFileChooser.APPROVE_OPTION){
                try{
                    File file = fc.getSelectedFile();
                    Pattern pattern = Pattern.compile("\\.(csv|CSV)$");
                    // Checks filename ends with ".csv" or not
                    PrintWriter pw;
                    // Only ".csv" or ".CSV" count as the extension: "run1" becomes "run1.csv", and
                    // "run1.Csv" becomes "run1.Csv.csv".
                    if(pattern.matcher(file.toString()).find()){
                        pw = new PrintWriter(file);
                    }
                    else{
                        // If no, appends ".csv"
                        pw = new PrintWriter(file + ".csv");
                    }
                    // One row per channel holding the index, the calibrated energy, the counts and
                    // the kicked counts.
                    pw.println("#Channel, Energy [keV], Counts, Kicked Counts");
                    for(int i = 0; i < spectrum.length; i++){
                        pw.println(i + ", " + getEnergy(i) + ", " +
                                   spectrum[i] + ", " + kickSpectrum[i]);
                    }
                    pw.close();
                }
                catch(IOException ioe){
                    // Failures go only to standard error; no dialog is shown.
                    System.err.println(ioe);
                }
            }
        }
    }


    // Listener to handle the "Save ROI" item in the menu
    private class MenuSaveRoiListener implements ActionListener{
        public void actionPerformed(ActionEvent e){
            JFileChooser fc = new JFileChooser();
            FileFilter filter = new FileNameExtensionFilter("CSV File", "csv", "CSV");
            fc.setFileFilter(filter);
            int retval = fc.showSaveDialog(PIXEanaSpectrumFrame.this);
            if(retval == JFileChooser.APPROVE_OPTION){
                try{
                    File file = fc.getSelectedFile();
                    Pattern pattern = Pattern.compile("\\.(csv|CSV)$");
                    // Checks filename ends with ".csv" or not
                    PrintWriter pw;
                    if(pattern.matcher(file.toString()).find()){
                        pw = new PrintWriter(file);
                    }
                    else{
                        // If no, appends ".csv"
                        pw = new PrintWriter(file + ".csv");
                    }
                    // Each row starts with the ROI number, which Load ROI skips by reading columns
                    // 1 and 2. Gross sums are recomputed for every ROI rather than taken from the
                    // cached totals.
                    pw.println("#ROI No., Low, High, Gross, Kicked");
                    for(int i = 0; i < roi.length; i++){
                        pw.println(i + ", " + roi[i][0] + ", " + roi[i][1] + ", "
                                   + getRoiCounts(i) + ", " + getKickRoiCounts(i));
                    }
                    pw.close();
                }
                catch(IOException ioe){
                    System.err.println(ioe);
                }
            }
        }
    }


    // Listener to handle the "Load ROI" item in the menu
    private class MenuLoadRoiListener implements ActionListener{
        public void actionPerformed(ActionEvent e){
            JFileChooser fc = new JFileChooser();
            FileFilter filter = new FileNameExtensionFilter("CSV File", "csv", "CSV");
            fc.setFileFilter(filter);
            int retval = fc.showOpenDialog(PIXEanaSpectrumFrame.this);
            if(retval == JFileChooser.APPROVE_OPTION){
                // Lines starting with # are skipped, so the header written by Save ROI is ignored.
                Pattern pattern = Pattern.compile("^#.*");
                File file = fc.getSelectedFile();
                try(BufferedReader br = new BufferedReader(new FileReader(file))){
                    String line;
                    int i = 0;
                    // Reads until all five ROIs are filled or the file ends. Each data line fills
                    // the next ROI in order, whatever number its first column holds.
                    while((i < roi.length) && (line = br.readLine()) != null){
                        // Checks whether line is comment line or not
                        if(!pattern.matcher(line).find()){
                            String[] s = line.split(",");
                            try{
                                for(int j = 0; j < 2; j++){
                                    // Columns 1 and 2 hold the low and high bounds; parsing as a
                                    // double also accepts "12.0".
                                    roi[i][j] = (int)Double.parseDouble(s[j + 1]);
                                }
                                // i advances only after both values parse, so a bad line is
                                // reported and the next good line fills the same ROI.
                                i++;
                            }
                            catch(NumberFormatException | ArrayIndexOutOfBoundsException nfe){
                                System.err.println(nfe);
                            }
                        }
                    }
                }
                catch(IOException ioe){
                    System.err.println(ioe);
                }
                // Runs even after a read error, so the band and totals follow whatever ROIs were
                // loaded up to that point.
                roiInterval.setStartValue(getEnergy(roi[roiIndex][0]));
                roiInterval.setEndValue(getEnergy(roi[roiIndex][1]));
                // Update gross count
                grossCounts = getRoiCounts(roiIndex);
                // Update kicked gross count
                kickGrossCounts = getKickRoiCounts(roiIndex);
            }
        }
    }


    // Listener to handle the 'About PIXEana reader' item in the menu
    private class MenuAboutListener implements ActionListener{
        public void actionPerformed(ActionEvent e){
            // A modal information box over the frame with fixed text.
            JOptionPane.showMessageDialog(
                PIXEanaSpectrumFrame.this,
                "PIXEana Reader Plugin for ImageJ\nVersion 20120420\n\n" +
                "This plugin enables ImageJ to read data\nof the micro-PIXE system of TIARA, JAEA.\n\n"
                + "Written by Jane Doe\n<jane.doe@mail.example>",
                "About PIXEana Reader",
                JOptionPane.INFORMATION_MESSAGE);
        }
    }

}
