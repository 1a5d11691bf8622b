/*
 * Holds a fixed, read-only list of OAID sources assembled by the Builder. The constructor copies
 * the builder's list, so sources added after build do not change an existing instance.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** @noinspection unused*/
public final class OaidSources {
    public final List<AdComponent> sources;

    public OaidSources(ArrayList<AdComponent> sources) {
        this.sources = Collections.unmodifiableList(new ArrayList<>(sources));
    }

    public static final class Builder {
        public final ArrayList<AdComponent> sources;
        public Builder() {
            this.sources = new ArrayList<>();
        }

        public final Builder addSource(AdComponent source) {
            sources.add(source);
            return this;
        }

        public final OaidSources build() {
            // An empty builder throws IllegalStateException instead of producing an empty source
            // list.
            if (this.sources.isEmpty())
                throw new IllegalStateException("At least one OaidSource required");
            return new OaidSources(this.sources);
        }
    }
}
