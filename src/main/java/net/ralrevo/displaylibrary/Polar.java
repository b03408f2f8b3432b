/*
 * Polar parses a tab-separated table: the first line holds wind-speed column headers, and each
 * later line holds an angle followed by one speed per column. For each column it interpolates
 * speeds for every whole degree from 0 to 180 into vmgfull. It also records the angles where the
 * speed times Formulas.cos() is largest (beat) and smallest (jibe). getValue() and the angle
 * getters interpolate between columns. setValue() blends observed speeds into vmgfull and
 * recomputes both angle lists.
 */
package net.ralrevo.displaylibrary;

import java.util.ArrayList;

public class Polar {

	// Input arrays
	// TWS values (meters per second)
	private ArrayList<Float> tws = new ArrayList<Float>();
	// TWA values (degree)
	private ArrayList<Integer> twa = new ArrayList<Integer>();
	// SPEED values (meters per second)
	private ArrayList<ArrayList<Float>> vmg = new ArrayList<ArrayList<Float>>();

	// Calculation results
	// Interpolated speed (meters per second)
	private ArrayList<ArrayList<Float>> vmgfull = new ArrayList<ArrayList<Float>>();
	// Calculated beat angles (degrees)
	private ArrayList<Integer> beatAngle = new ArrayList<Integer>();
	// Calculated jibe angles (degrees)
	private ArrayList<Integer> jibeAngle = new ArrayList<Integer>();
	
	
	public Polar(String polarData) {
		 
	      if (polarData.compareTo("")!=0) {

	    	  // Each row needs at least as many speed fields as the header has columns, or the
	    	  // loop below fails on vmg.get(p).get(i). Angles must rise row by row for
	    	  // aproximate() to find the right segment.
	    	  String[] lines = polarData.trim().split("\n");
	    	  String[] values = lines[0].split("\t");
	    	  for (int i=1; i<values.length; i++) {
	    		  tws.add(Converter.speedKN2MS(Converter.stringToInt((values[i]))));
	    	  }
	    	  
	    	  for (int i=1; i<lines.length; i++) {
	    		  values = lines[i].split("\t");
	    		  twa.add(Converter.stringToInt(values[0]));
	    		  
	    		  ArrayList<Float> s = new ArrayList<Float>();
	    		  for (int n=1; n<values.length; n++) {
	    			  s.add(Converter.speedKN2MS(Converter.stringToFloat(values[n])));
	    		  }
	    		  vmg.add(s);
	    	  }
	      }
	      
	      // CALCULATE INITIAL DATA
	      for (int i=0;i<tws.size();i++)  {
	    	  ArrayList<Integer> ym = new ArrayList<Integer>();
	    	  ArrayList<Float> yv = new ArrayList<Float>();
	    	  for (int p=0; p<twa.size(); p++)  {
	    		  ym.add(twa.get(p));
	    	  	  yv.add(vmg.get(p).get(i));
	    	  }
	    	  ArrayList<Float> v = interpolate(ym,yv);

	    	  // Starting at 0 for beat and 180 for jibe means a column with no positive or
	    	  // negative product keeps these defaults.
	    	  int bestBeat=0;
	    	  float bestVMG=0;
	    	  int bestJibe=180;
	    	  float worstVMG=0;
	    	  
	    	  for (int j=0; j<=180; j++) {
	    		  float vmg = v.get(j)*Formulas.cos(j);
	    		  // Products are rounded to 0.1 before the strict comparisons, so near-equal
	    		  // values keep the smallest angle.
	    		  vmg = Math.round(vmg*10)/10f;
	    		  if (vmg>bestVMG) { 
	    			  bestVMG = vmg; 
	    			  bestBeat = j; 
	    		  }
	    		  if (vmg<worstVMG) { 
	    			  worstVMG = vmg; 
	    			  bestJibe = j; 
	    		  }
	    	  }
	    	  beatAngle.add(bestBeat);
	    	  jibeAngle.add(bestJibe);
	    	  vmgfull.add(v);
	      }
	   }
	   

	   /**
	    * Returns 181 entries, one for each whole degree from 0 to 180, so vmgfull rows can be
	    * indexed directly by degree.
	    */
	   public ArrayList<Float> interpolate(ArrayList<Integer> ym, ArrayList<Float> yv)  {
	      // Input angle, speed
	      // Output speed from 0 deg to 180 deg
	      ArrayList<Float> result = new ArrayList<Float>(); 
	      
	      for (int i=0; i<=180; i++) {
	    	  result.add(aproximate(ym, yv, i));
	      }
	      return result;
	   }
	   

