/*
 * Callbacks from VersionController for an accepted update, a cancelled one, and no newer release.
 */
package com.alpha.legkogotovit.versionscontrol;

public interface VersionControllerListener {
	void onUpdate();

	void onCancel();

	void onUpdateNotFound();
}
