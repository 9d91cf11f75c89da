/*
 * Pairs a language's name with its message file, converted to a map by
 * ConfigsInfo.parseJsonMapFromConfig; unlike the settings maps, these values are never masked.
 */
package net.caltano.nullcordx.dump;

import java.util.Map;

import net.caltano.nullcordx.api.config.messages.MessagesSettings;

public class MessagesConfig {

  private final String language;
  private final Map<String, Object> messages;

  public MessagesConfig(MessagesSettings messagesSettings) {
    this.language = messagesSettings.getType().getName();
    this.messages = ConfigsInfo.parseJsonMapFromConfig(messagesSettings);
  }

  public String getLanguage() {
    return language;
  }

  public Map<String, Object> getMessages() {
    return messages;
  }
}
