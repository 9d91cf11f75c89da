package net.caltano.nullcordx.protocol;

import java.util.ArrayList;
import java.util.List;

import se.llbit.nbt.ByteTag;
import se.llbit.nbt.CompoundTag;
import se.llbit.nbt.DoubleTag;
import se.llbit.nbt.FloatTag;
import se.llbit.nbt.IntTag;
import se.llbit.nbt.ListTag;
import se.llbit.nbt.LongTag;
import se.llbit.nbt.NamedTag;
import se.llbit.nbt.SpecificTag;
import se.llbit.nbt.StringTag;
import se.llbit.nbt.Tag;

/**
 * The three dimensions the virtual world can be, with the dimension id of the old join game
 * packet and, from 1.16, the registry codec the client needs to join (dimension types, biomes
 * the_void (id 0) and plains (id 1), chat types from 1.19 and damage types from 1.19.4). Every
 * dimension is 256 blocks high from y 0.
 */
public enum ProtocolDimensionType {
    /**
     * A fixedTime of -1 means no fixed time, and createElement leaves the tag out for any negative
     * value.
     */
    OVERWORLD(0, "minecraft:overworld", "overworld", false, true, false, 0.0F, -1L),
    THE_NETHER(-1, "minecraft:the_nether", "nether", true, false, true, 0.1F, 18000L),
    THE_END(1, "minecraft:the_end", "end", false, false, false, 0.0F, 6000L),
    ;

    /**
     * Array order sets each damage type's registry id, index i becoming id i. Inserting in the
     * middle renumbers every later entry.
     */
    private static final String[] DAMAGE_TYPES = {
            "arrow", "bad_respawn_point", "cactus", "cramming", "dragon_breath", "drown", "dry_out",
            "explosion", "fall", "falling_anvil", "falling_block", "falling_stalactite", "fireball",
            "fireworks", "fly_into_wall", "freeze", "generic", "generic_kill", "hot_floor", "in_fire",
            "in_wall", "indirect_magic", "lava", "lightning_bolt", "magic", "mob_attack",
            "mob_attack_no_aggro", "mob_projectile", "on_fire", "out_of_world", "outside_border",
            "player_attack", "player_explosion", "sonic_boom", "stalagmite", "starve", "sting",
            "sweet_berry_bush", "thorns", "thrown", "trident", "unattributed_fireball", "wither",
            "wither_skull"
    };

    private final int dimensionId;
    private final String key;
    private final String infiniburn;
    private final boolean nether;
    private final boolean skyLight;
    private final boolean ultraWarm;
    private final float ambientLight;
    private final long fixedTime;

    ProtocolDimensionType(int dimensionId, String key, String infiniburn, boolean nether, boolean skyLight,
                          boolean ultraWarm, float ambientLight, long fixedTime) {
        this.dimensionId = dimensionId;
        this.key = key;
        this.infiniburn = infiniburn;
        this.nether = nether;
        this.skyLight = skyLight;
        this.ultraWarm = ultraWarm;
        this.ambientLight = ambientLight;
        this.fixedTime = fixedTime;
    }

    public int getDimensionId() {
        return dimensionId;
    }

    public String getKey() {
        return key;
    }

    /**
     * This dimension's type, as 1.16.2 to 1.18.2 send it in the join game packet.
     */
    public Tag getAttributes(int version) {
        // An unnamed root around a bare element. Unlike the codec entries, it carries no name
        // field.
        return new NamedTag("", createElement(version));
    }

    /**
     * The registry codec for the join game packet (1.16 to 1.20.1) or the registry data packet
     * (from 1.20.2).
     */
    public Tag getFullCodec(int version) {
        CompoundTag codec = new CompoundTag();
        // Before 751 the codec is one flat list under "dimension", with each element carrying its
        // own name.
        if (version < 751) {
            List<SpecificTag> dimensions = new ArrayList<>();
            for (ProtocolDimensionType type : values()) {
                CompoundTag element = type.createElement(version);
                element.add("name", new StringTag(type.key));
                dimensions.add(element);
            }
            codec.add("dimension", new ListTag(Tag.TAG_COMPOUND, dimensions));
            return new NamedTag("", codec);
        }

        // From 751, entry ids come from enum order (overworld 0, nether 1, end 2), so reordering
        // the constants changes the ids.
        List<SpecificTag> dimensions = new ArrayList<>();
        for (ProtocolDimensionType type : values()) {
            dimensions.add(createEntry(type.key, type.ordinal(), type.createElement(version)));
        }
        codec.add("minecraft:dimension_type", createRegistry("minecraft:dimension_type", dimensions));

        List<SpecificTag> biomes = new ArrayList<>();
        // Both biomes use the plains settings, and only their names and ids differ.
        biomes.add(createEntry("minecraft:the_void", 0, createPlains()));
        biomes.add(createEntry("minecraft:plains", 1, createPlains()));
        codec.add("minecraft:worldgen/biome", createRegistry("minecraft:worldgen/biome", biomes));

        if (version >= 759) {
            List<SpecificTag> chatTypes = new ArrayList<>();
            // Protocol 759 gets three entries with empty chat or overlay compounds. Chat and
            // system share one compound instance.
            if (version == 759) {
                CompoundTag chat = new CompoundTag();
                chat.add("chat", new CompoundTag());
                CompoundTag overlay = new CompoundTag();
                overlay.add("overlay", new CompoundTag());
                chatTypes.add(createEntry("minecraft:chat", 0, chat));
                chatTypes.add(createEntry("minecraft:system", 1, chat));
                chatTypes.add(createEntry("minecraft:game_info", 2, overlay));
            } else {
                // After 759 a single chat entry carries decorations for chat and narration.
                CompoundTag chat = new CompoundTag();
                chat.add("chat", createDecoration("chat.type.text"));
                chat.add("narration", createDecoration("chat.type.text.narrate"));
                chatTypes.add(createEntry("minecraft:chat", 0, chat));
            }
            codec.add("minecraft:chat_type", createRegistry("minecraft:chat_type", chatTypes));
        }

        // Damage types appear from 762, each with scaling "never" and exhaustion 0. For example,
        // index 0 becomes minecraft:arrow with id 0.
        if (version >= 762) {
            List<SpecificTag> damageTypes = new ArrayList<>();
            for (int i = 0; i < DAMAGE_TYPES.length; i++) {
                CompoundTag element = new CompoundTag();
                element.add("message_id", new StringTag(DAMAGE_TYPES[i]));
                element.add("scaling", new StringTag("never"));
                element.add("exhaustion", new FloatTag(0.0F));
                damageTypes.add(createEntry("minecraft:" + DAMAGE_TYPES[i], i, element));
            }
            codec.add("minecraft:damage_type", createRegistry("minecraft:damage_type", damageTypes));
        }
        return new NamedTag("", codec);
    }

