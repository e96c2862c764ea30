/*
 * Builds the control panel for loading count datasets, choosing a distance metric and saving the
 * result, and holds the data the background jobs share. Datasets live in libs (name to Gene
 * array), descs and TOTALS. UpdateParams derives the parallel arrays NAMES and DESCS from them,
 * and an index into those arrays is the row and column in DMATRIX and MATRIX. Load Data starts a
 * LibraryLoader, while the metric buttons, Drop and the loader's finish call RecalcDist, which
 * starts a DistanceCalculator; the buttons stay disabled until the job ends. Log scale rescales
 * MATRIX in place, and Save writes DMATRIX as a tab-separated table.
 */
package tb3d;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 *
 *              Interface class
 * It provides controls for data input and mod
 */
public class tb3d_controls extends JPanel {
    JScrollPane jsp01 = new JScrollPane();
    JList LibList = new JList();
    JButton OpenButton = new JButton();
    JButton SaveButton = new JButton();
    JButton DropButton = new JButton();
    JProgressBar ProgressBar = new JProgressBar() ;
    JPanel MiscPanel = new JPanel();
    ButtonGroup buttonGroup1 = new ButtonGroup();
    JRadioButton RadioButtonQuant = new JRadioButton();
    JRadioButton RadioButtonCorr = new JRadioButton();
    JRadioButton RadioButtonEuc = new JRadioButton();
    JRadioButton RadioButtonManh = new JRadioButton();
    JRadioButton RadioButtonCorrUnc = new JRadioButton();
    JLabel Label_Datasets = new JLabel();
    JLabel MetLabel = new JLabel();
    GridLayout gridLayout1 = new GridLayout();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    /**
     * One chooser serves both opening, with multi-select, and saving, with a single file; each
     * handler sets the mode before use.
     */
    JFileChooser C_fileChooser = new JFileChooser();
    JCheckBox LogCBox = new JCheckBox();

    /**
     * Static, so every instance shares it: integer distances above the diagonal, rebuilt by
     * DistanceCalculator and by the Log scale box, with each such cell raised to at least 1.
     */
    protected static int[][] MATRIX = null;
    /**
     * Set true whenever MATRIX or the dataset list is rebuilt.
     */
    protected static boolean FRESH = false;
    /**
     * Emptied and set to null whenever a dataset is added or dropped.
     */
    protected static Hashtable avergs=null;
    /**
     * Starts as CHI, matching Quantitative being selected in jbInit; each metric button replaces
     * it before recomputing.
     */
    protected static int StatType = tb3d_stat.CHI; //metrics
    /**
     * Dataset names in libs key order, rebuilt by UpdateParams; DESCS[i] is the description of
     * NAMES[i].
     */
    protected static String[] NAMES;
    protected static String[] DESCS;
    /**
     * Dataset name to Gene array with one Gene per distinct tag; LibraryLoader creates it on its
     * first stored file, so it is null until then.
     */
    Hashtable libs;
    Hashtable descs;
    /**
     * Raw distances from tb3d_stat.getDist, filled above the diagonal by DistanceCalculator.
     */
    double[][] DMATRIX;     //distance-based matrix
    /**
     * Values are strings, parsed back with Integer.parseInt by Mix.
     */
    Hashtable TOTALS;       //total tags in libraries

    /**
     * Natural log of 10: dividing a Math.log result by it gives a base-10 logarithm.
     */
    final double Log10 = Math.log(10);
    GridLayout gridLayout2 = new GridLayout();
    GridBagLayout gridBagLayout2 = new GridBagLayout();


    /**
     * One tag and its counts: in a dataset only count is set, while inside a Mix count is the
     * first dataset's count and alt is the second's.
     */
    protected class Gene {
        protected String id;

        protected double count;
        protected double alt;

