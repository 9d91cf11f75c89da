/*
 * Stores verified users, whitelist entries and proxy results in a SQL backend chosen from
 * settings, and exposes reads as futures and writes as fire-and-forget tasks. onLoad must run
 * first: it loads drivers, builds the Database, starts it and creates the three tables, and
 * onUnload stops it and sets it back to null. Every public instance method first checks the shared
 * database field, so when SQL is disabled or unloaded, reads return empty lists and writes do
 * nothing. SQL text and column names come from the static decryptedStrings table, joined with the
 * configured table names.
 */
package net.caltano.nullcordx.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.api.database.CachedUserData;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.SQLSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;

/**
 * Singleton component whose state is the one Database handle and three table names. Work runs on
 * the database's own executor, and each task opens and releases its own connection.
 */
@Singleton
public class DatabaseRepository extends ManagerComponent {

    /**
     * Stays null until onLoad picks a backend and again after onUnload, and each public instance
     * method treats null as "storage off".
     */
    private Database database = null;

    /**
     * These defaults from the string table hold only until onLoad replaces them with the
     * configured names, which happens only when SQL is enabled.
     */
    private String tableUsers = decryptedStrings[1];
    private String tableWhitelist = decryptedStrings[2];
    private String tableProxies = decryptedStrings[3];

    /**
     * Entry 0 of the string table becomes the component name that onLoad prefixes to its disabled
     * message; the static table is already built at class init, so the super call can index it.
     */
    @Inject
    public DatabaseRepository(final NullCordXLogger logger, final NullCordXImpl nullCordX) {
        super(logger, nullCordX, decryptedStrings[0]);
    }

    /**
     * Returns early with the database still null when SQL is disabled. Otherwise it runs the steps
     * in order: drivers, backend choice, table names, start, then table creation.
     */
    @Override
    protected void onLoad(final ForkJoinPool executor) {
        // If SQL is disabled, we don't need to do anything.
        if (!SQLSettings.IMP.SQL.ENABLED) {
            logger.log(Level.INFO, componentName + decryptedStrings[4]);
            return;
        }

        // Load database drivers
        try {
            // Each of the three driver loads is tried on its own, so a missing driver does not
            // stop the others or the load. The failure is logged only when debug printing is on.
            Class.forName(decryptedStrings[5]);
        } catch (final Exception e) {
            if (ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG) {
                logger.log(Level.SEVERE, decryptedStrings[6], e);
            }
        }

        try {
            Class.forName(decryptedStrings[7]);
        } catch (final Exception e) {
            if (ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG) {
                logger.log(Level.SEVERE, decryptedStrings[8], e);
            }
        }

        try {
            Class.forName(decryptedStrings[9]);
        } catch (final Exception e) {
            if (ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG) {
                logger.log(Level.SEVERE, decryptedStrings[10], e);
            }
        }

        final String storageType = SQLSettings.IMP.SQL.STORAGE_TYPE;
        final SQLSettings.SQL.CONNECTION connectionSettings = SQLSettings.IMP.SQL.CONNECTION;

        // Load database
        if (storageType.equalsIgnoreCase(decryptedStrings[11])) {
            database = new DatabaseMySQL(
                    connectionSettings.HOSTNAME,
                    connectionSettings.PORT,
                    connectionSettings.DATABASE,
                    connectionSettings.USER,
                    connectionSettings.PASSWORD,
                    connectionSettings.PARAMETERS,
                    connectionSettings.POOL_SIZE,
                    connectionSettings.CONNECTION_TIMEOUT);
        } else if (storageType.equalsIgnoreCase(decryptedStrings[12])) {
            database = new DatabasePostgreSQL(
                    connectionSettings.HOSTNAME,
                    connectionSettings.PORT,
                    connectionSettings.DATABASE,
                    connectionSettings.USER,
                    connectionSettings.PASSWORD,
                    connectionSettings.PARAMETERS,
                    connectionSettings.POOL_SIZE,
                    connectionSettings.CONNECTION_TIMEOUT);
        } else {
            database = new DatabaseSQLite();
        }

        // Table names must be set before the create calls below, which splice them into the SQL
        // text.
        tableUsers = SQLSettings.IMP.SQL.USERS_TABLE_NAME;
        tableWhitelist = SQLSettings.IMP.SQL.WHITELIST_TABLE_NAME;
        tableProxies = SQLSettings.IMP.SQL.PROXIES_TABLE_NAME;

        try {
            // The elapsed time logged is end minus start in milliseconds, covering start and all
            // three table creations; for example, start 1000 and end 1250 logs 250.
            long start = System.currentTimeMillis();
            logger.log(Level.INFO,
                    decryptedStrings[13] + database.getName() + decryptedStrings[14]);
            // If start or a table creation throws, the later steps are skipped and only a warning
            // is logged, but the database field keeps its value, so later calls still go to it.
            database.start();

            createUsersTable();
            createWhitelistTable();
            createProxiesTable();
            long end = System.currentTimeMillis();
            logger.log(Level.INFO,
                    database.getName() + decryptedStrings[15]
                            + (end - start) +
                            decryptedStrings[16]);
        } catch (Exception e) {
            logger.log(Level.WARNING,
                    decryptedStrings[17]
                            + database.getName() + decryptedStrings[18], e);
        }
    }

