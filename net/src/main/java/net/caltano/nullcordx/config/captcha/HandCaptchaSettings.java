/*
 * Defines the YAML settings for the hand captcha, stored at NullCordX/captcha/hand-captcha.yml
 * relative to the working directory. One shared instance is built when the class loads, passing
 * that path and a serializer configuration to SafeYamlSerializable. The nested HAND_CAPTCHA
 * section holds the image count, the ordered render layer groups and the post-render chain, with
 * layer names joined by '>' inside plain strings.
 */
package net.caltano.nullcordx.config.captcha;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import net.caltano.nullcordx.config.SafeYamlSerializable;
import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CollectionType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Comment;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CommentValue;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.NewLine;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

/**
 * Lombok builds equals and hashCode from this class's instance fields only, HAND_CAPTCHA and
 * CONFIG_VERSION, and ignores superclass state.
 */
@EqualsAndHashCode(callSuper = false)
public class HandCaptchaSettings extends SafeYamlSerializable {

  /**
   * Must stay declared above IMP, because static fields initialize in textual order and moving it
   * below would pass null to the shared instance's constructor. MACRO_CASE field names become
   * kebab-case keys, so IMAGES_COUNT is written as images-count.
   */
  @Transient
  private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
      .setCommentValueIndent(1)
      .setFieldNameStyle(NameStyle.MACRO_CASE)
      .setNodeNameStyle(NameStyle.KEBAB_CASE)
      .registerSerializer(new ReadyComponentMessageSerializer())
      .build();

  @Transient
  public static final HandCaptchaSettings IMP = new HandCaptchaSettings();

  public HAND_CAPTCHA HAND_CAPTCHA = new HAND_CAPTCHA();
  public long CONFIG_VERSION = 1;

  public HandCaptchaSettings() {
    super(Paths.get("NullCordX/captcha/hand-captcha.yml"), CONFIG);
  }

  @Comment(@CommentValue("Configuration for hand captcha"))
  @EqualsAndHashCode
  public static class HAND_CAPTCHA {

    /**
     * The default of 1 500 is three times the pick captcha default of 500.
     */
    @Comment({
        @CommentValue("How many hand captcha images to generate. A large number can take up a lot of RAM."),
        @CommentValue(
            "If network_compression_threshold is -1 or the packet compression level is too low, the hand captcha can take up a lot of RAM."),
        @CommentValue(
            "A large number of hand captcha is more difficult for an attacker to remember to solve on their own.")
    })
    public int IMAGES_COUNT = 1_500;

    @NewLine
    @Comment({
        @CommentValue("Configuration for render layers groups."),
        @CommentValue,
        @CommentValue("What is it and how does it work?"),
        @CommentValue(
            "Render layer groups are the sequence of drawing elements on an image."),
        @CommentValue(
            "For example, to draw a background image and glyphs on it, you first need to draw the background and then the glyphs,"),
        @CommentValue(
            "if you do otherwise, the background will redraw the glyphs and you will not see them."),
        @CommentValue,
        @CommentValue("Why are these groups?"),
        @CommentValue("Each group is drawn separately to then merge them into one."),
        @CommentValue(
            "This approach will allow, for example, to make specific glyphs with a gradient without affecting the background, since it is in a different group."),
        @CommentValue,
        @CommentValue("Use this character to separate layer: '>'"),
        @CommentValue("To create a new group just make a new element. For example: - \"Code>Curve\" "),
        @CommentValue,
        @CommentValue(
            "See render-layer-templates to see or customize the current layer templates."),
        @CommentValue("You can add as many layers as you want and in any order you want."),
    })
    @CollectionType(ArrayList.class)
    public List<String> RENDER_LAYER_GROUPS = Arrays.asList(
        "Hand-image>Ripple>Mirror", "Code>Curve>Hand-gradient>Ripple");

    /**
     * Unlike the groups, this is a single string, so several post layers are chained with '>' in
     * one value.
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
    public String POST_RENDER = "Dithering";
  }
}
