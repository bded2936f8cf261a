/*
 * Shows one of two bundled HTML policy pages, chosen by an int extra in the starting intent.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import camera.local.com.cameraapplication.R;

public class WebviewActivity extends Activity {
	private int type = 0;
	public static final String string_type="string_type";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		// A missing extra counts as 0 and shows the service policy. Any other value shows the
		// privacy policy.
		type = getIntent().getIntExtra(string_type, 0);
		WebView webView =(WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		if(type == 0){
			webView.loadUrl("file:///android_asset/UserServicePolicy.html");
		}else{
			webView.loadUrl("file:///android_asset/UserPrivacyPolicy.html");
		}	
	}
}
