/*
 * Checks a licence key with a remote HTTP API and keeps a local cache file that accepts failed
 * checks for up to fourteen days. check runs once per instance. It calls check0 right away and
 * schedules it again daily on a shared thread. check0 posts the key, product, version and a
 * machine hash, then maps the JSON status to a Result. Success rewrites the cache file; most
 * failures go through checkResult, which turns them into success while the cache is fresh.
 */
package net.md_5.bungee.util;

import com.google.common.hash.Hashing;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.utils.HttpUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.jline.utils.InputStreamReader;

public class ConnectionPendingHandler {

  /**
   * Milliseconds, passed to HttpUtils as the request timeout.
   */
  private static final int DEFAULT_TIMEOUT = 5000;

  private static final File PATH = new File("NullCordX" + File.separator + "cache" + File.separator + "tmp");

  /**
   * 1,209,600,000 ms is 14 days: 14 × 24 × 3600 × 1000.
   */
  private static final long MAX_TIME = 1_209_600_000;

  /**
   * Static and single-threaded, so daily rechecks from every instance share one thread.
   */
  private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1,
      new ThreadFactoryBuilder().setNameFormat("NullCordX-tmp-%d").build());

  private static final Gson GSON = new Gson();

  /**
   * These fields are filled during construction by calling the instance methods defined below.
   */
  private final URI apiRequest = URI.create(addressManager());
  private final String brand = nameCheck();
  private final String tweakerHandler = tweakHandler();
  private final String version = versionManager();

  /**
   * Overwritten by each successful check0, including the scheduled ones.
   */
  private long discord_id;
  /**
   * Only ever 0 or 1 here: check increments it once and then refuses further calls.
   */
  private long attempts = 0;

  public ResultData check() {
    // A second call returns ALREADY_CHECKED without contacting the server or scheduling another
    // task.
    if (this.attempts > 0) {
      return new ResultData(Result.ALREADY_CHECKED);
    }

    // The unchanged placeholder key returns DEFAULT_KEY before attempts is incremented, so check
    // can be called again after the key is set.
    if (ConfigSettings.IMP.YOUR_LICENSE.equals("YOUR-LICENSE")) {
      return new ResultData(Result.DEFAULT_KEY);
    }

    this.attempts += 1;

    // The first scheduled run is one day later; those results are discarded, but they still
    // refresh discord_id and the cache file.
    SCHEDULER.scheduleWithFixedDelay(this::check0, 1, 1, TimeUnit.DAYS);

    return check0();
  }

  /**
   * Sends a form-encoded POST with the four fixed fields first, then any extra pairs in the order
   * given.
   */
  public HttpUtils.HttpByteArrayInputStream makeRequest(URI uri, int timeout,
      BasicNameValuePair... pairs) throws IOException {
    String license = ConfigSettings.IMP.YOUR_LICENSE;
    String hwid = getHWID();
    HttpPost httpPost = new HttpPost(uri);

    List<NameValuePair> urlParameters = new ArrayList<>();
    urlParameters.add(new BasicNameValuePair("licensekey", license));
    urlParameters.add(new BasicNameValuePair("product", this.brand));
    urlParameters.add(new BasicNameValuePair("version", this.version));
    urlParameters.add(new BasicNameValuePair("hwid", hwid));
    urlParameters.addAll(Arrays.asList(pairs));

    httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
    httpPost.setHeader("Accept-Encoding", "UTF-8");
    // The Authorization header carries the value fixed at construction from tweakHandler.
    httpPost.setHeader("Authorization", this.tweakerHandler);

    return HttpUtils.makeRequest(httpPost, timeout);

  }

  /**
   * Every failure except a rejected key goes through checkResult, so a fresh cache can turn it
   * into SUCCESSFULLY.
   */
  private ResultData check0() {
    try (JsonReader jsonReader = GSON.newJsonReader(new InputStreamReader(
        this.makeRequest(this.apiRequest, DEFAULT_TIMEOUT), StandardCharsets.UTF_8))) {
      ResponseData responseData = GSON.fromJson(jsonReader, ResponseData.class);
      if (ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG) {
        BungeeCord.getInstance().getLogger()
            .log(Level.INFO, "API output: " + responseData);
      }

      // Unboxing a missing status_code throws, and the general catch turns that into UNKNOWN.
      int code = responseData.getStatus_code();
      if (code != 200) {
        // A 401 with any message other than the two listed falls through to HTTP_ERROR_CODE.
        if (code == 401) {
          String msg = responseData.getStatus_msg();
          if (msg.equals("INVALID_LICENSEKEY")) {
            return new ResultData(Result.INVALID);
          } else if (msg.equals("MAX_IP_CAP")) {
            return new ResultData(Result.LIMIT);
          }
        } else if (code == 422) {
          return new ResultData(Result.INVALID);
        }

        return checkResult(new ResultData(Result.HTTP_ERROR_CODE));
      }

      // A missing discord_id also fails on unboxing and ends as UNKNOWN.
      this.discord_id = responseData.getDiscord_id();

      // The cache is rewritten only after a 200 response.
      recreateCache();

      return new ResultData(Result.SUCCESSFULLY);
    } catch (JsonParseException e) {
      return checkResult(new ResultData(Result.JSON_ERROR, e));
    } catch (ClientProtocolException e) {
      return checkResult(new ResultData(Result.HTTP_ERROR_CODE, e));
    } catch (IOException e) {
      return checkResult(new ResultData(Result.CONNECTION_FAILED, e));
    } catch (Exception e) {
      return checkResult(new ResultData(Result.UNKNOWN, e));
    }
  }

  /**
   * Replaces the failure with SUCCESSFULLY when the cache is still valid; otherwise the given
   * result, exception included, is returned unchanged.
   */
  private ResultData checkResult(ResultData resultData) {
    boolean cacheValid = isValidCache();

    if (ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG) {
      Exception exception = resultData.getException();
      if (exception != null) {
        BungeeCord.getInstance().getLogger()
            .log(Level.INFO, "Cache is valid on failure: " + cacheValid, exception);
      } else {
        BungeeCord.getInstance().getLogger()
            .log(Level.INFO, "Cache is valid on failure: " + cacheValid);
      }
    }

    if (cacheValid) {
      return new ResultData(Result.SUCCESSFULLY);
    }

    return resultData;
  }

  public String addressManager(){
      return "http://licenses.example:3000/api/client";
  }

  /**
   * Environment variables missing on the host are concatenated as the text "null". The MD5 digest
   * is printed as 32 lower-case hex characters.
   */
  public String getHWID() {
    String toEncrypt = System.getenv("COMPUTERNAME") + System.getProperty("user.name")
        + System.getenv("PROCESSOR_IDENTIFIER") + System.getenv("PROCESSOR_LEVEL");
    byte[] byteData = Hashing.md5().hashBytes(toEncrypt.getBytes()).asBytes();
    StringBuilder hexString = new StringBuilder();
    for (byte aByteData : byteData) {
      // Masking with 0xff keeps negative bytes positive: byte -1 becomes "ff", and byte 5 becomes
      // "5" and is padded to "05".
      String hex = Integer.toHexString(0xff & aByteData);
      if (hex.length() == 1) {
        hexString.append('0');
      }
      hexString.append(hex);
    }
    return hexString.toString();
  }

  public String nameCheck(){
    return "NullCordX";
  }

  public String tweakHandler(){
    return "API_TOKEN_PLACEHOLDER";
  }

  public String versionManager(){
      return "3.8.4";
  }

  /**
   * Every regular file in the cache folder is deleted first, so only the current identity's file
   * remains.
   */
  private void recreateCache() {
    PATH.mkdirs();

    File[] files = PATH.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isFile()) {
          file.delete();
        }
      }
    }

    // The name is tied to the token, machine hash, product and key, so changing any of them leaves
    // no matching cache file.
    String newName = computeHash();
    File newFile = new File(PATH, newName);

    try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
      // Eight bytes hold the current time as a big-endian long; isValidCache reads it back.
      ByteBuffer byteBuffer = ByteBuffer.allocate(8);
      byteBuffer.putLong(System.currentTimeMillis());

      fileOutputStream.write(byteBuffer.array());
    } catch (Exception e) {
      // writing the cache is best effort
    }
  }

  /**
   * Returns true only if the file for the current identity exists, is a file, and both its stored
   * time and its modification time are at most 14 days old. Any exception gives false.
   */
  private boolean isValidCache() {
    try {
      PATH.mkdirs();

      String fileName = computeHash();
      File file = new File(PATH, fileName);

      if (!file.exists()) {
        return false;
      }

      if (file.isDirectory()) {
        return false;
      }

      byte[] bytes = Files.readAllBytes(file.toPath());
      ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

      // A file shorter than eight bytes makes getLong throw, and the catch returns false.
      long time = byteBuffer.getLong();

      if (System.currentTimeMillis() - time > MAX_TIME) {
        return false;
      }

      // Both the stored timestamp and the file's own modification time must pass the 14-day limit.
      return System.currentTimeMillis() - file.lastModified() <= MAX_TIME;
    } catch (Exception ignored) {
    }

    return false;
  }

  /**
   * Computes the cache file name from the authorization token, the HWID, the product name and the license key.
   *
   * @return SHA-384 computed identifier
   */
  private String computeHash() {
    String origin = tweakHandler() + this.getHWID() + nameCheck() + ConfigSettings.IMP.YOUR_LICENSE;
    return Hashing.sha384().hashBytes(origin.getBytes(StandardCharsets.UTF_8)).toString();
  }

  public URI getApiRequest() {
    return apiRequest;
  }

  public String getBrand() {
    return brand;
  }

  public String getTweakerHandler() {
    return tweakerHandler;
  }

  public String getVersion() {
    return version;
  }

  public long getDiscord_id() {
    return discord_id;
  }

  public long getAttempts() {
    return attempts;
  }

  /**
   * Pairs a Result with the exception that caused it; the exception is null when the outcome came
   * from a status code.
   */
  public static class ResultData {

    private final Result result;
    private final Exception exception;

    public ResultData(Result result) {
      this(result, null);
    }

    public ResultData(Result result, Exception exception) {
      this.result = result;
      this.exception = exception;
    }

    public Result getResult() {
      return result;
    }

    public Exception getException() {
      return exception;
    }
  }

  /**
   * Each constant carries one or more human-readable lines; only DEFAULT_KEY has a second line.
   */
  public enum Result {
    ALREADY_CHECKED("The licence was already checked."),
    DEFAULT_KEY("No licence key is set.", "Put your key in place of YOUR-LICENSE in NullCordX/config.yml."),
    INVALID("The licence key is invalid."),
    LIMIT("The licence key is used from too many addresses."),
    HTTP_ERROR_CODE("The licence server answered with an error."),
    SUCCESSFULLY("The licence is valid."),
    JSON_ERROR("The licence server's answer could not be read."),
    CONNECTION_FAILED("The licence server could not be reached."),
    UNKNOWN("The licence could not be checked.");

    private final List<String> reason;

    Result(String... reason) {
      this.reason = Arrays.asList(reason);
    }

    /**
     * Only SUCCESSFULLY counts as valid, including when checkResult produced it from a fresh
     * cache.
     */
    public boolean isValid() {
      return this == SUCCESSFULLY;
    }

    public List<String> getReason() {
      return reason;
    }
  }
}
