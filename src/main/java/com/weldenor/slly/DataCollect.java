/*
 * The game's base Activity. Back is consumed and turned into exitGame, which passes the player's
 * choice to native code through GameExit. Meta-data lookups are delegated to BusinessUtil.
 */
package com.weldenor.slly;

import android.view.KeyEvent;

import com.cmcc.aoe.business.BusinessUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's base Activity: Back asks to leave through exitGame, and the player's choice goes to
 * native code through GameExit.
 */
public class DataCollect extends Cocos2dxActivity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitGame();
			// Returning true keeps the key from its default handling, so Back never simply
			// finishes the Activity.
			return true;
		}
		// All other keys keep Cocos2dxActivity's behaviour.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Without a dialog of its own, leaving is confirmed at once.
	 */
	public void exitGame() {
		GameExit(1);
	}

	/**
	 * 1 when the player confirms leaving, 0 when the player stays.
	 */
	protected native void GameExit(int choice);

	/**
	 * Reads a meta-data value of the application; null when it is missing.
	 */
	public String getAppMetaValue(String key) {
		return BusinessUtil.getMetaValue(this, key);
	}
}
