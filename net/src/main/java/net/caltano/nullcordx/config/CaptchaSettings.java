/*
 * Defines the captcha configuration as a tree of plain objects whose public fields, with their
 * initial values, are the defaults for a YAML file at NullCordX/captcha/captcha.yml. The root
 * holds one CAPTCHA section of generator settings, and that section holds RENDER_LAYER_TEMPLATES:
 * one insertion-ordered map per layer type, keyed by a layer name the user picks. The shared
 * SerializerConfig maps MACRO_CASE field names to kebab-case nodes, while the @Comment and
 * @NewLine annotations carry the text and spacing meant for that file. Several defaults refer to
 * other layers by their map key as plain strings, so keys and references must be changed together.
 * Every class here has Lombok-generated equals and hashCode, so two settings trees compare by
 * value down to each template.
 */
package net.caltano.nullcordx.config;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import net.caltano.nullcordx.config.serializers.FilePathsSerializer;
import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CollectionType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Comment;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CommentValue;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.MapType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.NewLine;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

/**
 * Lombok builds equals and hashCode from the instance fields CAPTCHA and CONFIG_VERSION; callSuper
 * = false leaves any state held by SafeYamlSerializable out of the comparison, and static fields
 * such as CONFIG and IMP are never part of it.
 */
@EqualsAndHashCode(callSuper = false)
public class CaptchaSettings extends SafeYamlSerializable {

  @Transient
  private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
      .setCommentValueIndent(1)
      .setFieldNameStyle(NameStyle.MACRO_CASE)
      .setNodeNameStyle(NameStyle.KEBAB_CASE)
      .registerSerializer(new ReadyComponentMessageSerializer())
      .registerSerializer(new FilePathsSerializer())
      .build();
  @Transient
  public static final CaptchaSettings IMP = new CaptchaSettings();

  /**
   * The only settings section at the top level. The field and its type share the spelling CAPTCHA;
   * Java reads the bare word as the field in expressions and as the nested class in type
   * positions, so both uses compile without qualification.
   */
  public CAPTCHA CAPTCHA = new CAPTCHA();

  /**
   * Ordinary public field, so it is serialized as config-version and takes part in equals like any
   * other setting; a fresh instance carries 2.
   */
  public long CONFIG_VERSION = 2L;

  /**
   * Runs the superclass constructor first; the field initializers of this class (CAPTCHA,
   * CONFIG_VERSION) run only after super returns, so the superclass constructor still sees CAPTCHA
   * as null.
   */
  public CaptchaSettings() {
    // The path is relative, with no root, so file operations on it resolve against the process
    // working directory rather than any fixed location.
    super(Paths.get("NullCordX", "captcha", "captcha.yml"), CONFIG);
  }

  /**
   * Equality here covers every field of the section, including the COLORS list and the nested
   * RENDER_LAYER_TEMPLATES, so changing any single default, down to one template value, makes two
   * instances unequal.
   */
  @EqualsAndHashCode(callSuper = false)
  @Comment({
      @CommentValue("Configuration for common captcha customization."),
      @CommentValue,
      @CommentValue("Warning! By default the captcha is allocated in direct memory, not in the one you usually specify via the '-Xmx' argument."),
      @CommentValue("Usually the size of direct memory is the same as '-Xmx', but this memory is not the same!"),
      @CommentValue("Keep this in mind when generating a large number of images."),
      @CommentValue("You can change the in-memory packets caching behavior in the config.yml configuration.")
  })
  @SuppressWarnings({"unused"})
  public static class CAPTCHA {

    // -1 is the sentinel for all processor threads; any other value is kept as the count. This
    // class stores the number as read and does no clamping, so 0 or another negative is passed on
    // unchanged.
    @Comment(@CommentValue("How many threads to use to generate captcha. -1 uses all available threads of the current processor."))
    public int THREADS_FOR_GENERATION = -1;

    // In minutes, so the default 120 means a regeneration every two hours; like
    // THREADS_FOR_GENERATION it uses -1 as its off value.
    @NewLine
    @Comment(@CommentValue("How often the captcha should regenerate itself in minutes. -1 to disable."))
    public int AUTO_REGENERATE_TIME = 120;

    // With the default false the regeneration messages stay visible; only true hides them.
    @NewLine
    @Comment(@CommentValue("Should hide messages about automatic captcha generation?"))
    public boolean AUTO_REGENERATE_HIDE_MESSAGES = false;

    // Held as a free-form String rather than an enum, so nothing in this class limits it to none,
    // bin or binz. The default binz is the compressed choice, which is the setting the disk-space
    // warning above points toward.
    @NewLine
    @Comment({
        @CommentValue("What type of captcha cache to use?"),
        @CommentValue("If a cache is used, the generator will save all captcha variants to disk."),
        @CommentValue("On the next initializations, the captcha will be immediately loaded from disk to save time."),
        @CommentValue("The captcha cache will automatically be deleted when the configuration settings are changed or if the captcha has been shown to the player at least 1 time."),
        @CommentValue,
        @CommentValue("Available types:"),
        @CommentValue("none - The cache is not used. The captcha will not be saved to disk, which means that captcha will be initialized each time."),
        @CommentValue("bin - Cache using bin format. Such files store the captcha in its original form, just like it is stored in RAM, making it possible to quickly write and read them."),
        @CommentValue("binz - Cache using binz format. Such files store the captcha in its original form, just like in RAM, but they are compressed using the fast gzip algorithm."),
        @CommentValue,
        @CommentValue("Warning! When generating a large number of captchas and without using compression, the captcha can take up gigabytes of disk space.")
    })
    public String CAPTCHA_CACHE_TYPE = "binz";

    // Offers none, png and bin; unlike the captcha, gif and font caches it has no binz option, and
    // its default is png rather than binz.
    @NewLine
    @Comment({
        @CommentValue("What type of image cache to use?"),
        @CommentValue("If a cache is used, the generator will save all image variants to disk."),
        @CommentValue("On the next initializations, the images will be immediately loaded from disk to save time."),
        @CommentValue,
        @CommentValue("Available types:"),
        @CommentValue("none - The cache is not used. The images will not be saved to disk, which means that images of all sizes will be initialized each time."),
        @CommentValue("png - Cache using png format. Such files are usually compressed, which can affect reading and writing from disk."),
        @CommentValue("bin - Cache using bin format. Such files store the image in its original form, just like it is stored in RAM, making it possible to quickly write and read them.")
    })
    public String IMAGES_CACHE_TYPE = "png";

    // The only cache setting with four choices, adding gif to none, bin and binz; like the captcha
    // and font caches it defaults to binz.
    @NewLine
    @Comment({
        @CommentValue("What type of gif cache to use?"),
        @CommentValue("If a cache is used, the generator will save all gif variants to disk."),
        @CommentValue("On the next initializations, the gifs will be immediately loaded from disk to save time."),
        @CommentValue,
        @CommentValue("Available types:"),
        @CommentValue("none - The cache is not used. The gifs will not be saved to disk, which means that gifs of all sizes and frames will be initialized each time."),
        @CommentValue("gif - Cache using gif format. The gifs will be encoded in the original gif format, which can save a lot of space, but it can take a long time to create the file."),
        @CommentValue("bin - Cache using bin format. Such files store the gif in its original form, just like it is stored in RAM, making it possible to quickly write and read them."),
        @CommentValue("binz - Cache using binz format. Such files store the gif in its original form, just like in RAM, but they are compressed using the fast gzip algorithm.")
    })
    public String GIFS_CACHE_TYPE = "binz";

