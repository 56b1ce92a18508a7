/*
 * Runs a TV search screen driven by remote-control keys. Two on-screen keypads build a query in
 * searchInput: a full A–Z/0–9 grid, and a phone-style pad whose keys pop up their letters. Each
 * change sends a request through CloudDataRepository together with mMainHandler, and replies
 * return as handler messages. Replies whose ReqID differs from lastSearchWords are dropped. An
 * accepted reply replaces mSearchResult, which both adapters read directly, and showTabs then
 * chooses between the movie grid, the celebrity grid and a no-result panel. dispatchKeyEvent moves
 * focus between keypads, tabs and grids, and shakes items at grid edges.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.SearchResult;
import com.cyvolio.cloud.model.SearchResultNode;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.ShakeAnimation;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.bitmap.BitmapPreloader;
import com.cyvolio.cloud.widget.MoveFrameGridView;
import com.cyvolio.cloud.widget.MultiColumnFootListView;
import com.cyvolio.cloud.widget.PLA_AdapterView;
import com.cyvolio.cloud.widget.SlideGridView;
import com.cyvolio.tvcloud.R;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends Activity implements SlideGridView.OnRefreshListener {

    /**
     * Built on the first showLoading call and reused afterwards; it spins the loading image until
     * dismissLoading clears it.
     */
    Animation anim;
    LayoutInflater inflater;
    /**
     * Poster loader shared by both adapters, the main grid and the DPAD_DOWN preloading. onPause
     * lets its tasks exit early and flushes it, onResume re-enables it, and onDestroy closes its
     * cache.
     */
    BitmapPreloader imageFetcher;
    /**
     * Created the first time the celebrity tab needs it, either in updateTabBtnState or in
     * changeTabBtnState.
     */
    private CelebAdapter mSearchGridViewCeleAdapter;

    private GridLayout searchallKeyPad, searchtelKeyPad;
    private Button switchAllkeybtn, switchTelkeybtn;
    private Button emptySearch, spaceSearch, dellastSearch;
    private TextView searchInput;
    private LinearLayout loadingLayout;
    private LinearLayout error_layout;
    private Button retry_btn;
    private Button celebrity_btn;
    private Button movie_btn;
    Button refreshBtn;

    private LinearLayout search_gridview;
    private RelativeLayout search_title;

    /**
     * Preference key holding the last keypad type, 1 or 2. onCreate reads it with a default of 1,
     * and every switchKeyPad call writes it back, so the choice survives a restart.
     */
    private static final String PREFERENCE_KEY = "keypadremember";
    private PrefsHelper sharedPreference;

    /**
     * Lowercased query of the most recent request, or "" for the blank default search. Replies are
     * accepted only when their ReqID equals it, and the no-result tip shows it upper-cased.
     */
    private String lastSearchWords;
    /**
     * A single popup reused by all eight letter keys of the phone pad. Its content view is rebuilt
     * and replaced on every press.
     */
    private PopupWindow telPadSpread;
    private int searchPadType; // 1表示全键盘，2表示9宫格
    /**
     * True while the movie tab is current. It decides which adapter gets attached, which node type
     * onItemClick casts the clicked item to, and which tab button DPAD_UP focuses.
     */
    private boolean isShowMovie;

    ImageView image;

    /**
     * Grid inside the no-result panel. It is given the same ResultAdapter as the main grid, so
     * both show mSearchResult.resList.
     */
    private MoveFrameGridView nofound_gridview_content;
    private MoveFrameGridView moveFrameGridView;

    private LinearLayout nofound_linear;
    private LinearLayout nofound_linear_suggest;
    private LinearLayout gridview_tabs;
    private TextView no_found_tip;

    CloudDataRepository mMediaLibManager;

    /**
     * Thirty-six labels, and each one becomes one full-pad button. Pressing a button types its
     * label exactly as shown.
     */
    private String[] allKeyPad = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
            "W", "X", "Y", "Z", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "0" };

    /**
     * Index 0 types "1" directly. Every other index opens the popup with the letters listed at the
     * same index of telKeyPadSeparate.
     */
    private String[] telKeyPad = { "1", "ABC 2", "DEF 3", "GHI 4", "JKL 5",
            "MNO 6", "PQRS 7", "TUV 8", "WXYZ 9" };

    /**
     * Rows are aligned with telKeyPad by index; for example, index 2 ("DEF 3") offers D, E, F and
     * 3 in the popup.
     */
    private String[][] telKeyPadSeparate = { { "1" }, { "A", "B", "C", "2" },
            { "D", "E", "F", "3" }, { "G", "H", "I", "4" },
            { "J", "K", "L", "5" }, { "M", "N", "O", "6" },
            { "P", "Q", "R", "S", "7" }, { "T", "U", "V", "8" },
            { "W", "X", "Y", "Z", "9" } };

    /**
     * Placeholder shown whenever the query is empty. execTypingPad treats it as empty input and
     * never sends it as a query.
     */
    private final String defaultSearchStr = "拼音首字母";
    /**
     * Replaced whole on every successful reply. The adapters read its lists on each getCount and
     * getView, so after a replacement a notifyDataSetChanged or a fresh setAdapter is enough to
     * show the new data.
     */
    SearchResult mSearchResult = new SearchResult();
    /**
     * DIALOG_SHOW is posted PROGRESS_DELAY_TIME (10 ms) after each request. DIALOG_DISMISS first
     * removes any SHOW still pending, so the spinner cannot come back after the result has been
     * handled.
     */
    final int DIALOG_SHOW = -1, DIALOG_DISMISS = -2;
    final int PROGRESS_DELAY_TIME = 10;
    /**
     * Posted 100 ms after DPAD_RIGHT on the phone-pad switch button, so that focus moves to
     * whichever result grid is visible.
     */
    final int SET_GRIDVIEW_FOCUS_DELAY = -3;
    /**
     * True while the outstanding request is the blank default search. showTabs reads it once and
     * resets it, and retry reuses it so a failed default request is retried as a default one.
     */
    private boolean isDefaultSearch = true;
    /**
     * Totals from the last accepted reply. changeTabBtnState uses them to choose between the grid
     * and the no-result panel when the tab changes later.
     */
    private int mMovieNum;
    private int mCeleBrityNum;

    String TAG = SearchActivity.class.getName();

    /**
     * Built during activity construction, so it runs on the main thread and every case can touch
     * views directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler mMainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Messages with this code carry a status in arg1 and, in their data, a SearchResult
            // plus a ReqID string; they are passed on for stale-reply filtering.
            case 18800226:
                startTheQueryBakTimerTask(msg);
                break;

            case DIALOG_SHOW:
                trigProgressDialog(true);
                break;

            case DIALOG_DISMISS:
                // Drops a SHOW still waiting in the queue before hiding the spinner, so a fast
                // reply never leaves the spinner visible.
                removeMessages(DIALOG_SHOW);
                trigProgressDialog(false);
                break;

            // Prefers the main grid and falls back to the no-result grid; if neither is visible,
            // focus stays where it is.
            case SET_GRIDVIEW_FOCUS_DELAY:
                if (moveFrameGridView != null && moveFrameGridView.getVisibility() == View.VISIBLE) {
                    moveFrameGridView.requestFocus();
                } else if (nofound_gridview_content != null && nofound_gridview_content.getVisibility() == View.VISIBLE) {
                    nofound_gridview_content.requestFocus();
                }
                break;
            default:
                break;
            }
        }
    };

    private ResultAdapter mSearchGridViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        sharedPreference = PrefsHelper.from(this);
        searchallKeyPad = (GridLayout) findViewById(R.id.allpad_layout);
        searchtelKeyPad = (GridLayout) findViewById(R.id.telpad_layout);
        searchInput = (TextView) findViewById(R.id.stext);
        searchInput.setText(defaultSearchStr);

        // Keypad type saved by switchKeyPad; defaults to 1, the full keypad.
        searchPadType = sharedPreference.getInt(PREFERENCE_KEY, 1);
        emptySearch = (Button) findViewById(R.id.btn_clear);
        spaceSearch = (Button) findViewById(R.id.btn_space);
        dellastSearch = (Button) findViewById(R.id.btn_del);

        mMediaLibManager = CloudDataRepository.getInstance();
        inflater = LayoutInflater.from(getApplicationContext());
        // Builds the poster loader before initViews hands it to the grid through setImageLoader.
        imageFetcher = new BitmapPreloader(getApplicationContext(), 14);
        imageFetcher.setLoadingImage(R.drawable.default_list_item);

        switchAllkeybtn = (Button) findViewById(R.id.trans_allkey);
        switchTelkeybtn = (Button) findViewById(R.id.trans_telkey);
        // The popup is sized from dimensions and made focusable, so its letter buttons receive
        // remote-key events while it is open.
        telPadSpread = new PopupWindow(getResources().getDimensionPixelSize(
                R.dimen.search_popwindow_width), getResources()
                .getDimensionPixelSize(R.dimen.search_popwindow_height));
        telPadSpread.setFocusable(true);

        // initKeyPad wires listeners onto the switch, clear, space and delete buttons, so these
        // must be found first. switchKeyPad then shows the pad that matches the saved type.
        initKeyPad();
        switchKeyPad();

        initViews();

        // Requests the blank default list. The reply arrives later through mMainHandler, after
        // initViews has found the views it touches.
        reqSearchResult("", true);

        // showLoading shows the spinner whatever its argument is; the flag only goes to the log.
        showLoading(false);

    }

    /** Makes the movie tab the current one and colours the two tab buttons to match. */
    private void selectMovieTab() {
        isShowMovie = true;
        celebrity_btn.setTextColor(getResources().getColor(
                R.color.search_tab_btn_unselected_color));
        movie_btn.setTextColor(getResources().getColor(
                R.color.search_tab_btn_onselected_color));
    }

    /**
     * Attaches an adapter for the current tab after a reply. The movie adapter is built once and
     * then notified, as the "not found" grid holds the same one. When isDefault is true (both
     * totals are zero), the movie adapter is used regardless of the tab.
     */
    private void updateTabBtnState(boolean isDefault) {
        LogUtil.logDebug(TAG, "updateTabBtnState isShowMovie:" + isShowMovie);
        // When both totals are zero, this branch runs even on the celebrity tab, so the movie
        // adapter ends up attached.
        if (isShowMovie || isDefault) {
            if (mSearchGridViewAdapter == null) {
                LogUtil.logDebug(TAG, "updateTabBtnState 1");
                mSearchGridViewAdapter = new ResultAdapter();
                moveFrameGridView.setAdapter(mSearchGridViewAdapter);
                mSearchGridViewAdapter.notifyDataSetChanged();
            } else {
                if (moveFrameGridView.getAdapter() instanceof ResultAdapter) {
                    mSearchGridViewAdapter.notifyDataSetChanged();
                } else {
                    moveFrameGridView.setAdapter(mSearchGridViewAdapter);
                }
                LogUtil.logDebug(TAG, "updateTabBtnState 2");
            }

        } else {
            // On first use the celebrity adapter is only created here; attaching it to the grid is
            // left to changeTabBtnState.
            if (mSearchGridViewCeleAdapter == null) {
                LogUtil.logDebug(TAG, "updateTabBtnState 3");
                mSearchGridViewCeleAdapter = new CelebAdapter();
            } else {
                if (moveFrameGridView.getAdapter() instanceof CelebAdapter) {
                    mSearchGridViewCeleAdapter.notifyDataSetChanged();
                } else {
                    moveFrameGridView.setAdapter(mSearchGridViewCeleAdapter);
                }
            }
        }
        // Resets the grid to its first item and drops focus, so a new result list starts from the
        // top.
        moveFrameGridView.setCurrentPosition(0);
        moveFrameGridView.clearFocus();
    }

    /**
     * Cached child views of one grid item, kept in the item view's tag so recycled views skip
     * findViewById.
     */
    class ResultViewHolder {
        public TextView name;
        public TextView score;
        public ImageView icon;
        public TextView status;
        public ImageView tag;
    }

    /**
     * Same fields as ResultViewHolder, but CelebAdapter fills in only name and icon.
     */
    class CelebViewHolder {
        public TextView name;
        public TextView score;
        public ImageView icon;
        public TextView status;
        public ImageView tag;

    }

    /**
     * Movie results adapter. It reads mSearchResult.resList live rather than keeping a copy, so it
     * follows each reply after a notify.
     */
    class ResultAdapter extends BaseAdapter {
        @Override
        public Object getItem(int pos) {
            return getResNode(pos);
        }

        @Override
        public int getCount() {
            return mSearchResult.resList.size();
        }

        public SearchResultNode.SearchResultResNode getResNode(int pos) {
            return mSearchResult.resList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int pos, View v, ViewGroup vg) {
            ResultViewHolder viewHolder;
            // A null convertView means a new item view plus holder; otherwise the holder stored in
            // the recycled view's tag is reused.
            if (v == null) {
                v = inflater
                        .inflate(R.layout.search_gridview_item, null);
                viewHolder = new ResultViewHolder();
                viewHolder.icon = (ImageView) v.findViewById(R.id.iv_app_icon);
                viewHolder.name = (TextView) v.findViewById(R.id.tv_name);
                viewHolder.score = (TextView) v.findViewById(R.id.tv_score);
                viewHolder.status = (TextView) v.findViewById(R.id.tv_status);
                viewHolder.tag = (ImageView) v.findViewById(R.id.iv_tag);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ResultViewHolder) v.getTag();
            }

            final SearchResultNode.SearchResultResNode node = getResNode(pos);
            viewHolder.name.setText(node.title);
            String url = node.poster;
            imageFetcher.loadImage(url, viewHolder.icon);
            double score = node.score;
            // A positive score shows the rating and hides the status text. For 8.5 the text is
            // "8.5", and the span over index 2 to 3 shrinks the "5" to 64% size. A double's string
            // form always has at least three characters, such as "7.0", so that range is in
            // bounds.
            if (score > 0) {
                viewHolder.status.setVisibility(View.INVISIBLE);
                String sco = score + "";
                SpannableString styledText = new SpannableString(sco + "");
                styledText.setSpan(new RelativeSizeSpan(0.64f), 2, 3,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                viewHolder.score.setText(styledText);

                if (score == 0) {
                    viewHolder.score.setVisibility(View.INVISIBLE);

                } else {
                    viewHolder.score.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a positive score the rating is hidden, and the node's update-status text
                // is shown only when it is non-empty.
                viewHolder.score.setVisibility(View.INVISIBLE);
                String updateStatus = node.updateStatus;
                if (updateStatus != null && updateStatus.length() >= 1) {
                    viewHolder.status.setVisibility(View.VISIBLE);
                    viewHolder.status.setText(updateStatus);
                } else {
                    viewHolder.status.setVisibility(View.INVISIBLE);
                }

            }

            return v;
        }
    }

    /**
     * Celebrity results adapter reading mSearchResult.celebrityList. It reuses the movie item
     * layout but sets only the title and poster.
     */
    class CelebAdapter extends BaseAdapter {
        @Override
        public Object getItem(int pos) {
            return getCelebNode(pos);
        }

        @Override
        public int getCount() {
            return mSearchResult.celebrityList.size();
        }

        public SearchResultNode.SearchResultCelbNode getCelebNode(int pos) {
            return mSearchResult.celebrityList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View v, ViewGroup vg) {
            CelebViewHolder mCelebViewHolder;
            if (v == null) {
                v = inflater
                        .inflate(R.layout.search_gridview_item, null);
                mCelebViewHolder = new CelebViewHolder();
                mCelebViewHolder.icon = (ImageView) v
                        .findViewById(R.id.iv_app_icon);
                mCelebViewHolder.name = (TextView) v.findViewById(R.id.tv_name);
                mCelebViewHolder.score = (TextView) v
                        .findViewById(R.id.tv_score);
                mCelebViewHolder.status = (TextView) v
                        .findViewById(R.id.tv_status);
                mCelebViewHolder.tag = (ImageView) v.findViewById(R.id.iv_tag);
                v.setTag(mCelebViewHolder);
            } else {
                mCelebViewHolder = (CelebViewHolder) v.getTag();
            }

            SearchResultNode.SearchResultCelbNode node = getCelebNode(pos);
            mCelebViewHolder.name.setText(node.title);
            String url = node.poster;
            imageFetcher.loadImage(url, mCelebViewHolder.icon);

            return v;
        }
    }

    /**
     * Switches the visible tab. Unlike updateTabBtnState, it always re-attaches the adapter. It
     * then recolours the tab buttons, swaps grid and no-result panel using the stored totals, and
     * moves the tip. It runs from the tab focus listeners and from showTabs.
     */
    private void changeTabBtnState(boolean isShowMovie) {
        if (isShowMovie) {
            if (mSearchGridViewAdapter == null) {
                mSearchGridViewAdapter = new ResultAdapter();
            }
            moveFrameGridView.setAdapter(mSearchGridViewAdapter);
            celebrity_btn
                    .setTextColor(getResources().getColor(
                            R.color.search_tab_btn_unselected_color));
            movie_btn.setTextColor(getResources().getColor(
                    R.color.search_tab_btn_onselected_color));
            // The second argument marks the tab: 1 for movies, 2 for celebrities.
            toggleShowList((0 == mMovieNum) ? true : false, 1);
            adjustTipsPos(false);

        } else {
            if (mSearchGridViewCeleAdapter == null) {
                mSearchGridViewCeleAdapter = new CelebAdapter();
            }
            moveFrameGridView.setAdapter(mSearchGridViewCeleAdapter);

            movie_btn.setTextColor(getResources().getColor(
                    R.color.search_tab_btn_unselected_color));
            celebrity_btn
                    .setTextColor(getResources().getColor(
                            R.color.search_tab_btn_onselected_color));
            toggleShowList((0 == mCeleBrityNum) ? true : false, 2);
            adjustTipsPos(true);
        }
    }

    /**
     * With no items, hides the grid and shows the no-result panel. The suggestion block inside it
     * appears only for type 1, the movie tab. With items, the grid returns and the panel is
     * hidden.
     */
    private void toggleShowList(boolean isGone, int clickedType) {
        if (isGone) {
            moveFrameGridView.setVisibility(View.GONE);
            if (1 != clickedType) {
                nofound_linear_suggest.setVisibility(View.GONE);
            } else {
                nofound_linear_suggest.setVisibility(View.VISIBLE);
            }
            nofound_linear.setVisibility(View.VISIBLE);
        } else {
            moveFrameGridView.setVisibility(View.VISIBLE);
            nofound_linear.setVisibility(View.GONE);
        }

    }

    /**
     * Builds fresh MATCH_PARENT params whose left, right and bottom margins are zero. Only the top
     * margin differs: the search_nofound_layout_marginTop dimension for celebrities, 0 for movies.
     */
    private void adjustTipsPos(boolean isCele) {
        int margin = 0;
        if (isCele) {
            margin = (int) getResources().getDimension(
                    R.dimen.search_nofound_layout_marginTop);
        }
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLayoutParams.setMargins(mLayoutParams.leftMargin, margin,
                mLayoutParams.rightMargin, mLayoutParams.bottomMargin);
        nofound_linear.setLayoutParams(mLayoutParams);
    }

    protected void startTheQueryBakTimerTask(Message msg) {
        // arg1 is the status that onLoadFinished treats as success only when it equals 0.
        int isok = msg.arg1;
        SearchResult reqData = (SearchResult) msg.getData().get(
                SearchResult.class.getName());
        Bundle bundle = msg.getData();
        String reqID = bundle.getString("ReqID");
        LogUtil.logDebug(TAG, "msg1 ret:" + isok + "  req id:" + reqID + " l:"
                + lastSearchWords + "  reqData:" + reqData);
        // A null ReqID is always accepted. Otherwise only the reply to the latest lowercased query
        // is applied. Stale replies are dropped without dismissing the spinner, which stays up
        // until the matching reply arrives.
        if (null == reqID || (null != reqID && reqID.equals(lastSearchWords))) {
            onLoadFinished(isok, reqData);
        }
    }

    /**
     * Builds the new text and sends the request. If current text "AB" meets key "C", the display
     * becomes "ABC" and "abc" is requested. When the current text is the placeholder or empty, the
     * key replaces it, so placeholder plus "A" gives "A". An empty result shows the placeholder
     * and sends nothing unless reSearchDefault forces the default search.
     */
    private void execTypingPad(String allText, String keyText,
            boolean reSearchDefault) {
        if (!allText.equals(defaultSearchStr) && !allText.equals("")) {
            keyText = allText + keyText;
        }
        if (keyText.equals("")) {
            keyText = defaultSearchStr;
        }
        searchInput.setText(keyText);
        // The forced default search always runs, even though the placeholder is what gets
        // displayed.
        if (reSearchDefault) {
            isDefaultSearch = true;
            reqSearchResult("", true);
            mMainHandler.sendEmptyMessageDelayed(DIALOG_SHOW,
                    PROGRESS_DELAY_TIME);
        } else if (!keyText.equals(defaultSearchStr)) {
            reqSearchResult(keyText);
            mMainHandler.sendEmptyMessageDelayed(DIALOG_SHOW,
                    PROGRESS_DELAY_TIME);
        }
    }

    /**
     * Entry point for typed keys. It marks the request as user-typed before delegating, so
     * showTabs takes its non-default branch.
     */
    private void execTypingPad(String allText, String keyText) {
        isDefaultSearch = false;
        execTypingPad(allText, keyText, false);
    }

    /**
     * Any value other than 2 shows the full keypad. Both branches persist searchPadType, so
     * onCreate restores the choice next time.
     */
    private void switchKeyPad() {
        switch (searchPadType) {
        case 2:
            searchtelKeyPad.setVisibility(View.VISIBLE);
            searchallKeyPad.setVisibility(View.GONE);
            switchTelkeybtn.setBackgroundResource(R.drawable.search_transbtn_selected);
            switchAllkeybtn.setBackgroundResource(R.drawable.search_transbtn);
            sharedPreference.putInt(PREFERENCE_KEY, this.searchPadType);
            break;

        default:
            searchallKeyPad.setVisibility(View.VISIBLE);
            searchtelKeyPad.setVisibility(View.GONE);
            switchAllkeybtn.setBackgroundResource(R.drawable.search_transbtn_selected);
            switchTelkeybtn.setBackgroundResource(R.drawable.search_transbtn);
            sharedPreference.putInt(PREFERENCE_KEY, this.searchPadType);
            break;
        }
    }

    /**
     * Inflates one button per label into each pad and attaches the key and click handlers,
     * including those of the switch, clear, space and delete buttons. It expects those buttons to
     * have been found already.
     */
    private void initKeyPad() {
        for (String letter : allKeyPad) {
            LinearLayout a_letter = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.search_allkeypad, null);
            Button letterbtn = (Button) a_letter
                    .findViewById(R.id.allkeypad_letter);
            letterbtn.setText(letter);
            letterbtn.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN for centre or enter types a letter. preventDuplicateEntry
                    // stays set until ACTION_UP, so auto-repeated DOWN events from a held key type
                    // a single character.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                || keyCode == KeyEvent.KEYCODE_ENTER) {
                            String allText = null;
                            if (null != searchInput) {
                                allText = (String) searchInput.getText();
                            }
                            String keyText = (String) ((Button) v).getText();
                            if(!preventDuplicateEntry){
                                execTypingPad(allText, keyText);
                                preventDuplicateEntry = true;
                            }
                            return true;
                        } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                            String keyText = (String) ((Button) v).getText();
                            if("x".equals(keyText)){
                                moveFrameGridView.clearFocus();
                                LogUtil.logDebug(TAG, "clear focus");
                            }
                        }
                    }else if(event.getAction() == KeyEvent.ACTION_UP){
                        preventDuplicateEntry = false;
                    }
                    return false;
                }
            });
            // The X button gets the fixed id search_pad_unique. When DPAD_LEFT leaves the first
            // grid column with the full pad active, dispatchKeyEvent focuses this button. The ==
            // test matches because both operands are the same interned literal.
            if (letter == "X") {
                letterbtn.setId(R.id.search_pad_unique);
            }

            searchallKeyPad.addView(a_letter);
        }

        // On the phone pad, index 0 types its label directly, and every other key opens the popup
        // for its letter group.
        for (int i = 0; i < telKeyPad.length; i++) {
            final String letter = telKeyPad[i];
            LinearLayout a_letter = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.search_telkeypad, null);
            Button letterbtn = (Button) a_letter
                    .findViewById(R.id.telkeypad_letter);
            letterbtn.setText(letter);
            searchtelKeyPad.addView(a_letter);
            if (i == 0) {
                letterbtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String allText = null;
                        if (null != searchInput) {
                            allText = (String) searchInput.getText();
                        }
                        String keyText = (String) ((Button) v).getText();
                        execTypingPad(allText, keyText);
                    }
                });
            } else {
                // Copies the loop index into a final local so the click handler can pick its row
                // of telKeyPadSeparate.
                final int telGroup = i;
                letterbtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View parent) {
                        LinearLayout a_popView = (LinearLayout) LayoutInflater
                                .from(SearchActivity.this).inflate(R.layout.search_padspread, null);
                        // Each press inflates a new row of buttons, one per letter of the group,
                        // with the digit last.
                        for (final String subletter : telKeyPadSeparate[telGroup]) {
                            LinearLayout subsubview = (LinearLayout) LayoutInflater
                                    .from(SearchActivity.this).inflate(
                                            R.layout.search_telkeypad_spread,
                                            null);
                            Button subletterbtn = (Button) subsubview
                                    .findViewById(R.id.telkeypad_spreadletter);
                            subletterbtn.setText(subletter);
                            subletterbtn.setOnKeyListener(new View.OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode,
                                        KeyEvent event) {
                                    boolean isConsumed = false;
                                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                        // BACK, UP and DOWN close the popup and are consumed. LEFT
                                        // and RIGHT stay unconsumed so focus can move between the
                                        // letters. Centre or enter types the letter and then
                                        // closes the popup.
                                        if (keyCode != KeyEvent.KEYCODE_BACK
                                                && keyCode != KeyEvent.KEYCODE_DPAD_UP
                                                && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                                            isConsumed = false;
                                            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                                                String allText = null;
                                                if (null != searchInput) {
                                                    allText = (String) searchInput
                                                            .getText();
                                                }
                                                String keyText = (String) ((Button) v)
                                                        .getText();
                                                execTypingPad(allText, keyText);
                                                telPadSpread.dismiss();
                                                isConsumed = true;
                                            }
                                        } else {
                                            if (telPadSpread != null) {
                                                telPadSpread.dismiss();
                                                LogUtil.logDebug(TAG,
                                                        "dismiss");
                                                isConsumed = true;
                                            }
                                        }
                                    }
                                    return isConsumed;
                                }
                            });
                            a_popView.addView(subsubview);
                        }

                        // The content is replaced before the popup is shown below the pressed key
                        // at the offsets from the dimensions; update then applies the new layout.
                        telPadSpread.setContentView(a_popView);
                        telPadSpread.showAsDropDown(
                                parent,
                                getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.search_popwindow_offsetleft),
                                getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.search_popwindow_offsettop));

                        telPadSpread.update();
                    }
                });
            }
        }

        // Each switch button sets the type, shows its pad, persists the choice through
        // switchKeyPad and reports the type to StatisticsReporter.
        switchAllkeybtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchPadType = 1;
                switchKeyPad();
                StatisticsReporter.getInstance().reportKeypadType("all");
            }
        });

        switchTelkeybtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchPadType = 2;
                switchKeyPad();
                StatisticsReporter.getInstance().reportKeypadType("T9");
            }
        });

        // Clear returns to the movie tab, forces the grid visible and runs the blank default
        // search, which displays the placeholder.
        emptySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMovieTab();
                moveFrameGridView.setVisibility(View.VISIBLE);
                execTypingPad("", "", true);
            }
        });

        // Appends a space. getQueryUrl later encodes it as %20.
        spaceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String allText = null;
                if (null != searchInput) {
                    allText = (String) searchInput.getText();
                }
                execTypingPad(allText, " ");
            }
        });

        // Delete keeps the placeholder as it is and otherwise drops the last character, for
        // example "ABC" to "AB". execTypingPad gets "" as the current text, so the shortened text
        // is used as-is and not appended again.
        dellastSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = null;
                if (null != searchInput) {
                    CharSequence inputText = searchInput.getText();
                    String allText = inputText.toString();
                    int lastText = inputText.length();
                    if (allText.equals(defaultSearchStr)) {
                        text = defaultSearchStr;
                    } else {
                        text = (String) inputText.subSequence(0, --lastText);
                    }
                }
                // Deleting the last character switches to the default search on the movie tab.
                if ("".equals(text)) {
                    isDefaultSearch = true;
                    selectMovieTab();
                }
                LogUtil.logDebug(TAG, "dellastSearch click");
                execTypingPad("", text, isDefaultSearch);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets pending image tasks exit early and un-pauses workers so they can finish, then
        // flushes the cache; onResume clears the early-exit flag again.
        if (null != imageFetcher) {
            imageFetcher.setExitTasksEarly(true);
            imageFetcher.setPauseWork(false);
            imageFetcher.flushCache();
        }
        com.a.a.c.b("SearchActivity");
        com.a.a.c.a(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != imageFetcher) {
            imageFetcher.closeCache();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != imageFetcher) {
            imageFetcher.setExitTasksEarly(false);
        }
        com.a.a.c.a("SearchActivity");
        com.a.a.c.b(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * SHOW takes effect only while the main grid or the suggestion block is visible, so a delayed
     * SHOW does nothing while the error panel or a bare no-result panel is up. Closing always
     * hides the spinner.
     */
    private void trigProgressDialog(boolean isOpen) {
        if (isOpen) {
            if (moveFrameGridView.getVisibility() == View.VISIBLE
                    || nofound_linear_suggest.getVisibility() == View.VISIBLE) {
                showLoading(true);
            }
        } else {
            dismissLoading();
        }
    }

    private void onLoadFinished(int isok, SearchResult reqData) {

        // The dismissal is queued and not run directly; any still-pending SHOW is removed when it
        // is handled.
        mMainHandler.sendEmptyMessage(DIALOG_DISMISS);
        LogUtil.logDebug(TAG, "onLoad Finished isok:" + isok);
        // Success requires status 0 and a non-null result. Anything else hides the results and
        // shows the retry panel.
        if (isok == 0 && null != reqData) {
            LogUtil.logDebug(TAG, "onLoad Finished reqData:" + reqData);
            mSearchResult = reqData;
            // Passes true when both totals are zero, so the movie adapter is attached on either
            // tab.
            updateTabBtnState(reqData.total == 0 && reqData.celebrityTotal == 0);
            search_gridview.setVisibility(View.VISIBLE);
            search_title.setVisibility(View.VISIBLE);
            error_layout.setVisibility(View.INVISIBLE);
            showTabs(reqData.total, reqData.celebrityTotal);
        } else {
            ShowTryDialog(isok);
        }

        LogUtil.logDebug(TAG, "onRefreshComplete");
    }

    /**
     * 根据影片数和演员数切换标签页与无结果提示
     */
    private void showTabs(int movieNum, int celeNum) {

        mMovieNum = movieNum;
        mCeleBrityNum = celeNum;

        // A default-search reply shows the filter info line, hides tabs and no-result panel, and
        // clears the flag, so the next reply goes through the tab logic.
        if (isDefaultSearch) {
            isDefaultSearch = false;
            tv_filter_info.setVisibility(View.VISIBLE);
            gridview_tabs.setVisibility(View.GONE);
            moveFrameGridView.setVisibility(View.VISIBLE);
            nofound_linear.setVisibility(View.GONE);
        } else {
            // No movies: the no-result grid gets the movie adapter once and is only notified
            // afterwards. If celebrities exist, the celebrity tab is selected.
            if (0 == movieNum) {
                if (nofound_gridview_content.getAdapter() == null) {
                    nofound_gridview_content.setAdapter(mSearchGridViewAdapter);
                } else {
                    mSearchGridViewAdapter.notifyDataSetChanged();
                }
                // The no-result message quotes the query upper-cased, so "abc" appears as "ABC".
                no_found_tip
                        .setText("抱歉，没有搜索到“"
                                + lastSearchWords.toUpperCase(Locale
                                        .getDefault()) + "”的相关内容");
                if (0 != celeNum) {
                    isShowMovie = false;
                    changeTabBtnState(isShowMovie);
                }

            }

            // No celebrities: if movies exist, the movie tab is selected. For example, 0 movies
            // and 3 celebrities leaves the celebrity grid visible with its tabs.
            if (0 == celeNum) {
                no_found_tip
                        .setText("抱歉，没有搜索到“"
                                + lastSearchWords.toUpperCase(Locale
                                        .getDefault()) + "”的相关内容");
                if (0 != movieNum) {
                    isShowMovie = true;
                    changeTabBtnState(isShowMovie);
                }
            }

            // When the current tab has no results, the grid is hidden and the no-result panel
            // shown; on the movie tab the suggestion block is shown as well.
            if (isShowMovie) {
                if (0 == movieNum) {
                    gridview_tabs.setVisibility(View.INVISIBLE);
                    moveFrameGridView.setVisibility(View.GONE);
                    nofound_linear_suggest.setVisibility(View.VISIBLE);
                    nofound_linear.setVisibility(View.VISIBLE);
                } else {
                    gridview_tabs.setVisibility(View.VISIBLE);
                    moveFrameGridView.setVisibility(View.VISIBLE);
                    nofound_linear.setVisibility(View.GONE);
                }

            } else {
                if (0 == celeNum) {
                    gridview_tabs.setVisibility(View.INVISIBLE);
                    nofound_linear_suggest.setVisibility(View.GONE);
                    moveFrameGridView.setVisibility(View.GONE);
                    nofound_linear.setVisibility(View.VISIBLE);
                } else {
                    gridview_tabs.setVisibility(View.VISIBLE);
                    moveFrameGridView.setVisibility(View.VISIBLE);
                    nofound_linear.setVisibility(View.GONE);
                }

            }
            // Runs last in every non-default branch and makes the tabs visible again, overriding
            // the INVISIBLE set just above.
            setFilterTextView(movieNum, celeNum);
        }
    }

    /**
     * Hides the filter info line and labels the tabs with their totals. Totals of 12 and 0 give
     * "影片(12)" and "演员(0)"; a negative total leaves its label without a count.
     */
    private void setFilterTextView(int movieNum, int celeNum) {
        tv_filter_info.setVisibility(View.GONE);
        gridview_tabs.setVisibility(View.VISIBLE);
        String movieText = "影片";
        String celeText = "演员";
        if (movieNum >= 0) {
            movieText = movieText + "(" + movieNum + ")";
        }
        if (celeNum >= 0) {
            celeText = celeText + "(" + celeNum + ")";
        }
        movie_btn.setText(movieText);
        celebrity_btn.setText(celeText);
    }

    /**
     * Hides the results and title, shows the error panel and puts focus on retry, so one centre
     * press repeats the request.
     */
    private void ShowTryDialog(int isok) {
        LogUtil.logDebug(TAG, " 搜索失败 返回值：" + isok);
        search_gridview.setVisibility(View.INVISIBLE);
        search_title.setVisibility(View.INVISIBLE);
        error_layout.setVisibility(View.VISIBLE);
        retry_btn.requestFocus();
    }

    /**
     * A user-typed request, never marked as default.
     */
    private void reqSearchResult(String date) {
        reqSearchResult(date, false);
    }

    private void reqSearchResult(String date, boolean isDefault) {
        LogUtil.logDebug(TAG, "req SearchResult search wrod:" + date);
        // The query is lowercased and stored before the request goes out, so the reply's ReqID can
        // be compared against the same text.
        date = date.toLowerCase(Locale.getDefault());
        lastSearchWords = date;
        // Asks for eight suggestions. The default search appends type=default to the same URL with
        // an empty query.
        String url = getQueryUrl(date, 8);
        if (isDefault) {
            url += "&type=default";
        }
        LogUtil.logDebug(TAG, "req SearchResult url = " + url);
        mMediaLibManager.requestSearchResult(mMainHandler, url, date);

    }

    /**
     * Only spaces are escaped, so "a b" becomes "a%20b". MessageFormat then puts the query in {0}
     * and the size in {1}.
     */
    private String getQueryUrl(String query, int sug_size) {
        try {
            query = query.replace(" ", "%20");
        } catch (Exception e) {
            LogUtil.logDebug(TAG, e.toString());
        }
        String url = "http://suggest.video.example/ac/suggest?wd={0}&size={1}";
        return MessageFormat.format(url, query, sug_size);
    }

    /**
     * Visible only after a default-search reply; setFilterTextView hides it once tabs with counts
     * appear.
     */
    TextView tv_filter_info;

    /**
     * Finds the result views and wires the tab focus, item click, selection and retry handlers.
     * Focusing a tab button switches content immediately, so DPAD_UP from the grid's top row
     * changes tabs through these listeners.
     */
    private void initViews() {
        tv_filter_info = (TextView) findViewById(R.id.tv_filter_info);

        search_gridview = (LinearLayout) findViewById(R.id.search_gridview);
        search_title = (RelativeLayout) findViewById(R.id.search_title);
        no_found_tip = (TextView) findViewById(R.id.no_found_tip);
        movie_btn = (Button) findViewById(R.id.movie_btn);
        gridview_tabs = (LinearLayout) findViewById(R.id.gridview_tabs);
        nofound_linear_suggest = (LinearLayout) findViewById(R.id.nofound_linear_suggest);
        celebrity_btn = (Button) findViewById(R.id.celebrity_btn);
        movie_btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    isShowMovie = true;
                    changeTabBtnState(isShowMovie);
                }
            }
        });

        celebrity_btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    isShowMovie = false;
                    changeTabBtnState(isShowMovie);
                }
            }
        });

        moveFrameGridView = (MoveFrameGridView) findViewById(R.id.gridview_content);
        moveFrameGridView.setImageLoader(imageFetcher);
        moveFrameGridView.setFlingEnabled(false);
        moveFrameGridView.setIncludePadding(false);

        nofound_gridview_content = (MoveFrameGridView) findViewById(R.id.nofound_gridview_content);

        // Starts on the movie tab, so the first reply fills the movie adapter.
        selectMovieTab();

        PLA_AdapterView.OnItemClickListener itemClickListener = new PLA_AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(PLA_AdapterView<?> parent, View v, int position,
                    long id) {
                // Without a network only a toast is shown. Otherwise, on the movie tab the detail
                // screen opens for the node's movieId; on the celebrity tab
                // SearchActorListActivity opens with the celebrity's title as the "name" extra.
                if(ToastUtil.isNetworkAvailable()){
                    if (isShowMovie) {
                        SearchResultNode.SearchResultResNode node = (SearchResultNode.SearchResultResNode) moveFrameGridView
                                .getAdapter().getItem(position);
                        VideoDetailManager.open(SearchActivity.this, new VideoDetailManager.DetailParams(node.movieId));
                    } else {
                        SearchResultNode.SearchResultCelbNode node = (SearchResultNode.SearchResultCelbNode) moveFrameGridView
                                .getAdapter().getItem(position);
                        Intent intent = new Intent(SearchActivity.this,SearchActorListActivity.class);
                        LogUtil.logDebug(TAG, "onItemClick movieid = "+node.celebrityId);
                        intent.putExtra("name", node.title);
                        startActivity(intent);
                    }
                }else{
                    ToastUtil.showToast(SearchActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
                }

            }
        };

        // Marquees the selected item's title and turns the previous one back to an end ellipsis.
        // Both grids share this instance, so selectedView may come from either grid.
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            private View selectedView = null;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                LogUtil.logDebug(TAG, "parent:" + parent + ",view:" + view
                        + ",position:" + position + ",id:" + id);
                if (null != selectedView) {
                    TextView tView = (TextView) selectedView
                            .findViewById(R.id.tv_name);
                    tView.setEllipsize(TextUtils.TruncateAt.END);
                    tView.setMarqueeRepeatLimit(0);
                }
                if (null != view) {
                    TextView tView = (TextView) view.findViewById(R.id.tv_name);
                    tView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tView.setMarqueeRepeatLimit(10000);
                    selectedView = view;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                LogUtil.logDebug(TAG, "parent:" + parent);
                selectedView = null;
            }
        };

        MultiColumnFootListView.LoadMoreListener mLoadMoreListener = new MultiColumnFootListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                moveFrameGridView.getVisibility();
                nofound_gridview_content.getVisibility();
            }
        };

        moveFrameGridView.setLoadMoreListener(mLoadMoreListener);
        moveFrameGridView.setOnItemClickListener(itemClickListener);
        moveFrameGridView.setOnItemSelectedListener(itemSelectedListener);
        nofound_gridview_content.setOnItemClickListener(itemClickListener);
        nofound_gridview_content.setLoadMoreListener(mLoadMoreListener);
        nofound_gridview_content.setOnItemSelectedListener(itemSelectedListener);

        loadingLayout = (LinearLayout) findViewById(R.id.loading);
        nofound_linear = (LinearLayout) findViewById(R.id.nofound_linear);
        image = (ImageView) findViewById(R.id.loading_img);
        error_layout = (LinearLayout) findViewById(R.id.error_layout);
        retry_btn = (Button) findViewById(R.id.retry_btn);

        // Retry posts the delayed spinner, repeats lastSearchWords with the same default flag, and
        // hides the error panel until the reply decides again.
        retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainHandler.sendEmptyMessageDelayed(DIALOG_SHOW,
                        PROGRESS_DELAY_TIME);
                reqSearchResult(lastSearchWords, isDefaultSearch);
                error_layout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Builds a rotation from 0 to 360 degrees about the image centre on the first call. It lasts
     * one second, repeats without end (-1), and turns at a linear rate. Every call restarts it and
     * shows the loading layout.
     */
    private void showLoading(boolean isOpen) {
        if(anim == null){
            anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setRepeatCount(-1);
            anim.setDuration(1000);
            anim.setInterpolator(new LinearInterpolator());
        }

        LogUtil.logDebug(TAG, "show tips:" + isOpen);
        image.startAnimation(anim);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void dismissLoading() {
        LogUtil.logDebug(TAG, "dismissLoading");
        image.clearAnimation();
        loadingLayout.setVisibility(View.INVISIBLE);
    }

    Timer timer;

    TimerTask task;
    /**
     * Set on the first ACTION_DOWN of a full-pad key and cleared on ACTION_UP, so a held key types
     * once.
     */
    private boolean preventDuplicateEntry;
    /**
     * Grid geometry is computed for every event. The row is pos / columns, and the bottom row is
     * the one holding the last item. With 6 columns and 20 items, pos 14 is row 2 while the last
     * row is 3; pos 18 is on the bottom row. currentItem is the on-screen child, found by
     * subtracting the first visible position.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean intercepted = false;
        int action = event.getAction();
        int currentItemPos = moveFrameGridView.getCurrentPosition();
        int mNumColumns = moveFrameGridView.getColumnCount();
        int itemTotalCount = moveFrameGridView.getCount();
        boolean isTheBottomOfMoveFrameGridView;
        isTheBottomOfMoveFrameGridView = (currentItemPos / mNumColumns) == ((itemTotalCount - 1) / mNumColumns) ? true : false;
        View currentItem = moveFrameGridView
                .getChildAt(currentItemPos
                        - moveFrameGridView.getFirstVisiblePosition());

        if (action == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (moveFrameGridView.hasFocus()) {
                    // The row below the current one, since the integer division truncates. With
                    // pos 8 and 6 columns this is row 2, so items 12 to 23 are preloaded where
                    // they exist.
                    int currentLevel = (int) (Math.floor(currentItemPos
                            / mNumColumns) + 1);
                        if (isTheBottomOfMoveFrameGridView) {
                            ToastUtil.shakeView(
                                    ShakeAnimation.ShakeDirection.UP_DOWN,
                                    currentItem, SearchActivity.this);
                        }

                    // 预加载下面两行的海报
                    if (!isTheBottomOfMoveFrameGridView) {
                        int count = mSearchResult.resList.size();

                        // Preloads up to two rows of posters below the focus. Indexes at or past
                        // the list size are skipped.
                        for (int i = 0; i < mNumColumns * 2; i++) {
                            if (i + mNumColumns * currentLevel < count) {
                                SearchResultNode.SearchResultResNode node = mSearchResult.resList
                                        .get(i + mNumColumns * currentLevel);
                                if (null != node) {
                                    imageFetcher.preloadImage(node.poster);
                                }
                            }

                        }

                    }
                }
                if (nofound_gridview_content.hasFocus()) {
                    int nofoundContentPos = nofound_gridview_content.getCurrentPosition();
                    int nofoundContentNumColumns = nofound_gridview_content
                            .getColumnCount();
                    int nofoundContentItemTotalCount = nofound_gridview_content
                            .getCount();
                    Boolean isTheBottomOfNofoundGridView = nofoundContentPos
                            / nofoundContentNumColumns == (nofoundContentItemTotalCount - 2)
                            / nofoundContentNumColumns ? true : false;
                    View currentNofoundItem = nofound_gridview_content
                            .getChildAt(nofoundContentPos
                                    - nofound_gridview_content.getFirstVisiblePosition());
                    if (isTheBottomOfNofoundGridView) {
                        ToastUtil.shakeView(ShakeAnimation.ShakeDirection.UP_DOWN,
                                currentNofoundItem, SearchActivity.this);
                    }
                }
                // DOWN on either keypad switch button is swallowed, so focus cannot leave them
                // downward.
                if (switchAllkeybtn.hasFocus() || switchTelkeybtn.hasFocus()) {
                    intercepted = true;
                } else {
                    intercepted = super.dispatchKeyEvent(event);
                }

                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {
                boolean isTheTopOfMoveFrameGridView;
                isTheTopOfMoveFrameGridView = (currentItemPos / mNumColumns) == 0 ? true
                        : false;

                if (moveFrameGridView.hasFocus()) {
                    // On the top row with tabs shown, focus goes to the current tab button, and
                    // the event still passes on afterwards. Without tabs the item shakes and the
                    // key is consumed.
                    if (isTheTopOfMoveFrameGridView
                            && gridview_tabs.getVisibility() == View.VISIBLE) {
                        if (isShowMovie) {
                            movie_btn.requestFocus();
                        } else {
                            celebrity_btn.requestFocus();
                        }
                    } else if (isTheTopOfMoveFrameGridView) {
                        ToastUtil.shakeView(
                                ShakeAnimation.ShakeDirection.UP_DOWN,
                                currentItem, SearchActivity.this);
                        return true;
                    }
                }
                if (nofound_gridview_content.hasFocus()) {

                    int nofoundContentPos = nofound_gridview_content.getCurrentPosition();
                    int nofoundContentNumColumns = nofound_gridview_content
                            .getColumnCount();
                    boolean isTheTopOfNofoundGridView = nofoundContentPos
                            / nofoundContentNumColumns == 0 ? true : false;
                    View currentNofoundItem = nofound_gridview_content
                            .getChildAt(nofoundContentPos
                                    - nofound_gridview_content.getFirstVisiblePosition());
                    // On the no-result grid's top row with tabs visible, the item shakes and the
                    // key is consumed.
                    if (gridview_tabs.getVisibility() == View.VISIBLE
                            && isTheTopOfNofoundGridView) {
                        ToastUtil.shakeView(ShakeAnimation.ShakeDirection.UP_DOWN,
                                currentNofoundItem, SearchActivity.this);
                        return true;
                    }
                }
                intercepted = super.dispatchKeyEvent(event);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (moveFrameGridView.hasFocus()) {
                    int leftColumnNum;
                    // A position divisible by the column count is in the first column, for example
                    // pos 12 with 6 columns.
                    leftColumnNum = (currentItemPos % mNumColumns == 0) ? 0
                            : 1;
                    // Leaving the first column clears grid focus and, on the full pad only,
                    // focuses the X key. The key is consumed on either pad.
                    if (leftColumnNum == 0) {
                        moveFrameGridView.clearFocus();
                        if (findViewById(R.id.search_pad_unique) != null &&
                            searchPadType ==1) {
                            findViewById(R.id.search_pad_unique)
                                    .requestFocus();
                        }
                        intercepted = true;
                        break;
                    }
                }
                intercepted = super.dispatchKeyEvent(event);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                boolean isTheRightOfMoveFrameGridView;
                if (moveFrameGridView.hasFocus()) {

                    // Only the very last item blocks RIGHT; every other item moves normally,
                    // including past row ends.
                    isTheRightOfMoveFrameGridView = (currentItemPos == itemTotalCount - 1) ? true
                            : false;
                    if (isTheRightOfMoveFrameGridView) {
                        ToastUtil.shakeView(ShakeAnimation.ShakeDirection.LEFT_RIGHT,
                                    currentItem, SearchActivity.this);
                        intercepted = true;
                        break;
                    }

                }
                // RIGHT on the phone-pad switch button is consumed, and focus moves to the visible
                // grid 100 ms later through the handler.
                if (switchTelkeybtn.hasFocus()){
                    mMainHandler.sendEmptyMessageDelayed(SET_GRIDVIEW_FOCUS_DELAY, 100);
                    intercepted = true;
                    break;
                }

                intercepted = super.dispatchKeyEvent(event);
                break;
            }

            default:
                intercepted = super.dispatchKeyEvent(event);
                break;
            }
        } else {
            // Key-up and other actions skip all the edge logic and go straight to the default
            // dispatch.
            intercepted = super.dispatchKeyEvent(event);
        }
        return intercepted;
    }

    @Override
    public void onRefresh() {
        
    }
}
