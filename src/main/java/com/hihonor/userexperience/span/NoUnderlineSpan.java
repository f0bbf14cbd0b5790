/*
 * Clickable text span that forwards taps to a callback and draws the link in the theme's link
 * color with a medium typeface and no underline.
 */
package com.hihonor.userexperience.span;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;

import com.hihonor.idaptunnel.common.Logger;

public class NoUnderlineSpan extends ClickableSpan {
    /**
     * Built once when the class loads and shared by every span.
     */
    private static final Typeface CHINESE_MEDIUM = Typeface.create("HwChinese-medium", Typeface.NORMAL);
    private static final String TAG = "NoUnderlineSpan";
    private Context context;
    private HyperlinkInterface hyperlinkInterface;

    public NoUnderlineSpan(Context context, HyperlinkInterface hyperlinkInterface) {
        this.context = context;
        this.hyperlinkInterface = hyperlinkInterface;
    }

    @Override
    public void onClick(View widget) {
        // With no callback a tap does nothing.
        if (hyperlinkInterface != null) {
            Logger.debug(TAG, "onClick.");
            hyperlinkInterface.startAction();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super applies the paint's default link color and underline; the lines below then
        // override both.
        super.updateDrawState(ds);
        if (context != null) {
            try {
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.textColorLink, typedValue, true);
                int linkColorId = typedValue.resourceId;
                int linkColor = context.getResources().getColor(linkColorId, context.getTheme());
                ds.setColor(linkColor);
                ds.setTypeface(CHINESE_MEDIUM);
                ds.setUnderlineText(false);
            } catch (UnsupportedOperationException e) {
                Logger.error(TAG, "UnsupportedOperationException.");
            }
        } else {
            Logger.error(TAG, "context is null.");
        }
    }

    /**
     * 可被点击的超链接的接口
     */
    public interface HyperlinkInterface {
        void startAction();
    }
}
