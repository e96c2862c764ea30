/*
 * Drives tb3d_controls the way its buttons do and checks what loading, metric choice, dropping and
 * saving leave in its fields. Helpers.load passes files to the Open handler through a chooser that
 * needs no dialog, then waits until the controls are enabled again, so each check sees finished
 * work. Expected distances come from tb3d_stat.getDist on a fresh Mix, which ties DMATRIX to that
 * function, while one hand-worked pair ties down the formulas themselves. StatType, MATRIX, NAMES
 * and FRESH are static and the viewer reads them too, which is why setUp resets them before every
 * test.
 */
package tb3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tb3d.Helpers.await;
import static tb3d.Helpers.load;
import static tb3d.Helpers.write;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControlsTest {
    /**
     * The ^SAMPLE line names this dataset and the !Sample_title line describes it. The two AAA
     * lines sum to 5, and the CCC line, whose count is not a number, is left out, so two tags
     * remain.
     */
    static final String ALPHA = "# comment\n>TOTAL\t200\n^SAMPLE =alpha\n!Sample_title = first set\n"
            + "AAA\t2\nAAA\t3\nCCC\tx\nGGG\t7\n";
    /**
     * With no ^SAMPLE line, the dataset is named after its file, "two", and its description comes
     * from the >DESCRIPTION line.
     */
    static final String TWO = ">TOTAL\t100\n>DESCRIPTION\tsecond set\nAAA\t4\nTTT\t6\n";
    static final String THREE = ">TOTAL\t50\nAAA\t1\nGGG\t9\nTTT\t2\n";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File one, two, three;

    /**
     * These static fields outlive a test, so without this reset a metric chosen or a matrix built
     * in one test would leak into the next.
     */
    @Before public void setUp() throws Exception {
        tb3d_controls.StatType = 1;
        tb3d_controls.MATRIX = null;
        tb3d_controls.FRESH = false;
        one = write(tmp.getRoot(), "one.txt", ALPHA);
        two = write(tmp.getRoot(), "two.txt", TWO);
        three = write(tmp.getRoot(), "three.txt", THREE);
    }

    /**
     * Gives the reference value for a DMATRIX cell: the distance recomputed from a new Mix of the
     * i-th and j-th loaded names.
     */
    static double dist(tb3d_controls c, int i, int j, int metric) {
        return tb3d_stat.getDist(c.new Mix(tb3d_controls.NAMES[i], tb3d_controls.NAMES[j]), metric);
    }

    @Test public void loadDataReadsHeadersSumsTagsAndComputesDistances() throws Exception {
        // bad.txt holds a tag line but no header, and the assertions show it never reaches libs.
        tb3d_controls c = load(new tb3d_controls(), one, two, write(tmp.getRoot(), "bad.txt", "AAA\t1\n"));
        assertEquals(new HashSet<>(Arrays.asList("alpha", "two")), c.libs.keySet());
        assertEquals("first set", c.descs.get("alpha"));
        assertEquals("second set", c.descs.get("two"));
        assertEquals("200", c.TOTALS.get("alpha"));
        tb3d_controls.Gene[] genes = (tb3d_controls.Gene[]) c.libs.get("alpha");
        assertEquals(2, genes.length);
        for (tb3d_controls.Gene g : genes) assertEquals(g.id.equals("AAA") ? 5 : 7, g.count, 0);
        assertEquals(2, c.LibList.getModel().getSize());
        assertEquals(tb3d_controls.NAMES[0], c.LibList.getModel().getElementAt(0));
        assertEquals(dist(c, 0, 1, 1), c.DMATRIX[0][1], 1e-12);
        // With two datasets the one pair is also the largest distance, and the largest distance is
        // scaled to 500.
        assertEquals(500, tb3d_controls.MATRIX[0][1]);
        // A load sets this flag, which the viewer uses to see that new data is waiting.
        assertTrue(tb3d_controls.FRESH);
    }

    @Test public void loaderRulesForHeadersNamesAndMissingFiles() throws Exception {
        // A lone file with no header leaves libs null, yet every control must come back enabled.
        tb3d_controls c = load(new tb3d_controls(), write(tmp.getRoot(), "single.txt", "AAA\t1\n"));
        AbstractButton[] controls = {c.OpenButton, c.SaveButton, c.DropButton, c.RadioButtonQuant,
                c.RadioButtonCorr, c.RadioButtonEuc, c.RadioButtonManh, c.RadioButtonCorrUnc};
        assertNull(c.libs);
        for (AbstractButton b : controls) assertTrue(b.getText(), b.isEnabled());

        // The name is cut at the first dot, the non-numeric total is stored as "0" and the
        // "lonely" line, which has no tab, is skipped. With one dataset there is no pair, so
        // DMATRIX stays null.
        load(c, write(tmp.getRoot(), "lib.v2.txt", ">TOTAL\tmany\nAAA\t1\nlonely\nCCC\t2\n"));
        assertEquals(new HashSet<>(Arrays.asList("lib")), c.libs.keySet());
        assertEquals("0", c.TOTALS.get("lib"));
        assertEquals(2, ((tb3d_controls.Gene[]) c.libs.get("lib")).length);
        assertNull(c.DMATRIX);
        for (AbstractButton b : controls) assertTrue(b.getText(), b.isEnabled());

        // The missing file is passed over, and the new datasets join "lib" rather than replace it.
        // The space after "=" in the ^SAMPLE line does not reach the name.
        load(c, new File(tmp.getRoot(), "absent.txt"), two,
                write(tmp.getRoot(), "geo.txt", "^SAMPLE = liver\nAAA\t1\nCCC\t2\n"));
        assertEquals(new HashSet<>(Arrays.asList("lib", "two", "liver")), c.libs.keySet());
        assertEquals(3, c.DMATRIX.length);
    }

    @Test public void eachMetricButtonSetsItsCodeAndRecomputes() throws Exception {
        tb3d_controls c = load(new tb3d_controls(), one, two);
        // StatType starts at 1 and the first handler switches to 5, so every step changes the
        // metric and a stale DMATRIX would fail the check.
        Runnable[] handlers = {
            () -> c.RadioButtonManh_actionPerformed(null), () -> c.RadioButtonCorrUnc_actionPerformed(null),
            () -> c.RadioButtonEuc_actionPerformed(null), () -> c.RadioButtonCorr_actionPerformed(null),
            () -> c.RadioButtonQuant_actionPerformed(null)};
        int[] codes = {5, 4, 3, 2, 1};
        for (int k = 0; k < codes.length; k++) {
            handlers[k].run();
            // Each handler recomputes while the controls are disabled, so DMATRIX is read only
            // after they come back.
            await(c);
            assertEquals(codes[k], tb3d_controls.StatType);
            assertEquals("metric " + codes[k], dist(c, 0, 1, codes[k]), c.DMATRIX[0][1], 1e-12);
        }
    }

    @Test public void distanceFormulasOnAHandComputedMix() {
        tb3d_controls c = new tb3d_controls();
        c.libs = new Hashtable();
        c.TOTALS = new Hashtable();
        c.libs.put("A", new tb3d_controls.Gene[] {c.new Gene("x", 30), c.new Gene("y", 10), c.new Gene("z", 60)});
        c.libs.put("B", new tb3d_controls.Gene[] {c.new Gene("x", 10), c.new Gene("y", 10), c.new Gene("w", 80)});
        c.TOTALS.put("A", "100");
        c.TOTALS.put("B", "100");
        // Shares: x .3/.1, y .1/.1, z .6/.005, w .005/.8 (a missing tag counts 0.5).
        tb3d_controls.Mix m = c.new Mix("A", "B");
        // The filler goes only on the side where a tag is missing: z, absent from B, gets alt 0.5,
        // and w, absent from A, gets count 0.5.
        assertEquals(0.5, ((tb3d_controls.Gene) m.genes.get("z")).alt, 0);
        assertEquals(0.5, ((tb3d_controls.Gene) m.genes.get("w")).count, 0);
        // x, z and w pass the chi-square cutoff, y does not: 3 / 1.
        assertEquals(3.0, tb3d_stat.getDist(c.new Mix("A", "B"), tb3d_stat.CHI), 1e-9);
        // Over the four tags both share columns sum to 1.005. The products
        // .3*.1+.1*.1+.6*.005+.005*.8 sum to 0.047, and the squares sum to .460025 for A and
        // .660025 for B. So denom is the centred cross term, and CORR is expected to be the
        // product of the centred square sums over denom squared.
        double denom = 0.047 - 1.005 * 1.005 / 4;
        assertEquals((0.460025 - 1.005 * 1.005 / 4) * (0.660025 - 1.005 * 1.005 / 4) / (denom * denom),
                tb3d_stat.getDist(c.new Mix("A", "B"), tb3d_stat.CORR), 1e-9);
        // The per-tag differences are x .2, y 0, z .595 and w .795, which square to .04, 0,
        // .354025 and .632025.
        assertEquals(Math.sqrt(0.04 + 0 + 0.354025 + 0.632025),
                tb3d_stat.getDist(c.new Mix("A", "B"), tb3d_stat.EUC), 1e-9);
        // The expected value differs from CORR only in using the raw sums of squares in the
        // numerator.
        assertEquals(0.460025 * 0.660025 / (denom * denom),
                tb3d_stat.getDist(c.new Mix("A", "B"), tb3d_stat.PRSUC), 1e-9);
        // This is the sum of the same per-tag differences taken as absolute values.
        assertEquals(0.2 + 0 + 0.595 + 0.795, tb3d_stat.getDist(c.new Mix("A", "B"), tb3d_stat.MAN), 1e-9);

        // With both totals "0", the Mix reads 100000 on each side once a distance has been taken.
        c.TOTALS.put("A", "0");
        c.TOTALS.put("B", "0");
        tb3d_controls.Mix zero = c.new Mix("A", "B");
        tb3d_stat.getDist(zero, tb3d_stat.MAN);
        assertEquals(100000, zero.Atotal);
        assertEquals(100000, zero.Btotal);
    }

    @Test public void logScaleRescalesFromDistances() throws Exception {
        tb3d_controls.StatType = 5;
        tb3d_controls c = load(new tb3d_controls(), one, two, three);
        int linear = tb3d_controls.MATRIX[0][1] + tb3d_controls.MATRIX[0][2] + tb3d_controls.MATRIX[1][2];
        double max = Math.max(c.DMATRIX[0][1], Math.max(c.DMATRIX[0][2], c.DMATRIX[1][2]));
        // FRESH is cleared here so the check below shows that ticking Log scale alone marks the
        // data fresh again.
        tb3d_controls.FRESH = false;
        c.LogCBox.setSelected(true);
        c.LogCBox_actionPerformed(null);
        int log = 0;
        for (int i = 0; i < 3; i++)
            for (int j = i + 1; j < 3; j++) {
                // Each cell must equal log10(1 + d) / log10(1 + max) * 500 to within 1, because
                // the cell is an int.
                assertEquals(Math.log10(1 + c.DMATRIX[i][j]) / Math.log10(1 + max) * 500, tb3d_controls.MATRIX[i][j], 1);
                log += tb3d_controls.MATRIX[i][j];
            }
        // log10(1 + d) is concave and 0 at 0, so a cell can only rise under log scaling compared
        // with d / max. With at least one pair below max, the sum is strictly larger than in
        // linear mode.
        assertTrue(log > linear);
        assertTrue(tb3d_controls.FRESH);

        // A copy of "three" is 0 away from it, and a 0 cell is raised to 1 as in linear mode.
        load(c, write(tmp.getRoot(), "four.txt", THREE));
        for (int i = 0; i < 4; i++)
            for (int j = i + 1; j < 4; j++) assertTrue(tb3d_controls.MATRIX[i][j] > 0);
    }

    @Test public void dropRemovesTheSelectedDatasetAndRecomputes() throws Exception {
        tb3d_controls c = load(new tb3d_controls(), one, two, three);
        // The dataset is selected by value, so "two" is dropped whatever its index.
        c.LibList.setSelectedValue("two", false);
        c.DropButton_actionPerformed(null);
        await(c);
        assertEquals(new HashSet<>(Arrays.asList("alpha", "three")), c.libs.keySet());
        assertEquals(2, c.LibList.getModel().getSize());
        // The matrix shrinks to 2, and cell [0][1] now pairs alpha with three, matching a fresh
        // distance over the new NAMES.
        assertEquals(2, c.DMATRIX.length);
        assertEquals(dist(c, 0, 1, 1), c.DMATRIX[0][1], 1e-12);
    }

    @Test public void saveWritesNamesDescriptionsAndCutDistances() throws Exception {
        tb3d_controls.StatType = 5;
        tb3d_controls c = load(new tb3d_controls(), one, two);
        File out = new File(tmp.getRoot(), "out.tsv");
        // The chooser approves at once and returns out, so the handler writes without a dialog.
        c.C_fileChooser = new Helpers.Chooser(out);
        c.SaveButton_actionPerformed(null);
        String[] n = tb3d_controls.NAMES;
        String[] d = tb3d_controls.DESCS;
        // Manhattan of alpha and two: |.025-.04| + |.035-.005| + |.0025-.06| = 0.1025
        List<String> lines = Files.readAllLines(out.toPath());
        // The file has two header rows, then one row per name with an empty column after the name.
        // Each row has X on the diagonal, the upper cell to two decimals (0.1025 becomes 0.10) and
        // the lower cell as 0.0.
        assertArrayEquals(new String[] {">NAMES\t\t" + n[0] + "\t" + n[1], ">DESCS\t\t" + d[0] + "\t" + d[1],
                n[0] + "\t\tX\t0.10", n[1] + "\t\t0.0\tX"}, lines.toArray());
        // Small values keep their exponent, so 3.133E-4 is written as 3.13E-4. The lower triangle
        // is also written from DMATRIX, here [1][0].
        c.DMATRIX[0][1] = 3.133E-4;
        c.DMATRIX[1][0] = 1.0E-4;
        File small = new File(tmp.getRoot(), "small.tsv");
        c.C_fileChooser = new Helpers.Chooser(small);
        c.SaveButton_actionPerformed(null);
        lines = Files.readAllLines(small.toPath());
        assertEquals(n[0] + "\t\tX\t3.13E-4", lines.get(2));
        assertEquals(n[1] + "\t\t1.0E-4\tX", lines.get(3));

        // With MATRIX null the handler only reports on the progress bar and writes no file, even
        // though DMATRIX is still set.
        tb3d_controls.MATRIX = null;
        c.C_fileChooser = new Helpers.Chooser(new File(tmp.getRoot(), "none.tsv"));
        c.SaveButton_actionPerformed(null);
        assertEquals("No Data to Save", c.ProgressBar.getString());
        assertFalse(new File(tmp.getRoot(), "none.tsv").exists());
    }
}
