package tb3d;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Shared by the tests: a chooser that answers without a dialog, waiting for workers, fields. */
class Helpers {
    /** Approves at once and hands back the given files. */
    static class Chooser extends JFileChooser {
        final File[] files;
        Chooser(File... files) { this.files = files; }
        @Override public int showOpenDialog(java.awt.Component parent) { return APPROVE_OPTION; }
        @Override public int showSaveDialog(java.awt.Component parent) { return APPROVE_OPTION; }
        // The look and feel asks for a selection while the chooser is still being built.
        @Override public File[] getSelectedFiles() { return files; }
        @Override public File getSelectedFile() { return files == null ? null : files[0]; }
    }

    static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("US-ASCII"));
        return f;
    }

    /** Waits until the loader or calculator has handed the controls back, and its finished() ran. */
    static void await(tb3d_controls c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.OpenButton.isEnabled() && System.currentTimeMillis() < end) Thread.sleep(20);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
    }

    static tb3d_controls load(tb3d_controls c, File... files) throws Exception {
        c.C_fileChooser = new Chooser(files);
        c.OpenButton_actionPerformed(null);
        await(c);
        return c;
    }

    static Object get(Object o, String name) throws Exception {
        for (Class<?> k = o.getClass(); ; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (k.getSuperclass() == null) throw e;
            }
        }
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
