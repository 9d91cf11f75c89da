package net.caltano.nullcordx.api.utils.location;

import lombok.Getter;

/**
 * A mutable three-component vector: copy, normalize, multiply and add change this vector and
 * return it, so calls can be chained.
 */
@Getter
public class Vector3D {

	private double x;
	private double y;
	private double z;

	private Vector3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static Vector3D of(double x, double y, double z) {
		return new Vector3D(x, y, z);
	}

	/**
	 * The unit vector a player looks along, from the yaw and pitch in degrees as the client sends
	 * them (yaw 0 faces +Z, pitch 90 faces down).
	 */
	public static Vector3D getDirection(float yaw, float pitch) {
		double yawRadians = Math.toRadians(yaw);
		double pitchRadians = Math.toRadians(pitch);
		double horizontal = Math.cos(pitchRadians);
		// Yaw 90, pitch 0 gives (-1, 0, 0); pitch -90 gives (0, 1, 0) whatever the yaw.
		return new Vector3D(-horizontal * Math.sin(yawRadians), -Math.sin(pitchRadians), horizontal * Math.cos(yawRadians));
	}

	/**
	 * Copy before changing a shared vector, since the other operations change this one in place.
	 */
	public Vector3D copy() {
		return new Vector3D(x, y, z);
	}

	public double length() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public Vector3D normalize() {
		double length = length();
		// A zero vector stays zero instead of becoming NaN.
		if (length != 0) {
			x /= length;
			y /= length;
			z /= length;
		}
		return this;
	}

	/**
	 * Component-wise: (1, 2, 3) times (2, 2, 0) gives (2, 4, 0).
	 */
	public Vector3D multiply(Vector3D other) {
		x *= other.x;
		y *= other.y;
		z *= other.z;
		return this;
	}

	public Vector3D add(Vector3D other) {
		x += other.x;
		y += other.y;
		z += other.z;
		return this;
	}

	@Override
	public String toString() {
		return "Vector3D(" + x + ", " + y + ", " + z + ")";
	}
}
