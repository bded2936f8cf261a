/*
 * ListView subclass that adds no behaviour of its own; its three constructors pass straight to
 * ListView, so it can be created in code or inflated from XML.
 */
package camera.local.com.cameraapplication.otherview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MineListView extends ListView {
    public MineListView(Context context) {
        super(context);
    }

    public MineListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MineListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
