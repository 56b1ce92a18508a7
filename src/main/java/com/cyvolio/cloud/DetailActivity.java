/*
 * Shows the detail screen for one video, driven by a TV remote. VideoDetailManager, a singleton,
 * supplies the detail, the episode sublist, the play history, the related titles and the favourite
 * state through the DetailDelegate callbacks, and this screen renders them into labelled text
 * rows, a play-button caption, a related-titles grid and an episode overlay. onCreate reads the
 * request params from the manager and finishes at once if the movie id is null or there is no
 * network. Otherwise initView either replays data the manager already holds or shows a progress
 * dialog until the callbacks arrive. A Handler carries the favourite-toggle results and the
 * delayed, retried feeding of episode data into DetailEpisodeFragment.
 */
package com.cyvolio.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.Analytics;
import com.android.bitmapfun.cache.CacheBitmapFetcher;
import com.android.bitmapfun.cache.UrlImageRequest;
import com.cyvolio.cloud.constants.ErrorMessages;
import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.Detail;
import com.cyvolio.cloud.model.PlayingHistoryList;
import com.cyvolio.cloud.model.Relations;
import com.cyvolio.cloud.model.RelationsNode;
import com.cyvolio.cloud.model.Sublist;
import com.cyvolio.cloud.model.SublistRes;
import com.cyvolio.cloud.model.VideoDetailInfo;
import com.cyvolio.cloud.model.play.WebPlayRecord;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.player.info.VideoInfo;
import com.cyvolio.cloud.player.info.VideoInfoHolder;
import com.cyvolio.cloud.provider.stats.PlayerController;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PlayRecordCache;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ShakeAnimation;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.widget.MoveFrameGridView;
import com.cyvolio.cloud.widget.OptionMenuPopup;
import com.cyvolio.cloud.widget.PLA_AdapterView;
import com.cyvolio.cloud.widget.SlideGridView;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailActivity extends FragmentActivity implements VideoDetailManager.DetailDelegate,SlideGridView.OnRefreshListener
{
	/**
	 * Passed to PlaybackLauncher.playDetail as the module id on each play click; nothing in this
	 * class reassigns it.
	 */
	private StatisticsReporter.ModuleId mCurrentModuleId = StatisticsReporter.ModuleId.HomePage;
	private static final int DELAY_INIT_EPISODFRAGMENT = 12306;
	/**
	 * Handler what-code that reruns initPickEpisodeData after a delay; used for both the first
	 * attempt and each retry.
	 */
	private static final int DELAY_INIT_EPISODE = 12307;
	
	/**
	 * Becomes true once the first episode fragment has been added, so later calls to
	 * initPickEpisodeFragment know there is an old fragment to remove first.
	 */
	private boolean isDetailEpisodeInited = false;
	private TextView mainTitle,score_text;
	private TextView maindetail, mainsubtitle1, mainsubtitle2, mainsubtitle3,
			mainsubtitle4, mainsubupdate,mainsubdirector;
	private TextView playbtn,relate_tips;;
	private ImageView mainimg,detail_tips;
	private Button pickbtn,favouritebtn;
	private RelativeLayout episodeLayout,bg_layout;
	private View maskLayer;
	private LinearLayout play_layaout;
	private DetailEpisodeFragment mDetailEpisodeFragment;
	/** The episodes that PickEpisodeActivity shows. */
	public static VideoDetailInfo videoDetailInfo;
	private FragmentManager mFragmentManager;
	/**
	 * movieid, channel and channel_type are copied from the manager's params in onCreate; channel
	 * comes from params.title and channel_type from params.subtitle. Both are forwarded into
	 * MovieDetail on play.
	 */
	private String movieid ; 
	private String channel;
	private String channel_type ;
	/**
	 * Poster URL of the detail on screen, set by displayInfo. onResume reloads it into mainimg and
	 * the play click passes it as extra info.
	 */
	private String mPostUrl;
	private MoveFrameGridView moveFrameGridView;
    private RelationsAdapter mDetailGridViewAdapter;
	private VideoDetailManager videDetailDataMgr;
	/**
	 * Current data from the delegate callbacks; sublist is the episode list and playlist the play
	 * history, which is cleared when a related title is chosen or when it matches no sublist
	 * entry.
	 */
	private Detail detail;
	private Sublist sublist;
	private PlayingHistoryList.PlayingHistory playlist;
	private Relations relations;
	private PlaybackLauncher playerLauncher;
	public ProgressBarDialog pdDialog;
	/**
	 * Counts failed setEpisodeData attempts; once it exceeds MAX_EPISODE_RETRY_TIMES the screen
	 * gives up and closes.
	 */
	private static final int MAX_EPISODE_RETRY_TIMES = 5;
	private int init_episode_times = 0;
	
	private HistoryDao mDbManager;
	private OptionMenuPopup mOptionsMenuWindow;
	private int itemId = 0;
	private int maxSize = 0;
	String TAG = DetailActivity.class.getSimpleName();

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if(ToastUtil.isNetworkAvailable(DetailActivity.this) == false)
			{
				ToastUtil.showToast(DetailActivity.this,"当前无可用的网络",Toast.LENGTH_SHORT);
			}else
			{
				ToastUtil.showProgressDialog(pdDialog, "正在获取详情");
				playlist = null;
				videDetailDataMgr.requestDetail(relations.relations.get(position).movieid);
				initPickEpisodeFragment();
			}
		}
	};
	
	@Override
    public void onRefresh()
    {
 
    }

	/**
	 * The manager and the DAO are obtained before super.onCreate. If the params are missing, the
	 * movie id is null or the network is down, the catch logs the step recorded in stepString and
	 * finishes, so no delegate is set and no views are initialised.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		videDetailDataMgr = VideoDetailManager.getInstance();
		mDbManager = new HistoryDao(this);
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.movie_detail);
		String stepString = "error at getting info";
		try
		{
			// The screen relies on params already being populated on the shared manager; any
			// exception while reading them lands in the catch with the matching step text.
			VideoDetailManager.DetailParams params = videDetailDataMgr.params;
			stepString = "error at getting movieid";
			movieid = params.movieId;
			stepString = "error at getting channel";
			channel = params.title ;
			stepString = "error at getting channel_type";
			channel_type = params.subtitle;
			stepString = "on create error";

			// Throwing here routes every abort reason through the same log-and-finish path.
			if(movieid == null) throw new Exception("got null movie!");
			if(ToastUtil.isNetworkAvailable(this) == false)
			{
				 ToastUtil.showToast(this,"当前无可用的网络",Toast.LENGTH_SHORT);
				 throw new Exception("no usable network!");
			}
		}catch(Exception e){
			LogUtil.logDebug("mzh","error:"+e+" error log:"+stepString);
			finish();
			return;
		}
		// The delegate is registered before initView, so callbacks from requests started later
		// reach this activity.
		videDetailDataMgr.setDelegate(this);
		initView();
	}

	/**
	 * Handles clicks for the play layout, the pick button and the favourite button; the play
	 * branch builds a MovieDetail and hands it to PlaybackLauncher.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			SublistRes playRes = null;
			int episode = 0; //当有的影片没有sublist res


			switch (v.getId())
	    	{
	    	case R.id.lly_app_download:

	    		// Playing needs both the detail and its sublist; without them the click is
	    		// ignored.
	    		if(detail==null || sublist==null) return;

				LogUtil.logDebug("mzh","play click start sb:" + sublist.res.size());
				// If the play history matches an entry, that entry and its episode number are
				// used. Otherwise the first sublist entry is played with episode 0. For example,
				// history for another quality finds no entry, so res[0] is played from episode 0.
				playRes = getEpisode();
				if(playlist!=null && playRes!=null)
					episode = playRes.episode;
				else if( sublist.res.size()>0)
					playRes = sublist.res.get(0);
				MovieDetail passDetail = new MovieDetail(detail.type, detail.movieid, playRes.submovieid, episode,detail.title, playRes.episode_title);
				passDetail.channel = channel;
				passDetail.channelType = channel_type;
				passDetail.setExtraInfo(mPostUrl);

    			// The movie id and the chosen submovieid are published through the VideoInfoHolder
    			// singleton before the launcher starts.
    			VideoInfo videoInfo=new VideoInfo();
    			videoInfo.setRedirectUrl(movieid);
				videoInfo.setCookie(playRes.submovieid);
				VideoInfoHolder.getInstance().setVideoInfo(videoInfo);

				playerLauncher = new PlaybackLauncher(DetailActivity.this);
				playerLauncher.playDetail(passDetail, mCurrentModuleId.getId());
			
	    		break;
	    	case R.id.pickbtn:
	    		clickPickBtn();
	    		break;
			// There is no break here, so execution continues into default, which only breaks.
			case R.id.favouritebtn:
				clickLoveBtn();
	    	default:
	    		break;
	    	}
		}
	};
	

   /**
    * Public flag read by the handler on a successful favourite response: true removes the pending
    * node, false records it as collected.
    */
   public boolean isDel=false;
   /**
    * Runs on the main thread, so the favourite results and the delayed episode initialisation can
    * update views directly.
    */
   private Handler handler=new Handler(){
    	
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what)
			{
				// Result of a favourite toggle; obj is a String. "SESS_CODE" means success; any
				// other value is parsed with Integer.parseInt as an error code, so it must be
				// numeric.
				case 1100:
					String response = (String) msg.obj;
					if(response!=null && response.equals("SESS_CODE"))
					{
						pdDialog.dismiss();
						if(isDel)
						{
							// On removal, the pending node is dropped from the manager's in-memory
							// list, the local history DB and the play-record cache, and the button
							// returns to the unfavourited look.
							videDetailDataMgr.favouriteList.remove(videDetailDataMgr.pendingNode);
							mDbManager.removeHistoryOrFavourite(videDetailDataMgr.pendingNode);
							PlayRecordCache.removeCollectRecord(videDetailDataMgr.pendingNode.getMovieid());
							favouritebtn.setBackgroundResource(R.drawable.detial_love_btn_selector);
							favouritebtn.setText("收 藏");
						}
						else
						{
							// On addition, a WebPlayRecord built from the pending node's fields
							// goes into the cache, and the button switches to the favourited look.
							WebPlayRecord record = new WebPlayRecord();
							record.setMovieId(videDetailDataMgr.pendingNode.getMovieid());
							record.setTitle(videDetailDataMgr.pendingNode.getPoster());
							record.setReferrer(videDetailDataMgr.pendingNode.getEpisodes());
							record.setType(videDetailDataMgr.pendingNode.getType());
							record.setMovieName(videDetailDataMgr.pendingNode.getTitle());
							PlayRecordCache.addCollectRecord(record);

							favouritebtn.setBackgroundResource(R.drawable.detial_loved_btn_selector);
							favouritebtn.setText("已收藏");
						}
					} else
					{
						// On failure the pending node is cleared, while the success paths keep it;
						// the toast shows the mapped error text followed by the raw code.
						videDetailDataMgr.pendingNode=null;
						pdDialog.dismiss();
						msg.obj=ErrorMessages.getErrorMessage(Integer.parseInt((String) msg.obj))+"操作失败！"+(String) msg.obj;
						ToastUtil.showToast(DetailActivity.this,(String) msg.obj, 0);
					}	
					break;
				case DELAY_INIT_EPISODE:
					initPickEpisodeData(); 
					break;
				default:
		           	break;
			}	
          }   
    };
      
    
    /**
     * Creates the progress dialog before anything else, because the callbacks replayed below, and
     * displayInfoD, dismiss it. Then it wires the buttons and the grid, adds the episode fragment,
     * records the screen size and creates the menu popup.
     */
    private void initView()
    {
		pdDialog = new ProgressBarDialog(this);
		mainTitle = (TextView) findViewById(R.id.maintitle);	
		score_text=(TextView) findViewById(R.id.score_text);
		relate_tips=(TextView) findViewById(R.id.relate_tips);
		play_layaout = (LinearLayout)findViewById(R.id.lly_app_download);
		playbtn = (TextView) findViewById(R.id.playbtn);
		pickbtn = (Button) findViewById(R.id.pickbtn);
		episodeLayout = (RelativeLayout) findViewById(R.id.layout_fragment_episode);
		maskLayer = findViewById(R.id.mask);
		favouritebtn = (Button) findViewById(R.id.favouritebtn);

		bg_layout=(RelativeLayout) findViewById(R.id.bg_layout);
		play_layaout.setOnClickListener(listener);
		pickbtn.setOnClickListener(listener);
		favouritebtn.setOnClickListener(listener);

		
		moveFrameGridView = (MoveFrameGridView)findViewById(R.id.pull_gridview_content);
		
		// Choosing a related title requests its detail and clears the old history. It also
		// rebuilds the episode fragment so stale episodes are not shown, and makes the play layout
		// focusable again.
		moveFrameGridView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id)
			{
				if(ToastUtil.isNetworkAvailable(DetailActivity.this) == false)
				{
					ToastUtil.showToast(DetailActivity.this,"当前无可用的网络",Toast.LENGTH_SHORT);
				}else
				{
					ToastUtil.showProgressDialog(pdDialog, "正在获取详情");
					playlist = null;
					videDetailDataMgr.requestDetail(relations.relations.get(position).movieid);
					initPickEpisodeFragment();
					play_layaout.setFocusable(true);
					play_layaout.setClickable(true);
					moveFrameGridView.clearFocus();
				}
			}
		});

		initPickEpisodeFragment();
		
		Display display = getWindowManager().getDefaultDisplay();
		// Screen size goes into the static Settings fields, where other code can read it.
		Settings.screenWidth = display.getWidth();
		Settings.screenHeight = display.getHeight();
		
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		LayoutInflater inflater = LayoutInflater.from(this);
    	final View rootView = this.findViewById(R.id.bg_layout);
    	mOptionsMenuWindow = new OptionMenuPopup(this, inflater, rootView);
    	
    	// Cached data is replayed in callback order. The detail must come first, because doGotList
    	// and doGotPlayList only render when detail is set. doGotPlayListD may receive a null
    	// list.
    	Detail detDetail = videDetailDataMgr.getDetail();//previous detail
    	if(detDetail!=null)
    	{
    		displayInfoD(detDetail);
    		PlayingHistoryList.PlayingHistory playhistory = videDetailDataMgr.getPlayHistory();
    		Sublist list = videDetailDataMgr.getSublist();
    		if(list != null)
    			doGotList(list);
    		if(playhistory != null)
    			doGotPlayListD(list,playhistory);
    		Relations relations = videDetailDataMgr.getRelations();
    		if(relations!=null)
    			displayRelationsD(relations);
    		doGotFavourateD(videDetailDataMgr.hasFavourite());
    	}else
    	{
    		// A recorded error closes the screen through doGotNullInfo; otherwise the progress
    		// dialog stays up until the delegate callbacks arrive.
    		if(videDetailDataMgr.hasError())
    			doGotNullInfo();//prompt, finish activity
    		else {
                try {
                	ToastUtil.showProgressDialog(pdDialog,"正在获取详情");
         		}
    			catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
   
	
    /**
     * Removes the previous episode fragment, if any, and adds a fresh one into
     * layout_fragment_episode. commit() only schedules each transaction, so the new fragment is
     * not necessarily attached when this returns.
     */
    private void initPickEpisodeFragment()
	{
		
		if(isDetailEpisodeInited == true)
		{
			removeFragment(mDetailEpisodeFragment);
		} else
		{
			isDetailEpisodeInited = true;
		}
		mDetailEpisodeFragment = new DetailEpisodeFragment();
		addFragment(R.id.layout_fragment_episode, mDetailEpisodeFragment);
	}
	
	/**
	 * Does nothing for a null or empty sublist. If setEpisodeData throws, the handler retries
	 * after 100 ms. The counter is incremented before the check: failures 1 to 5 schedule a retry,
	 * and failure 6 skips the retry and closes the screen through doGotNullList, so there are six
	 * attempts in all.
	 */
	private void initPickEpisodeData()
	{
		if(sublist != null && sublist.res.size() > 0)
		{
			try
			{
				LogUtil.logDebug("mzh","init pick episode data.");
				mDetailEpisodeFragment.setEpisodeData(sublist, detail.movieid,detail.type, detail.title, playlist, this);
			}catch(Exception e){
				LogUtil.logDebug("mzh","浮层初始化重试"+" times:"+init_episode_times);
				init_episode_times++;
				if(init_episode_times<=MAX_EPISODE_RETRY_TIMES)
					handler.sendEmptyMessageDelayed(DELAY_INIT_EPISODE, 100);
			}
			if(init_episode_times>MAX_EPISODE_RETRY_TIMES)
			{
				LogUtil.logDebug("mzh","浮层初始化失败");
				doGotNullList();
			}	
		}
	}


	/**
	 * Sets the global debug flag, then toggles through the manager, which also gets the handler.
	 * When the user is not logged in, the returned state updates the button at once, and a new
	 * favourite is reported to PlayerController. When logged in, the button is left as is here and
	 * the handler updates it on a success response.
	 */
	private void clickLoveBtn()
	{
		XlShareApplication.debugEnabled = true;
		boolean re = videDetailDataMgr.toggleFavourite(handler, this);
		if(!UserManager.getInstance().isLogined())
		{
			if(!re)
			{
				favouritebtn.setBackgroundResource(R.drawable.detial_love_btn_selector);
				favouritebtn.setText("收 藏");
			}
			else
			{
				favouritebtn.setBackgroundResource(R.drawable.detial_loved_btn_selector);
				favouritebtn.setText("已收藏");
                PlayerController.getInstance().onFavouriteAdded();
			}
		}
	}
	
	/**
	 * With episodes available, this refreshes the fragment's grid, shows the overlay and mask, and
	 * makes the three buttons unfocusable so D-pad focus stays in the overlay; Back restores them
	 * in onKeyDown. Without episodes it shows a toast and asks the manager to refresh the detail.
	 */
	private void clickPickBtn()
	{
		if(sublist != null && sublist.res.size() > 0)
		{
			mDetailEpisodeFragment.showEpisodes();// refresh episode grid view
			episodeLayout.setVisibility(View.VISIBLE);
			maskLayer.setVisibility(View.VISIBLE);
			play_layaout.setFocusable(false);
			pickbtn.setFocusable(false);
			favouritebtn.setFocusable(false);
			
		} else
		{
			ToastUtil.showToast(this, "正在为您获取选集信息",0);
			videDetailDataMgr.refreshDetail();
		}
	}
  
		
		

	@Override
	public void onPause()
	{
		super.onPause();
		// Page-end and pause analytics pair with the page-start and resume calls in onResume.
		Analytics.onPageEnd("DetailActivity"); // 统计页面
		Analytics.onPause(this); // 在onPause 中调用。
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
   @Override
    protected void onResume()
    {
        super.onResume();
		 // Reloads play history for the detail on screen, which may be a related title chosen
		 // after launch; before any detail arrives it falls back to the launch movie id.
		 if(detail!=null && detail.movieid!=null && detail.movieid.length()>0)
			 videDetailDataMgr.loadPlayHistory(detail.movieid);
		 else videDetailDataMgr.loadPlayHistory(movieid);
 		if(mDetailGridViewAdapter!=null)
			mDetailGridViewAdapter.notifyDataSetChanged();		
        //**********init global bg************
 		if(mPostUrl!=null){
	        try{                                       
	        	CacheBitmapFetcher.getInstance().loadImage(new UrlImageRequest(mPostUrl,null), mainimg,R.drawable.default_detail_item);
	        }catch(Exception e){
	        }
 		}

		// The background bitmap is decoded fresh on each resume because onStop recycles the
		// previous one.
		@SuppressWarnings("deprecation")
		Bitmap bm =  BitmapFactory.decodeResource(getResources(), R.drawable.normal_bg);
	    BitmapDrawable bmpDraw = new BitmapDrawable(getResources(),bm);
		bg_layout.setBackgroundDrawable(bmpDraw);
		//**********init global bg finish******
	     
	     Analytics.onPageStart("DetailActivity"); 
	     Analytics.onResume(this);
    }
   
    
    /**
     * Frees the background bitmap. The view's background is swapped to a plain color and the
     * drawable callback is cleared before recycle, so the view no longer draws the recycled
     * bitmap; onResume sets a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try{
            if((bg_layout.getBackground()instanceof BitmapDrawable)){
                BitmapDrawable bd=(BitmapDrawable)bg_layout.getBackground();
                bg_layout.setBackgroundColor(0);
                bd.setCallback(null);
                bd.getBitmap().recycle();
            }

     
        }catch(Exception e){
            LogUtil.logDebug("DetailActivity", e.toString());
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	/**
	 * Builds a new adapter over the relations list on each call and reveals the related-titles
	 * label.
	 */
	private void displayRelations(Relations relations)
	{
		relate_tips.setVisibility(View.VISIBLE);
		mDetailGridViewAdapter = new RelationsAdapter(relations.relations);
		moveFrameGridView.setAdapter(mDetailGridViewAdapter);
	}
	/**
	 * Adapter for the related-titles grid; it holds the given list by reference, and each cell
	 * shows a poster, a title, a quality or new tag and, for films, a score.
	 */
	class RelationsAdapter extends BaseAdapter {
    	
    	
		ArrayList<RelationsNode> nodes; 
    	
    	@Override
		public Object getItem(int pos) {
    		return  getNode(pos) ;
		}
    	
    	public RelationsAdapter( ArrayList<RelationsNode> relations)
    	{
			this.nodes = relations;
    	}

		@Override
		public int getCount() {
			// Also stores the count in the activity's maxSize field each time the grid asks.
			maxSize=nodes.size();
			return maxSize;
		}
		public RelationsNode getNode(int position)
    	{
			return nodes.get(position);
    	}
		  class ViewHolder {    
	            public ImageView icon,maskImage,tagImage;    
	            public TextView titleText, scoreText;    
	        }
		@Override
		public long getItemId(int pos) {
			itemId = pos;
			return itemId;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) 
		{
			ViewHolder mHolder;

			// Holder pattern: a new cell is inflated once and its child views are cached in the
			// tag; recycled cells reuse the holder.
			if (convertView == null )
			{
				convertView = LayoutInflater.from(DetailActivity.this).inflate(
						R.layout.detail_relate_gridview_item, null);
				mHolder = new ViewHolder();		
				mHolder.icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
				mHolder.maskImage = (ImageView) convertView.findViewById(R.id.iv_app_mask);
				mHolder.titleText = (TextView) convertView.findViewById(R.id.item_text);
				mHolder.scoreText = (TextView) convertView.findViewById(R.id.tv_score);
				mHolder.tagImage = (ImageView) convertView.findViewById(R.id.iv_tag);
				convertView.setTag(mHolder);
			}else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			RelationsNode  node= getNode(pos);

			mHolder.titleText.setText(node.title);
			String poster = node.poster;
				 try
		         {
					  CacheBitmapFetcher.getInstance().loadImage(new UrlImageRequest(poster,null), mHolder.icon,R.drawable.default_detail_item);
		         }catch(Exception e){
		         }
	        
	         		// is_new takes priority over the hd value. Only "blueray", "super" and "high"
	         		// map to tag images; anything else hides the tag but keeps its space.
	         		mHolder.tagImage.setVisibility(View.VISIBLE);
					if (node.is_new == 1)
						mHolder.tagImage.setImageResource(R.drawable.channel_tag_new);
					else if ("blueray".equals(node.hd)){
						mHolder.tagImage
								.setImageResource(R.drawable.channel_tag_blue);
					}else if ("super".equals(node.hd)){
						mHolder.tagImage
								.setImageResource(R.drawable.channel_tag_super_high);
					}else if ("high".equals(node.hd)){
						mHolder.tagImage
								.setImageResource(R.drawable.channel_tag_high);
					}else {
						mHolder.tagImage.setVisibility(View.INVISIBLE);
					}
				
				// The score is shown only for "movie" and "vmovie". The span at index 2 to 3
				// shrinks one character to 70%. For 8.5 the text is "8.5" and the shrunk character
				// is the "5"; for 10.0 it is the ".".
				if (node.type.equals("movie") || node.type.equals("vmovie") ) {
					double num = node.douban_score;						
					SpannableString ss = new SpannableString(num+"");
					ss.setSpan(new RelativeSizeSpan(0.7f), 2, 3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					mHolder.scoreText.setText(ss);
					// A zero score hides both the score and its mask image.
					if(num==0)
					{						
						mHolder.maskImage.setVisibility(View.GONE);
						mHolder.scoreText.setVisibility(View.INVISIBLE);
					}else {
						mHolder.maskImage.setVisibility(View.VISIBLE);
						mHolder.scoreText.setVisibility(View.VISIBLE);
					}
					
				} else {	
					mHolder.scoreText.setVisibility(View.INVISIBLE);
					mHolder.maskImage.setVisibility(View.GONE);
				}  
			return convertView;
		}  
    }
	/**
	 * Returns the sublist entry whose submovieid equals the history's hdLevel, and only when the
	 * detail's movieid equals the history's movieId. It returns null if detail or history is null
	 * or nothing matches. sublist must be non-null because its size is read first.
	 */
	private SublistRes getEpisode()
	{
		SublistRes ret = null;
		for(int i=0;i<sublist.res.size();i++)
		{
			ret = sublist.res.get(i);
			if (detail!=null && playlist != null &&  detail.movieid.equals(playlist.movieId) && ret.submovieid.equals(playlist.hdLevel)){
				return ret;
			}
		}
		return null;
	}
	/**
	 * The pick button and an episode caption are shown only for a detail whose type is not "movie"
	 * and whose sublist has more than one entry; otherwise the button reads as plain play and pick
	 * is hidden. Focus then moves to the play layout.
	 */
	private void showPickView()
	{
		if(detail!=null && !"movie".equals(detail.type) && sublist!=null && sublist.res.size()>1)
		{			
			pickbtn.setVisibility(View.VISIBLE);
			// For tv and documentary sublists the caption is built from the episode title: the
			// matched history entry with a "watched to" prefix, or the first entry when there is
			// no history.
			if(sublist.type.equals("tv") || sublist.type.equals("documentary"))
			{
				String indexDate =null;
				String headCaption="";
				SublistRes ret = getEpisode();
				if (playlist != null){
					if(ret != null && ret.episode_title !=null) indexDate = ret.episode_title;
					headCaption="观看至";
				}else{
					indexDate = sublist.res.get(0).episode_title;
				}
				// A title longer than 10 characters is cut to its first 10. The "..." suffix is
				// added only when no yyyy-MM-dd date occurs anywhere in it, because find()
				// searches the whole string.
				if( indexDate!=null && indexDate.length() > 10)//episode title is too long
				{
					Matcher matcher = datePattern.matcher(indexDate);
					LogUtil.logDebug("mzh"," pattern:"+matcher);
					if(matcher.find()){
						indexDate=indexDate.substring(0,10);
					}else {
					    indexDate=indexDate.substring(0,10)+"...";
					}
				}
				else if(indexDate == null) indexDate = "";
				LogUtil.logDebug("mzh", "showPlayView-> playlist:"+ playlist +" indexDate:"+ indexDate);
				if(playlist != null)
				{
					// With history, a title longer than 2 characters that lacks "第" gets "第"
					// appended to the caption and "期" appended to the title. Without history, any
					// title longer than 2 characters gets "期", so a 2-character title such as "15"
					// stays unchanged.
					if(indexDate!=null&&!indexDate.contains("第")&&indexDate.length()>2){
						headCaption+="第";
						indexDate+="期";
					}
				} 
				else{
					indexDate = indexDate.length() > 2 ? indexDate+"期":indexDate;
				}
				
				playbtn.setText(headCaption+indexDate);
			} else {
				// Other sublist types show the episode number from the matched history entry, or
				// episode 1 without history; with history but no match, the caption is left as it
				// was.
				if (playlist != null) {
					SublistRes ret = getEpisode();
					if(ret != null)
						playbtn.setText("观看至第" + ret.episode + "集");
				} else{
					playbtn.setText("第1集");
				}
			}
		}else{
			playbtn.setText("播 放");
			pickbtn.setVisibility(View.GONE);
		}
		play_layaout.requestFocus();
	}
	/**
	 * The first pattern removes leading whitespace at the start, plus every tab, CR and LF. The
	 * second removes any run of two or more whitespace characters entirely rather than collapsing
	 * it, so "a  b" becomes "ab".
	 */
	private String replaceBlank(String str) {
    	String dest = "";
    	if (str!= null) {
    	Pattern p = Pattern.compile("^\\s*|\t|\r|\n");
    	Matcher m = p.matcher(str);
    	dest = m.replaceAll("");
    	if(dest!=null){
    		Pattern q = Pattern.compile("\\s{2,}");
    		m = q.matcher(dest);
    		dest = m.replaceAll("");
    	}
    	}
    	return dest;
    }
	

	/**
	 * Looks up the info views on each call, loads the poster and remembers its URL. It then fills
	 * the title, genres and intro, and runs a branch per detail type that relabels mainsubtitle1
	 * and, for some types, re-anchors rows with RelativeLayout rules so a missing row does not
	 * leave a gap.
	 */
	private void displayInfo(Detail detail)
	{	 
		mainimg = (ImageView)findViewById(R.id.iv_app_bg);;
        try{
            CacheBitmapFetcher.getInstance().loadImage(new UrlImageRequest(detail.poster,null), mainimg,R.drawable.default_detail_item);
        }catch(Exception e){
            LogUtil.logDebug(TAG, "instance"+CacheBitmapFetcher.getInstance()+" error:"+e.toString());
        }
		mPostUrl=detail.poster;
				
		mainsubtitle1 = (TextView) findViewById(R.id.mainsubtitle1);;
		mainsubtitle2 = (TextView) findViewById(R.id.tv_app_ver);
		mainsubtitle3 = (TextView) findViewById(R.id.tv_app_space);
		mainsubtitle4 = (TextView) findViewById(R.id.mainsubtitle4);
		mainsubupdate= (TextView) findViewById(R.id.mainsubupdate);
		mainsubdirector = (TextView)findViewById(R.id.mainsubdirector);
		maindetail = (TextView)findViewById(R.id.maindetail);
		detail_tips = (ImageView) findViewById(R.id.iv_app_tips);
		if(detail.title!=null&&detail.title.length()>0)
			mainTitle.setText(detail.title);		
		if(detail.genres!=null&&detail.genres.length()>0)
			mainsubtitle2.setText(Html.fromHtml("<font color=\"#ffffff\">类型:</font>&nbsp;&nbsp;"+detail.genres));		
		if(detail.intro!=null&&detail.intro.length()>0)
			maindetail.setText(Html.fromHtml("<font color=\"#ffffff\">剧情:</font>&nbsp;&nbsp;"+replaceBlank(detail.intro.trim())));
		// For movies, the genres row (mainsubtitle2) is placed below the lowest filled row: actor
		// if present, otherwise director, otherwise the title. For example, an actor with no
		// director anchors it below mainsubtitle1.
		if (detail.type.equals("movie")|| detail.type.equals("vmovie") ) {
			int chooseId=0;
			if(detail.director!=null&&detail.director.length()>0){
				chooseId=R.id.mainsubdirector;
				mainsubdirector.setText(Html.fromHtml("<font color=\"#ffffff\">导演:</font>&nbsp;&nbsp;"+detail.director));
			}
			int r=chooseId;
			if(detail.intro!=null&&detail.intro.length()>0)
				maindetail.setText(Html.fromHtml("<font color=\"#ffffff\">剧情:</font>&nbsp;&nbsp;"+replaceBlank(detail.intro.trim())));
			if(detail.actor!=null&&detail.actor.length()>0){			
				r=R.id.mainsubtitle1;
				mainsubtitle1.setVisibility(View.VISIBLE);
				mainsubtitle1.setText(Html.fromHtml("<font color=\"#ffffff\">主演:</font>&nbsp;&nbsp;"+detail.actor));
			}else {
				mainsubtitle1.setVisibility(View.GONE);
			}
			if(detail.year!=null&&detail.year.length()>0)
				mainsubtitle3.setText(Html.fromHtml("<font color=\"#ffffff\">年份:</font>&nbsp;&nbsp;"+detail.year));
			if(detail.area!=null&&detail.area.length()>0)
				mainsubtitle4.setText(Html.fromHtml("<font color=\"#ffffff\">地区:</font>&nbsp;&nbsp;"+detail.area));
			if(r==0)
				r=R.id.maintitle;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, r);
			lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.maintitle);
			mainsubtitle2.setLayoutParams(lp);
		}
		// Teleplays pick the anchor the same way, but the layout only changes when genres are
		// empty: the genres row is hidden and the year row moves under the anchor.
		if(detail.type.equals("teleplay")){			
			if(detail.actor!=null&&detail.actor.length()>0){			
				mainsubtitle1.setVisibility(View.VISIBLE);
				mainsubtitle1.setText(Html.fromHtml("<font color=\"#ffffff\">主演:</font>&nbsp;&nbsp;"+detail.actor));
			}else {
				mainsubtitle1.setVisibility(View.GONE);
			}					
			if(detail.area!=null&&detail.area.length()>0)
				mainsubtitle4.setText(Html.fromHtml("<font color=\"#ffffff\">地区:</font>&nbsp;&nbsp;"+detail.area));
			if(detail.year!=null&&detail.year.length()>0)
				mainsubtitle3.setText(Html.fromHtml("<font color=\"#ffffff\">年份:</font>&nbsp;&nbsp;"+detail.year));
			int r=0;
			if(detail.director!=null&&detail.director.length()>0)
				r=R.id.mainsubdirector;
			if(detail.actor!=null&&detail.actor.length()>0)
				r=R.id.mainsubtitle1;
			if(r==0)
				r=R.id.maintitle;
			if(detail.genres==null || detail.genres.length()<=0)
			{
				mainsubtitle2.setVisibility(View.GONE);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, r);
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.maintitle);
				mainsubtitle3.setLayoutParams(lp);	
			}
		}
		// For tv the director field fills mainsubtitle1 under a host label.
		if (detail.type.equals("tv")) {
		    if(detail.director!=null && detail.director.length()>0)
		    {
		      	mainsubtitle1.setVisibility(View.VISIBLE);
			   	mainsubtitle1.setText(Html.fromHtml("<font color=\"#ffffff\">主持:</font>&nbsp;&nbsp;"+detail.director));
		    } else {
		    	mainsubtitle1.setVisibility(View.GONE);
		    }
		}
		// For anime the director field fills mainsubtitle1 under a voice-actor label.
		if (detail.type.equals("anime")) {
		    if(detail.director!=null && detail.director.length()>0)
		    {
		      	mainsubtitle1.setVisibility(View.VISIBLE);
			   	mainsubtitle1.setText(Html.fromHtml("<font color=\"#ffffff\">声优:</font>&nbsp;&nbsp;"+detail.director));
		    } else {
		    	mainsubtitle1.setVisibility(View.GONE);
		    }
		    if(detail.year!=null&&detail.year.length()>0)
				mainsubtitle3.setText(Html.fromHtml("<font color=\"#ffffff\">年份:</font>&nbsp;&nbsp;"+detail.year));
			if(detail.area!=null&&detail.area.length()>0)
				mainsubtitle4.setText(Html.fromHtml("<font color=\"#ffffff\">地区:</font>&nbsp;&nbsp;"+detail.area));
		}
		// For lessons the actor field fills mainsubtitle1 under a lecturer label.
		if (detail.type.equals("lesson")) {			
		      
		    if(detail.actor!=null && detail.actor.length()>0)
		    {
		      	mainsubtitle1.setVisibility(View.VISIBLE);
			   	mainsubtitle1.setText(Html.fromHtml("<font color=\"#ffffff\">讲师:</font>&nbsp;&nbsp;"+detail.actor));
		    } else {
		    	mainsubtitle1.setVisibility(View.GONE);
		    }
		    if(detail.year!=null&&detail.year.length()>0)
				mainsubtitle3.setText(Html.fromHtml("<font color=\"#ffffff\">年份:</font>&nbsp;&nbsp;"+detail.year));
			if(detail.area!=null&&detail.area.length()>0)
				mainsubtitle4.setText(Html.fromHtml("<font color=\"#ffffff\">地区:</font>&nbsp;&nbsp;"+detail.area));	
		}
		
		// Documentaries hide the actor row and, when genres are empty, also hide the genres row
		// and place the year row directly under the title.
		if (detail.type.equals("documentary")) {
		      mainsubtitle1.setVisibility(View.GONE);
		      if(detail.genres==null || detail.genres.length()<=0)
		      {
		          mainsubtitle2.setVisibility(View.GONE);
		          RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		                  RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		              lp.addRule(RelativeLayout.BELOW, R.id.maintitle);
		              lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.maintitle);
		          mainsubtitle3.setLayoutParams(lp);    
		      }
		    if(detail.year!=null&&detail.year.length()>0)
				mainsubtitle3.setText(Html.fromHtml("<font color=\"#ffffff\">年份:</font>&nbsp;&nbsp;"+detail.year));
			if(detail.area!=null&&detail.area.length()>0)
				mainsubtitle4.setText(Html.fromHtml("<font color=\"#ffffff\">地区:</font>&nbsp;&nbsp;"+detail.area));			
		}
		
		
		
		
		// The update-status row is hidden with INVISIBLE, so it still holds its space.
		if(detail.update_status!=null&&detail.update_status.length()>0){
			mainsubupdate.setVisibility(View.VISIBLE);
			mainsubupdate.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;"+detail.update_status));
		} else {
			mainsubupdate.setVisibility(View.INVISIBLE);
		}
		
		//tag part
        if(detail.hd!=null && detail.hd.equals("high")){
        	detail_tips.setImageResource(R.drawable.channel_tag_high);
        }else if(detail.hd!=null && detail.hd.equals("super")){
        	detail_tips.setImageResource(R.drawable.channel_tag_super_high);
        }else if(detail.hd!=null && detail.hd.equals("blueray")){
        	detail_tips.setImageResource(R.drawable.channel_tag_blue);
        }
        if (detail.is_new == 1) {
			detail_tips.setImageResource(R.drawable.channel_tag_new);
		}
        // score part
		if (detail.imdb_score == 0 && detail.douban_score == 0) {

			score_text.setVisibility(View.GONE);

		} else if ("movie".equals(detail.type))
		{

			int size = getResources().getDimensionPixelSize(
					R.dimen.detail_score_textSize_60px);
			if (detail.douban_score > 0) {
				// The "豆瓣:" prefix is 3 characters, so the enlarged span starts at the first digit
				// and covers one digit, or two when the score is 10 or more. For 8.7 the "8" is
				// enlarged and "8.7" is colored. The flag 33 is
				// Spannable.SPAN_EXCLUSIVE_EXCLUSIVE.
				SpannableString ss = new SpannableString("豆瓣:"
						+ detail.douban_score);

				AbsoluteSizeSpan textSizeSpan = new AbsoluteSizeSpan(size);
				int last = 1;
				if (detail.douban_score >= 10) {
					last = 2;
				}
				
				ss.setSpan(textSizeSpan, 3, 3 + last, 33);
				ss.setSpan(new ForegroundColorSpan(0xff89c85a), 3, ss.length(), 33);
				score_text.setText(ss);
			}
			// Appended after spacing to whatever text is already there; the spans start at index
			// 5, just past the "IMDb:" prefix, and the color runs to the end.
			if (detail.imdb_score > 0) {
				
				score_text.append("      ");
				SpannableString ss = new SpannableString("IMDb:" + detail.imdb_score);
				int last = 1;
				if (detail.douban_score >= 10) {
					last = 2;
				}
				AbsoluteSizeSpan textSizeSpan = new AbsoluteSizeSpan(size);
				ss.setSpan(textSizeSpan, 5, 5 + last, 33);
				ss.setSpan(new ForegroundColorSpan(0xff2b8fd9), 5, ss.length(),	33);
				score_text.append(ss);
			}
		}
	}
	
	
	
	/**
	 * removeFragment and addFragment fetch the support FragmentManager on first use and commit one
	 * transaction each.
	 */
	public void removeFragment(Fragment fragment)
	{
		if(mFragmentManager == null)
		{
			mFragmentManager = getSupportFragmentManager();
		}
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.remove(fragment);
		ft.commit();
	}
	public void addFragment(int layout, Fragment fragment)
	{
		if(mFragmentManager == null)
		{
			mFragmentManager = getSupportFragmentManager();
		}
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.add(layout, fragment);
		ft.commit();
	}
	/**
	 * Handles D-pad edges of the related grid: mView is the focused cell, found by subtracting the
	 * first visible position. Left on the first visible cell or Right on the last item shakes the
	 * cell and consumes the key. Down is consumed while focus is in the first row (position below
	 * the column count).
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{// 控制gridview焦点在边缘时的移动
		int action = event.getAction();
	    int keyCode = event.getKeyCode();
		int pp=moveFrameGridView.getCurrentPosition();
		int bp=moveFrameGridView.getFirstVisiblePosition();
		moveFrameGridView.getLastVisiblePosition();
		int columns=moveFrameGridView.getColumnCount();
		int AcolnumOrend=moveFrameGridView.getCount();
		View mView=moveFrameGridView.getChildAt(pp-bp);
		
		if (action == KeyEvent.ACTION_DOWN && moveFrameGridView.hasFocus())
		{
			if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode
					&& pp == bp)
			{
				ToastUtil.shake(ShakeAnimation.ShakeDirection.LEFT_RIGHT, mView,this);
				return true;

			} else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode && pp==(AcolnumOrend-1))
			{
				ToastUtil.shake(ShakeAnimation.ShakeDirection.LEFT_RIGHT, mView,this);
				return true;				
			} else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode && pp < columns)
				return true;
		}
		
		
		// While the episode overlay is visible, every key except center, Enter and Back goes to
		// the fragment; those three fall through so Back can reach onKeyDown and close the
		// overlay.
		if (episodeLayout.getVisibility() == View.VISIBLE
				&& KeyEvent.KEYCODE_DPAD_CENTER != keyCode
				&& KeyEvent.KEYCODE_ENTER != keyCode
				&& KeyEvent.KEYCODE_BACK != keyCode)
			return mDetailEpisodeFragment.handleKeyEvent(event);

		return super.dispatchKeyEvent(event);
		}

	/**
	 * Menu shows the options popup. Back with the overlay open hides it, restores focusability and
	 * focuses the pick button. Back otherwise releases the manager before the default handling.
	 * Menu and overlay-Back return true without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean re = true;
		if(KeyEvent.KEYCODE_MENU == keyCode)
		{
			LogUtil.logDebug("onKeyDown", "onkey menu");
			mOptionsMenuWindow.show();
		} else if(KeyEvent.KEYCODE_BACK == keyCode && episodeLayout.getVisibility() == View.VISIBLE)
		{
			episodeLayout.setVisibility(View.INVISIBLE);
			maskLayer.setVisibility(View.INVISIBLE);
			play_layaout.setFocusable(true);
			pickbtn.setFocusable(true);
			favouritebtn.setFocusable(true);
			pickbtn.requestFocus();
		} else {
			if(KeyEvent.KEYCODE_BACK == keyCode)
			{
				videDetailDataMgr.release();
			}

			re = super.onKeyDown(keyCode, event);
		}
		return re;
	}
	/**
	 * Empty detail: toast using the manager's context, then close.
	 */
	@Override
	public void doGotNullInfo()
	{
		LogUtil.logDebug(TAG,"获取了空的详情信息");
		ToastUtil.showToast(videDetailDataMgr.getContext(),"获取影片详情失败",Toast.LENGTH_SHORT);
		finishDetailActivity();
	}
	@Override
	public void doGotNullList()
	{
		ToastUtil.showToast(videDetailDataMgr.getContext(),"获取播放列表失败",Toast.LENGTH_SHORT);
		finishDetailActivity();
	}
	/**
	 * Every failure exit uses this: dismiss the dialog, release the manager, finish.
	 */
	private void finishDetailActivity()
	{
		pdDialog.dismiss();
		videDetailDataMgr.release();
		finish();
	}
	/**
	 * Stores the list, but renders and schedules the delayed episode initialisation only once a
	 * detail is present.
	 */
	@Override
	public void doGotList(Sublist list)
	{
		this.sublist = list;
		if(detail!=null)
		{
			showPickView();
			handler.sendEmptyMessageDelayed(DELAY_INIT_EPISODE, 100);
		}
			
	}
	private Pattern datePattern=Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");//pattern for dates like yyyy-MM-dd
	/**
	 * Builds the play-button caption from the history and sublist, as showPickView does, for tv,
	 * documentary, lesson and anime lists with more than one entry. Movie lists leave the caption
	 * alone, and other types show an episode number. Trace text collects in logStep and is logged
	 * once at the end.
	 */
	private void doGotPlayList(Sublist list)
	{
		String logStep = "";
		if(list != null && detail != null)
		{
			logStep += "sublist not null, detail not null.\n";
			if(list.type.equals("tv")|| list.type.equals("documentary") ||list.type.equals("lesson") || list.type.equals("anime"))
				{
					logStep += "sublist type:"+list.type+" size:"+list.res.size()+"\n";
					if(list.res.size()>1)
					{					
						SublistRes ret = null;
						String indexDate =null;
						String headCaption="";
						if (playlist != null){
							 ret = getEpisode();							
							logStep += "playlist not null, has episode:"+ret+"\n";
							if(ret != null) indexDate = ret.episode_title;
							headCaption="观看至";
						}else{

							indexDate = list.res.get(0).episode_title;
							logStep += "playlist is null "+indexDate+"\n";
						}
						
						logStep += "the indexString: "+indexDate+"\n";
						if( indexDate!=null && indexDate.length() > 10){//need extract
							Matcher matcher = datePattern.matcher(indexDate);//match date like yyyy-MM-dd
							if(matcher.find()){
								indexDate=indexDate.substring(0,10);//single line
							}else{
								indexDate=indexDate.substring(0,10)+"...";//multi line
							}
						}
						if(indexDate != null)
						{
							// Titles containing "集" keep their form and only get a "第" prefix in
							// the caption when they lack it and are longer than 2 characters;
							// other titles longer than 2 characters get "期" appended.
							if (indexDate.contains("集")){
								if(!indexDate.contains("第")&&indexDate.length()>2)
									headCaption+="第";
							}else{
								indexDate = indexDate.length() > 2 ? indexDate+"期":indexDate;
							}
						}
						playbtn.setText(headCaption+indexDate);
					}												
				}				
			else if(list.type.equals("vmovie") || list.type.equals("movie"))					
			{
			
				logStep += "sublist.type: "+list.type+"\n";
			} else {				
				logStep += "sublist.type: "+list.type+"\n";
				if(playlist != null)
				{
					SublistRes ret = getEpisode();	
					logStep += "playlist not empty has episode: "+( ret == null ? false : true )+"\n"; 	
					if(ret != null) playbtn.setText("观看至第"+ret.episode+"集");
				} else
					playbtn.setText("第1集");
			}
			
		}
		LogUtil.logDebug("mzh",logStep);
	}
	@Override
	public void doGotPlayListD(Sublist list,PlayingHistoryList.PlayingHistory playhistory)
	{
		this.sublist = list;
		this.playlist = playhistory;
				
		// With the history cleared, getEpisode returns null from then on, so the caption and the
		// play click fall back to the first entry.
		if(sublist!=null && this.playlist!=null && getEpisode()==null) this.playlist=null;//播放记录与剧集列表不对应
				
		if(sublist == null)
		{
			LogUtil.logDebug("DetailActivity", "detail empty.");
		} else
		{
			
			// The fragment receives the raw history argument; if the overlay is already showing,
			// it is only flagged for refresh instead of being redrawn now.
			if(mDetailEpisodeFragment != null && playhistory != null)
			{
				mDetailEpisodeFragment.setPlayingHistory(playhistory);//just set playing history
				if(episodeLayout.getVisibility() == View.VISIBLE)//fragment not updated
				{
					mDetailEpisodeFragment.setNeedsRefresh(true);
				}
				
			}
			doGotPlayList(list);
				
			
		} 
	}
	/**
	 * Stores the detail even when it is null; a non-null detail dismisses the progress dialog and
	 * is rendered.
	 */
	@Override
	public void displayInfoD(Detail detailInfo)
	{
		this.detail = detailInfo;
		if(detailInfo == null)
		{
			LogUtil.logDebug("DetailActivity", "detail empty.");
		} else
		{
			if(pdDialog.isShowing())
				pdDialog.dismiss();
			displayInfo(detailInfo);
		}
	}

	/**
	 * Stores the relations, which the grid click reads by position, and builds the grid only when
	 * they are non-null.
	 */
	@Override
	public void displayRelationsD(Relations relations)
	{
		this.relations=relations;
		if(relations == null)
		{
			LogUtil.logDebug("DetailActivity", "detail empty.");
		} else
		{
			displayRelations(relations);
		}
	}

	/**
	 * Sets the favourite button's look and label from the manager's state, the same two looks the
	 * handler and clickLoveBtn use.
	 */
	@Override
	public void doGotFavourateD(boolean isFavourite)
	{
		if(isFavourite)
		{
			favouritebtn.setBackgroundResource(R.drawable.detial_loved_btn_selector);
			favouritebtn.setText("已收藏");
		} else
		{
			favouritebtn.setBackgroundResource(R.drawable.detial_love_btn_selector);
			favouritebtn.setText("收 藏");
		}
	}
	
}
