/*
 * Computes a distance for every pair of loaded datasets in a background job and turns the results
 * into the integer matrix used for display. construct allocates new MATRIX and DMATRIX arrays
 * sized by NAMES. It fills only the cells above the diagonal, using tb3d_stat.getDist on a Mix of
 * the two datasets, and tracks the largest absolute distance in max. finished needs that max, so
 * it must run after construct; it scales DMATRIX into MATRIX, sets FRESH and re-enables the
 * controls that were disabled before the job started.
 */
package tb3d;

class DistanceCalculator extends SwingWorker {
    /**
     * Largest absolute distance seen by construct; finished divides by it to get the scale.
     */
    double max;
    private final tb3d_controls controls;
    DistanceCalculator(tb3d_controls controls) {
        this.controls=controls;
        max =0;
    }
         public Object construct() {
            controls.MATRIX = new int[controls.NAMES.length][controls.NAMES.length];
            controls.DMATRIX = new double[controls.NAMES.length][controls.NAMES.length];
            // One step per unordered pair: 4 datasets give 4*3/2 = 6 steps.
            controls.ProgressBar.setMaximum(controls.NAMES.length * (controls.NAMES.length - 1) / 2);
            controls.ProgressBar.setString("Calculating distance");
            int progr = 0;
            for (int i = 0; i < controls.NAMES.length; i++) {
                for (int j = i + 1; j < controls.NAMES.length; j++) {
                    controls.ProgressBar.setValue(progr);
                    controls.ProgressBar.setString(""+(progr+1) + "of" + controls.ProgressBar.getMaximum());
                    // Only j > i is computed, so the diagonal and the lower triangle keep the 0 of
                    // the new arrays; the metric is whatever static StatType holds at this moment.
                    controls.DMATRIX[i][j] = tb3d_stat.getDist(controls.new Mix(controls.NAMES[i], controls.NAMES[j]), controls.StatType);
                    progr++;
                    max = Math.max(Math.abs(controls.DMATRIX[i][j]), max);
                }
            }
             return controls.DMATRIX;
         }
         public void finished() {
            controls.ProgressBar.setValue(0);
            controls.ProgressBar.setString("");
            // Same scaling as LogCBox_actionPerformed: the largest distance maps to 500, linearly
            // or on a log10(1 + d) scale, and a 0 cell is raised to 1.
            double coeff = 500.0 / max;
            if(controls.LogCBox.isSelected()) {
                coeff = 500.0/(Math.log(1.0 + max) / controls.Log10);
            }
            for (int i = 0; i < controls.NAMES.length; i++) {
                for (int j = i + 1; j < controls.NAMES.length; j++) {
                    if(controls.LogCBox.isSelected()) {
                        controls.MATRIX[i][j] = (int) (Math.log(Math.abs(controls.DMATRIX[i][j]) + 1) / controls.Log10 * coeff);
                    }
                    else {
                        controls.MATRIX[i][j] = (int) (Math.abs(controls.DMATRIX[i][j])  * coeff);
                    }
                    if (controls.MATRIX[i][j] == 0) controls.MATRIX[i][j] = 1;
                }
            }
            // Marks MATRIX as rebuilt before the buttons come back.
            controls.FRESH = true;
            controls.OpenButton.setEnabled(true);
            controls.DropButton.setEnabled(true);
            controls.SaveButton.setEnabled(true);
            controls.RadioButtonCorr.setEnabled(true);
            controls.RadioButtonEuc.setEnabled(true);
            controls.RadioButtonQuant.setEnabled(true);
            controls.RadioButtonManh.setEnabled(true);
            controls.RadioButtonCorrUnc.setEnabled(true);
         }
     }
