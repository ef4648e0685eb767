/*
 * Resizes an activity's root content view whenever the visible window area shrinks or grows, such
 * as when a soft keyboard appears. assistActivity builds an instance that hooks a global layout
 * listener onto the first child of the content frame. On each layout pass it measures the visible
 * display height and, only when that height has changed, sets the child's layout height and
 * requests a new layout. It must be called after the content view is set, because the constructor
 * reads child 0 of android.R.id.content.
 */
package com.google.ohh.component;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// 修复Android5497BUG的方法类,放主函数中使用
//调用方法： AndroidBug5497Workaround.assistActivity(this);
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        // The instance is not stored; the layout listener registered in the constructor keeps it
        // reachable.
        new AndroidBug5497Workaround(activity);
    }

    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first layout pass always applies a height.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // More than a quarter of the root hidden counts as a keyboard. With root 2000 and
            // visible 1200, the difference is 800, which exceeds 500, so the height becomes 2000 -
            // 800*2/3 = 2000 - 533 = 1467.
            if (heightDifference > (usableHeightSansKeyboard/4)) {
                //如果高度不一样，即ContentView未被遮挡的高度和实际的高度不一样
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference*2/3;
            } else {
                // Small differences, such as a system bar, restore the full root height.
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            //接着将现在的未被遮挡高度赋值给usableHeightPrevious
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Height of the window area not covered by system windows, taken from the visible display
        // frame.
        return r.bottom - r.top;
    }

}
