/*
 * Throws an unhandled RuntimeException on the UI thread of Unity's current activity, crashing the
 * app on demand.
 */
package dml.firebase;

import com.unity3d.player.UnityPlayer;

public class ForceCrash {
	public static void crash(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				throw new RuntimeException("Force Crash");
			}
		});
	}
}
