/*
 * Shows the available play sources in a one-row grid and drives loading from focus. Each cell
 * shows an icon, a resolution label and a status text. On the first selection after show(), the
 * focused source loads at once with a 3 s timeout. Later selections show an OK prompt and start
 * loading after 3 s, followed by a 2 s timeout. A source flagged with an error, whether by
 * showError or an earlier error, makes the grid step to the next cell after 2 s, wrapping to the
 * first. All delays run through one handler, whose pending messages are cleared on every focus
 * change, click and error. setSources must be called before show(), because the adapter reads the
 * list it stores.
 */
package com.cyvolio.cloud.player.menu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.cloud.manager.PlaySourceManager;
import com.cyvolio.cloud.model.PlaySourceListSources;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.cloud.widget.FocusedGridView;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 播放源列表
 */
public class PlaySourceGrid {
	
	public static final String TAG = PlaySourceGrid.class.getName();
	private Context context;
	private FocusedGridView gridView;
	private SourceAdapter adapter;
	private LayoutInflater inflater;
	private View rootView;
	private BaseImageLoader imageLoader;
	private ArrayList<PlaySourceListSources> sources;
	/**
	 * True from show() until any cell loses selection; after that, newly selected cells wait for
	 * OK or the 3 s delayed load instead of loading at once.
	 */
	private boolean autoLoadEnabled = true;
	/**
	 * Position of the cell last selected or clicked with an error; switchToNextSource counts from
	 * it. Starting at -1 gives (-1 + 1) % n = 0.
	 */
	private int focusedPosition = -1;
	private SourceListListener listener;
	private Resources resources;
	/**
	 * Maps a source key to the adapter position at which its holder was first created; showError
	 * uses it to find the cell.
	 */
	private HashMap<String,Integer> sourcePositions = new HashMap<String, Integer>();
	/**
	 * Loading states stored in each holder and passed to onPlaySource.
	 */
	public static int STATE_IDLE = 0;
	public static int STATE_LOADING = 1;
	private int selectedIndex = -1;

	/**
	 * rootView must contain gridview_playsource; the grid is configured here, but the adapter is
	 * attached only in show().
	 */
	public PlaySourceGrid(Context context, LayoutInflater inflater,View rootView) {
		
		if (context != null) {
			resources = context.getResources();
		}
		this.context = context;
		this.inflater = inflater;
		this.rootView = rootView;
		gridView = (FocusedGridView) rootView.findViewById(R.id.gridview_playsource);
		adapter = new SourceAdapter();
		initGridView();
	}
	
