/*
 * Shows two Parameter readings stacked in two equal-height boxes, each with optional history
 * curves, tick marks and text sized to fit. The surface callbacks start and stop a CanvasThread,
 * which paints one frame per update() call. A Timer set up by setResume calls update immediately
 * and then every 500 ms, and setPause cancels it. The surfaceChanged flag is shared by the view
 * and the thread: when it is set, the next draw reads the canvas size, recomputes drawingScale and
 * rebuilds every paint before painting.
 */
package net.ralrevo.displaylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class ViewTwoParameters extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * parameter1 fills the top box and parameter2 the bottom one; draw reads their fields again on
	 * every frame.
	 */
	public Parameter parameter1 = new Parameter();
	public Parameter parameter2 = new Parameter();

	/**
	 * When true, each box shows the title, units and number; when false, it shows only the title
	 * and value.
	 */
	public boolean bignumbers = false;
	
	/**
	 * Set by the surface callbacks and the thread constructor, and cleared by draw once it has
	 * resized and rebuilt the paints.
	 */
	private boolean surfaceChanged = true;
    
    /**
     * setPause sets this to null and setResume replaces it, because a cancelled Timer cannot
     * schedule new tasks.
     */
    Timer updateTimer = new Timer();

	private CanvasThread thread;
	
    public ViewTwoParameters(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        
        thread = new CanvasThread(holder);	    
        
    }
        
    //required to handle surface changes
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	//we might need to create a new canvas at this point, when the canvases change...
		surfaceChanged = true;
    }
    
    //required to handle the creation of the surface
    public void surfaceCreated(SurfaceHolder holder) {

    	if (thread.getState().compareTo(Thread.State.TERMINATED)==0) {
    		//the thread cannot be restarted, once terminated. Create a new one
    		thread = new CanvasThread(holder);
    	}
    	//start up the animation thread
    	thread.setRunning(true);	    	
    	// run loops on update until one frame is posted, so this thread exits after its first
    	// successful draw; later frames come from the timer and forceUpdate.
    	thread.start();
    	// This update runs on the calling UI thread, so the first frame may come from either
    	// thread.
    	thread.update(); //draw the first frame
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
	    boolean retry = true;
	    // Clearing the run flag makes update return without drawing and recycles the background
	    // bitmap; join then waits for the loop in run to finish.
	    thread.setRunning(false);
	    // join is retried after an interrupt so the method never returns while the thread may
	    // still be drawing.
	    while (retry) {
	        try {
	            thread.join();
	            retry = false;
	        } catch (InterruptedException e) {
	            //try again
	        }
	    }
    }
    
	public void setPause() {
		updateTimer.cancel();
		updateTimer.purge();
		updateTimer = null;
	}

	/**
	 * Draws one frame at once, then swaps in a fresh timer that fires immediately and every 500 ms
	 * after that.
	 */
	public void setResume() {
		forceUpdate();
		if (updateTimer != null) updateTimer.cancel();
		updateTimer = new Timer();
		updateTimer.scheduleAtFixedRate(new UpdateTimerTask(), 0, 500);
	}
	
	/**
	 * Draws on the caller's thread; nothing is drawn unless the run flag is set and the surface is
	 * valid.
	 */
	public void forceUpdate() {
		thread.update();
	}
    
    /**
     * Runs on the Timer's own thread, so its updates can overlap with forceUpdate calls made from
     * other threads.
     */
    class UpdateTimerTask extends TimerTask {
        public void run() {
        	thread.update();
        	
        }
    }
	
    class CanvasThread extends ViewThread {
		
		private Paint cLine;
		private Paint cBorder;
		private Paint cGraph;
		private Paint cGraphLight;
		private Paint cTitle;
		private Paint cValue1;
		private Paint cValue2;
		private Paint cUnits;
    	
        /**
         * The paints stay null until the first draw sees this flag and calls setCanvasSkin.
         */
        public CanvasThread(SurfaceHolder surfaceHolder) {
        	super(surfaceHolder);
	    	surfaceChanged = true;
        }
	    
	    /**
	     * Every size goes through getS, so the paints must be rebuilt whenever drawingScale
	     * changes. cValue1 and cValue2 are separate paints because drawTextFullSize changes the
	     * text size of the paint it is given.
	     */
	    public void setCanvasSkin() {
	    	// Paint for grid lines
			cLine = new Paint();
			cLine.setAntiAlias(true);
			cLine.setColor(colorBlack);
			cLine.setStrokeWidth(getS(0.5f));
			
	    	// Paint for Border
			cBorder = new Paint();
			cBorder.setAntiAlias(true);
			cBorder.setColor(colorBlack);
			cBorder.setStrokeWidth(getS(1));

	    	// Paint for Graph
			cGraph = new Paint();
			cGraph.setAntiAlias(true);
			cGraph.setColor(colorBlack);
			cGraph.setStyle(Paint.Style.STROKE);
			cGraph.setStrokeJoin(Paint.Join.ROUND);
			cGraph.setStrokeWidth(getS(2));
			
	    	// Paint for Graph second line
			cGraphLight = new Paint();
			cGraphLight.setAntiAlias(true);
			cGraphLight.setColor(colorBlack);
			cGraphLight.setStyle(Paint.Style.STROKE);
			cGraphLight.setStrokeJoin(Paint.Join.ROUND);
			cGraphLight.setStrokeWidth(getS(0.5f));
			
	    	// Paint for Title
			cTitle = new Paint();
			cTitle.setAntiAlias(true);
			cTitle.setColor(colorBlack);
			cTitle.setTextSize(getS(14));
			cTitle.setTextAlign(Paint.Align.LEFT);
			
	    	// Paint for Value
			cValue1 = new Paint();
			cValue1.setAntiAlias(true);
			cValue1.setColor(colorBlack);
			cValue1.setTextSize(getS(48));
			cValue1.setTextAlign(Paint.Align.CENTER);
			
	    	// Paint for Value
			cValue2 = new Paint();
			cValue2.setAntiAlias(true);
			cValue2.setColor(colorBlack);
			cValue2.setTextSize(getS(48));
			cValue2.setTextAlign(Paint.Align.CENTER);
			
	    	// Paint for Units
			cUnits = new Paint();
			cUnits.setAntiAlias(true);
			cUnits.setColor(colorBlack);
			cUnits.setTextSize(getS(14));
			cUnits.setTextAlign(Paint.Align.RIGHT);
	    }
        
        public void draw(Canvas canvas) {
		    if (surfaceChanged) {
		    	// Sizing must come first because setCanvasSkin uses the drawingScale that it sets.
		    	setCanvasSize(canvas.getWidth(), canvas.getHeight());		    	
		    	setCanvasSkin();
		    	surfaceChanged=false;
		    }
		    
			canvas.drawColor(colorWhite);

			// canvasHeight/2 is integer division, so the round has no effect; a canvas 480 pixels
			// high gives boxes 241 high.
			float boxheight = Math.round(canvasHeight/2)+1;
			
			drawBox(canvas,0,boxheight*0,canvasWidth,boxheight,parameter1,cValue1);
			drawBox(canvas,0,boxheight*1,canvasWidth,boxheight,parameter2,cValue2);
			canvas.drawLine(0, boxheight, canvasWidth, boxheight, cBorder);
			
		}
        
        private void drawBox(Canvas canvas, float x, float y, float width, float height, Parameter parameter, Paint valueFormat) {
			if (parameter.graph != null) {
			    //draw the history graph
		    	if (!(parameter.graph.path.isEmpty())) {
		    		// Works on a copy so the transforms below leave the graph's stored path
		    		// unchanged.
		    		Path path = new Path(parameter.graph.path);
		    		Matrix matrix = new Matrix();
		    		// Stretches graph.length samples across the width and maps values from -scale
		    		// to +scale onto the box height; for example, length 100 in a box 480 wide
		    		// gives 4.8 pixels per sample.
		    		matrix.setScale(
		    			width / parameter.graph.length,
		    			height / (2 * parameter.graph.scale),
		    			0,
		    			0
		    		);
		    		path.transform(matrix);
		    		matrix.setTranslate(
		    			x,
 		    			height/2 + y //center vertically
		    		);
		    		path.transform(matrix);
				    canvas.drawPath(path, cGraph);

		    	}
		    	
		    	
		    	// The tick count is length*step/60, or length*step/600 when the first result is
		    	// over 10; length 120 with step 10 gives 20, then 2, so one tick is drawn.
		    	float desiredGrids = (float)parameter.graph.length*parameter.graph.step/60; 
		    	if (desiredGrids > 10) desiredGrids = (float)parameter.graph.length*parameter.graph.step/600; 
		    	
		    	for (int j=1; j < desiredGrids; j++) {
		    		// Ticks are spaced evenly leftward from the right edge, and each one is
		    		// getS(10) tall at the foot of the box.
		    		int horizontal_position = (int)(width-j*width/desiredGrids); 
		    		canvas.drawLine(x+horizontal_position, y+height-getS(10), x+horizontal_position, y+height, cLine);
		    	}
		    	
			} 

			if (parameter.extra != null) {
			    //draw the history graph
		    	if (!(parameter.extra.path.isEmpty())) {
		    		if (parameter.graph != null) {
		    			//double graph
			    		Path path = new Path(parameter.extra.path);
			    		Matrix matrix = new Matrix();
			    		// Next to a main graph, the extra curve spans a quarter of the height
			    		// (±scale maps to ±height/8).
			    		matrix.setScale(
			    			width / parameter.extra.length,
			    			height / (8 * parameter.extra.scale),
			    			0,
			    			0
			    		);
			    		path.transform(matrix);
			    		matrix.setTranslate(
			    			x,
			    			height/2 + y //center vertically
			    		);
			    		path.transform(matrix);
					    canvas.drawPath(path, cGraphLight);
		    		} else {
		    			//single graph
			    		Path path = new Path(parameter.extra.path);
			    		Matrix matrix = new Matrix();
			    		// On its own, the extra curve spans two thirds of the height (±scale maps
			    		// to ±height/3).
			    		matrix.setScale(
			    			width / parameter.extra.length,
			    			height / (3 * parameter.extra.scale),
			    			0,
			    			0
			    		);
			    		path.transform(matrix);
			    		matrix.setTranslate(
			    			x,
			    			height/2 + y //center vertically
			    		);
			    		path.transform(matrix);
					    canvas.drawPath(path, cGraphLight);
		    		}
			    	
		    	}	    	
		    	
		    	// Ticks for the extra curve are drawn only when there is no main graph, so each
		    	// box gets a single set.
		    	if (parameter.graph == null) {
					float desiredGrids = (float)parameter.extra.length*parameter.extra.step/60; 
					if (desiredGrids > 10) desiredGrids = (float)parameter.extra.length*parameter.extra.step/600; 
					
					for (int j=1; j < desiredGrids; j++) {
						int horizontal_position = (int)(width-j*width/desiredGrids); 
						canvas.drawLine(x+horizontal_position, y+height-getS(10), x+horizontal_position, y+height, cGraph);
					}
				}
			} 

			    if (bignumbers) {
			    	//draw the title
		    		drawText(canvas, parameter.title, x+getS(5), y+getS(10), cTitle);
			   	
			    	//draw the units
			    	drawText(canvas, parameter.units, x+width-getS(5), y+getS(10), cUnits);
			    	
			    	//draw the number
			    	drawTextFullSize(canvas, parameter.number, x, y, width, height, getS(10), getS(10), valueFormat);
			    	
			    } else {			    	
			    	//draw the title
		    		drawText(canvas, parameter.title, x+getS(5), y+getS(7), cTitle);
			   	
			    	//draw the number / value
			    	drawTextFullSize(canvas, parameter.value, x, y, width, height, getS(10), getS(10), valueFormat);
			    }
	    }
	    	    
	    public void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
	    	Rect textbounds = new Rect();
	    	// The height is measured from a fixed sample string, not from text, so every label
	    	// sits on the same baseline, half that height below y.
	    	paint.getTextBounds("0(Xg", 0, 3, textbounds);
	    	int center_position = (int)(y+(textbounds.bottom-textbounds.top)/2);
	    	canvas.drawText(text, (int)x, center_position, paint);
	    }
	    
	    public void drawTextFullSize(Canvas canvas, String text, float x, float y, float width, float height, float marginX, float marginY, Paint paint) {
	    	Rect textbounds = new Rect();
	    	// Digits 1 to 9 are measured as 0, so the chosen size follows the string's shape
	    	// rather than its digits and stays steady as values change.
	    	String measure_text = text.replaceAll("[1-9]", "0");
	    	paint.getTextBounds(measure_text, 0, measure_text.length(), textbounds);
	    	float maxTextWidth = width - 2*marginX;
	    	// marginY is subtracted once and marginX twice from the height.
	    	float maxTextHeight = height - marginY - 2*marginX;
	    	float textWidth = paint.measureText(measure_text);
	    	float textHeight = (textbounds.bottom-textbounds.top);
	    	
	    	//Increase text size until a certain size is reached or longer text no longer fits
	    	float textsize = paint.getTextSize();
	    	//round to nearest 10 for the canvas
	    	textsize = Math.round(textsize/10)*10;
	    		    	
	    	// The size starts from the paint's current size rounded to a multiple of 10. It grows
	    	// by 10 while the text fits and stays under 550, then shrinks by 10 while the text
	    	// overflows and stays above 100. The result stays in the paint, so the next frame
	    	// starts from it.
	    	while (textWidth < maxTextWidth && textHeight < maxTextHeight && textsize < 550) {
	    		textsize+=10;
	    		paint.setTextSize(textsize);
		    	paint.getTextBounds(measure_text, 0, measure_text.length(), textbounds);
		    	textWidth = paint.measureText(measure_text);
		    	textHeight = (textbounds.bottom-textbounds.top);
	    	}
	    	
	    	//Decrease text size until a text is small enough
	    	while ((textWidth > maxTextWidth || textHeight > maxTextHeight) && textsize > 100) {
	    		textsize-=10;
	    		paint.setTextSize(textsize);
		    	paint.getTextBounds(measure_text, 0, measure_text.length(), textbounds);
		    	textWidth = paint.measureText(measure_text);
		    	textHeight = (textbounds.bottom-textbounds.top);
	    	}
	    	
	    	//draw full size text
   		    Log.d("textbounds",text+"="+paint.getTextSize());
	    	float horizontal_position = x+(width/2);
	    	// The baseline sits half the text height below the middle of the area beneath the top
	    	// margin, and the centred paint alignment centres the text on x+width/2.
	    	float vertical_position = y+marginY+((height-marginY)/2)+(textHeight/2);
	    	canvas.drawText(text, horizontal_position, vertical_position, paint);
	    	
	    }	    
	    
		private void setCanvasSize(int argWidth, int argHeight) {
	        canvasWidth = argWidth;
	        canvasHeight = argHeight;

		    // Scales against a reference width of 480 in landscape and 240 in portrait; for
		    // example, a landscape canvas 720 wide gives drawingScale 1.5.
		    if (canvasWidth > canvasHeight) {
		    	//l-to-r orientation:
		        drawingScale = argWidth/480f;
		    } else {
		    	//u-to-d orientation:
		        drawingScale = argWidth/240f;
		    }
		}
		
    }
    
}
