/*
 * Callback interface for reacting to a tap on a header view.
 */
package com.cyvolio.cloud.pull.refresh;

import android.view.View;

public interface HeaderClickListener {
    /**
     * @param v
     *            - The header view.
     */
    public void onHeaderClick(View v);
    
}
