/*
 * Base for render layers whose name is given to the constructor rather than fixed in code.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import lombok.Getter;

@Getter
public abstract class AbstractRenderLayer implements RenderLayer {

    private final String name;

    public AbstractRenderLayer(String name) {
        this.name = name;
    }

}
