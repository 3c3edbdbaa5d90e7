/*
 * Reschedules LatestJob on every broadcast it receives, whatever the intent's action.
 */
package com.dorlevio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) { LatestJob.schedule(c); }
}
