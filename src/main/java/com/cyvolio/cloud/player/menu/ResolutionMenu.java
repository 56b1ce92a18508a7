/*
 * Builds and shows a popup row of resolution choices, marking the one whose index equals
 * selectedResolution with a tick and the select colour. buildItems must run before addItems, which
 * inflates one view per choice and labels it from RESOLUTION_LABELS. Clicking a choice reports it
 * to the listener and dismisses the popup. The dismiss callback then passes the inherited
 * dismissed flag, which the click sets to true, to onDismiss2.
 */
package com.cyvolio.cloud.player.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.cloud.player.PlaybackChoice;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;

public class ResolutionMenu extends BasePopupMenu {
	
	private ArrayList<PlaybackChoice> items;
	public String TAG = ResolutionMenu.class.getName();
	private ResolutionListener listener;
	private Resources resources;
	private int selectedResolution;
	/**
	 * String resources indexed by resolution number; getResolutionText and addItems look labels up
	 * here, so a choice index outside 0..4 has no label.
	 */
	public static int[] RESOLUTION_LABELS = {R.string.tv_resolution_normal,R.string.tv_resolution_better,R.string.tv_resolution_best,
											R.string.tv_intelligent_resolution,R.string.tv_resolution_bulelight};
	
	/**
	 * Gaining focus shows the focused tick only on the selected choice and hides it on the others;
	 * losing focus brings back the unfocused tick and the select colour for the selected choice.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener(){

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			ResolutionHolder holder = (ResolutionHolder) view.getTag();
			ImageView imgTick = holder.icon;
			TextView textView = holder.label;
			int postion = holder.item.index;
			if(hasFocus){
				if(selectedResolution==postion){
					imgTick.setImageResource(R.drawable.select_focus);
				}else{
					imgTick.setVisibility(View.GONE);
				}
				view.setBackgroundResource(R.drawable.caption_selected);
				textView.setTextColor(resources.getColor(R.color.player_item_noraml));
			}else{
				view.setBackgroundResource(R.drawable.caption_nofocus);
				if(selectedResolution==postion){
					imgTick.setImageResource(R.drawable.select_nofocus);
					textView.setTextColor(resources.getColor(R.color.player_item_select));
				}else{
					imgTick.setVisibility(View.GONE);
					textView.setTextColor(resources.getColor(R.color.player_item_noraml));
				}
			}
		}
	};
	
	public ResolutionMenu(Context context, LayoutInflater inflater, View anchor,ResolutionListener listener) {
		super(context, inflater, anchor);
		this.listener = listener;
		resources = context.getResources();
		// Reports whether the popup closed through a click, since onClick sets dismissed before
		// dismissing.
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if(ResolutionMenu.this.listener!=null){
					ResolutionMenu.this.listener.onDismiss2(dismissed);
				}
			}
		});
	}
	
	public void setSelectedResolution(int selectedResolution){
		this.selectedResolution = selectedResolution;
	}
	
	public int createPopup(){
		// Returns the number of built choices, or 0 before buildItems runs.
		return items!=null?items.size():0;
	}
	
	public void buildItems(ArrayList<Integer> availableResolutions,int maxShowResolution,int playType){
		items = new ArrayList<PlaybackChoice>();
		// Cloud play types list only the available resolutions, each flagged true; other types
		// list every index 0..maxShowResolution, flagged by availability, e.g. available [0,2]
		// with max 2 gives 0 true, 1 false, 2 true.
		boolean availableAll = PlaybackLauncher.isCloudType(playType);
		if(availableAll){
			for(int i=0;i<availableResolutions.size();i++){
				items.add(new PlaybackChoice(availableResolutions.get(i),true));
			}
		}else{
			boolean contains = false;
			for(int i=0;i<=maxShowResolution;i++){
				contains = containsResolution(availableResolutions,i);
				items.add(new PlaybackChoice(i,contains));
			}
		}
	}
	
	private boolean containsResolution(ArrayList<Integer> availableResolutions,int resolution){
		for(Integer i:availableResolutions)
			if(i==resolution)
				return true;
		return false;
	}
	
	public PlaybackChoice getPreviousItem(){
		if(items!=null){
			int previous = -1;
			// Finds the selected choice's position and returns the one before it; with indexes
			// 0,1,2 and 2 selected it returns choice 1, and it returns null when the selected
			// choice is first or absent.
			for(int i=0;i<items.size();i++){
				if(items.get(i).index==selectedResolution){
					previous = i;
					break;
				}
			}
			if(previous>0){
				previous = previous-1;
				if(previous>=0&&previous<items.size()){
					return items.get(previous);
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	public int getResolutionText(int resolution){
		// Returns the string resource id for a resolution, or -1 when the number is out of range.
		if(resolution>=0&&resolution<RESOLUTION_LABELS.length){
			return RESOLUTION_LABELS[resolution];
		}else{
			return -1;
		}
	}
	
	@Override
	public void addItems(LinearLayout list){
		int width = (int) resources.getDimension(R.dimen.select_item_width1);
		int height = (int) resources.getDimension(R.dimen.select_item_height1);
		// One LayoutParams with a right margin is shared by every item view.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,height);
		int margin = (int) resources.getDimension(R.dimen.select_item_marginRight);
		params.setMargins(params.leftMargin,params.topMargin,margin,params.bottomMargin);
		for(int i=0;i<items.size();i++){
			ResolutionHolder holder = new ResolutionHolder();
			PlaybackChoice item = items.get(i);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.select_resolution_ratio_option, null);
			ImageView imgTick = (ImageView) layout.findViewById(R.id.img_select);
			TextView textView = (TextView) layout.findViewById(R.id.tag_name);
			holder.icon = imgTick;
			holder.label = textView;
			holder.item = item;
			layout.setTag(holder);
			holder.label.setText(RESOLUTION_LABELS[item.index]);
			layout.setBackgroundResource(R.drawable.caption_nofocus);
			layout.setOnFocusChangeListener(focusListener);
			
			// The selected choice starts with the unfocused tick and the select colour, and asks
			// for focus.
			if(item.index==this.selectedResolution){
				holder.label.setTextColor(resources.getColor(R.color.player_item_select));
				holder.icon.setImageResource(R.drawable.select_nofocus);
				holder.icon.setVisibility(View.VISIBLE);
				layout.requestFocus();
			}else{
				holder.label.setTextColor(resources.getColor(R.color.player_item_noraml));
				holder.icon.setVisibility(View.GONE);
			}
			
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Marks the click before dismissing so the dismiss callback reports it.
					view.setBackgroundResource(R.drawable.caption_clicked);
					dismissed = true;
					if(listener!=null){
						listener.onResolutionSelected(((ResolutionHolder)view.getTag()).item);
						LogUtil.logDebug(TAG,"select resolution:"+((ResolutionHolder)view.getTag()).item);
					}
					ResolutionMenu.this.dismiss();
				}
			});
			layout.setLayoutParams(params);
			list.addView(layout);
		}
	}
	
	public interface ResolutionListener{
		void onResolutionSelected(PlaybackChoice choice);
		void onDismiss2(boolean clicked);
	}
	
	/**
	 * View tag tying an item layout to its tick, label and choice.
	 */
	class ResolutionHolder{
		public ImageView icon;
		public TextView label;
		public PlaybackChoice item;
	}
	
	
}
