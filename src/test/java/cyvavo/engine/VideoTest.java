/*
 * Checks that a video page plays a generated clip to its end and draws its frames, and that a
 * missing file fails the run. playPage() runs a one-page experiment whose control ends the page
 * when the video finishes. Its frameFunc() requests one screenshot a little over a second after
 * onset. The first test makes a 2-second 320x240 clip with ffmpeg, then checks the logged end
 * type, the duration and the colours along the screenshot's middle row.
 */
package cyvavo.engine;

import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.VideoControl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static cyvavo.engine.TestExperiment.*;
import static org.junit.jupiter.api.Assertions.*;

class VideoTest {

  static Map<String, String> playPage(String name, String video) throws Exception {
    List<Map<String, String>> rows = run(name, e -> e.flow.addPage(new Page("videoPage", e, null) {
      @Override
      public void load() throws Exception {
        VideoControl control = new VideoControl("video");
        control.setVideo(video);
        control.setEndPageOnFinish(true);
        addControl(control);
      }

      // This field of the anonymous page makes the screenshot be requested once, not on every
      // frame after the first second.
      boolean shot = false;

      @Override
      public void frameFunc() {
        // Fires on the first frame more than 1000 past onset, about midway through the 2-second
        // clip.
        if (!shot && Timing.getTimeStamp() > getOnset() + 1000) {
          shot = true;
          e.graphics.setScreenShot();
        }
      }
    }));
    return rows.get(0);
  }

  @Test
  void videoPlaysItsFramesAndEndsThePage() throws Exception {
    new File("stimuli").mkdirs();
    new File("stimuli/screenShot.png").delete();
    // ffmpeg must be on the PATH. The -y flag overwrites an earlier test.mp4, and testsrc at 25
    // fps for 2 seconds yields 50 frames.
    Process make = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
        "testsrc=duration=2:size=320x240:rate=25", "-pix_fmt", "yuv420p", "stimuli/test.mp4").inheritIO().start();
    assertEquals(0, make.waitFor());

    Map<String, String> row = playPage("video", "test.mp4");

    assertEquals("VIDEOFINISHED", row.get("videoPage.endType"));
    assertEquals("test.mp4", row.get("videoPage.video.video"));
    long shown = Long.parseLong(row.get("videoPage.offset")) - Long.parseLong(row.get("videoPage.onset"));
    // The 2-second clip should keep the page shown for about 2000, give or take 300.
    assertEquals(2000, shown, 300);
    BufferedImage shot = ImageIO.read(new File("stimuli/screenShot.png"));
    Set<Integer> colours = new HashSet<>();
    // Samples every fourth pixel across the middle row. More than 5 distinct colours means a
    // test-pattern frame was drawn, not a plain background.
    for (int x = 0; x < shot.getWidth(); x += 4) {
      colours.add(shot.getRGB(x, shot.getHeight() / 2));
    }
    assertTrue(colours.size() > 5, "no video frame was drawn: " + colours.size() + " colours");
  }

  @Test
  void aMissingVideoCannotBeLoaded() {
    Exception error = assertThrows(Exception.class, () -> playPage("noVideo", "missing.mp4"));
    assertTrue(error.getMessage().contains("Can`t load video: missing.mp4"), error.getMessage());
  }
}
