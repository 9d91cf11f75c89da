package net.caltano.nullcordx.api.utils.location;

import lombok.Data;
import net.caltano.nullcordx.config.AntibotSettings;

/**
 * A position with the direction the player looks in (yaw and pitch in degrees).
 */
@Data
public class Location3D {

	private final double x;
	private final double y;
	private final double z;
	private final float yaw;
	private final float pitch;

	/**
	 * The configured spawn point of the virtual world, looking straight ahead.
	 */
	public Location3D(AntibotSettings.ANTIBOT.DIMENSION.LOCATION location) {
		// Only the position is configured; yaw 0 and pitch 0 face along +Z, level, as in
		// getDirection.
		this(location.X, location.Y, location.Z, 0F, 0F);
	}

	public Location3D(double x, double y, double z, float yaw, float pitch) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
	}
}
