/*
 * Builds and shows the app's dialogs: a progress dialog whose message and icon can later be
 * switched to a success or failure result, an action sheet for a video item, a two-button delete
 * confirmation, a bare progress view, and two confirm/cancel dialogs built with CustomDialog. One
 * shared instance lives in a static field, and the context it stores is the one given when it was
 * first created. showDownloadProgress must run before setState, because setState writes to the
 * views that showDownloadProgress saves in fields. Button presses reach the caller through small
 * listener interfaces, and each callback is skipped when the listener is null.
 */
package camera.local.com.cameraapplication.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.otherview.CustomDialog;

import com.marshalchen.common.commonUtils.uiUtils.BasicUiUtils;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class DialogUtils {
    /**
     * Created lazily by either getInstance overload, with no synchronization around the null
     * check.
     */
    private static DialogUtils mDialogUtils;
    /**
     * Used for the dp-to-pixel conversion and the drawable lookup. It is whatever context was
     * passed when the instance was first created.
     */
    private Context mContext;
    /**
     * These three view fields point into the dialog made by the latest showDownloadProgress call.
     * Each call replaces them, so setState always updates the most recent progress dialog.
     */
    private TextView mTv_msg;
    private AlertDialog mBuilder;
    private MaterialProgressBar mMaterialProgressBar;
    private ImageView mTv_image;

    /**
     * The argument is used only when this call creates the instance; later calls ignore it and
     * return the existing instance.
     */
    public static DialogUtils getInstance(Context mContext) {
        if (mDialogUtils == null) {
            mDialogUtils = new DialogUtils(mContext);
        }
        return mDialogUtils;
    }

    /**
     * If this creates the instance, mContext stays null and showDownloadProgress and setState will
     * fail when they use it.
     */
    public static DialogUtils getInstance() {
        if (mDialogUtils == null) {
            mDialogUtils = new DialogUtils();
        }
        return mDialogUtils;
    }

    /**
     * Public, so code can also build separate instances that do not share the singleton's state.
     */
    public DialogUtils(Context mContext) {
        this.mContext = mContext;
    }

    public DialogUtils() {
    }

    /**
     * Inflates the layout from the activity but converts the 250dp by 175dp window size through
     * the stored context. The window attributes are read and set after show(), from the window
     * that already exists.
     */
    public AlertDialog showDownloadProgress(Activity act, String msg) {
        mBuilder = new AlertDialog.Builder(act)
                .show();
        LayoutInflater inflater = (LayoutInflater) act.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_progress, null);
        WindowManager.LayoutParams attributes = mBuilder.getWindow().getAttributes();
        attributes.width = BasicUiUtils.dip2px(mContext, 250);
        attributes.height = BasicUiUtils.dip2px(mContext, 175);
        mBuilder.getWindow().setAttributes(attributes);
        mBuilder.getWindow().setGravity(Gravity.CENTER);
        mBuilder.setContentView(view);
        // The dialog can be cancelled by back press or an outside touch, but the saved view fields
        // are not cleared. A later setState still writes into the dismissed dialog's views.
        mBuilder.setCanceledOnTouchOutside(true);
        mBuilder.setCancelable(true);

        mMaterialProgressBar = (MaterialProgressBar) view.findViewById(R.id.mp_progress);
        mTv_image = (ImageView) view.findViewById(R.id.iv_down_image);
        // Starts in the working state, with the spinner visible and the result icon hidden;
        // setState reverses both.
        mTv_image.setVisibility(View.GONE);
        mMaterialProgressBar.setVisibility(View.VISIBLE);
        mTv_msg = (TextView) view.findViewById(R.id.tv_msg);
        mTv_msg.setText(msg);
        return mBuilder;
    }

    /**
     * Replaces the message and swaps the spinner for a result icon: toolbar_check when isSuccess
     * is true, toolbar_plusback otherwise. Both branches show the image and hide the bar, and only
     * the drawable differs. The view fields are null until showDownloadProgress has run.
     */
    public void setState(String msg, boolean isSuccess) {
        mTv_msg.setText(msg);
        if (isSuccess) {
            mTv_image.setVisibility(View.VISIBLE);
            mTv_image.setBackground(mContext.getResources().getDrawable(R.drawable.toolbar_check));
            mMaterialProgressBar.setVisibility(View.GONE);
        } else {
            mTv_image.setVisibility(View.VISIBLE);
            mTv_image.setBackground(mContext.getResources().getDrawable(R.drawable.toolbar_plusback));
            mMaterialProgressBar.setVisibility(View.GONE);
        }
    }

    public void showProgressDialog() {

    }

    /**
     * Shows an action sheet for a video item. A model of 0 shows the play option and any other
     * value shows download instead, so exactly one of the two appears next to delete and cancel.
     * Each button dismisses the dialog before it calls the listener.
     */
    public void showVedioDialog(Activity act, int model, final VedioBtnClickListener listener) {
        final AlertDialog builder = new AlertDialog.Builder(act, R.style.Dialog_bocop)
                .show();
        View view = View.inflate(act, R.layout.vedio_select_play, null);

        builder.setContentView(view);
        builder.setCanceledOnTouchOutside(true);
        // 点击返回键时dialog消失
        builder.setCancelable(true);

        TextView tv_play = (TextView) view.findViewById(R.id.tv_play);
        TextView tv_download = (TextView) view.findViewById(R.id.tv_download);
        TextView tv_delete = (TextView) view.findViewById(R.id.tv_delete);
        TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
        tv_play.setText(act.getString(R.string.play_start));
        tv_download.setText(act.getString(R.string.vedio_download));
        tv_delete.setText(act.getString(R.string.delete));
        tv_cancle.setText(act.getString(R.string.cancle));

        if (model == 0) {
            tv_play.setVisibility(View.VISIBLE);
            tv_download.setVisibility(View.GONE);
        } else {
            tv_play.setVisibility(View.GONE);
            tv_download.setVisibility(View.VISIBLE);
        }


        tv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                if (listener != null) {
                    listener.setPlayBtnOnClickListener();
                }
            }
        });
        tv_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                if (listener != null) {
                    listener.setDownloadBtnOnClickListener();
                }
                if (builder != null && builder.isShowing()) {
                    builder.dismiss();
                }
            }
        });

        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                if (listener != null) {
                    listener.setDeleteBtnOnClickListener();
                }
            }
        });

        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                if (listener != null) {
                    listener.setCancelOnClickListener();
                }
            }
        });

        // A back press or outside touch goes to the same setCancelOnClickListener as the cancel
        // button. Callers therefore get one callback for every way of leaving without choosing.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                builder.dismiss();
                if (listener != null) {
                    listener.setCancelOnClickListener();
                }
            }
        });


    }

    /**
     * A two-button confirmation with a caller-supplied message and labels. Positive and negative
     * clicks map to setPosBtnOnClickListener and setNegBtnOnClickListener, and cancelling maps to
     * setCancelOnClickListener. This overload differs from the Context-based showDeleteDialog
     * below by its argument types.
     */
    public void showDeleteDialog(Activity act, String msg, String posBtn, String negBtn, final BtnClickListener listener) {
        final AlertDialog builder = new AlertDialog.Builder(act)
                .show();
        View view = View.inflate(act, R.layout.dialog_delete, null);

        builder.setContentView(view);
        builder.setCanceledOnTouchOutside(true);
        // 点击返回键时dialog消失
        builder.setCancelable(true);

        TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
        AppCompatButton bt_pos = (AppCompatButton) view.findViewById(R.id.bt_pos);
        AppCompatButton bt_neg = (AppCompatButton) view.findViewById(R.id.bt_neg);
        bt_pos.setText(posBtn);
        bt_neg.setText(negBtn);
        tv_msg.setText(msg);
        bt_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                if (listener != null) {
                    listener.setPosBtnOnClickListener();
                }
            }
        });

        bt_neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                if (listener != null) {
                    listener.setNegBtnOnClickListener();
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                builder.dismiss();
                if (listener != null) {
                    listener.setCancelOnClickListener();
                }
            }
        });
    }

    /**
     * Callbacks for the Activity-based showDeleteDialog; each one is invoked after the dialog has
     * been dismissed.
     */
    public interface BtnClickListener {
        void setNegBtnOnClickListener();

        void setPosBtnOnClickListener();

        void setCancelOnClickListener();

    }

    /**
     * The single callback for the two CustomDialog confirmations. It fires only on confirm, and
     * the cancel button just dismisses.
     */
    public interface PosBtnClickListener {

        void setTwoPosBtnOnClickListener();

    }

    /**
     * Callbacks for showVedioDialog. setCancelOnClickListener covers both the cancel button and
     * cancelling the dialog.
     */
    public interface VedioBtnClickListener {
        void setDeleteBtnOnClickListener();

        void setDownloadBtnOnClickListener();

        void setPlayBtnOnClickListener();

        void setCancelOnClickListener();
    }

    /**
     * Shown on the calling activity's window, as showDownloadProgress is: the context stored at
     * getInstance may be an activity that has finished since. The message and count arguments are
     * not read and the view is only inflated and set.
     */
    public AlertDialog showPhotoProgress(Activity act, String mesg, int save_photo_count) {
        final AlertDialog builder = new AlertDialog.Builder(act)
                .show();
        // None of this dialog's views are saved in fields, so setState cannot update it. The
        // returned dialog is the caller's only handle for closing it.
        View view = View.inflate(act, R.layout.dialog_progress_max, null);

        builder.setContentView(view);
        builder.setCanceledOnTouchOutside(true);
        // 点击返回键时dialog消失
        builder.setCancelable(true);
        return builder;
    }

    /**
     * 显示是否全部保存的对话框
     */
    public void showSaveDialog(Context context, final PosBtnClickListener listener) {

        // Built with the passed context, not the stored one, and the title and message come from
        // string resources. The negative button only dismisses and calls nothing.
        final CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
        customBuilder.setTitle(context.getString(R.string.cnfirm_to_save_all));
        customBuilder.setMessage(context.getString(R.string.save_all_delete_now));
        customBuilder.setPositiveButton(context.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.setTwoPosBtnOnClickListener();
                        }
                    }
                });

        customBuilder.setNegativeButton(context.getString(R.string.cancle),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        customBuilder.create().show();
    }


    /**
     * 显示是否删除所有的对话框
     */
    public void showDeleteDialog(Context context, final PosBtnClickListener listener) {
        // Same shape as showSaveDialog; only the title and message strings differ.
        final CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
        customBuilder.setTitle(context.getString(R.string.cnfirm_to_delete_tab));
        customBuilder.setMessage(context.getString(R.string.cnfirm_delete_all));
        customBuilder.setPositiveButton(context.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.setTwoPosBtnOnClickListener();
                        }
                    }
                });

        customBuilder.setNegativeButton(context.getString(R.string.cancle),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        customBuilder.create().show();
    }


}
