/*
 * Six axis-aligned unit directions, each tied to the axis it runs along and to a fixed Vector3D;
 * the coordinate getters read that vector, so NORTH gives x=0, y=0, z=-1.
 */
package net.caltano.nullcordx.api.utils.location;

public enum DirectionType {

	DOWN(AxisType.Y, Vector3D.of(0.0, -1.0, 0.0)),
	UP(AxisType.Y, Vector3D.of(0.0, 1.0, 0.0)),
	NORTH(AxisType.Z, Vector3D.of(0.0, 0.0, -1.0)),
	SOUTH(AxisType.Z, Vector3D.of(0.0, 0.0, 1.0)),
	WEST(AxisType.X, Vector3D.of(-1.0, 0.0, 0.0)),
	EAST(AxisType.X, Vector3D.of(1.0, 0.0, 0.0));

	private final AxisType axisType;
	private final Vector3D vectorDirection;

	/**
	 * Each component is -1, 0 or 1, and each constant has exactly one nonzero component.
	 */
	public double getX() {
		return this.vectorDirection.getX();
	}

	public double getY() {
		return this.vectorDirection.getY();
	}

	public double getZ() {
		return this.vectorDirection.getZ();
	}

	DirectionType(final AxisType axisType, final Vector3D vectorDirection) {
		this.axisType = axisType;
		this.vectorDirection = vectorDirection;
	}

	public AxisType getAxisType() {
		return axisType;
	}

	public Vector3D getVectorDirection() {
		return vectorDirection;
	}
}