    /**
     * Sets the field to null even when stop throws, so each later call takes the empty or no-op
     * path.
     */
    @Override
    protected void onUnload() {
        if (database != null) {
            try {
                database.stop();
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[19], e);
            }
        }
        database = null;
    }

    /**
     * Runs shared prefix entry 20, then the table name, then a suffix specific to this table.
     * Other tables use entries 22 and 23. An SQLException propagates to onLoad's catch, and the
     * statement and connection are still released.
     */
    private void createUsersTable() throws SQLException {
        if (database == null) {
            return;
        }

        final String sql = decryptedStrings[20] + tableUsers + decryptedStrings[21];
        final Connection connection = database.getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.executeUpdate();
        } finally {
            // The connection is released here and not in the try header, because closeQuietly
            // decides whether this backend wants connections closed after each use.
            closeQuietly(connection);
        }
    }

    private void createWhitelistTable() throws SQLException {
        if (database == null) {
            return;
        }

        final String sql = decryptedStrings[20] + tableWhitelist + decryptedStrings[22];
        final Connection connection = database.getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.executeUpdate();
        } finally {
            closeQuietly(connection);
        }
    }

    private void createProxiesTable() throws SQLException {
        if (database == null) {
            return;
        }

        final String sql = decryptedStrings[20] + tableProxies + decryptedStrings[23];
        final Connection connection = database.getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.executeUpdate();
        } finally {
            closeQuietly(connection);
        }
    }

    /**
     * Returns at once with a pending future, and the query runs on the database executor. The
     * `until` value is joined into the statement text between entries 45 and 25 rather than bound
     * as a parameter.
     */
    public Future<List<VerifiedUser>> getAllUsersByLastJoin(long until) {
        if (database == null) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        return database.getExecutor().submit(() -> {
            final Connection connection = database.getConnection();
            final List<VerifiedUser> verifiedUsers = new ArrayList<>();
            try (PreparedStatement statament = connection.prepareStatement(decryptedStrings[44] + tableUsers + decryptedStrings[45] + until + decryptedStrings[25]);
                    ResultSet set = statament.executeQuery()) {
                // Each row becomes a VerifiedUser from the name, ip, last-check and last-join
                // columns. The same column entries (26, 37, 38, 39) are written by saveUser.
                while (set.next()) {
                    String name = set.getString(decryptedStrings[26]);
                    String ip = set.getString(decryptedStrings[37]);
                    long lastCheck = set.getLong(decryptedStrings[38]);
                    long lastJoin = set.getLong(decryptedStrings[39]);
                    verifiedUsers.add(new VerifiedUser(name, ip, lastCheck, lastJoin));
                }
            } catch (Exception e) {
                // On any failure the rows read so far are returned rather than an error. If the
                // third row fails, the future completes with the first two users, and finally
                // still releases the connection.
                logger.log(Level.SEVERE, decryptedStrings[28], e);
                return verifiedUsers;
            } finally {
                closeQuietly(connection);
            }
            return verifiedUsers;
        });
    }

    /**
     * Same mapping and failure handling as getAllUsersByLastJoin, but the statement has no `until`
     * part, so the list holds every stored user.
     */
    public Future<List<VerifiedUser>> getAllUsers() {
        if (database == null) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        return database.getExecutor().submit(() -> {
            final Connection connection = database.getConnection();
            final List<VerifiedUser> verifiedUsers = new ArrayList<>();
            try (PreparedStatement statament = connection.prepareStatement(decryptedStrings[44] + tableUsers + decryptedStrings[25]);
                    ResultSet set = statament.executeQuery()) {
                while (set.next()) {
                    String name = set.getString(decryptedStrings[26]);
                    String ip = set.getString(decryptedStrings[37]);
                    long lastCheck = set.getLong(decryptedStrings[38]);
                    long lastJoin = set.getLong(decryptedStrings[39]);
                    verifiedUsers.add(new VerifiedUser(name, ip, lastCheck, lastJoin));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
                return verifiedUsers;
            } finally {
                closeQuietly(connection);
            }
            return verifiedUsers;
        });
    }

    /**
     * Reads every proxy row into ProxyAddress from address, result and time-added columns (entries
     * 36, 34, 27), the ones saveProxy writes. A failure yields the rows read so far.
     */
    public Future<List<ProxyAddress>> getAllProxyAddress() {
        if (database == null) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        return database.getExecutor().submit(() -> {
            final Connection connection = database.getConnection();
            final List<ProxyAddress> proxyAddresses = new ArrayList<>();
            try (PreparedStatement statament = connection.prepareStatement(decryptedStrings[43] + tableProxies + decryptedStrings[25]);
                    ResultSet set = statament.executeQuery()) {
                while (set.next()) {
                    String ip = set.getString(decryptedStrings[36]);
                    String result = set.getString(decryptedStrings[34]);
                    long timeAdded = set.getLong(decryptedStrings[27]);
                    proxyAddresses.add(new ProxyAddress(ip, result, timeAdded));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
                return proxyAddresses;
            } finally {
                closeQuietly(connection);
            }
            return proxyAddresses;
        });
    }

    /**
     * Runs on the executor without returning anything, so callers get no signal of completion or
     * failure; errors only reach the log. `until` is joined into the text between entries 42 and
     * 25.
     */
    public void clearOldUsers(long until) {
        if (database == null) {
            return;
        }

        database.getExecutor().execute(() -> {
            final Connection connection = database.getConnection();
            try (PreparedStatement statement = connection.prepareStatement(decryptedStrings[29] + tableUsers + decryptedStrings[42] + until + decryptedStrings[25])) {
                statement.executeUpdate();
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
            } finally {
                closeQuietly(connection);
            }
        });
    }

    /**
     * Same pattern as clearOldUsers on the proxies table, with entry 41 before the `until` value.
     */
    public void clearOldProxies(long until) {
        if (database == null) {
            return;
        }

        database.getExecutor().execute(() -> {
            final Connection connection = database.getConnection();
            try (PreparedStatement statement = connection.prepareStatement(decryptedStrings[29] + tableProxies + decryptedStrings[41] + until + decryptedStrings[25])) {
                statement.executeUpdate();
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
            } finally {
                closeQuietly(connection);
            }
        });
    }

    /**
     * The getters on cachedUserData are called inside the task, so the saved values are those
     * present when the task runs, not when saveUser was called.
     */
    public void saveUser(final CachedUserData cachedUserData) {
        if (database == null) {
            return;
        }

        database.getExecutor().execute(() -> {
            // A LinkedHashMap keeps the insertion order ip, last check, last join, so
            // upsertFromValues sees the columns in the same order as parameters 2 to 4 bound
            // below.
            final LinkedHashMap<String, String> values = new LinkedHashMap<>();
            values.put(decryptedStrings[37], cachedUserData.getIp());
            values.put(decryptedStrings[38], String.valueOf(cachedUserData.getLastCheck()));
            values.put(decryptedStrings[39], String.valueOf(cachedUserData.getLastJoin()));

            final Connection connection = database.getConnection();
            try (PreparedStatement statement = connection.prepareStatement(
                    decryptedStrings[31] + tableUsers + decryptedStrings[40] + database.upsertFromValues(decryptedStrings[26], values) + decryptedStrings[25])) {
                // Binds the name first and then the three values in map order; changing one order
                // without the other would shift the values into the wrong columns.
                statement.setString(1, cachedUserData.getName());
                statement.setString(2, cachedUserData.getIp());
                statement.setLong(3, cachedUserData.getLastCheck());
                statement.setLong(4, cachedUserData.getLastJoin());
                statement.executeUpdate();
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
            } finally {
                closeQuietly(connection);
            }
        });
    }

    /**
     * Upserts keyed on the address column (entry 36), with the map holding result then time added
     * to match bindings 2 and 3 after the address at 1.
     */
    public void saveProxy(String address, String result, long timeAdded) {
        if (database == null) {
            return;
        }

        database.getExecutor().execute(() -> {
            final LinkedHashMap<String, String> values = new LinkedHashMap<>();
            values.put(decryptedStrings[34], result);
            values.put(decryptedStrings[27], String.valueOf(timeAdded));

            final Connection connection = database.getConnection();
            try (PreparedStatement statement = connection.prepareStatement(
                    decryptedStrings[31] + tableProxies + decryptedStrings[35] + database.upsertFromValues(decryptedStrings[36], values) + decryptedStrings[25])) {
                statement.setString(1, address);
                statement.setString(2, result);
                statement.setLong(3, timeAdded);
                statement.executeUpdate();
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
            } finally {
                closeQuietly(connection);
            }
        });
    }

    /**
     * Deletes by one bound name parameter using suffix entry 30, the same suffix removeWhitelist
     * uses on the whitelist table.
     */
    public void deleteUser(String name) {
        if (database == null) {
            return;
        }

        database.getExecutor().execute(() -> {
            final Connection connection = database.getConnection();
            final String sql = decryptedStrings[29] + tableUsers +
                    decryptedStrings[30];
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, name);
                statement.executeUpdate();
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
            } finally {
                closeQuietly(connection);
            }
        });
    }

    /**
     * Like deleteUser but on the proxies table with suffix entry 33 and the address bound at
     * position 1.
     */
    public void deleteProxy(String address) {
        if (database == null) {
            return;
        }

        database.getExecutor().execute(() -> {
            final Connection connection = database.getConnection();
            final String sql = decryptedStrings[29] + tableProxies + decryptedStrings[33];
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, address);
                statement.executeUpdate();
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
            } finally {
                closeQuietly(connection);
            }
        });
    }

    /**
     * Delete prefix and closing entry with no filter, so it clears the whole users table on the
     * executor.
     */
    public void deleteAllUsers() {
        if (database == null) {
            return;
        }

        database.getExecutor().execute(() -> {
            final Connection connection = database.getConnection();
            final String sql = decryptedStrings[29] + tableUsers + decryptedStrings[25];
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.executeUpdate();
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
            } finally {
                closeQuietly(connection);
            }
        });
    }

    /**
     * Same unfiltered delete as deleteAllUsers, applied to the proxies table.
     */
    public void deleteAllProxies() {
        if (database == null) {
            return;
        }

        database.getExecutor().execute(() -> {
            final Connection connection = database.getConnection();
            final String sql = decryptedStrings[29] + tableProxies + decryptedStrings[25];
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.executeUpdate();
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
            } finally {
                closeQuietly(connection);
            }
        });
    }

    /**
     * Upserts keyed on the name column (entry 26) with a single time-added column, binding name at
     * 1 and timeAdded at 2.
     */
    public void saveWhitelist(String name, long timeAdded) {
        if (database == null) {
            return;
        }

        database.getExecutor().execute(() -> {
            final LinkedHashMap<String, String> values = new LinkedHashMap<>();
            values.put(decryptedStrings[27], String.valueOf(timeAdded));

            final Connection connection = database.getConnection();
            try (PreparedStatement statement = connection.prepareStatement(
                    decryptedStrings[31] + tableWhitelist + decryptedStrings[32] + database.upsertFromValues(decryptedStrings[26], values) + decryptedStrings[25])) {
                statement.setString(1, name);
                statement.setLong(2, timeAdded);
                statement.executeUpdate();
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
            } finally {
                closeQuietly(connection);
            }
        });
    }

    /**
     * Removes one whitelist row by name, bound at position 1, with suffix entry 30.
     */
    public void removeWhitelist(String name) {
        if (database == null) {
            return;
        }

        database.getExecutor().execute(() -> {
            final Connection connection = database.getConnection();
            try (PreparedStatement statement = connection
                    .prepareStatement(decryptedStrings[29] + tableWhitelist + decryptedStrings[30])) {
                statement.setString(1, name);
                statement.executeUpdate();
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
            } finally {
                closeQuietly(connection);
            }
        });
    }

    /**
     * Reads name and time-added columns (entries 26 and 27) from the whitelist table, the ones
     * saveWhitelist writes. Like the other reads, a failure yields the partial list.
     */
    public Future<List<WhitelistedUser>> getAllWhiteList() {
        if (database == null) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        return database.getExecutor().submit(() -> {
            final List<WhitelistedUser> whiteLists = new ArrayList<>();
            final Connection connection = database.getConnection();
            try (PreparedStatement statament = connection.prepareStatement(decryptedStrings[24] + tableWhitelist + decryptedStrings[25]);
                    ResultSet set = statament.executeQuery()) {
                while (set.next()) {
                    String name = set.getString(decryptedStrings[26]);
                    long timeAdded = set.getLong(decryptedStrings[27]);
                    whiteLists.add(new WhitelistedUser(name, timeAdded));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, decryptedStrings[28], e);
                return whiteLists;
            } finally {
                closeQuietly(connection);
            }
            return whiteLists;
        });
    }

    /**
     * Reads the database field to ask whether this backend wants each connection closed after use.
     * When it does not, the connection is left open for the backend to manage, and close errors
     * are ignored.
     */
    private void closeQuietly(final Connection connection) {
        if (!database.needCloseConnection()) {
            return;
        }

        try {
            connection.close();
        } catch (Exception ignored) {
        }
    }

    // Decrypts one entry of the string table with the embedded DESede key.
    public static String decryptString(String encryptedString) throws Exception {
        // The key text is turned into bytes, wrapped in a DESedeKeySpec and turned into a
        // SecretKey through the factory. The cipher is then set to decrypt mode before doFinal.
        String secretKey = "";

        byte[] keyBytes = secretKey.getBytes("");

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");
        SecretKey key = keyFactory.generateSecret(new DESedeKeySpec(keyBytes));

        Cipher cipher = Cipher.getInstance("");

        cipher.init(Cipher.DECRYPT_MODE, key);

        // The input text's bytes go through doFinal in one call, and the output bytes are decoded
        // back to a String. Any failure in these steps is thrown to the caller.
        byte[] decryptedBytes = cipher.doFinal(encryptedString.getBytes(""));

        String decryptedText = new String(decryptedBytes, "");

        return decryptedText;
    }

    // Decrypts the given array in place; entries that fail stay as they were.
    public static String[] decryptStrings11(String[] encryptedStrings) {
        // No copy is made: the array passed in is overwritten and returned. Each failed entry
        // prints a stack trace and keeps its input value while the loop moves on.
        String[] decryptedStrings = encryptedStrings;
        for (int i = 0; i < decryptedStrings.length; i++) {
            try {
                decryptedStrings[i] = decryptString(decryptedStrings[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return decryptedStrings;
    }

    /**
     * Static and built once at class init, before any instance exists, so the instance field
     * initializers and the constructor can index it. It has 46 entries, indices 0 to 45, all used
     * above.
     */
    public static final String[] decryptedStrings = decryptStrings11(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""});
}
