/*
 * Maps inclusive ranges of protocol versions to the set of block types used for fall data. Each
 * set holds every ProtocolBlockType value except those listed for that constant. calculateVersions
 * filters a list of protocol numbers down to those the constant's predicate accepts.
 */
package net.caltano.nullcordx.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.caltano.nullcordx.protocol.ProtocolBlockType;

public enum FallDataBlocks {

    /**
     * V1_8 leaves out farmland and one-layer snow, V1_10 leaves out only one-layer snow, and V1_13
     * leaves out nothing; versions 111–209, 341–392 and anything above 765 match no constant.
     */
    V1_8(createBlocks(
            ProtocolBlockType.FARMLAND,
            ProtocolBlockType.SNOW_LAYER_1
    ), version -> version >= 47 && version <= 110),

    V1_10(createBlocks(ProtocolBlockType.SNOW_LAYER_1), version -> version >= 210 && version <= 340),

    V1_13(createBlocks(), version -> version >= 393 && version <= 765),

    ;

    private final Set<ProtocolBlockType> blocks;
    private final Predicate<Integer> support;

    public List<Integer> calculateVersions(List<Integer> supported) {
        // The input order is kept, and the result is empty when no version matches.
        List<Integer> versions = new ArrayList<>();
        for (int protocol : supported) {
            if (support.test(protocol)) {
                versions.add(protocol);
            }
        }
        return versions;
    }

    private static Set<ProtocolBlockType> createBlocks(ProtocolBlockType... ignore) {
        // The result is a HashSet, so its iteration order is unspecified; removing a type that is
        // not in the set has no effect.
        Set<ProtocolBlockType> blocks = new HashSet<>(Arrays.asList(ProtocolBlockType.values()));
        for (ProtocolBlockType ignored : ignore) {
            blocks.remove(ignored);
        }
        return blocks;
    }

    FallDataBlocks(Set<ProtocolBlockType> blocks, Predicate<Integer> support) {
        this.blocks = blocks;
        this.support = support;
    }

    public Set<ProtocolBlockType> getBlocks() {
        return blocks;
    }

    public Predicate<Integer> getSupport() {
        return support;
    }

}
