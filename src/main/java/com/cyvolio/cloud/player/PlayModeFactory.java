/*
 * Assigns each stream a resolution level from its spec id, then wraps the list in a VodPlayMode
 * for the given movie and position listener.
 */
package com.cyvolio.cloud.player;

import android.content.Context;

import com.cyvolio.cloud.util.LogUtil;

import java.util.ArrayList;

public class PlayModeFactory {
	public static VideoSource create(Context context, MovieDetail movie, ArrayList<StreamInfo> vodUrl, VodPlayMode.PlayPosListener posListener) {
		LogUtil.logDebug("PlayModeFactory", "vodurl size:"+vodUrl.size());
		// The StreamInfo objects are changed in place, so the caller's list sees the new values.
		// Example: specId 282880 with isFp false becomes 1; with isFp true it becomes 3.
		for(int i=0;i<vodUrl.size();i++){
			StreamInfo stream = vodUrl.get(i);
			// 按规格id设置清晰度，fp流统一为3
			switch (stream.specId) {
                case 1:
                case 225536: {
                	stream.resolution = stream.isFp?3:0;
                }
                break;
                case 2:
                case 282880: {
                	stream.resolution = stream.isFp?3:1;
                }
                break;
                case 3:
                case 356608:
                	stream.resolution = stream.isFp?3:2;
                    break;
                case 4:
                case 444444:
                	stream.resolution = stream.isFp?3:4;
                // Spec ids not listed keep whatever resolution they already had.
                default:
                    break;
            }
			LogUtil.logDebug("factory", "PlayModeFactory vodurl:"+stream.toString());
		}
    	return new VodPlayMode(context, posListener, vodUrl, movie);
	}
}
