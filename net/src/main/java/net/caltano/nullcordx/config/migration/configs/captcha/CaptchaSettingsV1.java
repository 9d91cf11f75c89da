/*
 * Defines the default captcha settings as a tree of public fields, with @Comment/@CommentValue
 * annotations carrying the explanatory text for each setting. The top class hands a fixed file
 * path and one shared SerializerConfig to SafeYamlSerializable. The nested CAPTCHA object holds
 * the generator options, and its RENDER_LAYER_TEMPLATES object holds one insertion-ordered map per
 * layer kind, keyed by layer name. The RENDER_LAYER_TEMPLATES constructor fills those maps with
 * default entries, and a few entries refer to other entries by their map key, so keys also act as
 * cross-references. Lombok generates equals and hashCode at every level, so two settings trees
 * compare field by field.
 */
package net.caltano.nullcordx.config.migration.configs.captcha;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import net.caltano.nullcordx.config.FilePaths;
import net.caltano.nullcordx.config.SafeYamlSerializable;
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
 * Lombok's default for a subclass leaves the superclass's state out of equals and hashCode, and it
 * skips static fields such as CONFIG, so equality depends only on CAPTCHA and CONFIG_VERSION.
 */
@EqualsAndHashCode
public class CaptchaSettingsV1 extends SafeYamlSerializable {

    @Transient
    private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
            .setCommentValueIndent(1)
            .setFieldNameStyle(NameStyle.MACRO_CASE)
            .setNodeNameStyle(NameStyle.KEBAB_CASE)
            .registerSerializer(new ReadyComponentMessageSerializer())
            .registerSerializer(new FilePathsSerializer())
            .setLogMissingFields(false)
            .build();

    /**
     * A field may share its type's name because Java keeps type names and field names in separate
     * namespaces; under the node naming style it appears as the captcha node.
     */
    public CAPTCHA CAPTCHA = new CAPTCHA();

    /**
     * Written as config-version with the value 1 for this layout of the settings.
     */
    public long CONFIG_VERSION = 1L;

    /**
     * Java runs this class's field initializers only after super(...) returns, so CAPTCHA and
     * CONFIG_VERSION still hold their zero values while the superclass constructor executes. The
     * path is relative, so any file access through it resolves against the process working
     * directory.
     */
    public CaptchaSettingsV1() {
        super(Paths.get("NullCordX/captcha/captcha.yml"), CONFIG);
    }

    /**
     * Groups every generator option under one node; each field's initializer is the value used
     * whenever nothing else replaces it.
     */
    @EqualsAndHashCode
    @Comment({
            @CommentValue("Configuration for common captcha customization."),
            @CommentValue,
            @CommentValue("Warning! By default the captcha is allocated in direct memory, not in the one you usually specify via the '-Xmx' argument."),
            @CommentValue("Usually the size of direct memory is the same as '-Xmx', but this memory is not the same!"),
            @CommentValue("Keep this in mind when generating a large number of images."),
            @CommentValue("You can change the in-memory packets caching behavior in the config.yml configuration.")
    })
    public static class CAPTCHA {

        // The value -1 is a sentinel, not a thread count; this class stores whatever int it is
        // given and performs no range check.
        @Comment({
                @CommentValue("How many threads to use to generate captcha. -1 uses all available threads of the current processor.")
        })
        public int THREADS_FOR_GENERATION = -1;

        // Measured in minutes, so the default of 120 means a regeneration every two hours; -1
        // switches the timer off.
        @NewLine

        @Comment({
                @CommentValue("How often the captcha should regenerate itself in minutes. -1 to disable.")
        })
        public int AUTO_REGENERATE_TIME = 120;

        // Only affects whether automatic regeneration is announced; it has no effect on the
        // generation itself.
        @NewLine

        @Comment({
                @CommentValue("Should hide messages about automatic captcha generation?")
        })
        public boolean AUTO_REGENERATE_HIDE_MESSAGES = false;

        // The cache type fields are plain strings rather than enums, and this class checks none of
        // them against the listed names. Each field has its own accepted set: binz is listed here,
        // for gifs and for fonts, but not for images.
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

        // Default png: images are the only cache kind whose accepted set includes png and omits
        // binz.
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

        // Default binz; this is the only cache kind that also lists gif as a format.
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

        // Default binz; the accepted set is none, bin and binz, the same as the captcha cache.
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

