/*
 * GraphDataCourse smooths angular samples: after the base Add(), each stored value is turned into
 * a shift from the new value with Formulas.getShift(). The shifts are centred on their mean,
 * wrapped back into ±180, and Gaussian-smoothed into gausiandata. scale becomes the largest
 * absolute smoothed value.
 */
package net.ralrevo.displaylibrary;

public class GraphDataCourse extends GraphData {
	
	public GraphDataCourse(float StepSeconds) {
		super(StepSeconds);
	}

	@Override
	public void Add(long Time, float Value) {
		super.Add(Time, Value);
		
		// angular values graph
		float[] rawdata = new float[list.size()];
		for (int i=0; i<list.size(); i++) {
			rawdata[i] = Formulas.getShift(list.get(i), Value);
		}

		float avg = 0;
		for (int i=0; i<list.size(); i++) {
			avg += rawdata[i];
		}
		// With an empty list this is 0/0 and gives NaN, but gausiandata is then empty and the
		// guard below keeps scale and base unchanged.
		avg/=list.size();
		
		gausiandata = new float[list.size()];
		for (int i=0; i<list.size(); i++) {
			float val = rawdata[i]-avg;
			// A centred value of 200 becomes -160, and -190 becomes 170.
			if (val>180) val-=360;
			if (val<-180) val+=360;	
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
			base = Formulas.angleToDirection(Value-avg);
		}
	}


}
