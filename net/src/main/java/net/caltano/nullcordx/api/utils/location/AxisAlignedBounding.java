/*
 * Contract for a region that reports whether a point lies inside it, given as coordinates or as a
 * Vector3D.
 */
package net.caltano.nullcordx.api.utils.location;

public interface AxisAlignedBounding {

	boolean isInside(double x, double y, double z);

	default boolean isInside(final Vector3D vector3D) {
		return isInside(vector3D.getX(), vector3D.getY(), vector3D.getZ());
	}
}