        protected Gene(String key, double cnt) {
            id = key;
            count = cnt;
        }
        protected Gene(String key, double cnt, double al) {
            id = key;
            count = cnt;
            alt = al;
        }
    }
    /**
     * Pairs two datasets by tag for a distance calculation: genes maps each tag found in either
     * dataset to a Gene holding both counts, with 0.5 in place of a missing one. For example, a
     * tag with count 4 only in A gives (4, 0.5), one with count 2 only in B gives (0.5, 2), and
     * one in both gives (a, b).
     */
    protected class Mix {
        protected Hashtable genes = new Hashtable();
        protected int Atotal; //total counts
        protected int Btotal; //total counts

        protected Mix(String AA, String BB) {
            // Both names must have entries in TOTALS and libs; a stored total of "0" becomes 0.
            Atotal  =Integer.parseInt(TOTALS.get(AA).toString());
            Btotal  =Integer.parseInt(TOTALS.get(BB).toString());

            Gene A[] = (Gene[]) libs.get(AA);
            Gene B[] = (Gene[]) libs.get(BB);
            for (int i = 0; i < A.length; i++) {
                // A's count goes in count, with 0.5 standing as B's count until B is read.
                genes.put(A[i].id, new Gene(A[i].id, A[i].count, .5)); //control absence of zero values
            }
            for (int j = 0; j < B.length; j++) {
                if (genes.containsKey(B[j].id)) {
                    // The tag is in both datasets, so A's count is kept and B's count replaces the
                    // 0.5.
                    final double old = ((Gene) (genes.get(B[j].id))).count;
                    genes.put(B[j].id, new Gene(B[j].id, old, B[j].count));
                } else {
                    genes.put(B[j].id, new Gene(B[j].id, .5, B[j].count)); //control absence of zero values
                }
            }
        }
    }