    // Same three choices as the captcha cache, none, bin and binz, with binz as the default.
    @NewLine
    @Comment({
        @CommentValue("What type of fonts cache to use?"),
        @CommentValue("If a cache is used, the generator will save all fonts variants to disk."),
        @CommentValue("On the next initializations, the fonts will be immediately loaded from disk to save time."),
        @CommentValue,
        @CommentValue("Available types:"),
        @CommentValue("none - The cache is not used. The fonts will not be saved to disk, which means that fonts of all sizes will be initialized each time."),
        @CommentValue("bin - Cache using bin format. Such files store the font in its original form, just like it is stored in RAM, making it possible to quickly write and read them."),
        @CommentValue("binz - Cache using binz format. Such files store the font in its original form, just like in RAM, but they are compressed using the fast gzip algorithm.")
    })
    public String FONTS_CACHE_TYPE = "binz";

    // Stored as a plain string, so the value has to be spelled exactly as one of the five
    // upper-case mode names listed; the default QUALITY sits between BALANCED and ULTRA_QUALITY.
    @NewLine
    @Comment({
        @CommentValue("Which image resize mode to use?"),
        @CommentValue,
        @CommentValue("Available modes:"),
        @CommentValue("SPEED - Used to indicate that the scaling implementation should scale as fast as possible."),
        @CommentValue("AUTOMATIC - Used to indicate that the scaling implementation should decide which method to use in order to get the best looking scaled image in the least amount of time."),
        @CommentValue("BALANCED - Used to indicate that the scaling implementation should use a scaling operation balanced between SPEED and QUALITY."),
        @CommentValue("QUALITY - Used to indicate that the scaling implementation should do everything it can to create as nice of a result as possible."),
        @CommentValue("ULTRA_QUALITY - Used to indicate that the scaling implementation should go above and beyond the work done by QUALITY to make the image look exceptionally good at the cost of more processing time.")
    })
    public String IMAGE_RESIZE_MODE = "QUALITY";

    // Created eagerly, so a fresh CAPTCHA already holds every default template map filled by that
    // class's initializer block. The @NewLine and @Comment for this section sit on the class
    // declaration below, not on this field.
    public RENDER_LAYER_TEMPLATES RENDER_LAYER_TEMPLATES = new RENDER_LAYER_TEMPLATES();

    // Defaults to false, so by the note above the palette is not kept resident between
    // generations; USE_ONLY_1_8_PALETTE below is a separate switch and this class does not tie the
    // two together.
    @NewLine
    @Comment({
        @CommentValue("Load always color palette in memory?"),
        @CommentValue("If enabled, when attempting to generate a captcha, the palette will be loaded into memory once instead of each time it is loaded into memory."),
        @CommentValue("This also means that there will always be around 64MB allocated for this palette, even when no captcha is generated.")
    })
    public boolean ALWAYS_LOAD_MAP_PALETTE = false;

    // Also false by default, so out of the box the full palette is used rather than the smaller
    // 1.8 one.
    @NewLine
    @Comment({
        @CommentValue("Should the generator use a single color palette from game version 1.8?"),
        @CommentValue("This can save a lot of memory."),
        @CommentValue("The palette for version 1.8 is fully compatible with the latest versions, but contains much fewer colors."),
        @CommentValue("It is recommended to use dithering to soften the difference.")
    })
    public boolean USE_ONLY_1_8_PALETTE = false;

    // Defaults to true; it is a plain switch with no value beyond on and off.
    @NewLine
    @Comment({
        @CommentValue("Should the generator call the garbage collector after each captcha generation?"),
        @CommentValue("You can turn this off if you experience problems with captcha regeneration periodically.")
    })
    public boolean CALL_GC_AFTER_GENERATION = true;

    // Milliseconds, so the default 15000 equals 15 seconds; a captcha whose animation runs longer
    // than that is the case the note above warns about.
    @NewLine
    @Comment({
        @CommentValue("After how many milliseconds should the proxy think that a captcha that has become dirty is ready for auto regeneration?"),
        @CommentValue("Increase this value for captcha that have a long animation, otherwise it may lead to an error during regeneration during the animation for the player.")
    })
    public int MAX_DIRTY_CAPTCHA_TIME = 15000;

    // Holds 244 entries, each a '#' followed by six hex digits. Arrays.asList returns a fixed-size
    // list, so add or remove on this default throws UnsupportedOperationException while set can
    // still replace an entry. @CollectionType names ArrayList as the collection class for this
    // field.
    @NewLine
    @Comment(@CommentValue("What colors to use for glyphs? Only hex allowed."))
    @CollectionType(ArrayList.class)
    public List<String> COLORS = Arrays.asList(
        "#5A7E28", "#6E9A30", "#7FB238", "#435E1E", "#AEA473", "#D5C98D", "#F7E9A3", "#837B56",
        "#8C8C8C", "#ACACAC", "#C7C7C7", "#696969", "#B40000", "#DC0000", "#FF0000", "#870000",
        "#7171B4", "#8A8ADC", "#A0A0FF", "#555587", "#767676", "#909090", "#A7A7A7", "#585858",
        "#005800", "#006B00", "#007C00", "#004200", "#B4B4B4", "#DCDCDC", "#FFFFFF", "#878787",
        "#747782", "#8D919F", "#A4A8B8", "#575961", "#6B4D36", "#825E42", "#976D4D", "#503A29",
        "#4F4F4F", "#616161", "#707070", "#3B3B3B", "#2D2DB4", "#3737DC", "#4040FF", "#222287",
        "#655433", "#7B673E", "#8F7748", "#4C3F26", "#B4B2AD", "#DCD9D3", "#FFFCF5", "#878582",
        "#985A24", "#BA6E2C", "#D87F33", "#72431B", "#7E3698", "#9A42BA", "#B24CD8", "#5E2872",
        "#486C98", "#5884BA", "#6699D8", "#365172", "#A2A224", "#C6C62C", "#E5E533", "#79791B",
        "#5A9012", "#6EB016", "#7FCC19", "#436C0D", "#AB5A74", "#D16E8E", "#F27FA5", "#804357",
        "#363636", "#424242", "#4C4C4C", "#282828", "#6C6C6C", "#848484", "#999999", "#515151",
        "#365A6C", "#426E84", "#4C7F99", "#284351", "#5A2C7E", "#6E369A", "#7F3FB2", "#43215E",
        "#24367E", "#2C429A", "#334CB2", "#1B285E", "#483624", "#58422C", "#664C33", "#36281B",
        "#485A24", "#586E2C", "#667F33", "#36431B", "#6C2424", "#842C2C", "#993333", "#511B1B",
        "#121212", "#161616", "#191919", "#0D0D0D", "#B0A836", "#D8CD42", "#FAEE4D", "#847E29",
        "#419B96", "#4FBDB8", "#5CDBD5", "#317471", "#345AB4", "#406EDC", "#4A80FF", "#274487",
        "#009929", "#00BB32", "#00D93A", "#00731F", "#5B3D23", "#6F4A2A", "#815631", "#442E1A",
        "#4F0100", "#610200", "#700200", "#3B0100", "#947D72", "#B4998B", "#D1B1A1", "#6F5E55",
        "#703A19", "#89471F", "#9F5224", "#542B13", "#693D4C", "#814B5D", "#95576C", "#4F2E39",
        "#4F4C61", "#615D77", "#706C8A", "#3B3949", "#835E19", "#A0731F", "#BA8524", "#624613",
        "#495325", "#59652E", "#677535", "#373E1C", "#713637", "#8A4243", "#A04D4E", "#552929",
        "#281D19", "#31231E", "#392923", "#1E1613", "#5F4C45", "#745C55", "#876B62", "#473934",
        "#3D4141", "#4B4F4F", "#575C5C", "#2E3131", "#56343E", "#693F4C", "#7A4958", "#41272F",
        "#362C41", "#42354F", "#4C3E5C", "#282131", "#362319", "#422B1E", "#4C3223", "#281A13",
        "#363A1E", "#424724", "#4C522A", "#282B16", "#642A20", "#7B3428", "#8E3C2E", "#4B2018",
        "#1A100B", "#20130E", "#251610", "#140C08", "#852223", "#A3292A", "#BD3031", "#64191A",
        "#682C44", "#803654", "#943F61", "#4E2133", "#411214", "#4F1619", "#5C191D", "#310D0F",
        "#10595F", "#136D74", "#167E86", "#0C4347", "#296463", "#327B79", "#3A8E8C", "#1F4B4A",
        "#3D1F2C", "#4A2635", "#562C3E", "#2E1721", "#0E7F5E", "#119B73", "#14B485", "#0B5F46",
        "#474747", "#565656", "#646464", "#353535", "#987C68", "#BA977F", "#D8AF93", "#725D4E",
        "#5A766A", "#6E9081", "#7FA796", "#43584F"
    );

