/*
 * Turns a push-message Intent's custom extras into a JSON string and sends it to a Unity object as
 * EventRemoteNotification. Messages that arrive before setup names that object are queued and
 * flushed in arrival order when setup runs. After that the queue is dropped and later messages go
 * straight through.
 */
package dml.firebase;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotification {
	static ArrayList<String> remote_notification = null;
	static String listener = null;

	public static void setup(String listenerName){
		listener = listenerName;
		if(null != remote_notification){
			for(String m : remote_notification)
				UnityPlayer.UnitySendMessage(listener, "EventRemoteNotification", m);
			remote_notification = null;
		}
	}

	static void fireNotification(Intent intent){
		String message_id = intent.getStringExtra("google.message_id");
		// Intents without a google.message_id extra are ignored.
		if(null != message_id){
			Bundle bundle = intent.getExtras();
			JSONObject jsonObject = new JSONObject();
			for(String key : bundle.keySet()){
				// Transport keys are skipped so only the sender's own data reaches Unity; a
				// failing put drops just that key.
				if (key.startsWith("google.") ||
					key.startsWith("gcm.") ||
					key.equals("from") ||
					key.equals("message_type") ||
					key.equals("collapse_key") ){// Do nothing && filtered out
					continue;
				}else{
					try{jsonObject.put(key, bundle.get(key));}catch (JSONException e){}
				}
			}
			String data = jsonObject.toString();
			if(null == listener){
				if(null == remote_notification) remote_notification = new ArrayList<String>();
				remote_notification.add(data);
			}else{
				UnityPlayer.UnitySendMessage(listener, "EventRemoteNotification", data);
			}
		}
	}
}
