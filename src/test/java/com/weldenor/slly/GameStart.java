/*
 * Launches the manifest's launcher activity, reads appid_with_aoe from the slly activity's
 * metadata, then plays the actions of the "actions" property in order. Actions are separated by
 * whitespace or commas and take the form name[:arg[:text]]. After each action the host settles,
 * then prints the message of any dialog still showing and any toast that is new. App logs go to
 * standard output between the echoed actions.
 */
package com.weldenor.slly;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's start: launches the manifest's launcher Activity, then plays the native game's part
 * with the actions in the system property "actions" (see README), printing what the app logs.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void play() throws Exception {
		// App logs go to the console so they interleave with the echoed actions.
		ShadowLog.stream = System.out;
		Host host = new Host();
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		System.out.println("> launch " + launch.getComponent().getClassName());
		ActivityController<?> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class),
				launch).setup();
		host.settle();
		// The cast needs the launcher activity to be slly; any other class throws
		// ClassCastException.
		String appId = ((slly) controller.get()).getAppMetaValue("appid_with_aoe");
		String actions = System.getProperty("actions", "");
		// An empty property splits into one empty string, which the check below skips, so no
		// action runs.
		for (String action : actions.trim().split("[\\s,]+")) {
			if (action.length() == 0) {
				continue;
			}
			System.out.println("> " + action);
			// The limit of 3 keeps colons in the last part: "pushtask:t1:a:b" gives pushtask, t1
			// and "a:b".
			String[] part = action.split(":", 3);
			String arg = part.length > 1 ? part[1] : "";
			// Remembered by identity so that only a toast shown by this action is printed
			// afterwards.
			Object before = ShadowToast.getLatestToast();
			switch (part[0]) {
			case "wo":
				host.payWO(arg);
				break;
			case "mm":
				slly.rechargeResultYidongMM(arg);
				break;
			case "egame":
				slly.recharge_aiyouxiBuySpendPoint(arg);
				break;
			case "back":
				controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				break;
			case "confirm":
			case "cancel":
				// confirm and cancel press the latest dialog's positive or negative button, and
				// only while it is showing.
				AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				if (dialog == null || !dialog.isShowing()) {
					System.out.println("no dialog is showing");
					break;
				}
				dialog.getButton(part[0].equals("confirm") ? DialogInterface.BUTTON_POSITIVE
						: DialogInterface.BUTTON_NEGATIVE).performClick();
				break;
			case "pause":
				controller.pause();
				break;
			case "resume":
				controller.resume();
				break;
			case "push":
				// Pushes use task id null and type 1; pushtask takes the task id as arg and the
				// text as the third part, empty if absent.
				System.out.println("pushed: " + host.push.push(appId, null, 1, arg));
				break;
			case "pushtask":
				System.out.println("pushed: " + host.push.push(appId, arg, 1, part.length > 2 ? part[2] : ""));
				break;
			case "refuse":
				host.push.refuseRegistrations(Integer.parseInt(arg));
				break;
			case "restart":
				host.push.restart();
				break;
			case "unregister":
				System.out.println("unregistered: " + host.push.unregister(appId));
				break;
			case "boot":
				host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
				break;
			case "quit":
				// quit takes the activity through pause, stop and destroy in one step.
				controller.pause().stop().destroy();
				break;
			default:
				System.out.println("unknown action " + action);
			}
			// Runs what the action queued before anything is printed.
			host.settle();
			AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// A dialog that stays open is printed again after every following action.
			if (shown != null && shown.isShowing()) {
				TextView message = shown.findViewById(android.R.id.message);
				System.out.println("dialog: " + message.getText() + " [confirm/cancel]");
			}
			// A toast is printed only when it differs from the one seen before the action.
			if (ShadowToast.getLatestToast() != before && ShadowToast.getLatestToast() != null) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
