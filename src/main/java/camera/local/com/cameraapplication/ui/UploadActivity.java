/*
 * Runs a firmware upload to the camera and shows its progress. On create, a worker thread reads
 * the update file, sums it into a checksum, takes its length, and posts both to the main-thread
 * handler. The handler sends the upload header request. If the camera accepts it, a polling thread
 * asks for the upload state while the file goes out over the data socket. Each state reply updates
 * the text and may schedule the failure dialog, the success close or the wake-socket restart.
 * isStop lets only one state request be outstanding at a time, and isFinish keeps the
 * close-and-reconnect step from running twice.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import camera.local.com.cameraapplication.InfoBean.SDB_UPLOAD_STATE;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.niosocket.ControlClient;
import camera.local.com.cameraapplication.niosocket.DataSocketClient;
import camera.local.com.cameraapplication.otherview.CustomDialog;
import camera.local.com.cameraapplication.request.ControlCallBack;
import camera.local.com.cameraapplication.request.RequestUtil;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;
import camera.local.com.cameraapplication.socket.WakeSocket;

import java.io.File;
import java.io.FileInputStream;

public class UploadActivity extends Activity {
	private TextView uploadTextview;
	private Context context;
	/**
	 * True means the poller may send the next state request. The poller clears it before sending,
	 * and most reply branches set it again.
	 */
	private boolean isStop = true;
	/**
	 * Guards the close-and-reconnect path shared by the success and timeout messages, so finish
	 * and reconnect run at most once through them.
	 */
	private boolean isFinish = false;
	/**
	 * Set when the reset state arrives and cleared on transmitting. While it is set, the delayed
	 * check-success close does nothing and the diss_dialog path closes the screen instead.
	 */
	private boolean isUpdateDone;
	/**
	 * Message codes for the handler below. Worker threads and network callbacks post these codes
	 * so that all UI work runs on the main thread.
	 */
	private static final int get_length_handler = 1;
	private static final int show_response_handler = 2;
	private static final int show_dialog_handler = 3;
	private static final int diss_dialog_handler = 4;
	private static final int hold_that_update_success_handler = 5;
	private static final int wake_socket_handler = 6;
	private CustomDialog mCustomDialog;

	/**
	 * NEW_TASK lets this be called with a non-Activity context.
	 */
	public static void startUploadAcitivity(Context mContext) {
		Intent i = new Intent(mContext, UploadActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_upload);
		uploadTextview = (TextView) findViewById(R.id.upload_textview);
		uploadTextview.setText(getString(R.string.getting_info_from_cam));

		// Returns at once. The result comes back later as a get_length_handler or
		// show_dialog_handler message.
		getFirmWareLength();
		isStop = true;
	}

	@Override
	protected void onDestroy() {
		// Dropping pending messages keeps delayed dialogs, closes and the timeout from acting on a
		// destroyed screen. The polling loop stops by itself through isFinishing().
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the update is running.
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case show_response_handler:
				String ReString = (String) msg.obj;
				if (ReString != null) {
					uploadTextview.setText(ReString);
				}
				break;
			case get_length_handler:
				int checksum = msg.arg1;
				// Both values were already byte-swapped in getFirmWareLength and are passed on
				// unchanged.
				final int length = (Integer) msg.obj;
				RequestUtil.getInstance().sendUpdateControlData(SDB_COMM_SIG_TYPE.SDB_SET_UPLOAD_ZYNQ_FIRMWARE, 1, 0, length, checksum, new ControlCallBack() {

					@Override
					public void AckResponseCallback(int ack, final boolean ret, byte[] dataByte) {
						// The data upload starts only if the camera accepts the firmware header; a
						// refused header shows the failure dialog.
						if (ret) {
							// Sends the file and starts the poller off the main thread that runs
							// the handler.
							new Thread() {
								@Override
								public void run() {
									super.run();
									// Polls the camera's upload state every 300 ms until the screen closes.
									Thread thread = new Thread(new Runnable() {
										@Override
										public void run() {
											// While isStop is false, the loop only sleeps, waiting
											// for the reply to the last request. Once finish() has
											// run, the loop ends.
											while (!isFinishing()) {
												// PollLock is the nested class declared below. All
												// pollers share its class literal as one lock.
												synchronized (PollLock.class) {
													try {
														Thread.sleep(300);
													} catch (InterruptedException e) {
													}
													if (isStop) {
														isStop = false;
														registerUploadCommond();
													}
												}
											}
										}
									});
									thread.start();
									// Arms the timeout 60 s after the upload starts. It closes the
									// screen unless something else finishes it first and onDestroy
									// clears it.
									handler.sendEmptyMessageDelayed(100005, 60000);
									File file = Utils.getUpdataFile();
									// Sends the whole file while the poller reports the camera's
									// state in parallel.
									DataSocketClient.getInstance().sendDataCommond(file);
								}
							}.start();
						} else {
							handler.sendEmptyMessage(show_dialog_handler);
						}
					}
				});
				break;
			case show_dialog_handler:
				// A failure cancels the check-success fallback close.
				removeMessages(hold_that_update_success_handler);
				// Several failure states can each schedule this message. The early return keeps it
				// to a single dialog.
				if (mCustomDialog != null) {
					if (mCustomDialog.isShowing()) {
						return;
					}
				}
				CustomDialog.Builder builder = new CustomDialog.Builder(UploadActivity.this);
				builder.setTitle(getString(R.string.warning));
				builder.setMessage(getString(R.string.update_fail));
				builder.setPositiveButton(getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				mCustomDialog = builder.create();
				mCustomDialog.show();
				break;
			case diss_dialog_handler:
				if (mCustomDialog != null)
					mCustomDialog.dismiss();
				// Two reply branches schedule this message. The flag runs the toast, finish and
				// reconnect only once.
				if (!isFinish) {
					isFinish = true;
					ToastUtils.showCustomToast(getBaseContext(), R.drawable.toolbar_check, getString(R.string.cam_update_success));
					finish();
					ControlClient.getInstance().startDoDataChannelConnect();
				}
				break;
			case hold_that_update_success_handler:
				// Once the reset state is seen, the diss_dialog path owns the close, so this
				// fallback stops here.
				if(isUpdateDone)
					break;
				if (mCustomDialog != null)
					mCustomDialog.dismiss();
				ToastUtils.showCustomToast(getBaseContext(), R.drawable.toolbar_check, getString(R.string.cam_update_success));
				finish();
				ControlClient.getInstance().startDoDataChannelConnect();
				break;
			case wake_socket_handler:
				// The wake socket is started on its own thread, not on the main thread that runs
				// the handler.
				new Thread() {
					@Override
					public void run() {
						super.run();
						LogUtils.w("test", "wake_socket_handler");
						WakeSocket.getInstance().startClientSocket();
					}
				}.start();
				break;
			case 100005:
				// Upload timeout: close the screen and reconnect.
				if (mCustomDialog != null) {
					if (mCustomDialog.isShowing()) {
						mCustomDialog.dismiss();
					}
				}
				if (!isFinish) {
					isFinish = true;
					finish();
					ControlClient.getInstance().startDoDataChannelConnect();
				}
				break;
			}
		}
	};

	/**
	 * Runs on a worker thread because it reads the whole firmware file. A missing or unreadable
	 * file sends no header and shows the failure dialog, whose button closes the screen.
	 */
	private void getFirmWareLength() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				File file;
				try {
					file = Utils.getUpdataFile();
					FileInputStream in;
					in = new FileInputStream(file);
					// Reads the file in 4-byte chunks. checksum is an int, so the long returned by
					// getLong is narrowed on each add and the sum wraps modulo 2^32.
					byte[] word = new byte[4];
					int checksum = 0;
					int temp = 0;
					// Sums the file as 32-bit words to build the checksum.
					while ((temp = in.read(word)) > 0) {
						checksum += getLong(word, 0);
					}
					Message msg = handler.obtainMessage(get_length_handler);
					msg.arg1 = Utils.BigEndian2LittleEndian32(checksum);
					// The file length is narrowed to int before conversion.
					Long filelength = file.length();
					msg.obj = Utils.BigEndian2LittleEndian32(filelength.intValue());
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(show_dialog_handler);
				}
			}
		}.start();
	}

	/**
	 * Exists only so that PollLock.class in the polling thread names this private type.
	 */
	class PollLock {

	}

	private void registerUploadCommond() {
		LogUtils.w("test", "          registerUploadCommond");
		RequestUtil.getInstance().sendControlData(SDB_COMM_SIG_TYPE.SDB_GET_UPLOAD_STATE, 0, 0, new ControlCallBack() {

			@Override
			public void AckResponseCallback(int ack, boolean ret, byte[] dataByte) {
				// The state code is the fourth byte of the reply.
				int stateCode = dataByte[3];
				String stateText = "";
				if (SDB_UPLOAD_STATE.SDB_STATE_TRANSMITTING.getValue() == stateCode) {
					isUpdateDone = false;
					stateText = getString(R.string.cam_socketing);
					// Setting isStop lets the poller send the next request after its next 300 ms
					// sleep.
					isStop = true;
				} else if (SDB_UPLOAD_STATE.SDB_STATE_TRANSMIT_SUCCESS.getValue() == stateCode) {
					stateText = getString(R.string.cam_socket_success);
					isStop = true;
				} else if (SDB_UPLOAD_STATE.SDB_STATE_TRANSMIT_FAILED.getValue() == stateCode) {
					stateText = getString(R.string.cam_socket_fail);
					isStop = true;
					handler.sendEmptyMessageDelayed(show_dialog_handler, 2000);
				} else if (SDB_UPLOAD_STATE.SDB_STATE_CHECKING.getValue() == stateCode) {
					stateText = getString(R.string.cam_checksum_ing);
					isStop = true;
				} else if (SDB_UPLOAD_STATE.SDB_STATE_CHECK_SUCCESS.getValue() == stateCode) {
					stateText = getString(R.string.cam_check_succes);
					isStop = true;
					// Fallback close 5 s after check success. The failure dialog cancels it, and
					// it is skipped if reset has been seen.
					handler.sendEmptyMessageDelayed(hold_that_update_success_handler, 5000);
				} else if (SDB_UPLOAD_STATE.SDB_STATE_CHECK_FAILED.getValue() == stateCode) {
					stateText = getString(R.string.cam_check_fail);
					handler.sendEmptyMessageDelayed(show_dialog_handler, 2000);
					isStop = true;
				} else if (SDB_UPLOAD_STATE.SDB_STATE_SAVING.getValue() == stateCode) {
					stateText = getString(R.string.cam_saving);
					isStop = true;
				} else if (SDB_UPLOAD_STATE.SDB_STATE_SAVE_SUCCESS.getValue() == stateCode) {
					stateText = getString(R.string.cam_save_success);
					isStop = true;
				} else if (SDB_UPLOAD_STATE.SDB_STATE_SAVE_FAILED.getValue() == stateCode) {
					stateText = getString(R.string.cam_save_fail);
					handler.sendEmptyMessageDelayed(show_dialog_handler, 2000);
					isStop = true;
				} else if (SDB_UPLOAD_STATE.SDB_STATE_UPLOAD_SUCCESS.getValue() == stateCode) {
					stateText = getString(R.string.update_success);
					// Wake socket at 2 s, then close and reconnect at 3 s.
					handler.sendEmptyMessageDelayed(wake_socket_handler, 2000);
					handler.sendEmptyMessageDelayed(diss_dialog_handler, 3000);
					isStop = true;
				} else if (SDB_UPLOAD_STATE.SDB_STATE_UPLOAD_RESET.getValue() == stateCode) {
					// This branch leaves isStop unset, so polling stops here. Wake and close are
					// both due at 2000 ms. The wake is sent first and is handled first.
					isUpdateDone = true;
					stateText = getString(R.string.will_restart);
					handler.sendEmptyMessageDelayed(wake_socket_handler, 2000);
					handler.sendEmptyMessageDelayed(diss_dialog_handler, 2000);
				} else {
					stateText = getString(R.string.socket_commond)+Utils.getCommondType(stateCode);
					// For an unknown code, the state is requested again at once. isStop stays
					// false, so the poller does not send a request of its own.
					registerUploadCommond();
				}
				LogUtils.w("test", "response : " + stateText);
				// The text of each reply, including an empty string, is passed to the main thread
				// for display.
				Message msg = handler.obtainMessage(show_response_handler);
				msg.obj = stateText;
				handler.sendMessage(msg);
			}
		});

	}

	// Reads four bytes as an unsigned little-endian 32-bit value.
	private static long getLong(byte bRefArr[], int iOffset) {
		int iLow = bRefArr[iOffset] & 0x000000FF | (bRefArr[iOffset + 1] << 8) & 0x0000FF00;
		int iHigh = (bRefArr[iOffset + 2] << 16) & 0x00FF0000 | (bRefArr[iOffset + 3] << 24) & 0xFF000000;
		return (long) (iLow | iHigh) & 0xFFFFFFFFL;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_upload, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is taken as handled with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
