/*
 * On each connectivity broadcast, asks NetworkUtil for a status string; when it equals "Not
 * connected to Internet", ignoring case, it closes the task's activities and opens NoInternet. The
 * cast needs an Activity context, as Home and Login provide.
 */
package com.rennoto.calculateandearn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String status = NetworkUtil.getConnectivityStatusString(context);
        if(status.equalsIgnoreCase("Not connected to Internet")){
            ((Activity)context).finishAffinity();
            Intent noInternetActivity = new Intent(context.getApplicationContext(),NoInternet.class);
            context.startActivity(noInternetActivity);
        }
    }

}
