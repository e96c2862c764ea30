package tb3d;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new background thread and, when it returns, finished() on the Swing event
 * thread.
 */
abstract class SwingWorker {
    public abstract Object construct();

    public abstract void finished();

    public void start() {
        new Thread(new Runnable() {
            public void run() {
                construct();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        finished();
                    }
                });
            }
        }).start();
    }
}
