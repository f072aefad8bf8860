package com.talvara.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands an e-mail to the system mail app and finishes at once. The extra calledFor picks it:
 * "Send email" uses withEmail, withSubject and withBody (each optional); "Contact us" and
 * "Rate us" write to the feedback address; "log" sends a copy of the log file MyLog writes as an
 * attachment.
 */
public class SendDeviceLogByEmail extends MyActivity {
	private static final String FEEDBACK_EMAIL = "info@feedback.example";

	@Override
	protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	String calledFor = null;
    	String withEmail = null;
    	String withSubject = null;
    	String withBody = null;
    	Bundle extras = getIntent().getExtras();
    	if(extras !=null)
    	{
    		calledFor = extras.getString("calledFor");
    		withEmail = extras.getString("withEmail");
    		withSubject = extras.getString("withSubject");
    		withBody = extras.getString("withBody");
    	}
    	Main.MyLog('i', "dbg: compose e-mail for " + calledFor);

    	String feedbackSubject = String.format("%s - Help us to improve", getString(R.string.app_name));
    	if ("log".equals(calledFor))
    		SendLog();
    	else if ("Contact us".equals(calledFor))
    		SendEmail(FEEDBACK_EMAIL, feedbackSubject, null);
    	else if ("Rate us".equals(calledFor))
    		SendEmail(FEEDBACK_EMAIL, feedbackSubject, getString(R.string.feedback_email_body));
    	else
    		SendEmail(withEmail, withSubject, withBody);

    	finish();
	}

    /**
     * The address may carry a mailto query ("a@b.example?subject=x"), as links in web pages do:
     * the whole of it goes into the mailto: uri, only the part before '?' into EXTRA_EMAIL.
     */
    private void SendEmail(String email, String subject, String body) {
    	String address = (email != null) ? email : "";
    	int q = address.indexOf('?');
    	String plainAddress = (q >= 0) ? address.substring(0, q) : address;

    	Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
    	if (plainAddress.length() > 0)
    		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { plainAddress });
    	if (subject != null)
    		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	if (body != null)
    		mailIntent.putExtra(Intent.EXTRA_TEXT, body);
    	StartMailApp(mailIntent);
    }

    /**
     * MyLog keeps appending to its file, so a snapshot of it is attached. Without a log file the
     * mail goes out with the device line only.
     */
    private void SendLog() {
    	String dir = Utils.getSavePath().getAbsolutePath();
    	File logFile = new File(dir + Main.TALVARA_LOG_TMP_FILENAME);
    	File sentFile = new File(dir + Main.TALVARA_LOG_SENT_FILENAME);

    	Intent mailIntent = new Intent(Intent.ACTION_SEND);
    	mailIntent.setType("message/rfc822");
    	mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { FEEDBACK_EMAIL });
    	mailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s - log", getString(R.string.app_name)));
    	mailIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s, Android %s", Build.MODEL, Build.VERSION.RELEASE));
    	if (CopyFile(logFile, sentFile))
    		mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sentFile));
    	else
    		Main.MyLog('e', "dbg: no log file to attach: " + logFile.getAbsolutePath());

    	// from Android 7 a file: uri may only leave the app when the VM policy allows it
    	StrictMode.VmPolicy oldPolicy = StrictMode.getVmPolicy();
    	StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    	try {
    		StartMailApp(mailIntent);
    	}
    	finally {
    		StrictMode.setVmPolicy(oldPolicy);
    	}
    }

    private void StartMailApp(Intent mailIntent) {
    	try {
    		startActivity(mailIntent);
    	}
    	catch (ActivityNotFoundException e) {
    		Main.MyLog('e', "dbg: no mail app: " + e.getLocalizedMessage());
    		Toast.makeText(getApplicationContext(), R.string.no_email_app, Toast.LENGTH_LONG).show();
    	}
    }

    private static boolean CopyFile(File src, File dst) {
    	if (!src.exists())
    		return false;
    	InputStream in = null;
    	OutputStream out = null;
    	try {
    		in = new FileInputStream(src);
    		out = new FileOutputStream(dst);
    		byte[] buf = new byte[8192];
    		int n;
    		while ((n = in.read(buf)) != -1)
    			out.write(buf, 0, n);
    		return true;
    	}
    	catch (IOException e) {
    		Main.MyLog('e', "dbg: log copy failed: " + e.getLocalizedMessage());
    		return false;
    	}
    	finally {
    		CloseQuietly(in);
    		CloseQuietly(out);
    	}
    }

    private static void CloseQuietly(Closeable c) {
    	if (c != null) {
    		try {
    			c.close();
    		}
    		catch (IOException e) {
    		}
    	}
    }
}
