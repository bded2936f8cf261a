/*
 * Displays the picture named by the "path" extra, lets the user view it turned a quarter turn, and
 * uploads the file together with the typed text through HttpRequest. onCreate decodes the file
 * once into the bitmap field, and both the rotate and share actions check that field before doing
 * anything. Upload results come back through a JsonResponseHandler: success closes the screen with
 * a toast, and failure shows the error text and, for the login error, opens LoginActivity.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.otherview.HttpDialog;
import camera.local.com.cameraapplication.request.HttpRequest;
import camera.local.com.cameraapplication.request.JsonResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;

public class ShareActivity extends Activity implements View.OnClickListener{

	private EditText shareEditText;
	private ImageView imageview;

	private Matrix matrix=new Matrix();
	private Context context;
	
	private static final int sumbit_data_success_handler=257;
	private static final int sumbit_data_faile_handler=258;
	
	private String filePath;
	private Bitmap bitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
    	setContentView(R.layout.activity_share);

    	// May be null. In that case nothing is decoded, the rotate button does nothing and the share
    	// button only says that there is no file.
    	filePath=this.getIntent().getStringExtra("path");
    	LogUtils.d("test", "分享图片： "+filePath);
    	imageview=(ImageView)findViewById(R.id.share_imageview);
        shareEditText=(EditText)findViewById(R.id.share_edittext);


        if(filePath!=null){
            // decodeFile gives null for a file that cannot be read or decoded, and then the image
            // view keeps its layout default.
            bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap!=null) {
                imageview.setImageBitmap(bitmap);
            }

        }

    	TextView title=(TextView)findViewById(R.id.titlebar_title_layout);
    	title.setText(getString(R.string.share_pic));
    	findViewById(R.id.head_back_button).setOnClickListener(this);
    	findViewById(R.id.orientation_imageButton).setOnClickListener(this);

    	Button saveButton=(Button)findViewById(R.id.head_save_button);
    	saveButton.setOnClickListener(this);
    	saveButton.setVisibility(View.VISIBLE);
    	saveButton.setText(getString(R.string.share));
 		
	}
	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				default:
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.orientation_imageButton:
				if (bitmap == null) {
					break;
				}
				// The bitmap field itself is never replaced, so every press shows the same -90
				// degree turn of the decoded picture, and the upload still sends the unrotated
				// file.
				Matrix matrix = new Matrix();
				matrix.postRotate(-90);
				// Passing true asks for filtering, which smooths the result when the matrix does
				// more than a plain quarter turn.
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
				BitmapDrawable bmd=new BitmapDrawable(rotatedBitmap);
				imageview.setAdjustViewBounds(true);
				imageview.setImageDrawable(bmd);
				break;
			case R.id.head_back_button:
				finish();
				break;
			case R.id.head_save_button:
				submitImageview();
				break;
		}
	}
	
	
	private void submitImageview() {

		// While Utils.isWifiConnect is true, only a notice dialog is shown and no upload happens.
		// The upload runs only when it is false and the picture was decoded.
		if (Utils.isWifiConnect) {
			HttpDialog.Builder builder = new HttpDialog.Builder(context);
			builder.setMessage(getString(R.string.connect_to_three_g));
			builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		} else if (bitmap == null) {
			// No path, or a file that does not decode: there is no picture to upload.
			ToastUtils.showCustomToast(context, -1, getString(R.string.file_notexit));
		} else {

			// The typed text goes with the upload as the picture's caption; an empty box sends an
			// empty string.
			String editText = shareEditText.getText().toString();
			if (editText == null) {
				editText = "";
			}

			try {
				// The upload reads the file from filePath again rather than sending the decoded
				// bitmap.
				HttpRequest.getInstance().uploadPhoto(new File(filePath), editText, new JsonResponseHandler(this) {
					@Override
					public void onSuccess(String results) {
						// finish runs before the toast, and the toast uses the context field saved
						// in onCreate.
						finish();
						ToastUtils.showMessage(context, getString(R.string.share_success));
					}
					@Override
					public void onFailure(String error) {
						ToastUtils.showCustomToast(context, -1, error);
						// Only this exact error text opens the login screen; any other failure
						// only shows its toast.
						if ("请先登陆".equals(error)) {
							Intent intent = new Intent(ShareActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}
				});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Clears any messages still queued on the handler before the activity is torn down.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}
