/*
 * Collects a mobile number, password, nickname and verification code and registers an account
 * through HttpRequest, with a separate button that requests the code for the entered number.
 * onCreate binds the views and sends every click to onClick, which switches on the view id: the
 * two protocol links open WebviewActivity, the back button finishes, and the two request buttons
 * check their input before sending. Both requests are refused while Utils.isWifiConnect is true,
 * and their results come back through JsonResponseHandler callbacks that show toasts.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.TimerCount;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.request.HttpRequest;
import camera.local.com.cameraapplication.request.JsonResponseHandler;

public class RegisterActivity extends Activity implements View.OnClickListener {

    EditText register_mobile_edittext;
    EditText register_password_edittext;
    EditText register_nickname_edittext;
    EditText register_code_edittext;
    Button register_getcode_button;
    Button register_button;
    /**
     * Kept so the anonymous response handlers, where this refers to the handler, can still reach
     * the activity for toasts.
     */
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.activity_register);
        register_mobile_edittext = (EditText) findViewById(R.id.register_mobile_edittext);
        register_password_edittext = (EditText) findViewById(R.id.register_password_edittext);
        register_nickname_edittext = (EditText) findViewById(R.id.register_nickname_edittext);
        register_code_edittext = (EditText) findViewById(R.id.register_code_edittext);
        register_getcode_button = (Button) findViewById(R.id.register_getcode_button);
        register_button = (Button) findViewById(R.id.register_button);
        findViewById(R.id.head_back_button).setOnClickListener(this);
        TextView titlebar_title_layout=(TextView) findViewById(R.id.titlebar_title_layout);
        titlebar_title_layout.setText(getString(R.string.regiester_tab));
        register_getcode_button.setOnClickListener(this);
        register_button.setOnClickListener(this);
        findViewById(R.id.service_protocol_textview).setOnClickListener(this);
        findViewById(R.id.private_protocol_textview).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Shared by the two protocol cases, which each assign it before use.
        Intent intent ;
        switch (v.getId()) {
            case R.id.register_getcode_button:
                // The request is refused while the flag is true, before any input is read.
                if(Utils.isWifiConnect){
                    ToastUtils.showMessage(context,getString(R.string.connect_to_three_g));
                    return;
                }
                final String mobile = register_mobile_edittext.getText().toString();
                // A code is requested only for a number that passes Utils.isMobileNO.
                if (!Utils.isMobileNO(mobile)) {
                    ToastUtils.showMessage(context,getString(R.string.error_tel));
                    return;
                } else {
                    HttpRequest.getInstance().getCode(mobile, new JsonResponseHandler(this) {

                        @Override
                        public void onSuccess(String results) {
                            System.out.println("获取验证码成功" + results);
                            // A new TimerCount is built on the get-code button for each successful
                            // request, with 60000 and 1000 as its arguments.
                            TimerCount timer = new TimerCount(60000, 1000, register_getcode_button, RegisterActivity.this);
                            timer.start();
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastUtils.showCustomToast(context, -1, error);
                        }
                    });
                }

                break;
            case R.id.service_protocol_textview:
                intent = new Intent(this, WebviewActivity.class);
                // Both links open the same activity and differ only in this extra: 0 for the
                // service protocol, 1 for the private one.
                intent.putExtra("string_type", 0);
                startActivity(intent);
                break;
            case R.id.private_protocol_textview:
                intent = new Intent(this, WebviewActivity.class);
                intent.putExtra("string_type", 1);
                startActivity(intent);
                break;
            case R.id.register_button:
                if(Utils.isWifiConnect){
                    ToastUtils.showMessage(context,getString(R.string.connect_to_three_g));
                    return;
                }
                final String code = register_code_edittext.getText().toString();
                final String account = register_mobile_edittext.getText().toString();
                String pass = register_password_edittext.getText().toString();
                final String nickName = register_nickname_edittext.getText().toString();
                // Checks run in this order, and the first failure shows its message and returns,
                // so each click shows at most one message. For example, a valid number with an
                // empty password reports the password even if the nickname and code are empty too.
                // TextUtils.isEmpty rejects only empty text, so a field of spaces passes.
                if (!Utils.isMobileNO(account)) {
                    ToastUtils.showMessage(context, getString(R.string.error_tel));
                    return;
                }
                if (TextUtils.isEmpty(pass)) {
                    ToastUtils.showMessage(context, getString(R.string.ps_cannot_null));
                    return;
                }
                if (TextUtils.isEmpty(nickName)) {
                    ToastUtils.showMessage(context, getString(R.string.nickname_cannot_null));
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.showMessage(context, getString(R.string.ask_cannot_null));
                    return;
                }
                // Sends the four values exactly as typed, with no trimming.
                HttpRequest.getInstance().registerAccount(account, pass, code, nickName, new JsonResponseHandler(this) {
                    @Override
                    public void onSuccess(String results) {
                        // The raw response text is shown as the message, and the activity stays
                        // open.
                        ToastUtils.showMessage(context, results);
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtils.showCustomToast(context,-1,error);
                    }
                });

                break;
            case R.id.head_back_button:
               // Closes the screen with nothing submitted; any request already sent still
               // completes in its handler.
               finish();
                break;
            default:
                break;

        }
    }
}
