/*
 * Builds a bottom popup menu with a first panel offering search and sort, and a second panel
 * listing three sort orders numbered 0, 1 and 2. The constructor inflates the layout and wires one
 * shared click listener and one shared key listener to every button. show records the caller's
 * current sort type, which the sort button later uses to check the matching option. Picking an
 * option reports its number to the SortChangeListener and closes the popup.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.cyvolio.cloud.SearchActivity;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

public class ChannelSortMenu {
	String tag = ChannelSortMenu.class.getSimpleName(); 
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	private View anchorView;
	private View level1Panel;
	private View level2Panel;
	private Button searchButton, sortButton;
	private ChannelSortTypeView hotSortView, scoreSortView, timeSortView;
	public boolean showing=false;
	
	SortChangeListener sortListener;
	/**
	 * Current sort order passed to show (0 by hot, 1 by score, 2 by time); it is only read to mark
	 * the checked option, so the caller must pass the up-to-date value on each show.
	 */
	int sortType = 0;
	
	public ChannelSortMenu(Context context, LayoutInflater inflater, View anchor,
			SortChangeListener listener) {
		this.inflater = inflater;
		this.sortListener = listener;
		
		View popupView = this.inflater.inflate(R.layout.channel_sort_menu, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Focusable so d-pad and menu key events reach the buttons inside the popup; the
		// BitmapDrawable background lets the popup close on outside touches and the back key.
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		this.anchorView = anchor;
		
		level1Panel = popupView.findViewById(R.id.level1);
		level2Panel = popupView.findViewById(R.id.level2);
		
		searchButton = (Button) popupView.findViewById(R.id.search_button);
		sortButton = (Button) popupView.findViewById(R.id.sort_button);
	
		hotSortView = (ChannelSortTypeView)popupView.findViewById(R.id.sort_by_hot_btn);
		hotSortView.setText("按热度排序");
		scoreSortView = (ChannelSortTypeView) popupView.findViewById(R.id.sort_by_score_btn);
		scoreSortView.setText("按评分排序");
		timeSortView = (ChannelSortTypeView) popupView.findViewById(R.id.sort_by_time_btn);
		timeSortView.setText("按更新排序");
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.search_button:
					StatisticsReporter.getInstance().recordEntrance(StatisticsReporter.EntranceSource.Menu);
					Intent intent = new Intent(context, SearchActivity.class);
					context.startActivity(intent);
					dismiss();
					break;
					
				case R.id.sort_button:
					// Switches from the first panel to the sort list and checks exactly one option
					// matching sortType; a value outside 0..2 leaves none checked.
					level1Panel.setVisibility(View.GONE);
					level2Panel.setVisibility(View.VISIBLE);
					level2Panel.requestFocus();
					hotSortView.setChecked(sortType == 0);
					scoreSortView.setChecked(sortType == 1);
					timeSortView.setChecked(sortType == 2);
					break;
					
				case R.id.sort_by_hot_btn:
					// Reports index 0 to the listener and closes; the next two cases do the same
					// with 1 for score and 2 for time, leaving sortType unchanged.
					sortListener.onSortChanged(0);
					dismiss();
					break;
					
				case R.id.sort_by_score_btn:
					sortListener.onSortChanged(1);
					dismiss();
					break;
					
				case R.id.sort_by_time_btn:
					sortListener.onSortChanged(2);
					dismiss();
					break;
				}
			}
				
		};
		searchButton.setOnClickListener(clickListener);
		sortButton.setOnClickListener(clickListener);
		
		hotSortView.setOnClickListener(clickListener);
		scoreSortView.setOnClickListener(clickListener);
		timeSortView.setOnClickListener(clickListener);
		
		View.OnKeyListener keyListener = new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the menu key's ACTION_DOWN closes the popup and is consumed; every other
				// key returns false so focus navigation keeps working.
				if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN){
					dismiss();
					return true;
				}
				return false;
			}
			
		};
		searchButton.setOnKeyListener(keyListener);
		sortButton.setOnKeyListener(keyListener);
		hotSortView.setOnKeyListener(keyListener);
		scoreSortView.setOnKeyListener(keyListener);
		timeSortView.setOnKeyListener(keyListener);

	}
	
	public void show(int sort_type){
		popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0,  0);
		this.sortType = sort_type;
		// Focus starts on the sort button each time, and showing stays true until dismiss is
		// called.
		sortButton.requestFocus();
		LogUtil.logDebug(tag, "show sortType = "+sort_type);
		showing=true;
	}
	
	public void dismiss(){
		showing = false;
		popupWindow.dismiss();
	}
	
	public interface SortChangeListener {
		void onSortChanged(int sort_type);
	}
}
