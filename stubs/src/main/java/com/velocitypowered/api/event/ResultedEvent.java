// Stand-in for the Velocity API type ResultedEvent.
package com.velocitypowered.api.event;

import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent<R extends ResultedEvent.Result> {
    R getResult();
    void setResult(R result);

    /**
     * This stub declares only ComponentResult as a result type, unlike Velocity's ResultedEvent,
     * which also has GenericResult.
     */
    interface Result { boolean isAllowed(); }

    /** Allowed, or denied with a reason shown to the player. */
    final class ComponentResult implements Result {
        private static final ComponentResult ALLOWED = new ComponentResult(null);
        private final Component reason;
        private ComponentResult(Component reason) { this.reason = reason; }
        public static ComponentResult allowed() { return ALLOWED; }
        public static ComponentResult denied(Component reason) { return new ComponentResult(Objects.requireNonNull(reason)); }
        @Override public boolean isAllowed() { return reason == null; }
        public Optional<Component> getReasonComponent() { return Optional.ofNullable(reason); }
    }
}
