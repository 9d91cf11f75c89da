package net.caltano.nullcordx.api.utils.location;

import lombok.Getter;

/**
 * A box between two corners; a point on a face counts as inside.
 */
@Getter
public class AxisAlignedBoundingBox implements AxisAlignedBounding {

	private final Vector3D min;
	private final Vector3D max;

	/**
	 * The corners are kept, not copied, and Vector3D is mutable, so changing a passed vector moves
	 * the box.
	 */
	public AxisAlignedBoundingBox(Vector3D min, Vector3D max) {
		// Min must not exceed max on any axis, or no point is inside.
		this.min = min;
		this.max = max;
	}

	/**
	 * A box of the given full sizes centred on the given point.
	 */
	public static AxisAlignedBoundingBox createFromLocationAndSize(Vector3D center, double xSize, double ySize, double zSize) {
		// Half of each size goes either side: centre x 0 with xSize 2 gives -1 to 1.
		return new AxisAlignedBoundingBox(
				Vector3D.of(center.getX() - xSize / 2, center.getY() - ySize / 2, center.getZ() - zSize / 2),
				Vector3D.of(center.getX() + xSize / 2, center.getY() + ySize / 2, center.getZ() + zSize / 2)
		);
	}

	@Override
	public boolean isInside(double x, double y, double z) {
		return x >= min.getX() && x <= max.getX()
				&& y >= min.getY() && y <= max.getY()
				&& z >= min.getZ() && z <= max.getZ();
	}
}