    /**
     * The nether flag drives piglin_safe, respawn anchors, raids, ceiling, shrunk and the 8.0
     * coordinate scale. Only the overworld is natural and lets beds work.
     */
    private CompoundTag createElement(int version) {
        CompoundTag element = new CompoundTag();
        element.add("piglin_safe", new ByteTag(nether ? 1 : 0));
        element.add("natural", new ByteTag(this == OVERWORLD ? 1 : 0));
        element.add("ambient_light", new FloatTag(ambientLight));
        // From 758 the value is a tag reference with a leading '#', as in
        // #minecraft:infiniburn_nether. Earlier versions take the bare name.
        element.add("infiniburn", new StringTag((version >= 758 ? "#" : "") + "minecraft:infiniburn_" + infiniburn));
        element.add("respawn_anchor_works", new ByteTag(nether ? 1 : 0));
        element.add("has_skylight", new ByteTag(skyLight ? 1 : 0));
        element.add("bed_works", new ByteTag(this == OVERWORLD ? 1 : 0));
        // The dimension key doubles as the effects value.
        element.add("effects", new StringTag(key));
        element.add("has_raids", new ByteTag(nether ? 0 : 1));
        element.add("logical_height", new IntTag(256));
        element.add("min_y", new IntTag(0));
        element.add("height", new IntTag(256));
        element.add("coordinate_scale", new DoubleTag(nether ? 8.0D : 1.0D));
        element.add("shrunk", new ByteTag(nether ? 1 : 0));
        element.add("ultrawarm", new ByteTag(ultraWarm ? 1 : 0));
        element.add("has_ceiling", new ByteTag(nether ? 1 : 0));
        element.add("monster_spawn_light_level", new IntTag(0));
        element.add("monster_spawn_block_light_limit", new IntTag(0));
        // Negative fixedTime leaves fixed_time out, so the overworld element never has it.
        if (fixedTime >= 0) {
            element.add("fixed_time", new LongTag(fixedTime));
        }
        return element;
    }

    /**
     * Builds a new compound on each call, so the two biome entries never share an instance.
     */
    private static CompoundTag createPlains() {
        CompoundTag effects = new CompoundTag();
        effects.add("sky_color", new IntTag(7907327));
        effects.add("water_fog_color", new IntTag(329011));
        effects.add("fog_color", new IntTag(12638463));
        effects.add("water_color", new IntTag(4159204));

        CompoundTag element = new CompoundTag();
        // Writes both precipitation and has_precipitation for every version.
        element.add("precipitation", new StringTag("rain"));
        element.add("has_precipitation", new ByteTag(1));
        element.add("depth", new FloatTag(0.125F));
        element.add("scale", new FloatTag(0.05F));
        element.add("temperature", new FloatTag(0.8F));
        element.add("downfall", new FloatTag(0.4F));
        element.add("category", new StringTag("plains"));
        element.add("effects", effects);
        return element;
    }

    private static CompoundTag createDecoration(String translationKey) {
        // The parameters list holds sender, then content, as string tags in that order.
        List<SpecificTag> parameters = new ArrayList<>();
        parameters.add(new StringTag("sender"));
        parameters.add(new StringTag("content"));
        CompoundTag decoration = new CompoundTag();
        decoration.add("translation_key", new StringTag(translationKey));
        decoration.add("parameters", new ListTag(Tag.TAG_STRING, parameters));
        return decoration;
    }

    /**
     * Every registry entry from 751 takes this shape: name, numeric id, element.
     */
    private static CompoundTag createEntry(String name, int id, CompoundTag element) {
        CompoundTag entry = new CompoundTag();
        entry.add("name", new StringTag(name));
        entry.add("id", new IntTag(id));
        entry.add("element", element);
        return entry;
    }

    /**
     * Wraps entries as a compound with the registry's own name under type and the entry list under
     * value.
     */
    private static CompoundTag createRegistry(String type, List<SpecificTag> entries) {
        CompoundTag registry = new CompoundTag();
        registry.add("type", new StringTag(type));
        registry.add("value", new ListTag(Tag.TAG_COMPOUND, entries));
        return registry;
    }
}
