/*
 * ContentObserver that stores its context, handler and a counter but overrides nothing, so change
 * notifications fall through to the ContentObserver defaults.
 */
package mail139.umcsdk.core;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public class SmsObserver extends ContentObserver {
	int count = 0;
	private Handler handler;
	private Context context;

	public SmsObserver(Context context, Handler handler) {
		super(handler);
		this.handler = handler;
		this.context = context;
	}

}
