/*
 * Schedules a one-shot wake-up alarm that broadcasts back to this same receiver and, when it
 * fires, posts a reminder notification only if the app is still offline. rescheduleAlarm cancels
 * any pending alarm before setting a new one a configured number of days ahead.
 */
package com.cynovia.engine.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppState;

import app.config.PreferenceStore;

import app.messages.AlarmNotifier;

public class AlarmBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Remind the user only while the app is still offline
        if (!AppState.isOnline) {
            AlarmNotifier.getInstance(context).showNotification(context);
        }

    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmBroadCastReceiver.class);
        // Built exactly as in setAlarm (same component, request code 0, same flags) so the system
        // matches it to the scheduled alarm; any difference would leave that alarm pending.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }


    public void rescheduleAlarm(Context context) {
        cancelAlarm(context);
        int offlineNoDays = PreferenceStore.getInstance().getOfflineNoDays(context);
        // The 24L makes the arithmetic long so large day counts do not overflow int; e.g. 3 days
        // gives now plus 259,200,000 ms, and 0 days fires almost at once.
        long alarmTime = System.currentTimeMillis() + offlineNoDays * 24L * 60 * 60 * 1000;
        setAlarm(context, alarmTime);
    }

    public void setAlarm(Context context, long timeInMillis) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadCastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, /*Request code*/ 0,
                intent, PendingIntent.FLAG_IMMUTABLE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
    }
}
