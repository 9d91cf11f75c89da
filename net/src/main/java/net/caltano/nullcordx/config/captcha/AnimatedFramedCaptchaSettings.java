/*
 * Holds the settings for the animated framed captcha generator as a tree of public fields that a
 * YAML serializer reads from and writes to one file. The outer class ties the tree to its file
 * path and to a serializer config that sets how names are styled and which custom types can be
 * converted. The nested classes group the generator options: layer groups, frame sizes, GIF
 * sources, timing, image offset and glowing circle. One shared instance, IMP, is built when the
 * class loads, and every initial value below is the default that a fresh instance holds.
 */
package net.caltano.nullcordx.config.captcha;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import net.caltano.nullcordx.config.FilePaths;
import net.caltano.nullcordx.config.FrameSizes;
import net.caltano.nullcordx.config.SafeYamlSerializable;
import net.caltano.nullcordx.config.serializers.FilePathsSerializer;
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
 * Lombok builds equals and hashCode from the non-static fields, so two settings objects compare
 * equal when every nested value matches; the nested classes carry the same annotation, so the
 * comparison goes down by value and not by reference.
 */
@EqualsAndHashCode
public class AnimatedFramedCaptchaSettings extends SafeYamlSerializable {
    /**
     * Field names are written in macro case and emitted as kebab-case keys, which is why the
     * annotation texts speak of names like render-layer-templates. The registered serializers
     * convert the custom value types FilePaths and FrameSizes.
     */
    @Transient private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
            .setCommentValueIndent(1)
            .setFieldNameStyle(NameStyle.MACRO_CASE)
            .setNodeNameStyle(NameStyle.KEBAB_CASE)
            .registerSerializer(new ReadyComponentMessageSerializer())
            .registerSerializer(new FilePathsSerializer())
            .registerSerializer(new FrameSizesSerializer())
            .build();

    /**
     * This must stay below CONFIG: static fields initialize in textual order, so moving it above
     * would pass a null config to the constructor.
     */
    @Transient public static final AnimatedFramedCaptchaSettings IMP = new AnimatedFramedCaptchaSettings();

    public ANIMATED_FRAMED_CAPTCHA ANIMATED_FRAMED_CAPTCHA = new ANIMATED_FRAMED_CAPTCHA();
    /**
     * Stored in the same file beside the captcha section, starting at 1.
     */
    public long CONFIG_VERSION = 1;

