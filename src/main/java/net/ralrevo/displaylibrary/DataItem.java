package net.ralrevo.displaylibrary;

public class DataItem {

	public float direction = 0; // degree
	public float speed = 0; // meters per second

}
