/*
 * Declares callbacks for cache events: a removal count, finish, continue, pause, cancel and a
 * full/not-full limit flag.
 */
package com.alpha.legkogotovit.recipe.cache;

public interface CacheStateListener {
	public void onRemove(int count);
	public void isFinish();
	public void onContinue();
	public void onPause();
	public void onCancel();
	public void onLimitChange(boolean isFull);
}
