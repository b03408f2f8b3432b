/*
 * Paints a time graph of one or two GraphData series, with a title and a signed degree reading, on
 * a SurfaceView through a background CanvasThread. The surface callbacks start the thread when the
 * surface is created, set surfaceChanged on resize so the next draw rebuilds size and paints, and
 * stop the thread and join it when the surface is destroyed. setResume schedules a Timer that
 * calls thread.update every 500 ms, and setPause cancels it. draw reads title, graph and extra on
 * every frame. In landscape the plot uses 55% of the width and the reading sits to its right; in
 * portrait both share the full width.
 */
package net.ralrevo.displaylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class ViewGraph extends SurfaceView implements SurfaceHolder.Callback {
    
    public String title = "";
    public String value = "";
    /**
     * Primary series, drawn with the thick stroke and scaled so that plus or minus scale spans the
     * plot width; when null, its grid, plot and text are all skipped.
     */
    public GraphData graph = null;
    /**
     * Secondary series, drawn with the thin stroke. With graph present it spreads a quarter as far
     * as the primary (scale*8 against scale*2); alone it spreads to a third of the plot width on
     * each side (scale*3).
     */
    public GraphData extra = null;
    
    /**
     * Shared with CanvasThread: the callbacks and the thread constructor set it, and draw clears
     * it after recomputing the canvas size and rebuilding the paints.
     */
    private boolean surfaceChanged = true;
    
    /**
     * No task is scheduled on this timer; setResume cancels it and builds a new one.
     */
    Timer updateTimer = new Timer();
    
    private CanvasThread thread;

    public ViewGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // register our interest in hearing about surface changes
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Built here but only started in surfaceCreated, once a surface exists to draw on.
        thread = new CanvasThread(holder);
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only flags the change; draw takes the real size from the canvas, so the width and height
        // given here are not used.
        surfaceChanged = true;
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        // A finished thread cannot be restarted, so create a new one
        if (thread.getState().compareTo(Thread.State.TERMINATED) == 0)
        {
            thread = new CanvasThread(holder);
        }
        thread.setRunning(true);
        // Must come after the TERMINATED check, because start on a thread that has already run
        // throws.
        thread.start();
        // Calls the same update as the timer task, so the first update does not wait for
        // setResume's timer.
        thread.update();
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stop the drawing thread and wait until it actually dies.
        boolean retry = true;
        thread.setRunning(false);
        while (retry) {
            try {
                // An InterruptedException is swallowed and the join retried, so this callback
                // returns only once the thread has ended.
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
         
    public void setPause()
    {
        updateTimer.cancel();
        updateTimer.purge();
        // Null marks the paused state, which setResume's null check accepts before it builds a
        // fresh Timer.
        updateTimer = null;
    }
    
    public void setResume()
    {
        if (updateTimer != null) updateTimer.cancel();
        updateTimer = new Timer();
        // Zero delay and a 500 ms fixed rate: the first update runs at once, then twice a second.
        updateTimer.scheduleAtFixedRate(new UpdateTimerTask(), 0, 500);
    }
    
    class UpdateTimerTask extends TimerTask {
        public void run() {
            // Runs on the Timer's own thread, not on the UI or drawing thread.
            thread.update();
        }
    }
    
    /////////////////////////////////////////
    // Drawing thread
    /////////////////////////////////////////
    
    class CanvasThread extends ViewThread {

        private Paint cLine;
        private Paint cGraph;
        private Paint cGraphLight;
        private Paint cButtonTextTitle;
        private Paint cButtonTextValue;
        
        public CanvasThread(SurfaceHolder surfaceHolder) {
            super(surfaceHolder);
            // Sets the outer flag, so a thread created anew in surfaceCreated rebuilds its size
            // and paints on its first draw.
            surfaceChanged = true;
        }
        
        /**
         * Every size goes through getS. draw calls this right after setCanvasSize whenever the
         * surface has changed, so the paints follow the current canvas.
         */
        public void setCanvasSkin() {
            
            cLine = new Paint();
            cLine.setAntiAlias(true);
            cLine.setColor(colorBlack);
            cLine.setStrokeWidth(getS(0.5f));
            
            cGraph = new Paint();
            cGraph.setAntiAlias(true);
            cGraph.setColor(colorBlack);
            cGraph.setStyle(Paint.Style.STROKE);
            cGraph.setStrokeJoin(Paint.Join.ROUND);
            cGraph.setStrokeWidth(getS(3.0f));
            
            cGraphLight = new Paint();
            cGraphLight.setAntiAlias(true);
            cGraphLight.setColor(colorBlack);
            cGraphLight.setStyle(Paint.Style.STROKE);
            cGraphLight.setStrokeJoin(Paint.Join.ROUND);
            cGraphLight.setStrokeWidth(getS(0.5f));
            
            cButtonTextTitle = new Paint();
            cButtonTextTitle.setAntiAlias(true);
            cButtonTextTitle.setColor(colorBlack);
            cButtonTextTitle.setTextSize(getS(16));
            cButtonTextTitle.setTextAlign(Paint.Align.CENTER);
            
            cButtonTextValue = new Paint();
            cButtonTextValue.setAntiAlias(true);
            cButtonTextValue.setColor(colorBlack);
            cButtonTextValue.setTextSize(getS(80));
            cButtonTextValue.setTextAlign(Paint.Align.CENTER);
        }
        
        @Override
        public void draw(Canvas canvas) {
            if (surfaceChanged) {
                // Size is read from the canvas here, on the drawing thread, rather than taken from
                // the surfaceChanged arguments.
                setCanvasSize(canvas.getWidth(), canvas.getHeight());
                setCanvasSkin();
                surfaceChanged = false;
            }
        	
            canvas.drawColor(colorWhite);
            
            if (canvasWidth > canvasHeight)
            {
                // Landscape 
                float gw = canvasWidth * 0.55f;
                // x of the plot's center line. For example, width 800 gives gw 440 and gm 220 +
                // getS(10), and the plot spans gm ± 220.
                float gm = gw/2 + getS(10);
                
                // DRAW DATA
                if (graph != null)
                {
                    // Vertical center line
                    canvas.drawLine(gm, 0, gm, canvasHeight, cLine);
                    
                    // Vertical sides lines
                    if (graph.scale > 0)
                    {
                        // Pixels per 30 value units. For example, with gw 440 and scale 90, sostep
                        // = 220*30/90 ≈ 73.3; scale/30 = 3, so the loop runs for so = 1 and 2 and
                        // draws pairs at gm ± 73.3 and gm ± 146.7.
                        float sostep = gw/2 * 30 / graph.scale;
                        for (int so = 1; so < (graph.scale / 30); so++) {
                            canvas.drawLine(gm-sostep * so, 0, gm-sostep * so, canvasHeight, cLine);
                            canvas.drawLine(gm+sostep * so, 0, gm+sostep * so, canvasHeight, cLine);
                        }
                    }
                    
                    // Horizontal lines every minute, or every 10 minutes for long graphs
                    float hseparation = graph.length * graph.step / 60f;
                    // More than ten one-minute bands switch to ten-minute bands. For example,
                    // length 120 and step 10 give 20, then 120*10/600 = 2, so a single line is
                    // drawn at half height.
                    if (hseparation > 10)
                        hseparation = graph.length * graph.step / 600f;
                    
                    for (int ho = 1; ho < hseparation; ho++) {
                        // Counted up from the bottom edge, where the oldest point sits (ho = 1 of
                        // 2 gives H/2).
                        int h = (int) (canvasHeight - (canvasHeight * ho / hseparation));
                        canvas.drawLine(0, h, canvasWidth, h, cLine);
                    }
                    
                    // Graph line
                    if (!graph.path.isEmpty()) {
                        // Copied so the transforms below leave graph.path untouched for the next
                        // frame.
                        Path p = new Path(graph.path);
                        Matrix m = new Matrix();
                        // Rotating by 90 degrees maps (x, y) to (-y, x): the sample index becomes
                        // vertical and the value horizontal with its sign flipped.
                        m.postRotate(90);
                        p.transform(m);
                        // Index 0..length maps to 0..-H, and value ±scale maps to ∓gw/2. For
                        // example, (length, scale) becomes (-scale, length) after rotating, then
                        // (-gw/2, -H).
                        m.setScale(gw / (graph.scale * 2), -((float) canvasHeight / graph.length), 0, 0);
                        p.transform(m);
                        // Moves index 0 to the bottom edge and index length to the top; a positive
                        // value lands left of gm, since (-gw/2, -H) becomes (gm - gw/2, 0).
                        m.setTranslate(gm, canvasHeight);
                        p.transform(m);
                        canvas.drawPath(p, cGraph);
                    }
                }
                
                if (extra != null)
                {
                    // Without a primary series the thick center line and extra's own time grid
                    // stand in; no 30-unit side lines are drawn.
                    if (graph == null)
                    {
                        // Vertical center line
                        canvas.drawLine(gm, 0, gm, canvasHeight, cGraph);
                        
                        // Horizontal lines every minute, or every 10 minutes for long graphs
                        float hseparation = extra.length * extra.step / 60f;
                        if (hseparation > 10)
                            hseparation = extra.length * extra.step / 600f;
                        
                        for (int ho = 1; ho < hseparation; ho++) {
                            int h = (int) (canvasHeight - (canvasHeight * ho / hseparation));
                            canvas.drawLine(0, h, canvasWidth, h, cLine);
                        }
                    }
                    
                    // Graph line
                    if (!extra.path.isEmpty()) {
                        Path p = new Path(extra.path);
                        Matrix m = new Matrix();
                        m.postRotate(90);
                        p.transform(m);
                        if (graph != null)
                            m.setScale(gw / (extra.scale * 8), -((float) canvasHeight / extra.length), 0, 0);
                        else
                            m.setScale(gw / (extra.scale * 3), -((float) canvasHeight / extra.length), 0, 0);
                        p.transform(m);
                        m.setTranslate(gm, canvasHeight);
                        p.transform(m);
                        canvas.drawPath(p, cGraphLight);
                    }
                }
                
                // DRAW TEXT
                if (graph != null)
                {
                    // Rounded, then prefixed with "+" only when positive: 3 gives "+3°", -2 gives
                    // "-2°" and 0 gives "0°". This local value shadows the public field.
                    int value = Math.round(Formulas.getShift(graph.base, graph.last));
                    String valueText = value + "°";
                    if (value > 0)
                        valueText = "+" + valueText;
                    
                    drawText(canvas, title, canvasWidth/2, canvasHeight - getS(16), cButtonTextTitle);
                    // x = canvasWidth - gm mirrors the plot center from the right edge, so the
                    // reading sits to the right of the plot.
                    drawText(canvas, valueText, canvasWidth - gm, canvasHeight/2 - getS(16), cButtonTextValue);
                }
            }
            else
            {
                // Portrait 
                
                // DRAW DATA Graph
                if (graph != null)
                {
                    // Vertical center line
                    canvas.drawLine(canvasWidth/2f, 0, canvasWidth/2f, canvasHeight, cLine);
                    
                    // Vertical sides lines
                    if (graph.scale > 0)
                    {
                        // The same 30-unit spacing as in landscape, but over half of the full
                        // width around canvasWidth/2.
                        float sostep = canvasWidth/2f * 30 / graph.scale;
                        for (int so = 1; so < (graph.scale / 30); so++) {
                            canvas.drawLine(canvasWidth/2f-sostep * so, 0, canvasWidth/2f-sostep * so, canvasHeight, cLine);
                            canvas.drawLine(canvasWidth/2f+sostep * so, 0, canvasWidth/2f+sostep * so, canvasHeight, cLine);
                        }
                    }
                    
                    // Horizontal lines every minute, or every 10 minutes for long graphs
                    float hseparation = graph.length * graph.step / 60f;
                    if (hseparation > 10)
                        hseparation = graph.length * graph.step / 600f;
                    
                    for (int ho = 1; ho < hseparation; ho++) {
                        int h = (int) (canvasHeight - (canvasHeight * ho / hseparation));
                        canvas.drawLine(0, h, canvasWidth, h, cLine);
                    }
                    
                    // Graph line
                    if (!graph.path.isEmpty()) {
                        Path p = new Path(graph.path);
                        Matrix m = new Matrix();
                        m.postRotate(90);
                        p.transform(m);
                        // Here ±scale maps to ±canvasWidth/2, so the primary series reaches both
                        // side edges.
                        m.setScale(canvasWidth / (graph.scale * 2), -((float) canvasHeight / graph.length), 0, 0);
                        p.transform(m);
                        m.setTranslate(canvasWidth/2f, canvasHeight);
                        p.transform(m);
                        canvas.drawPath(p, cGraph);
                    }
                }
                
                if (extra != null)
                {
                    if (graph == null)
                    {
                        // Vertical center line
                        canvas.drawLine(canvasWidth/2f, 0, canvasWidth/2f, canvasHeight, cGraph);
                        
                        // Horizontal lines every minute, or every 10 minutes for long graphs
                        float hseparation = extra.length * extra.step / 60f;
                        if (hseparation > 10)
                            hseparation = extra.length * extra.step / 600f;
                        
                        for (int ho = 1; ho < hseparation; ho++) {
                            int h = (int) (canvasHeight - (canvasHeight * ho / hseparation));
                            canvas.drawLine(0, h, canvasWidth, h, cLine);
                        }
                    }
                    
                    // Graph line
                    if (!extra.path.isEmpty()) {
                        Path p = new Path(extra.path);
                        Matrix m = new Matrix();
                        m.postRotate(90);
                        p.transform(m);
                        if (graph != null)
                            m.setScale(canvasWidth / (extra.scale * 8), -((float) canvasHeight / extra.length), 0, 0);
                        else
                            m.setScale(canvasWidth / (extra.scale * 3), -((float) canvasHeight / extra.length), 0, 0);
                        p.transform(m);
                        m.setTranslate(canvasWidth/2f, canvasHeight);
                        p.transform(m);
                        canvas.drawPath(p, cGraphLight);
                    }
                }
                
                // DRAW TEXT
                if (graph != null)
                {
                    int value = Math.round(Formulas.getShift(graph.base, graph.last));
                    String valueText = value + "°";
                    if (value > 0)
                        valueText = "+" + valueText;
                    
                    drawText(canvas, title, canvasWidth/2, canvasHeight - getS(16), cButtonTextTitle);        
                    drawText(canvas, valueText, canvasWidth/2, canvasHeight/2 - getS(16), cButtonTextValue);    
                }
            }
        } 
    
        /**
         * The offset comes from the first three characters of a fixed sample, not from text, so
         * every string drawn with the same paint gets the same baseline; half the sample's height
         * is added to y_center to centre it vertically.
         */
        public void drawText(Canvas canvas, String text, float x_center, float y_center, Paint paint) {
            Rect textbounds = new Rect();
            paint.getTextBounds("0(Xg", 0, 3, textbounds);
            canvas.drawText(text, (int)x_center, (int)(y_center+((textbounds.bottom-textbounds.top)/2)), paint);
        }
        
        private void setCanvasSize(int width, int height) {
            canvasWidth = width;
            canvasHeight = height;
            
            // Landscape scales against a 340-unit reference width and portrait against 240; for
            // example, a landscape width of 680 gives a drawingScale of 2.0.
            if (canvasWidth > canvasHeight)
                drawingScale = width/340f;
            else 
                drawingScale = width/240f;
        }
    } // End of CanvasThread class
}
