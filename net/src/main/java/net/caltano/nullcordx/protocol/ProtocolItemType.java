/*
 * Gives each item a per-protocol numeric id and the NBT tag to send with it, built from a
 * caller-supplied data value. AIR has id 0 and no tag. FILLED_MAP puts the data in an int tag
 * named map inside a compound, wrapped as a named tag.
 */
package net.caltano.nullcordx.protocol;

import se.llbit.nbt.CompoundTag;
import se.llbit.nbt.IntTag;
import se.llbit.nbt.NamedTag;
import se.llbit.nbt.Tag;

public enum ProtocolItemType {
    /**
     * The empty slot: id 0 in every version, no NBT.
     */
    AIR {
        @Override
        public int getIdByProtocol(int protocol) {
            return 0;
        }

        @Override
        public Tag getNbtTag(int protocol, int data) {
            return null;
        }
    },
    FILLED_MAP {
        @Override
        public int getIdByProtocol(int protocol) {
            if (protocol <= 340)
                return 358;
            if (protocol == 393)
                return 608;
            if (protocol <= 404)
                return 613;
            if (protocol <= 578)
                return 671;
            if (protocol <= 754)
                return 733;
            if (protocol <= 758)
                return 847;
            if (protocol <= 760)
                return 886;
            if (protocol <= 761)
                return 914;

            return 937;
        }

        @Override
        public Tag getNbtTag(int protocol, int data) {
            // The protocol argument is not used here; a fresh compound is built on each call, so
            // for data 7 the result holds map = 7.
            CompoundTag nbt = new CompoundTag();

            nbt.add("map", new IntTag(data));

            return new NamedTag("", nbt);
        }
    },
    ;


    public abstract int getIdByProtocol(int protocol);

    public abstract Tag getNbtTag(int protocol, int data);
}