    public tb3d_controls() {
        // Any exception from building the layout is printed rather than thrown.
        try  { jbInit(); }
        catch(Exception e)   { e.printStackTrace();   }
    }
    /**
     * Sets text, sizes and listeners for each control, places them with GridBagLayout, and groups
     * the five metric buttons.
     */
    private void jbInit() throws Exception {
        this.setLayout(gridBagLayout1);
        OpenButton.setText("Load Data");
        // Each listener only forwards the event to the matching handler method of this class.
        OpenButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OpenButton_actionPerformed(e);
            }
        });
        SaveButton.setText("Save");
        SaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SaveButton_actionPerformed(e);
            }
        });
        DropButton.setText(">Drop");
        DropButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DropButton_actionPerformed(e);
            }
        });

        ProgressBar.setEnabled(true);
        ProgressBar.setForeground(new Color(153, 152, 220));
        ProgressBar.setVerifyInputWhenFocusTarget(false);
        ProgressBar.setString("0%");
        ProgressBar.setStringPainted(true);
        RadioButtonQuant.setAlignmentX(0.1f);
        RadioButtonQuant.setDoubleBuffered(false);
        RadioButtonQuant.setMaximumSize(new Dimension(98, 24));
        RadioButtonQuant.setMinimumSize(new Dimension(98, 24));
        RadioButtonQuant.setPreferredSize(new Dimension(98, 24));
        RadioButtonQuant.setFocusPainted(false);
        RadioButtonQuant.setHorizontalAlignment(SwingConstants.LEADING);
        RadioButtonQuant.setMargin(new Insets(0, 0, 0, 0));
        // Quantitative is the initial choice, matching the CHI default of StatType.
        RadioButtonQuant.setSelected(true);
        RadioButtonQuant.setText("Quantitative");
        RadioButtonQuant.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                RadioButtonQuant_actionPerformed(e);
            }
        });
        RadioButtonCorr.setAlignmentX(0.1f);
        RadioButtonCorr.setMaximumSize(new Dimension(124, 24));
        RadioButtonCorr.setMinimumSize(new Dimension(124, 24));
        RadioButtonCorr.setPreferredSize(new Dimension(124, 24));
        RadioButtonCorr.setRequestFocusEnabled(true);
        RadioButtonCorr.setActionCommand("Correlation");
        RadioButtonCorr.setFocusPainted(false);
        RadioButtonCorr.setHorizontalAlignment(SwingConstants.LEADING);
        RadioButtonCorr.setHorizontalTextPosition(SwingConstants.TRAILING);
        RadioButtonCorr.setMargin(new Insets(0, 0, 0, 0));
        RadioButtonCorr.setRolloverEnabled(false);
        RadioButtonCorr.setText("Pearson Squared");
        RadioButtonCorr.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                RadioButtonCorr_actionPerformed(e);
            }
        });
        RadioButtonEuc.setForeground(Color.black);
        RadioButtonEuc.setAlignmentX(0.1f);
        RadioButtonEuc.setAlignmentY(0.5f);
        RadioButtonEuc.setMaximumSize(new Dimension(108, 24));
        RadioButtonEuc.setMinimumSize(new Dimension(108, 24));
        RadioButtonEuc.setPreferredSize(new Dimension(108, 24));
        RadioButtonEuc.setFocusPainted(false);
        RadioButtonEuc.setHorizontalAlignment(SwingConstants.LEADING);
        RadioButtonEuc.setHorizontalTextPosition(SwingConstants.TRAILING);
        RadioButtonEuc.setMargin(new Insets(0, 0, 0, 0));
        RadioButtonEuc.setMnemonic('0');
        RadioButtonEuc.setText("Euclidean");
        RadioButtonEuc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                RadioButtonEuc_actionPerformed(e);
            }
        });
        Label_Datasets.setText("Datasets:");
        MetLabel.setText("Metric:");
        gridLayout1.setColumns(0);
        gridLayout1.setRows(3);

        LogCBox.setText("Log scale");
        LogCBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LogCBox_actionPerformed(e);
            }
        });
        MiscPanel.setLayout(gridBagLayout2);
        MiscPanel.setBorder(BorderFactory.createEtchedBorder());
        MiscPanel.setMaximumSize(new Dimension(209, 34));
        MiscPanel.setMinimumSize(new Dimension(209, 34));
        MiscPanel.setPreferredSize(new Dimension(209, 34));
        this.setMaximumSize(new Dimension(Integer.MAX_VALUE, 450));
        this.setMinimumSize(new Dimension(456, 450));
        this.setPreferredSize(new Dimension(693, 450));

        RadioButtonManh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                RadioButtonManh_actionPerformed(e);
            }
        });
        RadioButtonManh.setText("Manhattan");
        RadioButtonManh.setRolloverEnabled(false);
        RadioButtonManh.setMargin(new Insets(0, 0, 0, 0));
        RadioButtonManh.setHorizontalTextPosition(SwingConstants.TRAILING);
        RadioButtonManh.setFocusPainted(false);
        RadioButtonManh.setHorizontalAlignment(SwingConstants.LEADING);
        RadioButtonManh.setActionCommand("Manhatten");
        RadioButtonManh.setRequestFocusEnabled(true);
        RadioButtonManh.setPreferredSize(new Dimension(124, 24));
        RadioButtonManh.setMinimumSize(new Dimension(124, 24));
        RadioButtonManh.setMaximumSize(new Dimension(124, 24));
        RadioButtonManh.setAlignmentX(0.1f);
        RadioButtonCorrUnc.setAlignmentX(0);
        RadioButtonCorrUnc.setMaximumSize(new Dimension(148, 24));
        RadioButtonCorrUnc.setMinimumSize(new Dimension(148, 24));
        RadioButtonCorrUnc.setPreferredSize(new Dimension(148, 24));
        RadioButtonCorrUnc.setActionCommand("CorrUncentered");
        RadioButtonCorrUnc.setMargin(new Insets(0, 0, 0, 0));
        RadioButtonCorrUnc.setText("Pearson Uncentered");
        RadioButtonCorrUnc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                RadioButtonCorrUnc_actionPerformed(e);
            }
        });
        // Metric rows inside MiscPanel: Euclidean 0, Manhattan 1, Pearson Squared 2, Pearson
        // Uncentered 3, Quantitative 5.
        MiscPanel.add(RadioButtonCorr, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 34), 0, 0));
        MiscPanel.add(RadioButtonQuant, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 47), 0, 0));
        MiscPanel.add(RadioButtonManh, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 24), 0, 0));
        MiscPanel.add(RadioButtonEuc, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 32), 0, 0));
        MiscPanel.add(RadioButtonCorrUnc, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        C_fileChooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
        jsp01.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        this.add(Label_Datasets, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(19, 10, 0, 71), 16, 0));
        this.add(OpenButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 0, 0), 21, 0));
        this.add(SaveButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 0, 39), 26, 0));
        this.add(DropButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 0, 0), 13, 0));
        // The dataset list spans rows 1 to 5 of the left column and takes all extra space, since
        // both of its weights are 1.0.
        this.add(jsp01, new GridBagConstraints(0, 1, 1, 5, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(13, 10, 19, 10), 149, 175));
        this.add(MetLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 21, 0, 40), 4, 0));
        this.add(ProgressBar, new GridBagConstraints(1, 5, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 10), 0, 3));
        this.add(LogCBox, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        this.add(MiscPanel, new GridBagConstraints(1, 3, 2, 1, 0.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(20, 10, 43, 18), 11, 463));
        jsp01.getViewport().add(LibList, null);
        // The group lets only one metric button be selected at a time.
        buttonGroup1.add(RadioButtonQuant);
        buttonGroup1.add(RadioButtonCorr);
        buttonGroup1.add(RadioButtonEuc);
        buttonGroup1.add(RadioButtonManh);
        buttonGroup1.add(RadioButtonCorrUnc);
    }

    void OpenButton_actionPerformed(ActionEvent e) {
        // Several files can be chosen at once; SaveButton_actionPerformed turns this off again.
        C_fileChooser.setMultiSelectionEnabled(true);
        C_fileChooser.setDialogTitle("Open File");
        // Cancelling loads nothing.
        if (JFileChooser.APPROVE_OPTION == C_fileChooser.showOpenDialog(this)) {
            AddLibrary(C_fileChooser.getSelectedFiles());
        }
    }

    /**
     * Disables every button that could start a load, drop, save or recalculation, then starts the
     * loader; the loader's finished method enables them again, either directly or through
     * DistanceCalculator.
     */
    private void AddLibrary(File[] FileSet) {
        OpenButton.setEnabled(false);
        DropButton.setEnabled(false);
        SaveButton.setEnabled(false);
        RadioButtonCorr.setEnabled(false);
        RadioButtonEuc.setEnabled(false);
        RadioButtonQuant.setEnabled(false);
        RadioButtonManh.setEnabled(false);
        RadioButtonCorrUnc.setEnabled(false);
        new LibraryLoader(this, FileSet).start();
    }


    final void RecalcDist() {
        // Does nothing with fewer than two datasets, since there is no pair to measure.
        if(libs == null || libs.size() < 2) return;
        // When called from LibraryLoader.finished the buttons are already off and this block is
        // skipped; otherwise they are disabled here, and DistanceCalculator.finished re-enables
        // them.
        if (OpenButton.isEnabled()) {
            OpenButton.setEnabled(false);
            DropButton.setEnabled(false);
            SaveButton.setEnabled(false);
            RadioButtonCorr.setEnabled(false);
            RadioButtonEuc.setEnabled(false);
            RadioButtonQuant.setEnabled(false);
            RadioButtonManh.setEnabled(false);
            RadioButtonCorrUnc.setEnabled(false);
        }
        new DistanceCalculator(this).start();
    }

    //from LibraryLoader
    final void UpdateParams() {
        // Rebuilds NAMES and DESCS in libs key order, so a name's index can change after a load or
        // drop, and shows the names in the list.
        if(libs == null)
            return;
        try {
            final Object[] new_names = libs.keySet().toArray();
            NAMES = new String[new_names.length];
            DESCS = new String[new_names.length];

            for (int i = 0; i < NAMES.length; i++) {
                NAMES[i] = new_names[i].toString();
                // Each name needs an entry in descs; any exception is swallowed, and the list then
                // keeps its old contents because setListData is not reached.
                DESCS[i] = (descs.get(NAMES[i])).toString();
            }
            LibList.setListData(NAMES);
        } catch (Exception e) {
        }

    }

    /**
     * Removes the selected names from libs, then rebuilds the names and recomputes the distances;
     * descs and TOTALS keep their entries.
     */
    void DropButton_actionPerformed(ActionEvent e) {
        if(libs == null) return;
        // getSelectedValues gives an empty array when nothing is selected, so nothing is removed,
        // but the names are still rebuilt and the distances recomputed.
        final Object drops[] = LibList.getSelectedValues();
        for (int o = 0; o < drops.length; o++) {
            final String drop = drops[o].toString();
            if (drop != null && libs.containsKey(drop)) {
                libs.remove(drop);
            }
            // avergs is cleared once for each selected name, even when that name was not in libs.
            if(avergs != null)
                avergs.clear();
            avergs = null;
        }
        UpdateParams();
        RecalcDist();
    }

    void RadioButtonQuant_actionPerformed(ActionEvent e) {
        // Each metric handler sets the shared StatType and then recomputes; with fewer than two
        // datasets nothing is computed, but the choice is kept for the next run.
        StatType = tb3d_stat.CHI;
        RecalcDist();
    }

    void RadioButtonCorr_actionPerformed(ActionEvent e) {
        StatType = tb3d_stat.CORR;
        RecalcDist();
    }

    void RadioButtonEuc_actionPerformed(ActionEvent e) {
        StatType = tb3d_stat.EUC;
        RecalcDist();
    }

    void SaveButton_actionPerformed(ActionEvent e) {
        // Only one target file is chosen for saving.
        C_fileChooser.setMultiSelectionEnabled(false);
        C_fileChooser.setDialogTitle("Save File");
        if (JFileChooser.APPROVE_OPTION == C_fileChooser.showSaveDialog(this)) {
            SaveData(C_fileChooser.getSelectedFile().getPath());
        }
    }

    /**
     * Writes names, descriptions and DMATRIX as tab-separated text, so it needs the matrices from
     * a finished distance run.
     */
    private void SaveData(String fileName) {
        // With no matrix, or one with fewer than two columns, nothing is written.
        if(MATRIX ==null || MATRIX[0].length < 2) {
            ProgressBar.setString("No Data to Save");
            return;
        }
        File tester;
        RandomAccessFile Output = null;
        try{
            tester = new File(fileName);
            // createNewFile returns false when the file already exists, which brings up the
            // overwrite question; cancelling leaves the existing file untouched.
            if(!tester.createNewFile()) {
                Component cont = this.getRootPane().getParent();
                final int result = JOptionPane.showConfirmDialog(cont, "File exists, Overwrite?","WARNING", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
                if(result != JOptionPane.OK_OPTION)
                    return;
                // The old file is deleted and a new empty one created, because opening a
                // RandomAccessFile in rw mode does not shorten old, longer content.
                tester.delete();
                tester = new File(fileName);
                tester.createNewFile();
            }
            // writeBytes writes only the low byte of each char.
            Output = new RandomAccessFile(tester, "rw");

            // header rows of names and descriptions, then one row of distances per dataset
            Output.writeBytes(">NAMES\t");
            for (int i = 0; i < NAMES.length; i++) {
                // Each name is preceded by a tab, and the label already ends in one, so names A
                // and B give ">NAMES\t\tA\tB" with the first name in the third column.
                Output.writeBytes("\t" + NAMES[i]);
            }
            Output.writeBytes("\n");
            Output.writeBytes(">DESCS\t");
            for (int d = 0; d < DESCS.length; d++) {
                Output.writeBytes("\t" + DESCS[d]);
            }
            Output.writeBytes("\n");
            for(int j=0; j < NAMES.length; j++) {
               // Data rows start the same way with the row name and two tabs, so the row for A
               // reads "A\t\tX\t..." and each value lines up under its column name.
               Output.writeBytes(NAMES[j] + "\t");
               for(int k=0; k<NAMES.length; k++) {
                    // The diagonal is written as X instead of a distance.
                    if(j==k)
                       Output.writeBytes("\t"+"X");
                    else {
                       // Cuts the digits before any exponent two after the point rather than
                       // rounding, and keeps the exponent: 0.12789 gives "0.12", 3.5 stays "3.5"
                       // and 3.133E-4 gives "3.13E-4".
                       String output = ""+DMATRIX[j][k];
                       final String exponent = (output.indexOf('E') > 0) ? output.substring(output.indexOf('E')) : "";
                       output = output.substring(0, output.length() - exponent.length());
                       if(output.indexOf('.') > 0) {
                            output = (output.indexOf('.') + 3 > output.length()) ? output : output.substring(0, output.indexOf('.') + 3);
                       }
                       Output.writeBytes("\t"+ output + exponent);
                    }
               }
               Output.writeBytes("\n");
            }

        } catch (FileNotFoundException e) {
            // A write failure shows a message and a stack trace; whatever was already written
            // stays in the file.
            ProgressBar.setString("Saving Error");
            e.printStackTrace();
        } catch (IOException e) {
            ProgressBar.setString("Saving Error");
            e.printStackTrace();
        } finally {
            // The file is closed even after a failure, and a failing close is ignored.
            try {
                if(Output != null)
                    Output.close();
            } catch (IOException ce) {
            }
        }

    }

    /**
     * Rescales MATRIX from DMATRIX when the Log scale box changes, using the same rule as
     * DistanceCalculator.finished, and marks it fresh; before any distance run it does nothing.
     */
    void LogCBox_actionPerformed(ActionEvent e) {
        double max = 0;
        double coeff = 1;
        if (DMATRIX == null) return;
        // The largest absolute value above the diagonal sets the scale.
        for (int i = 0; i < DMATRIX[0].length; i++) {
            for (int j = i + 1; j < DMATRIX[0].length; j++) {
                if (Math.abs(DMATRIX[i][j]) > max)
                    max = Math.abs(DMATRIX[i][j]);
            }
        }
        if (LogCBox.isSelected()) {
            // Example: a maximum of 999 gives log10(1000) = 3 and coeff 500 / 3, about 166.7, so a
            // distance of 9 becomes (int)(1 * 166.7) = 166.
            coeff = 500.0 / (Math.log(1.0 + max) / Log10);
        } else {
            coeff = 500.0 / max;
        }
        for (int i = 0; i < NAMES.length; i++) {
            for (int j = i + 1; j < NAMES.length; j++) {
                if (LogCBox.isSelected()) {
                    MATRIX[i][j] = (int) ((Math.log(Math.abs(DMATRIX[i][j]) + 1 ) / Log10) * coeff);
                } else {
                    // Linear case: a maximum of 40 gives coeff 12.5, so a distance of 8 becomes
                    // 100.
                    MATRIX[i][j] = (int) (Math.abs(DMATRIX[i][j])  * coeff);
                }
                // The int cast truncates, so small distances can come out as 0; those cells become
                // 1.
                if (MATRIX[i][j] == 0) MATRIX[i][j] = 1;
            }
        }
        // Marks MATRIX as rebuilt.
        FRESH = true;
    }

    void RadioButtonManh_actionPerformed(ActionEvent e) {
        // Same pattern as the other metric buttons: store the metric, then recompute.
        StatType = tb3d_stat.MAN;
        RecalcDist();

    }

    void RadioButtonCorrUnc_actionPerformed(ActionEvent e) {
        // Selects the Pearson Uncentered metric and recomputes.
        StatType = tb3d_stat.PRSUC;
        RecalcDist();
    }
}
