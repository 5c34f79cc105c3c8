/*
 * Settings dialog that, when confirmed, builds a feedback email and hands it to a send chooser.
 * The email holds the user's comment plus a summary of the device and app. The constructor sets
 * the dialog layout, onBindDialogView captures the comment field, and onDialogClosed builds and
 * sends the message only for a positive result.
 */
package com.velmevex.network.tool.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velmevex.network.tool.R;

import java.util.ArrayList;

public class SendReport extends DialogPreference {

    /**
     * Kept for the package lookup, string resources, starting the chooser and showing toasts.
     */
    private Context context;
    private EditText commentField;
    private boolean debugEnabled = false;
    private String reportTag = "SentReport";


    public SendReport(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.report_log_dialog);
        this.context = context;

    }

	@Override  
    protected void onBindDialogView (View view) {
        super.onBindDialogView(view);
        // onDialogClosed reads this field, so the view must have been bound before the dialog
        // closes.
        commentField = view.findViewById(R.id.editComment);
    }


	@Override  
    protected void onDialogClosed(boolean positiveResult){  
		super.onDialogClosed(positiveResult);
		        
        if (positiveResult) {

			if(debugEnabled){
				Log.e("","=============================================");
				Log.e("","            SentReport ");
				Log.e("","=============================================");
			}

			// Each entry ends with a newline, but ArrayList.toString wraps the list in brackets
			// and joins entries with ", ", so every line after the first starts with a comma and a
			// space.
			ArrayList<CharSequence> deviceInfo = new ArrayList<CharSequence>();
			String now = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis());
			deviceInfo.add("==============================\n");
			deviceInfo.add(now + "\n");
			deviceInfo.add("Model:" + Build.MANUFACTURER + " " + Build.MODEL + "\n");
			deviceInfo.add("System Version:" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\n");
			deviceInfo.add("Brand:" + Build.DISPLAY + "\n");
			// Boot time counts deep sleep and On Use does not; both turn milliseconds into whole
			// minutes, e.g. 7,260,000 ms gives 121 min.
			deviceInfo.add("Boot:"+ SystemClock.elapsedRealtime()/1000/60 +" min\n");
			deviceInfo.add("On Use:"+ SystemClock.uptimeMillis()/1000/60 +" min\n");
			// If the package lookup fails, the version line is left out and the report is still
			// sent.
			try {
				deviceInfo.add("App Version:"+ this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName + "/" +
						this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode + "\n");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			deviceInfo.add("==============================\n");

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.mail_subject_report_log));
			intent.putExtra(
					Intent.EXTRA_TEXT,

					commentField.getText() +
							"\n\n\n\n" +
							deviceInfo.toString() +
							"\n\nThank You !!\n\n");

			// With no app to handle the send, a short toast appears; any other failure shows its
			// text in a long toast.
			try {
				context.startActivity(Intent.createChooser(intent, "Send report..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			} catch (Throwable t) {
				Toast.makeText(context, "Request failed: " + t.toString(), Toast.LENGTH_LONG).show();
			}

        }
	}
}
