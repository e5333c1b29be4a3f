/*
 * A pair of argument-free callbacks for hiding and showing a control.
 */
package com.belnenex.emedia.server;

public interface ControlVisibilityListener {
	void hide();

	void show();
}
