/*
 * Shows a progress dialog while a background thread waits about a second, then tells the discovery
 * screen to go ahead by sending a local broadcast. onPreExecute builds and shows the dialog on the
 * UI thread, and doInBackground runs waitForAds on a worker thread, which publishes a step count
 * every 100 ms. onProgressUpdate moves the dialog's bar, and onPostExecute dismisses the dialog
 * and sends the broadcast unless the user pressed Cancel. The raw AsyncTask overrides only cast
 * their Object arguments and hand them to the typed helper methods.
 */
package com.velmevex.network.tool.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.velmevex.network.tool.R;

import java.net.URL;

public class AdLoadingTask extends AsyncTask {

    private final CharSequence message = "Showing ads...";

    private ProgressDialog progressDialog;

    /**
     * Sets both the dialog's maximum and the loop bound in waitForAds; the loop runs from 0 to 10
     * inclusive, so 11 sleeps of 100 ms, about 1.1 s in all.
     */
    private int maxProgress = 10;

    private String successResult = "ok";

    private Activity activity;

    /**
     * Set by the dialog's Cancel button on the UI thread. The background wait still runs to the
     * end; this flag only stops the broadcast.
     */
    private boolean cancelled= false;

    public AdLoadingTask(Activity activity) {
        this.activity = activity;

    }

    /**
     * Publishes i + 1 on each step, so the values run from 1 to 11. An interrupted sleep is
     * printed and the loop goes on, and the method always returns successResult.
     */
    protected String waitForAds(URL... params) {
        for (int i = 0; i <= maxProgress; i++) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            publishProgress(new Integer[]{i + 1});
        }

        return successResult;
    }

    // Called when the wait has finished
    protected void handleResult(String result) {
        if (result.equals(successResult)) {
            progressDialog.dismiss();
            if(!cancelled){
            
            // Sent through LocalBroadcastManager, so it reaches only receivers in this app's
            // process that are registered for this action.
            Intent go = new Intent("com.velmevex.network.tool.ActivityDiscovery");
            go.putExtra("show_when_loaded", true);
            android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(go); 
            }

        }
        super.onPostExecute(result);
    }

    // Set up a progress dialogue, ready for user feedback
    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getResources().getString(R.string.app_name));
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(maxProgress);
        // With the dialog not cancelable, back or outside touches do not close it; only the Cancel
        // button or the finished task does.
        progressDialog.setCancelable(false);
        progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                progressDialog.dismiss();
                cancelled = true; 
            }
        });
        progressDialog.show();
        super.onPreExecute();
    }

    // Called from onProgressUpdate() after publishProgress()
    protected void updateProgress(Integer... progress) {
        progressDialog.setProgress(progress[0]);
        super.onProgressUpdate(progress);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return waitForAds((URL[]) params);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((String) result);
    }

}
