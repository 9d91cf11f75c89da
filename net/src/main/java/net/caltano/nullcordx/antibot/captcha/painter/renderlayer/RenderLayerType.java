/*
 * Maps configuration names to render layer kinds and, for each kind, builds a RenderLayer from a
 * matching builder in a supplied list. findRenderLayerByName resolves a name to a constant. That
 * constant's craeteRenderLayer scans the builders in order and builds from the first one of its
 * expected type, returning null if none matches. The two gradient constants share one builder type
 * and differ only in the ignoreTransparent flag they set before building.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

@lombok.Getter
@lombok.RequiredArgsConstructor
public enum RenderLayerType {
	CODE("code") {

		@Override
		public RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders) {
			// Matching uses instanceof and stops at the first hit, so later builders of the same
			// type are ignored; an empty array yields null.
			for (RenderLayerBuilder builder : renderLayerBuilders)
				if (builder instanceof RenderLayerCode.RenderLayerCodeBuilder)
					return builder.build();
			return null;
		}
	},
	CURVE("curve") {

		@Override
		public RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders) {
			for (RenderLayerBuilder builder : renderLayerBuilders)
				if (builder instanceof RenderLayerCurve.RenderLayerCurveBuilder)
					return builder.build();
			return null;
		}
	},
	DITHERING("dithering") {

		@Override
		public RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders) {
			for (RenderLayerBuilder builder : renderLayerBuilders)
				if (builder instanceof RenderLayerDithering.RenderLayerDitheringBuilder)
					return builder.build();
			return null;
		}
	},
	GRADIENT("gradient") {

		@Override
		public RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders) {
			for (RenderLayerBuilder builder : renderLayerBuilders)
				if (builder instanceof RenderLayerGradient.RenderLayerGradientBuilder) {
					RenderLayerGradient.RenderLayerGradientBuilder renderLayerGradientBuilder = (RenderLayerGradient.RenderLayerGradientBuilder) builder;
					// The flag is written onto the caller's builder object, so the builder stays
					// changed after this call; building GRADIENT_IGNORE_TRANSPARENT and then
					// GRADIENT from one builder leaves it at false.
					renderLayerGradientBuilder.ignoreTransparent(false);
					return renderLayerGradientBuilder.build();
				}
			return null;
		}
	},
	GRADIENT_IGNORE_TRANSPARENT("gradient-ignoretransparent") {

		@Override
		public RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders) {
			for (RenderLayerBuilder builder : renderLayerBuilders)
				if (builder instanceof RenderLayerGradient.RenderLayerGradientBuilder) {
					RenderLayerGradient.RenderLayerGradientBuilder renderLayerGradientBuilder = (RenderLayerGradient.RenderLayerGradientBuilder) builder;
					// The same builder type as GRADIENT, here forced to true before building.
					renderLayerGradientBuilder.ignoreTransparent(true);
					return renderLayerGradientBuilder.build();
				}
			return null;
		}
	},
	IMAGE("image") {

		@Override
		public RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders) {
			for (RenderLayerBuilder builder : renderLayerBuilders)
				if (builder instanceof RenderLayerImage.RenderLayerImageBuilder)
					return builder.build();
			return null;
		}
	},
	NOISE("noise") {

		@Override
		public RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders) {
			for (RenderLayerBuilder builder : renderLayerBuilders)
				if (builder instanceof RenderLayerNoise.RenderLayerNoiseBuilder)
					return builder.build();
			return null;
		}
	},
	RIPPLE("ripple") {

		@Override
		public RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders) {
			for (RenderLayerBuilder builder : renderLayerBuilders)
				if (builder instanceof RenderLayerRipple.RenderLayerRippleBuilder)
					return builder.build();
			return null;
		}
	},
	ROTATION("rotation") {

		@Override
		public RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders) {
			for (RenderLayerBuilder builder : renderLayerBuilders)
				if (builder instanceof RenderLayerRotation.RenderLayerRotationBuilder)
					return builder.build();
			return null;
		}
	},
	ROTATION_FRAMED("rotation-framed") {

		@Override
		public RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders) {
			// Checks only for the framed builder, so a plain rotation builder in the list is not
			// used here.
			for (RenderLayerBuilder builder : renderLayerBuilders)
				if (builder instanceof RenderLayerRotationFramed.RenderLayerRotationFramedBuilder)
					return builder.build();
			return null;
		}
	},
	SPLITTER("splitter") {

		@Override
		public RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders) {
			for (RenderLayerBuilder builder : renderLayerBuilders)
				if (builder instanceof RenderLayerSplitter.RenderLayerSplitterBuilder)
					return builder.build();
			return null;
		}
	};

	/**
	 * The lookup key compared by findRenderLayerByName, for example "rotation-framed" for
	 * ROTATION_FRAMED.
	 */
	private final String name;

	/**
	 * Implementations return null when no builder of their type is passed, so callers must handle
	 * a null layer.
	 */
	public abstract RenderLayer craeteRenderLayer(RenderLayerBuilder... renderLayerBuilders);

	/**
	 * Walks the constants in declaration order and returns the first case-insensitive match, so
	 * "Rotation-Framed" finds ROTATION_FRAMED. An underscore spelling such as "rotation_framed"
	 * matches nothing, and a null name never matches; both cases return null.
	 */
	public static RenderLayerType findRenderLayerByName(String name) {
		for (RenderLayerType type : values())
			if (type.getName().equalsIgnoreCase(name))
				return type;
		return null;
	}
}
