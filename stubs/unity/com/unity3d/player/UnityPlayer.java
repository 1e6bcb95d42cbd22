/*
 * Stand-in for Unity's player class, which the Unity engine supplies in a real app: it holds the
 * current activity and logs and prints each message sent to a Unity object instead of delivering it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(" + message + ")");
        System.out.println("UnitySendMessage " + object + "." + method + ": " + message);
    }
}
