/*
 * Counter getters come in pairs: a current value and one suffixed Ever. It also returns
 * NetworkStatistics for upstream and downstream and counts of open connections on each side.
 */
package net.caltano.nullcordx.api;

public interface StatisticsManager {

    long getBotCounter();

    long getBotCounterEver();

    long getPingCounter();

    long getPingCounterEver();

    long getSpamCounter();

    long getSpamCounterEver();

    long getConnectionsPerSecond();

    long getConnectionsPerSecondEver();

    long getPingsPerSecond();

    long getPingsPerSecondEver();

    long getBlockedConnectionsPerSecond();

    long getBlockedConnectionsPerSecondEver();

    long getTotalConnections();

    long getTotalBlocked();

    NetworkStatistics getUpstreamNetworkStatistics();

    NetworkStatistics getDownstreamNetworkStatistics();

    long getOpenedUpstreamConnections();

    long getOpenedDownstreamConnections();
}
