/*
 * Lets a ListView take the summed height of its rows and dividers whenever the parent does not fix
 * its height. During onMeasure it builds and measures at most the first 99 rows through the
 * adapter. Under AT_MOST, the parent's size caps the result.
 */
package jp.co.mivavio.vaccine.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MeasuredListView extends ListView {
    private static final int MAX_SIZE = 99;

    public MeasuredListView(Context context) {
        super(context);
    }

    public MeasuredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasuredListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Called first so the measured width, and under EXACTLY the measured height, come from
        // ListView's own measurement.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if(heightMode == MeasureSpec.EXACTLY) {
            heightSize = getMeasuredHeight();

        } else {
            ListAdapter adapter = getAdapter();
            int size = 0;
            if (adapter != null && !adapter.isEmpty()) {
                int i = 0;
                for (; i < adapter.getCount() && i < MAX_SIZE; i++) {
                    // Passing null as the convert view makes the adapter build a new row on every
                    // measure pass.
                    View v = adapter.getView(i, null, this);
                    if (v instanceof ViewGroup)
                        v.setLayoutParams(new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                    v.measure(widthMeasureSpec, heightMeasureSpec);
                    size += v.getMeasuredHeight();
                }
                // Adds one divider per measured row, the last included. For example, three rows of
                // 40 px with a 2 px divider give 3 × 40 + 3 × 2 = 126 px.
                size += getDividerHeight() * i;
            }
            // With AT_MOST the content height is capped at the given size
            if (heightMode != MeasureSpec.AT_MOST || size <= heightSize) {
                // Under UNSPECIFIED, or under AT_MOST when the content fits, the height is the
                // content height; a null or empty adapter gives 0.
                heightSize = size;
            }
        }
        setMeasuredDimension(getMeasuredWidth(), heightSize);
    }
}
