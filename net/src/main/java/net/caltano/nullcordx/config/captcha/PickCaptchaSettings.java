/*
 * Defines the YAML settings for the pick captcha, stored at NullCordX/captcha/pick-captcha.yml,
 * built like the hand captcha settings but with an extra serializer for FrameSizes. PICK_CAPTCHA
 * holds generation limits, the local image directory, the post-render chain and the allowed frame
 * sizes. Its nested IMAGE_SOURCES tree configures remote image downloads through a thread pool, a
 * time-limited cache and per-service options. The API_NINJAS service is the only one configured,
 * and it is off by default.
 */
package net.caltano.nullcordx.config.captcha;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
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

@EqualsAndHashCode(callSuper = false)
public class PickCaptchaSettings extends SafeYamlSerializable {

  /**
   * FrameSizesSerializer lets the FRAME_SIZES field be read and written. As in the hand captcha
   * settings, this field must stay above IMP or the shared instance would receive null.
   */
  @Transient
  private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
      .setCommentValueIndent(1)
      .setFieldNameStyle(NameStyle.MACRO_CASE)
      .setNodeNameStyle(NameStyle.KEBAB_CASE)
      .registerSerializer(new ReadyComponentMessageSerializer())
      .registerSerializer(new FrameSizesSerializer())
      .build();

  @Transient
  public static final PickCaptchaSettings IMP = new PickCaptchaSettings();

  public PICK_CAPTCHA PICK_CAPTCHA = new PICK_CAPTCHA();
  public long CONFIG_VERSION = 1;

  public PickCaptchaSettings() {
    super(Paths.get("NullCordX/captcha/pick-captcha.yml"), CONFIG);
  }

  @Comment(@CommentValue("Configuration for pick captcha"))
  @EqualsAndHashCode
  public static class PICK_CAPTCHA {

    @Comment({
        @CommentValue("How many pick captcha images to generate. A large number can take up a lot of RAM."),
        @CommentValue(
            "If network_compression_threshold is -1 or the packet compression level is too low, the pick captcha can take up a lot of RAM."),
        @CommentValue(
            "A large number of pick captcha is more difficult for an attacker to remember to solve on their own.")
    })
    public int IMAGES_COUNT = 500;

    @NewLine
    @Comment({
        @CommentValue("Directory leading to groups of all images."),
        @CommentValue(
            "All directories within this directory will be treated as groups and their contents will be scanned for an image."),
        @CommentValue(
            "The name of the group directory should be named after the abstract objects in the image that are inside."),
        @CommentValue(
            "The generator will scan and load any image within groups, their name doesn't matter."),
        @CommentValue(
            "You can create for example the following directories inside IMAGES_GROUPS_PATH directory: 'pick_captcha/cats', 'pick_captcha/dogs', 'pick_captcha/lego'."),
        @CommentValue(
            "Each directory will be considered a separate group and each must contain images.")
    })
    public String IMAGES_GROUPS_PATH = "pick_captcha";

    /**
     * Excluded from the generated equals and hashCode, so two settings that differ only in
     * download sources, keys or timeouts still compare equal. The nested source classes carry no
     * Lombok annotation, so they would compare by identity anyway.
     */
    @EqualsAndHashCode.Exclude
    public IMAGE_SOURCES IMAGE_SOURCES = new IMAGE_SOURCES();

    @NewLine
    @Comment(@CommentValue("How many maximum random groups will be used for generation?"))
    public int MAX_GROUPS_PER_CAPTCHA = 4;

    @NewLine
    @Comment(@CommentValue("What is the maximum row for an image?"))
    public int MAX_IMAGE_ROW = 2;

    @NewLine
    @Comment(@CommentValue("What is the maximum column for an image?"))
    public int MAX_IMAGE_COLUMN = 2;

