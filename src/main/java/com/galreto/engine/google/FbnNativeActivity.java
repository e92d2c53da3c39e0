/*
 * Hosts the native game library, which the static initializer loads, and exposes static helpers
 * whose names mostly end in JNI. onCreate publishes this activity and the storage and asset
 * managers into static fields, and those helpers depend on onCreate having run. Mounting an OBB is
 * asynchronous: mountObbJNI stores the path and starts the mount, and the listener sets
 * mntClbFlag. After that, isMountCallbackHappend and getMountedObbPathJNI report the result. The
 * IDFA value is looked up in onStart, from a stored preference or by starting GetIDFAAsync, and
 * setIDFA stores it in memory, preferences and Crashlytics.
 */
package com.galreto.engine.google;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galreto.cloud.FbnSnapshotManager;
import com.galreto.engine.FbnHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

// NativeActivity class
public class FbnNativeActivity extends NativeActivity {

    static { //loading native libraries
        // A load failure is caught and logged, so class initialization itself does not fail.
        try
        {
            System.loadLibrary("FbnGame");
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e("five-bn:java", "INFO: UnsatisfiedLinkError");
            e.printStackTrace();
            if (FbnNativeActivity.mActivity != null)
                FbnNativeActivity.mActivity.finish();
        }
    }

    private static final String LOG_TAG = "five-bn:java"; // tag for log records

    /**
     * Set when the activity is created; read by getRootSavePath, getActivity, billing init and
     * FbnHelper.
     */
    protected static Activity mActivity = null;

    /**
     * Holds the last array returned by getListOfAssetsJNI.
     */
    static String[] assetsList = null;
    /**
     * Empty until onCreate fills it.
     */
    static String absPathPictures = "";

    public static StorageManager strgMgr;
	/**
	 * The OBB mount listener sets this to true for any reported state, not only success, and
	 * nothing in this class resets it.
	 */
	static public boolean mntClbFlag = false; // obb opening callback flag
    public static String sObbPath = ""; // obb path
    public static String sMntPath = ""; // mounted obb's path
	
	public static AssetManager assetMgr;

    /**
     * Non-null once a lookup has been started, so getIDFA starts at most one GetIDFAAsync.
     */
    private static GetIDFAAsync _getIDFA;
    /**
     * An empty string means no value is known yet; getIDFA and setIDFA fill it.
     */
    private static String IDFA = "";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set first so the static helpers can reach the activity.
        mActivity = this;

        strgMgr = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		assetMgr = this.getAssets();

        // Fetches the absolute path to the publicly shared Pictures directory.
        File fPictures = Environment.getExternalStorageDirectory();
        // Joins the external storage root and the Pictures directory name; for example, a root of
        // /storage/emulated/0 gives /storage/emulated/0/Pictures.
        absPathPictures = fPictures.getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES;  // external pictures directory absolute path
        
