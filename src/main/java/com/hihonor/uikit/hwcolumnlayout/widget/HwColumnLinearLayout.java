/*
 * A LinearLayout that caps its measured width at the maximum width an HwColumnSystem computes for
 * the layout's column type. The type comes from the hwColumnType XML attribute or from
 * setColumnType. A declared single-column type is resolved again from the child count on each
 * measure. configureColumn stores an explicit window width, height and density, which moves the
 * column system from its default setup to a custom one; invalid values go back to the default only
 * if a custom setup was active. onMeasure applies the current setup again before it clamps the
 * width spec.
 */
package com.hihonor.uikit.hwcolumnlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.uikit.hwcolumnlayout.R;
import com.hihonor.uikit.hwcolumnsystem.widget.HwColumnSystem;
import com.hihonor.uikit.hwresources.utils.HwWidgetInstantiator;

/**
 * LinearLayout whose width is limited by the column system
 */
public class HwColumnLinearLayout extends LinearLayout implements HwColumnLayoutable {
    private static final int COLUMN_TYPE_DEFAULT = 1;
    /**
     * Sentinel for no column limit: onMeasure then measures like a plain LinearLayout and skips
     * the column system.
     */
    private static final int COLUMN_TYPE_UNSET = Integer.MIN_VALUE;
    private static final int COLUMN_TYPE_SINGLE = 1;

    private HwColumnSystem columnSystem;
    /**
     * True only while the last valid configureColumn call is in effect; applyConfiguration uses it
     * to choose between the custom and the default setup.
     */
    private boolean configured = false;
    private int windowWidth;
    private int windowHeight;
    private float windowDensity;
    /**
     * columnType is the value in effect and may be rewritten during measuring; declaredColumnType
     * keeps the requested value so resolveColumnType can work it out again.
     */
    private int columnType;
    private int declaredColumnType;

    /**
     * constructor
     *
     * @param context context
     */
    public HwColumnLinearLayout(@NonNull Context context) {
        this(context, null);
    }