    // Equality covers all eighteen template maps. Map equality compares entries regardless of
    // order, so two instances holding the same templates under the same keys are equal even if
    // their keys were inserted in a different order.
    @EqualsAndHashCode(callSuper = false)
    @NewLine
    @Comment({
        @CommentValue("Configuration for render layer templates."),
        @CommentValue,
        @CommentValue("Render layer templates are a convenient way to customize the parameters of each layer separately, creating different templates with different settings."),
        @CommentValue("Each template has its own type. For now, here is the list of configurable templates:"),
        @CommentValue,
        @CommentValue("Image - Is a simple image, usually it is in the very first layer"),
        @CommentValue("Curve - Random line, usually used to complicate the code"),
        @CommentValue("Gradient - Fills an image with a gradient (iridescent colors)"),
        @CommentValue("Ripple - Distorts images, making them completely unpredictable"),
        @CommentValue("Noise - Adds random noise (random color of pixels in a random place) to the whole image"),
        @CommentValue("Splitter - Divides the image into fragments and then shuffles them in random order"),
        @CommentValue("Rotation - Rotates the image in a random direction"),
        @CommentValue("Transparent - Adds an alpha value (transparency level) to each pixel in this image, creating a transparent effect when applied to a background."),
        @CommentValue("Mirror - Mirrors the entire image horizontally"),
        @CommentValue("Colorize - Paints the specified layer the specified color. Can be useful for cases of overlaying transparency for curve"),
        @CommentValue("Chance - Paints the specified layer only if there is a successful chance"),
        @CommentValue("Code - The code or text that is drawn on the captcha, usually this is the code that you need to enter from the image"),
        @CommentValue("Arithmetic - Same as code, but except that the user needs to solve an arithmetic example"),
        @CommentValue("Number-spelling - Same as code, but except that the user needs to answer in numbers (for example, 241 - two hundred forty one)"),
        @CommentValue("Random - Randomly selects a layer from its list for rendering. Can be useful for rendering certain layers randomly"),
        @CommentValue("Copy - Copies the previous layer under the specified ID to temporary storage so that this image can be retrieved later"),
        @CommentValue("Paste - Inserts the specified image by ID that was previously saved through the save layer"),
        @CommentValue("Groups - A layer that uses layer group rendering logic to combine all layers into one finished image. Useful if you need more specific settings for captcha rendering"),
        @CommentValue,
        @CommentValue("Layers that cannot be configured and have a constant name:"),
        @CommentValue,
        @CommentValue("Dithering - Mixes different colors, allows you to achieve a better transition of colors in conditions of a limited number of colors"),
        @CommentValue,
        @CommentValue("Each layer has its own custom name, you can add and name as many layers as you like."),
        @CommentValue("By default, the name of a configurable layer is equal to its type, however, you can change this to your liking."),
        @CommentValue("If you have any questions about how it works feel free to ask on Discord.")
    })
    @SuppressWarnings({"unused"})
    public static class RENDER_LAYER_TEMPLATES {

