package net.ralrevo.displaylibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;

public class ViewThread extends Thread {
	
	public SurfaceHolder mSurfaceHolder;

	public float drawingScale = 1.0f;
	public int canvasWidth = 430;
	public int canvasHeight = 320;
	public int canvasCenterX = 160;
	public int canvasCenterY = 215;
	
	/**
	 * Integer division runs before the rounding, so the default height of 320 gives 80 + 1 = 81.
	 * It is computed once at construction and does not follow later changes to canvasHeight.
	 */
	public float boxHeight = Math.round(canvasHeight/4)+1;
	
	public Bitmap imgBackground = null;

	public int colorBlack;
	public int colorWhite;
	
	public boolean mRun = false;
	private boolean updated = false;
	private Paint cWipe;
	
    public ViewThread(SurfaceHolder surfaceHolder){
        mSurfaceHolder = surfaceHolder;
        mSurfaceHolder.setFormat(PixelFormat.RGB_565);

        colorBlack = Color.BLACK;
    	colorWhite = Color.WHITE;

		cWipe = new Paint();
		cWipe.setAntiAlias(true);
		cWipe.setColor(colorWhite);
    }
    
    public void draw(Canvas canvas) {
    	//this method is overridden by the actual view thread 
    }
    
	public void update(){
		if (mRun) {
			if (mSurfaceHolder.isCreating()) {
				//do not attempt to repaint when the SurfaceHolder is being created.
			} else {
				//the surface should be valid by now
				if (mSurfaceHolder.getSurface().isValid()) {
					Canvas c = null;
					try {
						c = mSurfaceHolder.lockCanvas(null);
						if (c != null) {
							// The holder stays locked for the whole draw, so draw() never runs at
							// the same time as other code that synchronizes on it.
							synchronized (mSurfaceHolder) {

								draw(c);

							}
						}
					} catch (Exception e) {
						Log.e("compass update error",String.valueOf(e));
						
					} finally {
						// A locked canvas is always posted, even after a failed draw, so the
						// surface is never left locked. A posted frame counts as updated.
						if (c != null) {
							mSurfaceHolder.unlockCanvasAndPost(c);
							updated = true;
						}
					}
				} else {
					//the surface was invalid; something has happened.
					//set running=false and stop following errors.
					setRunning(false);
				}
			}
		}
	}

	@Override
	public void run() {
		updated = false;
		// The thread ends as soon as one frame has been posted or mRun is cleared. Frames after
		// that come from callers of update() on other threads.
		while(updated==false && mRun) {
			update();
		}
	}
	
	public void setRunning(boolean mRunning){
	    mRun = mRunning;
	    // The background bitmap is released whenever drawing stops, so it has to be rebuilt before
	    // the next run uses it.
	    if ((mRunning==false) && (imgBackground != null)) {
			//delete the background bitmap if it exists
	    	imgBackground.recycle();
	    	imgBackground = null;
	    }	    
	}
	
	public boolean isRunning(){
	    return(mRun);
	}
	
	public void clearCanvas(Canvas canvas) {
	    RectF re = new RectF(0, 0, canvasWidth, canvasHeight);		
	    canvas.drawRect(re,cWipe);
	}
	
	//////
	// Scaling and Centering methods, to make layout easier
	public float getX(float xArg) {
		// For example, a scale of 2 turns xArg 10 into 160 + 20 = 180.
		return(canvasCenterX + getS(xArg));
	}
	public float getY(float yArg) {
		return(canvasCenterY + getS(yArg));
	}
	public float getS(float sArg) {
		return(drawingScale * sArg);
	}
	
}
