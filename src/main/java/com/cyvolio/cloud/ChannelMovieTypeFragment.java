/*
 * Builds the left-hand option list for one channel type and turns list clicks into filter requests
 * for a parent callback. onCreate asks the repository for the TV config. The reply reaches
 * onConfigLoaded through handler, and loadFilters then picks the customized filter entry for this
 * type, adds the fixed search, filter and all rows before its conditions, and fills the list. The
 * first fill also sends an all-values request through the callback. The child type has no filter
 * row, so every later row moves up one position, and selectedIndex and the click branches both
 * depend on type.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.cloud.constants.CategoryLabels;
import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.model.ConfigCustomizedFilters;
import com.cyvolio.cloud.model.ConfigCustomizedFiltersConditions;
import com.cyvolio.cloud.model.TVConfig;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;

/**
 * 频道类型筛选靠左列表
 * list： 搜索、筛选、全部、类型
 */

@SuppressLint("ValidFragment")
public class ChannelMovieTypeFragment extends Fragment {

	ListView listView;
	CloudDataRepository channelManager;
	ConfigCustomizedFilters filterConfig;
	TextView titleView;
	private ImageView iconView;
	private View rootView;
	String TAG = ChannelMovieTypeFragment.class.getName();
	/**
	 * Rows shown by the list: fixed rows first, then the config's conditions; the adapter reads
	 * this same list.
	 */
	ArrayList<ConfigCustomizedFiltersConditions> conditions = new ArrayList<ConfigCustomizedFiltersConditions>();
	private TypeFilterAdapter filterAdapter;
	/**
	 * Position of the highlighted row; it starts on the all row, which is position 2 normally and
	 * 1 for the child type.
	 */
	private int selectedIndex = 0;
	private String type = "";
	private FilterCallback parentCallback;
	private boolean hasLoaded = false;
	private TVConfig tvConfig;
	private int focusedPosition = 0;

	/**
	 * Only the config reply is handled; its bundle and arg1 go to onConfigLoaded.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// 配置数据返回
			case 18800213: {
				onConfigLoaded(msg.getData(), msg.arg1);
				break;
			}
			}
		}

	};

	public ChannelMovieTypeFragment() {

	}

	/**
	 * type decides the title, icon, fixed rows and request urls; the callback receives every
	 * filter request.
	 */
	public ChannelMovieTypeFragment(FilterCallback callback, String type) {
		parentCallback = callback;
		this.type = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		channelManager = CloudDataRepository.getInstance();
		// The reply arrives later through handler and ends in loadFilters.
		channelManager.requestTVConfig(handler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_channel_movie_type,
				container, false);
		initViews();
		return rootView;
	}

	/**
	 * Time of the last resume; clicks within 700 ms of it are ignored.
	 */
	private long lastClickTime = 0;

