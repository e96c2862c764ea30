/*
 * Exercises tb3d_viewer alone and inside Tb3DFrame, reading and writing its private fields through
 * Helpers.get and set. Data reaches the viewer in two ways: this_componentShown takes the
 * controls' NAMES while FRESH is set, and the Open Matrix button reads a file in the format the
 * controls' Save button writes. The checks look at the nodes, edges, knots and branch edges that
 * updateGraph builds, and at which of them the branch and description boxes leave visible. They
 * also check node positions after Shake and relax. Buttons are found by their text and pressed
 * with doClick, so the handlers run just as they do from the interface.
 */
package tb3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tb3d.Helpers.get;
import static tb3d.Helpers.load;
import static tb3d.Helpers.set;
import static tb3d.Helpers.write;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.media.j3d.Appearance;
import javax.media.j3d.Shape3D;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.geometry.Text2D;

public class ViewerTest {
    /**
     * Holds an upper triangle of integer distances for four names, with the lower half left at 0.
     * Four names give 2 knots and 5 branch edges, the n-2 and 2n-3 of an unrooted binary tree,
     * just as two names give 0 and 1.
     */
    static final int[][] FOUR = {{0, 100, 200, 300}, {0, 0, 150, 250}, {0, 0, 0, 120}, {0, 0, 0, 0}};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads one of the viewer's private array fields by name.
     */
    static Object[] array(tb3d_viewer v, String name) throws Exception {
        return (Object[]) get(v, name);
    }

    /** Whether a knot sphere or an edge's line is drawn. */
    static boolean shown(Object o) throws Exception {
        // A Sphere is a knot; anything else is an edge whose Shape3D sits in its "line" field.
        // Visibility is read from the retained object's "visible" field, not through the attribute
        // getters.
        Appearance ap = o instanceof Sphere ? ((Sphere) o).getAppearance() : ((Shape3D) get(o, "line")).getAppearance();
        return (Boolean) get(get(ap.getRenderingAttributes(), "retained"), "visible");
    }

