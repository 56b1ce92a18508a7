/*
 * Shows four selectable filter grids (genre, an area-like list, year and sort) for one content
 * type, and turns the current choices into a request URL that it hands to the callback. onCreate
 * asks CloudDataRepository for the TV config through the handler. When the reply arrives,
 * setupFilters picks the global filter entry for this type, restores the saved indices, fills the
 * grids and scrolls them to those indices. Each grid click or the delete button changes an index,
 * redraws the highlights and calls dispatchFilter. The four indices outlive the fragment in the
 * shared CategoryLabels.typeCounts map, keyed by type, and are written there in onDestroy.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.c;
import com.cyvolio.cloud.constants.CategoryLabels;
import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.model.ConfigGlobalFilters;
import com.cyvolio.cloud.model.ConfigGlobalFiltersSort;
import com.cyvolio.cloud.model.TVConfig;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.tvcloud.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ValidFragment")
public class ChannelFilterFragment extends Fragment implements View.OnClickListener {

	/**
	 * Receives the URL and labels from dispatchFilter; it stays null when the no-argument
	 * constructor is used, and dispatchFilter then does nothing.
	 */
	private ChannelMovieTypeFragment.FilterCallback callback;

	private TVConfig mTVConfig;
	private ConfigGlobalFilters mConfigGlobalFilters;
	private FilterAdapter genresAdapter;
	private FilterAdapter areaAdapter;
	private FilterAdapter timeAdapter;
	private FilterAdapter sortAdapter;

	/**
	 * Each index is a selected position in its grid, with 0 as the first item;
	 * FilterAdapter.getView compares cell positions against these to pick the highlight colour.
	 */
	private int genresIndex = 0;
	private int areaIndex = 0;
	private int timeIndex = 0;
	private int sortIndex = 0;
	/**
	 * The sort adapter comes from the one-argument constructor, which leaves adapterType at its
	 * default 0, so it falls under TYPE_SORT in getView.
	 */
	private final int TYPE_SORT = 0;
	private final int TYPE_GENRES = 1;
	private final int TYPE_AREA = 2;
	private final int TYPE_TIME = 3;

	/**
	 * Matched against each global_filters entry's type, compared with lessonType and vmovieType to
	 * choose the second grid's list, and used as the prefix of the saved selection keys.
	 */
	private String type;

	private View rootView;
	RelativeLayout areaLayout;
	TextView areaText;
	GridView genresGrid, areaGrid, timeGrid, sortGrid;

	private PrefsHelper filterLoader;
	
	public ChannelFilterFragment() {
		super();
	}

	public ChannelFilterFragment(ChannelMovieTypeFragment.FilterCallback callback, String type) {
		super();
		this.callback = callback;
		this.type = type;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only the config reply is acted on; any other what value is ignored.
			switch (msg.what) {
			case 18800213:
				// arg1 is passed as the cookie, and handleConfigMessage acts only when it is 0.
				handleConfigMessage(msg.getData(), msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupFilters writes to the grid fields filled by bindViews, so this reply has to be
		// handled after onCreateView has run.
		CloudDataRepository.getInstance().requestTVConfig(handler);
		filterLoader = new PrefsHelper(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		c.a("ChannelFilterMovieFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		c.b("ChannelFilterMovieFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_filter_movie, container, false);
		LogUtil.logInfo("ChannelFilterMovieFragment", "android onCreateView");
		bindViews();
		return rootView;
	}

	private void bindViews() {
		rootView.findViewById(R.id.iv_delete).setOnClickListener(this);
		areaLayout = (RelativeLayout) rootView.findViewById(R.id.layout_area);
		areaText = (TextView) rootView.findViewById(R.id.tv_area);
		genresGrid = (GridView) rootView.findViewById(R.id.gridview_genres);
		areaGrid = (GridView) rootView.findViewById(R.id.gridview_area);
		timeGrid = (GridView) rootView.findViewById(R.id.gridview_time);
		sortGrid = (GridView) rootView.findViewById(R.id.gridview_sort);
	}

	/**
	 * Reads the TVConfig stored in the bundle under its class name; a null bundle, a non-zero
	 * cookie or a missing config leaves the grids empty.
	 */
	private void handleConfigMessage(Bundle data, int cookie) {
		if (data != null && cookie == 0) {
			mTVConfig = (TVConfig) data.get(TVConfig.class.getName());
			if (mTVConfig != null) {
				setupFilters();
			}
		}
	}

	/**
	 * Takes the first entry whose type equals this fragment's type; if none matches,
	 * mConfigGlobalFilters stays null and nothing is filled. A grid gets an adapter and click
	 * listener only when its list is non-empty.
	 */
	private void setupFilters() {
		for (int i = 0; i < mTVConfig.global_filters.size(); i++) {
			if (mTVConfig.global_filters.get(i).type.equals(type)) {
				mConfigGlobalFilters = mTVConfig.global_filters.get(i);
				break;
			}
		}
		if (mConfigGlobalFilters != null) {
			LogUtil.logDebug("loadFinishAndInitData", "mConfigGlobalFilters.type = " + mConfigGlobalFilters.type);
			// Indices are restored before the adapters are built and scrollToSelections runs, so
			// the first draw already highlights the saved cells.
			restoreSelections();
			if (type.equals(CategoryLabels.lessonType)) {
				if (mConfigGlobalFilters.school != null && mConfigGlobalFilters.school.size() > 0) {
					areaText.setText("学校");
					areaAdapter = new FilterAdapter(TYPE_AREA, mConfigGlobalFilters.school);
					areaGrid.setAdapter(areaAdapter);
					areaGrid.setOnItemClickListener(areaClickListener);
				}
			} else if (type.equals(CategoryLabels.vmovieType)) {
				// Unlike the lesson branch, this label is set even when play_time is empty.
				areaText.setText("时长");
				if (mConfigGlobalFilters.play_time != null && mConfigGlobalFilters.play_time.size() > 0) {
					areaAdapter = new FilterAdapter(TYPE_AREA, mConfigGlobalFilters.play_time);
					areaGrid.setAdapter(areaAdapter);
					areaGrid.setOnItemClickListener(areaClickListener);
				}
			} else {
				if (mConfigGlobalFilters.area != null && mConfigGlobalFilters.area.size() > 0) {
					areaAdapter = new FilterAdapter(TYPE_AREA, mConfigGlobalFilters.area);
					areaGrid.setAdapter(areaAdapter);
					areaGrid.setOnItemClickListener(areaClickListener);
				}
			}

			if (mConfigGlobalFilters.genres != null && mConfigGlobalFilters.genres.size() > 0) {
				genresAdapter = new FilterAdapter(TYPE_GENRES, mConfigGlobalFilters.genres);
				genresGrid.setAdapter(genresAdapter);
				genresGrid.setOnItemClickListener(genresClickListener);
			}
			if (mConfigGlobalFilters.year != null && mConfigGlobalFilters.year.size() > 0) {
				timeAdapter = new FilterAdapter(TYPE_TIME, mConfigGlobalFilters.year);
				timeGrid.setAdapter(timeAdapter);
				timeGrid.setOnItemClickListener(timeClickListener);
			}
			if (mConfigGlobalFilters.sort != null && mConfigGlobalFilters.sort.size() > 0) {
				sortAdapter = new FilterAdapter(mConfigGlobalFilters.sort);
				sortGrid.setAdapter(sortAdapter);
				sortGrid.setOnItemClickListener(sortClickListener);
			}
			scrollToSelections();
		}
	}

	/**
	 * Keys are the type followed by a fixed suffix; for a type T the genre key is T +
	 * "KEY_SORT_FILE_GENRES". A missing key leaves that index unchanged (0 in a new fragment), and
	 * nothing happens when the shared map is null.
	 */
	private void restoreSelections() {
		if (CategoryLabels.typeCounts != null) {
			HashMap<String, Integer> ids = CategoryLabels.typeCounts;
			if (ids.containsKey(type + "KEY_SORT_FILE_GENRES")) {
				genresIndex = ids.get(type + "KEY_SORT_FILE_GENRES");
			}

			if (ids.containsKey(type + "KEY_SORT_FILE_AREA")) {
				areaIndex = ids.get(type + "KEY_SORT_FILE_AREA");
			}

			if (ids.containsKey(type + "KEY_SORT_FILE_TIME")) {
				timeIndex = ids.get(type + "KEY_SORT_FILE_TIME");
			}
			if (ids.containsKey(type + "KEY_SORT_FILE_SORT")) {
				sortIndex = ids.get(type + "KEY_SORT_FILE_SORT");
			}
		}
	}

	/**
	 * All four indices are written every time, replacing earlier values for this type, so the next
	 * fragment with the same type starts from them.
	 */
	private void saveSelections() {
		if (CategoryLabels.typeCounts != null) {
			HashMap<String, Integer> ids = CategoryLabels.typeCounts;
			ids.put(type + "KEY_SORT_FILE_GENRES", genresIndex);
			ids.put(type + "KEY_SORT_FILE_AREA", areaIndex);
			ids.put(type + "KEY_SORT_FILE_TIME", timeIndex);
			ids.put(type + "KEY_SORT_FILE_SORT", sortIndex);
		}
	}

	/**
	 * Every value starts as the default label; area is replaced only when the chosen list has
	 * items, while year, genre and sort are read straight at their indices. The local type comes
	 * from the config entry, which setupFilters matched to this.type, so the URL and the branch
	 * choice use the same type.
	 */
	public void dispatchFilter() {
		if (callback != null) {
			String type = mConfigGlobalFilters.type;
			String area = "全部";
			String year = "全部";
			String genres = "全部";
			String sort = "全部";
			String show_name = null;
			if (this.type.equals(CategoryLabels.lessonType)) {
				if (mConfigGlobalFilters.school.size() > 0) {
					area = mConfigGlobalFilters.school.get(areaIndex);
				}
			} else if (this.type.equals(CategoryLabels.vmovieType)) {
				if (mConfigGlobalFilters.play_time.size() > 0) {
					area = mConfigGlobalFilters.play_time.get(areaIndex);
				}
			} else {
				if (mConfigGlobalFilters.area.size() > 0) {
					area = mConfigGlobalFilters.area.get(areaIndex);
				}
			}
			year = mConfigGlobalFilters.year.get(timeIndex);
			genres = mConfigGlobalFilters.genres.get(genresIndex);
			// The sort entry supplies its key for the URL and its show_name for the callback.
			sort = mConfigGlobalFilters.sort.get(sortIndex).key;
			//通过类别，年限，地区,类型,排序顺序获取请求url
			String url = CloudDataRepository.getInstance().buildRequestUrl(type, area, year, genres, sort);
			show_name = mConfigGlobalFilters.sort.get(sortIndex).show_name;
			callback.applyFilter(url, 1, area, genres, year, show_name);
		}
	}

	/**
	 * Puts focus on the area grid and sets the genre grid as its right-hand neighbour for key
	 * navigation; the views must already be bound.
	 */
	public void requestInitialFocus() {
		genresGrid.focusableViewAvailable(genresGrid);
		rootView.findViewById(R.id.layout_chooser).requestFocus();
		areaGrid.requestFocus();
		areaGrid.setNextFocusRightId(R.id.gridview_genres);
	}

	/**
	 * setSelection moves each grid to its stored index; the null checks cover grids that are not
	 * yet bound.
	 */
	private void scrollToSelections() {
		if (genresGrid != null)
			genresGrid.setSelection(genresIndex);
		if (areaGrid != null)
			areaGrid.setSelection(areaIndex);
		if (timeGrid != null)
			timeGrid.setSelection(timeIndex);
		if (sortGrid != null)
			sortGrid.setSelection(sortIndex);
	}

	/**
	 * Each click listener follows the same steps: store the position, call notifyDataSetChanged so
	 * getView moves the highlight from the old cell to the new one, then send the filter at once.
	 */
	private AdapterView.OnItemClickListener genresClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			((TextView) view.findViewById(R.id.tv_filter_item)).setTextColor(getResources().getColor(R.color.channel_movie_filter_title));
			genresIndex = position;
			genresAdapter.notifyDataSetChanged();
			dispatchFilter();
		}
	};

	private AdapterView.OnItemClickListener areaClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			((TextView) view.findViewById(R.id.tv_filter_item)).setTextColor(getResources().getColor(R.color.channel_movie_filter_title));
			areaIndex = position;
			areaAdapter.notifyDataSetChanged();
			dispatchFilter();
		}
	};

	private AdapterView.OnItemClickListener timeClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			((TextView) view.findViewById(R.id.tv_filter_item)).setTextColor(getResources().getColor(R.color.channel_movie_filter_title));
			timeIndex = position;
			timeAdapter.notifyDataSetChanged();
			dispatchFilter();
		}
	};

	private AdapterView.OnItemClickListener sortClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			((TextView) view.findViewById(R.id.tv_filter_item)).setTextColor(getResources().getColor(R.color.channel_movie_filter_title));
			sortIndex = position;
			sortAdapter.notifyDataSetChanged();
			dispatchFilter();
		}
	};

	/**
	 * Backs one grid with either a string list or a list of sort entries; getCount and getItem use
	 * the sort list whenever the string list is null.
	 */
	class FilterAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<String> stringItems;
		private ArrayList<ConfigGlobalFiltersSort> sortItems;
		private int adapterType;

		public FilterAdapter(int adapterType, ArrayList<String> filterItems) {
			super();
			this.adapterType = adapterType;
			this.stringItems = filterItems;
			// Takes the inflater from the fragment's root view, so adapters must be built after
			// onCreateView has run.
			inflater = LayoutInflater.from(rootView.getContext());
		}

		public FilterAdapter(ArrayList<ConfigGlobalFiltersSort> filterItems) {
			super();
			this.sortItems = filterItems;
			inflater = LayoutInflater.from(rootView.getContext());
		}
		
		@Override
		public int getCount() {
			// For a sort adapter holding 3 entries, stringItems is null, so the count is 3.
			return (stringItems == null) ? sortItems.size() : stringItems.size();
		}

		@Override
		public Object getItem(int position) {
			return (stringItems == null) ? (Serializable) sortItems.get(position) : (Serializable) stringItems.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The TextView is kept as the tag of a newly inflated cell, so a recycled cell reuses
			// it without another findViewById.
			TextView title = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_channel_filter_title, null);
				title = (TextView) convertView.findViewById(R.id.tv_filter_item);
				convertView.setTag(title);
			} else {
				title = (TextView) convertView.getTag();
			}
			// A non-empty string list supplies the text; otherwise the sort entry's show_name is
			// shown.
			if(stringItems != null && stringItems.size() > 0){
				title.setText(stringItems.get(position));
			}else{
				title.setText(sortItems.get(position).show_name);
			}
			
			// Every cell is reset to the normal colour first, because a recycled view may still
			// carry the selected colour from another position; only the position equal to this
			// grid's index is then recoloured.
			title.setTextColor(getResources().getColor(R.color.channel_movie_filter_title));
			switch (adapterType) {
			case TYPE_AREA:
				if (position == areaIndex) {
					title.setTextColor(getResources().getColor(R.color.channel_movie_filter_title_selected));
				}
				break;
			case TYPE_TIME:
				if (position == timeIndex) {
					title.setTextColor(getResources().getColor(R.color.channel_movie_filter_title_selected));
				}
				break;

			case TYPE_GENRES:
				if (position == genresIndex) {
					title.setTextColor(getResources().getColor(R.color.channel_movie_filter_title_selected));
				}
				break;

			case TYPE_SORT:
				if (position == sortIndex) {
					title.setTextColor(getResources().getColor(R.color.channel_movie_filter_title_selected));
				}
				break;

			default:
				break;
			}
			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_delete:
			resetFilters();
			break;
		default:
			break;
		}
	}

	/**
	 * Puts all four grids back on their first item, redraws every adapter and sends the resulting
	 * filter.
	 */
	private void resetFilters() {
		genresIndex = 0;
		areaIndex = 0;
		timeIndex = 0;
		sortIndex = 0;
		scrollToSelections();
		genresAdapter.notifyDataSetChanged();
		areaAdapter.notifyDataSetChanged();
		timeAdapter.notifyDataSetChanged();
		sortAdapter.notifyDataSetChanged();
		dispatchFilter();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saving here lets the next fragment of the same type restore these indices in
		// setupFilters.
		saveSelections();
	}
}
