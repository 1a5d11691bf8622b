/*
 * Immutable description of one render element, made of an id, primary and secondary parameters,
 * and extras, which also acts as the factory for its own renderer.
 */
package com.tapsdk.tapad;

public final class RenderConfig implements RenderFactory {
    public final String id;
    public final RenderParams primary;
    public final RenderParams secondary;
    public final RenderExtras options;
    
    public RenderConfig(String id, RenderParams primary, RenderParams secondary, RenderExtras options) {
        this.id = id;
        this.primary = primary;
        this.secondary = secondary;
        this.options = options;
    }
    
    @Override
    public final ContentRenderer createRenderer(AnimationComposition composition, RenderOptions options) {
        // Hands this config to the renderer. Here options is the RenderOptions argument, which
        // shadows the options field.
        return new RenderConfigContent(composition, options, this);
    }

    public final String getId() {
        return id;
    }

    public final RenderParams getPrimary() {
        return primary;
    }

    public final RenderParams getSecondary() {
        return secondary;
    }

    public final RenderExtras getOptions() {
        return options;
    }
}
