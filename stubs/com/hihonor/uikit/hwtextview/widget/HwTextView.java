// Stand-in for the vendor UI kit's HwTextView (com.hihonor.uikit.hwtextview.widget.HwTextView), so the app runs
// off-device: a plain TextView.
package com.hihonor.uikit.hwtextview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of the UI kit; here it adds nothing to TextView.
 */
public class HwTextView extends TextView {
    /**
     * constructor
     *
     * @param context context
     */
    public HwTextView(Context context) {
        super(context);
    }

    /**
     * constructor
     *
     * @param context context
     * @param attrs attrs
     */
    public HwTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * constructor
     *
     * @param context context
     * @param attrs attrs
     * @param defStyleAttr defStyleAttr
     */
    public HwTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