    public AnimatedFramedCaptchaSettings() {
        // The relative path resolves against the process working directory, not against the
        // location of the class.
        super(Paths.get("NullCordX/captcha/animated-framed-captcha.yml"), CONFIG);
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Comment(@CommentValue("Configuration for animated framed captcha"))
    @EqualsAndHashCode
    public static class ANIMATED_FRAMED_CAPTCHA {
        @Comment({@CommentValue("How many animated framed captcha images to generate. A large number can take up a lot of RAM."),
                @CommentValue("If network_compression_threshold is -1 or the packet compression level is too low, the animated framed captcha can take up a lot of RAM."),
                @CommentValue("A large number of animated framed captcha is more difficult for an attacker to remember to solve on their own.")})
        public int IMAGES_COUNT = 250;

        @NewLine
        @Comment({@CommentValue("Configuration for render layers groups."), @CommentValue,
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
                @CommentValue("You can add as many layers as you want and in any order you want.")})

        @CollectionType(ArrayList.class)
        public List<String> RENDER_LAYER_GROUPS = Arrays.asList("Framed-image>Ripple>Mirror", "Code>Curve>Framed-gradient>Ripple");

        @NewLine
        @Comment({@CommentValue("Configuration for post renders layers."), @CommentValue,
        @CommentValue("Same as render-layers-group, except that all specified layers will be applied to the rendered image after all groups have been merged."),
        @CommentValue("Useful if you need to overlay ripple or dithering on the finished image and not on each group separately."),
        @CommentValue("Disabled if empty.")})
        public String POST_RENDER = "Dithering";

        @NewLine
        @Comment({@CommentValue("Configuration for frame sizes."), @CommentValue,
                @CommentValue("What specific frame sizes should the generator generate?"),
                @CommentValue("You can specify exact frame sizes, such as 2x2 or 3x3, and the generator will use a random size from those specified."),
                @CommentValue("Also, you can specify as many frames as you like and any size, including any arbitrary size, but please note that there must be a delimiter between the numbers as the 'x' symbol"),
                @CommentValue("For example: 2x2 or 3x2 or 4x4. Please note that the first number is the row of the frame, the second number is its column.")})

        public FrameSizes FRAME_SIZES = new FrameSizes(Arrays.asList("2x2", "3x3"));

        @NewLine
        @Comment({@CommentValue("Path to gif files (.gif file)"),
                @CommentValue("You can specify the path to the directory where all the gifs are located. The generator will try to load all the gifs.")
        })
        public FilePaths GIFS_PATH = new FilePaths(Collections.emptyList());

        @NewLine
        @Comment(@CommentValue("Delay between frames in milliseconds."))
        public int ANIMATION_DELAY = 100;

        @NewLine
        @Comment(@CommentValue("Should the gif be animated in reverse?"))
        public boolean REVERSE_ANIMATION = false;

        @NewLine
        @Comment({@CommentValue("Should the animation animate backwards when reaching the end of the animation?"), @CommentValue("It will create a continuous animation effect.")})
        public boolean REVERSE_REPLAY_CYCLE = false;

        @NewLine
        @Comment({@CommentValue("How many times does the generator need to rotate the random frames? 0 - to disable."),
                @CommentValue("This option rotates each image chunk of the animated frame in the generated specified direction."),
                @CommentValue("The difference between this parameter and the rotation-framed layer is that this parameter saves the rotation of a piece of the image for each frame of the animation, which cannot be done with the rotation layer.")})
        public int RANDOM_FRAME_ROTATE_COUNT = 0;

        @NewLine
        @Comment({@CommentValue("How many frames should a GIF have? The more frames the better, but it consumes a lot of traffic and a lot of time to generate."),
                @CommentValue("This parameter is used only if GIF images for the generator are not specified.")})

        public int FRAMES_COUNT = 10;

        /**
         * Written as a nested section of its own in the file, as is GLOWING_CIRCLE below.
         */
        public IMAGE_OFFSET IMAGE_OFFSET = new IMAGE_OFFSET();

        public GLOWING_CIRCLE GLOWING_CIRCLE = new GLOWING_CIRCLE();

        @NewLine
        @Comment(@CommentValue("Configuration for image offset"))
        @Getter
        @EqualsAndHashCode
        public static class IMAGE_OFFSET implements ImageOffset {
            @Comment(@CommentValue("Should the generator randomly move the image sideways in each frame?"))
            public boolean ENABLED = true;

            @NewLine
            @Comment(@CommentValue("By how many pixels in the X direction should the image be shifted in the next frame?"))
            public int ANIMATION_X_MULTIPLICATION = 4;

            @NewLine
            @Comment(@CommentValue("By how many pixels in the Y direction should the image be shifted in the next frame?"))
            public int ANIMATION_Y_MULTIPLICATION = 4;

            @NewLine
            @Comment(@CommentValue("After how many frames should the generator randomly change direction?"))
            public int ANIMATION_ITERATION_CHANGE = 5;
        }

        @NewLine
        @Comment(@CommentValue("Configuration for glowing circle generator"))
        @Getter
        @EqualsAndHashCode
        public static class GLOWING_CIRCLE implements GlowingCircle {
            @Comment({@CommentValue("Should the generator generate a gif image based on the generated layers, in which everything will be filled with color except for certain areas that will move to the sides?"),
                    @CommentValue("This will make it much harder for attackers to solve the captcha, as the attacker will need to parse EVERY frame in the animation in order to read the code and solve the captcha.")})
            public boolean ENABLED = false;

            @NewLine
            @Comment(@CommentValue("Should the generator create a circle that moves horizontally from the beginning to the end of the image?"))
            public boolean MAIN_CIRCLE = true;

            @NewLine
            @Comment(@CommentValue("How many small random circles should be generated? 0 - to disable."))
            public int SMALL_CIRCLES_COUNT = 3;

            @NewLine
            @Comment(@CommentValue("How many degrees should the generator rotate the image each frame? 0 - to disable."))
            public int RANDOM_ROTATION_DEGREES = 0;

            @NewLine
            @Comment({@CommentValue("What render layers should be on the shadow background?"),
                    @CommentValue("Disabled if empty.")})
            @CollectionType(ArrayList.class)
            public List<String> SHADOW_RENDER_LAYERS = Collections.emptyList();

        }
    }

}
