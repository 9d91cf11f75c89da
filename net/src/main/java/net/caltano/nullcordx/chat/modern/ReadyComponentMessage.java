/*
 * Wraps a chat message as a BungeeCord BaseComponent backed by an Adventure Component, accepting
 * legacy § or & codes and MiniMessage tags. The component is parsed from originalReplaced on first
 * use and cached; replace never alters this object but returns new ones carrying the replaced
 * component. Legacy text is cached after its first build, while plain text and JSON are rebuilt on
 * each call.
 */
package net.caltano.nullcordx.chat.modern;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import net.caltano.nullcordx.libs.kyori.adventure.text.Component;
import net.caltano.nullcordx.libs.kyori.adventure.text.minimessage.MiniMessage;
import net.caltano.nullcordx.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.caltano.nullcordx.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.caltano.nullcordx.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class ReadyComponentMessage extends BaseComponent implements CustomSelfSerializable {

    private static final GsonComponentSerializer SERIALIZER = GsonComponentSerializer.gson();
    private static final LegacyComponentSerializer LEGACY_SECTION_SERIALIZER = LegacyComponentSerializer.legacySection();
    /**
     * Reads & codes, hex colours included, after parseComponent has rewritten § to &.
     */
    private static final LegacyComponentSerializer LEGACY_HEX_SERIALIZER = LegacyComponentSerializer.builder().character('&').hexColors().build();
    private static final PlainTextComponentSerializer PLAIN_TEXT_SERIALIZER = PlainTextComponentSerializer.plainText();
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    /**
     * Transient, so Gson's reflective serialization skips the raw strings.
     */
    private final transient String originalText;
    private final transient String originalReplaced;
    /**
     * Null until getComponent parses originalReplaced, unless a constructor that takes a component
     * set it.
     */
    private Component component = null;
    private String legacy = null;

    public ReadyComponentMessage(String originalText) {
        this(originalText, originalText);
    }

    public ReadyComponentMessage(String originalText, String originalReplaced) {
        this.originalText = originalText;
        this.originalReplaced = originalReplaced;
    }

    public ReadyComponentMessage(String originalText, String originalReplaced, Component component) {
        this(originalText, originalReplaced);
        this.component = component;
    }

    public ReadyComponentMessage(Component component) {
        this("", "");
        this.component = component;
    }

    public Component getComponent() {
        if(this.component != null) return this.component;
        Component component = parseComponent(this.originalReplaced);
        this.component = component;
        return component;
    }

    public ReadyComponentMessage replace(String what, String with) {
        // Matches the placeholder in two cases only: replace("Player", "Steve") swaps both
        // {player} and {PLAYER} for Steve, while a mixed-case {Player} stays. Each step returns a
        // new message and leaves this one untouched.
        return doReplace("{" + what.toLowerCase(Locale.ROOT) + "}", with).doReplace("{" + what.toUpperCase(Locale.ROOT) + "}", with);
    }

    private ReadyComponentMessage doReplace(String what, String with) {
        // The new message keeps the old originalReplaced, but because its component is already set
        // it is never reparsed from that text, and its legacy cache starts empty.
        return new ReadyComponentMessage(this.originalText, this.originalReplaced, this.getComponent().replaceText(builder -> builder.matchLiteral(what).replacement(with)));
    }

    public ReadyComponentMessage replace(String what, Component with) {
        return doReplace("{" + what.toLowerCase(Locale.ROOT) + "}", with).doReplace("{" + what.toUpperCase(Locale.ROOT) + "}", with);
    }

    private ReadyComponentMessage doReplace(String what, Component with) {
        return new ReadyComponentMessage(this.originalText, this.originalReplaced, this.getComponent().replaceText(builder -> builder.matchLiteral(what).replacement(with)));
    }

    public ReadyComponentMessage replace(String what, BaseComponent with) {
        return doReplace("{" + what.toLowerCase(Locale.ROOT) + "}", with).doReplace("{" + what.toUpperCase(Locale.ROOT) + "}", with);
    }

    private ReadyComponentMessage doReplace(String what, BaseComponent with) {
        // Turns the BungeeCord component into JSON and back into an Adventure component so the
        // Component overload can insert it.
        final Component serializedReplacement = SERIALIZER.deserializeFromTree(ComponentSerializer.toJson(with));
        return this.doReplace(what, serializedReplacement);
    }

    public String toLegacyText() {
        if (this.legacy == null) {
            this.legacy = LEGACY_SECTION_SERIALIZER.serialize(this.getComponent());
        }
        return this.legacy;
    }

    public String toPlainText() {
        return PLAIN_TEXT_SERIALIZER.serialize(this.getComponent());
    }

    public BaseComponent duplicate() {
        return this;
    }

    public void write(JsonWriter out) throws IOException {
        // Emits the component as chat JSON through the Gson adapter that the Adventure serializer
        // provides for Component.
        SERIALIZER.serializer().getAdapter(Component.class).write(out, this.getComponent());
    }

    /**
     * Null or empty text gives an empty component, and text with no & left after the § rewrite
     * goes straight to MiniMessage. Otherwise the legacy codes are read into a component and
     * written back as MiniMessage text, and the brackets that step escaped are restored so tags in
     * the source still parse; "&cHi <bold>x</bold>" thus ends up red with x in bold.
     */
    public static Component parseComponent(String text) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        } else {
            if (text.indexOf('\u00a7') != -1) text = text.replace('\u00a7', '&');
            if (text.indexOf('&') == -1) {
                return MINI_MESSAGE.deserialize(text);
            } else {
                return MINI_MESSAGE.deserialize(
                        MINI_MESSAGE.serialize(LEGACY_HEX_SERIALIZER.deserialize(text))
                                .replace("\\<", "<").replace("\\>", ">") /* unescape tags escaped by the serializer */);
            }
        }
    }

    public String getOriginalText() {
        return this.originalText;
    }

    public String getOriginalReplaced() {
        return this.originalReplaced;
    }

    /**
     * Returns null until toLegacyText has run.
     */
    public String getLegacy() {
        return this.legacy;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ReadyComponentMessage other)) return false;
        return other.canEqual(this);
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof ReadyComponentMessage;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        // Calls getComponent, so printing a message parses and caches its component if that has
        // not happened yet.
        return "ReadyComponentMessage(originalText=" + this.getOriginalText() + ", originalReplaced=" + this.getOriginalReplaced()
                + ", component=" + this.getComponent() + ", legacy=" + this.getLegacy() + ")";
    }
}
