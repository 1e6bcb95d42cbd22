/*
 * Copies a PNG the app has already written to its app-specific external files directory into the
 * shared Pictures collection, under a chosen subfolder. saveToGallery picks a route by API level.
 * From Android 10 (Q) on, it inserts a MediaStore row and streams the bytes into it. Below that,
 * it copies the file into the public Pictures directory with copyFile and asks the media scanner
 * to index it. Copy failures end in a toast, and nothing is returned or thrown to the caller.
 */
package dml;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

public class Gallery {
	static final String TAG = "dml.gallery";
	public static void saveToGallery(String image_name, String folder){
		Activity activity = UnityPlayer.currentActivity;
		// The source name is image_name plus ".png". For example, image_name "shot" reads
		// <external files dir>/shot.png, and folder "MyApp" targets Pictures/MyApp/.
		String origin_file_name = image_name + ".png";
		File file = new File(activity.getExternalFilesDir(null), origin_file_name);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			java.io.InputStream in = null;
			java.io.OutputStream out = null;
			ContentValues cv = new ContentValues();
			// DISPLAY_NAME gets image_name without ".png", unlike the file name used on the older
			// route.
			cv.put(MediaStore.Images.Media.DISPLAY_NAME, image_name);
			cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folder + File.separator);
			cv.put(MediaStore.Images.Media.IS_PENDING, 1);
			
			Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			Uri url = activity.getContentResolver().insert(collection, cv);
			// insert returns null when the row could not be created; in that case nothing is
			// copied and no toast is shown.
			if(null != url){
				try{
					in = activity.getContentResolver().openInputStream(Uri.fromFile(file));
					out = activity.getContentResolver().openOutputStream(url);
					byte[] buf =new byte[8192];
					int len;
					while((len=in.read(buf))>0){
						out.write(buf, 0, len);
					}
				}catch(Exception e){
					toast("Failed to create a temporary file");
					// A failed copy removes its entry instead of publishing it below.
					activity.getContentResolver().delete(url, null, null);
					return;
				}finally {
					if(null != in){
						try{ in.close(); } catch (IOException e){ }
					}
					if(null != out){
						try{ out.close(); } catch (IOException e){ }
					}
				}
				// The entry stays hidden until it is no longer pending
				cv.clear();
				cv.put(MediaStore.Images.Media.IS_PENDING, 0);
				activity.getContentResolver().update(url, cv, null, null);
			}
		}
		else{
			File root;
			root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			root = new File(root, folder);
			File dest_file = new File(root.getAbsolutePath() + "/" + origin_file_name);
			// mkdir creates only the last folder level, and its result is ignored, so an existing
			// folder is fine.
			root.mkdir();
			copyFile(file, dest_file);
			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest_file)));
		}
	}

	/**
	 * Copies src to dst in one channel transfer of src's full size. Try-with-resources closes both
	 * channels, and any failure, including a missing source, becomes a toast.
	 */
	private static void copyFile(File src, File dst) {
		try (java.nio.channels.FileChannel inChannel = new java.io.FileInputStream(src).getChannel();
			java.nio.channels.FileChannel outChannel = new java.io.FileOutputStream(dst).getChannel()){
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} catch(Exception ex){
			toast("Failed to create a temporary file");
		}
	}
	
    /**
     * Toasts have to be shown on the UI thread, so the message is posted with runOnUiThread from
     * whatever thread calls this.
     */
    private static void toast(final String msg){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }
}