    /**
     * Searches nested containers depth-first for the first button whose text matches exactly, and
     * returns null when none does.
     */
    static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
            AbstractButton b = k instanceof Container ? button((Container) k, text) : null;
            if (b != null) return b;
        }
        return null;
    }

    /**
     * Returns the straight-line distance between the first two nodes, from their x, y and z
     * fields.
     */
    static float length(Object[] nodes) throws Exception {
        float s = 0;
        for (String a : new String[] {"x", "y", "z"}) {
            float d = (Float) get(nodes[0], a) - (Float) get(nodes[1], a);
            s += d * d;
        }
        return (float) Math.sqrt(s);
    }

    /**
     * Even before any data the viewer shows a default scene of three nodes and three edges.
     */
    @Test public void startBuildsViewerAndControlsTabs() throws Exception {
        Tb3DFrame f = new Tb3DFrame();
        assertEquals(2, f.TabbedPane_main.getTabCount());
        assertEquals("Viewer", f.TabbedPane_main.getTitleAt(0));
        assertEquals("Controls", f.TabbedPane_main.getTitleAt(1));
        tb3d_viewer v = (tb3d_viewer) f.TabbedPane_main.getComponentAt(0);
        assertTrue(f.TabbedPane_main.getComponentAt(1) instanceof tb3d_controls);
        assertEquals(3, array(v, "nodes").length);
        assertEquals(3, array(v, "edges").length);
        f.dispose();
    }

    @Test public void showingTheViewerTakesFreshDataAfterLoadsAndDrops() throws Exception {
        tb3d_controls.StatType = 1;
        tb3d_controls c = load(new tb3d_controls(), write(tmp.getRoot(), "one.txt", ControlsTest.ALPHA),
                write(tmp.getRoot(), "two.txt", ControlsTest.TWO));
        tb3d_viewer v = new tb3d_viewer();
        // The load set FRESH, so showing the viewer takes the controls' NAMES and clears the flag.
        // Two names give one edge and no knot.
        v.this_componentShown(null);
        assertFalse(tb3d_controls.FRESH);
        assertArrayEquals(tb3d_controls.NAMES, (String[]) get(v, "NAMES"));
        assertEquals(2, array(v, "nodes").length);
        assertEquals(1, array(v, "edges").length);
        assertEquals(0, array(v, "knots").length);

        // Dropping to one name and then none, each followed by Log scale, rebuilds a smaller scene.
        for (int left = 1; left >= 0; left--) {
            c.LibList.setSelectedIndex(0);
            c.DropButton_actionPerformed(null);
            c.LogCBox.doClick();
            v.this_componentShown(null);
            // One name leaves a single node with nothing to join, and no names leave an empty
            // scene.
            assertEquals(left, array(v, "nodes").length);
            assertEquals(0, array(v, "edges").length);
            assertEquals(0, array(v, "kedges").length);
        }
    }

    @Test public void openMatrixReadsSavedFormat() throws Exception {
        tb3d_viewer v = new tb3d_viewer();
        // Only the upper triangle carries distances. The largest, 2.5, becomes 500 and the rest
        // scale with it: 1.25 to 250 and 0.5 to 100.
        File m = write(tmp.getRoot(), "m.tsv", ">NAMES\t\tn1\tn2\tn3\n>DESCS\t\tfirst\tsecond\tthird\n"
                + "n1\t\tX\t1.25\t2.5\nn2\t\t0.0\tX\t0.5\nn3\t\t0.0\t0.0\tX\n");
        set(v, "fc", new Helpers.Chooser(m));
        // The chooser field fc is replaced through reflection, so the button reads m without a
        // dialog.
        button(v, "Open Matrix").doClick();
        assertArrayEquals(new String[] {"n1", "n2", "n3"}, (String[]) get(v, "NAMES"));
        assertArrayEquals(new String[] {"first", "second", "third"}, (String[]) get(v, "DESCS"));
        int[][] matrix = (int[][]) get(v, "MATRIX");
        assertEquals(250, matrix[0][1]);
        assertEquals(500, matrix[0][2]);
        assertEquals(100, matrix[1][2]);
        Object[] nodes = array(v, "nodes");
        assertEquals(3, nodes.length);
        // Node ids are padded, so the id is trimmed before it is compared.
        assertEquals("n3", ((String) get(nodes[2], "id")).trim());

        tb3d_controls.StatType = 5;
        tb3d_controls c = load(new tb3d_controls(), write(tmp.getRoot(), "one.txt", ControlsTest.ALPHA),
                write(tmp.getRoot(), "two.txt", ControlsTest.TWO));
        File out = new File(tmp.getRoot(), "out.tsv");
        c.C_fileChooser = new Helpers.Chooser(out);
        // This is a round trip: the file the controls save is read back by the viewer with the
        // same names and one node per name.
        c.SaveButton_actionPerformed(null);
        set(v, "fc", new Helpers.Chooser(out));
        button(v, "Open Matrix").doClick();
        assertArrayEquals(tb3d_controls.NAMES, (String[]) get(v, "NAMES"));
        assertEquals(2, array(v, "nodes").length);

        // A zero distance keeps the current scene and the data it was built from.
        String[] names = (String[]) get(v, "NAMES");
        set(v, "fc", new Helpers.Chooser(write(tmp.getRoot(), "zero.tsv",
                ">NAMES\t\tz1\tz2\tz3\nz1\t\tX\t0.00\t1.0\nz2\t\t0.0\tX\t1.0\n")));
        // zero.tsv also lacks a >DESCS row and the z3 row, yet the earlier two DESCS remain and
        // dataLoaded stays true.
        button(v, "Open Matrix").doClick();
        assertArrayEquals(names, (String[]) get(v, "NAMES"));
        assertEquals(2, ((String[]) get(v, "DESCS")).length);
        assertEquals(2, array(v, "nodes").length);
        assertTrue((Boolean) get(v, "dataLoaded"));
    }

    @Test public void branchBuildsTheTreeAndSwitchesEdges() throws Exception {
        tb3d_viewer v = new tb3d_viewer();
        v.updateGraph(new String[] {"a", "b", "c", "d"}, FOUR);
        Object[] edges = array(v, "edges");
        Object[] knots = array(v, "knots");
        Object[] kedges = array(v, "kedges");
        assertEquals(2, knots.length);
        assertEquals(5, kedges.length);
        JCheckBox branch = (JCheckBox) get(v, "branch_box");
        // Turning branch mode on hides every direct edge and shows the tree's edges and knots;
        // turning it off reverses all three.
        branch.doClick();
        for (Object e : edges) assertFalse(shown(e));
        for (Object k : kedges) assertTrue(shown(k));
        for (Object k : knots) assertTrue(shown(k));
        branch.doClick();
        for (Object e : edges) assertTrue(shown(e));
        for (Object k : kedges) assertFalse(shown(k));
        for (Object k : knots) assertFalse(shown(k));

        // Two names after a scene with knots: no knot, one direct branch edge.
        set(v, "fc", new Helpers.Chooser(write(tmp.getRoot(), "two.tsv",
                ">NAMES\t\ta\tb\n>DESCS\t\tA\tB\na\t\tX\t0.5\nb\t\t0.0\tX\n")));
        // Opening a file rebuilds the tree, so the knots of the four-name scene are gone.
        button(v, "Open Matrix").doClick();
        assertEquals(0, array(v, "knots").length);
        assertEquals(1, array(v, "kedges").length);
        // The second click left the box off, so this click turns branch mode on for the new scene.
        branch.doClick();
        assertTrue(shown(array(v, "kedges")[0]));
        assertFalse(shown(array(v, "edges")[0]));
    }

    @Test public void descrSwitchesLabelsToFixedWidthDescriptions() throws Exception {
        tb3d_viewer v = new tb3d_viewer();
        set(v, "DESCS", new String[] {"a description longer than twenty-five", "short"});
        // DESCS is set before updateGraph so the nodes built here carry these descriptions.
        v.updateGraph(new String[] {"p", "q"}, new int[][] {{0, 10}, {0, 0}});
        Object[] nodes = array(v, "nodes");
        JCheckBox descr = (JCheckBox) get(v, "descr_box");
        descr.doClick();
        // Labels are 25 characters wide. The long description is cut to "a description longer
        // than", exactly 25 characters, and shorter text is padded with spaces on the right.
        assertEquals("a description longer than", ((Text2D) get(nodes[0], "lbl")).getString());
        assertEquals(String.format("%-25s", "short"), ((Text2D) get(nodes[1], "lbl")).getString());
        descr.doClick();
        // Clearing the box brings back the name, padded the same way.
        assertEquals(String.format("%-25s", "p"), ((Text2D) get(nodes[0], "lbl")).getString());

        // A matrix with no ">D" header describes each dataset by its name.
        set(v, "fc", new Helpers.Chooser(write(tmp.getRoot(), "four.tsv", ">NAMES\t\tn1\tn2\tn3\tn4\n"
                + "n1\t\tX\t1\t2\t3\nn2\t\t0\tX\t1.5\t2.5\nn3\t\t0\t0\tX\t1.2\n")));
        // n4 has no row of its own but still becomes a node, because the >NAMES header lists it.
        button(v, "Open Matrix").doClick();
        // This is the box's third click, so descriptions are on again.
        descr.doClick();
        assertEquals(String.format("%-25s", "n4"), ((Text2D) get(array(v, "nodes")[3], "lbl")).getString());
    }

    @Test public void shakePutsEveryNodeInTheLowCube() throws Exception {
        tb3d_viewer v = new tb3d_viewer();
        // Shake must put every coordinate of every node in [0, 0.5); the failure message names the
        // axis and value.
        button(v, "Shake").doClick();
        for (Object n : array(v, "nodes"))
            for (String a : new String[] {"x", "y", "z"}) {
                float p = (Float) get(n, a);
                assertTrue(a + "=" + p, p >= 0 && p < 0.5);
            }
    }

    @Test public void slidersHideLongEdgesAndScaleTargets() throws Exception {
        tb3d_viewer v = new tb3d_viewer();
        v.updateGraph(new String[] {"a", "b", "c"}, new int[][] {{0, 100, 300}, {0, 0, 200}});
        ((JSlider) get(v, "VSlider")).setValue(250);
        // With the cutoff at 250, the edges of length 100 and 200 stay drawn and the edge of 300
        // is hidden.
        for (Object e : array(v, "edges"))
            assertEquals((Double) get(e, "len") <= 250, shown(e));
        ((JSlider) get(v, "DSlider")).setValue(10);
        // At slider value 10 the scale coefficient is exactly twice its reference value.
        assertEquals(2 * (Float) get(v, "refcf"), (Float) get(v, "coeff"), 1e-9);
    }

    @Test public void relaxPullsAStretchedEdgeTowardItsTarget() throws Exception {
        tb3d_viewer v = new tb3d_viewer();
        v.updateGraph(new String[] {"a", "b"}, new int[][] {{0, 100}, {0, 0}});
        Object[] nodes = array(v, "nodes");
        // Positions and velocities are written while the test holds the viewer's monitor, and both
        // nodes start at rest 2 apart on the x axis.
        synchronized (v) {
            for (int i = 0; i < 2; i++) {
                for (String a : new String[] {"x", "y", "z", "dx", "dy", "dz"}) set(nodes[i], a, 0f);
                set(nodes[i], "x", i == 0 ? -1f : 1f);
            }
        }
        // The target is 100 * coeff = 1 scene unit; the edge starts at 2.
        for (int i = 0; i < 20; i++) v.relax();
        float len = length(nodes);
        // After 20 steps the edge must have shortened but stayed above the 1-unit target, so it
        // neither stood still nor overshot.
        assertTrue("length " + len, len < 1.99 && len > 1);

        // With BRANCH, a knot that sits about its target lengths from a, b and c stays there.
        set(v, "dataLoaded", false);
        v.updateGraph(new String[] {"a", "b", "c"}, new int[][] {{0, 100, 200}, {0, 0, 200}});
        nodes = array(v, "nodes");
        Object knot = array(v, "knots")[0];
        // a and b sit 0.25 on either side of the origin and c sits at height √0.9375, so a and c
        // are 1 apart (0.0625 + 0.9375). The knot starts at the origin.
        float[][] at = {{-0.25f, 0}, {0.25f, 0}, {0, (float) Math.sqrt(0.9375)}, {0, 0}};
        synchronized (v) {
            for (int i = 0; i < 4; i++) {
                Object n = i < 3 ? nodes[i] : knot;
                for (String a : new String[] {"z", "dx", "dy", "dz"}) set(n, a, 0f);
                set(n, "x", at[i][0]);
                set(n, "y", at[i][1]);
            }
        }
        ((JCheckBox) get(v, "branch_box")).doClick();
        for (int i = 0; i < 30; i++) v.relax();
        float y = (Float) get(knot, "y");
        // a and b mirror each other across the y axis, so only y is checked: after 30 steps the
        // knot must stay within 0.1 of where it started.
        assertTrue("knot y " + y, Math.abs(y) < 0.1);
    }
}
