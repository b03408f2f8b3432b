/*
 * GraphDataItem holds one timestamped value together with its degree.
 */
package net.ralrevo.displaylibrary;

public class GraphDataItem {
	
	public Long timestamp;
	public int degree;
	public float value;
	
	public GraphDataItem(Long TimeStamp, int Degree, float Value)  {
		timestamp = TimeStamp;
		degree = Degree;
		value = Value;
	}

}