	   /**
	    * Linear interpolation between the last angle not above xp and the next one. For ym 40 and
	    * 60 with speeds 5 and 7, xp = 50 gives k = -0.1 and b = 5 + (-0.1)*(40-50) = 6. Past the
	    * last angle the last speed is kept; below the first angle the first segment is extended.
	    * Negative results are clamped to 0.
	    */
	   public float aproximate(ArrayList<Integer> ym, ArrayList<Float> yv, int xp) {
	      int p1=0;
	      for (int i=0; i<ym.size(); i++) {
	    	  if (ym.get(i)<=xp) p1 = i; else break;
	      }
	      int p0=p1;
	      int p2=p1; 
	      if (p1<ym.size()-1) p2 = p1+1;

	      float k=0;
	      if (ym.get(p2)-ym.get(p0)!=0) { 
	    	  k = ( yv.get(p0)-yv.get(p2) )/(float)( ym.get(p2)-ym.get(p0) ); 
	      }
	      float b = yv.get(p0)+k*( ym.get(p0)-xp );

	      if (b<0) b=0;
	      
	      return b;
	   }
	   
	   
	   public float getValue(float degree, float speed) {
	      return getValue(Math.round(degree), speed);
	   }
	   
	   
	   public float getValue(int degree, float speed) {
		  // The folded angle is used directly as an index into a 181-entry row.
		  int twa = Math.abs(Math.round(Formulas.getShift(0, Formulas.angleToDirection(degree))));

		  // p is the last column whose wind speed is below speed, or 0. Below the first column the
		  // first pair is extrapolated and clamped at 0, and above the last column the last column
		  // is used. At least one column must exist.
		  int p=0;
	      for (int i=0; i<tws.size(); i++) {
	    	  if (tws.get(i)<speed) 
	    		  p = i; 
	    	  else 
	    		  break;
	      }
	      
	      float a0 = vmgfull.get(p).get(twa);
	      if (p < tws.size()-1) {
	    	  float a1 = vmgfull.get(p+1).get(twa);
	    	  if (tws.get(p+1)-tws.get(p)!=0)
	    		  a0 = a0+(a1-a0)*(speed-tws.get(p))/(tws.get(p+1)-tws.get(p));
	      }
		  
	      if (a0<0) a0 = 0;
	      
	      return a0;
	   }
	   

	   private double gausian(double x, double c) { 
		   return Math.exp(-(x*x)/(2*c*c));
	   }
	   
	   
	   /**
	    * Each stored speed moves 5% of the way toward the observed speed, scaled by three weights.
	    * K3 favours columns near the wind speed (width 3), and K4 favours angles near the observed
	    * angle (width 10). K5 is near 0 for small angles and rises toward 1 past about 1.5 times
	    * the column's previous beat angle. Beat and jibe are then recomputed from the updated row.
	    */
	   public void setValue(int angle, float wind, float speed) {
		      // Input angle, wind, speed

		      for (int i=0; i<tws.size(); i++) {
		    	  // weight by wind speed
		    	  double K3 = gausian(wind-tws.get(i), 3);
			      ArrayList<Float> V = vmgfull.get(i);
			      // Clear "best" values
			      int bestBeat = 0;
			      float bestBeatVMG = 0;
			      int bestJibe = 180;
			      float bestJibeVMG = 0;
			      // Previous beat angle
			      int prevOldBestBeat = beatAngle.get(i);
			      
			      // Angle 0 is never updated.
			      for (int a=1; a<=180; a++) {

			    	  // weight by angle, damped below the beat angle
			    	  double K4 = gausian(angle-a, 10);
			    	  double K5 = (1-gausian(a, prevOldBestBeat*1.5));
				      double oldValue = V.get(a);
				      double newValue = oldValue + ( speed - oldValue )*(K4*K5)*K3*0.05;
				      V.set(a, (float)newValue);
					  
					  float vmg = Math.round(Formulas.cos(a)*newValue*10)/10f;
					  
				      
				      if (vmg>bestBeatVMG) { bestBeatVMG = vmg; bestBeat = a; }
					  if (vmg<bestJibeVMG) { bestJibeVMG = vmg; bestJibe = a; }
				  }
				  vmgfull.set(i, V);
				  beatAngle.set(i,bestBeat);
				  jibeAngle.set(i,bestJibe);
		      }
		   }

	   /**
	    * Beat angle interpolated linearly between the two columns around tws and rounded. It
	    * returns 0 when the table has no columns.
	    */
	   public int getBeatAngle(float tws) {
		      int p=0;
		      for (int i=0; i<this.tws.size(); i++) {
		          if (this.tws.get(i) < tws) 
		        	  p = i; 
		          else 
		        	  break;
		      }
		      int a0 = 0;
		      if (p < beatAngle.size()) {
		    	  a0 = beatAngle.get(p);
		          if (p < this.tws.size()-1) {
		        	  float a1 = beatAngle.get(p+1);
		              if (this.tws.get(p+1)-this.tws.get(p)!=0)
		        	      a0 = Math.round(a0+(a1-a0)*(tws-this.tws.get(p))/(this.tws.get(p+1)-this.tws.get(p)));
		          }
		      }
		      return a0;
		   }

	   
	   /**
	    * Same interpolation as getBeatAngle() applied to the jibe angles.
	    */
	   public int getJibeAngle(float tws) {
		      int p=0;
		      for (int i=0; i<this.tws.size(); i++) {
		          if (this.tws.get(i)<tws) p = i; else break;
		      }
		      int a0 = 0;
		      if (p < jibeAngle.size()) {
		          a0 = jibeAngle.get(p);
		          if (p < this.tws.size()-1) {
			          float a1 = jibeAngle.get(p+1);
		              if (this.tws.get(p+1)-this.tws.get(p)!=0)
		        	      a0 = Math.round(a0+(a1-a0)*(tws-this.tws.get(p))/(this.tws.get(p+1)-this.tws.get(p)));
		          }
		      }

		      return a0;
	   }


	 

	   /**
	    * Writes the table back in the tab-separated input layout, converting speeds with
	    * Converter.speedMS2KN. Only every 5th degree is written, giving 37 rows from 0 to 180.
	    */
	   public String Print(Formatter format) {
		   String out = "";
		   out+="TWA\\TVS";
		   for (int y=0; y<tws.size(); y++) {
			   out+="\t"+format.formatDouble0(Converter.speedMS2KN(tws.get(y)));
		   }

		   out+="\n"; 

		   for (int x=0; x<=180; x+=5) {
			   out+=x;
			   for (int y=0; y<tws.size(); y++) {
				   out+="\t"+format.formatDouble4(Converter.speedMS2KN(vmgfull.get(y).get(x)));
			   }
			      
			   out+="\n";
		   }
		   
		   return out.trim();
	   }

	
	
	
	
}
