package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

/**
 * Builder for a render layer
 *
 * @see RenderLayer
 */
public interface RenderLayerBuilder {

    /**
     * Build a render layer instance
     *
     * @return A new prepared render layer
     */
    RenderLayer build();
}
