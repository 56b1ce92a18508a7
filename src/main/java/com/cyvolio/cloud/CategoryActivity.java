/*
 * Lists the videos of one content category in a six-column focus grid. The category code and the
 * PartInfo holding the videos arrive in the launching Intent's extras. The code selects the title
 * shown on the back label, and the PartInfo backs the adapter. Clicking an item opens its detail
 * page through VideoDetailManager when a network is available, otherwise it shows a toast. Focus
 * changes swap each cell between a static title and a scrolling marquee copy of it.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.action.recommend.ImageFetcherProvider;
import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.PartListResult;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.cloud.widget.FocusedGridView;
import com.cyvolio.tvcloud.R;

public class CategoryActivity extends Activity {

    private FocusedGridView catGridView;
    private TextView cat_backbtn;
    private ResourceTypeAdapter mResourceTypeAdapter;
    private BaseImageLoader mImageFetcher;
    private Bundle dataBundle;
    /**
     * Scale applied to the focused cell in both directions; 1.1 enlarges it by a tenth.
     */
    private float mScaleValue = 1.1f;
    private String catString;
    /**
     * Integer category code from the "category" extra, mapped to a label in onCreate.
     */
    private int startString;
    private PartListResult.PartInfo recomInfos = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list);
        Intent i = getIntent();

        dataBundle = i.getExtras();
        // The extras must be present, since getInt and getSerializable are called on the bundle
        // without a check.
        startString = dataBundle.getInt("category");

        // The video list is read under the key "rescource" exactly as spelled; a launcher using
        // another key leaves this null and the grid empty.
        recomInfos = (PartListResult.PartInfo) dataBundle.getSerializable("rescource");
        mImageFetcher = ImageFetcherProvider.getImageFetcher(getApplicationContext());

        LogUtil.logDebug("recominfos", recomInfos + "");

        setContentView(R.layout.category_list);

        catGridView = (FocusedGridView) findViewById(R.id.gridview);
        // Six columns per row; the focus and selection drawables and the focus view id decide how
        // a focused cell is drawn.
        catGridView.setColumnCount(6);
        catGridView.setFocusScale(mScaleValue, mScaleValue);
        catGridView.setFocusDrawable(R.drawable.tui_grid_focus2);
        catGridView.setSelectedDrawable(R.drawable.tui_grid_focus2);
        catGridView.setFocusViewId(R.id.iv_app_icon);
        cat_backbtn = (TextView) findViewById(R.id.backmaintitle);
        catGridView.setSelected(true);

        // Codes 1, 2, 3 and 7 get their own labels, and any other value, including the
        // missing-extra default of 0, falls to the movie label.
        switch (startString) {
        case 1:
            catString = "电视剧";
            break;

        case 2:
            catString = "综艺";
            break;
        case 3:
            catString = "动漫";
            break;
        case 7:
            catString = "公开课";
            break;

        default:
            catString = "电影";
            break;
        }
        cat_backbtn.setText(catString);
        catGridView.setOnItemClickListener(new EmptyItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The network check comes before touching the adapter, so offline clicks only show
                // a toast and open nothing.
                if (ToastUtil.isNetworkAvailable(CategoryActivity.this)) {
                    PartListResult.ResourceInfo info = (PartListResult.ResourceInfo) mResourceTypeAdapter.getItem(position);
                    VideoDetailManager.DetailParams d = new VideoDetailManager.DetailParams();
                    d.resourceInfo = info;
                    // The detail request carries both the full ResourceInfo and its videoId as the
                    // movie id.
                    d.movieId = info.videoId;
                    VideoDetailManager.open(CategoryActivity.this, d);
                } else {
                    ToastUtil.showToast(CategoryActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
                }
            }
        });
        catGridView.setOnItemFocusListener(new FocusedGridView.OnItemFocusListener() {

            @Override
            public void onItemFocusChanged(View view, int position, boolean isSelected, AdapterView parent) {
                LogUtil.logDebug("onItemSelected33", "View =" + view + ",position:" + position + ",isSelected:"
                        + isSelected + ",parent:" + parent);
                // The focused cell hides item_text and shows item_time carrying the same text,
                // centred and scrolling as a marquee for up to 10000 repeats.
                if (isSelected) {
                    // 设置选中状态
                    TextView t1 = (TextView) view.findViewById(R.id.item_text);
                    t1.setVisibility(View.INVISIBLE);
                    TextView t2 = (TextView) view.findViewById(R.id.item_time);
                    t2.setVisibility(View.VISIBLE);
                    t2.setText(t1.getText());
                    t2.setGravity(Gravity.CENTER);
                    t2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    t2.setMarqueeRepeatLimit(10000);
                } else {
                    View t3 = view.findViewById(R.id.item_text);
                    t3.setVisibility(View.VISIBLE);
                    TextView t4 = (TextView) view.findViewById(R.id.item_time);
                    t4.setVisibility(View.INVISIBLE);
                    t4.setEllipsize(TextUtils.TruncateAt.END);
                    t4.setMarqueeRepeatLimit(0);

                }
            }
        });

        // Without a PartInfo no adapter is set and the grid stays empty.
        if (recomInfos != null) {
            mResourceTypeAdapter = new ResourceTypeAdapter(recomInfos);
            catGridView.setAdapter(mResourceTypeAdapter);
        }

    }

    /**
     * Backs the grid with the PartInfo's videos list; positions index straight into that list.
     */
    private class ResourceTypeAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private PartListResult.PartInfo resourceInfo;

        public ResourceTypeAdapter(PartListResult.PartInfo one_resourceInfo) {
            layoutInflater = CategoryActivity.this.getLayoutInflater();
            LogUtil.logDebug("startstring", one_resourceInfo.videos.size() + "");
            resourceInfo = one_resourceInfo;
            // The shared image fetcher is prepared once here, before any getView call asks it to
            // load a poster.
            mImageFetcher.prepare();
        }

        @Override
        public int getCount() {
            return resourceInfo.videos.size();
        }

        @Override
        public Object getItem(int position) {
            return resourceInfo.videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the videos have no other id used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Recycled cells keep their ViewHolder in the tag, so findViewById runs only when a
            // cell is first inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.gridview_item, null);

                holder = new ViewHolder();

                holder.titleView = (TextView) convertView.findViewById(R.id.item_text);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_app_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PartListResult.ResourceInfo info = (PartListResult.ResourceInfo) getItem(position);

            LogUtil.logDebug("getitem", "" + getItem(position).toString() + ",imageview_item width:"
                    + holder.iconView.getWidth() + ",Height:" + holder.iconView.getHeight());

            holder.titleView.setText(info.name);
            // The poster URL and the holder's icon view go to the image loader, which fills
            // recycled cells with the poster of their new position.
            mImageFetcher.loadImage(info.imageUrl, holder.iconView);

            return convertView;

        }

        class ViewHolder {
            public TextView titleView;
            public ImageView iconView;
        }

    }

}
