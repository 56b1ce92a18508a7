/*
 * Maps numeric playback and cloud-service error codes to short Chinese toast messages.
 * showPlayError and showCloudError use separate tables, so one code can mean different things: 2
 * reports a frozen account in the first but a server fault in the second. 404 means a network
 * problem in both. Codes not listed fall to a generic unknown-error message that shows the code.
 */
package com.cyvolio.cloud.player;

import android.content.Context;
import android.widget.Toast;

import com.cyvolio.cloud.util.ToastUtil;

import java.text.MessageFormat;

public class PlayErrorToast {
    /**
     * Shows at most one short toast for errorCode; the given context is passed straight to
     * ToastUtil.
     */
    public static void showPlayError(Context context, int errorCode) {
        // Code -10 is handled before the switch and produces no toast at all.
        if (errorCode == -10) {
            return;
        }
        switch (errorCode) {
            case 1:
            case 5:
                ToastUtil.showToast(context, "参数错误或url非法，请尝试其他视频", Toast.LENGTH_SHORT);
                break;
            case 2:
                ToastUtil.showToast(context, "抱歉，您的账号已经被冻结，请联系客服人员", Toast.LENGTH_SHORT);
                break;
            case 3:
                ToastUtil.showToast(context, "抱歉，您的登陆状态无效，请重新登陆", Toast.LENGTH_SHORT);
                break;
            case 4:
                ToastUtil.showToast(context, "抱歉，您没有点播权限", Toast.LENGTH_SHORT);
                break;
            case 6:
                ToastUtil.showToast(context, "抱歉，该资源包含敏感词，已被屏蔽", Toast.LENGTH_SHORT);
                break;
            case 7:
                ToastUtil.showToast(context, "该链接不含视频，可尝试其他视频", Toast.LENGTH_SHORT);
                break;
            case 8:
                // MessageFormat formats the integer with the default locale's number grouping, so
                // only codes of four or more digits would gain separators; here the code is 8, 9
                // or 10 and prints as is.
                ToastUtil.showToast(context, MessageFormat.format("获取视频信息错误，请尝试其他视频（{0}）", errorCode), Toast.LENGTH_SHORT);
                break;
            case 9:
                ToastUtil.showToast(context, MessageFormat.format("查询视频转码错误，请尝试其他视频（{0}）", errorCode), Toast.LENGTH_SHORT);
                break;
            case 10:
                ToastUtil.showToast(context, MessageFormat.format("获取视频播放源错误，请尝试其他视频（{0}）", errorCode), Toast.LENGTH_SHORT);
                break;
            case 13:
                ToastUtil.showToast(context, "该视频云转码中，可尝试其他视频", Toast.LENGTH_SHORT);
                break;
            case 11:
            case 12:
            case 500:
                ToastUtil.showToast(context, MessageFormat.format("服务器内部错误，请重试（错误码：{0}）", errorCode), Toast.LENGTH_SHORT);
                break;
            case 404:
                ToastUtil.showToast(context, "网络异常，请检查网络", Toast.LENGTH_SHORT);
                break;
            default:
                // An unlisted code such as 1234 is printed by MessageFormat with grouping, for
                // example as 1,234 in an English locale.
                ToastUtil.showToast(context, MessageFormat.format("未知错误，请稍后重试（错误码：{0}）", errorCode), Toast.LENGTH_SHORT); //未知错误
                break;
        }
    }

    /**
     * Shows one toast for an error from the cloud transcoding service; unlike showPlayError, no
     * code here is silent.
     */
    public static void showCloudError(Context context, int error) {
        switch (error) {
            case 1:
                ToastUtil.showToast(context, "请求参数错误，清重试", Toast.LENGTH_SHORT);
                break;
            case 2:
            case 5:
            case 4:
                ToastUtil.showToast(context, "抱歉，服务器异常，请重试", Toast.LENGTH_SHORT);
                break;
            case 3:
                ToastUtil.showToast(context, "抱歉，文件转码信息异常", Toast.LENGTH_SHORT);
                break;
            case 11:
            case 12:
            // Codes 11 to 13 share the message saying the video is still being transcoded in the
            // cloud; showPlayError gives that message only for 13.
            case 13:
                ToastUtil.showToast(context, "该视频云转码中，可尝试其他视频", Toast.LENGTH_SHORT);
                break;
            case 14:
                ToastUtil.showToast(context, "抱歉，文件转码失败", Toast.LENGTH_SHORT);
                break;
            // 401 and 403 have their own messages here but fall to the unknown-error default in
            // showPlayError.
            case 401:
                ToastUtil.showToast(context, "抱歉，暂不支持美国用户的播放", Toast.LENGTH_SHORT);
                break;

            case 403:
                ToastUtil.showToast(context, "服务器端解包错误", Toast.LENGTH_SHORT);
                break;
            case 404:
                ToastUtil.showToast(context, "网络异常，请检查网络", Toast.LENGTH_SHORT);
                break;
            case 500:
                ToastUtil.showToast(context, MessageFormat.format("服务器内部错误，请重试（错误码：{0}）", error), Toast.LENGTH_SHORT);
                break;
            case -20002:
                ToastUtil.showToast(context, "网络异常，请重试", Toast.LENGTH_SHORT);
                break;
            default:
                ToastUtil.showToast(context, MessageFormat.format("未知错误，请稍后重试（错误码：{0}）", error), Toast.LENGTH_SHORT); //未知错误
                break;
        }
    }

}
