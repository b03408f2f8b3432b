/*
 * GraphData keeps a rolling series of float samples with the newest at index 0, one slot per step
 * seconds and at most length slots, and time holds the timestamp of slot 0. Add() is the feed
 * point: it inserts, repeats or overwrites slot 0 depending on how much time has passed.
 * Subclasses then fill gausiandata with a smoothed, centred copy of the series and set base and
 * scale. MakePath() turns gausiandata into a filled Path. The whole state can be written to a
 * Bundle and read back from a Bundle or a JSONObject with the same keys; both readers reset first
 * and rebuild the path.
 */
package net.ralrevo.displaylibrary;

import android.graphics.Path;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphData {
	
	/**
	 * Samples, newest first; Add() trims the list to length entries.
	 */
	public ArrayList<Float> list = new ArrayList<Float>();
	public int length = 300;
	/**
	 * Seconds covered by each slot of list.
	 */
	public float step = 1;
	/**
	 * Timestamp in milliseconds of the newest slot; 0 means not yet set.
	 */
	public long time = 0;
	public float base = 0;
	public float scale = 0;
	public float last = 0;

	private int gaussRadius = 25;
	/**
	 * Kernel of 2*25+1 = 51 weights; makeGaussianFilter() fills it.
	 */
	private float[] gaussFilter = new float[gaussRadius*2+1];
	
	/**
	 * Smoothed series written by subclasses and drawn by MakePath(); getSharableBundle() does not
	 * save it and Reset() does not clear it.
	 */
	public float[] gausiandata = null;
	
	public Path path = new Path();
	
	public boolean isEmpty = true;
	
	public GraphData(float StepSeconds)  {
		step = StepSeconds;
		makeGaussianFilter();
	}
	
	private void makeGaussianFilter()  {
		// Weights use sigma 3 and are divided by their sum so they add up to 1, so a constant
		// series keeps its level away from the ends.
		float sum = 0;
		float sigma = 3.0f;
        for (int i=-gaussRadius; i<=gaussRadius; i++) {
        	gaussFilter[i+gaussRadius] = (float) Math.exp(-(i*i)/(2*sigma*sigma));
        	sum+=gaussFilter[i+gaussRadius];
        }
        for (int i=-gaussRadius; i<=gaussRadius; i++) {
        	gaussFilter[i+gaussRadius]/=sum;
        }
	}
	
	public Bundle getSharableBundle()  {
		Bundle answer = new Bundle();
		answer.putLong("0", time);
		answer.putInt("1", length);
		answer.putFloat("2", step);
		answer.putFloat("3", base);
		answer.putFloat("4", scale);
		answer.putFloat("5", last);
		answer.putBoolean("6", isEmpty);

		// Keys are "0" to "6" for the scalar fields plus "d" for the samples; setSharableBundle()
		// and setObject() read the same keys. Null entries are stored as NaN.
		float[] data = new float[list.size()];
		int count = 0;
		for (Float v : list) {
			float r = Float.NaN;
			if (v!=null) {
				// round values
				r = Math.round(v*10)/10f;
			}
			data[count++] = r;
		}
		answer.putFloatArray("d", data);
		return answer;
	}
	
	public void setSharableBundle(Bundle b)  {
		// Reset() leaves length and step unchanged, so they keep their old values when the bundle
		// lacks keys "1" or "2".
		Reset();
		makeGaussianFilter();
		
		if (b.containsKey("0"))
			time = b.getLong("0");
		if (b.containsKey("1"))
			length = b.getInt("1");
		if (b.containsKey("2"))
			step = b.getFloat("2");
		if (b.containsKey("3"))
			base = b.getFloat("3");
		if (b.containsKey("4"))
			scale = b.getFloat("4");
		if (b.containsKey("5"))
			last = b.getFloat("5");
		if (b.containsKey("6"))
			isEmpty = b.getBoolean("6");

		if (b.containsKey("d")) {
			float[] data = b.getFloatArray("d");
			for (int i=0; i<data.length; i++)
				list.add(data[i]);
		}
		MakePath();
	}
	
	public void setObject(JSONObject o) {
		
		Reset();
		makeGaussianFilter();
		try {
			
			if (o.has("0"))
				time = o.getLong("0");
			if (o.has("1"))
				length = o.getInt("1");
			if (o.has("2"))
				step = (float) o.getDouble("2");
			if (o.has("3"))
				base = (float) o.getDouble("3");
			if (o.has("4"))
				scale = (float) o.getDouble("4");
			if (o.has("5"))
				last = (float) o.getDouble("5");
			if (o.has("6"))
				isEmpty = o.getBoolean("6");

			if (o.has("d")) {
				list.clear();
				JSONArray data = o.getJSONArray("d");
				for (int i=0; i<data.length(); i++)
					list.add(Float.parseFloat(data.getString(i)));
			}
			
		} catch (Exception e) {
		}

		MakePath();
	}
	
	/**
	 * Clears the samples and timing but not length, step, gausiandata or path.
	 */
	public void Reset() {
		list.clear();
		time = 0;
		base = 0;
		scale = 0;
		last = 0;
		isEmpty = true;
	}
	
	public void Set(long Time, float Value) {
		time = Time;
		base = Value;
		// scale is cleared because a single anchored value has no spread.
		scale = 0;
		last = Value;
	}
	
	public void Add(long Time, float Value) {
		isEmpty = false;

		last = Value;
		// Empty series: the first call with a positive Time only sets time through Set(), because
		// len is then 0. Later calls add the first sample only when more than 2 steps have passed.
		// For example, with step 1 a sample 3.5 s later gives ceil(3.5) = 4 and is stored, while
		// one 2 s later gives 2 and is dropped.
		if (list.size()==0) {
			// initialize time when it has not been set yet
			if (time==0 && Time>0) {
				Set(Time, Value);
			}
			float len = (Time-time)/1000f;
			int count = (int) Math.ceil(len/step);
			if (count>2) {
				list.add(0,Value);
				time = Time;
			}
			return;
		}

		// Samples not newer than time are ignored.
		if (time<Time) {
			float len = (Time-time)/1000f;
			// Rounded step count. With step 1, time 10000 and Time 12600, count is round(2.6) = 3:
			// two copies are inserted and time advances to 12000. A count of 1 inserts once and
			// then overwrites the same slot. A count of 0 only replaces slot 0.
			int count = Math.round(len/step);
			if (count==1) {
				list.add(0,Value);
				time+=(long)(step*1000);
			}
			
			if (count>1) { 
				float timeinc=0; 
				for (int i=1; i<count; i++) { 
					list.add(0,Value);
					timeinc += step;
				} 
				time+=(long)(timeinc*1000); 
			}
			else 
				list.set(0,Value);
			
			for (int i=list.size()-1; i>= length; i--) { 
				list.remove(i); 
			}
		}
	}
	
	/**
	 * Convolves rawData with the kernel over the first list.size() entries. Neighbours outside the
	 * list are skipped and not renormalized, so the first and last 25 values are pulled toward 0.
	 * rawData must have at least list.size() entries.
	 */
	public float[] getGausian(float[] rawData) {
		float[] data = new float[rawData.length];
        for (int i=0; i<list.size(); i++) {
            float val = 0;
            for (int j=-gaussRadius; j<=gaussRadius ; j++) { 
            	if (i+j>=0 && i+j<list.size()) {
            		val+=gaussFilter[j+gaussRadius]*rawData[i+j]; 
            	}
            }
            data[i] = val;
        }
        return data;
	}
	
	/**
	 * Index 0 (newest) is drawn at x = length and older samples further left. The outline starts
	 * and ends on y = 0 and is closed, making a filled area. A single sample gives only an open
	 * vertical line.
	 */
	public void MakePath() {
		Path dp = new Path();
		if (gausiandata!=null && gausiandata.length>0) {
			for (int i=0; i<gausiandata.length; i++) {
				float x = length-i;
				float y = gausiandata[i];
				if (i==0) {
					dp.moveTo(x, 0);
					dp.lineTo(x, y);
				} else {
					dp.lineTo(x, y);
					if (i==gausiandata.length-1) {
						dp.lineTo(x, 0);
						dp.close();
					}
				}
			}
		}
		path = new Path(dp);
	}
	
}