        // The default must be spelled exactly like one of the five mode names in capitals; nothing
        // here normalizes case or rejects an unknown name.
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

        // Created eagerly, so the default layer entries built by its constructor exist as soon as
        // CAPTCHA is constructed.
        public RENDER_LAYER_TEMPLATES RENDER_LAYER_TEMPLATES = new RENDER_LAYER_TEMPLATES();

        // Default false, so the palette is loaded when a generation needs it instead of staying
        // allocated between generations.
        @NewLine

        @Comment({
                @CommentValue("Load always color palette in memory?"),
                @CommentValue("If enabled, when attempting to generate a captcha, the palette will be loaded into memory once instead of each time it is loaded into memory."),
                @CommentValue("This also means that there will always be around 64MB allocated for this palette, even when no captcha is generated.")
        })
        public boolean ALWAYS_LOAD_MAP_PALETTE = false;

        // Default false keeps the full palette; the comment text pairs this option with the
        // Dithering layer, which has no template map because its name is fixed.
        @NewLine

        @Comment({
                @CommentValue("Should the generator use a single color palette from game version 1.8?"),
                @CommentValue("This can save a lot of memory."),
                @CommentValue("The palette for version 1.8 is fully compatible with the latest versions, but contains much fewer colors."),
                @CommentValue("It is recommended to use dithering to soften the difference.")
        })
        public boolean USE_ONLY_1_8_PALETTE = false;

        // Default true; turning it off leaves memory reclaim after each generation to the JVM's
        // own schedule.
        @NewLine

        @Comment({
                @CommentValue("Should the generator call the garbage collector after each captcha generation?"),
                @CommentValue("You can turn this off if you experience problems with captcha regeneration periodically.")
        })
        public boolean CALL_GC_AFTER_GENERATION = true;

        // Each entry is a hex colour written as # followed by six hex digits. Arrays.asList
        // returns a fixed-size list, so add or remove on the default list throws
        // UnsupportedOperationException while set works; code that needs a different length must
        // assign a new list. @CollectionType names ArrayList as this field's collection class.
        @NewLine

        @Comment({
                @CommentValue("What colors to use for glyphs? Only hex allowed")
        })
        @CollectionType(ArrayList.class)
        public List<String> COLORS = Arrays.asList(
                "#5A7E28", "#6E9A30", "#7FB238", "#435E1E", "#AEA473", "#D5C98D", "#F7E9A3", "#837B56", "#8C8C8C",
                "#ACACAC", "#C7C7C7", "#696969", "#B40000", "#DC0000", "#FF0000", "#870000", "#7171B4", "#8A8ADC",
                "#A0A0FF", "#555587", "#767676", "#909090", "#A7A7A7", "#585858", "#005800", "#006B00", "#007C00",
                "#004200", "#B4B4B4", "#DCDCDC", "#FFFFFF", "#878787", "#747782", "#8D919F", "#A4A8B8", "#575961",
                "#6B4D36", "#825E42", "#976D4D", "#503A29", "#4F4F4F", "#616161", "#707070", "#3B3B3B", "#2D2DB4",
                "#3737DC", "#4040FF", "#222287", "#655433", "#7B673E", "#8F7748", "#4C3F26", "#B4B2AD", "#DCD9D3",
                "#FFFCF5", "#878582", "#985A24", "#BA6E2C", "#D87F33", "#72431B", "#7E3698", "#9A42BA", "#B24CD8",
                "#5E2872", "#486C98", "#5884BA", "#6699D8", "#365172", "#A2A224", "#C6C62C", "#E5E533", "#79791B",
                "#5A9012", "#6EB016", "#7FCC19", "#436C0D", "#AB5A74", "#D16E8E", "#F27FA5", "#804357", "#363636",
                "#424242", "#4C4C4C", "#282828", "#6C6C6C", "#848484", "#999999", "#515151", "#365A6C", "#426E84",
                "#4C7F99", "#284351", "#5A2C7E", "#6E369A", "#7F3FB2", "#43215E", "#24367E", "#2C429A", "#334CB2",
                "#1B285E", "#483624", "#58422C", "#664C33", "#36281B", "#485A24", "#586E2C", "#667F33", "#36431B",
                "#6C2424", "#842C2C", "#993333", "#511B1B", "#121212", "#161616", "#191919", "#0D0D0D", "#B0A836",
                "#D8CD42", "#FAEE4D", "#847E29", "#419B96", "#4FBDB8", "#5CDBD5", "#317471", "#345AB4", "#406EDC",
                "#4A80FF", "#274487", "#009929", "#00BB32", "#00D93A", "#00731F", "#5B3D23", "#6F4A2A", "#815631",
                "#442E1A", "#4F0100", "#610200", "#700200", "#3B0100", "#947D72", "#B4998B", "#D1B1A1", "#6F5E55",
                "#703A19", "#89471F", "#9F5224", "#542B13", "#693D4C", "#814B5D", "#95576C", "#4F2E39", "#4F4C61",
                "#615D77", "#706C8A", "#3B3949", "#835E19", "#A0731F", "#BA8524", "#624613", "#495325", "#59652E",
                "#677535", "#373E1C", "#713637", "#8A4243", "#A04D4E", "#552929", "#281D19", "#31231E", "#392923",
                "#1E1613", "#5F4C45", "#745C55", "#876B62", "#473934", "#3D4141", "#4B4F4F", "#575C5C", "#2E3131",
                "#56343E", "#693F4C", "#7A4958", "#41272F", "#362C41", "#42354F", "#4C3E5C", "#282131", "#362319",
                "#422B1E", "#4C3223", "#281A13", "#363A1E", "#424724", "#4C522A", "#282B16", "#642A20", "#7B3428",
                "#8E3C2E", "#4B2018", "#1A100B", "#20130E", "#251610", "#140C08", "#852223", "#A3292A", "#BD3031",
                "#64191A", "#682C44", "#803654", "#943F61", "#4E2133", "#411214", "#4F1619", "#5C191D", "#310D0F",
                "#10595F", "#136D74", "#167E86", "#0C4347", "#296463", "#327B79", "#3A8E8C", "#1F4B4A", "#3D1F2C",
                "#4A2635", "#562C3E", "#2E1721", "#0E7F5E", "#119B73", "#14B485", "#0B5F46", "#474747", "#565656",
                "#646464", "#353535", "#987C68", "#BA977F", "#D8AF93", "#725D4E", "#5A766A", "#6E9081", "#7FA796",  "#43584F"
        );

