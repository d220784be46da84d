package com.ixvirio.hotspot.bha.state;

/**
 * Where black hole avoidance stands: not running, waiting, or asking the user about a network.
 */
public enum State {
    INACTIVE,
    IDLE,
    PROMPTING;

    public boolean isInactive() {
        return this == INACTIVE;
    }

    public boolean isIdle() {
        return this == IDLE;
    }
}
