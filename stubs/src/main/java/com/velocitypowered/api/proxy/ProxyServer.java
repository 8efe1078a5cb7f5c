// Stand-in for the Velocity API type ProxyServer.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;

public interface ProxyServer {
    Scheduler getScheduler();
    Collection<Player> getAllPlayers();
}
