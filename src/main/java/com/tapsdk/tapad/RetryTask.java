package com.tapsdk.tapad;

/**
 * Delivers the item at index once the owner has a target; until then it queues a fresh copy of
 * itself.
 */
public final class RetryTask implements AnimationComposition.AnimationListener {
  public final AnimationComposition owner;
  public final int index;

  public RetryTask(AnimationComposition owner, int index) {
    this.owner = owner;
    this.index = index;
  }

  @Override
  public void run() {
    AnimationComposition o = owner;
    int idx = index;
    if (o.target == null) {
      o.queue.add(new RetryTask(o, idx));
    } else {
      o.callback.onItem(idx);
    }
  }
}
