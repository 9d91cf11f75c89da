/*
 * Maps integer version numbers to color index table variants. Each constant's predicate accepts an
 * inclusive range, and numbers between the ranges, such as 320, match no constant.
 */
package net.caltano.nullcordx.antibot.captcha.painter;

import java.util.function.Predicate;

import lombok.Getter;

@Getter
public enum IndexesVersion {

    V1_8("1_8", version -> version >= 47 && version <= 316),
    V1_12("1_12", version -> version >= 335 && version <= 578),
    V1_16("1_16", version -> version >= 735 && version <= 754),
    V1_17("1_17", version -> version >= 755 && version <= 765);

    private final String name;
    private final Predicate<Integer> predicate;

    IndexesVersion(String name, Predicate<Integer> predicate) {
        this.name = name;
        this.predicate = predicate;
    }

}
