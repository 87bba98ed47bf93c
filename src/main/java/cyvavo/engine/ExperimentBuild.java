/*
 * Builds and runs one experiment session. setup creates the debug, timing, flow and results
 * objects, asks for user data, and only then creates graphics and events. startExperiment then
 * blocks in the graphics render loop until the run is finished, cleans up graphics and ends the
 * process. State is shared through statics: UserData.userData holds the answers, Flow holds the
 * run status, and BaseControl.graphics holds the renderer. setup must therefore succeed before
 * startExperiment, which uses results and graphics. createExperiment, close and preloadFonts have
 * empty bodies here.
 */
package cyvavo.engine;

import cyvavo.engine.controls.BaseControl;
import cyvavo.engine.controls.SoundControl;
import cyvavo.engine.graphics.Graphics;
import cyvavo.engine.graphics.IGraphics;
import cyvavo.engine.graphics.openglnanovg.GraphicsNanoVG;
import cyvavo.engine.userdata.UserData;
import cyvavo.engine.userdata.UserDataDialog;
import cyvavo.engine.userdata.UserInfoRec;
import cyvavo.engine.utils.ColorB;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.lwjgl.system.Platform;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class ExperimentBuild {

  public Debug debug;
  public Flow flow;
  public ExperimentBuild experiment;
  public IGraphics graphics;
  public Events events;
  public Results results;
  Timing timing;
  ColorB pageColor;
  String fileName;
  public JFrame frame;
  boolean userDataNeeded = false;
  boolean truncateListsEnabled = true;
  /**
   * Static, so shared by every instance. It stays -1 until setTruncateLists sees a subject number
   * above 1000.
   */
  static int truncateListsToValue = -1;
  public boolean resultIsSaved = false;
  boolean saveHeaders = false;
  String[] headerList;
  List<String> selectedResultHeaders;

  public ExperimentBuild() {
  }

  /**
   * Returns false when a user-data dialog is cancelled; graphics and events are then still null.
   */
  public boolean setup(ExperimentBuild experiment, String fileName, UserData userData)
      throws Exception {
    // Set before any dialog. Java2D's XRender pipeline can free a Picture of a closed dialog after
    // GLFW has put back Xlib's default error handler, which ends the process on that error.
    if (Platform.get() == Platform.LINUX && System.getProperty("sun.java2d.xrender") == null) {
      System.setProperty("sun.java2d.xrender", "false");
    }
    this.experiment = experiment;
    this.fileName = fileName;
    debug = new Debug();
    timing = new Timing();
    flow = new Flow(this);
    results = new Results(this, fileName, Results.SavingOptions.ONTHEFLY);
    // User data must come first, because setTruncateLists reads "subject" from UserData.userData.
    // Graphics must come before Events, which is built from them.
    if (setUserData(userData)) {
      setTruncateLists();
      setupGraphics(userData);
      events = new Events(graphics);
      return true;
    }
    return false;
  }

  public void setupGraphics(UserData userData) throws Exception {
    // Set before the graphics driver is created and initialised.
    if (Platform.get() == Platform.MACOSX) {
      System.setProperty("java.awt.headless", "true");
    }

    switch (Graphics.getGraphicsDriver()) {
      case OPENGL_NVG:
        graphics = new GraphicsNanoVG(this, flow);
        break;
    }

    // The renderer is initialised in internal debug mode only when the debug action is INTERNAL.
    graphics.init(Debug.getDebugAction() == Debug.DebugAction.INTERNAL);

    // Hack
    BaseControl.graphics = graphics;
  }

  /**
   * A null userData asks nothing and counts as success.
   */
  public boolean setUserData(UserData userData) throws Exception {
    if (userData != null) {
      // On macOS each question opens a tinyfd input box on its own thread, which is joined at
      // once, so questions are asked one at a time in map order. A null answer means cancel and
      // aborts with false.
      if (Platform.get() == Platform.MACOSX) {
        LinkedHashMap<String, String> resultsAr = new LinkedHashMap<String, String>();
        for (Map.Entry<String, UserInfoRec> uir : userData.userInfo.entrySet()) {
          ShowUserDialogs usd = new ShowUserDialogs(uir.getValue());
          Thread t = new Thread(usd);
          t.start();
          t.join();
          if (usd.getValue() == null) {
            return false;
          }
          resultsAr.put(uir.getValue().variable, usd.getValue());
        }
        // On macOS the collected answers replace the static map. Elsewhere the dialog is relied on
        // to have filled it before it is passed to results.
        UserData.userData = resultsAr;
        results.addUserInfo(resultsAr);
        return true;
      } else {
        if (userData.showDialog() != UserDataDialog.DialogResult.Ok) {
          return false;
        }
        results.addUserInfo(UserData.userData);
      }
    }
    return true;
  }

  public static void setSubject(String subject) {
  }

  public void setTruncateListsEnabled(boolean value) {
    truncateListsEnabled = value;
  }

  /**
   * Example: subject "1005" gives 5, while "1000" or "42" leave the value as it was. A missing or
   * non-numeric subject throws inside the try, and the exception is ignored.
   */
  public void setTruncateLists() {
    try {
      if (!truncateListsEnabled) {
        return;
      }
      int value = Integer.valueOf(UserData.userData.get("subject"));
      if (value > 1000) {
        truncateListsToValue = value - 1000;
      }
    } catch (Exception ex) {
    }
  }

  public int getTruncateListValue() {
    return truncateListsToValue;
  }

  public void preloadFonts() throws Exception {
  }

  public void graphicsCleanup() throws Exception {
    graphics.setFinished(true);
    graphics.cleanup();
  }

  public void setParent(ExperimentBuild experiment) {
    this.experiment = experiment;
  }

  public void setPageColor(Color color) {
    pageColor = new ColorB(color);
  }

  public ColorB getPageColor() {
    return pageColor;
  }

  /**
   * In USERDATA mode no experiment objects are created and flow is not advanced. renderLoop blocks
   * until graphics are finished, and exit then ends the JVM, so this method never returns
   * normally.
   */
  public void startExperiment() throws Exception {
    results.createResultPath();
    if (userDataNeeded) {
      Flow.setStatus(Flow.Status.USERDATA);
    } else {
      createExperiment();
      Flow.setStatus(Flow.Status.RUNNING);
      flow.nextObject();
    }
    graphics.renderLoop(); // running main graphics loop
    graphicsCleanup();

    exit();
  }

  public void createExperiment() throws Exception {
  }

  /**
   * The exception is rethrown so that the message dialog and exit run in the catch block, after
   * graphics cleanup. Both platforms show the message on a dialog, and the process then exits.
   */
  public void showError(Exception exception) {
    try {
      if (graphics != null) {
        graphicsCleanup();
      }
      throw exception;
    } catch (Exception ex) {
      if (Platform.get() == Platform.MACOSX) {
        try {
        // String.valueOf turns a null message into the text "null", because ShowErrorDialog calls
        // replace on it.
        Thread t = new Thread(new ShowErrorDialog(String.valueOf(ex.getMessage())));
        t.start();
        t.join();
        } catch (Exception ex2) {
        }
      } else {
        JFrame frame = new JFrame();
        frame.setAlwaysOnTop(true);
        JOptionPane.showMessageDialog(frame, exception.getMessage(), "Error",
          JOptionPane.ERROR_MESSAGE);
      }
      exit();
    }
  }

  public boolean checkForExit() {
    return graphics.checkForExit();
  }

  public void close() throws Exception {
  }

  public void exit() {
    try {
      close();
    }
    catch (Exception ex) {
      showError(ex);
    }
    // Runs even after close fails and the error has been shown.
    System.exit(0);
  }

  /**
   * Skips a second save when save() has already run; errors while stopping sound or flushing debug
   * output are ignored.
   */
  public void cleanup() throws Exception {
    if (!resultIsSaved) {
      results.save();
    }
    results.closeTempFile();

    try {
      if(SoundControl.soundDriver != null) {
        SoundControl.soundDriver.stop();
        SoundControl.soundDriver.unload();
      }
      Debug.flush();
    }
    catch (Exception ex) {
    }
  }

  /**
   * With a flow present, moving to the end makes Flow.nextObject call save(). The fallbacks only
   * stop the render loop or end the process.
   */
  public void quitExperiment() throws Exception {
    if (flow != null) {
      flow.jumpToEndOfExperiment();
    } else if (graphics != null) {
      graphics.setFinished(true);
    } else {
      exit();
    }
  }

  /**
   * Marks the run FINISHED and stops the render loop after closing the temporary result file.
   */
  public void quitExperimentWithoutSaving() throws Exception {
    flow.jumpToEndOfExperiment();
    results.closeTempFile();

    Flow.setStatus(Flow.Status.FINISHED);
    graphics.setFinished(true);
  }

  public void quitWithoutSaving() throws Exception {
    results.closeTempFile();

    graphics.setFinished(true);
  }

  public boolean getSaveHeaders() {
    return saveHeaders;
  }

  public void setSaveHeaders(boolean value) {
    saveHeaders = value;
  }

  public String[] getHeaderList() {
    return headerList;
  }

  /**
   * An empty or all-blank string clears the selection. Items are not trimmed, so in "a, b" the
   * second item is " b".
   */
  public void setSelectedResultHeaders(String headers) {
    if (headers.trim().length() == 0) {
      selectedResultHeaders = null;
    }
    else {
      selectedResultHeaders = Arrays.asList(headers.split(","));
    }
  }

  /**
   * Returns a new list each call, with the first 5 characters cut from each entry: "abcdeName"
   * gives "Name". An entry shorter than 5 characters throws.
   */
  public List<String> getSelectedResultHeaders() {
    if (selectedResultHeaders == null) {
      return null;
    }
    List<String> tmp = new ArrayList<String>();
    for (int i = 0; i < selectedResultHeaders.size(); i++) {
      tmp.add(selectedResultHeaders.get(i).substring(5));
    }
    return tmp;
  }

  /**
   * When headers are wanted, the result headers come first and the user-data keys follow in
   * insertion order. They are kept in headerList and printed as one comma-joined line on stderr.
   * The run is then marked saved and finished, which ends the render loop.
   */
  public void save() throws Exception {
    results.save();

    if (saveHeaders) {
      List<String> headers = new ArrayList<String>();
      headers.addAll(results.getHeaders());

      LinkedHashMap<String, String> ud = UserData.userData;
      if (ud != null) {
        for (String s : ud.keySet()) {
          headers.add(s);
        }
      }

      headerList = headers.toArray(new String[headers.size()]);
      System.err.println(String.join( ",", headerList));
      System.err.flush();
    }

    resultIsSaved = true;

    Flow.setStatus(Flow.Status.FINISHED);
    graphics.setFinished(true);

  }

  /**
   * result stays null until run has finished; a cancelled input box leaves it null, which
   * setUserData treats as cancel.
   */
  class ShowUserDialogs implements Runnable {
    UserInfoRec uir;
    String result;

    public ShowUserDialogs(UserInfoRec uir) {
      this.uir = uir;
    }

    @Override
    public void run() {
        result = TinyFileDialogs.tinyfd_inputBox(
          "User Input",
          uir.question,
          uir.defaultValue);
    }

    public String getValue() {
      return result;
    }
  }

  class ShowErrorDialog implements Runnable {
    String message;

    public ShowErrorDialog(String message) {
      message = message.replace("'", "`"); // apostrophes are replaced before the text is passed to the dialog
      this.message = message;
    }

    @Override
    public void run() {
      TinyFileDialogs.tinyfd_messageBox("Error", message, "ok", "error", true);
    }
  }

  /**
   * The URL methods keep no state: getURLParameters returns null, and the string getters return
   * "".
   */
  public static void setRedirectURL(String url) {
  }

  public static String getRedirectURL() {
    return "";
  }

  public static void appendRedirectURL(String param) {
  }

  public static ArrayList<String> getURLParameters() {
    return null;
  }

  public static String getURLParameter(String key) {
    return "";
  }

  public static String getURLParameterByIndex(int index) {
    return "";
  }

}
