// Stand-in for the Velocity API type ServerPreConnectEvent.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.Objects;

public final class ServerPreConnectEvent implements ResultedEvent<ServerPreConnectEvent.ServerResult> {
    private final Player player; private ServerResult result = ServerResult.allowed();
    public ServerPreConnectEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
    @Override public ServerResult getResult() { return result; }
    @Override public void setResult(ServerResult result) { this.result = Objects.requireNonNull(result); }

    /** The stand-in has no server objects, so an allowed result keeps the server the player asked for. */
    public static final class ServerResult implements ResultedEvent.Result {
        private static final ServerResult ALLOWED = new ServerResult(true), DENIED = new ServerResult(false);
        private final boolean allowed;
        private ServerResult(boolean allowed) { this.allowed = allowed; }
        public static ServerResult allowed() { return ALLOWED; }
        public static ServerResult denied() { return DENIED; }
        @Override public boolean isAllowed() { return allowed; }
    }
}
