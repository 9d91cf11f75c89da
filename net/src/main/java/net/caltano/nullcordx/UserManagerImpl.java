/*
 * Tracks three sets of user state: names currently going through the antibot check, verified users
 * mirrored from the database repository, and whitelisted names. Public lookups and writes
 * lowercase the name before touching a map, and each write updates the in-memory cache first and
 * then the repository. onLoad fills both caches from the repository and then schedules periodic
 * purge and sync tasks. The sync task pulls users from the repository by last join, passing the
 * time of the previous sync, so other writers' changes reach this cache.
 */
package net.caltano.nullcordx;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.caltano.nullcordx.antibot.virtual.VirtualConnector;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.UserManager;
import net.caltano.nullcordx.api.database.CachedUserData;
import net.caltano.nullcordx.api.database.WhitelistedUserData;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.SQLSettings;
import net.caltano.nullcordx.database.DatabaseRepository;
import net.caltano.nullcordx.database.VerifiedUser;
import net.caltano.nullcordx.database.WhitelistedUser;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Cache;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Caffeine;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.tasks.SafeScheduledTask;

@Singleton
public class UserManagerImpl extends ManagerComponent implements UserManager {

  private final LocalScheduler localScheduler;
  private final DatabaseRepository databaseRepository;
  /**
   * Holds one connector per lowercased name; addConnection uses putIfAbsent, so a second connector
   * for the same name is not stored.
   */
  private final ConcurrentMap<String, VirtualConnector> usersOnCheck = new ConcurrentHashMap<>();
  /**
   * Has no size limit or expiry, so entries leave only through the delete methods or the purge
   * task.
   */
  private final Cache<String, CachedUserData> cachedUsers = Caffeine.newBuilder()
      .executor(NullCordXImpl.GLOBAL_CACHE_EXECUTOR).scheduler(NullCordXImpl.GLOBAL_CACHE_SCHEDULER)
      .initialCapacity(1000).build();
  private final Cache<String, WhitelistedUserData> whitelist = Caffeine.newBuilder()
      .executor(NullCordXImpl.GLOBAL_CACHE_EXECUTOR).scheduler(NullCordXImpl.GLOBAL_CACHE_SCHEDULER)
      .build();
  /**
   * Starts at construction time, so the first sync asks for users from then on; it is advanced
   * only after a sync succeeds.
   */
  private long lastSync = System.currentTimeMillis();

  @Inject
  public UserManagerImpl(NullCordXLogger logger, NullCordXImpl nullCordX,
      LocalScheduler localScheduler, DatabaseRepository databaseRepository) {
    super(logger, nullCordX, "UserManager");

    this.localScheduler = localScheduler;
    this.databaseRepository = databaseRepository;
  }

  @Override
  protected void onLoad(ForkJoinPool executor) {
    try {
      // get() blocks until the repository returns; on failure the error is logged and loading
      // still goes on to the whitelist. Loaded users may join unless ALWAYS_CHECK is set.
      for (VerifiedUser verifiedUser : this.databaseRepository.getAllUsers().get()) {
        this.cachedUsers.put(verifiedUser.getName(),
            new CachedUserData(verifiedUser.getName(), verifiedUser.getIp(),
                verifiedUser.getLastCheck(), verifiedUser.getLastJoin(),
                !AntibotSettings.IMP.ANTIBOT.ALWAYS_CHECK));
      }
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, "Failed to load cached users", e);
    }