    /**
     * constructor
     *
     * @param context context
     * @param attrs attrs
     */
    public HwColumnLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * constructor
     *
     * @param context context
     * @param attrs attrs
     * @param defStyleAttr defStyleAttr
     */
    public HwColumnLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs,
        @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        columnSystem = new HwColumnSystem(context);
        TypedArray attrsArray =
            context.obtainStyledAttributes(attrs, R.styleable.HwColumnLinearLayout);
        // If the attribute is absent, the type is UNSET, so the view measures like a plain
        // LinearLayout until setColumnType is called.
        columnType = attrsArray.getInt(R.styleable.HwColumnLinearLayout_hwColumnType, COLUMN_TYPE_UNSET);
        declaredColumnType = columnType;
        attrsArray.recycle();
    }

    /**
     * @return the device specific instance, or null if it could not be created
     */
    @Nullable
    public static HwColumnLinearLayout instantiate(@NonNull Context context) {
        String classPath =
            HwWidgetInstantiator.getCurrentType(context, 1, COLUMN_TYPE_DEFAULT);
        classPath = HwWidgetInstantiator.getDeviceClassName(context, HwColumnLinearLayout.class, classPath);
        Object instance =
            HwWidgetInstantiator.instantiate(context, classPath, HwColumnLinearLayout.class);
        // instanceof is false for null, so a failed instantiation and an instance of the wrong
        // type both give null.
        if (instance instanceof HwColumnLinearLayout) {
            return (HwColumnLinearLayout) instance;
        }
        return null;
    }

    @Override
    public void configureColumn(int widthPixels, int heightPixels, float density) {
        // For example, (1080, 2340, 3.0f) stores the values and applies them; (0, 2340, 3.0f) goes
        // back to the default only if configured was true, so repeated invalid calls do nothing.
        boolean isValid = isValidConfig(widthPixels, heightPixels, density);
        if (isValid) {
            configured = true;
            windowWidth = widthPixels;
            windowHeight = heightPixels;
            windowDensity = density;
            applyConfiguration(getContext());
            requestLayoutRecursively(this);
        } else if (configured) {
            configured = false;
            applyConfiguration(getContext());
            requestLayoutRecursively(this);
        }
    }

    @Override
    public int getColumnType() {
        // The internal value 2, meaning a declared single column with several children, is
        // reported as SINGLE, so callers see the type they declared.
        return columnType == 2 ? COLUMN_TYPE_SINGLE : columnType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This must run before the UNSET check, because a single-column layout with no children
        // resolves to UNSET here. The declared type is kept, so each measure resolves it again
        // from the current child count.
        resolveColumnType();
        if (columnType == COLUMN_TYPE_UNSET) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // This runs before the min and max widths are read, so those widths match the columnType
        // that was just resolved.
        applyConfiguration(getContext());
        if (columnType == COLUMN_TYPE_SINGLE) {
            setChildMinWidth();
        }

        // For example, a size of 1080 with a max of 720 gives 720; a max of -1 or 1200 leaves
        // 1080. The mode is kept, so EXACTLY 1080 becomes EXACTLY 720.
        int afterWidthMeasureSpec = clampToMaxColumnWidth(MeasureSpec.getSize(widthMeasureSpec));
        int afterWidthMeasureSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        afterWidthMeasureSpec =
            MeasureSpec.makeMeasureSpec(afterWidthMeasureSpec, afterWidthMeasureSpecMode);
        super.onMeasure(afterWidthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setColumnType(int type) {
        // Both fields are set, so a later measure resolves from this type; the column system
        // itself is only updated on the next onMeasure.
        columnType = type;
        declaredColumnType = type;
        requestLayoutRecursively(this);
    }

    private void applyConfiguration(Context context) {
        if (!configured) {
            applyDefaultConfiguration(getContext());
        } else {
            applyCustomConfiguration(getContext());
        }
    }

    private void applyCustomConfiguration(Context context) {
        // The type is set before the update so that the column system computes its widths for the
        // current type.
        columnSystem.setColumnType(columnType);
        columnSystem.updateConfigation(context, windowWidth, windowHeight, windowDensity);
    }

    private void applyDefaultConfiguration(Context context) {
        columnSystem.setColumnType(columnType);
        columnSystem.updateConfigation(context);
    }

    private void resolveColumnType() {
        // if this layout is annotated as SINGLE_COLUMN, we should check the actual number of subViews
        if (declaredColumnType == COLUMN_TYPE_SINGLE) {
            int childCount = getChildCount();

            if (childCount > 1) {
                // With more than one child, the internal value 2 is used, so no child gets a
                // minimum width, but the width is still clamped.
                columnType = 2;
            } else if (childCount == 1) {
                columnType = COLUMN_TYPE_SINGLE;
            } else {
                columnType = COLUMN_TYPE_UNSET;
            }
        }
    }

    /**
     * Only the first child gets the minimum column width.
     */
    private void setChildMinWidth() {
        View view = getChildAt(0);
        if (view == null) {
            return;
        }
        view.setMinimumWidth(columnSystem.getMinColumnWidth());
    }

    private int clampToMaxColumnWidth(int width) {
        int maxWidth = columnSystem.getMaxColumnWidth();
        // A negative maximum means no limit, and the width is only ever reduced, never widened.
        if (maxWidth >= 0 && maxWidth <= width) {
            return maxWidth;
        }
        return width;
    }

    private void requestLayoutRecursively(ViewGroup target) {
        final int childCount = target.getChildCount();
        if (childCount == 0) {
            // Only leaf views and empty groups request layout directly; each request also walks up
            // through the parents to this layout.
            target.requestLayout();
            target.invalidate();
            return;
        }

        for (int i = 0; i < childCount; ++i) {
            View viewAt = target.getChildAt(i);
            if (viewAt instanceof ViewGroup) {
                requestLayoutRecursively((ViewGroup) viewAt);
            } else if (viewAt != null) {
                viewAt.requestLayout();
                viewAt.invalidate();
            }
        }
    }

    private boolean isValidConfig(int widthPixels, int heightPixels, float density) {
        // All three values must be strictly positive; a NaN density fails the check as well.
        return widthPixels > 0 && heightPixels > 0 && density > 0;
    }
}