	public void setImageLoader(BaseImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	@SuppressWarnings("deprecation")
	private void initGridView() {
		
		gridView.setFocusPadding(6);
		gridView.setFocusScale(1.15f, 1.12f);
		gridView.setFocusDrawable(R.drawable.tui_grid_focus);
		gridView.setSelectedDrawable(R.drawable.tui_grid_focus);
		gridView.setFocusViewId(R.id.play_source_id);
		gridView.setRowCount(1);
		gridView.setFocusEffectEnabled(true);
		gridView.autoScroll = false;
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				// Pending delayed loads and auto-switches are cancelled first so none of them
				// fires after the user's choice.
				SourceViewHolder viewHolder = (SourceViewHolder) view.getTag();
				handler.removeCallbacksAndMessages(null);
				if (listener != null && viewHolder != null) {
					// A healthy source is handed over with its current state (LOADING if loading
					// already started, IDLE otherwise); an errored one re-arms the switch from
					// this position.
					if (viewHolder.hasError == 0) {
						listener.onPlaySource(viewHolder.source,viewHolder.state);
					} else {
						focusedPosition = position;
						switchToNextSource(view);
					}
					LogUtil.logDebug("xx", "click,referer:" + viewHolder.source.referr);
				}
			}
		});
		
		gridView.setOnItemFocusListener(new FocusedGridView.OnItemFocusListener() {
			
			@Override
			public void onItemFocusChanged(View view, int position, boolean isSelected, AdapterView parent) {
				LogUtil.logDebug("xx","handler:item focus,position:" + position + ",view:" + view + ",isSelected:" + isSelected);
				// The only case skipped is the same cell reported selected again while auto-load
				// is on, so that repeat does not restart its load and timeout.
				if (!isSelected || !autoLoadEnabled || position != focusedPosition) {
					handler.removeCallbacksAndMessages(null);
					SourceViewHolder holder = (SourceViewHolder) view.getTag();
					if (isSelected) {
						// An errored cell shows its stored message and schedules a move to the
						// next source.
						if (holder.hasError != 0) {
							holder.loadText.setText(holder.errorMessage);
							focusedPosition = position;
							switchToNextSource(view);
						} else {
							// Auto-load path: the source is selected and loaded immediately, and
							// message 10 calls onLoadTimeout after 3 s unless later focus or a
							// click cancels it.
							if (autoLoadEnabled) {
								holder.loadText.setText(R.string.load_video);
								if (listener != null) {
									listener.onSourceSelected(holder.source.source);
									holder.state = STATE_LOADING;
									listener.onLoadSource(holder.source);
								}
								
								Message message = handler.obtainMessage();
								message.what = 10;
								handler.sendMessageDelayed(message, 3000);
								LogUtil.logDebug("xx", "第一个默认自动加载");
							} else {
								holder.loadText.setText(R.string.press_ok_play);
								if (listener != null) {
									holder.state = STATE_IDLE;
									listener.onSourceSelected(holder.source.source);									
								}
								
								Message message = handler.obtainMessage();
								message.what = 11;
								message.obj = holder;
								handler.sendMessageDelayed(message, 3000);
							}
							focusedPosition = position;
						}
					} else {
						// Deselection turns auto-load off until the next show() and clears the
						// cell's text and state.
						autoLoadEnabled = false;
						if (holder != null) {
							holder.loadText.setText("");
							holder.state = STATE_IDLE;
							LogUtil.logDebug("xx","handler:remove messages");
							handler.removeCallbacksAndMessages(null);
						}
					}
				}
			}
		});
		
	}
	
	/**
	 * Errors for a source key not in sourcePositions are applied to the child at index 0.
	 */
	public void showError(String errorFromPlayer,String errorSource) {
		
		handler.removeCallbacksAndMessages(null);
		View view = adapter.getViewForSource(errorSource);
		if (view != null) {
			
			LogUtil.logDebug(TAG, "errorFromPlayer:" + errorFromPlayer + ",source:" + errorSource + ",view:" + view);
			SourceViewHolder holder = (SourceViewHolder) view.getTag();
			holder.loadText.setText(errorFromPlayer);
			// The error flag stays on the holder, so later selecting or clicking this cell also
			// moves on to the next source.
			holder.hasError = 1;
			holder.errorMessage = errorFromPlayer;			
			switchToNextSource(view);
		}
	}
	
	/**
	 * With 0 or 1 sources nothing is scheduled. Example: with 3 sources and focusedPosition 2,
	 * nextPos = 3 % 3 = 0, so the handler jumps straight to position 0; any other target is
	 * reached with one right-key press.
	 */
	private void switchToNextSource(View view) {

		if (adapter.getCount() > 1) {
			
			LogUtil.logDebug(TAG, "switchNextPlayableSource");
			int nextPos = (focusedPosition + 1) % adapter.getCount();
			Message message = handler.obtainMessage();
			message.what = 12;
			message.arg1 = nextPos;
			message.obj = view;
			handler.sendMessageDelayed(message, 2000);
		}
	}
	
	/**
	 * The stored index is clamped to 0, but the scroll maths uses the raw argument. With item
	 * width W and 8 sources, index 5 is not above 8 - 3 = 5, so offset = (5 + 1 - 3) × W = 3W.
	 * Index 7 gives (7 + 1 - 4) × W = 4W, then 4W - 0.5W = 3.5W because it is the last source.
	 */
	public void setSources(ArrayList<PlaySourceListSources> sources,int selectedIndex,SourceListListener listener) {
		
		this.sources = sources;
		this.listener = listener;
		this.selectedIndex = (selectedIndex < 0)?0:selectedIndex;
		
		int itemW = (int) context.getResources().getDimension(R.dimen.playsource_grid_item_width1);
		
		if (selectedIndex > 3 && this.sources.size() > 4) {
			int offset = 0;
			
			if (selectedIndex > this.sources.size() - 1 - 2) {
				offset = (selectedIndex + 1 - 4) * itemW; //算出前面隐藏的所有位数
			} else {
				offset = (selectedIndex + 1 - 3) * itemW;
			}
			
			if (selectedIndex == this.sources.size() - 1) { //选中最后一位 
				offset = offset - (int)(itemW * 0.5);
			}
			gridView.setScrollOffset(offset, 0);
		}
		
		//居中显示
		if (this.sources.size() < 5) {
			// Fewer than 5 sources are centred by moving the parent: 2 sources give W × (0.2 + 2 /
			// 2.0) = 1.2W.
			int offset = (int)(itemW * (0.2 + (4-this.sources.size()) / 2.0));
			LinearLayout parent = (LinearLayout) gridView.getParent();
			parent.animate().x(offset).setDuration(0).start();
		}
	}
	
	/**
	 * Re-arms auto-load. The column count is set to the item count so every source stays in one
	 * row, and the width is count × item width plus one spacing. A selection is forced only for a
	 * non-zero selectedIndex.
	 */
	public void show() {
		
		autoLoadEnabled = true;
		gridView.setAdapter(adapter);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
		int count = adapter.getCount();
		gridView.setColumnCount(count);
		float spacing = resources.getDimension(R.dimen.playsource_grid_item_spacing);
		params.width = (int) (count * resources.getDimension(R.dimen.playsource_grid_item_width1) + spacing);
		gridView.setLayoutParams(params);
		gridView.setSelected(true);
		
		if (selectedIndex != 0) {
			gridView.selectPosition(selectedIndex);
		}	
		
		rootView.setVisibility(View.VISIBLE);
	}
	
	public boolean requestFocus(){
		return rootView.requestFocus();
	}
	
	public void hide() {
		rootView.setVisibility(View.GONE);
	}
	
	public boolean isVisible() {
		return rootView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * hasError is 0 for healthy and 1 once showError flags the source; errorMessage keeps the text
	 * shown again on later focus.
	 */
	class SourceViewHolder {
		ImageView icon;
		TextView resolutionText;
		TextView loadText;
		PlaySourceListSources source;
		int state;
		int hasError;
		String errorMessage;
	}
	
	private class SourceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return sources.size();
		}

		@Override
		public Object getItem(int position) {
			return sources.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}
		
		/**
		 * Positions missing from the map fall back to 0; the lookup is a child index of the grid.
		 */
		public View getViewForSource(String source) {
			Integer position = sourcePositions.get(source);
			if (position == null) {
				position = 0;
			}
			return gridView.getChildAt(position);
		}

		/**
		 * Holder fields, including source and the error flag, are set only when a cell is first
		 * inflated; a reused view keeps its holder and only gets fresh label, text and icon.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			PlaySourceListSources entity = (PlaySourceListSources) getItem(position);
			ImageView icon;
			TextView loadText;
			TextView resolutionText;
			RelativeLayout concreteView;
			SourceViewHolder holder = null;
			
			if (view  != null) {
				concreteView = (RelativeLayout) view;
				holder = (SourceViewHolder) concreteView.getTag();
				icon = holder.icon;
				loadText = holder.loadText;
				resolutionText = holder.resolutionText;
			}
			else {
				concreteView = (RelativeLayout) inflater.inflate(R.layout.play_source_item, null);
				icon = (ImageView) concreteView.findViewById(R.id.play_source_id);
				loadText = (TextView) concreteView.findViewById(R.id.load_video_info);
				resolutionText = (TextView) concreteView.findViewById(R.id.resolution_info);
			}
			
			String resolution = "";
			// Only the three known hd values produce a label; any other value leaves the
			// resolution text empty.
			if (entity.hd.equals("normal")) {
				resolution = String.format(resources.getString(R.string.support_resolution), "标清");
			} else if (entity.hd.equals("high")) {
				resolution = String.format(resources.getString(R.string.support_resolution), "高清");
			} else if (entity.hd.equals("super")) {
				resolution = String.format(resources.getString(R.string.support_resolution), "超清");
			}
			
			
		    resolutionText.setText(resolution);
		    loadText.setText("");
			// A bundled icon takes priority; otherwise a non-empty remote URL is loaded through
			// imageLoader, so setImageLoader must be called before such cells are drawn.
			Integer resId = PlaySourceManager.defaultIconMap.get(entity.source);
			if (resId != null) {
				LogUtil.logDebug(TAG,"use local image");
				icon.setImageResource(resId);
			} else {
				String imageUrl = PlaySourceManager.sourceImgMap.get(entity.source);
				if (imageUrl != null && !imageUrl.equals("")) {
					imageLoader.loadImage(imageUrl, icon);
				}
			}
			
			if (holder == null) {
				holder = new SourceViewHolder();
				holder.loadText = loadText;
				holder.source = entity;
				holder.icon = icon;
				holder.resolutionText = resolutionText;
				holder.state = STATE_IDLE;
				holder.hasError = 0;
				holder.errorMessage = "";
				concreteView.setTag(holder);
				sourcePositions.put(holder.source.source,position);
			}
			
			LogUtil.logDebug(TAG, "source:" + holder.source.source + ",view:" + concreteView);
			return concreteView;
		}
		
	}

	public interface SourceListListener {
		void onSourceSelected(String localSource);
		void onLoadSource(PlaySourceListSources source);
		void onLoadTimeout();
		void onPlaySource(PlaySourceListSources source,int state);
	}
	
	/**
	 * Message 10 reports a load timeout. Message 11 starts the delayed load for its holder and
	 * arms a 2 s timeout. Message 12 clears the source cell and moves selection to arg1.
	 */
	public Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 10: {
				if (listener != null) {
					listener.onLoadTimeout();
				}
				break;
			}
			case 11: {
				SourceViewHolder holder = (SourceViewHolder) msg.obj;
				PlaySourceListSources source = holder.source;
				if (holder.loadText != null) {
					holder.loadText.setText(R.string.load_video);
					if (listener != null) {
						holder.state = STATE_LOADING;
						listener.onLoadSource(source);
					}
					
					Message message = handler.obtainMessage();
					message.what = 10;
					handler.sendMessageDelayed(message, 2000);
				}
				break;
			}
			case 12: { //自动切换下一个源
				int pos = msg.arg1;
				View view = (View) msg.obj;
				SourceViewHolder holder = (SourceViewHolder) view.getTag();
				if (holder != null) {
					holder.loadText.setText("");
					holder.state = STATE_IDLE;
				}
				
				LogUtil.logDebug(TAG, "AUTO_SWITCH_SOURCE,nextPos:" + pos);
				// Position 0 is selected directly because one right-key step from the last cell
				// would not wrap to the start.
				if (pos == 0) {																			
					gridView.selectPosition(pos);
				} else {
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_RIGHT);
					gridView.dispatchKeyEvent(event);
				}
			}
			
			default:
				break;
			}
		}
	};
}
