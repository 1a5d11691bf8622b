/*
 * A listener that calls owner.callback.onItem(index) when owner.target is set; otherwise it queues
 * a fresh RetryTask with the same index on owner.queue.
 */
package com.tapsdk.tapad;

public final class RetryTask implements AnimationComposition.AnimationListener {
  public final AnimationComposition owner;
  public final int index;

  public RetryTask(AnimationComposition owner, int index) {
    this.owner = owner;
    this.index = index;
  }

  @Override
  public void run() {
    if (owner.target == null) {
      owner.queue.add(new RetryTask(owner, index));
    } else {
      owner.callback.onItem(index);
    }
  }
}
