/*
 * Applies a frame range from index to the view's maxFrame, truncated to int, once the composition
 * has loaded; if run earlier, it queues a fresh copy of itself on pendingTasks to retry later.
 */
package com.tapsdk.tapad;

public final class PendingDrawTask implements AnimationComposition.AnimationListener {
    public final AnimationComposition owner;
    public final int index;

    public PendingDrawTask(AnimationComposition owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void run() {
        if (owner.loadedComposition == null) {
            owner.pendingTasks.add(new PendingDrawTask(owner, index));
        } else {
            AnimationView view = owner.animationView;
            view.setFrameRange(index,  (int)view.maxFrame);
        }

    }
}
