/*
 * Decides whether the private space must ask for its password before opening, and records when the
 * password has been entered. needsAuth caches the application and the preference store, and
 * markVerified writes into the same application settings, so needsAuth must run first.
 */
package com.cyvolio.cloud.action.passwd;

import android.app.Application;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.PrefsHelper;

// 显示私密空间前，是否需要验证私密密码
public class PasswdAuthChecker {

    /**
     * Set only by needsAuth; markVerified dereferences it, so calling markVerified first throws a
     * NullPointerException.
     */
    private XlShareApplication app;
    private PrefsHelper passwdStore;

    /**
     * 在显示私密空间前，调用该函数，判断是否需要进行密码验证
     */
    public boolean needsAuth(Application app) {
        this.app = (XlShareApplication) app;
        if (passwdStore == null)
            passwdStore = PrefsHelper.from(app);
        Integer status = this.app.settings
                .get(ToastUtil.getPasswdStatusKey());

        LogUtil.logDebug("passwd", "need auth:passwd set:"
                + (passwdStore.getString(ToastUtil.getPasswdKey(), null) != null)
                + ",status:" + status);

        //没有登录的用户，不需要查看私密空间
        if (!UserManager.getInstance().isLogined()) {
            return false;
        } else {
            //如果没有设置密码，则不需要验证
            String passwd = passwdStore.getString(ToastUtil.getPasswdKey(), null);
            if (passwd == null)
                return false;
        }

        // A non-null status, such as the 1 stored by markVerified, means the password was already
        // entered, so the check is not asked for again.
        if (status != null)
            return false;
        return true;
    }

    /**
     * 密码验证后，调用该函数
     */
    public void markVerified() {
        app.settings.put(ToastUtil.getPasswdStatusKey(), 1);
    }
}
