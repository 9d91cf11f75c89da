/*
 * Holds extra proxy options tied to waterfall.yml and is built like the main settings class. It
 * uses a serializer config that turns MACRO_CASE field names into snake_case keys, takes its
 * defaults from field initializers, and exposes one shared IMP instance created at class load.
 * THROTTLING is a nested object, so its field sits under its own section key.
 */
package net.caltano.nullcordx.config.bungee;

import java.nio.file.Paths;

import net.caltano.nullcordx.config.SafeYamlSerializable;
import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Comment;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CommentValue;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.NewLine;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

public class WaterfallSettings extends SafeYamlSerializable {
    /**
     * A separate copy of the main settings' serializer setup; changing key naming in one class
     * does not affect the other.
     */
    @Transient
    private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
            .setCommentValueIndent(1)
            .setFieldNameStyle(NameStyle.MACRO_CASE)
            .setNodeNameStyle(NameStyle.SNAKE_CASE)
            .registerSerializer(new ReadyComponentMessageSerializer())
            .build();
    /**
     * Declared after CONFIG because static fields initialize in source order; placed above it, the
     * constructor would receive null.
     */
    @Transient
    public static final WaterfallSettings IMP = new WaterfallSettings();

    public WaterfallSettings() {
        super(Paths.get("waterfall.yml"), CONFIG);
    }

    @Comment({@CommentValue("Should the proxy log InitialHandler connections?")})
    public boolean LOG_INITIAL_HANDLER_CONNECTIONS = false;

    @NewLine
    @Comment({@CommentValue("What supported versions of the game will the proxy send to the client")})
    public String GAME_VERSION = null;

    @NewLine
    @Comment({@CommentValue("Whether we use Netty's async DNS resolver for the HttpClient")})
    public boolean USE_NETTY_DNS_RESOLVER = true;

    /**
     * The field shares its name with the nested type, which Java keeps apart. new THROTTLING()
     * builds the type, and the field becomes the key throttling.
     */
    public THROTTLING THROTTLING = new THROTTLING();

    @NewLine
    @Comment({@CommentValue("Configuration for throttling")})
    public static class THROTTLING {
        // Default 25 ms between tab-complete packets, stored as tab_complete under throttling.
        @Comment({@CommentValue("How often tab-complete packets can be sent in milliseconds.")})
        public int TAB_COMPLETE = 25;
    }

    @NewLine
    @Comment({@CommentValue("Should the proxy disable the tab limiter for versions 1.13+?")})
    public boolean DISABLE_MODERN_TAB_LIMITER = false;

    @NewLine
    @Comment({@CommentValue("Should the proxy disable entity metadata rewrite?"),
            @CommentValue("If enabled, the proxy will try to get rid of conflicting entity IDs by sending respawn and join packets."),
            @CommentValue("This may increase performance but may break plugins or mods support.")})
    public boolean DISABLE_ENTITY_METADATA_REWRITE = true;

    @NewLine
    @Comment({@CommentValue("How many channels there can be between server and player, typically used by mods or some plugins.")})
    public int REGISTERED_PLUGIN_CHANNELS_LIMIT = 128;

    @NewLine
    @Comment({@CommentValue("How long the maximum channel name can be, only reason to change it would be broken mods.")})
    public int PLUGIN_CHANNEL_NAME_LIMIT = 128;

    @NewLine
    @Comment({@CommentValue("Should the proxy disable tab list rewrite?")})
    public boolean DISABLE_TAB_LIST_REWRITE = true;

    @NewLine
    @Comment({@CommentValue("What type of forwarding mode should the proxy use?"),
            @CommentValue("Available modes:"),
            @CommentValue(),
            @CommentValue("bungeecord_legacy - The proxy only sends uuid, properties and ip address."),
            @CommentValue("Outdated and not secure, use it if you are absolutely sure that your backend servers do not have access from the outside."),
            @CommentValue(),
            @CommentValue("bungeeguard - The proxy sends a secret along with the uuid, properties and ip address, which is compared on the server."),
            @CommentValue("This method is preferable and works on all versions of the game."),
            @CommentValue(),
            @CommentValue("velocity_modern - The proxy sends a hash based on the secret along with the uuid, properties and ip address."),
            @CommentValue("This method is the most preferable, but it only works starting from game version 1.13.")})
    public String FORWARDING_MODE = "bungeecord_legacy";

    @NewLine
    @Comment({@CommentValue("What secret key should be used for BungeeGuard or Velocity forwarding?")})
    public String FORWARDING_SECRET = null;

    /**
     * Set to 1 and written without a comment block, like the version field in the main settings.
     */
    public long CONFIG_VERSION = 1;
}
