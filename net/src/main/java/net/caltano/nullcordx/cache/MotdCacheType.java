package net.caltano.nullcordx.cache;

/**
 * Selects how server list ping responses are cached.
 */
public enum MotdCacheType {

  /**
   * Doesn't cache motd, motd can't be cached
   */
  DISABLED,

  /**
   * Caching motd with all bungeecord plugins (only pings to spawn, mode will be not work when direct
   * ping not using with AttackerFilter)
   */
  CACHE_PLUGINS,

  /**
   * Cache motd with plugin ProxyPingEvent per protocol
   */
  CACHE_PLUGINS_GLOBAL,

  /**
   * Override motd and ignore all bungeecord plugin
   */
  FULL_CUSTOM
}
