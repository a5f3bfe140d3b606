// Stand-in for the exit dialog SDK's callback.
package cn.play.dserv;

public interface ExitCallBack {
	void exit();

	void cancel();
}
