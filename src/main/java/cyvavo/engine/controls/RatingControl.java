/*
 * Builds a rating question from child controls: a question text, a band carrying left and right
 * end labels, one clickable square or circle per answer, and a label for each answer. setAnswers
 * splits the answer string and creates the parallel shape, label and selection arrays. init stacks
 * the parts from top to bottom: question, then band, then the row or column of shapes with their
 * labels. When a click lands on a shape, hitTest marks only that shape as selected and recolors
 * all of them, and selectedItemsList, validateResult and getSelectedName read that state back.
 * setAnswers has to run before init, hitTest and the other methods that walk the arrays.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.graphics.FontPreload;
import cyvavo.engine.utils.RectangleD;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

public class RatingControl extends BaseControl {
    /**
     * Stored by setType and read by getType; the first init sets it to RADIOBUTTON whatever was
     * set before.
     */
    Type              ratingType            = Type.RADIOBUTTON;
    Geometry          geometry              = Geometry.CIRCLE;
    String            ratingLeft;
    String            ratingRight;
    Font              ratingFont;
    Color             ratingForeColor       = Color.BLACK;
    Color             ratingBackColor;

    Font              answersFont;
    Color             answersColor          = Color.BLACK;
    TextControl.HorizAlign horizAlign          = TextControl.HorizAlign.LEFT;
    /**
     * Vertical gap added below the measured band height before the row of shapes starts.
     */
    double            ratingOffsetY         = 30.0;
    Direction         direction             = Direction.HORIZONTAL;
    /**
     * Step between neighbouring shapes in horizontal direction; together with selRadius it also
     * sets the band width.
     */
    double            answersOffsetX        = 20.0;
    /**
     * Shift added to every shape's x; init sets it to 0 whenever labels sit above the shapes.
     */
    double            answersOffsetXBefore  = 20.0;
    /**
     * In the ASIDE layout a label's x is xPos + 2*selRadius + this gap.
     */
    double            answersOffsetXAfter   = 30.0;
    /**
     * Step added to the y cursor after each shape when direction is VERTICAL.
     */
    double            answersOffsetY        = 30.0;
    /**
     * Half the side of a square shape, or the circle radius; also feeds the band width and the
     * label offsets.
     */
    double            selRadius             = 15.0;
    Color             selBackColor          = Color.BLUE;
    int               selLineWidth          = 3;
    Color             selLineColor          = Color.BLACK;
    /**
     * Fill of the selected shape; the others get selBackColor.
     */
    Color             selectedBackColor     = Color.BLACK;
    LabelPos          labelPos              = LabelPos.ASIDE; // labelPos =
                                                              // ASIDE or ABOVE

    boolean[]         selectedItems;
    /**
     * Evaluated text shown by quest1, set through setQuestionEval; origQuestion keeps the raw
     * value from setQuestion.
     */
    String            question;
    String            origQuestion = "";
    Font              questFont    = new Font ("Roboto-Regular", Font.PLAIN, 24);
    Color             questForeColor = Color.BLACK;
    int               questOffsetY = 20;
    QuestionAlign     questAlign = QuestionAlign.CENTER;
    boolean           questDrawBackColorNarrow = true;
    int               questBackColorMarginH = 5;
    int               questBackColorMarginV = 5;
    Color             questBackColor;
    
    /**
     * graphicsControl, answerControl and selectedItems are parallel arrays created together by
     * setAnswers; index i belongs to answer i+1.
     */
    GraphicsControl[] graphicsControl;
    TextLeftRightControl    textControl;
    TextControl       answerControl[];
    TextControl       quest1;

    /**
     * Shape hit by the latest hitTest, or null when that click missed every shape.
     */
    GraphicsControl   hitControl = null;
    String            selectedName;

    /**
     * After construction only the band and question children exist; the per-answer children are
     * created by setAnswers.
     */
    public RatingControl (String name) {
        super(ControlType.RATING, name);
        setXAlign(XAlign.LEFT);
        setYAlign(YAlign.TOP);
        textControl = new TextLeftRightControl("rating1");
        quest1 = new TextControl ("quest1");
        setValidClick(true);
    }
    

    

    // =========================================================================
    // Public setters
    // =========================================================================

    public void setType (Type selectionType) {
        ratingType = selectionType;
    }

    public void setGeometry (Geometry geometry) {
        this.geometry = geometry;
    }

    /**
     * 
     * @param leftText
     *          Left text
     */
    public void setRatingLeft (String leftText) {
        // Kept here as well as in the band, so the first init can apply it again.
        ratingLeft = leftText;
        textControl.setTextLeft (leftText);
    }

    /**
     * 
     * @param rightText
     *          Right text
     */
    public void setRatingRight (String rightText) {
        ratingRight = rightText;
        textControl.setTextRight (rightText);
    }

    /**
     * 
     * @param name
     *          Font name
     * 
     * @param style
     *          Font style
     * 
     * @param size
     *          Font size
     */
    public void setRatingFont (String name, int style, int size) {
        final Font font = new Font (name, style, size);
        ratingFont = font;
    }
    public void setRatingFont (Font font) {
        ratingFont = font;
    }

    /**
     * 
     * @param color
     *          Foreground color
     */
    public void setRatingForeColor (Color color) {
        ratingForeColor = color;
    }

    /**
     * 
     * @param color
     *          Background color
     */
    public void setRatingBackColor (Color color) {
        ratingBackColor = color;
    }

    /**
     * 
     * @param answers
     *          Answers delimited by "|"
     */
    public void setAnswers (String answers) {
        // split takes a regex, so the bar is escaped. For example "A | B |C" gives three answers
        // trimmed to A, B and C, named item1..item3 and Sel1..Sel3. Trailing empty pieces are
        // dropped, so "A|B|" gives two. A second call replaces all three arrays and clears the
        // selection.
        final String[] answersAr = answers.split ("\\|");
        graphicsControl = new GraphicsControl[answersAr.length];
        answerControl = new TextControl[answersAr.length];
        selectedItems = new boolean[answersAr.length];
        for (int i = 0; i < answersAr.length; i++) {
            graphicsControl[i] = new GraphicsControl ("Sel" + String.valueOf (i + 1));
            // Children take the full name current at this call, and setParentName does not update
            // them later, so the parent name must be set first.
            graphicsControl[i].setParentName (getFullName());
            answerControl[i] = new TextControl ("item" + String.valueOf (i + 1));
            answerControl[i].setParentName (getFullName());
            answerControl[i].setText (answersAr[i].trim());
            selectedItems[i] = false;
        }
    }

    public void setAnswersFont (String name, int style, int size) {
        final Font font = new Font (name, style, size);
        answersFont = font;
    }
    public void setAnswersFont (Font font) {
        answersFont = font;
    }

    public void setAnswersForeColor (Color color) {
        answersColor = color;
    }
    /**
     * Same effect as setHorizAlign; the first init hands it to quest1, but the questAlign step
     * then replaces it.
     */
    public void align (TextControl.HorizAlign align) {
        horizAlign = align;
    }

    public void setRatingOffsetY (double value) {
        ratingOffsetY = value;
    }

    public void setDirection (Direction value) {
        direction = value;
    }

    public void setAnswersOffsetX (double value) {
        answersOffsetX = value;
    }

    public void setAnswersOffsetXBefore (double value) {
        answersOffsetXBefore = value;
    }

    public void setAnswersOffsetXAfter (double value) {
        answersOffsetXAfter = value;
    }

    public void setAnswersOffsetY (double value) {
        answersOffsetY = value;
    }

    public void setSelRadius (double value) {
        selRadius = value;
    }

    public void setSelBackColor (Color color) {
        selBackColor = color;
    }

    public void setSelLineWidth (int value) {
        selLineWidth = value;
    }

    public void setSelLineColor (Color color) {
        selLineColor = color;
    }

    public void setSelectedBackColor (Color color) {
        selectedBackColor = color;
    }

    public void setHorizAlign (TextControl.HorizAlign horizAlign) {
        this.horizAlign = horizAlign;
    }

    public void setAnswersLabelPos (LabelPos labelPos) {
        this.labelPos = labelPos;
    }

    public Type getType () {
        return ratingType;
    }

    @Override
    public void setParentName (String parentName) {
        // Rebuilds the full name and passes it to the question and band children; answer labels
        // and shapes keep the name they got when setAnswers ran.
        this.parentName = parentName;
        fullName = parentName + "." + name;
        quest1.setParentName (parentName + "." + name);
        textControl.setParentName (parentName+"."+name);
    }

 

    /**
     * Sets the evaluated question text
     * 
     * @throws Exception
     */
    public void setQuestionEval (String eval) throws Exception {
        // The first init copies this value into quest1 again with setText.
        question = eval;
        quest1.setCurText (question);
    }

    public String getOrigQuestion() {
        return origQuestion;
    }
    public void setQuestion (String value) {
        // Only stores the raw text returned by getOrigQuestion; nothing is shown until
        // setQuestionEval.
        origQuestion =  value;
    }
    public void setQuestionFont (Font value) {
        questFont = value;
    }
    public void setQuestionFont (String name, int style, int size) throws Exception {
        // The new font is stored before the check, so it stays in questFont even when the
        // exception is thrown.
        questFont = new Font (name, style, size);
        if (!FontPreload.containsFont (questFont.getName()))
            throw new Exception ("Can`t find font: " + questFont.getName ());
    }
    
    public void setQuestionForeColor (Color value) {
        questForeColor = value;
    }
    
    public void setQuestionBackColor (Color value) {
        questBackColor = value;
    }
    
    public void setQuestionOffsetY (int value) {
        questOffsetY = value;
    }
    
    public void setQuestionAlign (QuestionAlign value) {
        questAlign = value;
    }
    
    public void setQuestionDrawBackColorNarrow (boolean value) {
        questDrawBackColorNarrow = value;
    }
    
    public void setQuestionBackColorMarginHorizVert (int horiz, int vert) {
        questBackColorMarginH = horiz;
        questBackColorMarginV = vert;
    }
    /**
     * Lays out the children from top to bottom, with yPos as a running cursor and xPos as the x of
     * the current shape. The first call (reInit false) also sets fonts, colors and alignment on
     * the children; a re-init rescales the bounds and places everything again.
     */
    @Override
    public void init (boolean reInit) throws Exception {
        
        if (reInit) {
            // Bounds are recomputed from the original values through cX and cY before anything is
            // placed.
            x = cX (xOrig);
            y = cY (yOrig);
            w = cX (wOrig);
            h = cY (hOrig);
        }
        double xPos = getX();
        double yPos = getY();
        // Question styling is applied only on the first pass; later passes reuse it.
        if (!reInit) {
            quest1.setText (question);
            quest1.setYAlign (yAlign);
            quest1.setFont (questFont);
            quest1.setForeColor (questForeColor);
            quest1.setBackColor (questBackColor);
            quest1.setHorizAlign (horizAlign);
            quest1.setVertAlign (TextControl.VertAlign.TOP);
            quest1.setValidClick (false);
            quest1.setDrawBackColorNarrow (questDrawBackColorNarrow);
            quest1.setBackColorMarginHorizVert (questBackColorMarginH, questBackColorMarginV);
            quest1.init (false);
        }
        quest1.setY (yPos);
        quest1.setWidth (w);
        // The measured question height plus questOffsetY moves the cursor down; for example, a
        // question 30 high with offset 20 puts the band 50 below y.
        quest1.setHeight (0);
        RectangleD measurement = quest1.getMeasurement ();
        yPos += measurement.height;
        yPos += questOffsetY;
        
        
        if (!reInit) {
            textControl.setTextLeft (ratingLeft);
            textControl.setTextRight (ratingRight);
            textControl.setXAlign (XAlign.LEFT);
            textControl.setYAlign (YAlign.TOP);
            textControl.setFont (ratingFont);
            textControl.setForeColor (ratingForeColor);
            textControl.setHorizAlign (TextControl.HorizAlign.LEFT);
            textControl.setVertAlign (TextControl.VertAlign.TOP);
            textControl.setValidClick (false);
            textControl.init (false);
            
            // These three values are replaced on the first init, so calls to setAnswersLabelPos,
            // setType or setDirection made before it do not reach the layout.
            labelPos = LabelPos.ABOVE;
            ratingType = Type.RADIOBUTTON;
            direction = Direction.HORIZONTAL;
           
        }

        textControl.setX (x);
        textControl.setY (yPos);

        // With labels above the shapes, xAlign decides where the row starts. The band spans all
        // shapes: with 5 answers, answersOffsetX 20 and selRadius 15, its width is 4*20 + 2*15 =
        // 110.
        if (labelPos != LabelPos.ASIDE) {
            switch (xAlign) {
                case LEFT:      answersOffsetXBefore = 0; 
                                if (geometry == Geometry.SQUARE) {
                                    // A square starts at xPos = x, so the band starts there too. A
                                    // circle's band starts selRadius left of xPos.
                                    xPos = x; 
                                    textControl.setWidth ((graphicsControl.length-1) * answersOffsetX + 2*selRadius);
                                    textControl.setX (xPos);
                                }
                                else {
                                    xPos = x;
                                    textControl.setWidth ((graphicsControl.length-1) * answersOffsetX + 2*selRadius);
                                    textControl.setX (xPos - selRadius);
                                }
                                break;
                // Puts the last square's right edge, or the last circle's center, at x. In the
                // example above a square row starts at x - 110; a circle row has its first center
                // at x - 80, so the band runs from x - 95 to x + 15.
                case RIGHT:     answersOffsetXBefore = 0;
                                if (geometry == Geometry.SQUARE) {
                                    xPos = x - (2*selRadius + (graphicsControl.length-1) * answersOffsetX); 
                                    textControl.setWidth ((graphicsControl.length-1) * answersOffsetX + 2*selRadius);
                                    textControl.setX (xPos);
                                }
                                else {
                                    xPos = x - (graphicsControl.length-1) * answersOffsetX;
                                    textControl.setWidth ((graphicsControl.length-1) * answersOffsetX + 2*selRadius);
                                    textControl.setX (xPos - selRadius);
                                }
                                break;
                // Splits the same width around x: a square row starts at x - 55, and a circle row
                // has its first center at x - 40 with the band starting at x - 55. This case falls
                // through to default, which only breaks.
                case CENTER:    answersOffsetXBefore = 0;
                                if (geometry == Geometry.SQUARE) {
                                    xPos = x - (2*selRadius + (graphicsControl.length-1) * answersOffsetX) / 2.0; 
                                    textControl.setWidth ((graphicsControl.length-1) * answersOffsetX + 2*selRadius);
                                    textControl.setX (xPos);
                                }
                                else {
                                    xPos = x - (graphicsControl.length-1) * answersOffsetX / 2.0;
                                    textControl.setWidth ((graphicsControl.length-1) * answersOffsetX + 2*selRadius);
                                    textControl.setX (xPos - selRadius);
                                }
                default: break;
            }   
        }
        // The band's measured height plus ratingOffsetY moves the cursor down to the row of
        // shapes.
        measurement = textControl.getMeasurement();
        yPos += measurement.height;
        yPos += ratingOffsetY;

        // Alignment
        switch (questAlign) {
        // The question lines up with the band's left edge, center or right edge, so this step has
        // to follow the band placement; it replaces the horizAlign given to quest1 above.
        case LEFT:
            quest1.setX (textControl.getLeft ());
            quest1.setXAlign (XAlign.LEFT);
            quest1.setHorizAlign (TextControl.HorizAlign.LEFT);
            break;
        case CENTER:
            quest1.setX (textControl.getCenterX ());
            quest1.setXAlign (XAlign.CENTER);
            quest1.setHorizAlign (TextControl.HorizAlign.CENTER);
            break;
        case RIGHT:
            quest1.setX (textControl.getRight ());
            quest1.setXAlign (XAlign.RIGHT);
            quest1.setHorizAlign (TextControl.HorizAlign.RIGHT);
            break;
        default: break;
            
        }
        
        // xPos here is already adjusted
        
        for (int i = 0; i < graphicsControl.length; i++) {
            

            
            // Each shape is drawn at the cursor; a square spans 2*selRadius in each direction.
            if (geometry == Geometry.SQUARE) 
                graphicsControl[i].drawRectangle (xPos+answersOffsetXBefore, yPos, 2*selRadius, 2*selRadius, selBackColor, selLineWidth, selLineColor);
            else
                graphicsControl[i].drawCircle (xPos+answersOffsetXBefore,  yPos, selRadius, selBackColor, selLineWidth, selLineColor);
            graphicsControl[i].setValidClick (true);
            // Colors follow the current flags, so a re-init keeps the selection visible.
            if (selectedItems[i])
                graphicsControl[i].setBackColor (selectedBackColor);
            else
                graphicsControl[i].setBackColor (selBackColor);
            graphicsControl[i].init (false);
            // Answers given through setAnswers keep their text.
            if (answerControl[i].getOrigText() == null)
                answerControl[i].setText ("[Answer" + String.valueOf (i + 1) + "]");
            // ASIDE puts the label to the right, at xPos + 60 with the default radius and gap.
            // ABOVE centers it over the shape, at xPos + selRadius for a square or xPos for a
            // circle, raised by selRadius or 2*selRadius.
            if (labelPos==LabelPos.ASIDE) {
                answerControl[i].setX (xPos + 2*selRadius + answersOffsetXAfter);
                if (geometry==Geometry.SQUARE)
                    answerControl[i].setY (yPos+selRadius);
                else
                    answerControl[i].setY (yPos);
                answerControl[i].setXAlign (XAlign.LEFT);
                answerControl[i].setHorizAlign (TextControl.HorizAlign.LEFT);
            }
            else {
                if (geometry==Geometry.SQUARE) {
                    answerControl[i].setX (xPos+selRadius);
                    answerControl[i].setY (yPos-selRadius);
                }
                else {
                    answerControl[i].setX (xPos);
                    answerControl[i].setY (yPos - 2*selRadius);
                }
                answerControl[i].setXAlign (XAlign.CENTER);
                answerControl[i].setHorizAlign (TextControl.HorizAlign.CENTER);
            }
            // On the first pass this sets XAlign CENTER after the branch above, so the ASIDE
            // branch's LEFT only holds from a re-init on.
            if (!reInit) {
                answerControl[i].setYAlign (YAlign.CENTER);
                answerControl[i].setXAlign (XAlign.CENTER);
                answerControl[i].setYAlign (YAlign.CENTER);
                answerControl[i].setFont (answersFont);
                answerControl[i].setForeColor (answersColor);
                answerControl[i].setVertAlign (TextControl.VertAlign.CENTER);
                answerControl[i].setValidClick (false);
            }
            // Each label gets the width of the whole control.
            answerControl[i].setWidth (getWidth());
            answerControl[i].init (reInit);
            // With answersOffsetX 20 in horizontal direction, shapes start at xPos, xPos + 20,
            // xPos + 40 and so on.
            if (direction==Direction.VERTICAL)
                yPos += answersOffsetY;
            else
                xPos += answersOffsetX;
        }

    }

    public TextLeftRightControl getTextControl() {
        return textControl;
    }

    public TextControl getAnswerControl (int i) {
        return answerControl[i];
    }

    
    /**
     * Returns the band's left and right texts and then one entry per answer, so n answers give n +
     * 2 entries in that order; getText has the same layout with the current texts.
     */
    public ArrayList<String> getOrigText() {
        final ArrayList<String> text = new ArrayList<String>();
        text.add (textControl.getOrigTextLeft());
        text.add (textControl.getOrigTextRight());
        for (int i = 0; i < answerControl.length; i++) {
            text.add (answerControl[i].getOrigText());
        }
        return text;
    }

    public ArrayList<String> getText() {
        final ArrayList<String> text = new ArrayList<String>();
        text.add (textControl.getTextLeft());
        text.add (textControl.getTextRight());
        for (int i = 0; i < answerControl.length; i++) {
            text.add (answerControl[i].getText());
        }
        return text;
    }

    public String getSelectedName() {
        // Reads the shape from the most recent hitTest; after a click that missed, hitControl is
        // null.
        return hitControl.getName();
    }

    public boolean checkSelection (Events events) {
        // Tests the last click recorded in events.
        return (hitTest (events.getLastMouseClick ()));
    }

    @Override
    public boolean hitTest (Events.MouseRec mouseRec) {
        if (mouseRec == null)
            return false;
        // A click counts when it falls inside a shape's bounding rectangle, edges included; the
        // first match in index order wins.
        double x = mouseRec.xPos;
        double y = mouseRec.yPos;
        // Cleared on every call, so a miss returns false while the earlier selection flags and
        // colors stay as they were.
        hitControl = null;
        int selection = -1;
        for (int i = 0; i < graphicsControl.length; i ++) {
            RectangleD r = graphicsControl[i].getRect();
            if (x >= r.x && x <= r.x+r.width && y>=r.y && y <=r.y+r.height) {
                selection = i;
                break;
            }
        }
        // On a hit every flag is cleared and only the hit index is set, so at most one answer is
        // selected after the click.
        if (selection > -1) 
            for (int i = 0; i < graphicsControl.length; i++) {
                selectedItems[i] = false;
                if (i==selection) {
                    hitControl= graphicsControl[i];
                    selectedItems[i] = true;
                }
                if (selectedItems[i])
                    graphicsControl[i].setBackColor (selectedBackColor);
                else
                    graphicsControl[i].setBackColor (selBackColor);
            }
        if (hitControl != null)
            return true;
        else
            return false;
    }

    public boolean validateResult() {
        // True once any answer is selected; with no answers, or before any hit, it returns false.
        for (int i = 0; i < answerControl.length; i++) {
            if (selectedItems[i])
                return true;
        }
        return false;
    }

    public String selectedItemsList() {
        // Lists the selected answers as 1-based numbers joined by commas; flags {false, true,
        // true} give "2,3", and no selection gives an empty string.
        String selItemsList = "";
        for (int i = 0; i < selectedItems.length; i++) {
            if (selectedItems[i]) {
                if (selItemsList.length()!=0)
                    selItemsList += ",";
                selItemsList += String.valueOf (i + 1);
            }
        }
        return selItemsList;
    }

    @Override
    public void getGraphicUpdatedControl() throws Exception {
        // Passes the update to the band, to each shape and label, and to the question.
        textControl.getGraphicUpdatedControl();
        for (int i = 0; i < graphicsControl.length; i++) {
            graphicsControl[i].getGraphicUpdatedControl();
            answerControl[i].getGraphicUpdatedControl ();
        }
        quest1.getGraphicUpdatedControl ();
    }
    

    @Override
    public void cleanup () {
        // Cleans up the band, each answer label and the question.
        textControl.cleanup();
        for (int i = 0; i < graphicsControl.length; i++) {
            answerControl[i].cleanup();
        }
        quest1.cleanup();
    }

    // =========================================================================
    // Enums
    // =========================================================================

    public enum Type {
        CHECKBOX, RADIOBUTTON
    }

    public enum LabelPos {
        /**
         * ABOVE centers each label over its shape and places the row by xAlign; ASIDE puts each
         * label to the right of its shape.
         */
        ABOVE, ASIDE
    }

    public enum Geometry {
        /**
         * SQUARE draws rectangles from the cursor; CIRCLE draws circles at the cursor.
         */
        SQUARE, CIRCLE
    }
    public enum Direction {
        HORIZONTAL, VERTICAL
    }
}
