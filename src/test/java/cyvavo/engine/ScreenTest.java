/*
 * Checks drawing and mouse hits on the screen by running small one-page experiments. Some tests
 * read the logged row. Others go through shotOfPage, which redraws the page on every frame and
 * takes a screenshot at frame 8, and then inspect pixels of that image. The static lastFrames map
 * is written by page callbacks and read afterwards, to show that a click meant to be ignored did
 * not end its page early. The remaining tests cover a disabled button, quitting from a code page,
 * text layout and redraw, font paths, a missing picture and deleting a framebuffer during a run.
 */
package cyvavo.engine;

import cyvavo.engine.controls.BaseControl;
import cyvavo.engine.controls.ButtonControl;
import cyvavo.engine.controls.Code;
import cyvavo.engine.controls.GraphicsControl;
import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.PictureControl;
import cyvavo.engine.controls.TextControl;
import cyvavo.engine.graphics.FontRec;
import cyvavo.engine.graphics.openglnanovg.GraphicsNanoVG;
import cyvavo.engine.utils.ColorB;
import cyvavo.engine.utils.RectangleD;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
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
      // Kept as a field so that frameFunc can reach its rectangle.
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
        // The middle of the 200 by 60 button, 100 across and 30 down from its corner.
        double x = button.getRect().x + 100;
        double y = button.getRect().y + 30;
        if (getFrameCount() == 3) {
          click(x, y);
        }
        if (getFrameCount() == 6) {
          // The click on frame 3 hit the disabled button and must not have ended the page; the
          // same point is clicked again once the button is enabled.
          assertEquals(Status.FRAME, getStatus(), "a disabled button ended the page");
          button.setEnabled(true);
          click(x, y);
        }
      }
    }));
    Map<String, String> row = rows.get(0);
    assertEquals("MOUSECLICKED", row.get("buttonPage.endType"));
    assertEquals("ok", row.get("buttonPage.selected"));
    // The button's text is logged under the control's name.
    assertEquals("OK", row.get("buttonPage.ok.button"));
  }

  /**
   * Lets a test build its control inside the page's load, where checked exceptions may be thrown.
   */
  interface Make {
    BaseControl control() throws Exception;
  }

  /** Runs one page with the control, redrawn on every frame, and returns a screenshot of its eighth frame. */
  static BufferedImage shotOfPage(String name, Color pageColor, Make make) throws Exception {
    run(name, e -> e.flow.addPage(new Page(name, e, null) {
      @Override
      public void load() throws Exception {
        setBackColor(pageColor);
        setDuration(1000);
        addControl(make.control());
      }

      @Override
      public void frameFunc() {
        // Marks the page for a redraw on every frame, so the screenshot shows the control after
        // several redraws rather than after the first one.
        setInvalidate(true);
        if (getFrameCount() == 8) {
          e.graphics.setScreenShot();
        }
      }
    }));
    return screenShot();
  }

  @Test
  void screenShotShowsThePage() throws Exception {
    new File("stimuli").mkdirs();
    BufferedImage blue = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
    // fillRect uses the new Graphics2D's default colour, white, which the assertion below expects
    // where the picture lies.
    blue.createGraphics().fillRect(0, 0, 40, 40);
    ImageIO.write(blue, "png", new File("stimuli/white.png"));
    BufferedImage image = shotOfPage("screenshot", Color.RED, () -> {
      PictureControl picture = new PictureControl("picture");
      picture.setPicture("white.png");
      // Whether the picture is placed by its corner or by its centre, the pixel at (100, 100) lies
      // inside the 40 by 40 square.
      picture.setX(100);
      picture.setY(100);
      return picture;
    });
    // Both corners away from the picture must show the red page background.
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
          // Quitting in load must stop the run. The next page lasts 100000 ms, so reaching it
          // would break the 20 second limit below.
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
    // 20E9 nanoseconds is 20 seconds.
    assertTrue(System.nanoTime() - start < 20E9, "the page after the code page was shown");
  }

  @Test
  void textWithNoWidthIsDrawnOnOneLineCentredOnItsX() throws Exception {
    BufferedImage image = shotOfPage("noWidth", Color.WHITE, () -> {
      TextControl text = new TextControl("text");
      text.setText("no width set");
      text.setFont(FONT, Font.PLAIN, 24);
      text.setX(0.5);
      text.setY(0.5);
      return text;
    });
    // Finds the bounding box of dark pixels, those whose lowest byte, the blue channel, is under
    // 128 on the white page.
    int left = image.getWidth(), right = 0, top = image.getHeight(), bottom = 0;
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        if ((image.getRGB(x, y) & 0xFF) < 128) {
          left = Math.min(left, x);
          right = Math.max(right, x);
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
      }
    }
    // One line of 24 point text stays under 40 px high. The text must also be over 100 px wide,
    // and its middle must lie within 3 px of the screen's middle, for example 400 on an 800 px
    // wide screen.
    assertTrue(bottom - top < 40, "the text is drawn on more than one line: " + (bottom - top) + " px high");
    assertTrue(right - left > 100, "the text is narrower than its one line");
    assertEquals(image.getWidth() / 2.0, (left + right) / 2.0, 3);
  }

  /** The last frame each page reached, to tell a page that ended too early. */
  static final Map<String, Integer> lastFrames = new HashMap<>();

  @Test
  void validClicksHitShapesWhereTheyAreDrawn() throws Exception {
    List<Map<String, String>> rows = run("shapes", e -> {
      for (String name : new String[] {"rectangle", "circle"}) {
        e.flow.addPage(new Page(name + "Page", e, null) {
          @Override
          public void load() throws Exception {
            GraphicsControl shape = new GraphicsControl(name);
            if (name.equals("rectangle")) {
              shape.drawRectangle(0.3, 0.4, 0.2, 0.1, Color.BLUE, 1, Color.BLACK);
            } else {
              shape.drawCircle(0.7, 0.5, 0.05, Color.BLUE, 1, Color.BLACK);
            }
            // With valid clicks only, a click can end the page only on this shape.
            shape.setValidClick(true);
            addControl(shape);
            setMouseDownEnabled(true);
            setValidClicksOnly(true);
            setDuration(3000);
          }

          @Override
          public void frameFunc() {
            lastFrames.put(name, getFrameCount());
            if (getFrameCount() == 3) {
              // The point (5, 5) is far from both shapes, so this click must not end the page.
              click(5, 5);
            }
            if (getFrameCount() == 6) {
              // the middle of the drawn shape
              double x = name.equals("rectangle") ? 0.4 : 0.7;
              double y = name.equals("rectangle") ? 0.45 : 0.5;
              // The fractions are scaled by the window size; on an 800 by 600 window the
              // rectangle's middle is (320, 270) and the circle's is (560, 300).
              click(x * e.graphics.getWidth(), y * e.graphics.getHeight());
            }
          }
        });
      }
    });
    for (int i = 0; i < 2; i++) {
      String name = i == 0 ? "rectangle" : "circle";
      assertEquals("MOUSECLICKED", rows.get(i).get(name + "Page.endType"), name);
      assertEquals(name, rows.get(i).get(name + "Page.selected"));
      // A page that was still alive at frame 6 shows that the click on frame 3 was ignored.
      assertTrue(lastFrames.get(name) >= 6, "a click beside the " + name + " ended its page");
    }
  }

  @Test
  void aTriangleStaysWhereItIsDrawnWhenThePageRedraws() throws Exception {
    // The triangle is drawn again on every frame, so this checks that it stays in place through
    // redraws.
    BufferedImage image = shotOfPage("triangle", Color.WHITE, () -> {
      GraphicsControl triangle = new GraphicsControl("triangle");
      triangle.drawTriangle(0.4, 0.4, 0.2, 0.2, Color.BLUE, 1, Color.BLUE);
      return triangle;
    });
    // below its apex at (0.5, 0.4) and above its base at 0.6
    assertEquals(Color.BLUE, new Color(image.getRGB(image.getWidth() / 2, (int) (image.getHeight() * 0.55))));
  }

  @Test
  void aClickOnAnHtmlViewOpensItAndThePageGoesOnUntilAnotherClick() throws Exception {
    List<Map<String, String>> rows = run("html", e -> e.flow.addPage(new Page("htmlPage", e, null) {
      @Override
      public void load() throws Exception {
        addControl(text("link", "Open the page"));
        setMouseDownEnabled(true);
        setDuration(3000);
      }

      @Override
      public void frameFunc() {
        lastFrames.put("html", getFrameCount());
        RectangleD link = getControl("link").getRect();
        // The link becomes an HTML view on frame 2 and is clicked on frame 3, which must not end
        // the page; the click at (2, 2) on frame 6 ends it.
        if (getFrameCount() == 2) {
          ((TextControl) getControl("link")).setHtmlViewPage("page.html");
        }
        if (getFrameCount() == 3) {
          click(link.x + 5, link.y + 5);
        }
        if (getFrameCount() == 6) {
          click(2, 2);
        }
      }
    }));
    assertEquals("MOUSECLICKED", rows.get(0).get("htmlPage.endType"));
    assertTrue(lastFrames.get("html") >= 6, "the click on the HTML view ended the page");
  }

  @Test
  void textOfTwoRowsWithAutomaticHeightIsTwoRowsHigh() throws Exception {
    RectangleD[] rects = new RectangleD[2];
    run("rows", e -> e.flow.addPage(new Page("rowsPage", e, null) {
      @Override
      public void load() throws Exception {
        addControl(text("one", "one"));
        addControl(text("two", "one\ntwo"));
        // Moved down so the two texts do not overlap.
        getControl("two").setY(0.7);
        setDuration(100);
      }

      @Override
      public void frameFunc() {
        rects[0] = getControl("one").getRect();
        rects[1] = getControl("two").getRect();
      }
    }));
    assertTrue(rects[0].height > 10, "one row is " + rects[0].height + " px high");
    // The two-row text must be twice as high as the one-row text within 1 px, for example 28 and
    // 56.
    assertEquals(2 * rects[0].height, rects[1].height, 1);
  }

  @Test
  void aFontPathMayHaveDotsInItsFolders() throws Exception {
    // The folder name contains a dot; the font name is the file name without its folder or
    // extension, not cut at the first dot.
    FontRec font = new FontRec("fonts.v2/My.otf");
    assertEquals("fonts.v2/My.otf", font.path);
    assertEquals("My", font.fontName);
  }

  @Test
  void simpleTextIsFilledWithItsTextColour() throws Exception {
    BufferedImage image = shotOfPage("simpleText", Color.WHITE, () -> {
      // Draws XXXX in bold 48 point at (100, 100) on every update, with white as the first colour
      // and red as the second.
      GraphicsControl simple = new GraphicsControl("simple") {
        @Override
        public void getGraphicUpdatedControl() {
          ((GraphicsNanoVG) graphics).drawTextSimple("XXXX", 100, 100, 0, 0, new Font(FONT, Font.BOLD, 48),
              new ColorB(Color.WHITE), new ColorB(Color.RED), TextControl.HorizAlign.LEFT, TextControl.VertAlign.TOP);
        }
      };
      // A zero-size white rectangle, which shows nothing on the white page.
      simple.drawRectangle(0, 0, 0, 0, Color.WHITE, 0, Color.WHITE);
      return simple;
    });
    // Only pixels exactly equal to red are counted, so more than 100 of them means the glyphs are
    // filled with the red colour.
    int red = 0;
    for (int x = 0; x < image.getWidth(); x++) {
      for (int y = 0; y < image.getHeight(); y++) {
        red += image.getRGB(x, y) == Color.RED.getRGB() ? 1 : 0;
      }
    }
    assertTrue(red > 100, red + " red pixels");
  }

  @Test
  void textDrawnAnewDuringThePageShowsTheNewText() throws Exception {
    String[] shown = new String[1];
    run("redrawn", e -> e.flow.addPage(new Page("redrawnPage", e, null) {
      @Override
      public void load() throws Exception {
        addControl(text("text", "first"));
        setDuration(300);
      }

      @Override
      public void frameFunc() throws Exception {
        TextControl text = (TextControl) getControl("text");
        if (getFrameCount() == 2) {
          // On frame 2 the text is replaced and the page is marked for redraw, and on frame 4 the
          // evaluated text must be the new one.
          text.drawText("second", 0.5f, 0.5f, 0.8f, 0, new Font(FONT, Font.PLAIN, 24), Color.BLACK, null,
              TextControl.HorizAlign.CENTER, TextControl.VertAlign.CENTER);
          setInvalidate(true);
        }
        if (getFrameCount() == 4) {
          shown[0] = text.getTextEval();
        }
      }
    }));
    assertEquals("second", shown[0]);
  }

  @Test
  void aPictureThatCantBeLoadedIsReported() throws Exception {
    String[] error = new String[1];
    run("noPicture", e -> e.flow.addPage(new Page("noPicturePage", e, null) {
      @Override
      public void load() throws Exception {
        try {
          // Drawing a picture that does not exist must throw, with a message that names
          // DrawPicture and the file.
          new PictureControl("picture").drawPicture("stimuli/missing.png", 0.5f, 0.5f, 0.2f, 0.2f, Color.WHITE, 0);
        } catch (Exception ex) {
          error[0] = ex.getMessage();
        }
        addControl(text("text", "no picture"));
        setDuration(100);
      }
    }));
    assertNotNull(error[0], "no error for a missing picture");
    assertTrue(error[0].contains("DrawPicture") && error[0].contains("missing.png"), error[0]);
  }

  @Test
  void aDeletedFramebufferIsNotDeletedAgainAtTheEnd() throws Exception {
    List<Map<String, String>> rows = run("fbo", e -> e.flow.addPage(new Page("fboPage", e, null) {
      @Override
      public void load() throws Exception {
        addControl(text("text", "fbo"));
        setDuration(100);
      }

      @Override
      public void frameFunc() {
        if (getFrameCount() == 2) {
          // A framebuffer is made and deleted by hand during the page, and the run must still end
          // normally with a DURATION row.
          e.graphics.fboCreate();
          e.graphics.fboDelete();
        }
      }
    }));
    assertEquals("DURATION", rows.get(0).get("fboPage.endType"));
  }
}