      // The only map created at its declaration; the other seventeen are assigned in the
      // initializer block below. Both styles work because field initializers and instance
      // initializer blocks run in text order, so this map already exists when the block makes its
      // first put.
      @Comment({
          @CommentValue("Configuration for image layer templates."),
          @CommentValue,
          @CommentValue("images - Paths to images files (.png, .jpg, .bmp, .wbmp file)"),
          @CommentValue("You can specify the path to the directory where all the images are located. The generator will try to load all the images."),
          @CommentValue("ignore-transparent - Whether transparent pixels should be ignored")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, IMAGE_LAYER_TEMPLATE> IMAGE_LAYER_TEMPLATES = new LinkedHashMap<>();

      // Declared without a value and assigned in the initializer block, so it holds null only
      // until that block runs during construction. Defaults are curve and complicated-curve.
      @NewLine
      @Comment({
          @CommentValue("Configuration for curve layer templates."),
          @CommentValue,
          @CommentValue("count - How many random lines need to be generated?"),
          @CommentValue("size - Random lines size in pixels"),
          @CommentValue("first-offset - Modifier for changing the first offset of a line start"),
          @CommentValue("second-offset - Modifier for changing the second offset of a line start"),
          @CommentValue("cap-type - Available types: BUTT, ROUND, SQUARE"),
          @CommentValue("join-type - Available types: MITER, ROUND, BEVEL")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, CURVE_LAYER_TEMPLATE> CURVE_LAYER_TEMPLATES;

      // min-colors and max-colors bound a count of colors; this class does not check that the
      // minimum is at most the maximum.
      @NewLine
      @Comment({
          @CommentValue("Configuration for gradient layer templates."),
          @CommentValue,
          @CommentValue("min-colors - Minimum number of random colors for a gradient"),
          @CommentValue("max-colors - Maximum number of random colors for a gradient"),
          @CommentValue("ignore-transparent - Whether transparent pixels should be ignored")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, GRADIENT_LAYER_TEMPLATE> GRADIENT_LAYER_TEMPLATES;

      // Both values are doubles; the default template distorts ten times as much in width as in
      // height.
      @NewLine
      @Comment({
          @CommentValue("Configuration for ripple layer templates."),
          @CommentValue,
          @CommentValue("width - How much to distort images in width?"),
          @CommentValue("height - How much to distort images in height?")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, RIPPLE_LAYER_TEMPLATE> RIPPLE_LAYER_TEMPLATES;

      // The value is a fraction, not a number out of 100: the default 0.02 stands for 2%.
      @NewLine
      @Comment({
          @CommentValue("Configuration for noise layer templates."),
          @CommentValue,
          @CommentValue("percent - How often to generate noises? In percent. 1.0 - 100%, 0.0 - 0%, 0.5 - 50%")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, NOISE_LAYER_TEMPLATE> NOISE_LAYER_TEMPLATES;

      // chunk-count is an int; the defaults are 2 for splitter and 4 for huge-splitter.
      @NewLine
      @Comment({
          @CommentValue("Configuration for splitter layer templates."),
          @CommentValue,
          @CommentValue("chunk-count - Into how many fragments should the image be divided?")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, SPLITTER_LAYER_TEMPLATE> SPLITTER_LAYER_TEMPLATES;

      // The defaults differ only in framed; framed-count and exact are the same in both.
      @NewLine
      @Comment({
          @CommentValue("Configuration for rotation layer templates."),
          @CommentValue,
          @CommentValue("framed - If enabled, should the image be fragmented and then rotate the fragments randomly?"),
          @CommentValue("framed-count - Into how many fragments should the image be divided?"),
          @CommentValue("exact - Should the image be rotated exactly 90 degrees?")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, ROTATION_LAYER_TEMPLATE> ROTATION_LAYER_TEMPLATES;

      // The 0 to 255 range is stated for users only; ints outside it are not rejected by this
      // class.
      @NewLine
      @Comment({
          @CommentValue("Configuration for transparent layer templates."),
          @CommentValue,
          @CommentValue("alpha-level - Pixel transparency level."),
          @CommentValue("The closer the value is to zero, the more transparent the pixel."),
          @CommentValue("Valid values are from 0 to 255.")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, TRANSPARENT_LAYER_TEMPLATE> TRANSPARENT_LAYER_TEMPLATES;

      // One boolean choosing the axis; the single default template uses true.
      @NewLine
      @Comment({
          @CommentValue("Configuration for mirror layer templates."),
          @CommentValue,
          @CommentValue("horizontal - What type of mirroring to use?"),
          @CommentValue("true - horizontal, false - vertical")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, MIRROR_LAYER_TEMPLATE> MIRROR_LAYER_TEMPLATES;

      // render-layer holds the key of a template in another map, so this template depends on a
      // layer defined elsewhere in this object and has to be kept in step when that key changes.
      @Comment({
          @CommentValue("Configuration for colorize layer templates."),
          @CommentValue,
          @CommentValue("render-layer - Name of the layer that should be colored."),
          @CommentValue("red - Red color. Range from 0 to 255."),
          @CommentValue("green - Green color. Range from 0 to 255."),
          @CommentValue("blue - Blue color. Range from 0 to 255."),
          @CommentValue("alpha - Alpha color (transparent). Range from 0 to 255.")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, COLORIZE_LAYER_TEMPLATE> COLORIZE_LAYER_TEMPLATES;

      // Like colorize, render-layer names another template's key; chance is a fraction on the same
      // scale as the noise percent.
      @Comment({
          @CommentValue("Configuration for chance layer templates."),
          @CommentValue,
          @CommentValue("render-layer - Name of the layer that should be with chance."),
          @CommentValue("chance - With what chance to render a layer."),
          @CommentValue("In percent. 1.0 - 100%, 0.0 - 0%, 0.5 - 50%")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, CHANCE_LAYER_TEMPLATE> CHANCE_LAYER_TEMPLATES;

      // Each string in layers is a key from one of the other maps; the default lists the three
      // answer templates.
      @Comment({
          @CommentValue("Configuration for random layer templates."),
          @CommentValue,
          @CommentValue("layers - A list of layers that is used to select one random layer.")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, RANDOM_LAYER_TEMPLATE> RANDOM_LAYER_TEMPLATES;

      // Copy and paste pair up through equal ids; both templates default to 1, so the default
      // paste picks up what the default copy stored.
      @Comment({
          @CommentValue("Configuration for copy layer templates."),
          @CommentValue,
          @CommentValue("id - identifier of the copied image")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, COPY_LAYER_TEMPLATE> COPY_LAYER_TEMPLATES;

      // Carries its own ignore-transparent flag, defaulting to true, separate from the one on
      // image templates.
      @Comment({
          @CommentValue("Configuration for paste layer templates."),
          @CommentValue,
          @CommentValue("id - identifier of the copied image"),
          @CommentValue("ignore-transparent - Whether transparent pixels should be ignored")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, PASTE_LAYER_TEMPLATE> PASTE_LAYER_TEMPLATES;

      // layers is a list of strings built from other templates' keys; the default names image and
      // curve.
      @Comment({
          @CommentValue("Configuration for groups layer templates."),
          @CommentValue,
          @CommentValue("layers - A list of group of layers for rendering.")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, GROUPS_LAYER_TEMPLATE> GROUPS_LAYER_TEMPLATES;

      // Settings for the typed-code answer; the font size of 40 and the length range work
      // together, since longer codes take more width at the same size.
      @NewLine
      @Comment({
          @CommentValue("Configuration for code answer layer templates."),
          @CommentValue,
          @CommentValue("default-font-sans-serif - Whether to use the default font SANS_SERIF?"),
          @CommentValue("default-font-serif - Whether to use the default font SERIF?"),
          @CommentValue("default-font-monospaced - Whether to use the default font MONOSPACED?"),
          @CommentValue("default-font-dialog - Whether to use the default font DIALOG?"),
          @CommentValue("default-font-dialog-input - Whether to use the default font DIALOG_INPUT?"),
          @CommentValue("custom-fonts - Paths to custom fonts (.ttf file). Disabled if empty."),
          @CommentValue("font-size - Font size in pixels."),
          @CommentValue("font-space - Distance in pixels between glyphs."),
          @CommentValue("rotate-count - How many rotated glyph variants to generate for one glyph? 0 - to disable."),
          @CommentValue("outline - Whether to use outline for glyphs?"),
          @CommentValue("glyph-random-height - Should each individual glyph be generated with a different height?"),
          @CommentValue("char-set - What characters to use to generate random code? Do not use similar characters, otherwise it will be more difficult for ordinary people to pass the captcha."),
          @CommentValue("min-length - Minimum char-set length."),
          @CommentValue("max-length - Maximum char-set length. Don't forget to change the font size, otherwise the text may not fit in the captcha.")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, CODE_ANSWER_LAYER_TEMPLATE> CODE_ANSWER_LAYER_TEMPLATES;

      // Shares the font fields of the code template and adds per-operator switches and symbol sets
      // plus the example formats.
      @NewLine
      @Comment({
          @CommentValue("Configuration for arithmetic answer layer templates."),
          @CommentValue,
          @CommentValue("default-font-sans-serif - Whether to use the default font SANS_SERIF?"),
          @CommentValue("default-font-serif - Whether to use the default font SERIF?"),
          @CommentValue("default-font-monospaced - Whether to use the default font MONOSPACED?"),
          @CommentValue("default-font-dialog - Whether to use the default font DIALOG?"),
          @CommentValue("default-font-dialog-input - Whether to use the default font DIALOG_INPUT?"),
          @CommentValue("custom-fonts - Paths to custom fonts (.ttf file). Disabled if empty."),
          @CommentValue("font-size - Font size in pixels."),
          @CommentValue("font-space - Distance in pixels between glyphs."),
          @CommentValue("rotate-count - How many rotated glyph variants to generate for one glyph? 0 - to disable."),
          @CommentValue("outline - Whether to use outline for glyphs?"),
          @CommentValue("glyph-random-height - Should each individual glyph be generated with a different height?"),
          @CommentValue("enabled-addition - Should the generator use the addition operation?"),
          @CommentValue("addition-chars - What symbols are considered addition operators?"),
          @CommentValue("enabled-substraction - Should the generator use the substraction operation?"),
          @CommentValue("substraction-chars - What symbols are considered substraction operators?"),
          @CommentValue("enabled-multiplication - Should the generator use the multiplication operation?"),
          @CommentValue("multiplication-chars - What symbols are considered multiplication operators?"),
          @CommentValue("enabled-division - Should the generator use the division operation?"),
          @CommentValue("divisions-char - What symbols are considered division operators?"),
          @CommentValue("max-arithmetic-number - What is the maximum number to use for the arithmetic generator?"),
          @CommentValue("arithmetic-examples - How exactly to display an arithmetic example?"),
          @CommentValue("Values starting with percentages are placeholders."),
          @CommentValue("%first% - First operand"),
          @CommentValue("%second% - Second operand"),
          @CommentValue("%operator% - Operator symbol")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, ARITHMETIC_ANSWER_LAYER_TEMPLATE> ARITHMETIC_ANSWER_LAYER_TEMPLATES;

      // Shares the font fields but has no glyph-random-height field, unlike the code and
      // arithmetic templates, and adds four word tables.
      @NewLine
      @Comment({
          @CommentValue("Configuration for number spelling layer templates."),
          @CommentValue,
          @CommentValue("default-font-sans-serif - Whether to use the default font SANS_SERIF?"),
          @CommentValue("default-font-serif - Whether to use the default font SERIF?"),
          @CommentValue("default-font-monospaced - Whether to use the default font MONOSPACED?"),
          @CommentValue("default-font-dialog - Whether to use the default font DIALOG?"),
          @CommentValue("default-font-dialog-input - Whether to use the default font DIALOG_INPUT?"),
          @CommentValue("custom-fonts - Paths to custom fonts (.ttf file). Disabled if empty."),
          @CommentValue("font-size - Font size in pixels."),
          @CommentValue("font-space - Distance in pixels between glyphs."),
          @CommentValue("rotate-count - How many rotated glyph variants to generate for one glyph? 0 - to disable."),
          @CommentValue("outline - Whether to use outline for glyphs?"),
          @CommentValue("hundreds - Translation for thousand numbers."),
          @CommentValue("tenths - Translation for decimal numbers."),
          @CommentValue("units - Translation for single numbers."),
          @CommentValue("exceptions - Translation for numbers between 11 and 19.")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE> NUMBER_SPELLING_ANSWER_LAYER_TEMPLATES;

      {
        // Three image templates with identical defaults; each key gets its own object, so editing
        // one in the file leaves the others alone, yet they compare equal until then.
        IMAGE_LAYER_TEMPLATES.put("image", new IMAGE_LAYER_TEMPLATE());
        IMAGE_LAYER_TEMPLATES.put("hand-image", new IMAGE_LAYER_TEMPLATE());
        IMAGE_LAYER_TEMPLATES.put("framed-image", new IMAGE_LAYER_TEMPLATE());

        // Every map in this block is a LinkedHashMap, so iterating one follows the order of these
        // put calls, for example curve before complicated-curve.
        CURVE_LAYER_TEMPLATES = new LinkedHashMap<>();
        CURVE_LAYER_TEMPLATES.put("curve", new CURVE_LAYER_TEMPLATE());
        // Arguments are positional in field order COUNT, SIZE, FIRST_OFFSET, SECOND_OFFSET,
        // CAP_TYPE, JOIN_TYPE. Compared with the default this doubles the line count from 3 to 6,
        // thickens lines from 1.5 to 2.0, keeps the first offset at 0.1 and raises the second from
        // 0.85 to 0.9.
        CURVE_LAYER_TEMPLATES.put("complicated-curve", new CURVE_LAYER_TEMPLATE(
            6,
            2.0D,
            0.1D,
            0.9D,
            "ROUND",
            "ROUND"
        ));

        // Three gradient templates with the same defaults, mirroring the three image keys image,
        // hand-image and framed-image.
        GRADIENT_LAYER_TEMPLATES = new LinkedHashMap<>();
        GRADIENT_LAYER_TEMPLATES.put("gradient", new GRADIENT_LAYER_TEMPLATE());
        GRADIENT_LAYER_TEMPLATES.put("hand-gradient", new GRADIENT_LAYER_TEMPLATE());
        GRADIENT_LAYER_TEMPLATES.put("framed-gradient", new GRADIENT_LAYER_TEMPLATE());

        RIPPLE_LAYER_TEMPLATES = new LinkedHashMap<>();
        RIPPLE_LAYER_TEMPLATES.put("ripple", new RIPPLE_LAYER_TEMPLATE());
        // Keeps the default width of 100 but sets the height to 50 instead of the default 10.
        RIPPLE_LAYER_TEMPLATES.put("ripple-less", new RIPPLE_LAYER_TEMPLATE(100.0D, 50.0D));

        NOISE_LAYER_TEMPLATES = new LinkedHashMap<>();
        NOISE_LAYER_TEMPLATES.put("noise", new NOISE_LAYER_TEMPLATE());
        // 0.001 is one twentieth of the default 0.02, that is 0.1% instead of 2%.
        NOISE_LAYER_TEMPLATES.put("less-noise", new NOISE_LAYER_TEMPLATE(0.001D));

        SPLITTER_LAYER_TEMPLATES = new LinkedHashMap<>();
        SPLITTER_LAYER_TEMPLATES.put("splitter", new SPLITTER_LAYER_TEMPLATE());
        // Four fragments instead of the default two.
        SPLITTER_LAYER_TEMPLATES.put("huge-splitter", new SPLITTER_LAYER_TEMPLATE(4));

        ROTATION_LAYER_TEMPLATES = new LinkedHashMap<>();
        ROTATION_LAYER_TEMPLATES.put("rotation", new ROTATION_LAYER_TEMPLATE());
        // Same FRAMED_COUNT 3 and EXACT true as the default template; only FRAMED changes, from
        // false to true.
        ROTATION_LAYER_TEMPLATES.put("rotation-framed", new ROTATION_LAYER_TEMPLATE(
            true,
            3,
            true
        ));

        TRANSPARENT_LAYER_TEMPLATES = new LinkedHashMap<>();
        TRANSPARENT_LAYER_TEMPLATES.put("transparent", new TRANSPARENT_LAYER_TEMPLATE());
        // Alpha level 200 instead of the default 128 on the 0 to 255 scale.
        TRANSPARENT_LAYER_TEMPLATES.put("almost-transparent", new TRANSPARENT_LAYER_TEMPLATE(200));

        MIRROR_LAYER_TEMPLATES = new LinkedHashMap<>();
        // The only mirror template, and the key chance-mirror below reaches through the default
        // RENDER_LAYER of CHANCE_LAYER_TEMPLATE.
        MIRROR_LAYER_TEMPLATES.put("mirror", new MIRROR_LAYER_TEMPLATE());

        COLORIZE_LAYER_TEMPLATES = new LinkedHashMap<>();
        // Relies on the default RENDER_LAYER complicated-curve, the key put into
        // CURVE_LAYER_TEMPLATES above, with RGB 255, 255, 255 and ALPHA 0.
        COLORIZE_LAYER_TEMPLATES.put("transparent-curve", new COLORIZE_LAYER_TEMPLATE());

        CHANCE_LAYER_TEMPLATES = new LinkedHashMap<>();
        // The no-argument template targets mirror at 0.5; the next two name rotation and
        // rotation-framed, the two ROTATION_LAYER_TEMPLATES keys, each also at 0.5.
        CHANCE_LAYER_TEMPLATES.put("chance-mirror", new CHANCE_LAYER_TEMPLATE());
        CHANCE_LAYER_TEMPLATES.put("chance-rotation", new CHANCE_LAYER_TEMPLATE("rotation", 0.5D));
        CHANCE_LAYER_TEMPLATES.put("chance-rotation-framed", new CHANCE_LAYER_TEMPLATE("rotation-framed", 0.5D));

        RANDOM_LAYER_TEMPLATES = new LinkedHashMap<>();
        // The three names match the keys put into the code, arithmetic and number spelling maps at
        // the end of this block; the order of puts does not matter since only strings are stored,
        // but renaming any of those keys needs the same change here.
        RANDOM_LAYER_TEMPLATES.put("random-answers", new RANDOM_LAYER_TEMPLATE(Arrays.asList(
            "code",
            "arithmetic",
            "number-spelling"
        )));

        COPY_LAYER_TEMPLATES = new LinkedHashMap<>();
        // Default copy template with ID 1.
        COPY_LAYER_TEMPLATES.put("copy", new COPY_LAYER_TEMPLATE());

        PASTE_LAYER_TEMPLATES = new LinkedHashMap<>();
        // Default paste template with ID 1, the same as the copy above.
        PASTE_LAYER_TEMPLATES.put("paste", new PASTE_LAYER_TEMPLATE());

        GROUPS_LAYER_TEMPLATES = new LinkedHashMap<>();
        // Each entry is a string built from other keys: the first joins image and curve with '>',
        // the second is the plain curve key.
        GROUPS_LAYER_TEMPLATES.put("groups-curve", new GROUPS_LAYER_TEMPLATE(Arrays.asList(
            "image>curve",
            "curve"
        )));

        CODE_ANSWER_LAYER_TEMPLATES = new LinkedHashMap<>();
        // The answer templates come last; their keys code, arithmetic and number-spelling are the
        // ones random-answers lists above.
        CODE_ANSWER_LAYER_TEMPLATES.put("code", new CODE_ANSWER_LAYER_TEMPLATE());

        ARITHMETIC_ANSWER_LAYER_TEMPLATES = new LinkedHashMap<>();
        ARITHMETIC_ANSWER_LAYER_TEMPLATES.put("arithmetic", new ARITHMETIC_ANSWER_LAYER_TEMPLATE());

        NUMBER_SPELLING_ANSWER_LAYER_TEMPLATES = new LinkedHashMap<>();
        NUMBER_SPELLING_ANSWER_LAYER_TEMPLATES.put("number-spelling", new NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE());
      }

      // Value-based equality over IMAGES and IGNORE_TRANSPARENT; the default constructor keeps
      // both initial values and the two-argument one replaces them.
      @EqualsAndHashCode
      public static class IMAGE_LAYER_TEMPLATE {

        /**
         * Defaults to one relative file name wrapped in FilePaths; per the map comment a directory
         * may also be given.
         */
        public FilePaths IMAGES = new FilePaths(Collections.singletonList("captcha_background.jpg"));
        /**
         * False here, while the gradient and paste templates default the same flag to true.
         */
        public boolean IGNORE_TRANSPARENT = false;

        public IMAGE_LAYER_TEMPLATE() {
        }

        /**
         * Stores the given FilePaths reference as it is, without copying, so caller and template
         * share one object.
         */
        public IMAGE_LAYER_TEMPLATE(FilePaths IMAGES, boolean IGNORE_TRANSPARENT) {
          this.IMAGES = IMAGES;
          this.IGNORE_TRANSPARENT = IGNORE_TRANSPARENT;
        }
      }

      // Six stroke settings; cap and join types are stored as names, so each value must be one of
      // the names listed in the map comment.
      @EqualsAndHashCode
      public static class CURVE_LAYER_TEMPLATE {

        /**
         * Defaults give 3 lines of size 1.5 with offsets 0.1 and 0.85 and ROUND for both cap and
         * join.
         */
        public int COUNT = 3;
        public double SIZE = 1.5D;
        public double FIRST_OFFSET = 0.1D;
        public double SECOND_OFFSET = 0.85D;
        public String CAP_TYPE = "ROUND";
        public String JOIN_TYPE = "ROUND";

        public CURVE_LAYER_TEMPLATE() {
        }

        /**
         * Parameters follow field declaration order; the two double offsets and the two strings
         * share types, so swapping either pair still compiles and silently exchanges the values.
         */
        public CURVE_LAYER_TEMPLATE(
            int COUNT,
            double SIZE,
            double FIRST_OFFSET,
            double SECOND_OFFSET,
            String CAP_TYPE,
            String JOIN_TYPE
        ) {
          this.COUNT = COUNT;
          this.SIZE = SIZE;
          this.FIRST_OFFSET = FIRST_OFFSET;
          this.SECOND_OFFSET = SECOND_OFFSET;
          this.CAP_TYPE = CAP_TYPE;
          this.JOIN_TYPE = JOIN_TYPE;
        }
      }

      // MIN_COLORS and MAX_COLORS are both 4 by default, a range holding a single value.
      @EqualsAndHashCode
      public static class GRADIENT_LAYER_TEMPLATE {

        public int MIN_COLORS = 4;
        public int MAX_COLORS = 4;
        /**
         * True by default, the opposite of IMAGE_LAYER_TEMPLATE's default for the same flag.
         */
        public boolean IGNORE_TRANSPARENT = true;

        public GRADIENT_LAYER_TEMPLATE() {
        }

        /**
         * Stores its three arguments directly, without checking MIN_COLORS against MAX_COLORS.
         */
        public GRADIENT_LAYER_TEMPLATE(int MIN_COLORS, int MAX_COLORS, boolean IGNORE_TRANSPARENT) {
          this.MIN_COLORS = MIN_COLORS;
          this.MAX_COLORS = MAX_COLORS;
          this.IGNORE_TRANSPARENT = IGNORE_TRANSPARENT;
        }
      }

      // Two double amounts; the default 100 by 10 distorts ten times as much in width as in
      // height.
      @EqualsAndHashCode
      public static class RIPPLE_LAYER_TEMPLATE {

        public double WIDTH = 100.0D;
        public double HEIGHT = 10.0D;

        public RIPPLE_LAYER_TEMPLATE() {
        }

        /**
         * Width comes first, then height, both doubles, so swapping them still compiles.
         */
        public RIPPLE_LAYER_TEMPLATE(double WIDTH, double HEIGHT) {
          this.WIDTH = WIDTH;
          this.HEIGHT = HEIGHT;
        }
      }

      // One fraction; the default 0.02 is 2% on the scale given in the map comment.
      @EqualsAndHashCode
      public static class NOISE_LAYER_TEMPLATE {

        public double PERCENT = 0.02D;

        public NOISE_LAYER_TEMPLATE() {
        }

        public NOISE_LAYER_TEMPLATE(double PERCENT) {
          this.PERCENT = PERCENT;
        }
      }

      // Default of 2 fragments; huge-splitter overrides it with 4.
      @EqualsAndHashCode
      public static class SPLITTER_LAYER_TEMPLATE {

        public int CHUNK_COUNT = 2;

        public SPLITTER_LAYER_TEMPLATE() {
        }

        public SPLITTER_LAYER_TEMPLATE(int CHUNK_COUNT) {
          this.CHUNK_COUNT = CHUNK_COUNT;
        }
      }

      // The default leaves FRAMED off while already carrying FRAMED_COUNT 3, so turning framed on
      // in the file by itself gives a count of 3.
      @EqualsAndHashCode
      public static class ROTATION_LAYER_TEMPLATE {

        public boolean FRAMED = false;
        public int FRAMED_COUNT = 3;
        public boolean EXACT = true;

        public ROTATION_LAYER_TEMPLATE() {
        }

        /**
         * Arguments are framed flag, fragment count, exact flag; the two booleans sit on either
         * side of the int, so passing them in the wrong order still compiles.
         */
        public ROTATION_LAYER_TEMPLATE(boolean FRAMED, int FRAMED_COUNT, boolean EXACT) {
          this.FRAMED = FRAMED;
          this.FRAMED_COUNT = FRAMED_COUNT;
          this.EXACT = EXACT;
        }
      }

      // 128 is close to half of the 0 to 255 range.
      @EqualsAndHashCode
      public static class TRANSPARENT_LAYER_TEMPLATE {

        public int ALPHA_LEVEL = 128;

        public TRANSPARENT_LAYER_TEMPLATE() {
        }

        public TRANSPARENT_LAYER_TEMPLATE(int ALPHA_LEVEL) {
          this.ALPHA_LEVEL = ALPHA_LEVEL;
        }
      }

      // true picks horizontal mirroring and false vertical, as the map comment states.
      @EqualsAndHashCode
      public static class MIRROR_LAYER_TEMPLATE {

        public boolean HORIZONTAL = true;

        public MIRROR_LAYER_TEMPLATE() {
        }

        public MIRROR_LAYER_TEMPLATE(boolean HORIZONTAL) {
          this.HORIZONTAL = HORIZONTAL;
        }
      }

      // RGB 255, 255, 255 is white; ALPHA 0 is the lowest value on the 0 to 255 scale.
      // RENDER_LAYER defaults to complicated-curve, a key from CURVE_LAYER_TEMPLATES.
      @EqualsAndHashCode
      public static class COLORIZE_LAYER_TEMPLATE {

        public String RENDER_LAYER = "complicated-curve";
        public int RED = 255;
        public int GREEN = 255;
        public int BLUE = 255;
        public int ALPHA = 0;

        public COLORIZE_LAYER_TEMPLATE() {
        }

        /**
         * Four int colour parameters follow the layer name in the order red, green, blue, alpha;
         * any int is accepted.
         */
        public COLORIZE_LAYER_TEMPLATE(String RENDER_LAYER, int RED, int GREEN, int BLUE, int ALPHA) {
          this.RENDER_LAYER = RENDER_LAYER;
          this.RED = RED;
          this.GREEN = GREEN;
          this.BLUE = BLUE;
          this.ALPHA = ALPHA;
        }
      }

      // CHANCE is a fraction; the default 0.5 means even odds, and RENDER_LAYER defaults to the
      // mirror key.
      @EqualsAndHashCode
      public static class CHANCE_LAYER_TEMPLATE {

        public String RENDER_LAYER = "mirror";
        public double CHANCE = 0.5D;

        public CHANCE_LAYER_TEMPLATE() {
        }

        public CHANCE_LAYER_TEMPLATE(String RENDER_LAYER, double CHANCE) {
          this.RENDER_LAYER = RENDER_LAYER;
          this.CHANCE = CHANCE;
        }
      }

      // LAYERS defaults to Collections.emptyList(), an immutable empty list; the constructor keeps
      // the caller's list object rather than copying it.
      @EqualsAndHashCode
      public static class RANDOM_LAYER_TEMPLATE {

        @CollectionType(ArrayList.class)
        public List<String> LAYERS = Collections.emptyList();

        public RANDOM_LAYER_TEMPLATE() {
        }

        public RANDOM_LAYER_TEMPLATE(List<String> LAYERS) {
          this.LAYERS = LAYERS;
        }
      }

      // A single int id; the default 1 matches the paste template's default.
      @EqualsAndHashCode
      public static class COPY_LAYER_TEMPLATE {

        public int ID = 1;

        public COPY_LAYER_TEMPLATE() {
        }

        public COPY_LAYER_TEMPLATE(int ID) {
          this.ID = ID;
        }
      }

      // The id must equal a copy template's id to refer to its image; both default to 1.
      @EqualsAndHashCode
      public static class PASTE_LAYER_TEMPLATE {

        public int ID = 1;
        public boolean IGNORE_TRANSPARENT = true;

        public PASTE_LAYER_TEMPLATE() {
        }

        public PASTE_LAYER_TEMPLATE(int ID, boolean IGNORE_TRANSPARENT) {
          this.ID = ID;
          this.IGNORE_TRANSPARENT = IGNORE_TRANSPARENT;
        }
      }

      // Same shape as RANDOM_LAYER_TEMPLATE: an empty immutable default list, replaced by
      // reference through the constructor.
      @EqualsAndHashCode
      public static class GROUPS_LAYER_TEMPLATE {

        @CollectionType(ArrayList.class)
        public List<String> LAYERS = Collections.emptyList();

        public GROUPS_LAYER_TEMPLATE() {
        }

        public GROUPS_LAYER_TEMPLATE(List<String> LAYERS) {
          this.LAYERS = LAYERS;
        }
      }

      // Each of the five DEFAULT_FONT_DATA fields gets its own object with ENABLED true, so all
      // five built-in families are on by default, while CUSTOM_FONTS starts empty.
      @EqualsAndHashCode
      public static class CODE_ANSWER_LAYER_TEMPLATE {

        public DEFAULT_FONT_DATA DEFAULT_FONT_SANS_SERIF = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_SERIF = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_MONOSPACED = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG_INPUT = new DEFAULT_FONT_DATA();
        public FilePaths CUSTOM_FONTS = new FilePaths(Collections.emptyList());
        public int FONT_SIZE = 40;
        public int FONT_SPACE = 1;
        public int ROTATE_COUNT = 5;
        public boolean OUTLINE = true;
        public boolean GLYPH_RANDOM_HEIGHT = false;
        /**
         * 22 characters: ten digits plus a to f in both cases. A 3-character code over this set
         * has 22^3 = 10648 possible values and a 5-character one 22^5 = 5153632.
         */
        public String CHAR_SET = "1234567890abcdefABCDEF";
        /**
         * Defaults 3 and 5 keep MIN_LENGTH below MAX_LENGTH; this class stores both as set and
         * never checks their order.
         */
        public int MIN_LENGTH = 3;
        public int MAX_LENGTH = 5;

        public CODE_ANSWER_LAYER_TEMPLATE() {
        }

        /**
         * Fourteen parameters in field order; adjacent ones often share types, five
         * DEFAULT_FONT_DATA in a row and then the ints FONT_SIZE, FONT_SPACE and ROTATE_COUNT, so
         * a misordered call still compiles.
         */
        public CODE_ANSWER_LAYER_TEMPLATE(DEFAULT_FONT_DATA DEFAULT_FONT_SANS_SERIF, DEFAULT_FONT_DATA DEFAULT_FONT_SERIF, DEFAULT_FONT_DATA DEFAULT_FONT_MONOSPACED, DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG, DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG_INPUT, FilePaths CUSTOM_FONTS, int FONT_SIZE, int FONT_SPACE, int ROTATE_COUNT, boolean OUTLINE, boolean GLYPH_RANDOM_HEIGHT, String CHAR_SET, int MIN_LENGTH, int MAX_LENGTH) {
          this.DEFAULT_FONT_SANS_SERIF = DEFAULT_FONT_SANS_SERIF;
          this.DEFAULT_FONT_SERIF = DEFAULT_FONT_SERIF;
          this.DEFAULT_FONT_MONOSPACED = DEFAULT_FONT_MONOSPACED;
          this.DEFAULT_FONT_DIALOG = DEFAULT_FONT_DIALOG;
          this.DEFAULT_FONT_DIALOG_INPUT = DEFAULT_FONT_DIALOG_INPUT;
          this.CUSTOM_FONTS = CUSTOM_FONTS;
          this.FONT_SIZE = FONT_SIZE;
          this.FONT_SPACE = FONT_SPACE;
          this.ROTATE_COUNT = ROTATE_COUNT;
          this.OUTLINE = OUTLINE;
          this.GLYPH_RANDOM_HEIGHT = GLYPH_RANDOM_HEIGHT;
          this.CHAR_SET = CHAR_SET;
          this.MIN_LENGTH = MIN_LENGTH;
          this.MAX_LENGTH = MAX_LENGTH;
        }
      }

      // Same font fields and defaults as the code template, followed by four operator switches,
      // each paired with its string of symbols.
      @EqualsAndHashCode
      public static class ARITHMETIC_ANSWER_LAYER_TEMPLATE {

        public DEFAULT_FONT_DATA DEFAULT_FONT_SANS_SERIF = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_SERIF = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_MONOSPACED = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG_INPUT = new DEFAULT_FONT_DATA();
        public FilePaths CUSTOM_FONTS = new FilePaths(Collections.emptyList());
        public int FONT_SIZE = 40;
        public int FONT_SPACE = 1;
        public int ROTATE_COUNT = 5;
        public boolean OUTLINE = true;
        public boolean GLYPH_RANDOM_HEIGHT = false;
        /**
         * Addition and subtraction are on by default; multiplication and division are off.
         */
        public boolean ENABLED_ADDITION = true;
        public String ADDITION_CHARS = "+";
        public boolean ENABLED_SUBSTRACTION = true;
        public String SUBSTRACTION_CHARS = "-";
        public boolean ENABLED_MULTIPLICATION = false;
        /**
         * Three characters: '*', 'x' and the middle dot written as a Unicode escape.
         */
        public String MULTIPLICATION_CHARS = "*x\u00b7";
        public boolean ENABLED_DIVISION = false;
        /**
         * Two characters, '/' and ':'.
         */
        public String DIVISION_CHARS = "/:";
        /**
         * Example with the first format: operands 7 and 3 and operator '-' give 7-3=?, while the
         * second format gives ?=7-3.
         */
        public int MAX_ARITHMETIC_NUMBER = 9;
        /**
         * Arrays.asList gives a fixed-size list, so adding or removing entries on this default
         * throws UnsupportedOperationException.
         */
        public List<String> ARITHMETIC_EXAMPLES = Arrays.asList(
            "%first%%operator%%second%=?",
            "?=%first%%operator%%second%"
        );

        public ARITHMETIC_ANSWER_LAYER_TEMPLATE() {
        }

        /**
         * Twenty-one parameters in field order, with booleans and strings alternating for the four
         * operators; swapping two same-typed neighbours still compiles.
         */
        public ARITHMETIC_ANSWER_LAYER_TEMPLATE(DEFAULT_FONT_DATA DEFAULT_FONT_SANS_SERIF, DEFAULT_FONT_DATA DEFAULT_FONT_SERIF, DEFAULT_FONT_DATA DEFAULT_FONT_MONOSPACED, DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG, DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG_INPUT, FilePaths CUSTOM_FONTS, int FONT_SIZE, int FONT_SPACE, int ROTATE_COUNT, boolean OUTLINE, boolean GLYPH_RANDOM_HEIGHT, boolean ENABLED_ADDITION, String ADDITION_CHARS, boolean ENABLED_SUBSTRACTION, String SUBSTRACTION_CHARS, boolean ENABLED_MULTIPLICATION, String MULTIPLICATION_CHARS, boolean ENABLED_DIVISION, String DIVISION_CHARS, int MAX_ARITHMETIC_NUMBER, List<String> ARITHMETIC_EXAMPLES) {
          this.DEFAULT_FONT_SANS_SERIF = DEFAULT_FONT_SANS_SERIF;
          this.DEFAULT_FONT_SERIF = DEFAULT_FONT_SERIF;
          this.DEFAULT_FONT_MONOSPACED = DEFAULT_FONT_MONOSPACED;
          this.DEFAULT_FONT_DIALOG = DEFAULT_FONT_DIALOG;
          this.DEFAULT_FONT_DIALOG_INPUT = DEFAULT_FONT_DIALOG_INPUT;
          this.CUSTOM_FONTS = CUSTOM_FONTS;
          this.FONT_SIZE = FONT_SIZE;
          this.FONT_SPACE = FONT_SPACE;
          this.ROTATE_COUNT = ROTATE_COUNT;
          this.OUTLINE = OUTLINE;
          this.GLYPH_RANDOM_HEIGHT = GLYPH_RANDOM_HEIGHT;
          this.ENABLED_ADDITION = ENABLED_ADDITION;
          this.ADDITION_CHARS = ADDITION_CHARS;
          this.ENABLED_SUBSTRACTION = ENABLED_SUBSTRACTION;
          this.SUBSTRACTION_CHARS = SUBSTRACTION_CHARS;
          this.ENABLED_MULTIPLICATION = ENABLED_MULTIPLICATION;
          this.MULTIPLICATION_CHARS = MULTIPLICATION_CHARS;
          this.ENABLED_DIVISION = ENABLED_DIVISION;
          this.DIVISION_CHARS = DIVISION_CHARS;
          this.MAX_ARITHMETIC_NUMBER = MAX_ARITHMETIC_NUMBER;
          this.ARITHMETIC_EXAMPLES = ARITHMETIC_EXAMPLES;
        }
      }

      // FONT_SIZE is 35 here against 40 in the code and arithmetic templates.
      @EqualsAndHashCode
      public static class NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE {

        public DEFAULT_FONT_DATA DEFAULT_FONT_SANS_SERIF = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_SERIF = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_MONOSPACED = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG = new DEFAULT_FONT_DATA();
        public DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG_INPUT = new DEFAULT_FONT_DATA();
        public FilePaths CUSTOM_FONTS = new FilePaths(Collections.emptyList());
        public int FONT_SIZE = 35;
        public int FONT_SPACE = 1;
        public int ROTATE_COUNT = 5;
        public boolean OUTLINE = true;
        /**
         * The four word tables work together: with defaults, 241 draws on HUNDREDS.TWO,
         * TENTHS.FOUR and UNITS.ONE, giving two hundred, forty and one, while 15 comes from
         * EXCEPTIONS.FIFTEEN.
         */
        public HUNDREDS HUNDREDS = new HUNDREDS();
        public TENTHS TENTHS = new TENTHS();
        public UNITS UNITS = new UNITS();
        public EXCEPTIONS EXCEPTIONS = new EXCEPTIONS();

        public NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE() {
        }

        /**
         * Fourteen parameters in field order, ending with the four word tables, which are stored
         * by reference.
         */
        public NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE(DEFAULT_FONT_DATA DEFAULT_FONT_SANS_SERIF, DEFAULT_FONT_DATA DEFAULT_FONT_SERIF, DEFAULT_FONT_DATA DEFAULT_FONT_MONOSPACED, DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG, DEFAULT_FONT_DATA DEFAULT_FONT_DIALOG_INPUT, FilePaths CUSTOM_FONTS, int FONT_SIZE, int FONT_SPACE, int ROTATE_COUNT, boolean OUTLINE, HUNDREDS HUNDREDS, TENTHS TENTHS, UNITS UNITS, EXCEPTIONS EXCEPTIONS) {
          this.DEFAULT_FONT_SANS_SERIF = DEFAULT_FONT_SANS_SERIF;
          this.DEFAULT_FONT_SERIF = DEFAULT_FONT_SERIF;
          this.DEFAULT_FONT_MONOSPACED = DEFAULT_FONT_MONOSPACED;
          this.DEFAULT_FONT_DIALOG = DEFAULT_FONT_DIALOG;
          this.DEFAULT_FONT_DIALOG_INPUT = DEFAULT_FONT_DIALOG_INPUT;
          this.CUSTOM_FONTS = CUSTOM_FONTS;
          this.FONT_SIZE = FONT_SIZE;
          this.FONT_SPACE = FONT_SPACE;
          this.ROTATE_COUNT = ROTATE_COUNT;
          this.OUTLINE = OUTLINE;
          this.HUNDREDS = HUNDREDS;
          this.TENTHS = TENTHS;
          this.UNITS = UNITS;
          this.EXCEPTIONS = EXCEPTIONS;
        }

        /**
         * Nine entries, one per nonzero digit, named ONE to NINE; the third is spelled THERE, and
         * because node names follow field names that spelling is also its key in the file.
         */
        @EqualsAndHashCode
        public static class HUNDREDS {

          public String ONE = "one hundred";
          public String TWO = "two hundred";
          public String THERE = "three hundred";
          public String FOUR = "four hundred";
          public String FIVE = "five hundred";
          public String SIX = "six hundred";
          public String SEVEN = "seven hundred";
          public String EIGHT = "eight hundred";
          public String NINE = "nine hundred";
        }

        /**
         * TENTHS.ONE holds the word for 10; the numbers 11 to 19 come from EXCEPTIONS instead.
         */
        @EqualsAndHashCode
        public static class TENTHS {

          public String ONE = "ten";
          public String TWO = "twenty";
          public String THERE = "thirty";
          public String FOUR = "forty";
          public String FIVE = "fifty";
          public String SIX = "sixty";
          public String SEVEN = "seventy";
          public String EIGHT = "eighty";
          public String NINE = "ninety";
        }

        /**
         * Words for 1 to 9; none of the four tables has an entry for zero.
         */
        @EqualsAndHashCode
        public static class UNITS {

          public String ONE = "one";
          public String TWO = "two";
          public String THERE = "three";
          public String FOUR = "four";
          public String FIVE = "five";
          public String SIX = "six";
          public String SEVEN = "seven";
          public String EIGHT = "eight";
          public String NINE = "nine";
        }

        /**
         * Exactly nine fields, covering eleven through nineteen.
         */
        @EqualsAndHashCode
        public static class EXCEPTIONS {

          public String ELEVEN = "eleven";
          public String TWELVE = "twelve";
          public String THIRTEEN = "thirteen";
          public String FOURTEEN = "fourteen";
          public String FIFTEEN = "fifteen";
          public String SIXTEEN = "sixteen";
          public String SEVENTEEN = "seventeen";
          public String EIGHTEEN = "eighteen";
          public String NINETEEN = "nineteen";
        }
      }

      // Three independent flags; the default is enabled and plain, neither italic nor bold. Each
      // answer template holds five of these, one per built-in family.
      @EqualsAndHashCode
      public static class DEFAULT_FONT_DATA {

        public boolean ENABLED = true;
        public boolean ITALIC = false;
        public boolean BOLD = false;

        public DEFAULT_FONT_DATA() {
        }

        /**
         * Stores the three flags in the order enabled, italic, bold; all are booleans, so a
         * misordered call still compiles.
         */
        public DEFAULT_FONT_DATA(boolean ENABLED, boolean ITALIC, boolean BOLD) {
          this.ENABLED = ENABLED;
          this.ITALIC = ITALIC;
          this.BOLD = BOLD;
        }
      }
    }
  }
}
