/*
 * Tests for the user-data form: parsing of bracketed record text into an ordered map of records,
 * and the dialog's input check. The check tests fill the dialog's text field and call checkInput
 * on the Swing event thread. Meanwhile a watcher thread captures and closes any error box, so each
 * outcome reduces to either null or the message shown. Both share the static shownError, so one
 * check at a time must run.
 */
package cyvavo.engine.userdata;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static cyvavo.engine.TestExperiment.find;
import static org.junit.jupiter.api.Assertions.*;

class UserDataTest {
  static String shownError;

  @Test
  void recordsAreParsedFromBracketedText() throws Exception {
    UserData userData = new UserData(
        "[Type=Integer;Variable=subject;Question=Subject;Min=1;Max=10;DefaultValue=5]"
            + "[Type=DropDown;Variable=hand;Question=Hand;Items=left,right;DefaultIndex=1]"
            + "[Type=Integer;Variable=subject;Question=Again;Min=2;Max=3;DefaultValue=2]");
    // The second "subject" record replaces the first one's fields but the key keeps its first
    // position, so the order is subject, hand.
    assertEquals(Arrays.asList("subject", "hand"), Arrays.asList(userData.userInfo.keySet().toArray()));
    UserInfoRec subject = userData.userInfo.get("subject");
    assertEquals(UserInfoRec.UserInfoType.Integer, subject.type);
    assertEquals("Again", subject.question);
    assertEquals("2", subject.min);
    assertEquals("3", subject.max);
    UserInfoRec hand = userData.userInfo.get("hand");
    assertEquals(Arrays.asList("left", "right"), hand.optionList);
    assertEquals("1", hand.defaultIndex);
    // An unknown Type value such as Number makes the constructor throw.
    assertThrows(Exception.class, () -> new UserData("[Type=Number;Variable=x]"));
  }

  /** Closes the error box that checkInput shows, keeping its message. */
  static void closeErrorBox() {
    // The watcher runs on its own thread, polling every 50 ms, so it can close the box while the
    // event thread is still inside checkInput; it stops after the first box titled Error it
    // handles.
    new Thread(() -> {
      try {
        while (true) {
          for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && "Error".equals(((JDialog) window).getTitle())) {
              // The message is read from component 0 of the dialog's content pane, taken to be the
              // JOptionPane.
              JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
              shownError = String.valueOf(pane.getMessage());
              SwingUtilities.invokeLater(window::dispose);
              return;
            }
          }
          Thread.sleep(50);
        }
      } catch (Exception ignore) {
      }
    }).start();
  }

  String check(UserDataDialog dialog, String value) throws Exception {
    // shownError is static, so it is reset first so that a message from an earlier check can't be
    // returned.
    shownError = null;
    find(dialog, JTextField.class).setText(value);
    closeErrorBox();
    boolean[] ok = new boolean[1];
    SwingUtilities.invokeAndWait(() -> ok[0] = dialog.checkInput());
    return ok[0] ? null : shownError;
  }

  @Test
  void checkInputRejectsEmptyAndOutOfRangeValues() throws Exception {
    // UserData keeps its values statically, so it is cleared first so that items left by other
    // tests don't affect getItem below.
    UserData.clear();
    UserData userData = new UserData("[Type=Integer;Variable=age;Question=Age;Min=18;Max=99;DefaultValue=20]");
    UserDataDialog dialog = new UserDataDialog(userData);

    assertTrue(check(dialog, "").contains("Empty textfield: age"));
    assertTrue(check(dialog, "17").contains("Value exceeds minimum value: age ,17"));
    assertTrue(check(dialog, "100").contains("Value exceeds maximum value: age ,100"));
    assertTrue(check(dialog, "old").contains("Error when parsing: age ,old"));
    assertNull(check(dialog, "99"));
    // Only the accepted value is stored.
    assertEquals("99", UserData.getItem("age"));
  }
}
