/*
 * Holds the animated hand captcha settings as a tree of public fields with defaults, which a YAML
 * serializer reads and writes through the SafeYamlSerializable base using the shared
 * SerializerConfig. The outer class holds one ANIMATED_HAND_CAPTCHA section and a version number.
 * That section nests the IMAGE_OFFSET and GLOWING_CIRCLE sub-sections, each exposed through Lombok
 * getters and an interface. The @Comment and @NewLine annotations carry the explanatory text and
 * spacing meant for the written file. IMP is a single shared instance created when the class
 * loads.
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
import net.caltano.nullcordx.config.SafeYamlSerializable;
import net.caltano.nullcordx.config.serializers.FilePathsSerializer;
import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CollectionType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Comment;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CommentValue;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.NewLine;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

@EqualsAndHashCode(callSuper = false)
public class AnimatedHandCaptchaSettings extends SafeYamlSerializable {

  /**
   * Built once and shared by every instance. It must stay above IMP, because static initializers
   * run in textual order and moving it below would pass null to the constructor when IMP is built.
   * The name styles mark fields as MACRO_CASE and nodes as KEBAB_CASE, the kebab form the comment
   * texts use for names like render-layer-templates.
   */
  @Transient
  private static final SerializerConfig config = new SerializerConfig.Builder()
          .setCommentValueIndent(1)
          .setFieldNameStyle(NameStyle.MACRO_CASE)
          .setNodeNameStyle(NameStyle.KEBAB_CASE)
          .registerSerializer(new ReadyComponentMessageSerializer())
          .registerSerializer(new FilePathsSerializer())
          .build();

  /**
   * Created during class initialization, so the first use of this class builds it with the
   * defaults below.
   */
  @Transient
  public static final AnimatedHandCaptchaSettings IMP = new AnimatedHandCaptchaSettings();

  public ANIMATED_HAND_CAPTCHA ANIMATED_HAND_CAPTCHA = new ANIMATED_HAND_CAPTCHA();

  public long CONFIG_VERSION = 1L;

  public AnimatedHandCaptchaSettings() {
    // The relative path resolves against the process working directory.
    super(Paths.get("NullCordX/captcha/animated-hand-captcha.yml"), config);
  }

  @EqualsAndHashCode
  @Comment({@CommentValue("Configuration for animated hand captcha")})
  public static class ANIMATED_HAND_CAPTCHA {

    @Comment({
      @CommentValue("How many animated hand captcha images to generate. A large number can take up a lot of RAM."),
      @CommentValue("If network_compression_threshold is -1 or the packet compression level is too low, the animated hand captcha can take up a lot of RAM."),
      @CommentValue("A large number of animated hand captcha is more difficult for an attacker to remember to solve on their own.")
    })
    public int IMAGES_COUNT = 600;

    // The default holds two groups: splitting on '>' gives three layers in the first and four in
    // the second, with Ripple in both. Arrays.asList yields a fixed-size list, while
    // @CollectionType names ArrayList as the collection type for this field.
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
      @CommentValue("You can add as many layers as you want and in any order you want.")
    })
    @CollectionType(ArrayList.class)
    public List<String> RENDER_LAYER_GROUPS = Arrays.asList("Hand-image>Ripple>Mirror", "Code>Curve>Hand-gradient>Ripple");

    // Same '>' layer syntax as the groups, but a single string rather than a list, so there is one
    // post-render chain; the default holds just the Dithering layer.
    @NewLine
    @Comment({
      @CommentValue("Configuration for post renders layers."),
      @CommentValue,
      @CommentValue("Same as render-layers-group, except that all specified layers will be applied to the rendered image after all groups have been merged."),
      @CommentValue("Useful if you need to overlay ripple or dithering on the finished image and not on each group separately."),
      @CommentValue("Disabled if empty.")
    })
    public String POST_RENDER = "Dithering";

    // Starts as an empty path list, so by default no GIF is given and, per the FRAMES_COUNT text,
    // that frame count applies.
    @NewLine
    @Comment({
      @CommentValue("Path to gif files (.gif file)"),
      @CommentValue("You can specify the path to the directory where all the gifs are located. The generator will try to load all the gifs.")
    })
    public FilePaths GIFS_PATH = new FilePaths(Collections.emptyList());

    // At 100 ms per frame the animation shows ten frames per second, so the default ten-frame
    // animation lasts one second per pass.
    @NewLine
    @Comment({@CommentValue("Delay between frames in milliseconds.")})
    public int ANIMATION_DELAY = 100;

    @NewLine
    @Comment({@CommentValue("Should the gif be animated in reverse?")})
    public boolean REVERSE_ANIMATION = false;

    @NewLine
    @Comment({
      @CommentValue("Should the animation animate backwards when reaching the end of the animation?"),
      @CommentValue("It will create a continuous animation effect.")
    })
    public boolean REVERSE_REPLAY_CYCLE = false;

    @NewLine
    @Comment({
      @CommentValue("How many times does the generator need to rotate the random frames? 0 - to disable."),
      @CommentValue("This option rotates each image chunk of the animated frame in the generated specified direction."),
      @CommentValue("The difference between this parameter and the rotation-framed layer is that this parameter saves the rotation of a piece of the image for each frame of the animation, which cannot be done with the rotation layer.")
    })
    public int RANDOM_FRAME_ROTATE_COUNT = 0;

    @NewLine
    @Comment({
      @CommentValue("How many frames should a GIF have? The more frames the better, but it consumes a lot of traffic and a lot of time to generate."),
      @CommentValue("This parameter is used only if GIF images for the generator are not specified.")
    })
    public int FRAMES_COUNT = 10;

    public IMAGE_OFFSET IMAGE_OFFSET = new IMAGE_OFFSET();

    public GLOWING_CIRCLE GLOWING_CIRCLE = new GLOWING_CIRCLE();

    // Implements ImageOffset, and @Getter generates an accessor for every field in this section.
    @Getter
    @EqualsAndHashCode
    @NewLine
    @Comment({@CommentValue("Configuration for image offset")})
    public static class IMAGE_OFFSET implements ImageOffset {

      @Comment({@CommentValue("Should the generator randomly move the image sideways in each frame?")})
      public boolean ENABLED = true;

      // With the defaults the image moves 4 pixels per frame on each axis and may change direction
      // every 5 frames, so one direction can carry it up to 20 pixels per axis first.
      @NewLine
      @Comment({@CommentValue("By how many pixels in the X direction should the image be shifted in the next frame?")})
      public int ANIMATION_X_MULTIPLICATION = 4;

      @NewLine
      @Comment({@CommentValue("By how many pixels in the Y direction should the image be shifted in the next frame?")})
      public int ANIMATION_Y_MULTIPLICATION = 4;

      @NewLine
      @Comment({@CommentValue("After how many frames should the generator randomly change direction?")})
      public int ANIMATION_ITERATION_CHANGE = 5;
    }

    // Implements GlowingCircle with Lombok accessors like IMAGE_OFFSET; unlike the offset section,
    // this one is disabled by default.
    @Getter
    @EqualsAndHashCode
    @NewLine
    @Comment({@CommentValue("Configuration for glowing circle generator")})
    public static class GLOWING_CIRCLE implements GlowingCircle {

      @Comment({
        @CommentValue("Should the generator generate a gif image based on the generated layers, in which everything will be filled with color except for certain areas that will move to the sides?"),
        @CommentValue("This will make it much harder for attackers to solve the captcha, as the attacker will need to parse EVERY frame in the animation in order to read the code and solve the captcha.")
      })
      public boolean ENABLED = false;

      @NewLine
      @Comment({@CommentValue("Should the generator create a circle that moves horizontally from the beginning to the end of the image?")})
      public boolean MAIN_CIRCLE = true;

      @NewLine
      @Comment({@CommentValue("How many small random circles should be generated? 0 - to disable.")})
      public int SMALL_CIRCLES_COUNT = 3;

      @NewLine
      @Comment({@CommentValue("How many degrees should the generator rotate the image each frame? 0 - to disable.")})
      public int RANDOM_ROTATION_DEGREES = 0;

      // Collections.emptyList gives an immutable empty default, which per the comment text leaves
      // the shadow layers off until a list is set.
      @NewLine
      @Comment({
        @CommentValue("What render layers should be on the shadow background?"),
        @CommentValue("Disabled if empty.")
      })
      @CollectionType(ArrayList.class)
      public List<String> SHADOW_RENDER_LAYERS = Collections.emptyList();
    }
  }
}
