package cyvavo.engine.controls;

import cyvavo.engine.utils.ColorB;

import java.awt.Color;

/**
 * A TextControl that takes valid clicks. Its text is drawn in a box of the size it was given,
 * with the back colour while disabled and the selected back colour once enabled.
 */
public class ButtonControl extends TextControl {

  Color selectedBackColor = null;

  public ButtonControl(String name) {
    super(name);
    controlType = ControlType.BUTTON;
    setValidClick(true);
  }

  public Color getSelectedBackColor() {
    return selectedBackColor;
  }

  public void setSelectedBackColor(Color value) {
    selectedBackColor = value;
  }

  @Override
  public void getGraphicUpdatedControl() throws Exception {
    if (text == null)
      throw new Exception("ButtonControl: " + getName() + "\nNo text has been set.");

    rect = graphics.drawText(getFullName(), x, y, w, h, xAlign, yAlign, font, new ColorB(foreColor),
            new ColorB(enabled ? selectedBackColor : backColor), horizAlign, vertAlign,
            new ColorB(borderColor), borderWidth, backColorMarginHoriz, backColorMarginVert, true);
  }
}
