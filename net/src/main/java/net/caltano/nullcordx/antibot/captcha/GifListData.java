/*
 * Wraps a list of BufferedGif objects; Lombok generates the constructor, getter, equality and
 * toString, and both helper methods read that one list.
 */
package net.caltano.nullcordx.antibot.captcha;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public final class GifListData {

    /**
     * The generated constructor stores this list as given without a null check, so a null list
     * makes both helper methods throw.
     */
    private final List<BufferedGif> gifs;

    public int getLoadedGifsCount() {
        return gifs.size();
    }

    public boolean isEmpty() {
        return this.gifs.isEmpty();
    }
}
