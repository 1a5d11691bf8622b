package com.tapsdk.tapad;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A pending pin request; {@code remover.remove(token)} withdraws it without a result.
 */
public final class PinRequest {
    public final String token;
    public final PinRequestCallback remover;
    /**
     * Starts false. Being atomic, it can be set once across threads with compareAndSet.
     */
    public final AtomicBoolean released = new AtomicBoolean(false);

    public PinRequest(String token, PinRequestCallback remover) {
        this.token = token;
        this.remover = remover;
    }

    public interface PinRequestCallback {
        void remove(String token);
    }
}
