/*
 * TextView whose constructors only pass through, so styling comes from XML or the caller; any code
 * that asks it whether it is focused gets true.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
    
    
    public MarqueeTextView(Context context) {
        super(context);
    }


    
    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }


    // always report focus so the marquee keeps running
    @Override
    public boolean isFocused() {

        return true;
    }

}
