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

/**
 * Shows four Parameters, two by two when the canvas is wider than tall, otherwise as four stacked
 * rows. Drawing runs on CanvasThread, and each refresh goes through the thread's update().
 */
public class ViewFourParameters extends SurfaceView implements SurfaceHolder.Callback {

	public Parameter	parameter1 	= new Parameter();
	public Parameter	parameter2	= new Parameter();
	public Parameter	parameter3	= new Parameter();
	public Parameter	parameter4	= new Parameter();
	public boolean bignumbers 		= false;
	
	private CanvasThread thread;
	/**
	 * Set by the surface callback and read by the drawing thread, so the next frame recomputes the
	 * size and rebuilds the paints.
	 */
	private boolean surfaceChanged = true;
    
    // Timer for updating values
	Timer updateTimer = new Timer();
    
	// --------------------------------------------------
	// ViewFourParameters
	//
	// Class constructor
	// --------------------------------------------------
		
	public ViewFourParameters(Context con, AttributeSet attrs) {
		super(con, attrs);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		thread = new CanvasThread(holder);
}

	// --------------------------------------------------
	// surfaceChanged
	//
	// [in] width
	// [in] height
	// --------------------------------------------------
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceChanged = true;
	}
	
	// --------------------------------------------------
	// surfaceCreated
	//
	// [in] holder
	// --------------------------------------------------
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// if the thread has already run and to set the thread to TERMINATED state create a new thread
		if (thread.getState().compareTo(Thread.State.TERMINATED) == 0)
			thread =  new CanvasThread(holder);
		// A Thread can be started only once, so a surface that is recreated needs the fresh thread
		// made above.
		thread.setRunning(true);
		thread.start();
		thread.update();
	}

	// --------------------------------------------------
	//surfaceDestroyed
	//
	// Called when surface is destroyed
	//
	// [in] holder
	// --------------------------------------------------
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// shut down the background thread
		thread.setRunning(false);
		// Keeps joining through interrupts so that no frame is drawn after the surface is gone.
		while (retry) {
			try {
				thread.join();
				retry = false;
			}
		catch (InterruptedException e) {
			// try again
			}
		}
	}
	
	// --------------------------------------------------
	//setPause
	//
	// Pause view
	// --------------------------------------------------
	
	public void setPause()
	{
		updateTimer.cancel();
		updateTimer.purge();
		// A cancelled Timer cannot schedule again, so setResume builds a new one. setPause must
		// not run twice without a setResume between, or the null timer is dereferenced.
		updateTimer = null;
	}
	
	// --------------------------------------------------
	//setResume
	//
	// Resume view
	// --------------------------------------------------
	
	public void setResume()
	{
		forceUpdate();
		if (updateTimer != null) updateTimer.cancel();
		updateTimer = new Timer();
		// No initial delay, then a refresh every 500 ms.
		updateTimer.scheduleAtFixedRate(new UpdateTimerTask(), 0, 500);
	}
	
	// --------------------------------------------------
	//forceUpdate
	//
	// force update of view
	// --------------------------------------------------
	
	public void forceUpdate()
	{
		thread.update();
	}
	
	// --------------------------------------------------
	// UpdateTimerTask
	//
	// used as callback by timer for updates
	// --------------------------------------------------
	
	class UpdateTimerTask extends TimerTask {
		public void run(){
			thread.update();
		}
	}
	
	// ====================================================================================
	// CanvasThread
	//
	// ====================================================================================
	
	class CanvasThread extends ViewThread {
		
		private Paint cGraph;
		private Paint cGraphLight;
		private Paint cBorder;
		private Paint cLine;
		private Paint cTitle;
		private Paint cUnits;
		private Paint cValue1;
		private Paint cValue2;
		private Paint cValue3;
		private Paint cValue4;
		
		// --------------------------------------------------
		// CanvasThread
		//
		// Class constructor
		//
		// [in] holder
		// --------------------------------------------------

		public CanvasThread(SurfaceHolder surfaceHolder) {
			super(surfaceHolder);
			// The first frame of every new thread measures the canvas and builds the paints.
			surfaceChanged = true;
		}
		
		// --------------------------------------------------
		//setCanvasSkin
		//
		// Set elements colors and sizes according to static skin
		// --------------------------------------------------

		public void setCanvasSkin() {
			
			cLine = new Paint();
			cLine.setAntiAlias(true);
			cLine.setColor(colorBlack);
			cLine.setStrokeWidth(getS(0.5f));

			cBorder = new Paint();
			cBorder.setAntiAlias(true);
			cBorder.setColor(colorBlack);
			cBorder.setStrokeWidth(getS(1f));

			cGraph = new Paint();
			cGraph.setAntiAlias(true);
			cGraph.setColor(colorBlack);
			cGraph.setStyle(Paint.Style.STROKE);
			cGraph.setStrokeJoin(Paint.Join.ROUND);
			cGraph.setStrokeWidth(getS(2f));

			cGraphLight = new Paint();
			cGraphLight.setAntiAlias(true);
			cGraphLight.setColor(colorBlack);
			cGraphLight.setStyle(Paint.Style.STROKE);
			cGraphLight.setStrokeJoin(Paint.Join.ROUND);
			cGraphLight.setStrokeWidth(getS(0.5f));

			cTitle = new Paint();
			cTitle.setAntiAlias(true);
			cTitle.setColor(colorBlack);
			cTitle.setTextSize(getS(14));
			cTitle.setTextAlign(Paint.Align.LEFT);

			cValue1 = new Paint();
			cValue1.setAntiAlias(true);
			cValue1.setColor(colorBlack);
			cValue1.setTextSize(getS(48));
			cValue1.setTextAlign(Paint.Align.CENTER);

			cValue2 = new Paint();
			cValue2.setAntiAlias(true);
			cValue2.setColor(colorBlack);
			cValue2.setTextSize(getS(48));
			cValue2.setTextAlign(Paint.Align.CENTER);

			cValue3 = new Paint();
			cValue3.setAntiAlias(true);
			cValue3.setColor(colorBlack);
			cValue3.setTextSize(getS(48));
			cValue3.setTextAlign(Paint.Align.CENTER);

			cValue4 = new Paint();
			cValue4.setAntiAlias(true);
			cValue4.setColor(colorBlack);
			cValue4.setTextSize(getS(48));
			cValue4.setTextAlign(Paint.Align.CENTER);
			
			cUnits = new Paint();
			cUnits.setAntiAlias(true);
			cUnits.setColor(colorBlack);
			cUnits.setTextSize(getS(14));
			cUnits.setTextAlign(Paint.Align.RIGHT);
		}
		
		// --------------------------------------------------
		// draw
		//
		// Draw on canvas provided
		//
		// [in] canvas
		// --------------------------------------------------

		@Override
		public void draw(Canvas canvas) {
			
			// if the surface size has changed, compute new canvas size and reset skin
			if (surfaceChanged) {
				setCanvasSize(canvas.getWidth(), canvas.getHeight());
				// The size is set before the skin is built. Rebuilding the skin also resets the
				// value paints to 48, undoing sizes that drawTextFullSize left on them.
				setCanvasSkin();
				surfaceChanged = false;
			}

			// clear the background
			canvas.drawColor(colorWhite);
			
			// show parameters
			if (canvasWidth > canvasHeight) {
				// The +1 keeps the boxes from falling short of the far edge. For example, 800x480
				// gives boxes of 401x241, covering 802x482.
				float boxheight = Math.round(canvasHeight / 2)+1;
				float boxwidth = Math.round(canvasWidth / 2)+1;
				drawBox(canvas, 0 * boxwidth, 0 * boxheight, boxwidth, boxheight, parameter1, cValue1); // top left
				drawBox(canvas, 0 * boxwidth, 1 * boxheight, boxwidth, boxheight, parameter2, cValue2); // bottom left
				drawBox(canvas, 1 * boxwidth, 0 * boxheight, boxwidth, boxheight, parameter3, cValue3); // top right
				drawBox(canvas, 1 * boxwidth, 1 * boxheight, boxwidth, boxheight, parameter4, cValue4); // bottom right
				// boundaries
				canvas.drawLine(0, boxheight, canvasWidth, boxheight, cBorder); // horizontal
				canvas.drawLine(boxwidth, 0, boxwidth, canvasHeight, cBorder); // vertical
			} else {		
				// For example, a height of 800 gives rows of 201, so the four rows cover 804.
				float boxheight = Math.round(canvasHeight / 4)+1;
				drawBox(canvas, 0, 0 * boxheight, canvasWidth, boxheight, parameter1, cValue1); // top
				drawBox(canvas, 0, 1 * boxheight, canvasWidth, boxheight, parameter2, cValue2); // top middle
				drawBox(canvas, 0, 2 * boxheight, canvasWidth, boxheight, parameter3, cValue3); // bottom middle
				drawBox(canvas, 0, 3 * boxheight, canvasWidth, boxheight, parameter4, cValue4); // bottom
				// boundaries
				canvas.drawLine(0, (int)boxheight * 1, canvasWidth, (int)boxheight * 1, cBorder); // top boundary
				canvas.drawLine(0, (int)boxheight * 2, canvasWidth, (int)boxheight * 2, cBorder); // middle boundary
				canvas.drawLine(0, (int)boxheight * 3, canvasWidth, (int)boxheight * 3, cBorder); // bottom boundary
			}
		}

		// --------------------------------------------------
		//drawBox
		//
		//
		// [in] x - canvas coordinate x (left) 
		// [in] y - canvas coordinate y (top)
		// [in] width
		// [in] height
		// [in] p - reference to the data of the box
		// [in] c - color of value
		// --------------------------------------------------

		private void drawBox(Canvas canvas, float x, float y, float width, float height, Parameter p, Paint c) {

			// draw graph (background)
			if (p.graph != null) {
				if (!p.graph.path.isEmpty()) {
					// Works on a copy so the stored path is never transformed. X maps length
					// samples onto the box width. Y maps plus or minus scale onto half the box
					// height, centred vertically, with positive values below the centre. For
					// example, length 120 and width 240 give 2 px per sample. Length and scale
					// must not be zero.
					Path temppath = new Path(p.graph.path);
					Matrix temp = new Matrix();
					temp.setScale(width / p.graph.length, height / (p.graph.scale * 2f), 0, 0);
					temppath.transform(temp);
					temp.setTranslate(x, y + (height / 2f));
					temppath.transform(temp);
					canvas.drawPath(temppath, cGraph);
				}
				// draw time grid (one vertical line per minute)
				float gridlines = ((p.graph.length * p.graph.step) / 60f);
				// if too many grid lines, then 1 per 10 mn
				if (gridlines > 10)
					gridlines = ((p.graph.length * p.graph.step) / 600f);
				
				// Ticks are counted from the right edge. For example, length 600 and step 2 give
				// 20 minutes, which is over 10, so this drops to 2 and one tick is drawn at the
				// middle.
				for (int i = 1; i < gridlines; i++) {
					int x1 = (int) (width - i * width / gridlines);
					canvas.drawLine(x + x1, y + height - getS(10), x + x1, y + height, cLine);
				}
			}
				
			// draw extra trend graph (foreground)
			if (p.extra != null) {
				if (!p.extra.path.isEmpty()) {
					// trend graph on top of main graph
					if (p.graph != null) {
						Path temppath = new Path(p.extra.path);
						Matrix temp = new Matrix();
						// The factor of 8 keeps an overlaid trend within a quarter of the
						// half-height, so it stays flatter than the main graph.
						temp.setScale(width / p.extra.length, height / (p.extra.scale * 8f), 0, 0);
						temppath.transform(temp);
						temp.setTranslate(x, y + (height / 2f));
						temppath.transform(temp);
						canvas.drawPath(temppath, cGraphLight);
					// trend graph alone in box
					} else {
						Path temppath = new Path(p.extra.path);
						Matrix temp = new Matrix();
						// Drawn alone, plus or minus scale spans two thirds of the box height.
						temp.setScale(width / p.extra.length, height / (p.extra.scale * 3f), 0, 0);
						temppath.transform(temp);
						temp.setTranslate(x, y + (height / 2f));
						temppath.transform(temp);
						canvas.drawPath(temppath, cGraphLight);					
					}
				}
				// without main graph, the grid lines are drawn on top of the trend curve
				if (p.graph == null) {
					// draw time grid (one vertical line per minute)
					float gridlines = ((p.extra.length * p.extra.step) / 60f);
					// if too many grid lines, then 1 per 10 mn
					if (gridlines > 10)
						gridlines = ((p.extra.length * p.extra.step) / 600f);
		
					for (int i = 1; i < gridlines; i++) {
						int x1 = (int) (width - i * width / gridlines);
						canvas.drawLine(x + x1, y + height - getS(10), x + x1, y + height, cGraph);
					}
				}
			}
				
			// value
			if (bignumbers) {
				// title
				drawText(canvas, p.title, x + getS(5), y + getS(10), cTitle);
				// units
				drawText(canvas, p.units, x + width - getS(5), y + getS(10), cUnits);
				// value
				drawTextFullSize(canvas, p.number, x, y,
						width,
						height, 
						getS(10),
						getS(10),
						c);
			} else {
				// title at top left
				drawText(canvas, p.title, x + getS(5), y + getS(7), cTitle);
				// value
				drawTextFullSize(canvas, p.value, x, y,
						width,
						height, 
						getS(10),
						getS(10),
						c);
			}
		}
			
		// --------------------------------------------------
		//drawText
		//
		// Draw text at given position
		//
		// [in] canvas
		// [in] str - string to write
		// [in] x - canvas coordinate x
		// [in] y - canvas coordinate y
		// [in] p - paint to use
		// --------------------------------------------------
		
		public void drawText(Canvas canvas, String str, float x, float y, Paint p) {
			Rect bounds = new Rect();
			// Measures a fixed sample, so the offset does not vary with the text. The baseline is
			// moved down by half the sample's height, so y is roughly the text's centre.
			p.getTextBounds("0(Xg", 0, 3, bounds);
			canvas.drawText(str, (int)x, (int)(y + ((bounds.bottom - bounds.top) / 2)), p);
		}
		
		// --------------------------------------------------
		//drawTextFullSize
		//
		// Draw text to fill space
		//
		// [in] canvas
		// [in] str - string to write
		// [in] x - canvas coordinate x (left) 
		// [in] y - canvas coordinate y (top)
		// [in] width of box
		// [in] height of box
		// [in] margin space to leave
		// [in] top space reserved at the top
		// [in] paint, color, etc.
		// --------------------------------------------------	
		
		public void drawTextFullSize(Canvas canvas, String str, float x, float y, float width, float height, float margin, float top, Paint p) {
			Rect bounds = new Rect();
			// get bounding box for string '0' to normalise height and witdh. minor letters can be obtained by scaling later
			String measure_text = str.replaceAll("[1-9]", "0");
			p.getTextBounds(measure_text, 0, measure_text.length(), bounds);
			// maximum allowable size for axis
			float max_width = width - margin * 2;
			float max_height = height - top - margin * 2;
			// current measured width of text
			float neww = p.measureText(measure_text);
			// current size of text
			float newh = bounds.bottom-bounds.top;
			// stepping of tetx size is 5
			float textsize = Math.round(p.getTextSize() / 5f) * 5;
			// increase text size
			while ((neww < max_width) && (newh < max_height) && (textsize < 550)) {
				textsize += 5;
				p.setTextSize(textsize);
				p.getTextBounds(measure_text, 0, measure_text.length(), bounds);
				// new textbound
				neww = p.measureText(measure_text);
				newh = bounds.bottom-bounds.top;
			}
			// decrease text size
			while (((neww > max_width) || (newh > max_height)) && (textsize > 50)) {
				textsize -= 5;
				p.setTextSize(textsize);
				p.getTextBounds(measure_text, 0, measure_text.length(), bounds);
				// new textbound
				neww = p.measureText(measure_text);
				newh = bounds.bottom-bounds.top;
			}
			
			Log.d("textbounds", str + "=" + p.getTextSize());
			// Horizontally centred by the CENTER alignment. The baseline sits half the glyph
			// height below the middle of the area under top.
			canvas.drawText(str, width / 2f + x, y + top + ((height-top) / 2f) + (newh / 2f), p);
		}
		
		// --------------------------------------------------
		// private functions
		// --------------------------------------------------
		
		private void setCanvasSize(int x, int y) {
			canvasWidth = x;
			canvasHeight = y;
			
			if (canvasWidth > canvasHeight) {
				// In both layouts this equals box width divided by 240. For example, 800 wide in
				// landscape gives 1.67, and 480 wide in portrait gives 2.0.
				drawingScale = x / 480f;
			} else {
				drawingScale = x / 240f;
			}
		}
		
	}
}
