/*
 * Tests the conversion in Events from key strings to GLFW key codes and from codes back to
 * strings.
 */
package cyvavo.engine;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class EventsTest {

  @Test
  void keyStringsConvertToGlfwKeysAndBack() throws Exception {
    Events events = new Events(null);
    // A letter maps to its upper-case code, braced names ignore case, and {ANY} becomes 1000.
    assertEquals(Arrays.asList((int) 'A', GLFW_KEY_SPACE, GLFW_KEY_F1, 1000), events.convertKeys("a{Space}{f1}{ANY}"));
    assertTrue(events.convertKeys("").isEmpty());
    // An empty string gives an empty list, but an unknown name or an unclosed brace gives null.
    assertNull(events.convertKeys("{nokey}"));
    assertNull(events.convertKeys("{space"));

    assertEquals("a", Events.convertGLFWKeyToStr(GLFW_KEY_A));
    assertEquals("7", Events.convertGLFWKeyToStr(GLFW_KEY_7));
    assertEquals("{SPACE}", Events.convertGLFWKeyToStr(GLFW_KEY_SPACE));
    assertEquals("{KP_ENTER}", Events.convertGLFWKeyToStr(GLFW_KEY_KP_ENTER));
    // A key with no name in the table makes the conversion throw.
    assertThrows(Exception.class, () -> Events.convertGLFWKeyToStr(GLFW_KEY_MENU));
  }
}
