/*
 * Deferred action that sets an animation's end frame from a progress fraction, requeuing itself on
 * pendingTasks while no composition is loaded.
 */
package com.tapsdk.tapad;

/**
 * 关键帧任务类
 * 根据进度执行动画帧更新
 */
public final class KeyframeTask implements RenderContext.AnimationListener {
    public final RenderContext animation;
    public final float progress;

    public KeyframeTask(RenderContext animation, float progress) {
        this.animation = animation;
        this.progress = progress;
    }

    @Override
    public void run() {
        if (animation.composition == null) {
            animation.pendingTasks.add(new KeyframeTask(animation, progress));
            return;
        }
        // Progress maps linearly onto the composition's frames and is truncated: frames 0 to 100
        // at 0.3 give 30, and the range then runs from the animator's minimum frame to that frame.
        int frame = (int) MiscUtils.lerp(animation.composition.startFrame, animation.composition.endFrame, progress);

        if (animation.composition != null) {
            animation.animator.setFrameRange((int) animation.animator.minFrame, frame);
        } else {
            animation.pendingTasks.add(new FrameAnimationTask(animation, frame));
        }
    }
}
