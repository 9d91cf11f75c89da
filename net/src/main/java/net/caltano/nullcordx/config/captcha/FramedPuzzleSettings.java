/*
 * Holds the framed puzzle settings as a YAML-backed object bound to its own file. The shared
 * serializer configuration is passed together with that path to SafeYamlSerializable. One nested
 * FRAMED_PUZZLE section carries the image count, layer groups, post-render chain, rotation chance
 * and frame sizes. Defaults come from the field initializers, and the annotations supply the text
 * written next to each key.
 */
package net.caltano.nullcordx.config.captcha;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * Because callSuper is false, equality and hash code depend only on the FRAMED_PUZZLE section and
 * CONFIG_VERSION, never on superclass or static state.
 */
@SuppressWarnings({"FieldMayBeFinal", "CanBeFinal", "unused", "MismatchedReadAndWriteOfArray", "MismatchedQueryAndUpdateOfCollection", "FieldCanBeLocal"})
@EqualsAndHashCode(callSuper = false)
public class FramedPuzzleSettings extends SafeYamlSerializable {

    // Converts MACRO_CASE field names to KEBAB_CASE keys, so ROTATION_CHANCE is stored as
    // rotation-chance, and indents comment text by one. Declared before IMP on purpose: static
    // fields initialize top to bottom, and IMP's constructor passes CONFIG to the superclass,
    // which would get null otherwise.
    @Transient
    private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
            .setCommentValueIndent(1)
            .setFieldNameStyle(NameStyle.MACRO_CASE)
            .setNodeNameStyle(NameStyle.KEBAB_CASE)
            .registerSerializer(new ReadyComponentMessageSerializer())
            .registerSerializer(new FrameSizesSerializer())
            .build();

    // @Transient keeps this static instance, like CONFIG, out of the fields written to the file.
    @Transient
    public static final FramedPuzzleSettings IMP = new FramedPuzzleSettings();

    // The path is relative, so its location depends on the process working directory, and every
    // instance targets the same file.
    public FramedPuzzleSettings() {
        super(Paths.get("NullCordX/captcha/framed-puzzle.yml"), CONFIG);
    }

    // Lombok generates equals and hashCode over all five fields, so two sections match only when
    // every value, including the list and FrameSizes contents, is equal.
    @SuppressWarnings({"CanBeFinal", "unused"})
    @NoArgsConstructor
    @EqualsAndHashCode
    @Comment({@CommentValue("Configuration for framed puzzle")})
    public static class FRAMED_PUZZLE {

        // Defaults to 500; any int is accepted here without bounds checking.
        @Comment({
                @CommentValue("How many framed puzzle images to generate. A large number can take up a lot of RAM."),
                @CommentValue("If network_compression_threshold is -1 or the packet compression level is too low, the framed puzzle can take up a lot of RAM."),
                @CommentValue("A large number of framed puzzle is more difficult for an attacker to remember to solve on their own.")
        })
        public int IMAGES_COUNT = 500;

        // The default is one group of five layers applied in the order Image, Dithering, Ripple,
        // Noise, Mirror. Collections.singletonList cannot be modified, and @CollectionType gives
        // ArrayList as the list type for this field.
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
        public List<String> RENDER_LAYER_GROUPS = Collections.singletonList("Image>Dithering>Ripple>Noise>Mirror");

        // Empty by default, which the comment text describes as disabling the post-render step for
        // puzzles.
        @NewLine
        @Comment({
                @CommentValue("Configuration for post renders layers."),
                @CommentValue,
                @CommentValue("Same as render-layers-group, except that all specified layers will be applied to the rendered image after all groups have been merged."),
                @CommentValue("Useful if you need to overlay ripple or dithering on the finished image and not on each group separately."),
                @CommentValue("Disabled if empty.")
        })
        public String POST_RENDER = "";

        // A fraction from 0.0 to 1.0, not a 0–100 number; the default 1.0 stands for 100%, and
        // 0.25 would stand for one image in four.
        @NewLine
        @Comment({
                @CommentValue("What is the chance to rotate images?"),
                @CommentValue("In percent. 1.0 - 100%, 0.0 - 0%, 0.5 - 50%"),
        })
        public double ROTATION_CHANCE = 1.0;

        // Sizes are written rows x columns, so "2x3" is two rows by three columns; the defaults
        // list seven sizes, from 2x2 up to 4x4.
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

    // Starts as a default section, so it is never null after construction.
    public FRAMED_PUZZLE FRAMED_PUZZLE = new FRAMED_PUZZLE();

    // A top-level number, default 1, that counts in equals and hashCode along with the section.
    public long CONFIG_VERSION = 1;
}
