/*
 * Reads one or more tab-separated count files in a background job and stores each one as a dataset
 * in the shared tables of tb3d_controls. construct walks the files in order. For each file it
 * takes a name from the file name, reads optional header lines for the total, name and
 * description, and sums each tag's counts from the data lines into a table. If at least two
 * distinct tags were found, it stores them as a Gene array in libs, with the description in descs
 * and the total as a string in TOTALS. finished refreshes the name list and then either re-enables
 * the controls or starts RecalcDist.
 */
package tb3d;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Load raw data from external files
 * Currently supported formats are:
 * col(1)\tcol(2):
 * SAGEmap: tag\tCnt or tag\tCnt\tTot
 * SAGE genie: tag\tCnt (+descriptors)
 */
class LibraryLoader  extends SwingWorker  {
    /**
     * Last line read; construct returns it.
     */
    String Line;
    private final tb3d_controls controls;
    /**
     * Files to load, read in array order; a later file with the same name replaces the earlier
     * dataset in libs.
     */
    private final File[] fileSet;

    LibraryLoader(tb3d_controls controls, final File[] fileSet) {
        this.controls = controls;
        this.fileSet = fileSet;
    }

    @Override
    public Object construct() {
        controls.ProgressBar.setMaximum(fileSet.length);
        String name, desc;
        for(int i = 0; i<fileSet.length; i++) {
            name = fileSet[i].getName();
            desc = name; //if no Title field is present
            controls.ProgressBar.setString(name + " loading...");
            controls.ProgressBar.setValue(i);
            // Cuts at the first dot only when it is not the first character: "lib1.sage.txt"
            // becomes "lib1", while ".hidden" is kept whole.
            if(name.indexOf(".") > 0)
                name = name.substring(0, name.indexOf("."));
            // The description defaults to the shortened name, overwriting the value set above.
            desc = name;
            RandomAccessFile f;
            try {
                f = new RandomAccessFile(fileSet[i].getPath(), "r");

            } catch (FileNotFoundException nfe) {
                controls.ProgressBar.setString("No such file:" + name);
                // A file that cannot be opened is skipped and the loop goes on with the next one.
                continue;
            }
            int entries = 0;
            int ctotal = 0;
            // Becomes true once the header phase ends and stays true for the rest of this file.
            boolean checked = false;
            Hashtable temp_gene = new Hashtable();
            try {
                // RandomAccessFile.readLine turns each byte into one char and does not decode
                // multi-byte characters.
                while ((Line = f.readLine()) != null) {
                    // Header phase: lines starting with '>', '^' or '!' may set the total (TOTAL),
                    // the name (SAMPLE, trimmed after '=') or the description (DESCRIPTION, or
                    // Sample_title skipping two characters after '='). Lines starting with '#' are
                    // skipped. The first other line ends the phase and is read as data.
                    if(!checked) {
                        try {
                            if(Line.charAt(0) == '>' || Line.charAt(0) == '^' || Line.charAt(0) == '!') {
                                if(Line.indexOf("TOTAL") > 0) {
                                    String[] checker = Line.split("\t");
                                    if(!checker[1].equals(""))
                                       ctotal = Integer.parseInt(checker[1]);
                                }
                                else if(Line.indexOf("SAMPLE") > 0) {
                                    name = Line.substring(Line.indexOf("=")+1).trim();
                                }
                                else if(Line.indexOf("DESCRIPTION") > 0) {
                                    String[] checker = Line.split("\t");
                                    if(!checker[1].equals(""))
                                       desc = checker[1];
                                }
                                else if(Line.indexOf("Sample_title") > 0) { //from GEO
                                    desc = Line.substring(Line.indexOf("=")+2);
                                }
                                continue;
                              }
                              else if(Line.charAt(0) == '#') {
                                  continue;
                              }
                            checked = true;
                        }catch (Exception ce) {
                            // Reached when the line is empty so charAt fails, when a TOTAL or
                            // DESCRIPTION line has no second column, or when the total is not an
                            // integer: the total is reset to 0, the header phase ends and the line
                            // itself is skipped.
                            ctotal = 0;
                            checked=true;
                            continue;
                        }
                    }
                    final String cols[] = Line.split("\t");
                    // Data lines need a tag and a count; shorter lines are skipped.
                    if(cols.length < 2)
                        continue;
                    double count = 1;
                    try{
                       if(cols[1] != null)
                           count = Double.parseDouble(cols[1]);
                    }
                    catch (NumberFormatException nfe) {
                       // A count that is not a number skips just that line.
                       continue;
                    }
                    catch (Exception ex) {
                        // Any other failure here drops all tags read so far, so with entries at 0
                        // this file is not stored, and the controls are re-enabled.
                        temp_gene.clear();
                        entries = 0;
                        controls.OpenButton.setEnabled(true);
                        controls.DropButton.setEnabled(true);
                        controls.SaveButton.setEnabled(true);
                        controls.RadioButtonCorr.setEnabled(true);
                        controls.RadioButtonEuc.setEnabled(true);
                        controls.RadioButtonQuant.setEnabled(true);
                        controls.RadioButtonManh.setEnabled(true);
                        controls.RadioButtonCorrUnc.setEnabled(true);
                        break;
                    }
                    // A repeated tag adds to the stored Gene: "AAA\t3" followed by "AAA\t2" leaves
                    // one Gene with count 5, and entries counts distinct tags only.
                    if (!temp_gene.containsKey(cols[0])) {
                        entries++;
                        temp_gene.put(cols[0], controls.new Gene(cols[0], count));

                    } else {
                        final tb3d_controls.Gene current = (tb3d_controls.Gene)temp_gene.get(cols[0]);
                        current.count += count;
                        temp_gene.put(cols[0], current);
                    }
                }
            } catch (Exception e) {
                // A read failure skips storing this file; the finally block still closes it before
                // the loop continues.
                controls.ProgressBar.setString("Reading Error");
                continue;
            } finally {
                try {
                    f.close();
                } catch (IOException ce) {
                }
            }
            // A file needs at least two distinct tags to be stored; entries equals the number of
            // keys in temp_gene, so the array below is filled exactly.
            if (entries > 1) {
                final tb3d_controls.Gene temp[] = new tb3d_controls.Gene[entries];
                final Enumeration g = temp_gene.elements();
                int pos = 0;
                while (g.hasMoreElements()) {
                    temp[pos] = (tb3d_controls.Gene)g.nextElement();
                    pos++;
                }
                temp_gene.clear();
                // libs and descs are created together on first use, TOTALS on its own.
                if(controls.libs == null) {
                    controls.libs = new Hashtable();
                    controls.descs = new Hashtable();
                }
                if(controls.TOTALS == null) {
                    controls.TOTALS = new Hashtable();
                }
                // Any cached avergs table is emptied and released whenever a dataset is stored.
                if(tb3d_controls.avergs != null)
                    tb3d_controls.avergs.clear();
                tb3d_controls.avergs = null;
                controls.libs.put(name, temp);
                if (desc==null) {desc =name;};
                controls.descs.put(name, desc);
                // TOTALS holds strings that Mix later parses; "0" stands for either no TOTAL
                // header or a total of 0.
                if(ctotal == 0) {
                    controls.TOTALS.put(name, "0");
                }
                else {
                    controls.TOTALS.put(name, ""+ctotal);
                }
            }
        }
        return Line;
    }

    public void finished() {
        try {
            tb3d_controls.FRESH = true;
            // Rebuilds NAMES, DESCS and the list from libs before any distance run, since
            // DistanceCalculator indexes the datasets through NAMES.
            controls.UpdateParams();
            controls.ProgressBar.setValue(0);
            controls.ProgressBar.setString("");
            // With fewer than two datasets there is no pair, so the controls are re-enabled
            // without computing distances.
            if(controls.libs == null || controls.libs.size() < 2){
                controls.OpenButton.setEnabled(true);
                controls.DropButton.setEnabled(true);
                controls.SaveButton.setEnabled(true);
                controls.RadioButtonCorr.setEnabled(true);
                controls.RadioButtonEuc.setEnabled(true);
                controls.RadioButtonQuant.setEnabled(true);
                controls.RadioButtonManh.setEnabled(true);
                controls.RadioButtonCorrUnc.setEnabled(true);
            }else{
                // RecalcDist leaves the controls disabled because OpenButton is already off, and
                // the DistanceCalculator it starts re-enables them when it is done.
                controls.RecalcDist();
            }
        }
        catch (Exception e) {
            controls.ProgressBar.setString("Reading Error");
        }
    }

}
