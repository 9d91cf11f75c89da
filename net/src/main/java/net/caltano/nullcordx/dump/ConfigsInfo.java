/*
 * Captures the proxy's settings as JSON-style maps for a diagnostic dump, with sensitive values
 * masked. Each settings singleton is written by the serializer's JsonWriter, parsed by Gson into a
 * Map, then serialized again by Jackson so regexes can replace selected keys' string values and
 * IPv4/IPv6 addresses with "HIDDEN" before the text is parsed back. All of this runs when an
 * instance is built, so it reflects the settings at that moment. Per-language message files are
 * converted the same way but skip masking.
 */
package net.caltano.nullcordx.dump;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.api.config.messages.MessagesSettings;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.MotdSettings;
import net.caltano.nullcordx.config.SQLSettings;
import net.caltano.nullcordx.config.bungee.BungeeCordSettings;
import net.caltano.nullcordx.config.bungee.WaterfallSettings;
import net.caltano.nullcordx.libs.elytrium.serializer.language.object.YamlSerializable;
import net.caltano.nullcordx.libs.elytrium.serializer.language.writer.JsonWriter;
import net.caltano.nullcordx.libs.fasterxml.jackson.core.type.TypeReference;
import net.caltano.nullcordx.libs.fasterxml.jackson.databind.ObjectMapper;
import net.caltano.nullcordx.utils.InetSocketUtil;

public class ConfigsInfo {

  private final Map<String, Object> bungeecordConfig = hideValuesFromJson(parseJsonMapFromConfig(BungeeCordSettings.IMP));
  private final Map<String, Object> waterfallConfig = hideValuesFromJson(parseJsonMapFromConfig(WaterfallSettings.IMP));
  private final Map<String, Object> nullcordxConfig = hideValuesFromJson(parseJsonMapFromConfig(ConfigSettings.IMP));
  private final Map<String, Object> antibotConfig = hideValuesFromJson(parseJsonMapFromConfig(AntibotSettings.IMP));
  private final Map<String, Object> captchaConfig = hideValuesFromJson(parseJsonMapFromConfig(CaptchaSettings.IMP));
  private final Map<String, Object> motdConfig = hideValuesFromJson(parseJsonMapFromConfig(MotdSettings.IMP));
  private final Map<String, Object> sqlConfig = hideValuesFromJson(parseJsonMapFromConfig(SQLSettings.IMP));
  private final List<MessagesConfig> messagesConfig;

  public ConfigsInfo() {
    List<MessagesConfig> messagesConfigs = new ArrayList<>();

    // One MessagesConfig per language, in the order the language manager returns them.
    for (MessagesSettings messagesSettings : BungeeCord.getInstance().getNullCordX().getLanguageManager().getAllMessagesSettings()) {
      messagesConfigs.add(new MessagesConfig(messagesSettings));
    }

    messagesConfig = messagesConfigs;
  }

  /**
   * Masking edits serialized text rather than the map tree, so a listed key is matched at any
   * nesting depth; any write, regex or parse failure is rethrown as a RuntimeException.
   */
  private static Map<String, Object> hideValuesFromJson(Map<String, Object> data) {
    ObjectMapper mapper = new ObjectMapper();

    try {
      String modifiedJson = mapper.writeValueAsString(data);
      modifiedJson = hideValue(modifiedJson, "your-license");
      modifiedJson = hideValue(modifiedJson, "forwarding_secret");
      modifiedJson = hideValue(modifiedJson, "license-key");
      modifiedJson = hideValue(modifiedJson, "hostname");
      modifiedJson = hideValue(modifiedJson, "database");
      modifiedJson = hideValue(modifiedJson, "password");
      modifiedJson = hideValue(modifiedJson, "address");
      modifiedJson = hideValue(modifiedJson, "stats");
      modifiedJson = hidePossibleAddresses(modifiedJson);

      return mapper.readValue(modifiedJson, new TypeReference<Map<String, Object>>() {});
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static String hideValue(String json, String key) {
    // Only quoted values are replaced: the lazy .*? ends at the next quote, so {"password": "abc"}
    // becomes {"password":"HIDDEN"}. The key is placed into the pattern unescaped.
    return json.replaceAll("((\"" + key + "\"):( ?)(\".*?\"))", "\"" + key + "\":\"HIDDEN\"");
  }

  private static String hidePossibleAddresses(String json) {
    json = json.replaceAll("([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}):?([0-9]{1,5})?", "HIDDEN");
    return json.replaceAll(InetSocketUtil.IP_V_6_PATTERN.pattern(), "HIDDEN");

  }

  /**
   * Writes the node as JSON into an in-memory UTF-8 buffer; the flush pushes the BufferedWriter's
   * content into the byte stream before it is read. Gson maps JSON numbers to Double here, so a
   * port of 25577 comes back as 25577.0.
   */
  public static Map<String, Object> parseJsonMapFromConfig(YamlSerializable yamlSerializable) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    JsonWriter writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(byteArrayOutputStream, StandardCharsets.UTF_8)), yamlSerializable.getConfig());

    writer.writeNode(yamlSerializable, null);
    writer.flush();
    String string = byteArrayOutputStream.toString(StandardCharsets.UTF_8);

    return new Gson().fromJson(string, new TypeToken<Map<String, Object>>() {}.getType());
  }

  public Map<String, Object> getBungeecordConfig() {
    return bungeecordConfig;
  }

  public Map<String, Object> getWaterfallConfig() {
    return waterfallConfig;
  }

  public Map<String, Object> getNullcordxConfig() {
    return nullcordxConfig;
  }

  public Map<String, Object> getAntibotConfig() {
    return antibotConfig;
  }

  public Map<String, Object> getCaptchaConfig() {
    return captchaConfig;
  }

  public Map<String, Object> getMotdConfig() {
    return motdConfig;
  }

  public Map<String, Object> getSqlConfig() {
    return sqlConfig;
  }

  public List<MessagesConfig> getMessagesConfig() {
    return messagesConfig;
  }
}
