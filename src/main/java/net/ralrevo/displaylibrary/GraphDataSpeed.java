/*
 * GraphDataSpeed does the same as the course graph with plain differences: each stored sample is
 * subtracted from the new value and centred on the mean, then smoothed. For example, samples 5, 4
 * and 3 with value 5 give differences 0, 1 and 2 with mean 1, so the centred series is -1, 0, 1
 * before smoothing.
 */
package net.ralrevo.displaylibrary;

public class GraphDataSpeed extends GraphData {
	
	public GraphDataSpeed(float StepSeconds) {
		super(StepSeconds);
	}

	@Override
	public void Add(long Time, float Value) {
		super.Add(Time, Value);
		
		float[] rawdata = new float[list.size()];
		for (int i=0; i<list.size(); i++) {
			rawdata[i] = Value - list.get(i);
		}

		float avg = 0;
		for (int i=0; i<list.size(); i++) {
			avg += rawdata[i];
		}
		avg/=list.size();
		
		gausiandata = new float[list.size()];
		for (int i=0; i<list.size(); i++) {
			float val = rawdata[i]-avg;
			gausiandata[i] = val;
		}
		gausiandata = getGausian(gausiandata);
		
		float max = 0;
		for (int i=0; i<list.size(); i++) {
			if (Math.abs(gausiandata[i])>max)
				max = Math.abs(gausiandata[i]);
		}
		if (gausiandata.length>0) {
			scale = max;
			base = Value - avg;
		}
	}

}
