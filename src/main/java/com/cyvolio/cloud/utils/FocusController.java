/*
 * A Handler that drives a HotplayCycleView from messages, on the Looper it was created with. The
 * small what codes undo overlays, and the large codes deliver the results of channel and programme
 * requests, with their payload in the message's Bundle under the payload class's name. Nothing
 * happens until setCycleView has given it a view.
 */
package com.cyvolio.cloud.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cyvolio.cloud.model.CycleChannelClassfyInfo;
import com.cyvolio.cloud.model.CycleProgramResult;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.widget.HotplayCycleView;

/**
 * The home screen live player's message loop: the timed hiding of its overlays and the replies of
 * the channel and programme requests.
 * 1 hides the volume, 2 the channel list, 3 the menu, 4 loads the new channel's poster, 5 hides
 * the channel info, 6 the waiting view.
 */
public class FocusController extends Handler {

	private HotplayCycleView cycleView;

	public void setCycleView(HotplayCycleView cycleView) {
		this.cycleView = cycleView;
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive before a view is attached, or after it is set back to null, are
		// dropped.
		if (cycleView == null) {
			return;
		}
		switch (msg.what) {
		case 1:
			cycleView.cycleViewHolder.volumeLayout.setVisibility(View.GONE);
			break;
		case 2:
			cycleView.cycleViewHolder.hideChannelList(true);
			break;
		case 3:
			cycleView.cycleViewHolder.hideMenu();
			break;
		case 4:
			cycleView.playbackController.loadPoster();
			break;
		case 5:
			cycleView.cycleViewHolder.hideChannelInfo();
			break;
		case 6:
			cycleView.cycleViewHolder.hideWaiting();
			break;
		case 18800230: // the cycle channels
			// arg1 carries the status: 0 means success, and any other value is logged as the
			// failure code.
			if (msg.arg1 == 0) {
				// A reply without a payload sets cycleChannelInfo to null and skips initData, so
				// the view is not rebuilt from empty data.
				cycleView.cycleChannelInfo = msg.getData().getParcelable(CycleChannelClassfyInfo.class.getName());
				if (cycleView.cycleChannelInfo != null) {
					cycleView.initData();
				}
			} else {
				LogUtil.logError("FocusController", "cycle channels failed:" + msg.arg1);
			}
			break;
		case 18800228: // the programmes now on
			// A missing payload reaches onProgramResult as null.
			cycleView.cycleViewHolder.onProgramResult(
					(CycleProgramResult) msg.getData().getParcelable(CycleProgramResult.class.getName()));
			break;
		case 18800231:
			LogUtil.logError("FocusController", "cycle programmes failed:" + msg.arg1);
			break;
		default:
			break;
		}
	}
}
