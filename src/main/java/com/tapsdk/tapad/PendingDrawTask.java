package com.tapsdk.tapad;

public final class PendingDrawTask implements AnimationComposition.AnimationListener {
    public final AnimationComposition owner;
    public final int index;

    public PendingDrawTask(AnimationComposition owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    /**
     * If the composition is not loaded yet, the task requeues itself and runs again once loading
     * finishes.
     */
    @Override
    public final void run() {
        AnimationComposition composition = this.owner;
        int frame = this.index;
        if (composition.loadedComposition == null) {
            composition.pendingTasks.add(new PendingDrawTask(composition, frame));
        } else {
            AnimationView view = composition.animationView;
            // Only the start frame changes; the end stays at the view's current maxFrame.
            view.setFrameRange(frame,  (int)view.maxFrame);
        }

    }
}
