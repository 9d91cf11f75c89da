/*
 * Provides one shared SQLite connection, opened from a fixed JDBC URL, plus a single-thread pool
 * for running database work off the caller's thread. start() creates each only when absent, so
 * repeated calls keep the existing ones. stop() drains the pool before closing the connection.
 * needCloseConnection() returns false because every caller gets this same connection and must not
 * close it.
 */
package net.caltano.nullcordx.database;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DatabaseSQLite implements Database {

  private Connection connection;
  private ExecutorService executor;

  /**
   * The path is relative, so the database file is resolved under NullCordX in the process's
   * working directory.
   */
  private static final String DB_PATH = "JDBC:sqlite:NullCordX/database.db";

  @Override
  public String getName() {
    return "SQLite";
  }

  @Override
  public void start() throws Exception {
    if (this.executor == null) {
      this.executor =
          Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setNameFormat("NullCordX-SQLite-%d").setPriority(3).build());
    }

    if (this.connection == null) {
      this.connection = DriverManager.getConnection(DB_PATH);
    }
  }

  @Override
  public void stop() throws Exception {
    if (this.executor != null) {
      this.executor.shutdown();
      this.executor.awaitTermination(15L, TimeUnit.SECONDS);
    }

    if (this.connection != null) {
      this.connection.close();
    }
  }

  @Override
  public Connection getConnection() {
    return this.connection;
  }

  @Override
  public ExecutorService getExecutor() {
    return this.executor;
  }

  @Override
  public boolean needCloseConnection() {
    return false;
  }
}
