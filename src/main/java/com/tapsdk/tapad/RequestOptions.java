/*
 * Holds a single int copied from a Builder at build time; the builder starts at -1, and reset sets
 * it to 0.
 */
package com.tapsdk.tapad;

public final class RequestOptions {

    public static final class Builder {
        public int value = -1;

        public Builder self() {
            return this;
        }

        public Builder reset() {
            value = 0;
            return self();
        }

        public RequestOptions build() {
            return new RequestOptions(this);
        }
    }
    public final int value;

    public RequestOptions(Builder builder) {
        this.value = builder.value;
    }
}