	@Override
	public void onResume() {

		// Set here so the 700 ms window starts at resume.
		lastClickTime = System.currentTimeMillis();
		super.onResume();
		com.a.a.c.a("ChannelMovieTypeFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		com.a.a.c.b("ChannelMovieTypeFragment");
	}

	private void initViews() {
		titleView = (TextView) rootView.findViewById(R.id.tv_channel_title);
		titleView.setText(CategoryLabels.getCategoryLabel(type));
		// 图标
		iconView = (ImageView) rootView.findViewById(R.id.img_type_icon);
		LogUtil.logInfo(TAG, "type ==" + type);
		iconView.setImageResource(getTypeIcon(type));
		listView = (ListView) rootView.findViewById(R.id.listview_channel);
		//儿童频道没有筛选项
		if(!CategoryLabels.childType.equalsIgnoreCase(type)){
			// Both values point at the all row that setFilterConditions builds.
			selectedIndex = 2;
		}else{
			selectedIndex = 1;
		}

	}

	/**
	 * 加载标签
	 * 
	 * @param conditions
	 */
	private void setFilterConditions(
			ArrayList<ConfigCustomizedFiltersConditions> conditions) {
		// Rebuilt from scratch so repeated config replies do not add rows twice. For a normal type
		// with conditions A and B the list becomes search, filter, all, A, B; for the child type
		// it is search, all, A, B.
		this.conditions.clear();
		ConfigCustomizedFiltersConditions search = new ConfigCustomizedFiltersConditions();
		search.key = "搜索";
		this.conditions.add(search);
		//儿童频道没有筛选项
		if(!CategoryLabels.childType.equalsIgnoreCase(type)){
			ConfigCustomizedFiltersConditions filter = new ConfigCustomizedFiltersConditions();
			filter.key = "筛选";
			this.conditions.add(filter);
		}
		ConfigCustomizedFiltersConditions all = new ConfigCustomizedFiltersConditions();
		all.key = "全部";
		this.conditions.add(all);
		this.conditions.addAll(conditions);

	}

	private void loadFilters() {
		// The first entry whose type equals this fragment's type, with case counted, is used.
		for (int i = 0; i < tvConfig.customized_filters.size(); i++) {
			if (tvConfig.customized_filters.get(i).type.equals(type)) {
				filterConfig = tvConfig.customized_filters.get(i);
				LogUtil.logDebug(TAG,
						"loadFinishAndInitData type = " + filterConfig.type);
				break;
			}
		}
		// With no matching entry or no conditions, the list is not filled.
		if (filterConfig != null && filterConfig.conditions.size() != 0) {
			LogUtil.logDebug(TAG, "loadFinishAndInitData mConfigCustomizedFilters size = "
					+ filterConfig.conditions.size()
					+ " type = "
					+ filterConfig.type);
			// 加载标签
			setFilterConditions(filterConfig.conditions);
			LogUtil.logError(TAG, "getCurrentFocus = "
					+ getActivity().getCurrentFocus());
			// Later loads only refresh the adapter; the listeners, the initial selection and the
			// initial request happen on the first fill only.
			if (filterAdapter != null) {
				filterAdapter.notifyDataSetChanged();
			} else {
				filterAdapter = new TypeFilterAdapter(conditions);
				listView.setAdapter(filterAdapter);
				listView.setOnItemClickListener(itemClickListener);
				listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						focusedPosition = position;

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				// Moves the list to the all row chosen in initViews.
				listView.setSelection(selectedIndex);
				if (parentCallback != null) {// 特殊处理firstrequest
					// The first request asks for everything: type 0 and all on every dimension.
					String reqUrl = CloudDataRepository.getInstance().buildRequestUrl(
								type, "全部", "全部", "全部", "全部");
					parentCallback.applyFilter(reqUrl, 0, "全部", "全部", "全部", "全部");
				}
			}
		}
	}

	/**
	 * Compares ignoring case; an unknown or empty type falls back to the movie icon.
	 */
	private int getTypeIcon(String type) {
		int iconRes = R.drawable.icon_channel_type_movie;
		if (CategoryLabels.animeType.equalsIgnoreCase(type)) {
			iconRes = R.drawable.icon_channel_type_anime;
		} else if (CategoryLabels.documentaryType.equalsIgnoreCase(type)) {
			iconRes = R.drawable.icon_channel_type_documentary;
		} else if (CategoryLabels.lessonType.equalsIgnoreCase(type)) {
			iconRes = R.drawable.icon_channel_type_lesson;
		} else if (CategoryLabels.movieType.equalsIgnoreCase(type)) {
			iconRes = R.drawable.icon_channel_type_movie;
		} else if (CategoryLabels.teleplayType.equalsIgnoreCase(type)) {
			iconRes = R.drawable.icon_channel_type_serial;
		} else if (CategoryLabels.tvType.equalsIgnoreCase(type)) {
			iconRes = R.drawable.icon_channel_type_tv;
		} else if (CategoryLabels.vmovieType.equalsIgnoreCase(type)) {
			iconRes = R.drawable.icon_channel_type_vmovie;
		}
		else if(CategoryLabels.childType.equalsIgnoreCase(type)){
			iconRes = R.drawable.icon_channel_type_child;
		}
		return iconRes;
	}

	private void onConfigLoaded(Bundle params, int error) {
		// Ignores failed replies (error not 0) and replies that arrive while the fragment has no
		// activity.
		if (params != null && error == 0 && getActivity() != null) {
			tvConfig = (TVConfig) params.get(TVConfig.class.getName());
			if (tvConfig != null) {
				loadFilters();
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long arg3) {

			// Measured from the last resume only, since clicks do not update lastClickTime; a
			// click 500 ms after onResume gives time 500 and is dropped.
			long time = System.currentTimeMillis() - lastClickTime;
			LogUtil.logWarn("ChannelDetailActivity", "onItemClick"
					+ " view = " + view + " position = " + position + " arg3 = "
					+ arg3 + " timeGap = " + time);
			if (time < 700) {
				return;
			}
			switch (position) {
			// Search row: reports the entrance and opens search, returning early so selectedIndex
			// keeps its old value.
			case 0:
				Context context = getActivity();
				StatisticsReporter.getInstance().report(StatisticsReporter.EntranceSource.ChannelDetail);
				Intent intent = new Intent(context, SearchActivity.class);
				context.startActivity(intent);
				return;
			case 1:
				//儿童频道没有筛选项，其他频道点击筛选时清除焦点
				if(!CategoryLabels.childType.equalsIgnoreCase(type)){
					parentCallback.clearFocus();
					break;
				}else{
					String reqUrl = CloudDataRepository.getInstance().buildRequestUrl(
							type, "全部", "全部", "全部", "全部");
					parentCallback.applyFilter(reqUrl, 0, 
							conditions.get(position).key, "全部", "全部", "全部");
					break;
				}
			default:
				String reqUrl = null;// 一级目录路径对于二级分类
				// Row 2 is all for normal types; any other row here is a config condition and is
				// requested as "/" plus its req_url, so for the child type row 2 is the first
				// config condition.
				if (position == 2&&!CategoryLabels.childType.equalsIgnoreCase(type)) {// 非儿童频道的第3项为“全部”
					reqUrl = CloudDataRepository.getInstance().buildRequestUrl(
							type, "全部", "全部", "全部", "全部");

				} else {
					reqUrl = "/" + conditions.get(position).req_url;
				}
				parentCallback.applyFilter(reqUrl, 0, conditions.get(position).key,
						"全部", "全部", "全部");
				break;
			}
			// The highlight moves to the clicked row and the list redraws; the search row never
			// reaches this point.
			selectedIndex = position;
			filterAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * applyFilter receives the request path and the chosen labels; clearFocus is what the filter
	 * row calls.
	 */
	public interface FilterCallback {
		void applyFilter(String reqUrl, int type, String categatory,
				String area, String style, String time);

		void clearFocus();
	}

	class TypeFilterAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public TypeFilterAdapter(
				ArrayList<ConfigCustomizedFiltersConditions> conditions) {
			// It is passed the fragment's own conditions list, so the adapter and the click
			// handler read one shared list.
			ChannelMovieTypeFragment.this.conditions = conditions;
			inflater = LayoutInflater.from(getActivity());

		}

		@Override
		public int getCount() {
			return conditions.size();

		}

		@Override
		public Object getItem(int position) {
			return getCondition(position);
		}

		public ConfigCustomizedFiltersConditions getCondition(int index) {
			return conditions.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			// A new row stores its TextView as the tag, and a recycled row gets it back from the
			// tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom_filter_item,
						null);
				textView = (TextView) convertView
						.findViewById(R.id.tv_filter_item);

				convertView.setTag(textView);
			} else {
				textView = (TextView) convertView.getTag();
			}

			textView.setText(getCondition(position).key);
			// Only the text color marks the selected row; the background is transparent in both
			// branches.
			if (selectedIndex == position) {
				textView.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				textView.setTextColor(getResources().getColor(
						R.color.channel_left_filter_content_selecte));

			} else {
				textView.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				textView.setTextColor(getResources().getColor(
						R.color.channel_left_filter_content_unfocus));
			}

			return convertView;
		}

	}
}
