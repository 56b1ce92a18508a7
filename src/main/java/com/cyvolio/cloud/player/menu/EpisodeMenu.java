/*
 * Shows a full-screen popup holding one horizontally scrolling row of episode buttons, backed by a
 * sliding window windowStart..windowEnd over the movies list. Callers need setMovies, then
 * updateWindow, then show. updateWindow sizes the window around the playing episode and needs both
 * the list and the adapter, and show builds the popup on first use. The adapter maps grid position
 * p to list index windowStart+p, and viewCache maps list indexes to their latest views so D-pad
 * keys can move focus directly. When key moves bring focus to the window's first or last cell,
 * focusListener grows the window by PAGE_STEP, and dismissal tells the listener whether an episode
 * was clicked.
 */
package com.cyvolio.cloud.player.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EpisodeMenu {
	
	private Context context;
	private PopupWindow popup;
	public EpisodeAdapter adapter;
	private GridView gridView;
	private LinearLayout episodeContainer;
	private View anchorView;
	private LayoutInflater inflater;
	private int screenWidth;
	private ArrayList<MovieDetail> movies;
	/**
	 * List index of the playing episode; updateWindow sets it, and it is used to style that cell
	 * and to pick the grid selection in show.
	 */
	private int currentIndex = 0;
	/**
	 * Set when an item is clicked and reset by show, then passed to onDismiss3 so the listener can
	 * tell a pick from a plain dismissal.
	 */
	private boolean clicked = false;
	private Animation showAnimation;
	private HorizontalScrollView scrollView;
	private Resources resources;
	private int itemWidth = 0;
	private int itemHeight = 0;
	private int itemSpacing = 0;
	public final int WINDOW_SIZE = 80 ;
	public final int FIRST_INDEX = 0;
	/**
	 * Number of episodes the window grows by when focus reaches one of its edges.
	 */
	public final int PAGE_STEP = 50;
	/**
	 * Inclusive bounds of the shown slice of movies; each change to them also sets the adapter
	 * count to windowEnd-windowStart+1.
	 */
	public int windowStart = 0;
	public int windowEnd = 0;
	/**
	 * Set by D-pad left or right on an item and cleared by show and hide, so the window only grows
	 * on key moves and not on focus changes right after show.
	 */
	public boolean keyNavigating = false;
	private EpisodeListener listener;
	/**
	 * Keyed by list index, holding the last view getView returned for that episode.
	 */
	private HashMap<Integer,View> viewCache;
	
	public EpisodeMenu(Context context,LayoutInflater inflater,View anchorView){
		this.inflater = inflater;
		resources = context.getResources();
		this.context = context;
		this.anchorView = anchorView;
	}
	
	public void createWindow(){
		View contentView = inflater.inflate(R.layout.episode_menu_window,null);
		scrollView = (HorizontalScrollView) contentView.findViewById(R.id.episode_scroll_view);
		episodeContainer = (LinearLayout) contentView.findViewById(R.id.episode_item_ll);
		popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setFocusable(true);
		popup.setTouchable(true);
		// A background drawable is set so the focusable popup can be closed by outside touches and
		// the back key.
		popup.setBackgroundDrawable(new BitmapDrawable());
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		itemWidth = (int) resources.getDimension(R.dimen.select_item_width1);
		itemHeight = (int) resources.getDimension(R.dimen.select_item_height1);
		itemSpacing = (int) resources.getDimension(R.dimen.menu_item_spacing);
		gridView = (GridView) contentView.findViewById(R.id.episode_item_list);
		gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int index,
					long arg3) {
				LogUtil.logDebug("onselected", "onItemSelected");
				if(view!=null){
					LogUtil.logDebug("onselected", "onItemSelected focus,view:"+view);
					view.requestFocus();
					// Scrolls so the selected cell's centre sits at the screen's centre; a cell
					// with left 1500 and width 200 on a 1920-wide screen gives 1600-960 = 640.
					int totalX = (int) ((view.getLeft()+view.getWidth()/2.0)-(screenWidth/2.0));
					scrollView.scrollTo(totalX,0);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		gridView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				LogUtil.logDebug("focus", "current: grid view :"+view+",state:"+hasFocus+",scroll view:"+scrollView.isFocused());
			}
		});
		
		scrollView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if((keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) && event.getAction()==KeyEvent.ACTION_DOWN){
					LogUtil.logDebug("scroll", "current: onkey:"+scrollView.getFocusedChild());
				}
				// Returns false so D-pad keys still reach the default focus handling.
				return false;
			}
		});
		
		showAnimation = AnimationUtils.loadAnimation(context, R.anim.menushow);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if(listener!=null){
					listener.onDismiss3(clicked);
				}
			}
		});
	}
	
	public void setListener(EpisodeListener listener){
		this.listener = listener;
	}
	
	public void show(){
		// The popup is built lazily on first show; the adapter must already exist through
		// setMovies.
		if(popup==null){
			createWindow();
		}
		gridView.setAdapter(adapter);
		// Sizes the grid to the current adapter count before the popup appears.
		refreshGridLayout();
		clicked = false;
		popup.showAtLocation(anchorView, Gravity.TOP, 0, 0);
		scrollView.setAnimation(showAnimation);
		LogUtil.logDebug("focus", "focus:"+scrollView.getFocusedChild());
		gridView.requestFocus();
		keyNavigating = false;
		// Converts the playing episode's list index to its grid position, e.g. episode 100 in
		// window 60..139 is position 40.
		gridView.setSelection(currentIndex-windowStart);
	}
	
	public void hide(){
		if(popup!=null){
			popup.dismiss();
			keyNavigating=false;
		}
	}
	
	//以当前集为中心计算显示区间
	public void updateWindow(int index){
		currentIndex = index;
		// The window holds at most 80 episodes; with 200 episodes and index 100 it becomes
		// 60..139, and with index 10 it starts at 0 and ends at 79.
		int windowSize = movies.size()<=80?movies.size():80;
		if(currentIndex-windowSize/2<0){
			windowStart = FIRST_INDEX;
			windowEnd = windowSize-1;
		}else{
			windowStart = currentIndex - windowSize/2;
			windowEnd = windowStart+windowSize-1;
		}
		// Past the end, the window is shifted back toward the start; index 190 of 200 gives end
		// 199, start 199-80+1 = 120.
		if(windowEnd >= movies.size()){
			windowEnd = movies.size()-1;
			// A list shorter than the window also lands here: 30 episodes with index 20 give
			// 5..34, the end is clamped to 29, and the start becomes 29-30+1 = 0.
			if(windowEnd-windowStart+1!=windowSize){
				windowStart = windowEnd - windowSize+1;
			}
			if(windowStart<0){
				windowStart = 0;
			}
		}
		LogUtil.logDebug("index", "index:"+index+",start:"+windowStart+",end:"+windowEnd);
		// getCount returns this field, so the window change only reaches the grid through it.
		adapter.count = windowEnd-windowStart+1;
	}
	
	public void refreshGridLayout(){
		// All items go in one row: numColumns equals the item count and the grid is
		// count*(itemWidth+itemSpacing) wide, e.g. 80 items of 150 px with 10 px spacing give
		// 12800 px, which the surrounding horizontal scroll view scrolls.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adapter.getCount()*(itemWidth+itemSpacing),LinearLayout.LayoutParams.WRAP_CONTENT);
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(itemWidth);
        gridView.setHorizontalSpacing(itemSpacing);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(adapter.getCount());
        LogUtil.logDebug("xxx","current position:"+(currentIndex-windowStart));
	}
	
	public void setMovies(ArrayList<MovieDetail> items){
		// Only the first call stores the list and sizes viewCache; later calls keep the original
		// list.
		if(movies==null){
			movies = items;
			viewCache = new HashMap<Integer,View>(movies.size());
		}
		if(adapter==null){
			adapter = new EpisodeAdapter();
		}
	}
	
	/**
	 * Serves the slice of movies between windowStart and windowEnd; grid position p stands for
	 * list index windowStart+p, which getItemId returns.
	 */
	private class EpisodeAdapter extends BaseAdapter{
		public int count;
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int postion) {
			return movies.get(windowStart+postion);
		}

		@Override
		public long getItemId(int position) {
			return windowStart+position;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			LogUtil.logDebug("getview", "getview count:"+position);
			MovieDetail movie = (MovieDetail) getItem(position);
			int index = (int) getItemId(position);
			EpisodeHolder viewHolder = null;
			TextView itemName = null;
			// New views get the fixed item size; reused ones already carry their EpisodeHolder in
			// the tag.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.select_episode_option, null);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth,itemHeight);
				convertView.setLayoutParams(params);
				viewHolder = new EpisodeHolder();
				viewHolder.position = index;
				viewHolder.movie = movie;
				itemName = (TextView) convertView;
			}else{
				itemName = (TextView) convertView;
				viewHolder = (EpisodeHolder) itemName.getTag();
			}

			// The holder is refreshed on both paths, since a reused view may have shown another
			// episode.
			viewHolder.position = index;
			viewHolder.movie = movie;
			itemName.setTag(viewHolder);
			
			itemName.setText(movie.displayName);
			int paddingLeft = (int) resources.getDimension(R.dimen.player_select_episode_item_leftpadding);
			// There are three looks: the playing episode gets left padding and the play
			// background, a watched one (episodeTotal 1) the watched colours, and any other the
			// normal ones; focusListener restores the same looks on focus loss.
			if(index==currentIndex){//当前播放
				itemName.setTextColor(resources.getColor(R.color.player_item_select));
				itemName.setBackgroundResource(R.drawable.select_episode_button_play_nofocus);
				itemName.setPadding(paddingLeft, 0, 0, 0);
				itemName.setGravity(Gravity.CENTER_VERTICAL);
			}else if(movie.episodeTotal==1){//已观看
				LogUtil.logDebug("xx", "watched:");
				itemName.setPadding(0, 0, 0, 0);
				itemName.setGravity(Gravity.CENTER);
				itemName.setTextColor(resources.getColor(R.color.player_has_watched_text_color));
				itemName.setBackgroundResource(R.drawable.select_episode_watched_nofocus);
			}else{
				itemName.setPadding(0, 0, 0, 0);
				itemName.setGravity(Gravity.CENTER);
				itemName.setTextColor(resources.getColor(R.color.player_item_noraml));
				itemName.setBackgroundResource(R.drawable.select_episode_button_nofocus);
			}
			
			itemName.setFocusable(true);
			itemName.setClickable(true);
			itemName.setOnFocusChangeListener(focusListener);
			itemName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clicked = true;
					if(listener!=null){
						// Reports the list index, not the grid position.
						listener.onEpisodeSelected(((EpisodeHolder)view.getTag()).position);
					}
				}
			});
			
			itemName.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					EpisodeHolder holder = (EpisodeHolder) v.getTag();
					int index = holder.position;
					View nextView = null;
					// Right moves focus straight to the cached view of index+1 when it lies inside
					// the window and consumes the key; otherwise the key goes on to default
					// handling.
					if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT&&event.getAction()==KeyEvent.ACTION_DOWN){
						keyNavigating = true;
						if(index+1<=windowEnd){ //如果下一个在可见区间,更新焦点
							LogUtil.logDebug("left", "forward right:"+index+",end:"+windowEnd);
							nextView =  viewCache.get(index+1);
							if(nextView!=null){
								nextView.requestFocus();
								return true;
							}
						}
					}else if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT&&event.getAction()==KeyEvent.ACTION_DOWN){
						keyNavigating = true;
						// Left moves straight to index-1 only when it is strictly above
						// windowStart; at other indexes the key is left to default handling.
						if(index-1>windowStart){//如果前一个在可见区间,更新焦点
							nextView = viewCache.get(index-1);
							LogUtil.logDebug("left", "forward left:"+index+",start:"+windowStart+",nextView:"+nextView);
							if(nextView!=null){
								nextView.requestFocus();
								return true;
							}
						}
					}
					return false;
				}
			});
			// Caches by list index so the key handler can look up neighbours.
			viewCache.put(index, itemName);
			return itemName;
		}
	}

	/**
	 * Tag on each item view linking it to its list index and episode.
	 */
	class EpisodeHolder{
		int position;
		MovieDetail movie;
	}
	
	public interface EpisodeListener{
		void onEpisodeSelected(int postion);
		void onDismiss3(boolean clicked);
	}
	
	/**
	 * Restyles an item on focus change and grows the window when key navigation reaches an edge.
	 */
	public View.OnFocusChangeListener focusListener =  new View.OnFocusChangeListener(){
		public void onFocusChange(View v, boolean hasFocus) {
			TextView textView = ((TextView)v);
			EpisodeHolder viewHolder = (EpisodeHolder) v.getTag();
			int index = viewHolder.position;
			int paddingLeft = (int) (resources.getDimension(R.dimen.player_select_episode_item_leftpadding));
			LogUtil.logDebug("focus", "current:"+v+",hasFocus:"+hasFocus+",postion:"+index+",start:"+windowStart+",,scrollview:"+scrollView.isFocused());
			if(hasFocus){
				textView.setTextColor(resources.getColor(R.color.player_item_noraml));
				if(index==currentIndex){//播放按钮
					textView.setBackgroundResource(R.drawable.select_episode_button_play_focus);
					textView.setPadding(paddingLeft, 0, 0, 0);
					textView.setGravity(Gravity.CENTER_VERTICAL);
				}else{
					textView.setPadding(0, 0, 0, 0);
					textView.setGravity(Gravity.CENTER);
					textView.setBackgroundResource(R.drawable.select_episode_button_focus);
				}
				// Reaching the last cell extends windowEnd by PAGE_STEP, clamped to the list end;
				// with 200 episodes and window 60..139, focusing 139 gives 60..189, and focusing
				// 189 then gives 60..199. windowStart is unchanged, so the grid position stays
				// index-windowStart.
				if(keyNavigating&&index==windowEnd+FIRST_INDEX&&windowEnd<movies.size()){
					if(windowEnd!=movies.size()-1){
						LogUtil.logDebug("index", "notify:start:"+windowStart+",end:"+windowEnd+",size:"+movies.size());
						windowEnd += PAGE_STEP;
						if(windowEnd>=movies.size()){
							windowEnd = movies.size()-1;
						}
						adapter.count = windowEnd-windowStart+1;
						// The grid is resized before the rebind so the new cells have columns to
						// go into.
						refreshGridLayout();
						adapter.notifyDataSetChanged();
						gridView.setSelection(index-windowStart);
						LogUtil.logDebug("notify", "forward right,notify data change");
					}
				}else if(keyNavigating&&index==FIRST_INDEX+windowStart){
					if(windowStart>0){
						LogUtil.logDebug("notify", "forward position:"+index+",start:"+windowStart);
						windowStart -=PAGE_STEP;
						if(windowStart<0){
							windowStart = 0;
						}
						adapter.count = windowEnd-windowStart+1;
						refreshGridLayout();
						adapter.notifyDataSetChanged();
						gridView.setSelection(index-windowStart);
						LogUtil.logDebug("notify", "forward left,notify data change");
					}
				}
			}else{
				if(index==currentIndex){ //当前播放
					textView.setTextColor(resources.getColor(R.color.player_item_select));
					textView.setBackgroundResource(R.drawable.select_episode_button_play_nofocus);
					textView.setPadding(paddingLeft, 0, 0, 0);
					textView.setGravity(Gravity.CENTER_VERTICAL);
				}else if(viewHolder.movie.episodeTotal==1){//已观看
					textView.setPadding(0, 0, 0, 0);
					textView.setGravity(Gravity.CENTER);
					textView.setTextColor(resources.getColor(R.color.player_has_watched_text_color));
					textView.setBackgroundResource(R.drawable.select_episode_watched_nofocus);
				}else{//默认
					textView.setPadding(0, 0, 0, 0);
					textView.setGravity(Gravity.CENTER);
					textView.setTextColor(resources.getColor(R.color.player_item_noraml));
					textView.setBackgroundResource(R.drawable.select_episode_button_nofocus);
				}
			}
		}
	};

	
}
