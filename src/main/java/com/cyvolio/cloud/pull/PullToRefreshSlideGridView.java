/*
 * A pull-to-refresh wrapper whose content is a SlideGridView subclass with a fixed id. Its inner
 * grid sends setEmptyView calls to the wrapper, which places the view in its overlay. The wrapper
 * then calls onHeaderClick, so the grid's own AdapterView empty-view handling still runs. Context
 * menu info is taken from the inner grid.
 */
package com.cyvolio.cloud.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import com.cyvolio.cloud.pull.refresh.HeaderClickListener;
import com.cyvolio.cloud.widget.SlideGridView;
import com.cyvolio.tvcloud.R;

public class PullToRefreshSlideGridView extends PullToRefreshAdapterViewBase {

    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        SlideGridView gridView = createSlideGridView(context, attrs);

        return gridView;
    }

    public PullToRefreshSlideGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    class InnerSlideGridView extends SlideGridView implements HeaderClickListener {

        public InnerSlideGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // Sends every empty-view request through the wrapper, so the view lands in its
            // overlay.
            PullToRefreshSlideGridView.this.setEmptyView(emptyView);
        }

        @Override
        public void onHeaderClick(View headerView) {
            // Reached only from the wrapper's setEmptyView. Calling the superclass directly here
            // avoids re-entering the override above.
            super.setEmptyView(headerView);
        }

        @Override
        public ContextMenu.ContextMenuInfo getContextMenuInfo() {
            // View.getContextMenuInfo is protected, and this public override lets the enclosing
            // wrapper read it.
            return super.getContextMenuInfo();
        }
    }

    protected final SlideGridView createSlideGridView(Context context, AttributeSet attrs) {
        SlideGridView gridView = new InnerSlideGridView(context, attrs);
        // Fixed id, the same R.id.gridview that the FocusedGridView wrapper uses.
        gridView.setId(R.id.gridview);

        return gridView;
    }

    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // A context menu opened on the wrapper reports the grid's menu info instead of the
        // wrapper's own.
        return ((InnerSlideGridView) getRefreshableView()).getContextMenuInfo();
    }
}
