/*
 * Parameter is a display entry made of four text fields plus up to two GraphData series, all empty
 * or null by default.
 */
package net.ralrevo.displaylibrary;

public class Parameter {
	
	public String title = "";
	public String value = "";
	public String number = "";
	public String units = "";
	public GraphData graph = null;
	public GraphData extra = null;

	public Parameter() {
		title = "";
		value = "";
		number = "";
		units = "";
		graph = null;
		extra = null;
	}

}
