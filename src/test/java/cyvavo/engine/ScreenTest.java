package cyvavo.engine;

import cyvavo.engine.controls.ButtonControl;
import cyvavo.engine.controls.Code;
import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.PictureControl;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static cyvavo.engine.TestExperiment.*;
import static org.junit.jupiter.api.Assertions.*;

class ScreenTest {

  @Test
  void buttonEndsThePageOnlyOnceEnabled() throws Exception {
    List<Map<String, String>> rows = run("button", e -> e.flow.addPage(new Page("buttonPage", e, null) {
      ButtonControl button;

      @Override
      public void load() throws Exception {
        button = new ButtonControl("ok");
        button.setText("OK");
        button.setFont(FONT, Font.PLAIN, 24);
        button.setWidth(200);
        button.setHeight(60);
        button.setBackColor(Color.GRAY);
        button.setSelectedBackColor(Color.GREEN);
        button.setEnabled(false);
        addControl(button);
        setMouseDownEnabled(true);
        setValidClicksOnly(true);
      }

      @Override
      public void frameFunc() {
        double x = button.getRect().x + 100;
        double y = button.getRect().y + 30;
        if (getFrameCount() == 3) {
          click(x, y);
        }
        if (getFrameCount() == 6) {
          assertEquals(Status.FRAME, getStatus(), "a disabled button ended the page");
          button.setEnabled(true);
          click(x, y);
        }
      }
    }));
    Map<String, String> row = rows.get(0);
    assertEquals("MOUSECLICKED", row.get("buttonPage.endType"));
    assertEquals("ok", row.get("buttonPage.selected"));
    assertEquals("OK", row.get("buttonPage.ok.button"));
  }

  @Test
  void screenShotShowsThePage() throws Exception {
    File shot = new File("stimuli/screenShot.png");
    shot.getParentFile().mkdirs();
    shot.delete();
    BufferedImage blue = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
    blue.createGraphics().fillRect(0, 0, 40, 40);
    ImageIO.write(blue, "png", new File("stimuli/white.png"));
    run("screenshot", e -> e.flow.addPage(new Page("redPage", e, null) {
      @Override
      public void load() throws Exception {
        setBackColor(Color.RED);
        PictureControl picture = new PictureControl("picture");
        picture.setPicture("white.png");
        picture.setX(100);
        picture.setY(100);
        addControl(picture);
        setDuration(500);
      }

      @Override
      public void frameFunc() {
        if (getFrameCount() == 2) {
          e.graphics.setScreenShot();
          setInvalidate(true);
        }
      }
    }));
    BufferedImage image = ImageIO.read(shot);
    assertEquals(new Color(255, 0, 0), new Color(image.getRGB(5, 5)));
    assertEquals(Color.WHITE, new Color(image.getRGB(100, 100)), "the picture near the top is not where it was drawn");
    assertEquals(new Color(255, 0, 0), new Color(image.getRGB(image.getWidth() - 5, image.getHeight() - 5)));
  }

  @Test
  void quitWithoutSavingFromACodePageEndsTheRunAtOnce() throws Exception {
    long start = System.nanoTime();
    run("quitCode", e -> {
      Code code = new Code("code", e, null) {
        @Override
        public void load() throws Exception {
          quitWithoutSaving();
        }
      };
      code.setPageParent(code);
      e.flow.addCode(code);
      e.flow.addPage(new Page("never", e, null) {
        @Override
        public void load() throws Exception {
          setDuration(100000);
        }
      });
    });
    assertTrue(System.nanoTime() - start < 20E9, "the page after the code page was shown");
  }
}
