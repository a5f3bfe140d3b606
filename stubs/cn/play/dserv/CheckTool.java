// Stand-in for the exit dialog SDK: a plain dialog that asks whether to leave the game.
package cn.play.dserv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class CheckTool {
	private CheckTool() {
	}

	public static void exit(Context context, final ExitCallBack callBack) {
		new AlertDialog.Builder(context).setMessage("退出游戏?")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callBack.exit();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callBack.cancel();
					}
				}).setCancelable(false).show();
	}
}
