/*
 * Singleton that requests recommendation data and carousel channel classification through
 * CloudDataRepository and takes both replies on one Handler. The handler caches the results: the
 * recommendation in an instance field, the classification in the public static classifyInfo. Each
 * request method sets a loading flag, so calls made before the reply arrives are ignored. The
 * handler clears the flag when the matching message comes in. Only the recommendation reply
 * reaches the listener; the classification reply updates classifyInfo silently.
 */
package com.cyvolio.cloud.action.recommend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.model.CycleChannelClassfyInfo;
import com.cyvolio.cloud.model.Recommendation;

public class RecommendationManager {

	private Recommendation recommendation;
	public static CycleChannelClassfyInfo classifyInfo;
	private CloudDataRepository dataManager;
	private static RecommendationManager instance;

	private RecommendationListener listener;
	private boolean recommendationLoading;
	private boolean classifyLoading;
	private RecommendationManager() {
		dataManager = CloudDataRepository.getInstance();
	}

	public static RecommendationManager getInstance() {
		// Created lazily on the first call; every later call returns the same manager and its
		// cached data.
		if (instance == null) {
			instance = new RecommendationManager();
		}

		return instance;
	}

	public void setListener(RecommendationListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener gets the current cached recommendation, so after a failed request it receives
	 * the previous value, or null if nothing has loaded yet.
	 */
	private void notifyListener(int result) {
		if(listener != null) {
			listener.onResult(result, getRecommendation());
		}
	}

	public void requestRecommendation() {
		if (!recommendationLoading) {
			// The flag stays true until the handler sees message 18800214, so a reply that never
			// arrives blocks all further recommendation requests.
			dataManager.requestRecommendation(handler);
			recommendationLoading = true;
		}
	}

	public void requestClassifyInfo(){
		if(!classifyLoading){
			dataManager.requestCycleChannelClassfyInfo(handler);
			classifyLoading = true;
		}
	}
	public Recommendation getRecommendation() {
		return recommendation;
	}

	/**
	 * A Handler built without a Looper binds to the Looper of the thread that constructs the
	 * manager, so the first getInstance call must happen on such a thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					switch (msg.what) {
						case 18800214:// 推荐数据请求结果
							recommendationLoading = false;
							// arg1 of 0 means success; a missing parcel keeps the old
							// recommendation instead of clearing it.
							if (msg.arg1 == 0) {
								Recommendation newRecommendation = bundle
										.getParcelable(Recommendation.class.getName());
								if (newRecommendation != null) {
									recommendation = newRecommendation;
								}
							}
							notifyListener(msg.arg1);
							break;
						case 18800230:// 轮播频道分类请求结果
							classifyLoading=false;
							if(msg.arg1 == 0){
								// Unlike the recommendation, this is overwritten even when the
								// parcel is absent, which leaves classifyInfo null.
								classifyInfo = bundle.getParcelable(CycleChannelClassfyInfo.class.getName());
							}
							break;
						default:
							break;
					}
				}
			}

		}

	};

	public interface RecommendationListener {
		void onResult(int errCode, Recommendation recommendation);
	}

}
