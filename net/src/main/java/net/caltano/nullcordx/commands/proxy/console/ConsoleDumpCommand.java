/*
 * Console dump subcommand. With no arguments, it serializes a MainDump to JSON on a new thread,
 * POSTs it to the report service, reads a key from the JSON reply and sends the sender a link
 * built from that key. Progress messages reach the sender before each stage. Any failure comes
 * back as the exception's class name and message.
 */
package net.caltano.nullcordx.commands.proxy.console;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.dump.MainDump;
import net.caltano.nullcordx.libs.fasterxml.jackson.databind.ObjectMapper;
import net.caltano.nullcordx.utils.HttpUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class ConsoleDumpCommand extends CommandNodeBungee {

    /**
     * Base of both the upload endpoint and the returned link; it must end in a slash because the
     * paths are appended without one.
     */
    private static final String DUMP_URL = "https://reports.example/";
    private static final String API_VERSION = "v2/";

    private final Logger logger;

    public ConsoleDumpCommand(CommandNodeBungee root, Logger logger) {
        super(root, "dump");
        this.logger = logger;
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_DUMP_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.START_COLLECT_INFORMATION);
        // Collection and upload run off the calling thread, so onExecute returns right after the
        // start message and every later message arrives asynchronously.
        Thread thread = new Thread(() -> {
            try {
                sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.COLLECT_SYSTEM_INFORMATION);
                String parsedData = new ObjectMapper().writeValueAsString(new MainDump());
                sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.SENDING_DUMP);
                URI uri = URI.create(DUMP_URL + "api/" + API_VERSION + "upload");
                HttpPost httpPost = new HttpPost(uri);
                httpPost.setEntity(new StringEntity(parsedData));
                httpPost.setHeader("Content-Type", "application/json");
                httpPost.setHeader("User-Agent", "NullCordX-3.8.4");
                // Try-with-resources closes the response stream on every path, including when an
                // IOException is thrown below for a non-200 code.
                try (HttpUtils.HttpByteArrayInputStream inputStream = HttpUtils.makeRequest(httpPost, 10000)) {
                    int code = inputStream.getCode();
                    // Any status other than 200 becomes an IOException, so it reaches the catch
                    // below and is reported like any other failure; 429 gets its own message, and
                    // other codes include the response text.
                    if (code != 200) {
                        if (code == 429) { // too many requests
                            throw new IOException("You can only upload per 5 minutes");
                        } else {
                            throw new IOException(
                                    "Expected response code 200 (HTTP_OK) but received: " + code + ": '"
                                            + inputStream.getTextResponse() + "'");
                        }
                    }
                    try (JsonReader reader = new Gson().newJsonReader(
                            new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                        JsonElement element = JsonParser.parseReader(reader);
                        // Expects a JSON object with a string field named key; a missing field or
                        // a non-object reply throws, and the catch turns that into a failure
                        // message.
                        String responseKey = element.getAsJsonObject().get("key").getAsString();
                        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.DUMP_UPLOADED
                                .replace("url", DUMP_URL + API_VERSION + responseKey));
                    }
                }
            } catch (Exception e) {
                sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.DUMP_FAILED
                        .replace("error", e.getClass().getSimpleName() + ": " + e.getMessage()));
                // The stack trace is logged only when debug logging is allowed; the sender always
                // gets the short class-name-and-message form.
                if (BungeeCord.getInstance().getNullCordX().canSendDebugLog()) {
                    logger.log(Level.SEVERE, "Failed to send dump", e);
                }
            }
        });
        thread.start();
    }
}