        hideVirtualButton();

		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        Log.v(LOG_TAG, "FbnNativeActivity->onCreate");
	}
	
    /**
     * getExternalFilesDir(null) is this app's own directory on external storage. Relies on
     * mActivity having been set by onCreate.
     */
    public static String getRootSavePath(){
        return mActivity.getExternalFilesDir(null).getAbsolutePath();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.v(LOG_TAG, "FbnNativeActivity->onStart");
        // Runs on every start; once IDFA is known this returns the cached field without further
        // work.
        getIDFA();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result so the snapshot manager can act on its own request codes.
        FbnSnapshotManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is logged and not passed to super, so the default back handling that would close
        // the activity does not run. Every other key goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v(LOG_TAG, "Back pressed");
        } else
            return super.onKeyDown(keyCode, event);
        return false;
    }

    
    /**
     * Hide virtual button
     */
    protected void hideVirtualButton()
    {
        try{
            // Sticky immersive mode: content is laid out behind the hidden navigation and status
            // bars, and the bars come back only briefly on a swipe.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            final View decorView = getWindow().getDecorView();
            // Whenever the system clears the fullscreen flag, for example after a dialog or a
            // swipe, the same flags are applied again.
            decorView.setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Re-apply immersive mode once the fullscreen flag gets cleared
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            }
                        }
                    }
            );
        }
        catch(NullPointerException e){
            // Covers a missing window or decor view, such as calls made before the window exists.
            Log.e(LOG_TAG, "hideVirtualButton", e);
        }
    }

    /**
     * Lookup order: the in-memory field, then the stored "IDFA" preference, then one async lookup.
     * While that lookup is pending this returns an empty string, so callers must ask again later.
     */
    public static String getIDFA(){
        if (IDFA.isEmpty())
        {
            String idfa = FbnHelper.getSharedPrefValue("IDFA");
            if(!idfa.isEmpty())
            {
                Log.i(LOG_TAG, "cached IDFA: " + idfa);
                IDFA = idfa;
            }
            else if (_getIDFA == null)
            {
                _getIDFA = new GetIDFAAsync();
                _getIDFA.execute();
            }
        }
        return IDFA;
    }

    /**
     * Sets memory, preferences and the Crashlytics user id together, so later getIDFA calls return
     * at once without reading preferences.
     */
    public static void setIDFA(String idfa)
    {
        IDFA = idfa;
        FbnHelper.setSharedPrefValue("IDFA", IDFA);
        FirebaseCrashlytics.getInstance().setUserId(IDFA);
    }
    
	
	/**
	 * Returns "error" if onCreate has not run. Otherwise it returns the mount path for sObbPath,
	 * which the platform gives as null while that OBB is not mounted, and also records it in
	 * sMntPath.
	 */
	public static String getMountedObbPathJNI() {
		if(FbnNativeActivity.strgMgr == null)
		{
			Log.v(LOG_TAG, "FbnNativeActivity getMountedObbPathJNI storageManager is null");
			return "error";
		}
		sMntPath = FbnNativeActivity.strgMgr.getMountedObbPath(sObbPath);
		Log.v(LOG_TAG, "FbnNativeActivity getMountedObbPathJNI getMountedObbPath: " + sMntPath);
		return sMntPath;
	}
	
    public static void mountObbJNI(String rawPath)  {
		Log.v(LOG_TAG, "FbnNativeActivity mountObbJNI rawPath: " + rawPath);
		// Stored before mounting so getMountedObbPathJNI later queries the same file.
		sObbPath = rawPath;

        if(strgMgr != null)
		{
			// A null key means the OBB is mounted without a decryption key. If strgMgr is null,
			// nothing is mounted and mntClbFlag stays false.
			strgMgr.mountObb(sObbPath, null, new OnObbStateChangeListener() {
				@Override
				public void onObbStateChange(String rawPath, int state) {
					super.onObbStateChange(rawPath, state);
					Log.v(LOG_TAG, "FbnNativeActivity mountObbJNI onObbStateChange state: " + state);
					
					// check state
					if (state == OnObbStateChangeListener.MOUNTED) {
						Log.v(LOG_TAG, "FbnNativeActivity mountObbJNI onObbStateChange - OBB mount: successfully mounted");
					}
					// Set whatever the state, so a caller that sees isMountCallbackHappend return
					// true must still check getMountedObbPathJNI for an actual mount.
					mntClbFlag = true;
				}
			});
		}
    }
	
    /**
     * Returns the entry names under the asset path, or null on IOException. It uses assetMgr,
     * which onCreate sets.
     */
    public static String[] getListOfAssetsJNI(String path)  {
        try {
            assetsList = assetMgr.list(path);
            return assetsList;
        } catch (IOException e) {
            Log.v(LOG_TAG, "FbnNativeActivity getListOfAssetsJNI error getting the list of assets for path: " + path);
        }
        return null;
    }

	
    
	/**
	 * Scans every installed application and compares package names exactly; true at the first
	 * match.
	 */
	public boolean isPackageExisted(String targetPackage){
        List<ApplicationInfo> packages;
        PackageManager pm;
 
        pm = getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage)) return true;
        }
     return false;
    }

    /**
     * Reflection lets the app run without the billing module. The call runs only if the class
     * exists and mActivity is set, and invokes its static initialize(Activity, String, boolean).
     * Any failure is printed, not thrown.
     */
    public static void androidBillingInitialize(String tapjoybillingKey,boolean isFBNVersion){
        Log.v(LOG_TAG, "androidBillingInitialize apiKey="+ tapjoybillingKey);
        if (FbnHelper.checkClassExistence("com.galreto.android_billing.FBNAndroidBilling")) {
            if (mActivity != null) {
                try {
                    Class<?> cl = Class.forName("com.galreto.android_billing.FBNAndroidBilling");
                    Method m = cl.getMethod("initialize", new Class[]{Activity.class, String.class, boolean.class});
                    m.invoke(null, mActivity, tapjoybillingKey, isFBNVersion);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(LOG_TAG, "androidBillingInitialize - thisActivity is null");
            }
        } else {
            Log.e(LOG_TAG, "androidBillingInitialize - com.galreto.android_billing.FBNAndroidBilling class does not exist");
        }
    }

    public static String getAbsPathPicturesJNI(){
        return absPathPictures;
    }

    public static Activity getActivity() {
        return mActivity;
    }

    /**
     * True once any OBB state callback has arrived since this class loaded.
     */
    public static boolean isMountCallbackHappend(){
        return mntClbFlag;
    }

    private static String _text;
    public static void setText(String text)
    {
        // Stores the text; nothing in this class reads _text.
        _text = text;
    }
}
