/*
 * Distorts a captcha image by cutting it into a grid of tiles, rotating randomly picked tiles, and
 * stitching the tiles back into a new captcha image that keeps the original answer. The nested
 * builder supplies the rotation count, and RenderLayerType builds this layer from that builder.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Random;

import net.caltano.nullcordx.antibot.captcha.painter.CraftMapCanvas;
import net.caltano.nullcordx.utils.ImageUtils;

@lombok.ToString
@lombok.AllArgsConstructor
public class RenderLayerRotationFramed implements RenderLayer {

	private final int rotationsCount;

	@Override
	public CaptchaBufferedImage drawLayer(CaptchaBufferedImage image, Color color, Random random) {
		// Rows come from the width and columns from the height; the same pair is passed to both
		// split and restore, so the grid shape stays consistent.
		int rows = CraftMapCanvas.calculateSizeModification(image.getWidth());
		int columns = CraftMapCanvas.calculateSizeModification(image.getHeight());
		BufferedImage[] images = ImageUtils.splitImage(image, rows, columns);
		// Runs rotationsCount times; zero or negative skips rotation. Picks are independent, so
		// one tile can be rotated repeatedly.
		for (int i = rotationsCount; i > 0; i--) {
			int randomFrameIndex = random.nextInt(images.length);
			BufferedImage randomFrame = images[randomFrameIndex];
			// nextInt(3) yields 0 to 2, giving 90, 180 or 270 degrees, so every pass changes the
			// chosen tile's orientation.
			int randomDegrees = 90 * (random.nextInt(3) + 1);
			images[randomFrameIndex] = ImageUtils.rotateImageByDegrees(randomFrame, randomDegrees);
		}
		return ImageUtils.restoreSplitedImage(Arrays.asList(images), rows, columns, image.getAnswer());
	}

	public static RenderLayerRotationFramedBuilder builder() {
		return new RenderLayerRotationFramedBuilder();
	}

	public static class RenderLayerRotationFramedBuilder implements RenderLayerBuilder {

		private int rotationsCount;

		RenderLayerRotationFramedBuilder() {
		}

		public RenderLayerRotationFramedBuilder rotationsCount(int rotationsCount) {
			this.rotationsCount = rotationsCount;
			return this;
		}

		@Override
		public RenderLayerRotationFramed build() {
			return new RenderLayerRotationFramed(rotationsCount);
		}

		@Override
		public String toString() {
			return "RenderLayerRotationFramed.RenderLayerRotationFramedBuilder(rotationsCount=" + rotationsCount + ")";
		}
	}
}
