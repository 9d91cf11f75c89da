// Stand-in for the host proxy: takes the place of the served ProtocolConstants and adds the fork's
// changeable list of enabled versions. Written from its callers.
package net.md_5.bungee.protocol;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProtocolConstants
{

    public static final int MINECRAFT_1_8 = 47;
    public static final int MINECRAFT_1_9 = 107;
    public static final int MINECRAFT_1_9_1 = 108;
    public static final int MINECRAFT_1_9_2 = 109;
    public static final int MINECRAFT_1_9_4 = 110;
    public static final int MINECRAFT_1_10 = 210;
    public static final int MINECRAFT_1_11 = 315;
    public static final int MINECRAFT_1_11_1 = 316;
    public static final int MINECRAFT_1_12 = 335;
    public static final int MINECRAFT_1_12_1 = 338;
    public static final int MINECRAFT_1_12_2 = 340;
    public static final int MINECRAFT_1_13 = 393;
    public static final int MINECRAFT_1_13_1 = 401;
    public static final int MINECRAFT_1_13_2 = 404;
    public static final int MINECRAFT_1_14 = 477;
    public static final int MINECRAFT_1_14_1 = 480;
    public static final int MINECRAFT_1_14_2 = 485;
    public static final int MINECRAFT_1_14_3 = 490;
    public static final int MINECRAFT_1_14_4 = 498;
    public static final int MINECRAFT_1_15 = 573;
    public static final int MINECRAFT_1_15_1 = 575;
    public static final int MINECRAFT_1_15_2 = 578;
    public static final int MINECRAFT_1_16 = 735;
    public static final int MINECRAFT_1_16_1 = 736;
    public static final int MINECRAFT_1_16_2 = 751;
    public static final int MINECRAFT_1_16_3 = 753;
    public static final int MINECRAFT_1_16_4 = 754;
    public static final int MINECRAFT_1_17 = 755;
    public static final int MINECRAFT_1_17_1 = 756;
    public static final int MINECRAFT_1_18 = 757;
    public static final int MINECRAFT_1_18_2 = 758;
    public static final int MINECRAFT_1_19 = 759;
    public static final int MINECRAFT_1_19_1 = 760;
    public static final int MINECRAFT_1_19_3 = 761;
    public static final int MINECRAFT_1_19_4 = 762;
    public static final int MINECRAFT_1_20 = 763;
    public static final int MINECRAFT_1_20_2 = 764;
    public static final int MINECRAFT_1_20_3 = 765;

    public static final List<String> SUPPORTED_VERSIONS = Collections.unmodifiableList( Arrays.asList(
            "1.8.x", "1.9.x", "1.10.x", "1.11.x", "1.12.x", "1.13.x", "1.14.x", "1.15.x", "1.16.x", "1.17.x",
            "1.18.x", "1.19.x", "1.20.x"
    ) );

    public static final List<Integer> SUPPORTED_VERSION_IDS = Collections.unmodifiableList( Arrays.asList(
            MINECRAFT_1_8, MINECRAFT_1_9, MINECRAFT_1_9_1, MINECRAFT_1_9_2, MINECRAFT_1_9_4, MINECRAFT_1_10,
            MINECRAFT_1_11, MINECRAFT_1_11_1, MINECRAFT_1_12, MINECRAFT_1_12_1, MINECRAFT_1_12_2, MINECRAFT_1_13,
            MINECRAFT_1_13_1, MINECRAFT_1_13_2, MINECRAFT_1_14, MINECRAFT_1_14_1, MINECRAFT_1_14_2, MINECRAFT_1_14_3,
            MINECRAFT_1_14_4, MINECRAFT_1_15, MINECRAFT_1_15_1, MINECRAFT_1_15_2, MINECRAFT_1_16, MINECRAFT_1_16_1,
            MINECRAFT_1_16_2, MINECRAFT_1_16_3, MINECRAFT_1_16_4, MINECRAFT_1_17, MINECRAFT_1_17_1, MINECRAFT_1_18,
            MINECRAFT_1_18_2, MINECRAFT_1_19, MINECRAFT_1_19_1, MINECRAFT_1_19_3, MINECRAFT_1_19_4, MINECRAFT_1_20,
            MINECRAFT_1_20_2, MINECRAFT_1_20_3
    ) );

    /**
     * The versions left enabled after the configured disabled protocols are taken out; replaced by
     * NullCordXImpl on load. Until then it holds every supported version.
     */
    public static List<Integer> SUPPORTED_VERSION_IDS_CHANGED = SUPPORTED_VERSION_IDS;

    public enum Direction
    {

        TO_CLIENT, TO_SERVER;
    }
}
