package net.caltano.nullcordx.database;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;

/**
 * A storage backend for DatabaseRepository: it opens and closes its connections and runs the
 * repository's statements on its own executor.
 */
public interface Database {

  String getName();

  void start() throws Exception;

  void stop() throws Exception;

  /**
   * Callers close the connection afterwards only when needCloseConnection returns true.
   */
  Connection getConnection();

  ExecutorService getExecutor();

  /**
   * True when each connection from getConnection() is borrowed and must be closed after use.
   */
  boolean needCloseConnection();

  /**
   * The clause appended to an INSERT so that a row with the same key is updated instead. The
   * updated columns take the values bound to the INSERT itself (the excluded row), so no value is
   * written into the SQL text; the map's values are not used here.
   */
  default String upsertFromValues(String key, LinkedHashMap<String, String> values) {
    StringJoiner columns = new StringJoiner(", ", " ON CONFLICT(" + key + ") DO UPDATE SET ", "");
    for (String column : values.keySet()) {
      // Example: key "uuid" with columns name and ip gives " ON CONFLICT(uuid) DO UPDATE SET name
      // = excluded.name, ip = excluded.ip"; an empty map leaves the clause ending at SET.
      columns.add(column + " = excluded." + column);
    }
    return columns.toString();
  }
}