    try {
      for (WhitelistedUser whiteList : this.databaseRepository.getAllWhiteList().get()) {
        this.whitelist.put(whiteList.getName(),
            new WhitelistedUserData(whiteList.getName(), whiteList.getTimeAdded()));
      }
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, "Failed to load whitelisted users", e);
    }

    // Runs even if either load above failed, so purge and sync still start.
    scheduleCleanup();
  }

  @Override
  protected void onUnload() {
    // Every pending connector is kicked before the map is cleared, so no check stays half-finished
    // after a reload.
    for (VirtualConnector connector : this.usersOnCheck.values()) {
      connector.kick(KickType.RELOADING, "Reloading...");
    }
    this.usersOnCheck.clear();
  }

  @Override
  public boolean isUserOnChecking(String name) {
    return this.usersOnCheck.containsKey(name.toLowerCase());
  }

  @Override
  public VirtualConnector getCheckingUserByName(String name) {
    return this.usersOnCheck.get(name.toLowerCase());
  }

  @Override
  public Collection<VirtualConnector> getAllCheckingUsers() {
    // Returns the map's live values view, so it reflects later adds and removes.
    return this.usersOnCheck.values();
  }

  public CachedUserData getCachedUser(String userName) {
    return this.cachedUsers.getIfPresent(userName.toLowerCase());
  }

  public Collection<CachedUserData> getAllCachedUsers() {
    return this.cachedUsers.asMap().values();
  }

  /**
   * An existing entry is changed in place: the IP and last join are always refreshed, and the last
   * check only when afterCheck is true. A new entry gets the current time for both timestamps and
   * may join, whatever afterCheck is. The result is then stored in the cache and passed to
   * saveUser.
   */
  public CachedUserData saveCachedUser(String userName, InetAddress address, boolean afterCheck) {
    userName = userName.toLowerCase();

    long timestamp = System.currentTimeMillis();
    CachedUserData cachedUserData = this.cachedUsers.getIfPresent(userName);
    if (cachedUserData != null) {
      cachedUserData.setIp(address.getHostAddress());
      cachedUserData.setLastJoin(timestamp);

      if (afterCheck) {
        cachedUserData.setLastCheck(timestamp);
      }
    } else {
      cachedUserData = new CachedUserData(userName, address.getHostAddress(), timestamp, timestamp,
          true);
    }

    this.cachedUsers.put(userName, cachedUserData);
    this.databaseRepository.saveUser(cachedUserData);
    return cachedUserData;
  }

  public void deleteCachedUser(String userName) {
    userName = userName.toLowerCase();
    this.cachedUsers.invalidate(userName);
    this.databaseRepository.deleteUser(userName);
  }

  public void deleteAllCachedUsers() {
    this.cachedUsers.invalidateAll();
    this.databaseRepository.deleteAllUsers();
  }

  /**
   * Returns true when a connector was already registered under that name, meaning the new one was
   * rejected; false means it was added.
   */
  public boolean addConnection(VirtualConnector connector) {
    return this.usersOnCheck.putIfAbsent(connector.getName().toLowerCase(), connector) != null;
  }

  public void removeConnection(VirtualConnector connector) {
    this.usersOnCheck.remove(connector.getName().toLowerCase());
  }

  /**
   * Lets callers that only have the name drop the entry.
   */
  public void removeConnection(String name) {
    this.usersOnCheck.remove(name.toLowerCase());
  }

  public void addPlayerToWhitelist(String name) {
    name = name.toLowerCase();

    long timeAdded = System.currentTimeMillis();
    // The same timeAdded goes to both the cache and the repository, so they agree.
    this.whitelist.put(name, new WhitelistedUserData(name, timeAdded));
    this.databaseRepository.saveWhitelist(name, timeAdded);
  }

  public void removePlayerFromWhitelist(String name) {
    name = name.toLowerCase();

    this.whitelist.invalidate(name);
    this.databaseRepository.removeWhitelist(name);
  }

  public Collection<WhitelistedUserData> getAllWhitelistedPlayers() {
    return this.whitelist.asMap().values();
  }

  public WhitelistedUserData getWhitelistedUser(String name) {
    return this.whitelist.getIfPresent(name.toLowerCase());
  }

  private void scheduleCleanup() {
    // Intervals are in minutes, and zero or less disables a task. The interval is fixed here,
    // while the purge age and the memory-only flag are read again on each run.
    int usersPurgeTime = SQLSettings.IMP.SQL.USERS_PURGE.PURGE_CHECK_TIME;
    if (usersPurgeTime > 0) {
      this.localScheduler.scheduleWithFixedDelay(new SafeScheduledTask(this.logger) {
        @Override
        public void doTask() {
          int cleared = clearOldCachedUser(SQLSettings.IMP.SQL.USERS_PURGE.PURGE_TIME,
              !SQLSettings.IMP.SQL.USERS_PURGE.PURGE_ONLY_MEMORY);
          UserManagerImpl.this.logger.log(Level.INFO, "Cleared " + cleared + " cached players.");
        }
      }, usersPurgeTime, usersPurgeTime, TimeUnit.MINUTES);
    }

    int usersSyncTime = SQLSettings.IMP.SQL.USERS_SYNC_CHECK_TIME;
    if (usersSyncTime > 0) {
      this.localScheduler.scheduleWithFixedDelay(new SafeScheduledTask(this.logger) {
        @Override
        public void doTask() {
          int sync = syncUsers();
          UserManagerImpl.this.logger.log(Level.INFO, "Synchronized " + sync + " cached players.");
        }
      }, usersSyncTime, usersSyncTime, TimeUnit.MINUTES);
    }
  }

  /**
   * purgeTime is in days. The cutoff is now minus that many days, so with purgeTime 30 a user
   * whose last join is 31 days ago is removed and one from 29 days ago stays. The returned count
   * covers memory only.
   */
  private int clearOldCachedUser(int purgeTime, boolean database) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DATE, -purgeTime);

    long until = calendar.getTimeInMillis();
    Set<String> toRemove = new HashSet<>();

    // Names are collected first and invalidated afterwards, rather than removed while the values
    // view is being iterated.
    for (CachedUserData cachedUserData : this.cachedUsers.asMap().values()) {
      if (cachedUserData.getLastJoin() < until) {
        toRemove.add(cachedUserData.getName());
      }
    }

    for (String name : toRemove) {
      this.cachedUsers.invalidate(name);
    }

    if (database) {
      // The database is purged with the same cutoff, so both stores drop the same age of users.
      this.databaseRepository.clearOldUsers(until);
    }
    return toRemove.size();
  }

  private int syncUsers() {
    try {
      // Taken before the query, so the next sync window starts no later than this query did and
      // joins during the query are not skipped.
      long current = System.currentTimeMillis();

      List<VerifiedUser> verifiedUsers = this.databaseRepository.getAllUsersByLastJoin(this.lastSync).get();
      for (VerifiedUser verifiedUser : verifiedUsers) {
        CachedUserData newData;
        CachedUserData data = this.cachedUsers.getIfPresent(verifiedUser.getName());
        // A user already in the cache keeps its allowJoin flag; new ones get the same default as
        // in onLoad.
        if (data != null) {
          newData = new CachedUserData(verifiedUser.getName(), verifiedUser.getIp(),
              verifiedUser.getLastCheck(), verifiedUser.getLastJoin(), data.isAllowJoin());
        } else {
          newData = new CachedUserData(verifiedUser.getName(), verifiedUser.getIp(),
              verifiedUser.getLastCheck(), verifiedUser.getLastJoin(),
              !AntibotSettings.IMP.ANTIBOT.ALWAYS_CHECK);
        }

        this.cachedUsers.put(verifiedUser.getName(), newData);
      }

      // On an exception this line is skipped, so the next run retries from the same timestamp and
      // this run returns 0.
      this.lastSync = current;
      return verifiedUsers.size();
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, "Failed to sync users", e);
    }

    return 0;
  }
}
