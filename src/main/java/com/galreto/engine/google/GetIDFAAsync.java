package com.galreto.engine.google;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id off the main thread and hands it to FbnNativeActivity.setIDFA; a failed
 * lookup is logged and leaves the id empty.
 */
public class GetIDFAAsync extends AsyncTask<Void, Void, String> {

    private static final String LOG_TAG = "five-bn:java";

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Blocking call, so it runs here on the background thread rather than on the main
            // thread.
            AdvertisingIdClient.Info info =
                    AdvertisingIdClient.getAdvertisingIdInfo(FbnNativeActivity.getActivity().getApplicationContext());
            // A null id becomes "", so onPostExecute can test isEmpty.
            return info.getId() == null ? "" : info.getId();
        } catch (Exception e) {
            Log.e(LOG_TAG, "GetIDFAAsync - advertising id lookup failed", e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String idfa) {
        // An empty result, from a failure or a null id, never replaces the stored id.
        if (!idfa.isEmpty()) {
            FbnNativeActivity.setIDFA(idfa);
        }
    }
}
