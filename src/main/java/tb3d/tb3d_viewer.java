/*
 * Shows a distance matrix as a 3D graph in a Swing panel: each name becomes a labelled sphere,
 * each positive pair distance becomes a line, and a background thread calls relax every 100 ms so
 * spring pushes pull drawn lengths toward the matrix values times a scale. A second view, switched
 * on by the BRANCH box, joins the names through a tree of small knot spheres that buildTree builds
 * greedily from the closest pairs. Data comes from the built-in sample, from a tab-separated file
 * parsed by ReadLines, or from tb3d_controls when the panel is shown. Each of these paths goes
 * through updateGraph and loadDistances, which swap in a freshly built scene. The node, edge, knot
 * and tree-edge arrays are shared between Swing callbacks and the relax thread, and the dataLoaded
 * flag gates both relaxing and rebuilding.
 */
package tb3d;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.geometry.Text2D;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.Billboard;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Endpoint indices follow one rule throughout: a value below NAMES.length names an entry of nodes,
 * a larger one names knots[index - NAMES.length]; buildTree, addSNode, relax, Shake and MoveEdge
 * all decode endpoints this way.
 */
public class tb3d_viewer extends JPanel implements Runnable {
  private SimpleUniverse u = null;
  /**
   * The thread that run loops on; start replaces it, and any run loop whose own thread is no
   * longer this value exits at its next check.
   */
  private Thread relaxer;
  /**
   * relax does nothing while this is false, and loadDistances builds nothing while it is true, so
   * every caller that rebuilds clears it first.
   */
  private boolean dataLoaded = false;

  /**
   * Sample labels drawn before any data is loaded; ReadLines and tb3d_controls replace them.
   */
  private String[] NAMES = {
      "EXPRESSION", "DATA", "ANALYSIS"};
  /**
   * Alternative label texts shown per node when the DESCR box is on, indexed like NAMES.
   */
  private String[] DESCS = {
      "ALTERNATIVE", "DESCRIPTION", "MODE"};

  /**
   * Only entries above the diagonal are read, as MATRIX[i][j] with i < j; the sample has just two
   * rows because for three names row 2 has no such entry.
   */
  private int[][] MATRIX = {
        {0, 123, 354}, {0, 0, 200}};

  /**
   * Labels are padded with spaces to this width, or cut shorter, so every label has the same
   * length.
   */
  private int description_length = 25;


  private JFileChooser fc = new JFileChooser();
  /**
   * Leaf spheres, one per name, and the straight lines between every pair of them.
   */
  private SNode[] nodes;
  private Edge[] edges;
  /**
   * Inner tree knots and the tree edges built by buildTree; both stay hidden unless BRANCH is
   * checked.
   */
  private SubNode[] knots;
  private Edge[] kedges;

  private JSlider VSlider;
  private JSlider DSlider;
  private JCheckBox branch_box;
  private JCheckBox descr_box;

  /**
   * Scale from matrix units to scene units, 1 / largest distance times the DSlider factor; relax
   * multiplies both target lengths and velocity pushes by it.
   */
  private float coeff = 1.0f;
  /**
   * coeff as set from the data, before the DSlider factor, so slider moves always rescale from a
   * fixed base.
   */
  private float refcf = 1.0f;
  /**
   * Pairs of colors, one per line vertex, picked in relax by drawn length over target length.
   */
  private Color3f[][] stress = {
      {new Color3f(Color.BLACK), new Color3f(Color.BLACK)}, //original
      {new Color3f(Color.BLUE), new Color3f(Color.BLUE)}, //extremely stretched
      {new Color3f(new Color(60,60,150)), new Color3f(new Color(60,60,150))}, //stretched
      {new Color3f(new Color(150,60,60)), new Color3f(new Color(150,60,60))}, //compressed
      {new Color3f(Color.RED), new Color3f(Color.RED)} // extremely compressed
  };