        // Holds one map per configurable layer kind. Keys are free-form layer names and values are
        // that kind's template, so several differently tuned layers of the same kind can coexist
        // under different names.
        @EqualsAndHashCode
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
                @CommentValue("Code - The code or text that is drawn on the captcha, usually this is the code that you need to enter from the image"),
                @CommentValue("Arithmetic - Same as code, but except that the user needs to solve an arithmetic example"),
                @CommentValue("Number-spelling - Same as code, but except that the user needs to answer in numbers (for example, 241 - two hundred forty one)"),
                @CommentValue("Random - Randomly selects a layer from its list for rendering. Can be useful for rendering certain layers randomly"),
                @CommentValue,
                @CommentValue("Layers that cannot be configured and have a constant name:"),
                @CommentValue,
                @CommentValue("Dithering - Mixes different colors, allows you to achieve a better transition of colors in conditions of a limited number of colors"),
                @CommentValue,
                @CommentValue("Each layer has its own custom name, you can add and name as many layers as you like."),
                @CommentValue("By default, the name of a configurable layer is equal to its type, however, you can change this to your liking."),
                @CommentValue("If you have any questions about how it works feel free to ask on Discord.")
        })
        public static class RENDER_LAYER_TEMPLATES {

            // Java runs the map field initializers declared below before this body, so every map
            // is already an empty LinkedHashMap here. Insertion order is kept, so the order of the
            // put calls fixes the order of entries in each map. Within one map a repeated key
            // would replace the earlier entry.
            public RENDER_LAYER_TEMPLATES() {

                // The three image entries start with identical settings, and each new
                // IMAGE_LAYER_TEMPLATE builds its own FilePaths, so changing one entry's fields
                // never alters the other two.
                this.IMAGE_LAYER_TEMPLATES.put("image", new IMAGE_LAYER_TEMPLATE());

                this.IMAGE_LAYER_TEMPLATES.put("hand-image", new IMAGE_LAYER_TEMPLATE());

                this.IMAGE_LAYER_TEMPLATES.put("framed-image", new IMAGE_LAYER_TEMPLATE());

                {
                    // The braces are plain blocks that only group the puts for one map; nothing is
                    // declared inside them, so they change no behaviour.
                    this.CURVE_LAYER_TEMPLATES.put("curve", new CURVE_LAYER_TEMPLATE());

                    // The two-argument form fills COUNT then SIZE, so this entry has 6 lines of
                    // size 2.0 against the defaults of 3 and 1.5. Its key is the value
                    // COLORIZE_LAYER_TEMPLATE uses by default for RENDER_LAYER, so renaming it
                    // means updating that reference too.
                    this.CURVE_LAYER_TEMPLATES.put("complicated-curve", new CURVE_LAYER_TEMPLATE(6, 2.0));
                }

                {
                    this.GRADIENT_LAYER_TEMPLATES.put("gradient", new GRADIENT_LAYER_TEMPLATE());

                    this.GRADIENT_LAYER_TEMPLATES.put("hand-gradient", new GRADIENT_LAYER_TEMPLATE());

                    this.GRADIENT_LAYER_TEMPLATES.put("framed-gradient", new GRADIENT_LAYER_TEMPLATE());
                }

                {
                    this.RIPPLE_LAYER_TEMPLATES.put("ripple", new RIPPLE_LAYER_TEMPLATE());

                    // Arguments fill WIDTH then HEIGHT, so WIDTH stays at 100.0 and HEIGHT rises
                    // from the default 10.0 to 50.0.
                    this.RIPPLE_LAYER_TEMPLATES.put("ripple-less", new RIPPLE_LAYER_TEMPLATE(100.0, 50.0));
                }

                {
                    this.NOISE_LAYER_TEMPLATES.put("noise", new NOISE_LAYER_TEMPLATE());

                    // PERCENT is a fraction of 1.0, so 0.001 means 0.1% against the default 0.02,
                    // which is 2%.
                    this.NOISE_LAYER_TEMPLATES.put("less-noise", new NOISE_LAYER_TEMPLATE(0.001));
                }

                {
                    this.SPLITTER_LAYER_TEMPLATES.put("splitter", new SPLITTER_LAYER_TEMPLATE());

                    // Four fragments instead of the default two.
                    this.SPLITTER_LAYER_TEMPLATES.put("huge-splitter", new SPLITTER_LAYER_TEMPLATE(4));
                }

                {
                    this.ROTATION_LAYER_TEMPLATES.put("rotation", new ROTATION_LAYER_TEMPLATE());

                    // Arguments fill FRAMED, FRAMED_COUNT, EXACT, CHANCE in that order, so this
                    // entry is unframed, exact, with FRAMED_COUNT 1 and a 0.5 chance. It differs
                    // from the plain rotation entry only in FRAMED_COUNT and CHANCE.
                    this.ROTATION_LAYER_TEMPLATES.put("rotation-chance", new ROTATION_LAYER_TEMPLATE(false, 1, true, 0.5));

                    // The only default rotation entry with FRAMED true; it uses 3 fragments, exact
                    // rotation and a chance of 1.0.
                    this.ROTATION_LAYER_TEMPLATES.put("rotation-framed", new ROTATION_LAYER_TEMPLATE(true, 3, true, 1.0));

                    // These two differ from the others by EXACT false; the first always applies,
                    // and the second applies with chance 0.5.
                    this.ROTATION_LAYER_TEMPLATES.put("rotation-free", new ROTATION_LAYER_TEMPLATE(false, 3, false, 1.0));

                    this.ROTATION_LAYER_TEMPLATES.put("rotation-free-chance", new ROTATION_LAYER_TEMPLATE(false, 3, false, 0.5));
                }

                {
                    this.TRANSPARENT_LAYER_TEMPLATES.put("transparent", new TRANSPARENT_LAYER_TEMPLATE());

                    // Sets ALPHA_LEVEL to 200 in place of the default 128, on the 0–255 scale
                    // described for this field.
                    this.TRANSPARENT_LAYER_TEMPLATES.put("almost-transparent", new TRANSPARENT_LAYER_TEMPLATE(200));
                }

                {
                    this.MIRROR_LAYER_TEMPLATES.put("mirror", new MIRROR_LAYER_TEMPLATE());
                }

                {
                    // The key is the layer's own name, while its default RENDER_LAYER value names
                    // the complicated-curve entry to be recoloured.
                    this.COLORIZE_LAYER_TEMPLATES.put("transparent-curve", new COLORIZE_LAYER_TEMPLATE());
                }

                {
                    // The three names are keys inserted by the next three puts, one into each
                    // answer map; renaming any of those keys without editing this list leaves a
                    // name that matches no entry. The list is fixed-size because it comes from
                    // Arrays.asList.
                    this.RANDOM_LAYER_TEMPLATES.put("random-answers", new RANDOM_LAYER_TEMPLATE(Arrays.asList("code", "arithmetic", "number-spelling")));
                }

                // Each answer kind gets one entry whose key equals its kind name, and these are
                // the names listed by the random-answers entry.
                this.CODE_ANSWER_LAYER_TEMPLATES.put("code", new CODE_ANSWER_LAYER_TEMPLATE());

                this.ARITHMETIC_ANSWER_LAYER_TEMPLATES.put("arithmetic", new ARITHMETIC_ANSWER_LAYER_TEMPLATE());

                this.NUMBER_SPELLING_ANSWER_LAYER_TEMPLATES.put("number-spelling", new NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE());
            }

            // Lombok's all-args constructor takes IMAGES then IGNORE_TRANSPARENT in declaration
            // order. The default path list comes from Collections.singletonList, so that list is
            // immutable and holds exactly one name.
            @AllArgsConstructor
            @NoArgsConstructor
            @EqualsAndHashCode
            public static class IMAGE_LAYER_TEMPLATE {
                public FilePaths IMAGES = new FilePaths(Collections.singletonList("captcha_background.jpg"));

                public boolean IGNORE_TRANSPARENT = false;
            }

            // @MapType names LinkedHashMap, the same class the initializer uses, which keeps
            // entries in insertion order.
            @MapType(LinkedHashMap.class)
            @Comment({
                    @CommentValue("Configuration for image layer templates."),
                    @CommentValue,
                    @CommentValue("images - Paths to images files (.png, .jpg, .bmp, .wbmp file)"),
                    @CommentValue("You can specify the path to the directory where all the images are located. The generator will try to load all the images."),
                    @CommentValue("ignore-transparent - Whether transparent pixels should be ignored")
            })
            public Map<String, IMAGE_LAYER_TEMPLATE> IMAGE_LAYER_TEMPLATES = new LinkedHashMap<>();

            // Constructor order is COUNT then SIZE; swapping the int and double arguments would
            // not compile here, but reordering the fields would change which argument fills which
            // field.
            @AllArgsConstructor
            @NoArgsConstructor
            @EqualsAndHashCode
            public static class CURVE_LAYER_TEMPLATE {

                public int COUNT = 3;

                public double SIZE = 1.5;
            }

            // Default entries are curve and complicated-curve, in that order.
            @NewLine
            @MapType(LinkedHashMap.class)
            @Comment({
                    @CommentValue("Configuration for curve layer templates."),
                    @CommentValue,
                    @CommentValue("count - How many random lines need to be generated?"),
                    @CommentValue("size - Random lines size in pixels")
            })
            public Map<String, CURVE_LAYER_TEMPLATE> CURVE_LAYER_TEMPLATES = new LinkedHashMap<>();

            // Constructor order is MIN_COLORS, MAX_COLORS, IGNORE_TRANSPARENT. With both bounds at
            // 4, the default range collapses to exactly 4 colours. IGNORE_TRANSPARENT defaults to
            // true here but to false in the image template.
            @AllArgsConstructor
            @NoArgsConstructor
            @EqualsAndHashCode
            public static class GRADIENT_LAYER_TEMPLATE {

                public int MIN_COLORS = 4;

                public int MAX_COLORS = 4;

                public boolean IGNORE_TRANSPARENT = true;
            }

            // Three entries share the default gradient settings, mirroring the three image
            // entries.
            @NewLine
            @MapType(LinkedHashMap.class)
            @Comment({
                    @CommentValue("Configuration for gradient layer templates."),
                    @CommentValue,
                    @CommentValue("min-colors - Minimum number of random colors for a gradient"),
                    @CommentValue("max-colors - Maximum number of random colors for a gradient"),
                    @CommentValue("ignore-transparent - Whether transparent pixels should be ignored")
            })
            public Map<String, GRADIENT_LAYER_TEMPLATE> GRADIENT_LAYER_TEMPLATES = new LinkedHashMap<>();

            // Positional order is WIDTH then HEIGHT; both are doubles, so swapped arguments
            // compile silently and distort along the wrong axis.
            @AllArgsConstructor
            @NoArgsConstructor
            @EqualsAndHashCode
            public static class RIPPLE_LAYER_TEMPLATE {

                public double WIDTH = 100.0;

                public double HEIGHT = 10.0;
            }

            @NewLine
            @MapType(LinkedHashMap.class)
            @Comment({
                    @CommentValue("Configuration for ripple layer templates."),
                    @CommentValue,
                    @CommentValue("width - How much to distort images in width?"),
                    @CommentValue("height - How much to distort images in height?")
            })
            public Map<String, RIPPLE_LAYER_TEMPLATE> RIPPLE_LAYER_TEMPLATES = new LinkedHashMap<>();

            // The single field means the one-argument constructor sets only PERCENT.
            @AllArgsConstructor
            @NoArgsConstructor
            @EqualsAndHashCode
            public static class NOISE_LAYER_TEMPLATE {

                public double PERCENT = 0.02;
            }

            @NewLine
            @MapType(LinkedHashMap.class)
            @Comment({
                    @CommentValue("Configuration for noise layer templates."),
                    @CommentValue,
                    @CommentValue("percent - How often to generate noises? In percent. 1.0 - 100%, 0.0 - 0%, 0.5 - 50%")
            })
            public Map<String, NOISE_LAYER_TEMPLATE> NOISE_LAYER_TEMPLATES = new LinkedHashMap<>();

            // The single field means the one-argument constructor sets only CHUNK_COUNT.
            @AllArgsConstructor
            @NoArgsConstructor
            @EqualsAndHashCode
            public static class SPLITTER_LAYER_TEMPLATE {

                public int CHUNK_COUNT = 2;
            }

            @NewLine
            @MapType(LinkedHashMap.class)
            @Comment({
                    @CommentValue("Configuration for splitter layer templates."),
                    @CommentValue,
                    @CommentValue("chunk-count - Into how many fragments should the image be divided?")
            })
            public Map<String, SPLITTER_LAYER_TEMPLATE> SPLITTER_LAYER_TEMPLATES = new LinkedHashMap<>();

            // The all-args constructor is positional in the order FRAMED, FRAMED_COUNT, EXACT,
            // CHANCE. Two of these are booleans, so swapping FRAMED and EXACT compiles without
            // error but flips the wrong flag.
            @AllArgsConstructor
            @NoArgsConstructor
            @EqualsAndHashCode
            public static class ROTATION_LAYER_TEMPLATE {

                public boolean FRAMED = false;

                public int FRAMED_COUNT = 3;

                public boolean EXACT = true;

                public double CHANCE = 1.0;
            }

            @NewLine
            @MapType(LinkedHashMap.class)
            @Comment({
                    @CommentValue("Configuration for rotation layer templates."),
                    @CommentValue,
                    @CommentValue("framed - If enabled, should the image be fragmented and then rotate the fragments randomly?"),
                    @CommentValue("framed-count - Into how many fragments should the image be divided?"),
                    @CommentValue("exact - Should the image be rotated exactly 90 degrees?"),
                    @CommentValue("chance - With what chance to rotate the image."),
                    @CommentValue("In percent. 1.0 - 100%, 0.0 - 0%, 0.5 - 50%")
            })
            public Map<String, ROTATION_LAYER_TEMPLATE> ROTATION_LAYER_TEMPLATES = new LinkedHashMap<>();

            // 128 sits near the middle of the 0–255 range.
            @AllArgsConstructor
            @NoArgsConstructor
            @EqualsAndHashCode
            public static class TRANSPARENT_LAYER_TEMPLATE {

                public int ALPHA_LEVEL = 128;
            }

            @NewLine
            @MapType(LinkedHashMap.class)
            @Comment({
                    @CommentValue("Configuration for transparent layer templates."),
                    @CommentValue,
                    @CommentValue("alpha-level - Pixel transparency level."),
                    @CommentValue("The closer the value is to zero, the more transparent the pixel."),
                    @CommentValue("Valid values are from 0 to 255.")
            })
            public Map<String, TRANSPARENT_LAYER_TEMPLATE> TRANSPARENT_LAYER_TEMPLATES = new LinkedHashMap<>();

            // Constructor order is HORIZONTAL then CHANCE; the default entry mirrors horizontally
            // with chance 0.5.
            @AllArgsConstructor
            @NoArgsConstructor
            @EqualsAndHashCode
            public static class MIRROR_LAYER_TEMPLATE {

                public boolean HORIZONTAL = true;

                public double CHANCE = 0.5;
            }

            // One default entry, named mirror, with the no-argument settings.
            @NewLine
            @MapType(LinkedHashMap.class)
            @Comment({
                    @CommentValue("Configuration for mirror layer templates."),
                    @CommentValue,
                    @CommentValue("horizontal - What type of mirroring to use?"),
                    @CommentValue("true - horizontal, false - vertical"),
                    @CommentValue("chance - With what chance to mirror the image."),
                    @CommentValue("In percent. 1.0 - 100%, 0.0 - 0%, 0.5 - 50%")
            })
            public Map<String, MIRROR_LAYER_TEMPLATE> MIRROR_LAYER_TEMPLATES = new LinkedHashMap<>();

            // Constructor order is RENDER_LAYER, RED, GREEN, BLUE, ALPHA. The defaults paint white
            // (255, 255, 255) with alpha 0. RENDER_LAYER holds a key from another map, not a
            // colour.
            @AllArgsConstructor
            @NoArgsConstructor
            @EqualsAndHashCode
            public static class COLORIZE_LAYER_TEMPLATE {

                public String RENDER_LAYER = "complicated-curve";

                public int RED = 255;

                public int GREEN = 255;

                public int BLUE = 255;

                public int ALPHA = 0;
            }

            // One default entry, transparent-curve.
            @MapType(LinkedHashMap.class)
            @Comment({
                    @CommentValue("Configuration for colorize layer templates."),
                    @CommentValue,
                    @CommentValue("render-layer - Name of the layer that should be colored."),
                    @CommentValue("red - Red color. Range from 0 to 255."),
                    @CommentValue("green - Green color. Range from 0 to 255."),
                    @CommentValue("blue - Blue color. Range from 0 to 255."),
                    @CommentValue("alpha - Alpha color (transparent). Range from 0 to 255.")
            })
            public Map<String, COLORIZE_LAYER_TEMPLATE> COLORIZE_LAYER_TEMPLATES = new LinkedHashMap<>();

            // The default is Collections.emptyList(), an immutable empty list, so an entry built
            // with the no-argument constructor names no layers until a list is assigned.
            @AllArgsConstructor
            @NoArgsConstructor
            @EqualsAndHashCode
            public static class RANDOM_LAYER_TEMPLATE {

                @CollectionType(ArrayList.class)
                public List<String> LAYERS = Collections.emptyList();
            }

            // Entries here point at other layers by key rather than holding their own drawing
            // settings.
            @MapType(LinkedHashMap.class)
            @Comment({
                    @CommentValue("Configuration for random layer templates."),
                    @CommentValue,
                    @CommentValue("layers - A list of layers that is used to select one random layer.")
            })
            public Map<String, RANDOM_LAYER_TEMPLATE> RANDOM_LAYER_TEMPLATES = new LinkedHashMap<>();

            // Lombok's all-args constructor takes all 14 fields positionally, in declaration
            // order. Each default instance builds five separate DEFAULT_FONT_DATA objects, all
            // enabled, not italic and not bold, plus an empty custom font list.
            @AllArgsConstructor
            @NoArgsConstructor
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
                 * The set has 22 characters (10 digits, 6 lower-case and 6 upper-case letters). A
                 * 3-character code therefore has 22^3 = 10,648 possible values and a 5-character
                 * code has 22^5 = 5,153,632.
                 */
                public String CHAR_SET = "1234567890abcdefABCDEF";

                /**
                 * With the defaults, code lengths run from 3 to 5; keeping MIN_LENGTH at or below
                 * MAX_LENGTH gives a non-empty range.
                 */
                public int MIN_LENGTH = 3;

                public int MAX_LENGTH = 5;
            }

            // One default entry, named code.
            @NewLine
            @MapType(LinkedHashMap.class)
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
            public Map<String, CODE_ANSWER_LAYER_TEMPLATE> CODE_ANSWER_LAYER_TEMPLATES = new LinkedHashMap<>();

            // Shares the font fields of the code template but replaces CHAR_SET and the length
            // bounds with operator switches, operator symbols and an operand limit. Its positional
            // all-args constructor follows this longer field order.
            @AllArgsConstructor
            @NoArgsConstructor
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
                 * Each *_CHARS string lists alternative symbols for one operation;
                 * MULTIPLICATION_CHARS has three and DIVISION_CHARS two. By default only addition
                 * and the SUBSTRACTION operation are enabled.
                 */
                public boolean ENABLED_ADDITION = true;

                public String ADDITION_CHARS = "+";

                public boolean ENABLED_SUBSTRACTION = true;

                public String SUBSTRACTION_CHARS = "-";

                public boolean ENABLED_MULTIPLICATION = false;

                public String MULTIPLICATION_CHARS = "*x·";

                public boolean ENABLED_DIVISION = false;

                public String DIVISION_CHARS = "/:";

                /**
                 * Operands are limited by this value, 9 by default.
                 */
                public int MAX_ARITHMETIC_NUMBER = 9;

                /**
                 * Placeholders are replaced as literal text: with %first% as 3, %operator% as +
                 * and %second% as 4, this template reads 3+4=?.
                 */
                public String ARITHMETIC_EXAMPLE = "%first%%operator%%second%=?";
            }

            // One default entry, named arithmetic.
            @NewLine
            @MapType(LinkedHashMap.class)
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
                    @CommentValue("arithmetic-example - How exactly to display an arithmetic example?"),
                    @CommentValue("Values starting with percentages are placeholders."),
                    @CommentValue("%first% - First operand"),
                    @CommentValue("%second% - Second operand"),
                    @CommentValue("%operator% - Operator symbol")
            })
            public Map<String, ARITHMETIC_ANSWER_LAYER_TEMPLATE> ARITHMETIC_ANSWER_LAYER_TEMPLATES = new LinkedHashMap<>();

            // Unlike the other two answer templates it has no GLYPH_RANDOM_HEIGHT field and
            // defaults FONT_SIZE to 35 instead of 40. The four nested word tables supply the
            // spelled-out text.
            @AllArgsConstructor
            @NoArgsConstructor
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
                 * The spelled form combines words from these tables: for 241, HUNDREDS.TWO gives
                 * two hundred, TENTHS.FOUR gives forty and UNITS.ONE gives one, which matches the
                 * two hundred forty one example in the comment text.
                 */
                public HUNDREDS HUNDREDS = new HUNDREDS();

                public TENTHS TENTHS = new TENTHS();

                public UNITS UNITS = new UNITS();

                /**
                 * Kept separate because 11 to 19 have their own words: 15 is spelled through
                 * EXCEPTIONS.FIFTEEN, not through a tens word plus a unit word.
                 */
                public EXCEPTIONS EXCEPTIONS = new EXCEPTIONS();

                /**
                 * Fields run in digit order from one to nine, so the word for a leading hundreds
                 * digit d is the d-th field.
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
                 * Covers the multiples of ten from 10 to 90 in digit order; TENTHS.ONE is ten,
                 * which is how 10 is spelled since EXCEPTIONS starts at eleven.
                 */
                @EqualsAndHashCode
                public static class TENTHS {

                    public String ONE = "ten";
                    
                    public String TWO = "twenty";
                    
                    public String THERE = "thirty";
                    
                    public String FOUR = "forty";
                    
                    public String FIVE = "fifty";
                    
                    public String SIX = "sixty";
                    
                    public String SEVEN= "seventy";
                    
                    public String EIGHT = "eighty";
                    
                    public String NINE = "ninety";
                }

                /**
                 * Nine fields for the digits one to nine; there is no entry for zero.
                 */
                @EqualsAndHashCode
                public static class UNITS {

                    public String ONE = "one";
                    
                    public String TWO = "two";
                    
                    public String THERE = "there";
                    
                    public String FOUR = "four";
                    
                    public String FIVE = "five";
                    
                    public String SIX = "six";
                    
                    public String SEVEN = "seven";
                    
                    public String EIGHT = "eight";
                    
                    public String NINE = "nine";
                }

                /**
                 * Field names match their values from ELEVEN to NINETEEN, with no entry for ten.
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

            // One default entry, named number-spelling.
            @NewLine
            @MapType(LinkedHashMap.class)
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
            public Map<String, NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE> NUMBER_SPELLING_ANSWER_LAYER_TEMPLATES = new LinkedHashMap<>();

            // Uses hand-written constructors instead of Lombok. The no-argument form keeps the
            // field defaults of enabled, not italic and not bold.
            @EqualsAndHashCode
            public static class DEFAULT_FONT_DATA {

                public boolean ENABLED = true;

                public boolean ITALIC = false;

                public boolean BOLD = false;

                public DEFAULT_FONT_DATA() {
                }

                /**
                 * The parameters shadow the fields, so this. is needed to assign the fields; the
                 * order is ENABLED, ITALIC, BOLD.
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