    /**
     * The default chain splits on '>' into four layers run in order: ripple-less, Dithering,
     * Mirror, then chance-rotation.
     */
    @NewLine
    @Comment({
        @CommentValue("Configuration for post renders layers."),
        @CommentValue,
        @CommentValue(
            "Same as render-layers-group, except that all specified layers will be applied to the rendered image after all groups have been merged."),
        @CommentValue(
            "Useful if you need to overlay ripple or dithering on the finished image and not on each group separately."),
        @CommentValue("Disabled if empty."),
    })
    public String POST_RENDER = "ripple-less>Dithering>Mirror>chance-rotation";

    /**
     * Sizes are kept as strings of the form row x column inside FrameSizes, which the serializer
     * registered in CONFIG reads and writes. The seven defaults range from 2x2 to 4x4; for example
     * 3x4 means 3 rows by 4 columns, the transpose of 4x3.
     */
    @NewLine
    @Comment({
        @CommentValue("Configuration for frame sizes."),
        @CommentValue,
        @CommentValue(
            "What specific frame sizes should the generator generate?"),
        @CommentValue(
            "You can specify exact frame sizes, such as 2x2 or 3x3, and the generator will use a random size from those specified."),
        @CommentValue(
            "Also, you can specify as many frames as you like and any size, including any arbitrary size, but please note that there must be a delimiter between the numbers as the 'x' symbol"),
        @CommentValue(
            "For example: 2x2 or 3x2 or 4x4. Please note that the first number is the row of the frame, the second number is its column.")
    })
    public FrameSizes FRAME_SIZES = new FrameSizes(
        Arrays.asList("2x2", "2x3", "3x2", "3x3", "3x4", "4x3", "4x4"));

    @NewLine
    @Comment(@CommentValue("Configuration for images sources"))
    public static class IMAGE_SOURCES {

      @Comment(@CommentValue(
          "How many concurrent connections can the generator make to connect to services?"))
      public int THREAD_POOL = 4;

      /**
       * In milliseconds, so the default 3 600 000 is 60 minutes. A long holds spans past the int
       * limit of about 24.8 days of milliseconds.
       */
      @NewLine
      @Comment(@CommentValue(
          "How long will downloaded images be cached in milliseconds?"))
      public long MAX_CACHE_TIME = 3600000L;

      public SERVICES SERVICES = new SERVICES();

      @NewLine
      @Comment(@CommentValue("Configuration for services"))
      public static class SERVICES {

        /**
         * Holds the one configured service; each service gets its own nested class and its own
         * kebab-case section in the file.
         */
        public API_NINJAS API_NINJAS = new API_NINJAS();

        @Comment(@CommentValue("Configuration for api-ninjas.com service"))
        public static class API_NINJAS {

          /**
           * Defaults to false, so a fresh file ships with this service switched off.
           */
          @Comment({
              @CommentValue("Should the generator use this service?"),
              @CommentValue(
                  "Please note that this service currently stores a limited number of images, most likely they may be repeated or are not random/unique.")
          })
          public boolean ENABLED = false;

          @NewLine
          @Comment(@CommentValue("API license key"))
          public String LICENSE = "key";

          /**
           * No unit is stated for this value, unlike MAX_CACHE_TIME, which is in milliseconds.
           */
          @NewLine
          @Comment(@CommentValue(
              "How long does one request to the service take before breaking the connection?"))
          public int TIMEOUT = 5000;

          @NewLine
          @Comment({
              @CommentValue("What categories of images should be downloaded?"),
              @CommentValue("This service currently supports the following categories:"),
              @CommentValue("'nature, city, technology, food, still_life, abstract, wildlife'")
          })
          @CollectionType(ArrayList.class)
          public List<String> GROUPS = Arrays.asList("city", "food");

          /**
           * Applies to each entry in GROUPS, so the defaults request 2 × 250 = 500 images in
           * total.
           */
          @NewLine
          @Comment(@CommentValue(
              "How many images should the generator download for each group?"))
          public int IMAGES_PER_GROUP = 250;
        }
      }
    }
  }
}