  /**
   * The sliders and check boxes are created before createSceneGraph and start, because
   * createSceneGraph sets VSlider's range and relax reads branch_box.
   */
  public tb3d_viewer () {
    setLayout(new BorderLayout());
    Canvas3D c = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
    add("Center", c);

    // Distance cutoff: Update_Visibility hides edges longer than its value; createSceneGraph later
    // resets its maximum to the largest distance.
    VSlider = new JSlider();
    add("North", VSlider);
    VSlider.setMinimum(0);
    VSlider.setMaximum(100);
    VSlider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
            VSlider_stateChanged(e);
      }
    });

    // Spread factor from 1 to 20; the default 5 maps to a factor of 1 in DSlider_stateChanged.
    DSlider = new JSlider();
    DSlider.setOrientation(SwingConstants.VERTICAL);
    add("West",DSlider);
    DSlider.setMinimum(1);
    DSlider.setMaximum(20);
    DSlider.setValue(5);
    DSlider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        DSlider_stateChanged(e);
      }
    });

    JToolBar tools = new JToolBar();
    tools.setOrientation(SwingConstants.VERTICAL);
    add("East",tools);

    JButton oB = new JButton("Open Matrix");
    tools.add(oB);
    oB.addActionListener(new ActionListener() {
      @Override
	public void actionPerformed(ActionEvent e) {
            Open_actionPerformed(e);
        }
    });

    JButton shake = new JButton("Shake");
    tools.add(shake);
    shake.addActionListener(new ActionListener() {
      @Override
	public void actionPerformed(ActionEvent e) {
            Shake_actionPerformed(e);
        }
    });

    branch_box = new JCheckBox("BRANCH",null,false);
    descr_box = new JCheckBox("DESCR",null,false);
    tools.add(branch_box);
    tools.add(descr_box);
    branch_box.setFocusPainted(false);
    branch_box.setOpaque(false);
    branch_box.addActionListener(new ActionListener() {
      @Override
	public void actionPerformed(ActionEvent e) {
        BranchBox_actionPerformed(e);
      }
    });
    descr_box.setFocusPainted(false);
    descr_box.setOpaque(false);
    descr_box.addActionListener(new ActionListener() {
      @Override
	public void actionPerformed(ActionEvent e) {
        DescrBox_actionPerformed(e);
      }
    });

    u = new SimpleUniverse(c);
    ViewingPlatform vp = u.getViewingPlatform();
    // Mouse drags orbit, zoom and pan the view with all directions reversed; the behavior responds
    // only inside the radius-100 bounds around the origin.
    OrbitBehavior orbit = new OrbitBehavior(c,OrbitBehavior.REVERSE_ALL | OrbitBehavior.MOUSE_LISTENER);
    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0),100.0);
    orbit.setSchedulingBounds(bounds);
    vp.setViewPlatformBehavior(orbit);

    // Moves the viewer back so that the region from -1 to 1, where relax keeps every node, is in
    // view.
    vp.setNominalViewingTransform();
    BranchGroup scene = createSceneGraph();
    u.addBranchGraph(scene);
    // The relax thread runs from here on, but it does nothing until dataLoaded is set.
    start();
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a complete scene from NAMES and MATRIX: nodes at random spots, one line per positive
   * distance, the branch tree, lights and background, then sets every line's endpoints to match.
   * It refills the nodes, edges, knots and kedges fields, so it must finish before relax sees
   * dataLoaded true for new data.
   */
  public BranchGroup createSceneGraph() {
    Appearance ap = new Appearance();
    // Knots get their own appearance because addSNode attaches switchable rendering attributes to
    // it; the material is shared with the nodes.
    Appearance aps = new Appearance();
    Material mat1 = new Material();
    mat1.setCapability(Material.ALLOW_COMPONENT_WRITE);
    mat1.setDiffuseColor(new Color3f(0.5f,0.2f,0.8f));
    ap.setMaterial(mat1);
    aps.setMaterial(mat1);
    BranchGroup objRoot = new BranchGroup();
    TransformGroup tGroup = new TransformGroup();
    tGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    tGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    objRoot.addChild(tGroup);
    // One bounds of radius 10 serves the billboards, lights and background.
    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0),10.0);
    if (NAMES != null) {
      double maxlength = 0.0;
      // n(n-1)/2 slots, one per pair; for 3 names (4 + 2) / 2 = 3.
      edges = new Edge[((NAMES.length - 1) * (NAMES.length - 1) + NAMES.length - 1)/2];
      nodes = new SNode[NAMES.length];
      // A tree joining n leaves through two-way knots has n - 2 knots and 2n - 3 edges: for 3
      // names 1 knot and 3 edges, for 2 names no knot and 1 edge.
      knots = new SubNode[Math.max(0, NAMES.length - 2)];
      kedges = new Edge[Math.max(0, 1 + 2 *(NAMES.length - 2))];
      int ordinal = 0;
      for (int i = 0; i < NAMES.length; i++) {
        addNode(NAMES[i],i,ap);
        nodes[i].bb.setSchedulingBounds(bounds);
        tGroup.addChild(nodes[i].tg);
        tGroup.addChild(nodes[i].lg);
        tGroup.addChild(nodes[i].bb);
        for (int j = i+1; j < NAMES.length; j++) {
          // Only positive distances get a line, so edges is full only when every pair is positive,
          // which updateGraph demands.
          if (MATRIX[i][j] > 0) {
            edges[ordinal] = new Edge(i,j);
            if (MATRIX[i][j] >  maxlength) maxlength = MATRIX[i][j];
            edges[ordinal].len = MATRIX[i][j];
            tGroup.addChild(edges[ordinal].line);
            ordinal++;
          }
        }
          // Recomputed after each row; after the last row coeff is 1 / largest distance, e.g.
          // 1/354 for the sample, so the longest target length is 1 scene unit, and the cutoff
          // slider starts at that maximum so every line shows.
          coeff = (float)(1.0 / maxlength );
          refcf = coeff;
          VSlider.setMaximum((int)maxlength);
          VSlider.setValue((int)maxlength);
      }
      // Must follow node creation and precede the knot loop, which reads the Linked pairs that
      // buildTree fills.
      buildTree();
      // addSNode places each knot at the midpoint of its linked points; ascending order works
      // since a knot only links nodes and knots with lower indices.
      for (int i = 0; i < knots.length; i++) {
        addSNode(i,aps);
        knots[i].getAppearance().getRenderingAttributes().setVisible(false);
        tGroup.addChild(knots[i].tg);
      }
      for (int j = 0; j < kedges.length; j++){
        kedges[j].line.getAppearance().getRenderingAttributes().setVisible(false);
        tGroup.addChild(kedges[j].line);
      }
    }
    Background bg = new Background(new Color3f(Color.GRAY));
    bg.setApplicationBounds(bounds);
    DirectionalLight light1 = new DirectionalLight();
    light1.setEnable(true);
    light1.setColor(new Color3f(0.7f,0.7f,0.7f));
    light1.setDirection(new Vector3f(1.0f, 0.5f, -1.0f));
    light1.setInfluencingBounds(bounds);

    DirectionalLight light2 = new DirectionalLight();
    light2.setEnable(true);
    light2.setColor(new Color3f(0.7f,0.5f,0.5f));
    light2.setDirection(new Vector3f(-1.0f, -0.5f, 1.0f));
    light2.setInfluencingBounds(bounds);

    objRoot.addChild(light1);
    objRoot.addChild(light2);
    objRoot.addChild(bg);
    // Replaces the placeholder endpoints of each line with its nodes' random positions.
    for (int e = 0; e < edges.length; e++) {
      Point3f first = new Point3f(nodes[edges[e].from].x,nodes[edges[e].from].y, nodes[edges[e].from].z);
      Point3f secnd = new Point3f(nodes[edges[e].to].x,nodes[edges[e].to].y, nodes[edges[e].to].z);
      Point3f[] tp = {first, secnd};
      edges[e].la.setCoordinates(0, tp);
    }
    // Tree edges may end at a knot, so each endpoint is decoded through the shared index rule.
    for (int k = 0; k < kedges.length; k++) {
    	int[] points = {kedges[k].from, kedges[k].to};
        Point3f[] tp = new Point3f[2];
        for (int p = 0; p < points.length; p++) {
            float kx,ky,kz;
            if (points[p] >= NAMES.length) {
                kx = knots[points[p]-NAMES.length].x;
                ky = knots[points[p]-NAMES.length].y;
                kz = knots[points[p]-NAMES.length].z;
            }
            else {
                kx = nodes[points[p]].x;
                ky = nodes[points[p]].y;
                kz = nodes[points[p]].z;
            }
            tp[p] = new Point3f(kx,ky,kz);
            }
            kedges[k].la.setCoordinates(0, tp);
      }
    // Lets updateGraph detach this graph later; capabilities must be set before compile.
    objRoot.setCapability(BranchGroup.ALLOW_DETACH);
    objRoot.compile();
    return objRoot;
  }

  /**
   * Removes every locale and with it the whole scene.
   */
  public void destroy() {
    u.removeAllLocales();
  }

  /**
   * A new thread replaces relaxer, so any earlier run loop ends at its next check.
   */
  public void start() {
    relaxer = new Thread(this);
    relaxer.start();
  }

  /**
   * Calls relax about ten times a second until relaxer points to another thread or the thread is
   * interrupted during its sleep.
   */
  public void run() {
    Thread me = Thread.currentThread();
    while(relaxer == me) {
      relax();
      try {
        Thread.sleep(100);
      }
      catch(InterruptedException ie) {
        break;
      }
    }
  }
  /**
   * Rebuilds the scene from a name list and matrix, or returns and keeps the current scene if
   * either is null, any name is null or any pair above the diagonal is zero. It clears both check
   * boxes, removes every branch graph but the first one the locale lists, and adds the graph from
   * loadDistances, which only builds while dataLoaded is false.
   */
  public void updateGraph(String[] NAMES, int[][] grids) {
    if (NAMES == null || grids == null) return;
    if(branch_box.isSelected()) branch_box.setSelected(false);
    if(descr_box.isSelected()) descr_box.setSelected(false);
    for (int n = 0; n < NAMES.length; n++) if (NAMES[n] == null) return;
    // A zero pair would leave an empty slot in edges, which createSceneGraph and relax index
    // without checks.
    for (int g = 0; g < NAMES.length; g++) {
      for (int h = g+1; h < NAMES.length; h++) {
        if (grids[g][h] == 0) return;
      }
    }
    Enumeration en = u.getLocale().getAllBranchGraphs();
    BranchGroup obg = null;
    int num = 0;
    while(en.hasMoreElements()) {
      obg = (BranchGroup)en.nextElement();
      // The first graph listed is kept and every later one is removed.
      if (num > 0) {
        u.getLocale().removeBranchGraph(obg);
      }
      num++;
    }
    u.addBranchGraph(loadDistances(NAMES,grids));
  }
  /**
   * Creates the sphere for name pos at a random start in the cube from -1 to 1, with an orange
   * label 0.05 above it. The label is padded to description_length or cut to one less: "DATA" gets
   * 21 trailing spaces, while a 30-character name keeps its first 24.
   */
  private void addNode(String lbl,int pos, Appearance ap) {
    SNode n = new SNode(this, 0.06f);
    n.id = lbl;
    if (lbl.length() > description_length)
      n.id = lbl.substring(0,description_length-1);
      else {
        while(n.id.length() < description_length) n.id = n.id + " ";
      }
    n.tt = new Transform3D();
    n.tl = new Transform3D();
    n.bbg = new TransformGroup();
    n.x = (float)Math.random() * 2.0f - 1.0f;
    n.y = (float)Math.random() * 2.0f - 1.0f;
    n.z = (float)Math.random() * 2.0f - 1.0f;
    n.tt.set(new Vector3f(n.x,n.y,n.z));
    n.tl.set(new Vector3f(n.x,n.y+0.05f,n.z));
    n.tg = new TransformGroup(n.tt);
    n.lg = new TransformGroup(n.tl);
    // Write capability lets relax and Shake move the sphere and its label while the scene is live.
    n.tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    n.lg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    n.bbg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    // The label's texture and geometry capabilities below are opened so DescrBox can swap its text
    // with setString on the live scene.
    n.lbl = new Text2D(n.id,new Color3f(Color.ORANGE),"Serif",18,Font.BOLD );
    n.lbl.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
    n.lbl.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
    n.lbl.getAppearance().setCapability(Appearance.ALLOW_TEXTURE_READ);
    n.lbl.getAppearance().setCapability(Appearance.ALLOW_TEXTURE_WRITE);
    n.lbl.getAppearance().getTexture().setCapability(Texture.ALLOW_IMAGE_READ);
    n.lbl.getAppearance().getTexture().setCapability(Texture.ALLOW_IMAGE_WRITE);
    n.lbl.getAppearance().getTexture().setCapability(Texture.ALLOW_SIZE_READ);
    n.lbl.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
    n.lbl.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    n.setAppearance(ap);
    nodes[pos] = n;
    n.tg.addChild(n);
    n.lg.addChild(n.bbg);
    n.bbg.addChild(n.lbl);
    // The billboard turns bbg about its own origin to face the viewer, so the label stays
    // readable; createSceneGraph adds it to the scene.
    n.bb = new Billboard();
    n.bb.setAlignmentMode(Billboard.ROTATE_ABOUT_POINT);
    n.bb.setRotationPoint(0.0f,0.0f,0.0f);
    n.bb.setTarget(n.bbg);
  }
  /**
   * Places knot pos at the midpoint of its two linked points, nodes or earlier knots; links at x
   * 0.2 and 0.6 give x 0.4.
   */
  private void addSNode(int pos, Appearance ap) {
    knots[pos].tt = new Transform3D();
    float[] x = new float[2];
    float[] y = new float[2];
    float[] z = new float[2];
    for (int l = 0; l < 2; l++) {
        if (knots[pos].Linked[l] >= NAMES.length) {
          x[l] = knots[knots[pos].Linked[l]-NAMES.length].x;
          y[l] = knots[knots[pos].Linked[l]-NAMES.length].y;
          z[l] = knots[knots[pos].Linked[l]-NAMES.length].z;
      }
      else {
          x[l] = nodes[knots[pos].Linked[l]].x;
          y[l] = nodes[knots[pos].Linked[l]].y;
          z[l] = nodes[knots[pos].Linked[l]].z;
        }
      }
    knots[pos].x = (x[0] + x[1])/2;
    knots[pos].y = (y[0] + y[1])/2;
    knots[pos].z = (z[0] + z[1])/2;
    knots[pos].tt.set(new Vector3f(knots[pos].x,knots[pos].y, knots[pos].z));
    knots[pos].tg = new TransformGroup(knots[pos].tt);
    knots[pos].tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

    // ap is shared by every knot, so each call replaces its rendering attributes and all knots end
    // up switched by the set made in the last call.
    RenderingAttributes ra = new RenderingAttributes();
    ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
    ap.setRenderingAttributes(ra);
    ap.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
    knots[pos].setAppearance(ap);
    // Update_Visibility reads the appearance back from the live sphere.
    knots[pos].getShape().setCapability(Shape3D.ALLOW_APPEARANCE_READ);
    knots[pos].tg.addChild(knots[pos]);
  }
  /**
   * A name's sphere with its label nodes, the position x, y, z that relax and Shake move, and the
   * velocity dx, dy, dz that line pushes build up.
   */
  private static class SNode extends Sphere {

    Text2D lbl;
    String id;
    TransformGroup tg;
    TransformGroup lg;
    TransformGroup bbg;
    Transform3D tt;
    Transform3D tl;
    Billboard bb;
    boolean grabbed;
    float x, y, z, dx, dy, dz;

    public SNode(tb3d_viewer owner, float rad) {
      super(rad);
    }
    
  }
  /**
   * A tree knot joining two points whose indices follow the shared node/knot rule; buildTree
   * subtracts offset from branch lengths, and nothing here sets it to anything but 0.
   */
  private static class SubNode extends Sphere{
    int[] Linked;
    int offset;
    TransformGroup tg;
    Transform3D tt;
    float x,y,z;
    float dx,dy,dz;

    public SubNode(tb3d_viewer owner, float rad, int x, int y) {
      super(rad);
      Linked = new int[2];
      Linked[0] = x;
      Linked[1] = y;
        offset = 0;
    }
  }
  /**
   * A two-vertex colored line between endpoint indices, with its target length len in matrix
   * units; it is an inner class because it takes its first colors from stress.
   */
  private class Edge {
    LineArray la;
    Shape3D line;
    int from, to;
    double len;

    public Edge(int f,int t) {
      from = f;
      to = t;
      la = new LineArray(2, LineArray.COORDINATES|LineArray.COLOR_3);
      // Placeholder endpoints, replaced in createSceneGraph before the scene goes live.
      Point3f[] pts = {
          new Point3f(-0.1f,-0.3f,0.1f),new Point3f(-0.1f,0.5f,-0.3f)
      };
      la.setCoordinates(0, pts);
      // Each line gets its own appearance and rendering attributes so Update_Visibility can hide
      // it alone.
      Appearance apt = new Appearance();
      RenderingAttributes ra = new RenderingAttributes();
      ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
      apt.setRenderingAttributes(ra);
      apt.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
      la.setColors(0,stress[0]);
      la.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
      la.setCapability(LineArray.ALLOW_COLOR_WRITE);
      line = new Shape3D(la);
      line.setAppearance(apt);
      line.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
    }
  }
  /**
   * Installs the given names and matrix and returns a fresh compiled scene, or null when
   * dataLoaded is already true; setting dataLoaded afterwards lets relax start on the new arrays.
   */
  protected BranchGroup loadDistances(String[] libs, int[][] matrix) {
    if (dataLoaded)
      return null;
    if (NAMES != null && NAMES.length > 0) {
      NAMES = null;
      nodes = null;
    }
    NAMES = libs;
    MATRIX = matrix;
    BranchGroup scene = createSceneGraph();
    scene.compile();
    dataLoaded = true;
    return scene;
  }
  /**
   * One step of the spring layout, synchronized so a file reload cannot swap arrays mid-step. Each
   * line pushes its nodes by f = (target - len) / (3 len), target being len times coeff: with
   * target 0.5 and drawn 0.25, f = 1/3, so the to node gains a third of the from-to vector times
   * coeff and the from node loses as much, moving them apart.
   */
  synchronized void relax() {
    if (!dataLoaded) return;
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      Point3f fr = new Point3f(nodes[e.from].x, nodes[e.from].y, nodes[e.from].z);
      Point3f to = new Point3f(nodes[e.to].x, nodes[e.to].y, nodes[e.to].z);
      float vx = nodes[e.to].x - nodes[e.from].x;
      float vy = nodes[e.to].y - nodes[e.from].y;
      float vz = nodes[e.to].z - nodes[e.from].z;
      double len = fr.distance(to);
      // A zero distance would divide by zero below, so a tiny length replaces it.
      len = (len == 0) ? 0.0001 : len;
      double f = ((e.len*coeff) - len)/(len*3.0);
      double dx = f * vx;
      double dy = f * vy;
      double dz = f * vz;
      nodes[e.to].dx += (dx * coeff);
      nodes[e.to].dy += (dy * coeff);
      nodes[e.to].dz += (dz * coeff);
      nodes[e.from].dx += (-dx * coeff);
      nodes[e.from].dy += (-dy * coeff);
      nodes[e.from].dz += (-dz * coeff);
    }
    // In branch mode only knots take pushes from tree edges; nodes are still moved by the full
    // lines above.
    if (branch_box.isSelected()) {
      for (int j = 0; j < kedges.length; j++) {
        Edge k = kedges[j];
        Point3f fr, to;
        if (k.from >= NAMES.length)
          fr = new Point3f(knots[k.from-NAMES.length].x, knots[k.from-NAMES.length].y, knots[k.from-NAMES.length].z);
        else
          fr = new Point3f(nodes[k.from].x, nodes[k.from].y, nodes[k.from].z);
        if (k.to >= NAMES.length)
          to = new Point3f(knots[k.to-NAMES.length].x, knots[k.to-NAMES.length].y, knots[k.to-NAMES.length].z);
        else
          to = new Point3f(nodes[k.to].x, nodes[k.to].y, nodes[k.to].z);
        float kx, ky, kz;
        if (k.from >= NAMES.length) {
          kx =  knots[k.from-NAMES.length].x;
          ky =  knots[k.from-NAMES.length].y;
          kz =  knots[k.from-NAMES.length].z;
        }
          else {
            kx = nodes[k.from].x;
          ky = nodes[k.from].y;
          kz = nodes[k.from].z;
        }
        if (k.to >= NAMES.length) {
          kx -=  knots[k.to-NAMES.length].x;
          ky -=  knots[k.to-NAMES.length].y;
          kz -=  knots[k.to-NAMES.length].z;
        }
          else {
            kx -= nodes[k.to].x;
          ky -= nodes[k.to].y;
          kz -= nodes[k.to].z;
        }
        double len = fr.distance(to);
        len = (len == 0) ? 0.0001 : len;
        double f = ((k.len*coeff) - len)/(len*3.0);
        double dx = f * kx;
        double dy = f * ky;
        double dz = f * kz;
        // (kx, ky, kz) points from k.to to k.from, against (vx, vy, vz) above, so the signs of
        // the pushes are swapped.
        if (k.from >= NAMES.length) {
          knots[k.from-NAMES.length].dx += (dx * coeff);
          knots[k.from-NAMES.length].dy += (dy * coeff);
          knots[k.from-NAMES.length].dz += (dz * coeff);
        }
        if (k.to >= NAMES.length) {
          knots[k.to-NAMES.length].dx += (-dx * coeff);
          knots[k.to-NAMES.length].dy += (-dy * coeff);
          knots[k.to-NAMES.length].dz += (-dz * coeff);
        }
      }
      for (int l = 0; l < knots.length; l++) {
        SubNode n = knots[l];
        // A position moves by at most 0.1 per tick and stays within -1 and 1.
        n.x += Math.max(-0.1, Math.min(0.1, n.dx));
        n.y += Math.max(-0.1, Math.min(0.1, n.dy));
        n.z += Math.max(-0.1, Math.min(0.1, n.dz));
        if (n.x < -1.0) n.x = -1.0f; else
          if (n.x > 1.0) n.x = 1.0f;
        if (n.y < -1.0) n.y = -1.0f; else
          if (n.y > 1.0) n.y = 1.0f;
        if (n.z < -1.0) n.z = -1.0f; else
          if (n.z > 1.0) n.z = 1.0f;
        // Velocity shrinks by 1.1 each tick, e.g. 0.1 becomes about 0.091, so motion dies out once
        // pushes balance.
        n.dx /= 1.1;
        n.dy /= 1.1;
        n.dz /= 1.1;
      }

      // Copies the new knot positions into the scene.
      Transform3D temp = new Transform3D();

      for (int i = 0; i < knots.length; i++) {
        temp.set(new Vector3f(knots[i].x, knots[i].y, knots[i].z));
        knots[i].tg.setTransform(temp);
      }
    }
    for (int i = 0; i < nodes.length; i++) {
      SNode n = nodes[i];
      // Same clamped step, bounds and damping as for the knots above.
      n.x += Math.max(-0.1, Math.min(0.1, n.dx));
      n.y += Math.max(-0.1, Math.min(0.1, n.dy));
      n.z += Math.max(-0.1, Math.min(0.1, n.dz));
      if (n.x < -1.0) n.x = -1.0f; else
        if (n.x > 1.0) n.x = 1.0f;
      if (n.y < -1.0) n.y = -1.0f; else
        if (n.y > 1.0) n.y = 1.0f;
      if (n.z < -1.0) n.z = -1.0f; else
        if (n.z > 1.0) n.z = 1.0f;
      n.dx /= 1.1;
      n.dy /= 1.1;
      n.dz /= 1.1;
    }
    // Labels follow their spheres 0.05 higher, the offset addNode used.
    Transform3D temp = new Transform3D();
    Transform3D temp_lb = new Transform3D();
    for (int i = 0; i < nodes.length; i++) {
      temp.set(new Vector3f(nodes[i].x, nodes[i].y, nodes[i].z));
      temp_lb.set(new Vector3f(nodes[i].x, nodes[i].y+0.05f, nodes[i].z));
      nodes[i].tg.setTransform(temp);
      nodes[i].lg.setTransform(temp_lb);
    }
    // In normal mode each line is recolored by drawn over target length and moved to its nodes:
    // ratio 1.2 gives stress[2], 0.4 gives stress[4]. In branch mode only tree edges are redrawn,
    // since Update_Visibility hides the full lines.
    if (!branch_box.isSelected()) {
      for (int j = 0; j < edges.length; j++) {
        Point3f fr = new Point3f(nodes[edges[j].from].x, nodes[edges[j].from].y, nodes[edges[j].from].z);
        Point3f to = new Point3f(nodes[edges[j].to].x, nodes[edges[j].to].y, nodes[edges[j].to].z);
        float elen = fr.distance(to);
        double ratio = elen / (edges[j].len * coeff);
        if (ratio < 0.5) edges[j].la.setColors(0, stress[4]);
        else
          if (ratio < 0.9) edges[j].la.setColors(0, stress[3]);
          else
            if (ratio < 1.1) edges[j].la.setColors(0, stress[0]);
            else
              if (ratio < 1.5) edges[j].la.setColors(0, stress[2]);
              else edges[j].la.setColors(0, stress[1]);

        Point3f[] parr = {fr, to};
        edges[j].la.setCoordinates(0, parr);
      }
    }
    else
      for (int k = 0; k < kedges.length; k++)
        MoveEdge(k, 1);
  }
  /**
   * Parses a tab-separated file into NAMES, DESCS and MATRIX. A header line with ">N" sets the
   * size and gives the names from its third column on; one with ">D" gives descriptions. Each
   * other line is data row r, whose columns from 3 + r fill row r above the diagonal, column j
   * landing at j - 2. Errors are printed and leave the fields as far as they were filled.
   */
  protected void ReadLines(RandomAccessFile Input) {
    try {
      String Line;
      int rows = 0;
      float max = 0;
      float[][] DMATRIX = {{0f}, {0f}};

      while ((Line = Input.readLine()) != null) {
        if (Line.indexOf(">") >= 0) {
          String[] cols = Line.split("\t");
          if (Line.indexOf(">N") >= 0) {
            MATRIX = new int[cols.length-2][cols.length-2];
            DMATRIX = new float[cols.length-2][cols.length-2];
            NAMES = new String[cols.length-2];
            // Each description is the name until a ">D" header replaces them.
            DESCS = new String[cols.length-2];
            for (int i = 0; i < NAMES.length; i++)
              NAMES[i] = DESCS[i] = cols[i+2];
          }
          else
            if (Line.indexOf(">D") >= 0) {
              DESCS = new String[cols.length-2];
              for (int i = 0; i < NAMES.length; i++)
                DESCS[i] = cols[i+2];
            }
            continue;
        }
        String[] rws = Line.split("\t");
        // Row 0 reads columns 3 on into matrix columns 1 on, row 1 reads 4 on into 2 on, so the
        // diagonal and lower half stay 0.
        for (int j = 3+rows; j < rws.length; j++) {
          DMATRIX[rows][j-2] = Float.parseFloat(rws[j]);
          if (DMATRIX[rows][j-2] > max) max = DMATRIX[rows][j-2];
        }
        rows++;
      }
      // A local scale, separate from the field coeff: the largest value becomes 500 and the rest
      // scale with it, cut to int; with max 2.0 a 0.5 becomes 125. Any value below max / 500
      // becomes 0, which makes updateGraph reject the whole matrix.
      float coeff = 500.0f / max;
      for (int m = 0; m < DMATRIX.length; m++)
        for (int n = 0; n < DMATRIX[m].length; n++)
          MATRIX[m][n] = (int)(DMATRIX[m][n] * coeff);
    }
    catch (Exception e) { e.printStackTrace(); }
  }
  /**
   * Reads a chosen file into the fields and rebuilds the scene; dataLoaded is cleared first so
   * that loadDistances will build.
   */
  private void Open_actionPerformed(ActionEvent e) {
    fc.setDialogTitle("Open File");
    if (JFileChooser.APPROVE_OPTION == fc.showOpenDialog(this)) {
      try {
        RandomAccessFile f = new RandomAccessFile(fc.getSelectedFile().
                                                  getPath(), "r");
        // Holds relax off, so a tick never sees the arrays half replaced.
        synchronized (this) {
          // The old data and flag are kept so they can be put back if updateGraph rejects the
          // file.
          String[] names = NAMES, descs = DESCS;
          int[][] matrix = MATRIX;
          boolean loaded = dataLoaded;
          dataLoaded = false;
          ReadLines(f);
          f.close();
          branch_box.setSelected(false);
          updateGraph(NAMES,MATRIX);
          // updateGraph kept the current scene, so the fields go back to the data it was built from.
          if (!dataLoaded) { NAMES = names; MATRIX = matrix; DESCS = descs; dataLoaded = loaded; }
        }
      }
      catch (IOException nfe) {
        nfe.printStackTrace();
      }
    }
  }
  /**
   * Throws every node to a random spot from 0 to 0.5 on each axis and redraws the lines at once,
   * after which relax spreads them again; labels catch up on the next relax tick.
   */
  private void Shake_actionPerformed(ActionEvent e) {
    if (nodes == null) return;
    Transform3D temp = new Transform3D();
    for (int i = 0; i < nodes.length; i++) {
      nodes[i].x = (float)Math.random()/2.0f;
      nodes[i].y = (float)Math.random()/2.0f;
      nodes[i].z = (float)Math.random()/2.0f;
      temp.set(new Vector3f(nodes[i].x, nodes[i].y, nodes[i].z));
      nodes[i].tg.setTransform(temp);
    }
    if (branch_box.isSelected()) {
      // Knots are reset to the midpoint of their links in ascending order, which works because a
      // knot only links nodes and knots with lower indices.
      for (int n = 0; n < knots.length; n++) {
        if (knots[n].Linked[0] >= NAMES.length) {
          knots[n].x = knots[knots[n].Linked[0]-NAMES.length].x;
          knots[n].y = knots[knots[n].Linked[0]-NAMES.length].y;
          knots[n].z = knots[knots[n].Linked[0]-NAMES.length].z;
        }
        else {
          knots[n].x = nodes[knots[n].Linked[0]].x;
          knots[n].y = nodes[knots[n].Linked[0]].y;
          knots[n].z = nodes[knots[n].Linked[0]].z;
        }
        if (knots[n].Linked[1] >= NAMES.length) {
          knots[n].x = (knots[n].x + knots[knots[n].Linked[1]-NAMES.length].x)/2.0f;
          knots[n].y = (knots[n].y + knots[knots[n].Linked[1]-NAMES.length].y)/2.0f;
          knots[n].z = (knots[n].z + knots[knots[n].Linked[1]-NAMES.length].z)/2.0f;
        }
        else {
          knots[n].x = (knots[n].x + nodes[knots[n].Linked[1]].x)/2.0f;
          knots[n].y = (knots[n].y + nodes[knots[n].Linked[1]].y)/2.0f;
          knots[n].z = (knots[n].z + nodes[knots[n].Linked[1]].z)/2.0f;
        }
        temp.set(new Vector3f(knots[n].x, knots[n].y, knots[n].z));
        knots[n].tg.setTransform(temp);
      }
      for (int k = 0; k < kedges.length; k++)
        MoveEdge(k, 1);
    }
    else
      for (int j = 0; j < edges.length; j++)
        MoveEdge(j, 0);
  }
  /**
   * Sets the endpoints of one line to the current positions of its ends: etype 1 selects kedges,
   * any other value selects edges.
   */
  private void MoveEdge(int e, int etype) {

    try {
      Point3f parr[] = new Point3f[2];
      int f;
      int t;
      if (etype == 1) {
        f = kedges[e].from;
        t = kedges[e].to;
      }
      else {
        f = edges[e].from;
        t = edges[e].to;
      }
      parr[0] = (f >= NAMES.length) ?
          new Point3f(knots[f-NAMES.length].x, knots[f-NAMES.length].y, knots[f-NAMES.length].z) :
          new Point3f(nodes[f].x, nodes[f].y, nodes[f].z);
      parr[1] = (t >= NAMES.length) ?
          new Point3f(knots[t-NAMES.length].x, knots[t-NAMES.length].y, knots[t-NAMES.length].z) :
          new Point3f(nodes[t].x, nodes[t].y, nodes[t].z);
      if (etype == 1)
        kedges[e].la.setCoordinates(0, parr);
      else
        edges[e].la.setCoordinates(0, parr);
    }
    catch (NullPointerException npe) { npe.printStackTrace(); return; }
  }
  /**
   * Switches between the full and tree views; setting dataLoaded also lets relax run on the sample
   * scene, which starts with it false.
   */
  private void BranchBox_actionPerformed(ActionEvent e) {
    dataLoaded = true;
    Update_Visibility();
  }
  /**
   * Swaps labels to descriptions fitted to description_length and stored back into DESCS, or back
   * to the names as addNode padded them; DESCS needs an entry for each node.
   */
  private void DescrBox_actionPerformed(ActionEvent e) {
    if (descr_box.isSelected()) {
      for (int i = 0; i < nodes.length; i++) {
        if (DESCS[i].length() > description_length)
          DESCS[i] = DESCS[i].substring(0, description_length);
        else
          while(DESCS[i].length() < description_length)
            DESCS[i] += " ";
        nodes[i].lbl.setString(DESCS[i]);
      }
    }
    else {
      for (int i = 0; i < nodes.length; i++) {
        nodes[i].lbl.setString(nodes[i].id);
      }
    }
  }
  private void VSlider_stateChanged(ChangeEvent e) {
    Update_Visibility();
  }
  /**
   * Slider value over 5 is the spread factor: 5 gives 1, 10 gives 2, 1 gives 0.2; relax uses the
   * new coeff on its next tick, and line colors judge lengths against it.
   */
  private void DSlider_stateChanged(ChangeEvent e) {
    float num = DSlider.getValue()/5f;
    coeff = refcf * num;
  }
  /**
   * In normal mode lines at or under the cutoff show, while knots and tree edges hide; in branch
   * mode every full line hides, tree edges follow the same cutoff and knots show. With the sample
   * and cutoff 300, the lines of 123 and 200 show and 354 hides.
   */
  private void Update_Visibility() {
    if (edges == null || !dataLoaded) return;
    for (int c = 0; c < edges.length; c++) {
      if (branch_box.isSelected()) {
        edges[c].line.getAppearance().getRenderingAttributes().setVisible(false);
      }
      else
      if (edges[c].len > VSlider.getValue()) {
        edges[c].line.getAppearance().getRenderingAttributes().setVisible(false);
      }
      else {
        edges[c].line.getAppearance().getRenderingAttributes().setVisible(true);
      }
    }
    for (int k = 0; k < kedges.length; k++) {
        if (branch_box.isSelected()) {
            if (kedges[k].len > VSlider.getValue())
                kedges[k].line.getAppearance().getRenderingAttributes().setVisible(false);
            else kedges[k].line.getAppearance().getRenderingAttributes().setVisible(true);
            }
        else kedges[k].line.getAppearance().getRenderingAttributes().setVisible(false);
    }
    for (int sn = 0; sn < knots.length; sn++) {
        if (branch_box.isSelected())
            knots[sn].getAppearance().getRenderingAttributes().setVisible(true);
        else
            knots[sn].getAppearance().getRenderingAttributes().setVisible(false);
        }
  }
  // Joins the closest not yet joined pair of nodes through a new branch knot until all are connected
  private void buildTree() {
    // Nothing to join with fewer than two names, or when a tree is already built for loaded data.
    if ((dataLoaded && (kedges[0] != null)) || NAMES.length < 2) return;
    // cnode is the shared-rule index for the next knot; subs maps a name index, as a string, to
    // the knot now standing for its cluster.
    int min = 0,x = 0,y = 0, cnode = NAMES.length, ckedge = 0;
    int from,to;
    boolean connected = false;
    int[][] cluster = new int[NAMES.length][NAMES.length];
    Hashtable subs = new Hashtable();
    while (!connected) {
      // Finds the unmarked pair with the smallest positive distance; through <= a tie goes to the
      // later pair, and the chosen pair is then marked.
      for (int a= 0; a< NAMES.length; a++)
        for (int b = a+1; b < NAMES.length; b++)
          if (cluster[a][b] == 0 && cluster[b][a] == 0)
            if (min == 0 || MATRIX[a][b] <= min)
              if (MATRIX[a][b] > 0) { min = MATRIX[a][b]; x = a; y = b; }
      // Two names need no knot: one tree edge of their full distance joins them.
      if (NAMES.length == 2) { kedges[0] = new Edge(x,y); kedges[0].len = MATRIX[x][y]; break; }
      cluster[x][y] = 1;
      min = 0;
      // Each end is replaced by the knot for its cluster, if it has one; a pair already in one
      // cluster is skipped.
      from = (subs.get(""+x) != null) ? Integer.parseInt(subs.get(""+x).toString()) : x;
      to = (subs.get(""+y) != null) ? Integer.parseInt(subs.get(""+y).toString()) : y;
      if (from == to) continue;
      int f_off = (from >= NAMES.length) ? knots[from-NAMES.length].offset : 0;
      int t_off = (to >= NAMES.length) ? knots[to-NAMES.length].offset : 0;
      // Once n - 2 knots exist, indexing the next knot slot throws, and that last join becomes one
      // tree edge of the full distance between the two remaining clusters. For the sample, 0 and 1
      // (123) make knot 3 with two edges of 61, then 1 and 2 (200) resolve to 3 and 2 and end in
      // one edge of 200, three tree edges in all.
      try {
        if (knots[cnode-NAMES.length] == null) {
            kedges[ckedge] = new Edge(from,cnode);
            // Integer division halves the distance before rounding, so 123 gives 61.
            kedges[ckedge++].len = Math.round(MATRIX[x][y]/2 - f_off);
            kedges[ckedge] = new Edge(cnode,to);
            kedges[ckedge++].len = Math.round(MATRIX[x][y]/2 - t_off);
            knots[cnode-NAMES.length] = new SubNode(this,0.01f,from,to);
            // Both joined clusters now map to the new knot: a name link is mapped directly, while
            // for a knot link every name pointing to it is moved over.
            for (int l = 0; l < knots[cnode-NAMES.length].Linked.length; l++) {
              if (knots[cnode-NAMES.length].Linked[l] == x || knots[cnode-NAMES.length].Linked[l] == y)
                subs.put(knots[cnode-NAMES.length].Linked[l]+"", cnode+"");
              else {
                Enumeration en = subs.keys();
                while (en.hasMoreElements()) {
                  String tn = en.nextElement().toString();
                  if (Integer.parseInt(subs.get(tn).toString()) == knots[cnode-NAMES.length].Linked[l]) {
                    subs.remove(tn);
                    subs.put(tn, cnode+"");
                  }
                }
              }
            }
            cnode++;
        }
        else
          connected = true;
      }
      catch (ArrayIndexOutOfBoundsException e) { kedges[ckedge] = new Edge(to,from);
                                                 kedges[ckedge].len = MATRIX[x][y] - (f_off + t_off); break; }
    }
  }
  /**
   * Hooks the show event so fresh data from tb3d_controls is loaded when the panel appears.
   */
  private void jbInit() throws Exception {
    this.addComponentListener(new tb3d_this_componentAdapter(this));
  }
  /**
   * When tb3d_controls has FRESH data, copies its names, descriptions and matrix, clears
   * dataLoaded so the scene is rebuilt, and clears FRESH so the next show does not reload.
   */
  synchronized void this_componentShown(ComponentEvent e) {
    if (tb3d_controls.FRESH) {
      dataLoaded = false;
      MATRIX = tb3d_controls.MATRIX;
      NAMES = tb3d_controls.NAMES;
      DESCS = tb3d_controls.DESCS;
      updateGraph(NAMES,MATRIX);
      tb3d_controls.FRESH = false;
    }
  }

  /**
   * Forwards componentShown to the viewer.
   */
  static class tb3d_this_componentAdapter extends ComponentAdapter {
    tb3d_viewer adaptee;
    tb3d_this_componentAdapter(tb3d_viewer adaptee) {
      this.adaptee = adaptee;
    }
    @Override
	public void componentShown(ComponentEvent e) {
      adaptee.this_componentShown(e);
    }
  }


}
