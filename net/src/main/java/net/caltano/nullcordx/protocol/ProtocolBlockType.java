/*
 * Maps a fixed set of blocks to a numeric id that depends on the protocol number passed in, and
 * gives each block a fixed height. Each constant overrides getIdByProtocol with a ladder of upper
 * bounds checked in rising order. The first bound the protocol is at or below picks the id, and
 * anything past the last bound gets the final return. getDefaultBlocks turns the constants, minus
 * AIR, into a list for callers.
 */
package net.caltano.nullcordx.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every constant must override the abstract getIdByProtocol, so a new constant added without a
 * body will not compile.
 */
public enum ProtocolBlockType {
    AIR(0.0D) {
        @Override
        public int getIdByProtocol(int protocol) {
            // AIR needs no ladder: every protocol number, including zero or negative ones, gets 0.
            return 0;
        }
    },
    STONE(1.0D) {
        @Override
        public int getIdByProtocol(int protocol) {
            // Only two cases here: 340 or lower gives 16, so 341 already gives 1.
            if (protocol <= 340) {
                return 16;
            } else {
                return 1;
            }
        }
    },
    OAK_SLAB(0.5D) {
        @Override
        public int getIdByProtocol(int protocol) {
            // The bounds must stay in rising order because the first true test returns. For
            // protocol 500, the tests against 340, 393 and 404 fail and 578 matches, giving 7767,
            // while 762 or more falls through every test to 11020. A new protocol range needs a
            // new test inserted before the final return.
            if (protocol <= 340)
                return 2016;
            if (protocol <= 393)
                return 7260;
            if (protocol <= 404)
                return 7261;
            if (protocol <= 578)
                return 7767;
            if (protocol <= 736)
                return 8303;
            if (protocol <= 754)
                return 8307;
            if (protocol <= 758)
                return 8553;
            if (protocol <= 760)
                return 9044;
            if (protocol <= 761)
                return 10688;

            return 11020;
        }
    },
    OAK_TRAPDOOR(0.1875D) {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 1536;
            if (protocol <= 393)
                return 3608;
            if (protocol <= 404)
                return 3609;
            if (protocol <= 578)
                return 4112;
            // This and the next branch both return 4126, so every protocol from 579 through 754
            // gets one id.
            if (protocol <= 736)
                return 4126;
            if (protocol <= 754)
                return 4126;
            if (protocol <= 758)
                return 4195;
            if (protocol <= 760)
                return 4435;
            if (protocol <= 761)
                return 5811;

            return 5973;
        }
    },
    DAYLIGHT_DETECTOR(0.375D) {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 2848;
            if (protocol <= 393)
                return 5651;
            if (protocol <= 404)
                return 5652;
            if (protocol <= 578)
                return 6158;
            if (protocol <= 736)
                return 6694;
            if (protocol <= 754)
                return 6698;
            if (protocol <= 758)
                return 6900;
            if (protocol <= 760)
                return 7311;
            if (protocol <= 761)
                return 8795;

            return 9047;
        }
    },
    PORTAL_FRAME(0.8125D) {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 1922;
            if (protocol <= 393)
                return 4630;
            if (protocol <= 404)
                return 4631;
            if (protocol <= 578)
                return 5134;
            if (protocol <= 736)
                return 5150;
            if (protocol <= 754)
                return 5154;
            if (protocol <= 758)
                return 5355;
            if (protocol <= 760)
                return 5741;
            if (protocol <= 761)
                return 7181;

            return 7407;
        }
    },
    /**
     * Dry farmland; clients before 1.10 treat it as a full block, so their block set leaves it out.
     */
    FARMLAND(0.9375D) {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 960;
            if (protocol <= 393)
                return 3059;
            if (protocol <= 404)
                return 3060;
            if (protocol <= 578)
                return 3363;
            // As with the trapdoor, this and the next branch share 3365 for protocols 579 through
            // 754.
            if (protocol <= 736)
                return 3365;
            if (protocol <= 754)
                return 3365;
            if (protocol <= 758)
                return 3432;
            if (protocol <= 760)
                return 3630;
            if (protocol <= 761)
                return 4244;

            return 4292;
        }
    },
    /**
     * One snow layer has no collision height; it is left out where the client disagrees.
     */
    SNOW_LAYER_1(0.0D) {
        // Though its height is 0.0 like AIR, this layer stays in getDefaultBlocks, which removes
        // only AIR.
        @Override
        public int getIdByProtocol(int protocol) {
            // Across the eight snow layers, each branch returns consecutive ids, with layer n one
            // more than layer n-1 (1248 to 1255 at 340 or lower, 5768 to 5775 past 761), while
            // heights rise by 0.125 from 0.0 to 0.875. Adding or reordering a layer means keeping
            // both sequences in step.
            if (protocol <= 340)
                return 1248;
            if (protocol <= 393)
                return 3415;
            if (protocol <= 404)
                return 3416;
            if (protocol <= 578)
                return 3919;
            if (protocol <= 736)
                return 3921;
            if (protocol <= 754)
                return 3921;
            if (protocol <= 758)
                return 3990;
            if (protocol <= 760)
                return 4230;
            if (protocol <= 761)
                return 5606;

            return 5768;
        }
    },
    SNOW_LAYER_2(0.125D) {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 1249;
            if (protocol <= 393)
                return 3416;
            if (protocol <= 404)
                return 3417;
            if (protocol <= 578)
                return 3920;
            if (protocol <= 736)
                return 3922;
            if (protocol <= 754)
                return 3922;
            if (protocol <= 758)
                return 3991;
            if (protocol <= 760)
                return 4231;
            if (protocol <= 761)
                return 5607;

            return 5769;
        }
    },
    SNOW_LAYER_3(0.25D) {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 1250;
            if (protocol <= 393)
                return 3417;
            if (protocol <= 404)
                return 3418;
            if (protocol <= 578)
                return 3921;
            if (protocol <= 736)
                return 3923;
            if (protocol <= 754)
                return 3923;
            if (protocol <= 758)
                return 3992;
            if (protocol <= 760)
                return 4232;
            if (protocol <= 761)
                return 5608;

            return 5770;
        }
    },
    SNOW_LAYER_4(0.375D) {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 1251;
            if (protocol <= 393)
                return 3418;
            if (protocol <= 404)
                return 3419;
            if (protocol <= 578)
                return 3922;
            if (protocol <= 736)
                return 3924;
            if (protocol <= 754)
                return 3924;
            if (protocol <= 758)
                return 3993;
            if (protocol <= 760)
                return 4233;
            if (protocol <= 761)
                return 5609;

            return 5771;
        }
    },
    SNOW_LAYER_5(0.5D) {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 1252;
            if (protocol <= 393)
                return 3419;
            if (protocol <= 404)
                return 3420;
            if (protocol <= 578)
                return 3923;
            if (protocol <= 736)
                return 3925;
            if (protocol <= 754)
                return 3925;
            if (protocol <= 758)
                return 3994;
            if (protocol <= 760)
                return 4234;
            if (protocol <= 761)
                return 5610;

            return 5772;
        }
    },
    SNOW_LAYER_6(0.625D) {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 1253;
            if (protocol <= 393)
                return 3420;
            if (protocol <= 404)
                return 3421;
            if (protocol <= 578)
                return 3924;
            if (protocol <= 736)
                return 3926;
            if (protocol <= 754)
                return 3926;
            if (protocol <= 758)
                return 3995;
            if (protocol <= 760)
                return 4235;
            if (protocol <= 761)
                return 5611;

            return 5773;
        }
    },
    SNOW_LAYER_7(0.75D) {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 1254;
            if (protocol <= 393)
                return 3421;
            if (protocol <= 404)
                return 3422;
            if (protocol <= 578)
                return 3925;
            if (protocol <= 736)
                return 3927;
            if (protocol <= 754)
                return 3927;
            if (protocol <= 758)
                return 3996;
            if (protocol <= 760)
                return 4236;
            if (protocol <= 761)
                return 5612;

            return 5774;
        }
    },
    SNOW_LAYER_8(0.875D) {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 1255;
            if (protocol <= 393)
                return 3422;
            if (protocol <= 404)
                return 3423;
            if (protocol <= 578)
                return 3926;
            if (protocol <= 736)
                return 3928;
            if (protocol <= 754)
                return 3928;
            if (protocol <= 758)
                return 3997;
            if (protocol <= 760)
                return 4237;
            if (protocol <= 761)
                return 5613;

            return 5775;
        }
    };

    /**
     * Set once in the constructor from the value each constant passes, and never changed
     * afterwards.
     */
    private final double height;

    ProtocolBlockType(double height) {
        this.height = height;
    }

    /**
     * No input is rejected, so zero or negative protocol numbers land in the lowest branch and
     * very large ones in the last.
     */
    public abstract int getIdByProtocol(int protocol);

    /**
     * Returns the constructor height unchanged; unlike the id, it does not vary with protocol.
     */
    public double getHeight() {
        return height;
    }

    /**
     * The blocks that "*" stands for in the fall check settings: every block except air.
     */
    public static List<ProtocolBlockType> getDefaultBlocks() {
        // Arrays.asList alone gives a fixed-size list whose remove throws
        // UnsupportedOperationException, so the values are copied into an ArrayList. values() also
        // returns a fresh array on each call, so every caller gets its own mutable list in
        // declaration order, with 14 entries once AIR is gone.
        List<ProtocolBlockType> blocks = new ArrayList<>(Arrays.asList(values()));
        // remove(Object) drops the single AIR entry by equality, and the other constants keep
        // their order.
        blocks.remove(AIR);
        return blocks;
    }
}
