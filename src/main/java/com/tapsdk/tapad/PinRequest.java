package com.tapsdk.tapad;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A pending pin request; {@code remover.remove(pending)} withdraws it without a result.
 */
public final class PinRequest {
    public final String pending;
    public final PinRequestCallback remover;
    public final AtomicBoolean released = new AtomicBoolean(false);

    public PinRequest(String token, PinRequestCallback remover) {
        this.pending = token;
        this.remover = remover;
    }

    public interface PinRequestCallback {
        void remove(String token);
    }
}
