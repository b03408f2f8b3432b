/*
 * Vector holds a direction in degrees, normalized into [0, 360), and a non-negative speed; a
 * negative speed is stored as the opposite direction.
 */
package net.ralrevo.displaylibrary;

public class Vector {

	public float angle = 0; // degree 0-359
	public float speed = 0; // meters per second
	
	public Vector(float Angle, float Speed) {
		setAngle(Angle);
		setSpeed(Speed);
	}
	
	public void setAngle(float Angle) {
		// Drops whole turns; negative results are shifted up. For example, -90 becomes 270 and
		// 725.5 becomes 5.5.
		float a = Angle - ((int)Angle/360)*360; 
		if (a<0) a+=360;
		angle = a;
	}
	
	public void setSpeed(float Speed) {
		if (Speed<0) { 
			// A speed of -3 at 10 degrees becomes 3 at 190 degrees.
			setAngle(angle-180);
			speed = 0-Speed;
		} else {
			speed = Speed;
		}
	}
	
	
}
