// Stand-in for umeng's feedback SDK, which no registry serves: it only logs the request to open
// the feedback screen.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		Log.i("FeedbackAgent", "startFeedbackActivity from " + context.getClass().getSimpleName());
	}
}
