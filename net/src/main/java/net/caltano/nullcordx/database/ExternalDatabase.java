/*
 * Base for networked SQL databases reached through a HikariCP connection pool; subclasses supply
 * the JDBC scheme through getDriverUrl() and the name used in thread names. start() creates the
 * worker executor if absent, then builds a data source from the stored settings. getConnection()
 * hands out pooled connections, which callers must close, as needCloseConnection() signals. stop()
 * gives workers up to 15 seconds before closing the pool, and getConnection() before start()
 * throws IllegalStateException.
 */
package net.caltano.nullcordx.database;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.caltano.nullcordx.libs.zaxxer.hikari.HikariConfig;
import net.caltano.nullcordx.libs.zaxxer.hikari.HikariDataSource;

public abstract class ExternalDatabase implements Database {

  private final String url;
  private final int port;
  private final String database;
  private final String userName;
  private final String password;
  private final List<String> parameters;
  private final int poolSize;
  private final int connectionTimeout;

  private HikariDataSource hikariDataSource = null;
  private ExecutorService executor = null;

  @Override
  public void start() throws Exception {
    if (this.executor == null) {
      // Worker count equals poolSize, the same limit set as the pool's maximum below, so this
      // executor's tasks alone cannot outnumber the pool's connections.
      this.executor =
          Executors.newFixedThreadPool(this.poolSize, new ThreadFactoryBuilder().setNameFormat("NullCordX-" + this.getName() + "-%d").setPriority(3).build());
    }

    // Unlike the executor, the data source is created on every call to start(), not only when
    // absent.
    HikariConfig config = new HikariConfig();
    config.setJdbcUrl(this.getDriverUrl() + "://" + this.url + ":" + this.port + "/" + this.database + createParameters(this.parameters));
    config.setUsername(this.userName);
    config.setPassword(this.password);
    config.setMaximumPoolSize(this.poolSize);
    // HikariCP reads this timeout in milliseconds.
    config.setConnectionTimeout(this.connectionTimeout);
    this.hikariDataSource = new HikariDataSource(config);
  }

  @Override
  public void stop() throws Exception {
    if (this.executor != null) {
      this.executor.shutdown();
      this.executor.awaitTermination(15L, TimeUnit.SECONDS);
    }

    if (this.hikariDataSource != null) {
      this.hikariDataSource.close();
    }
  }

  @Override
  public Connection getConnection() {
    if (this.hikariDataSource != null) {
      try {
        return this.hikariDataSource.getConnection();
      } catch (SQLException e) {
        // Wrapped unchecked because this method declares no checked exceptions.
        throw new RuntimeException(e);
      }
    } else {
      throw new IllegalStateException("Connection pool is null!");
    }
  }

  @Override
  public ExecutorService getExecutor() {
    return this.executor;
  }

  @Override
  public boolean needCloseConnection() {
    return true;
  }

  protected abstract String getDriverUrl();

  /**
   * Builds the URL query string with no encoding: "?" first, then entries joined by "&"; start
   * counts entries so "&" goes only before the second and later ones. An empty list returns "",
   * leaving the URL ending at the database name.
   */
  private static String createParameters(List<String> queries) {
    if (queries.isEmpty()) {
      return "";
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append("?");
      int start = 1;

      for (String query : queries) {
        if (start > 1) {
          sb.append("&");
        }

        sb.append(query);
        start++;
      }

      return sb.toString();
    }
  }

  public ExternalDatabase(
      String url,
      int port,
      String database,
      String userName,
      String password,
      List<String> parameters,
      int poolSize,
      int connectionTimeout) {
    this.url = url;
    this.port = port;
    this.database = database;
    this.userName = userName;
    this.password = password;
    this.parameters = parameters;
    this.poolSize = poolSize;
    this.connectionTimeout = connectionTimeout;
  }
}
