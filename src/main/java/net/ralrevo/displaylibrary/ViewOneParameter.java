/*
 * Shows one Parameter on a SurfaceView through a background CanvasThread: a title, a large value
 * sized to fill the view, and behind it the parameter's graph and extra series drawn left to
 * right. The surface callbacks start the thread, set surfaceChanged on resize, and join the thread
 * when the surface is destroyed. setResume forces one update, then schedules a Timer that calls
 * update every 500 ms; setPause cancels it. draw reads parameter and bignumbers on every frame.
 * bignumbers chooses between parameter.value alone and parameter.number with parameter.units in
 * the top right.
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

public class ViewOneParameter extends SurfaceView implements SurfaceHolder.Callback {
    
    /**
     * Starts as an empty Parameter; draw reads its title, value, number, units, graph and extra
     * every frame without a null check on parameter itself.
     */
    public Parameter parameter = new Parameter();
    public boolean bignumbers = false;
    
    /**
     * Shared with CanvasThread: the callbacks and the thread constructor set it, and draw clears
     * it after resizing and rebuilding the paints.
     */
    private boolean surfaceChanged = true;
    
    Timer updateTimer = new Timer();
    
    private CanvasThread thread;

    public ViewOneParameter(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // register our interest in hearing about surface changes
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        thread = new CanvasThread(holder);
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceChanged = true;
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        // A finished thread cannot be restarted, so create a new one
        if (thread.getState().compareTo(Thread.State.TERMINATED) == 0)
        {
            // A thread that has run to completion cannot be started again, hence the new instance.
            thread = new CanvasThread(holder);
        }
        thread.setRunning(true);
        thread.start();
        thread.update();
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stop the drawing thread and wait until it actually dies.
        boolean retry = true;
        thread.setRunning(false);
        while (retry) {
            try {
                // An interrupted join is retried until it succeeds, so the surface is released
                // only after the thread stops.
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
        updateTimer = null;
    }
    
    public void setResume()
    {
        // Updates once at once; the new Timer also fires with zero delay and then every 500 ms.
        forceUpdate();
        if (updateTimer != null) updateTimer.cancel();
        updateTimer = new Timer();
        updateTimer.scheduleAtFixedRate(new UpdateTimerTask(), 0, 500);
    }
    
    public void forceUpdate()
    {
        thread.update();
    }
    
    class UpdateTimerTask extends TimerTask {
        public void run() {
            thread.update();
        }
    }
    
    /////////////////////////////////////////
    // Drawing thread
    /////////////////////////////////////////
    
    class CanvasThread extends ViewThread {

        private Paint cLine;
        private Paint cBorder;
        private Paint cGraph;
        private Paint cGraphLight;
        private Paint cButtonTextTitle;
        private Paint cButtonTextUnits;
        private Paint cButtonTextValue;

        public CanvasThread(SurfaceHolder surfaceHolder) {
            super(surfaceHolder);
            surfaceChanged = true;
        }
        
        /**
         * cButtonTextValue starts at getS(48), but drawTextFullSize changes its text size. The
         * next frame's search therefore starts from the size found last time until the surface
         * changes and this runs again.
         */
        public void setCanvasSkin() {

            cLine = new Paint();
            cLine.setAntiAlias(true);
            cLine.setColor(colorBlack);
            cLine.setStrokeWidth(getS(0.5f));

            cBorder = new Paint();
            cBorder.setAntiAlias(true);
            cBorder.setColor(colorBlack);
            cBorder.setStrokeWidth(getS(1));

            cGraph = new Paint();
            cGraph.setAntiAlias(true);
            cGraph.setColor(colorBlack);
            cGraph.setStyle(Paint.Style.STROKE);
            cGraph.setStrokeJoin(Paint.Join.ROUND);
            cGraph.setStrokeWidth(getS(2.0f));

            cGraphLight = new Paint();
            cGraphLight.setAntiAlias(true);
            cGraphLight.setColor(colorBlack);
            cGraphLight.setStyle(Paint.Style.STROKE);
            cGraphLight.setStrokeJoin(Paint.Join.ROUND);
            cGraphLight.setStrokeWidth(getS(1));

            cButtonTextTitle = new Paint();
            cButtonTextTitle.setAntiAlias(true);
            cButtonTextTitle.setColor(colorBlack);
            cButtonTextTitle.setTextSize(getS(16));
            cButtonTextTitle.setTextAlign(Paint.Align.LEFT);

            cButtonTextUnits = new Paint();
            cButtonTextUnits.setAntiAlias(true);
            cButtonTextUnits.setColor(colorBlack);
            cButtonTextUnits.setTextSize(getS(16));
            cButtonTextUnits.setTextAlign(Paint.Align.RIGHT);

            cButtonTextValue = new Paint();
            cButtonTextValue.setAntiAlias(true);
            cButtonTextValue.setColor(colorBlack);
            cButtonTextValue.setTextSize(getS(48));
            cButtonTextValue.setTextAlign(Paint.Align.CENTER);


        }
        
        @Override
        public void draw(Canvas canvas) {
            if (surfaceChanged) {
                setCanvasSize(canvas.getWidth(), canvas.getHeight());
                setCanvasSkin();
                surfaceChanged = false;
            }
            canvas.drawColor(colorWhite);

            // DRAW  PARAMETER GRAPH
            if (parameter.graph != null)
            {
                // Graph line
                if (!parameter.graph.path.isEmpty()) {
                    Path p = new Path(parameter.graph.path);
                    Matrix m = new Matrix();
                    // x: index 0..length spans the full width. y: ±scale maps to ±H/2. With the
                    // translation below, (length, scale) ends at (W, H), so positive values plot
                    // below the middle.
                    m.setScale((float) canvasWidth / parameter.graph.length,
                              canvasHeight / (parameter.graph.scale * 2), 0, 0);
                    p.transform(m);
                    m.setTranslate(0, canvasHeight/2f);
                    p.transform(m);
                    canvas.drawPath(p, cGraph);
                }

                // Horizontal Axis
                float hseparation = parameter.graph.length * parameter.graph.step / 60f;
                if (hseparation > 10)
                    hseparation = parameter.graph.length * parameter.graph.step / 600f;

                for (int ho = 1; ho < hseparation; ho++) {
                    // Ticks are getS(10) tall at the bottom edge and counted from the right. For
                    // example, width 300 and hseparation 3 give ticks at x = 200 and x = 100.
                    int x = (int) (canvasWidth - (canvasWidth * ho / hseparation));
                    canvas.drawLine(x, canvasHeight - getS(10), x, canvasHeight, cLine);
                }
            }

            // DRAW  EXTRA GRAPH
            if (parameter.extra != null)
            {
                // Graph extra line
                if (!parameter.extra.path.isEmpty()) {

                    // The extra series spreads ±H/8 when it shares the view with graph, or ±H/3
                    // alone.
                    if (parameter.graph != null) {
                        Path p = new Path(parameter.extra.path);
                        Matrix m = new Matrix();
                        m.setScale((float) canvasWidth / parameter.extra.length,
                                  canvasHeight / (parameter.extra.scale * 8), 0, 0);
                        p.transform(m);
                        m.setTranslate(0, canvasHeight/2f);
                        p.transform(m);
                        canvas.drawPath(p, cGraphLight);
                    }
                    else {
                        Path p = new Path(parameter.extra.path);
                        Matrix m = new Matrix();
                        m.setScale((float) canvasWidth / parameter.extra.length,
                        	  canvasHeight / (parameter.extra.scale * 3), 0, 0);
                        p.transform(m);
                        m.setTranslate(0, canvasHeight/2f);
                        p.transform(m);
                        canvas.drawPath(p, cGraphLight);
                    }
                }

                // Horizontal Axis
                if (parameter.graph == null)
                {
                    float hseparation = parameter.extra.length * parameter.extra.step / 60f;
                    if (hseparation > 10)
                        hseparation = parameter.extra.length * parameter.extra.step / 600f;

                    for (int ho = 1; ho < hseparation; ho++) {
                        int x = (int) (canvasWidth - (canvasWidth * ho / hseparation));
                        canvas.drawLine(x, canvasHeight - getS(10), x, canvasHeight, cGraph);
                    }
                }
            }

            // DRAW PARAMETER TEXT
            drawText(canvas, parameter.title, getS(5), getS(12), cButtonTextTitle);

            if (bignumbers)
            {
                drawText(canvas, parameter.units, canvasWidth-getS(5), getS(12), cButtonTextUnits);
                // The value box is the whole canvas, with a getS(5) margin and getS(20) kept clear
                // at the top for the title line.
                drawTextFullSize(canvas, parameter.number, 0, 0, canvasWidth, canvasHeight, getS(5), getS(20), cButtonTextValue);
            }
            else
            {
                drawTextFullSize(canvas, parameter.value, 0, 0, canvasWidth, canvasHeight, getS(5), getS(20), cButtonTextValue);
            }
        }

        public void drawText(Canvas canvas, String text, float x_alignment, float y_center, Paint paint) {
            Rect textbounds = new Rect();
            paint.getTextBounds("0(Xg", 0, 3, textbounds);
            canvas.drawText(text, (int)x_alignment, (int)(y_center+((textbounds.bottom-textbounds.top)/2)), paint);
        }

        public void drawTextFullSize(Canvas canvas, String text, float x, float y, float width, float height, 
                                     float margin, float top, Paint paint) {
            Rect textbounds = new Rect();
            // Digits 1 to 9 become 0, so the chosen size depends only on the string's shape:
            // "12.5" and "98.7" both measure as "00.0".
            String measure_text = text.replaceAll("[1-9]", "0");
            paint.getTextBounds(measure_text, 0, measure_text.length(), textbounds);
            // Room left after margins on both sides, plus the top reserve and two margins
            // vertically.
            float maxWidth = width - 2*margin;
            float maxHeight = height - top - 2*margin;
            float textWidth = paint.measureText(measure_text);
            float textHeight = textbounds.bottom - textbounds.top;
            
            // Round the text size to a multiple of 10
            float size = Math.round(paint.getTextSize()/10)*10;
            // Grows until the text first stops fitting or the size reaches 550. For example,
            // starting at 50, if 130 overflows the width, the loop stops at 130.
            while ( textWidth < maxWidth && textHeight < maxHeight && size < 550)
            {
                size += 10;
                paint.setTextSize(size);
                paint.getTextBounds(measure_text, 0, measure_text.length(), textbounds);
                textWidth = paint.measureText(measure_text);
                textHeight = textbounds.bottom - textbounds.top;
            }
            // Backs off until it fits again (130 becomes 120), but never below 100. A start size
            // of 100 or less that does not fit is left as it is.
            while ( (textWidth > maxWidth || textHeight > maxHeight) && size > 100)
            {
                size -= 10;
                paint.setTextSize(size);
                paint.getTextBounds(measure_text, 0, measure_text.length(), textbounds);
                textWidth = paint.measureText(measure_text);
                textHeight = textbounds.bottom - textbounds.top;
            }
            
            // Paint is centre aligned, so x is the box centre. The baseline sits half the measured
            // height below the middle of the area under top.
            canvas.drawText(text, width/2+x, y+top+((height-top)/2)+textHeight/2, paint);
        }
        
        private void setCanvasSize(int width, int height) {
            canvasWidth = width;
            canvasHeight = height;
            // Unlike the height-dependent choice elsewhere, drawingScale here always uses a
            // 240-unit reference width; for example, width 480 gives 2.0.
            drawingScale = width/240f;
        }
        
    }
}
