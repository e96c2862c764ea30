/*
 * Builds the main window, with a status label along the bottom and a tabbed pane in the center
 * holding a viewer tab and a controls tab, and ends the program when the window is closed. The
 * constructor enables window events before it lays out the components, so processWindowEvent
 * receives the close event.
 */
package tb3d;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class Tb3DFrame extends JFrame {
  JPanel contentPane;
  JLabel statusBar = new JLabel();
  BorderLayout borderLayout_cont = new BorderLayout();
  JTabbedPane TabbedPane_main = new JTabbedPane();
  //Construct the frame
  public Tb3DFrame() {
    // Without this mask, processWindowEvent would not be called for window events, so closing the
    // window would not end the program.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    System.out.println("TreeBuilder3D version "+"1.0 (C) 2004 Jane Doe"+"\n"); 
    }
    catch(Exception e) {
      // A failure in jbInit is only printed, and the constructor still returns a frame that may be
      // only partly built.
      e.printStackTrace();
    }
  }
  public static void main(String[] args) {
    new Tb3DFrame().setVisible(true);
  }
  //Component initialization
  private void jbInit() throws Exception  {
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout_cont);
    this.setSize(new Dimension(400, 300));
    this.setTitle("TreeBuilder3D");
    statusBar.setBorder(BorderFactory.createEtchedBorder());
    statusBar.setDebugGraphicsOptions(0);
    statusBar.setText(" ");
    TabbedPane_main.addTab("Viewer",null,new tb3d_viewer(),null);
    TabbedPane_main.addTab("Controls",null,new tb3d_controls(),null);
    contentPane.add(statusBar, BorderLayout.SOUTH);
    contentPane.add(TabbedPane_main, BorderLayout.CENTER);
  }
  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    // The superclass handling runs first, so listeners and the default close behaviour still see
    // the event before the program exits.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      System.exit(0);
    }
  }
  
}
