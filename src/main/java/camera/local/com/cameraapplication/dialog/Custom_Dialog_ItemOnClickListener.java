/*
 * Callback for a tapped dialog list row, receiving the dialog and the row position.
 */
package camera.local.com.cameraapplication.dialog;

import android.app.Dialog;

public interface Custom_Dialog_ItemOnClickListener {
	void ItemOnClickListener(Dialog dialog, int position);
}
