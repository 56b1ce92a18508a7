/*
 * Wraps another adapter so that every row is a MenuItemLayout, with the wrapped adapter's row view
 * on top and a menu bar inflated from layoutResId below it. getView gets the content view from the
 * wrapped adapter. It shows the menu bar only on the row whose id equals menuItemId and hides it
 * on every other row. For that open row, restoreMenuView chooses the visible buttons through
 * menuProvider in updateMenuView and pins the bar to the height measured at inflation. When system
 * animations are off, it only shows the bar and records the row in openItem.
 */
package com.cyvolio.cloud.menu.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.SystemUtil;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 带菜单栏的 ListAdapter。
 * 
 * 正在显示菜单的 Item 会在其内容下方显示一个菜单栏。
 * 
 */
public class ContextualUndoAdapter<T> extends ProxyAdapter {

    /**
     * 提供给 ContextualUndoAdapter 决定某行 Item 的菜单中显示哪些按钮
     *
     * @param <T> Item 对应的数据类型
     */
    public interface MenuIdProvider<T> {

        /**
         * 根据行号和数据获得该行要显示的菜单按钮
         *
         * @param position 行号
         * @param data     Item 对应的数据
         * @return 返回要显示的菜单按钮资源 ID
         */
        public int[] resolveMenuIds(int position, T data);

    }

    private ClassLogger log = new ClassLogger(ContextualUndoAdapter.class);

    /**
     * Must inflate to a LinearLayout whose direct children are all LinearLayouts, one per menu
     * button, because three methods cast to these types.
     */
    private int layoutResId; // 菜单布局文件 ID

    /**
     * Compared against the long from getItemId after widening. While it keeps its default of 0, a
     * row whose id is 0 counts as open.
     */
    private int menuItemId; // 当前显示菜单的 Item ID

    /**
     * Remeasured and overwritten every time getView inflates a new bar.
     */
    private int menuHeight; // 菜单栏的高度

    private T data; // Item 对应的数据

    /**
     * restoreMenuView reads this row's bar to set the menu height, so it must already point to a
     * row when that method runs.
     */
    private MenuItemLayout openItem; // 当前打开菜单的 Item

    private MenuIdProvider<T> menuProvider; // 当整个菜单出现时，会调用此接口以决定哪些按钮显示，或是哪些按钮隐藏

    /**
     * The cast holds because every view this adapter returns is a MenuItemLayout, so any recycled
     * convertView is one too. A new row adds the content view first and the bar second, which puts
     * the bar under the content.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        MenuItemLayout itemLayout = (MenuItemLayout) convertView;
        if (itemLayout == null) {
            LinearLayout mainView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(layoutResId, null);
            // 禁止点击，否则点击菜单的按钮会被视为点击了整个 Item
            disableItemClicks(mainView);
            mainView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            menuHeight = mainView.getMeasuredHeight();
            itemLayout = new MenuItemLayout(parent.getContext(), mainView);
            // Passing the held content view lets the wrapped adapter recycle it. On a new layout
            // that view is null, so the wrapped adapter builds a fresh one.
            itemLayout.setContentView(super.getView(position, itemLayout.getContentView(), parent));
            itemLayout.attachMainView();
        } else { // 复用的 Item，直接更新 contentView
            itemLayout.setContentView(super.getView(position, itemLayout.getContentView(), parent));
        }

        final long itemId = getItemId(position);
        log.logDebug("itemId=" + itemLayout);
        // 如果当前 Item 正在显示菜单
        if (itemId == menuItemId) {
            if (SystemUtil.isAnimationDisabled()) {
                itemLayout.showMainView();
                openItem = itemLayout;
            } else {
                // 重新显示之前浮出的菜单
                log.logDebug("contextualUndoView=" + position);
                restoreMenuView(position, itemLayout);
            }
        } else {
            // 隐藏不需要显示菜单 Item 的 mainView
            itemLayout.hideMainView();
            if (!SystemUtil.isAnimationDisabled()) {
                // A recycled layout may still carry the indicator that restoreMenuView turned for
                // an open row.
                View menuView = itemLayout.findViewById(R.id.imageView_menu);
                // 重置特殊效果的Item为正常状态
                if (menuView != null) {
                    menuView.clearAnimation();
                    menuView.requestLayout();
                }
            }

        }
        itemLayout.setItemId(itemId);

        return itemLayout;
    }

    /**
     * 给菜单的每个按钮注册空的点击监听。
     *
     * @param mainView
     */
    private void disableItemClicks(LinearLayout mainView) {
        int count = mainView.getChildCount();
        for (int i = 0; i < count; i++) {
            // setOnClickListener also makes each child clickable, so a tap on a button is consumed
            // there instead of reaching the row.
            LinearLayout child = (LinearLayout) mainView.getChildAt(i);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 注册空监听，否则可能导致点击穿透
                }
            });
        }
    }

    /**
     * 更新菜单 View
     *
     * @param position
     * @param itemLayout
     */
    private void updateMenuView(int position, MenuItemLayout itemLayout) {
        // 取得 mainView
        LinearLayout mainView = (LinearLayout) itemLayout.getMainView();

        // 调用接口获得指定按钮 ID
        if (menuProvider != null) {
            // Ids of zero or less are dropped, and the rest fill the children in order. For
            // example, {a, 0, b} with four children binds children 0 and 1 to a and b and sets
            // children 2 and 3 to GONE. Without a provider, visibility stays as it was.
            int[] r = menuProvider.resolveMenuIds(position, data);
            List<Integer> list = new ArrayList<>();
            for (int id : r) {
                log.logDebug("updateMenuView=" + id);
                if (id > 0) {
                    list.add(id);
                }
            }
            Integer[] ids = new Integer[list.size()];
            list.toArray(ids);

            int newMenuSize = ids.length;
            int itemCount = mainView.getChildCount();
            for (int i = 0; i < itemCount; i++) {
                LinearLayout child = (LinearLayout) mainView.getChildAt(i);
                if (i < newMenuSize) {
                    child.setVisibility(View.VISIBLE);
                    // 设置当前按钮
                    bindMenuButton(ids[i], child);
                } else {
                    // 多余的按钮直接隐藏
                    child.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 设置菜单按钮（当前为空实现）
     *
     * @param resId 按钮对应的菜单项资源 ID
     * @param item  各个菜单项的父组建
     */
    private void bindMenuButton(int resId, LinearLayout item) {
    }

    private void restoreMenuView(int position, MenuItemLayout itemLayout) {
        View menuView = itemLayout.findViewById(R.id.imageView_menu);
        if (menuView != null) {
            // A zero duration turns the indicator to 180 degrees at once instead of animating it.
            ViewPropertyAnimator.animate(menuView).rotation(180)
                    .setDuration(0).start();
        }
        updateMenuView(position, itemLayout);
        itemLayout.showMainView();

        log.logDebug("restoreMenuView=" + itemLayout.isMainViewHidden());
        // The explicit height replaces whatever height the inflated layout gave the bar.
        View mainView = openItem.getMainView();
        ViewGroup.LayoutParams params = mainView.getLayoutParams();
        log.logDebug("restoreMenuView=" + params.height);
        // 显式将高度设置为刚好显示菜单的大小
        params.height = menuHeight;
        mainView.setLayoutParams(params);
    }

}
