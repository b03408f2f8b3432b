/*
 * Draws a compass-style instrument display on a SurfaceView: a dial whose ticks and letters turn
 * against the course, a triangle marker, heading, tack and layline rays, mark dots, a polar curve,
 * a graph band and text panels. Callers set the public fields, then call redraw or forceUpdate.
 * The surface callbacks start and stop a CanvasThread, and its draw method reads those fields
 * again on every frame. A Timer started in setResume flips the shared blink flag every 500 ms and
 * requests a frame, which is what makes the blink-controlled items flash. Canvas size, paints and
 * the cached background bitmap are rebuilt lazily inside draw, driven by the surfaceChanged and
 * redrawRequired flags.
 */
package net.ralrevo.displaylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own SurfaceHolder callback, so the drawing thread's lifetime follows the surface:
 * started in surfaceCreated, stopped and joined in surfaceDestroyed.
 */
public class ViewCompass extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Angle in degrees used by drawTackLines: rays at plus and minus this angle, and with no true
     * wind also at twice it, all measured from the heading ray or from the wind line.
     */
    public int windAngle = 0;
    /**
     * Centre angle of the wind bracket arc; windGreenScale extends it clockwise and windRedScale
     * counter-clockwise, and the bracket is drawn only when both are at least 1.
     */
    public int windMid = 0;
    public int windGreenScale = 0;
    public int windRedScale = 0;
    /**
     * Relative angle of a layline ray from the dial centre; the value 0 means no ray, so a layline
     * at exactly 0 degrees cannot be shown.
     */
    public int markLayline = 0;
    public int courseLayline = 0;
    /**
     * Heading in degrees: the grid turns by 360 minus this, and mark bearings and the true wind
     * direction are made relative by subtracting it.
     */
    public int course = 0;
    /**
     * Added to the grid rotation, shifting the ticks and letters; any non-zero value also adds the
     * small M beside the N.
     */
    public int courseDeclination = 0;
    /**
     * Centre angle of the course shift arcs in the outer ring; green extends clockwise and red
     * counter-clockwise by the scale values in degrees.
     */
    public int courseMid = 0;
    public int courseGreenScale = 0;
    public int courseRedScale = 0;
    /**
     * A speed of exactly 0 switches drawTackLines to boat-relative tack rays and turns off the
     * polar curve and the efficiency text.
     */
    public DataItem trueWind = new DataItem();
    public String efficiency = "";

    /**
     * When true, the next mark is drawn full-size and only in the visible blink phase; when false
     * it is drawn as a steady small dot.
     */
    public boolean blinkNextMark = false;
    /**
     * Bearing of a mark in degrees, with -1 meaning no mark; when both the left and right bearings
     * are set, both use the gate paint.
     */
    public int leftMarkBearing = -1;
    public int rightMarkBearing = -1;
    public int nextMarkBearing = -1;
    /**
     * Selects the solid rather than the dotted heading ray and enables the course shift arcs.
     */
    public boolean courseStable = false;

    /**
     * Each blink flag makes its text appear only while blink is true, so it shows for 500 ms and
     * hides for 500 ms.
     */
    public boolean blinkTop = false;
    public String titleTop = "";
    public String valueTop = "";

    /**
     * Draws a horizontal line near the top with favoriteValue on the side chosen by
     * favoriteDistance.
     */
    public boolean showLine = false;
    /**
     * A negative value puts favoriteValue at the left; zero or positive puts it at the right; NaN
     * fails both tests and shows nothing.
     */
    public float favoriteDistance = 0;
    public String favoriteValue = "";

    /**
     * Switches layouts: true gives the smaller triangle, start lines and top, left and right
     * texts; false gives the polar curve, tack rays and course shift arcs.
     */
    public boolean showExtras = false;

    public boolean blinkBottom = false;
    /**
     * Source of the bottom centre title and value, and of the graph and extra series drawn in the
     * lower band.
     */
    public Parameter parameter = new Parameter();

    public boolean blinkLeft = false;
    public String valueLeft = "";

    public boolean blinkRight = false;
    public String valueRight = "";

    /**
     * Shows the start panel in the lower bands; its layout depends on orientation and on whether
     * the left and right values are empty.
     */
    public boolean showStart = false;

    public boolean showWind = false;
    public boolean showMap = false;

    // Start panel
    public String titleStartLeft = "", valueStartLeft = "";
    /**
     * In portrait, when valueStartLeft and valueStartRight are both empty, only the centre pair is
     * drawn in a single band.
     */
    public String titleStartCenter = "", valueStartCenter = "";
    public String titleStartRight = "", valueStartRight = "";

    /**
     * When set, the triangle is drawn hollow (white fill) during the blink-on phase and solid
     * black otherwise.
     */
    public boolean blinkBoat = false;

    /**
     * Replaced in surfaceCreated when it has terminated, because a Java Thread cannot be started a
     * second time.
     */
    private CanvasThread thread;
    /**
     * Toggled by UpdateTimerTask and read by every blink-controlled element in draw.
     */
    private boolean blink = false;
    /**
     * Set by the surface callbacks and by the thread constructor; draw consumes it to remeasure
     * the canvas and rebuild the paints.
     */
    private boolean surfaceChanged = true;
    /**
     * When true, the next draw rebuilds the background bitmap; setCanvasSkin, setResume and redraw
     * all set it.
     */
    private boolean redrawRequired = true;

    /**
     * Optional polar source; when null, drawPolar does nothing and drawTackLines skips the
     * efficiency text.
     */
    private Polar polar;

    // Timer
    Timer updateTimer = new Timer();

    /**
     * Only registers the callback and builds the drawing thread; the thread is not started until
     * the surface exists.
     */
    public ViewCompass(Context context, AttributeSet attrs) {
        super(context, attrs);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        thread = new CanvasThread(holder);

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Only marks the size as stale; the drawing thread applies the new size on its next draw,
        // on its own thread.
        surfaceChanged = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // A thread left terminated by surfaceDestroyed is replaced with a fresh one bound to the
        // same holder.
        if (thread.getState().compareTo(Thread.State.TERMINATED) == 0) {
            // Recreate thread
            thread = new CanvasThread(holder);
        }

        // The running flag is set before start so the loop sees it on entry, and update then
        // requests a frame straight away rather than waiting for the timer.
        thread.setRunning(true);
        thread.start();
        thread.update();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stop thread
        boolean retry = true;
        // Clears the running flag and then joins, retrying after each InterruptedException, so
        // this callback returns only once the thread has ended and is no longer drawing to the
        // surface.
        thread.setRunning(false);
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * May be set or changed at any time; it takes effect on the next frame drawn.
     */
    public void setPolar(Polar polar) {
        this.polar = polar;
    }

    /**
     * A cancelled java.util.Timer cannot take new tasks, so the timer is discarded here and
     * setResume always builds a new one.
     */
    public void setPause() {
        this.setZOrderMediaOverlay(false);
        updateTimer.cancel();
        updateTimer.purge();
        updateTimer = null;
    }

    /**
     * Forces a background rebuild, requests a frame, then replaces any existing timer with a new
     * one ticking every 500 ms from now.
     */
    public void setResume() {
        this.setZOrderMediaOverlay(true);
        redrawRequired = true;
        forceUpdate();
        if (updateTimer != null) updateTimer.cancel();
        updateTimer = new Timer();
        // Zero delay and a 500 ms period: blink flips twice a second, giving a one-second on/off
        // cycle for blinking items.
        updateTimer.scheduleAtFixedRate(new UpdateTimerTask(), 0, 500);
    }

    /**
     * Unlike forceUpdate, this also rebuilds the cached background bitmap before the frame is
     * drawn.
     */
    public void redraw() {
        redrawRequired = true;
        forceUpdate();
    }

    // Call to update the screen
    public void forceUpdate() {
        thread.update();
    }

    /**
     * Runs on the Timer's own thread: it inverts blink and asks the drawing thread for a frame, so
     * blinking works without any caller action.
     */
    class UpdateTimerTask extends TimerTask {
        public void run() {
            blink = !blink;
            thread.update();

        }
    }

    /**
     * Owns all painting. The colour constants, getS, getX, getY, the canvas size fields,
     * boxHeight, drawingScale, the canvas centre and imgBackground are inherited from ViewThread.
     * Positions below are given in dial units and pass through getX and getY before reaching the
     * canvas.
     */
    class CanvasThread extends ViewThread {

        /**
         * Scratch path shared by drawBoat and drawGrid; both replace it with a new Path before
         * use.
         */
        Path p;

        private Paint cCompassBackground;
        private Paint cCompassBorder;
        private Paint cCompassText;
        private Paint cCompassTextSmall;
        private Paint cCompassLine, cCompassLineDouble;
        private Paint cBackground, cBorder;
        private Paint cStartBackground, cStartBorder, cStartLine;
        private Paint cShift, cShiftStroke;
        private Paint cCourseBar, cCourseBorder;
        private Paint cButtonTextStartTitle,
                cButtonTextStartValue;
        private Paint cCenterTextTitle, cCenterTextValue;
        private Paint cRightTextTitle, cLeftTextTitle;
        private Paint cRightLineValue, cLeftLineValue;
        private Paint cMarkBorder, cMarkGate, cMarkLeft, cMarkRight,
                cMarkNext;
        private Paint cBoat;
        private Paint cLine, cSolidLine, cDotLine, cLayLine;
        private Paint cGraph, cGraphLight, cGraphBorder, cGraphLeftText,
                cGraphRightText;

        /**
         * Marks the size as stale so the first draw measures the canvas and builds the paints
         * before anything uses them.
         */
        public CanvasThread(SurfaceHolder surfaceHolder) {

            super(surfaceHolder);
            surfaceChanged = true;
        }

        /**
         * Rebuilds every Paint from the current size. It must run after setCanvasSize, because it
         * reads canvasWidth and canvasHeight and sizes strokes and text through getS.
         */
        public void setCanvasSkin() {

            cCompassBackground = new Paint();
            cCompassBackground.setAntiAlias(true);
            cCompassBackground.setColor(colorBlack);

            cCompassBorder = new Paint();
            cCompassBorder.setAntiAlias(true);
            cCompassBorder.setColor(colorBlack);

            cCompassText = new Paint();
            cCompassText.setAntiAlias(true);
            cCompassText.setColor(colorWhite);
            cCompassText.setTextSize(getS(14));

            cCompassTextSmall = new Paint();
            cCompassTextSmall.setAntiAlias(true);
            cCompassTextSmall.setColor(colorWhite);
            cCompassTextSmall.setTextSize(getS(8));

            cCompassLine = new Paint();
            cCompassLine.setAntiAlias(true);
            cCompassLine.setColor(colorWhite);
            cCompassLine.setStrokeWidth(getS(1));

            cCompassLineDouble = new Paint();
            cCompassLineDouble.setAntiAlias(true);
            cCompassLineDouble.setColor(colorWhite);
            cCompassLineDouble.setStrokeWidth(getS(2));

            cBackground = new Paint();
            cBackground.setAntiAlias(true);
            cBackground.setColor(colorWhite);
            cBackground.setStrokeWidth(getS(1));

            cBorder = new Paint();
            cBorder.setAntiAlias(true);
            cBorder.setColor(colorBlack);
            cBorder.setStrokeWidth(getS(1));

            cStartBackground = new Paint();
            cStartBackground.setAntiAlias(true);
            cStartBackground.setColor(colorWhite);

            cStartBorder = new Paint();
            cStartBorder.setAntiAlias(true);
            cStartBorder.setColor(colorBlack);
            cStartBorder.setStrokeWidth(getS(1));

            cStartLine = new Paint();
            cStartLine.setAntiAlias(true);
            cStartLine.setColor(colorBlack);
            cStartLine.setStrokeWidth(getS(1));
            cStartLine.setStyle(Paint.Style.STROKE);

            cShift = new Paint();
            cShift.setAntiAlias(true);
            cShift.setColor(colorWhite);

            cShiftStroke = new Paint();
            cShiftStroke.setAntiAlias(true);
            cShiftStroke.setColor(colorBlack);
            cShiftStroke.setStrokeWidth(getS(2));
            cShiftStroke.setStyle(Paint.Style.STROKE);

            cCourseBar = new Paint();
            cCourseBar.setAntiAlias(true);
            cCourseBar.setColor(colorBlack);
            cCourseBar.setStrokeWidth(getS(5));

            cCourseBorder = new Paint();
            cCourseBorder.setAntiAlias(true);
            cCourseBorder.setColor(colorBlack);

            cButtonTextStartTitle = new Paint();
            cButtonTextStartTitle.setAntiAlias(true);
            cButtonTextStartTitle.setColor(colorBlack);
            cButtonTextStartTitle.setTextSize(getS(16));
            cButtonTextStartTitle
                    .setTextAlign(Paint.Align.CENTER);

            cButtonTextStartValue = new Paint();
            cButtonTextStartValue.setAntiAlias(true);
            cButtonTextStartValue.setColor(colorBlack);
            cButtonTextStartValue.setTextSize(getS(48));
            cButtonTextStartValue.setTextAlign(Paint.Align.CENTER);

            // In portrait the start panel text is left-aligned and sized from canvas height: for a
            // height of 640, the titles become 32 and the values 84.
            if (canvasWidth < canvasHeight) {
                cButtonTextStartTitle.setTextAlign(Paint.Align.LEFT);
                cButtonTextStartTitle.setTextSize(canvasHeight * 16F / 320F);
                cButtonTextStartValue.setTextSize(canvasHeight * 42F / 320F);
            }

            cCenterTextTitle = new Paint();
            cCenterTextTitle.setAntiAlias(true);
            cCenterTextTitle.setColor(colorBlack);
            cCenterTextTitle.setTextSize(getS(16));
            cCenterTextTitle.setTextAlign(Paint.Align.CENTER);

            cCenterTextValue = new Paint();
            cCenterTextValue.setAntiAlias(true);
            cCenterTextValue.setColor(colorBlack);
            cCenterTextValue.setTextSize(getS(34));
            cCenterTextValue.setTextAlign(Paint.Align.CENTER);

            cRightTextTitle = new Paint();
            cRightTextTitle.setAntiAlias(true);
            cRightTextTitle.setColor(colorBlack);
            cRightTextTitle.setTextSize(getS(28));
            cRightTextTitle.setTextAlign(Paint.Align.RIGHT);

            cLeftTextTitle = new Paint();
            cLeftTextTitle.setAntiAlias(true);
            cLeftTextTitle.setColor(colorBlack);
            cLeftTextTitle.setTextSize(getS(28));
            cLeftTextTitle.setTextAlign(Paint.Align.LEFT);

            cRightLineValue = new Paint();
            cRightLineValue.setAntiAlias(true);
            cRightLineValue.setColor(colorBlack);
            cRightLineValue.setTextSize(getS(28));
            cRightLineValue.setTextAlign(Paint.Align.RIGHT);

            cLeftLineValue = new Paint();
            cLeftLineValue.setAntiAlias(true);
            cLeftLineValue.setColor(colorBlack);
            cLeftLineValue.setTextSize(getS(28));
            cLeftLineValue.setTextAlign(Paint.Align.LEFT);

            cMarkBorder = new Paint();
            cMarkBorder.setAntiAlias(true);
            cMarkBorder.setColor(colorBlack);

            cMarkGate = new Paint();
            cMarkGate.setAntiAlias(true);
            cMarkGate.setColor(colorBlack);

            cMarkLeft = new Paint();
            cMarkLeft.setAntiAlias(true);
            cMarkLeft.setColor(colorBlack);

            cMarkRight = new Paint();
            cMarkRight.setAntiAlias(true);
            cMarkRight.setColor(colorBlack);

            cMarkNext = new Paint();
            cMarkNext.setAntiAlias(true);
            cMarkNext.setColor(colorWhite);

            // cBoat fills and strokes with FILL_AND_STROKE, so the triangle stays solid; the
            // outline is drawn separately in drawBoat.
            cBoat = new Paint(Paint.ANTI_ALIAS_FLAG);
            cBoat.setAntiAlias(true);
            cBoat.setColor(colorBlack);
            cBoat.setStyle(Paint.Style.FILL_AND_STROKE);

            cSolidLine = new Paint();
            cSolidLine.setAntiAlias(true);
            cSolidLine.setColor(colorBlack);
            cSolidLine.setStrokeWidth(getS(1));
            cSolidLine.setStyle(Paint.Style.STROKE);

            cDotLine = new Paint();
            cDotLine.setAntiAlias(true);
            cDotLine.setColor(colorBlack);
            cDotLine.setStrokeWidth(getS(1));
            // Dashed 3 on and 3 off for dotted rays; cLayLine below uses 15 on and 3 off, so
            // laylines read as long dashes.
            cDotLine.setPathEffect(new DashPathEffect(new float[]{3, 3},
                    1));
            cDotLine.setStyle(Paint.Style.STROKE);

            cLayLine = new Paint();
            cLayLine.setAntiAlias(true);
            cLayLine.setColor(colorBlack);
            cLayLine.setStrokeWidth(getS(0.7F));
            cLayLine.setPathEffect(new DashPathEffect(new float[]{15, 3},
                    1));
            cLayLine.setStyle(Paint.Style.STROKE);

            cLine = new Paint();
            cLine.setAntiAlias(true);
            cLine.setColor(colorBlack);
            cLine.setStyle(Paint.Style.STROKE);
            cLine.setStrokeWidth(getS(0.5F));

            cGraph = new Paint();
            cGraph.setAntiAlias(true);
            cGraph.setColor(colorBlack);
            cGraph.setStyle(Paint.Style.STROKE);
            cGraph.setStrokeJoin(Paint.Join.ROUND);
            cGraph.setStrokeWidth(getS(1));

            cGraphBorder = new Paint();
            cGraphBorder.setAntiAlias(true);
            cGraphBorder.setColor(colorBlack);
            cGraphBorder.setStyle(Paint.Style.STROKE);
            cGraphBorder.setStrokeWidth(getS(1));

            cGraphLight = new Paint();
            cGraphLight.setAntiAlias(true);
            cGraphLight.setColor(colorBlack);
            cGraphLight.setStyle(Paint.Style.STROKE);
            cGraphLight.setStrokeJoin(Paint.Join.ROUND);
            cGraphLight.setStrokeWidth(getS(1));

            cGraphLeftText = new Paint();
            cGraphLeftText.setAntiAlias(true);
            cGraphLeftText.setColor(colorBlack);
            cGraphLeftText.setTextSize(getS(14));
            cGraphLeftText.setTextAlign(Paint.Align.LEFT);

            cGraphRightText = new Paint();
            cGraphRightText.setAntiAlias(true);
            cGraphRightText.setColor(colorBlack);
            cGraphRightText.setTextSize(getS(14));
            cGraphRightText.setTextAlign(Paint.Align.RIGHT);

            // New sizes invalidate the background, so the next draw also rebuilds the bitmap.
            redrawRequired = true;

        }

        /**
         * Builds the static part of the dial once per size into an opaque RGB_565 bitmap that draw
         * copies onto each frame. These ticks do not rotate with course; the rotating grid is
         * drawn over them.
         */
        public void initBackground() {
            // Create background

            imgBackground = Bitmap.createBitmap(canvasWidth, canvasHeight,
                    Bitmap.Config.RGB_565);
            Canvas backgroundCanvas = new Canvas(imgBackground);

            backgroundCanvas.drawColor(colorWhite);

            // Draw compass

            backgroundCanvas.drawCircle(getX(0), getY(0), getS(136),
                    cCompassBorder);
            backgroundCanvas.drawCircle(getX(0), getY(0), getS(135),
                    cCompassBackground);
            // Each pair of circles draws a slightly larger circle before a smaller one, leaving a
            // one-unit outline: a black ring from 115 to 136 around a white face of radius 115.
            backgroundCanvas.drawCircle(getX(0), getY(0), getS(116), cBorder);
            backgroundCanvas.drawCircle(getX(0), getY(0), getS(115),
                    cBackground);

            // i runs from -180 to 180 inclusive in steps of 30, which is 13 passes; the ends
            // coincide, so 12 distinct ticks from radius 106 to 115 are drawn, the end one twice.
            for (int i = -180; i <= 180; i += 30) {
                float sin = Formulas.sin(90 - i);
                float cos = Formulas.cos(90 - i);

                backgroundCanvas.drawLine(getX(106 * cos),
                        getY(106 * sin),
                        getX(115 * cos),
                        getY(115 * sin),
                        cSolidLine);
            }

        }

        /**
         * Each frame: refresh size and paints if stale, rebuild the background if needed, copy it,
         * draw the layout chosen by showExtras, then the triangle, then the optional texts, graph
         * band and start panel. Later steps paint over earlier ones.
         */
        @Override
        public void draw(Canvas canvas) {

            // Sizing comes before the skin because the paints depend on the new dimensions; the
            // flag is cleared only after both have run.
            if (surfaceChanged) {
                setCanvasSize(canvas.getWidth(), canvas.getHeight());
                setCanvasSkin();
                surfaceChanged = false;
            }


            // Check if background needs to be (re)created
            if (redrawRequired) {
                // Runs after setCanvasSkin on a resize, since that call sets redrawRequired, so
                // the bitmap always matches the current canvas size.
                initBackground();
                redrawRequired = false;
            } // End redraw background

            // White background in case background is not loaded yet
            canvas.drawColor(colorWhite);

            // The background covers the whole canvas, so each frame starts from a clean copy and
            // nothing from the previous frame remains.
            canvas.drawBitmap(imgBackground, 0, 0, null);


            // drawCompass receives the opposite of showExtras, so the course shift arcs, polar
            // curve and tack rays appear only in the non-extras layout.
            if (showExtras) {
                drawCompass(canvas, false);
                drawStartLines(canvas);

            } else {
                drawCompass(canvas, true);
                drawPolar(canvas);
                drawTackLines(canvas);
            }


            // Two choices combine: the size follows showExtras and the hollow fill follows the
            // blink phase together with blinkBoat.
            if (blink && blinkBoat) {
                if (showExtras) drawBoat(canvas, true, true);
                else drawBoat(canvas, false, true);
            } else {
                if (showExtras) {
                    drawBoat(canvas, true, false);
                } else {
                    drawBoat(canvas, false, false);
                }
            }


            // The top value and title and the side values belong to the extras layout only;
            // blinking versions skip drawing during the off phase.
            if (showExtras) {
                // Center top value and title
                if (blinkTop) {
                    if (blink) {
                        drawText(
                                canvas,
                                valueTop,
                                getX(0),
                                getY(-80),
                                cCenterTextValue);
                        drawText(
                                canvas,
                                titleTop,
                                getX(0),
                                getY(-50),
                                cCenterTextTitle);
                    }
                } else {
                    drawText(
                            canvas,
                            valueTop,
                            getX(0),
                            getY(-80),
                            cCenterTextValue);
                    drawText(
                            canvas,
                            titleTop,
                            getX(0),
                            getY(-50),
                            cCenterTextTitle);
                }

                if (blinkLeft) {
                    if (blink)
                        drawText(
                                canvas,
                                valueLeft,
                                getX(-100),
                                getY(-22),
                                cLeftTextTitle);
                } else {
                    drawText(
                            canvas,
                            valueLeft,
                            getX(-100),
                            getY(-22),
                            cLeftTextTitle);
                }

                if (blinkRight) {
                    if (blink) {
                        drawText(
                                canvas,
                                valueRight,
                                getX(100),
                                getY(-22),
                                cRightTextTitle);
                    }
                } else {
                    drawText(
                            canvas,
                            valueRight,
                            getX(100),
                            getY(-22),
                            cRightTextTitle);
                }
            }


            // Graph
            if ((parameter.graph != null) || (parameter.extra != null)) {
                // The graph occupies the lowest of the four boxHeight bands, starting at 3 *
                // boxHeight and one box tall.
                drawGraph(canvas, 3 * boxHeight, boxHeight, parameter.graph, parameter.extra);
            }

            // Start panel

            if (showStart) {
                // Portrait uses stacked full-width rows: one row when the left and right values
                // are both empty, otherwise two rows covering the bottom half.
                if (canvasWidth < canvasHeight) {
                    // Line layout
                    if ((valueStartLeft.compareTo("") == 0)
                            && (valueStartRight.compareTo("") == 0)) {

                        // A single row over the lowest band with a top border line, the centre
                        // title near its left edge and the centre value centred in it.
                        RectF rect = new RectF(0, (int) (3 * boxHeight),
                                canvasWidth, (int) (4 * boxHeight));
                        canvas.drawRect(rect, cStartBackground);
                        canvas.drawLine(0, 3 * boxHeight, canvasWidth,
                                3 * boxHeight, cStartBorder);

                        drawText(canvas, titleStartCenter, getS(5),
                                3 * boxHeight + getS(12),
                                cButtonTextStartTitle);
                        drawText(canvas, valueStartCenter, canvasWidth / 2,
                                3 * boxHeight + boxHeight / 2,
                                cButtonTextStartValue);

                    } else {
                        // Two rows from 2 * boxHeight to 4 * boxHeight with a border line above
                        // each: the left pair goes in the lower row and the right pair in the
                        // upper one.
                        RectF rect = new RectF(0, (int) (2 * boxHeight),
                                canvasWidth, (int) (4 * boxHeight));
                        canvas.drawRect(rect, cStartBackground);
                        canvas.drawLine(0, 2 * boxHeight, canvasWidth,
                                2 * boxHeight, cStartBorder);
                        canvas.drawLine(0, 3 * boxHeight, canvasWidth,
                                3 * boxHeight, cStartBorder);

                        drawText(canvas, titleStartLeft, getS(5),
                                3 * boxHeight + getS(12),
                                cButtonTextStartTitle);
                        drawText(canvas, valueStartLeft, canvasWidth / 2,
                                3 * boxHeight + boxHeight / 2,
                                cButtonTextStartValue);

                        // valueStartCenter is also drawn twice in the upper row, centred 20 units
                        // from the left and from the right edge.
                        drawText(canvas, valueStartCenter, getS(20),
                                2 * boxHeight + boxHeight / 2,
                                cButtonTextStartValue);

                        drawText(canvas, valueStartCenter, canvasWidth
                                        - getS(20),
                                2 * boxHeight + boxHeight / 2,
                                cButtonTextStartValue);

                        drawText(canvas, titleStartRight, getS(5),
                                2 * boxHeight + getS(12),
                                cButtonTextStartTitle);

                        drawText(canvas, valueStartRight, (canvasWidth) / 2,
                                2 * boxHeight + boxHeight / 2,
                                cButtonTextStartValue);
                    }

                } else {
                    // Column layout

                    RectF rect = new RectF(0, (int) (3 * boxHeight), canvasWidth, (int) (4 * boxHeight));
                    // Landscape places the three pairs in one row, centred at a quarter, a half
                    // and three quarters of the width.
                    canvas.drawRect(rect, cStartBackground);
                    canvas.drawLine(0, 3 * boxHeight, canvasWidth, 3 * boxHeight, cStartBorder);

                    drawText(canvas, titleStartLeft, canvasWidth / 4, 3 * boxHeight + getS(12), cButtonTextStartTitle);
                    drawText(canvas, valueStartLeft, canvasWidth / 4, 3 * boxHeight + boxHeight / 2, cButtonTextStartValue);
                    drawText(canvas, titleStartCenter, canvasWidth / 2, 3 * boxHeight + getS(12), cButtonTextStartTitle);
                    drawText(canvas, valueStartCenter, canvasWidth / 2, 3 * boxHeight + boxHeight / 2, cButtonTextStartValue);
                    drawText(canvas, titleStartRight, canvasWidth / 4 * 3, 3 * boxHeight + getS(12), cButtonTextStartTitle);
                    drawText(canvas, valueStartRight, canvasWidth / 4 * 3, 3 * boxHeight + boxHeight / 2, cButtonTextStartValue);

                }
            }

        }

        /**
         * Draws a stored path scaled to the canvas width and to the band height, with its zero
         * line at the band's vertical middle. A series with an empty path still gets its tick
         * marks.
         */
        private void drawGraph(Canvas canvas, float top, float height, GraphData graphdata, GraphData extradata) {
            if (graphdata != null) {
                if (!graphdata.path.isEmpty()) {
                    Path path = new Path(graphdata.path);
                    Matrix matrix = new Matrix();
                    // x is scaled by canvasWidth / length and y by height / (2 * scale), so a
                    // point at plus or minus scale reaches the band edge. For example, width 480
                    // and length 120 give 4 px per sample; height 200 and scale 10 give 10 px per
                    // unit, so y = 10 lands 100 px from the middle.
                    matrix.setScale((float) canvasWidth / graphdata.length, (float) height / (graphdata.scale * 2), 0, 0);
                    path.transform(matrix);
                    matrix.setTranslate(0, height / 2 + top);
                    path.transform(matrix);

                    canvas.drawPath(path, cGraph);
                }

                // The tick count is length * step / 60, and it is recomputed with 600 when it
                // would exceed 10. Example: length 120 and step 2 give 4; length 600 and step 5
                // give 50, which becomes 5.
                float steps = graphdata.length * graphdata.step / 60F;
                if (steps > 10) {
                    steps = graphdata.length * graphdata.step / 600F;
                }

                // Ticks are placed from the right edge at multiples of canvasWidth / steps for x =
                // 1 up to steps minus one; with steps 4 on a 480-wide canvas they fall at 360, 240
                // and 120.
                for (int x = 1; x < steps; x++) {
                    int assex = (int) (canvasWidth - x * canvasWidth / steps);
                    canvas.drawLine(assex, top + height - getS(10), assex, top + height, cGraph);
                }
            }

            // The extra series is drawn lighter and flatter: y is divided by 8 * scale when the
            // main graph is present and by 3 * scale when it is alone.
            if (extradata != null) {
                if (!extradata.path.isEmpty()) {
                    if (graphdata != null) {
                        Path path2 = new Path(extradata.path);
                        Matrix matrix2 = new Matrix();
                        matrix2.setScale((float) canvasWidth / extradata.length, (float) height / (extradata.scale * 8), 0, 0);
                        path2.transform(matrix2);
                        matrix2.setTranslate(0, height / 2 + top);
                        path2.transform(matrix2);
                        canvas.drawPath(path2, cGraphLight);
                    } else {
                        Path path2 = new Path(extradata.path);
                        Matrix matrix2 = new Matrix();
                        matrix2.setScale((float) canvasWidth / extradata.length, (float) height / (extradata.scale * 3), 0, 0);
                        path2.transform(matrix2);
                        matrix2.setTranslate(0, height / 2 + top);
                        path2.transform(matrix2);
                        canvas.drawPath(path2, cGraphLight);
                    }
                }
                // Without a main graph, the extra series supplies the ticks by the same rule as
                // above.
                if (graphdata == null) {
                    float steps = extradata.length * extradata.step / 60F;
                    if (steps > 10) {
                        steps = extradata.length * extradata.step / 600F;
                    }
                    for (int x = 1; x < steps; x++) {
                        int assex = (int) (canvasWidth - x * canvasWidth / steps);
                        canvas.drawLine(assex, top + height - getS(10), assex, top + height, cGraph);
                    }
                }
            }
        }

        /**
         * Draws the rotating dial grid, the optional favourite line, the course shift arcs, the
         * mark dots and the bottom centre parameter text. The arcs use the showextras argument,
         * not the field.
         */
        public void drawCompass(Canvas canvas, boolean showextras) {

            // The grid turns by 360 minus course, so the heading comes out on top: with course 90
            // and no declination, offset is 270 and the E letter (grid angle 0) is drawn at 270,
            // the top.
            int rotation = 360 - course;

            if (showLine) {
                canvas.drawLine(getS(20),
                        getS(42),
                        canvasWidth - getS(20),
                        getS(42),
                        cStartLine);
                if (favoriteDistance < 0) {
                    drawText(canvas, favoriteValue,
                            getS(20), getS(20), cLeftLineValue);


                } else if (favoriteDistance >= 0) {
                    drawText(canvas, favoriteValue,
                            canvasWidth - getS(20), getS(20), cRightLineValue);
                }
            }


            // Grid first, so the shift arcs and marks that follow are drawn over it.
            drawGrid(canvas, rotation, courseDeclination);


            if (showextras) {
                // The ring between radii 116 and 135 is filled white over each shift range, and
                // the grid is redrawn black inside it.
                if (courseStable) {
                    // Draw green and red course shift arcs
                    float radius_in = 116, radius_out = 135;

                    // Subtracting 90 turns Android's arc zero (3 o'clock) into a zero at the top,
                    // and the same offset on the Formulas calls makes the radial lines meet the
                    // arc ends.
                    int ms = 90;
                    float mgx = Formulas.cos(courseMid - ms);
                    float mgy = Formulas.sin(courseMid - ms);
                    float fgx = Formulas.cos(courseMid + courseGreenScale - ms);
                    float fgy = Formulas.sin(courseMid + courseGreenScale - ms);
                    float frx = Formulas.cos(courseMid - courseRedScale - ms);
                    float fry = Formulas.sin(courseMid - courseRedScale - ms);

                    RectF rectangleout = new RectF(
                            getX(-radius_out),
                            getY(-radius_out),
                            getX(+radius_out),
                            getY(+radius_out));

                    RectF rectanglein = new RectF(
                            getX(-radius_in),
                            getY(-radius_in),
                            getX(+radius_in),
                            getY(+radius_in));

                    // The grid paints turn black so the grid redrawn inside the white arcs stays
                    // visible; they are set back to white at the end of this block.
                    cCompassLine.setColor(colorBlack);
                    cCompassLineDouble.setColor(colorBlack);
                    cCompassText.setColor(colorBlack);
                    cCompassTextSmall.setColor(colorBlack);

                    Path pdraw = new Path();

                    // Closed ring sector from courseMid sweeping clockwise by courseGreenScale
                    // along the outer edge and back along the inner edge; values below 1 draw
                    // nothing.
                    if (courseGreenScale >= 1) {
                        Path pcwr = new Path();

                        pcwr.moveTo(getX(radius_in * mgx), getY(radius_in * mgy));
                        pcwr.lineTo(getX(radius_out * mgx), getY(radius_out * mgy));
                        pcwr.arcTo(
                                rectangleout,
                                courseMid - ms,
                                courseGreenScale);
                        pcwr.lineTo(getX(radius_in * fgx), getY(radius_in * fgy));
                        pcwr.arcTo(
                                rectanglein,
                                courseMid + courseGreenScale - ms,
                                -courseGreenScale);
                        pcwr.lineTo(getX(radius_in * mgx), getY(radius_in * mgy));
                        pdraw.addPath(pcwr);
                    }

                    // Mirror of the sector above: the negative outer sweep goes counter-clockwise
                    // by courseRedScale, and the inner arc returns to the middle.
                    if (courseRedScale >= 1) {
                        Path pcwg = new Path();
                        pcwg.moveTo(getX(radius_in * mgx), getY(radius_in * mgy));
                        pcwg.lineTo(getX(radius_out * mgx), getY(radius_out * mgy));
                        pcwg.arcTo(
                                rectangleout,
                                courseMid - ms,
                                -courseRedScale);
                        pcwg.lineTo(getX(radius_in * frx), getY(radius_in * fry));
                        pcwg.arcTo(rectanglein,
                                courseMid - courseRedScale - ms,
                                courseRedScale);
                        pcwg.lineTo(getX(radius_in * mgx), getY(radius_in * mgy));
                        pdraw.addPath(pcwg);
                    }

                    // Fill the arcs and redraw the grid inverted inside them
                    canvas.save();
                    // Fill, then clip to the same shape and redraw the grid so only the parts
                    // inside the arcs are overdrawn; restore removes the clip before the outline
                    // is stroked.
                    canvas.drawPath(pdraw, cShift);
                    canvas.clipPath(pdraw);
                    drawGrid(canvas, rotation, courseDeclination);
                    canvas.restore();
                    canvas.drawPath(pdraw, cShiftStroke);

                    // Without restoring white, later grid draws on the black ring would be
                    // invisible.
                    cCompassLine.setColor(colorWhite);
                    cCompassLineDouble.setColor(colorWhite);
                    cCompassText.setColor(colorWhite);
                    cCompassTextSmall.setColor(colorWhite);

                } // End course shift arcs
            }


            // Next mark
            if (nextMarkBearing != -1) {
                // The blinking next mark uses the large dot and appears only in the on phase; the
                // steady one uses the small dot.
                if (blinkNextMark) {
                    if (blink) {
                        drawMark(canvas, nextMarkBearing,
                                cMarkBorder, cMarkNext);
                    }
                } else {
                    drawMarkSmall(canvas, nextMarkBearing,
                            cMarkBorder, cMarkNext);
                }
            }

            // Side marks
            if ((leftMarkBearing != -1) && (rightMarkBearing != -1)) {
                // Both bearings set means a gate and both dots use cMarkGate; otherwise whichever
                // single bearing is set gets its own paint.
                drawMark(canvas, leftMarkBearing,
                        cMarkBorder, cMarkGate);
                drawMark(canvas, rightMarkBearing,
                        cMarkBorder, cMarkGate);
            } else if (leftMarkBearing != -1) {
                drawMark(canvas, leftMarkBearing,
                        cMarkBorder, cMarkLeft);

            } else if (rightMarkBearing != -1) {
                drawMark(canvas, rightMarkBearing,
                        cMarkBorder, cMarkRight);

            }

            // Draw center bottom value and title
            if (blinkBottom) {
                // Parameter title at 40 and value at 70 below the canvas centre; in blink mode
                // both are hidden during the off phase.
                if (blink) {
                    drawText(canvas, parameter.title,
                            this.canvasCenterX, this.canvasCenterY + getS(40), cCenterTextTitle);
                    drawText(canvas, parameter.value,
                            this.canvasCenterX, this.canvasCenterY + getS(70), cCenterTextValue);
                }
            } else {

                drawText(canvas, parameter.title,
                        this.canvasCenterX, this.canvasCenterY + getS(40), cCenterTextTitle);
                drawText(canvas, parameter.value,
                        this.canvasCenterX, this.canvasCenterY + getS(70), cCenterTextValue);

            }

        }

        /**
         * Draws a triangle with its apex at -45 and its base at 25, scaled to 0.7 when small, for
         * example apex -31.5 and base corners at plus or minus 7, 17.5. The blink argument here
         * only chooses the fill.
         */
        public void drawBoat(Canvas canvas, boolean small, boolean blink) {

            float ax = -10, ay = 25, bx = 0, by = -45, cx = 10, cy = 25;
            if (small) {
                float perc = 0.7F;
                ax *= perc;
                ay *= perc;
                bx *= perc;
                by *= perc;
                cx *= perc;
                cy *= perc;
            }

            // The path is closed and filled first, then its three edges are stroked with
            // cSolidLine, so a hollow triangle still shows its outline.
            p = new Path();
            p.setFillType(Path.FillType.EVEN_ODD);

            p.moveTo(getX(ax), getY(ay));
            p.lineTo(getX(bx), getY(by));
            p.lineTo(getX(cx), getY(cy));
            p.lineTo(getX(ax), getY(ay));
            p.close();

            if (blink) {
                canvas.drawPath(p, cBackground);
            } else {
                canvas.drawPath(p, cBoat);
            }

            canvas.drawLine(getX(ax), getY(ay), getX(bx), getY(by), cSolidLine);
            canvas.drawLine(getX(bx), getY(by), getX(cx), getY(cy), cSolidLine);
            canvas.drawLine(getX(cx), getY(cy), getX(ax), getY(ay), cSolidLine);
        }

        /**
         * Draws rays from the centre out to radius 115. Every angle is offset by -90, so a
         * relative angle of 0 lies on the heading ray and positive angles turn clockwise from it.
         */
        public void drawTackLines(Canvas canvas) {


            int angle;

            // Direzione rotta
            if (courseStable) {

                // The heading ray is solid when the course is stable and dotted while it is not.
                canvas.drawLine(
                        getX(0),
                        getY(0),

                        getX(115 * Formulas.cos(-90)),
                        getY(115 * Formulas.sin(-90)),
                        cSolidLine);

            } else {

                canvas.drawLine(
                        getX(0),
                        getY(0),

                        getX(115 * Formulas.cos(-90)),
                        getY(115 * Formulas.sin(-90)),

                        cDotLine);
            }

            // Layline
            if (markLayline != 0) {
                // Both layline rays use the same dash paint and share the rule that 0 disables
                // them.
                angle = markLayline;

                canvas.drawLine(
                        getX(0),
                        getY(0),

                        getX(115 * Formulas.cos(angle - 90)),
                        getY(115 * Formulas.sin(angle - 90)),

                        cLayLine);
            }

            // Layline in arrivo
            if (courseLayline != 0) {
                angle = courseLayline;

                canvas.drawLine(
                        getX(0),
                        getY(0),

                        getX(115 * Formulas.cos(angle - 90)),
                        getY(115 * Formulas.sin(angle - 90)),

                        cLayLine);
            }

            // Tack angles relative to the boat when there is no true wind
            if (trueWind.speed == 0) {
                // With no true wind, rays sit at plus and minus windAngle (dotted) and plus and
                // minus twice windAngle (solid) from the heading; windAngle 42 gives dotted rays
                // at 42 and solid rays at 84.
                canvas.drawLine(
                        getX(0),
                        getY(0),

                        getX(115 * Formulas.cos(windAngle - 90)),
                        getY(115 * Formulas.sin(windAngle - 90)),

                        cDotLine);

                canvas.drawLine(
                        getX(0),
                        getY(0),

                        getX(115 * Formulas.cos(-90 - windAngle)),
                        getY(115 * Formulas.sin(-90 - windAngle)),

                        cDotLine);

                canvas.drawLine(
                        getX(0),
                        getY(0),

                        getX(115 * Formulas.cos((windAngle * 2) - 90)),
                        getY(115 * Formulas.sin((windAngle * 2) - 90)),

                        cSolidLine);

                canvas.drawLine(
                        getX(0),
                        getY(0),

                        getX(115 * Formulas.cos(-90 - (windAngle * 2))),
                        getY(115 * Formulas.sin(-90 - (windAngle * 2))),

                        cSolidLine);
            }

            // True wind direction
            if (trueWind.speed != 0) {
                // Wind direction relative to heading, not wrapped: direction 50 with course 20
                // gives 30, and with course 350 gives -300.
                int rotationtw = Math.round(trueWind.direction - course);

                // Draw wind direction line across the dial
                canvas.drawLine(
                        getX(115 * Formulas.cos(90 + rotationtw)),
                        getY(115 * Formulas.sin(90 + rotationtw)),

                        getX(105 * Formulas.cos(rotationtw - 90)),
                        getY(105 * Formulas.sin(rotationtw - 90)),
                        cDotLine);

                // Draw limits of tacks
                canvas.drawLine(
                        getX(0),
                        getY(0),

                        getX(115 * Formulas.cos(windAngle - 90 + rotationtw)),
                        getY(115 * Formulas.sin(windAngle - 90 + rotationtw)),

                        cSolidLine);

                // This ray and the one above bound the tack limits at rotationtw plus and minus
                // windAngle.
                canvas.drawLine(
                        getX(0),
                        getY(0),

                        getX(115 * Formulas.cos(0 - windAngle - 90 + rotationtw)),
                        getY(115 * Formulas.sin(0 - windAngle - 90 + rotationtw)),

                        cSolidLine);

                // The efficiency text is placed on the side away from the wind: a relative angle
                // between 0 and 90 (exclusive) or below -90 puts it at -55; any other value puts
                // it at 55.
                if (polar != null) {
                    // Draw efficiency percentage
                    if (rotationtw > 0) {
                        // Right
                        if (rotationtw < 90) {
                            drawText(canvas,
                                    efficiency,
                                    getX(-55),
                                    getY(-20),
                                    cCenterTextValue);
                        } else {
                            drawText(canvas,
                                    efficiency,
                                    getX(55),
                                    getY(-20),
                                    cCenterTextValue);
                        }


                    } else {
                        // Left
                        if (rotationtw < -90) {
                            drawText(canvas,
                                    efficiency,
                                    getX(-55),
                                    getY(-20),
                                    cCenterTextValue);
                        } else {
                            drawText(canvas,
                                    efficiency,
                                    getX(55),
                                    getY(-20),
                                    cCenterTextValue);
                        }
                    }
                }


                // Bracket between radii 94 and 104, drawn only when both scales are at least 1. It
                // is stroked, not filled, and has no inner arc.
                if ((windGreenScale >= 1) && (windRedScale >= 1)) {

                    int radius_in = 94, radius_out = 104;
                    int ms = 90;
                    float mgx = Formulas.cos(windMid - ms);
                    float mgy = Formulas.sin(windMid - ms);
                    float fgx = Formulas.cos(windMid + windGreenScale - ms);
                    float fgy = Formulas.sin(windMid + windGreenScale - ms);
                    float frx = Formulas.cos(windMid - windRedScale - ms);
                    float fry = Formulas.sin(windMid - windRedScale - ms);


                    RectF rectangleout = new RectF(
                            getX(-radius_out),
                            getY(-radius_out),
                            getX(+radius_out),
                            getY(+radius_out));


                    Path pwg = new Path();

                    // Starts on the inner radius at the red end, goes out, arcs clockwise through
                    // red plus green degrees, then comes in at the green end; windMid 0, red 10
                    // and green 15 span -10 to 15.
                    pwg.moveTo(getX(radius_in * frx), getY(radius_in * fry));
                    pwg.lineTo(getX(radius_out * frx), getY(radius_out * fry));
                    pwg.arcTo(
                            rectangleout,
                            windMid - windRedScale - ms,
                            windRedScale + windGreenScale);
                    pwg.lineTo(getX(radius_in * fgx), getY(radius_in * fgy));
                    canvas.drawPath(pwg, cSolidLine);

                    // A radial tick at windMid marks the centre of the bracket.
                    canvas.drawLine(getX(radius_in * mgx), getY(radius_in * mgy),
                            getX(radius_out * mgx), getY(radius_out * mgy), cSolidLine);


                }

            }

        }

        /**
         * Draws the rotating part of the dial: short ticks every 5 degrees, longer double ticks
         * every 30, and the letters E, S, W and N placed at grid angles 0, 90, 180 and 270 plus
         * the offset.
         */
        public void drawGrid(Canvas canvas, int rotation, int courseDeclination) {

            // Rotation and declination add, so a declination of 10 turns the whole grid 10 degrees
            // further than the course alone.
            int offset = rotation + courseDeclination;

            int angle;
            float x = 0, y = 0, dx, dy;

            // draw tick compass dial
            for (int i = 0; i < 360; i += 5) {
                // The cardinal angles and every multiple of 30 are left out here, so 60 of the 72
                // positions get short ticks from 116 to 125.
                if ((i == 0) || (i == 90) || (i == 180) || (i == 270)) {

                } else if (i % 30 != 0) {
                    float sin = Formulas.sin(i + offset);
                    float cos = Formulas.cos(i + offset);

                    canvas.drawLine(getX(116 * cos),
                            getY(116 * sin),
                            getX(125 * cos),
                            getY(125 * sin),
                            cCompassLine);
                }
            }

            // draw double tick compass dial
            for (int i = 0; i < 360; i += 30) {
                // The eight non-cardinal multiples of 30 get longer ticks from 116 to 128 with the
                // double-width paint; the four cardinal positions carry letters instead.
                if ((i == 0) || (i == 90) || (i == 180) || (i == 270)) {

                } else {
                    float sin = Formulas.sin(i + offset);
                    float cos = Formulas.cos(i + offset);

                    canvas.drawLine(getX(116 * cos),
                            getY(116 * sin),
                            getX(128 * cos),
                            getY(128 * sin),
                            cCompassLineDouble);
                }
            }

            // draw text E, S, W, N
            angle = 0;
            // Each letter is drawn along a short path that starts at radius 120, a couple of
            // degrees before its angle, so the glyph sits roughly centred on that angle and
            // follows the path's direction.
            x = 120 * Formulas.cos(angle + offset - 2);
            y = 120 * Formulas.sin(angle + offset - 2);
            dx = 120 * Formulas.sin(angle - offset) + x;
            dy = 120 * Formulas.cos(angle - offset) + y;
            p = new Path();
            p.moveTo(getX(x), getY(y));
            p.lineTo(getX(dx), getY(dy));
            canvas.drawTextOnPath("E", p, 0, 0, cCompassText);

            angle = 90;
            x = 120 * Formulas.cos(angle + offset - 2);
            y = 120 * Formulas.sin(angle + offset - 2);
            dx = 120 * Formulas.sin(-angle - offset) + x;
            dy = 120 * Formulas.cos(-angle - offset) + y;
            p = new Path();
            p.moveTo(getX(x), getY(y));
            p.lineTo(getX(dx), getY(dy));
            canvas.drawTextOnPath("S", p, 0, 0, cCompassText);

            angle = 180;
            x = 120 * Formulas.cos(angle + offset - 3);
            y = 120 * Formulas.sin(angle + offset - 3);
            dx = 120 * Formulas.sin(angle - offset) + x;
            dy = 120 * Formulas.cos(angle - offset) + y;
            p = new Path();
            p.moveTo(getX(x), getY(y));
            p.lineTo(getX(dx), getY(dy));
            canvas.drawTextOnPath("W", p, 0, 0, cCompassText);

            angle = 270;
            x = 120 * Formulas.cos(angle + offset - 2);
            y = 120 * Formulas.sin(angle + offset - 2);
            dx = 120 * Formulas.sin(-angle - offset) + x;
            dy = 120 * Formulas.cos(-angle - offset) + y;
            p = new Path();
            p.moveTo(getX(x), getY(y));
            p.lineTo(getX(dx), getY(dy));
            canvas.drawTextOnPath("N", p, 0, 0, cCompassText);

            // draw text M
            if (courseDeclination != 0) {
                // Only with non-zero declination, a small M is placed at radius 126, a few degrees
                // past the N position.
                angle = 270;
                x = 126 * Formulas.cos(angle + offset + 3);
                y = 126 * Formulas.sin(angle + offset + 3);
                dx = 126 * Formulas.sin(-angle - offset) + x;
                dy = 126 * Formulas.cos(-angle - offset) + y;
                p = new Path();
                p.moveTo(getX(x), getY(y));
                p.lineTo(getX(dx), getY(dy));
                canvas.drawTextOnPath("M", p, 0, 0, cCompassTextSmall);
            }

        }

        /**
         * Draws the polar curve for the current true wind speed, mirrored on both sides of the
         * wind line, as 5-degree chords. It needs both a polar and a non-zero true wind speed.
         */
        public void drawPolar(Canvas canvas) {

            if ((polar != null) && (trueWind.speed != 0)) {
                float value1, value2, x1, y1, x2, y2, maxPolar = 0;
                int step = 5;

                int rotationtw = Math.round(trueWind.direction - course);

                // The peak is sampled only at 0, 30, 60, 90, 120 and 150 degrees, so values
                // between samples can exceed it.
                for (int angle = 0; angle < 180; angle += 30) {
                    value1 = polar.getValue(angle, trueWind.speed);
                    if (maxPolar < value1) maxPolar = value1;
                }

                for (int angle = step; angle <= 180; angle += step) {

                    // The sampled peak is drawn at radius 90: a peak of 6 gives mult 15, so a
                    // value of 4 lands at radius 60.
                    float mult = 90 / maxPolar;
                    value1 = polar.getValue(angle - step, trueWind.speed);
                    value2 = polar.getValue(angle, trueWind.speed);

                    // One chord from angle minus step to angle on one side of the wind line; 36
                    // chords cover 0 to 180 degrees per side.
                    x1 = mult * value1 * Formulas.cos(angle - 90 - step + rotationtw);
                    y1 = mult * value1 * Formulas.sin(angle - 90 - step + rotationtw);
                    x2 = mult * value2 * Formulas.cos(angle - 90 + rotationtw);
                    y2 = mult * value2 * Formulas.sin(angle - 90 + rotationtw);

                    canvas.drawLine(getX(x1), getY(y1), getX(x2), getY(y2), cSolidLine);

                    // The same chord with the angle negated draws the mirror image on the other
                    // side of the wind line.
                    x1 = mult * value1 * Formulas.cos(0 - angle - 90 + step + rotationtw);
                    y1 = mult * value1 * Formulas.sin(0 - angle - 90 + step + rotationtw);
                    x2 = mult * value2 * Formulas.cos(0 - angle - 90 + rotationtw);
                    y2 = mult * value2 * Formulas.sin(0 - angle - 90 + rotationtw);

                    canvas.drawLine(getX(x1), getY(y1), getX(x2), getY(y2), cSolidLine);

                }


            }

        }

        /**
         * Places a dot on radius 146, just outside the 135 ring, at the bearing relative to
         * course, drawn as a 9-unit circle under an 8-unit fill, which leaves a one-unit border.
         */
        public void drawMark(Canvas canvas, int bearing, Paint cMarkBorder, Paint cMark) {
            int angle = bearing - course;
            // A single wrap into -180 to 180: bearing 10 with course 350 gives -340, which becomes
            // 20.
            if (angle < -180) angle += 360;
            else if (angle > 180) angle -= 360;

            // The same -90 offset as the rays, so a mark dead ahead sits at the top of the dial.
            float y = 146 * Formulas.sin(angle - 90), x = 146 * Formulas.cos(angle - 90);
            canvas.drawCircle(getX(x), getY(y), getS(9), cMarkBorder);
            canvas.drawCircle(getX(x), getY(y), getS(8), cMark);
        }

        /**
         * Same placement as drawMark with circles of 6 and 5 units.
         */
        public void drawMarkSmall(Canvas canvas, int bearing, Paint cMarkBorder, Paint cMark) {
            int angle = bearing - course;
            if (angle < -180) angle += 360;
            else if (angle > 180) angle -= 360;

            float y = 146 * Formulas.sin(angle - 90), x = 146 * Formulas.cos(angle - 90);
            canvas.drawCircle(getX(x), getY(y), getS(6), cMarkBorder);
            canvas.drawCircle(getX(x), getY(y), getS(5), cMark);
        }

        /**
         * Two horizontal segments from 15 to 105 units on each side of the centre, each end capped
         * by a 10-unit vertical tick.
         */
        public void drawStartLines(Canvas canvas) {
            canvas.drawLine(getX(-15), getY(0), getX(-105), getY(0), cSolidLine);
            canvas.drawLine(getX(-15), getY(-5), getX(-15), getY(5), cSolidLine);
            canvas.drawLine(getX(-105), getY(-5), getX(-105), getY(5), cSolidLine);

            canvas.drawLine(getX(15), getY(0), getX(105), getY(0), cSolidLine);
            canvas.drawLine(getX(15), getY(-5), getX(15), getY(5), cSolidLine);
            canvas.drawLine(getX(105), getY(-5), getX(105), getY(5), cSolidLine);
        }

        /**
         * Lays out text around the centre: the centre value 70 units up, left and right texts 30
         * units up aligned away from the middle, and total on both sides at centre height.
         */
        public void drawLines(Canvas canvas, String center, String left, String right, String total) {
            drawText(canvas,
                    center,
                    getX(0),
                    getY(-70),
                    cCenterTextValue);
            drawText(canvas,
                    left,
                    getX(-15),
                    getY(-30),
                    cRightTextTitle);
            drawText(canvas,
                    right,
                    getX(15),
                    getY(-30),
                    cLeftTextTitle);
            drawText(canvas,
                    total,
                    getX(-15),
                    getY(0),
                    cRightTextTitle);
            drawText(canvas,
                    total,
                    getX(15),
                    getY(0),
                    cLeftTextTitle);
        }


        /**
         * Treats y as the vertical centre of the text rather than its baseline; x is used as
         * given, so horizontal placement follows the paint's alignment.
         */
        public void drawText(Canvas canvas, String text, float x, float y, Paint paint) {

            // Center the text vertically on y
            Rect bounds = new Rect();
            // Only the first three characters are measured, so the height covers tall glyphs and
            // excludes the descender of g.
            paint.getTextBounds("0(Xg", 0, 3, bounds);

            // Moving the baseline down by half the measured height centres the glyphs on y; both
            // coordinates are truncated to whole pixels.
            canvas.drawText(text, (int) x, (int) ((bounds.bottom - bounds.top) / 2 + y), paint);

        }

        /**
         * Stores the size and derives boxHeight (a quarter of the height plus one) and
         * drawingScale from the aspect ratio.
         */
        public void setCanvasSize(int width, int height) {

            // Set canvas size
            canvasWidth = width;
            canvasHeight = height;

            // Height 640 gives 161, so four bands reach 644 and slightly overrun the bottom edge
            // rather than leave a gap.
            boxHeight = Math.round(canvasHeight / 4) + 1;

            // Determine drawing scale
            if (canvasWidth > canvasHeight) {

                // Wide landscape, above 1.4:1, scales by height over 320 (800x480 gives 1.5);
                // narrower landscape uses 340 (640x560 gives about 1.65); portrait and square use
                // width over 320.
                if (((float) canvasWidth / canvasHeight) > 1.4F) {
                    drawingScale = height / 320F;
                } else {
                    drawingScale = height / 340F;
                }

            } else {
                drawingScale = width / 320F;
            }

            // The centre anchors the bottom parameter text in drawCompass.
            canvasCenterX = width / 2;
            canvasCenterY = height / 2;

        }
    }
}
