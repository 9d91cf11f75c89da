/*
 * Holds the framed captcha settings as a YAML-backed object. The outer class passes a fixed file
 * path and a shared serializer configuration to SafeYamlSerializable, and holds one nested
 * FRAMED_CAPTCHA section with the image count, render layer groups, post-render layers and frame
 * sizes. Field initializers supply the defaults, and the annotations carry the comments and blank
 * lines written beside each key.
 */
package net.caltano.nullcordx.config.captcha;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import net.caltano.nullcordx.config.FrameSizes;
import net.caltano.nullcordx.config.SafeYamlSerializable;
import net.caltano.nullcordx.config.serializers.FrameSizesSerializer;
import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CollectionType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Comment;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CommentValue;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.NewLine;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

/**
 * With callSuper false, Lombok's equals and hashCode compare only FRAMED_CAPTCHA and
 * CONFIG_VERSION and ignore superclass state; static fields such as CONFIG and IMP take no part.
 */
@SuppressWarnings({"FieldMayBeFinal", "CanBeFinal", "unused", "MismatchedReadAndWriteOfArray", "MismatchedQueryAndUpdateOfCollection", "FieldCanBeLocal"})
@EqualsAndHashCode(callSuper = false)
public class FramedCaptchaSettings extends SafeYamlSerializable {

    // Field names are read as MACRO_CASE and written as KEBAB_CASE nodes, so IMAGES_COUNT becomes
    // images-count. This must stay above IMP: static initializers run in source order, and IMP's
    // constructor reads CONFIG, which would still be null if the two were swapped.
    @Transient
    private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
            .setCommentValueIndent(1)
            .setFieldNameStyle(NameStyle.MACRO_CASE)
            .setNodeNameStyle(NameStyle.KEBAB_CASE)
            .registerSerializer(new ReadyComponentMessageSerializer())
            .registerSerializer(new FrameSizesSerializer())
            .build();

    // Built during class initialization, so it holds the field-initializer defaults until the
    // superclass fills it from the file.
    @Transient
    public static final FramedCaptchaSettings IMP = new FramedCaptchaSettings();

    // Every instance gets the same relative path, resolved against the process working directory,
    // so all instances share one file location.
    public FramedCaptchaSettings() {
        super(Paths.get("NullCordX/captcha/framed-captcha.yml"), CONFIG);
    }

    // Lombok's value-based equals lets the outer class compare two settings objects by this
    // section's contents rather than by identity.
    @SuppressWarnings({"CanBeFinal", "unused"})
    @NoArgsConstructor
    @EqualsAndHashCode
    @Comment({@CommentValue("Configuration for framed captcha")})
    public static class FRAMED_CAPTCHA {

        // Default 500; this class applies no range check, so zero or negative values are kept as
        // given.
        @Comment({
                @CommentValue("How many framed captcha images to generate. A large number can take up a lot of RAM."),
                @CommentValue("If network_compression_threshold is -1 or the packet compression level is too low, the framed captcha can take up a lot of RAM."),
                @CommentValue("A large number of framed captcha is more difficult for an attacker to remember to solve on their own.")
        })
        public int IMAGES_COUNT = 500;

        // Each string is one group, with layer names separated by '>'; the default has two groups
        // of three and four layers. The Arrays.asList default is fixed-size, while @CollectionType
        // names ArrayList as the collection type for this field.
        @NewLine
        @Comment({
                @CommentValue("Configuration for render layers groups."),
                @CommentValue,
                @CommentValue("What is it and how does it work?"),
                @CommentValue("Render layer groups are the sequence of drawing elements on an image."),
                @CommentValue("For example, to draw a background image and glyphs on it, you first need to draw the background and then the glyphs,"),
                @CommentValue("if you do otherwise, the background will redraw the glyphs and you will not see them."),
                @CommentValue,
                @CommentValue("Why are these groups?"),
                @CommentValue("Each group is drawn separately to then merge them into one."),
                @CommentValue("This approach will allow, for example, to make specific glyphs with a gradient without affecting the background, since it is in a different group."),
                @CommentValue,
                @CommentValue("Use this character to separate layer: '>'"),
                @CommentValue("To create a new group just make a new element. For example: - \"Code>Curve\" "),
                @CommentValue,
                @CommentValue("See render-layer-templates to see or customize the current layer templates."),
                @CommentValue("You can add as many layers as you want and in any order you want."),
        })
        @CollectionType(ArrayList.class)
        public List<String> RENDER_LAYER_GROUPS = Arrays.asList("Framed-image>Ripple>Mirror", "Code>Curve>Framed-gradient>Ripple");

        // One '>'-separated chain applied to the merged image; the default names the single layer
        // Dithering.
        @NewLine
        @Comment({
                @CommentValue("Configuration for post renders layers."),
                @CommentValue,
                @CommentValue("Same as render-layers-group, except that all specified layers will be applied to the rendered image after all groups have been merged."),
                @CommentValue("Useful if you need to overlay ripple or dithering on the finished image and not on each group separately."),
                @CommentValue("Disabled if empty.")
        })
        public String POST_RENDER = "Dithering";

        // Each entry is rows, then 'x', then columns, so "3x4" means three rows and four columns;
        // the seven defaults run from 2x2 to 4x4 with both orientations of each non-square size.
        @NewLine
        @Comment({
                @CommentValue("Configuration for frame sizes."),
                @CommentValue,
                @CommentValue("What specific frame sizes should the generator generate?"),
                @CommentValue("You can specify exact frame sizes, such as 2x2 or 3x3, and the generator will use a random size from those specified."),
                @CommentValue("Also, you can specify as many frames as you like and any size, including any arbitrary size, but please note that there must be a delimiter between the numbers as the 'x' symbol"),
                @CommentValue("For example: 2x2 or 3x2 or 4x4. Please note that the first number is the row of the frame, the second number is its column.")
        })
        public FrameSizes FRAME_SIZES = new FrameSizes(Arrays.asList("2x2", "2x3", "3x2", "3x3", "3x4", "4x3", "4x4"));
    }

    // Non-null on a new instance; Java tells this field apart from the nested class of the same
    // name by context.
    public FRAMED_CAPTCHA FRAMED_CAPTCHA = new FRAMED_CAPTCHA();

    public long CONFIG_VERSION = 1;
}
