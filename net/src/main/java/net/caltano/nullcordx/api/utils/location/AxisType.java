/*
 * The three coordinate axes; toString adds a prefix, so Y prints as "AxisType.Y".
 */
package net.caltano.nullcordx.api.utils.location;

public enum AxisType {

	X,
	Y,
	Z;

	@Override
	public String toString() {
		return "AxisType." + this.name();
	}
}
