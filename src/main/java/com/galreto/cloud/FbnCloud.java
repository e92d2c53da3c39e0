/*
 * Connects native code to FbnSnapshotManager for cloud saved-game snapshots. Native callbacks
 * receive sign-in, sign-out, upload and download results, and static entry points forward requests
 * to the manager singleton. SetActivity must run before SignIn, SignOut or ShowSnapshots, which
 * post their work to that activity's UI thread. SignInSilently, download and upload run on the
 * caller's thread and return the manager's result directly.
 */
package com.galreto.cloud;

import android.app.Activity;
import android.util.Log;

public class FbnCloud {
	
	private static final String TAG = "FbnCloud";
	/**
	 * This is null until SetActivity is called; runOnUiThread then throws, and the surrounding
	 * catch only prints the trace.
	 */
	private static Activity mActivity;

	public static native void onSignIn(int result);
	public static native void onSignOut(int result);
	public static native void onUploadState(int result, int taskId);
	public static native void onDownloadState(int result, int taskId);
	
	public static void SignIn() {
    	try {
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                	FbnSnapshotManager.getInstance().signIn();
                }
            });
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	public static boolean SignInSilently() {
		return FbnSnapshotManager.getInstance().SignInSilently();
		
	}
	
	public static void SignOut() {
		Log.d(TAG, "SignOut start");
		try {
	        mActivity.runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	            	FbnSnapshotManager.getInstance().signOut();
	            }
	        });
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	public static void ShowSnapshots() {
		Log.d(TAG, "Show snapshots");
		try {
	        mActivity.runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	            	// "Saved Games" is the title handed to the snapshot list, together with two
	            	// flags the manager interprets.
	            	FbnSnapshotManager.getInstance().showSnapshots("Saved Games", false, true);
	            }
	        });
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	public static int StartDownloadFilesFromCloud(String path, boolean start_async) {
		Log.d(TAG,path);
		return FbnSnapshotManager.getInstance().DownloadAll(path, start_async);
	}
	
	public static int StartUploadFilesToCloud(String[] files, String path, boolean start_async) {
		for (String file : files) {
			Log.d(TAG,file);
		}
		Log.d(TAG,path);	
		return FbnSnapshotManager.getInstance().UploadFiles(files, path, start_async);
	}
	
	public static void DeleteFilesFromCloudPr(String[] files) {		
		Log.i(TAG, "Delete files");
	}
	
	public static Activity GetActivity() {
		return mActivity;
	}
	public static void SetActivity(Activity a) {
		mActivity = a;
	}

}
