/*
 * Builds a four-digit password pad with an on-screen number grid and runs three flows on it:
 * setting a new password entered twice, deleting the stored password, and checking the password
 * before the private space opens. Each digit key appends to input and shows the digit, then
 * Handler messages mask it with an asterisk after a delay. Once the fourth box is masked, a
 * further message calls handleInput, which compares the entry against the first entry or against
 * the value in PrefsHelper. Outcomes reach the owner through PasswdInputListener, and updateTip
 * picks the prompt from mode, input, previousInput and retry.
 */
package com.cyvolio.cloud.action.passwd;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.cloud.TVCloudActivity;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.tvcloud.R;

/**
 *
 * 这是一个密码的输入界面，可以独立作为一个布局使用。
 */
public class PasswdInputView {

    /**
     * Message codes 0 to 3 equal the password box indexes, so each message names the box it masks.
     */
    private final int indexZero = 0;
    private final int indexOne = 1;
    private final int indexTwo = 2;
    private final int indexThree = 3;
    /**
     * Delay in milliseconds before a typed digit is replaced by an asterisk.
     */
    private final int clearDelayMsg = 1000;
    /**
     * Message code that triggers handleInput; it lies outside 0 to 3, so it never matches a box
     * index.
     */
    private final int resetMsg = 1000;

    /**
     * Pause in milliseconds between masking the fourth digit and checking the input.
     */
    private final int delayMs = 500;

    private String input; //当前的输入密码
    /**
     * Empty until an entry finishes. In mode 10000 it holds the first entry, which the second
     * entry must match. In the other modes it holds the last wrong entry, which updateTip reads as
     * the cue for an error prompt.
     */
    private String previousInput; //初次的密码输入

    private PasswdInputListener listener;

    private Context context;
    private LayoutInflater inflater;

    private GridView keyboard;
    private PrefsHelper passwdStore;
    private RelativeLayout rootView;
    /**
     * Set by a failed confirmation so that the next updateTip shows the try-again prompt once;
     * updateTip then clears it.
     */
    private boolean retry = false;

    // 10000: new password, 10001: cancel password, 10002: yunbo password
    private int mode = 10000;

    private Animation shakeAnim;

    private int[] passwdBoxIds = new int[]{
            R.id.first_passwd,
            R.id.second_passwd,
            R.id.third_passwd,
            R.id.fourth_passwd};

    /**
     * Masking is delayed so each digit stays readable for a moment. The fourth box also queues
     * resetMsg, so the check runs 1000 ms plus 500 ms, about 1.5 s, after the last digit.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case indexZero:
                case indexOne:
                case indexTwo:
                case indexThree: {
                    TextView passwdBox = getPasswdBox(msg.what);
                    passwdBox.setText("*");
                    passwdBox.setBackgroundResource(R.drawable.passwd_input);

                    if (msg.what == indexThree) {
                        sendEmptyMessageDelayed(resetMsg, delayMs);
                    }
                }
                break;

                case resetMsg:
                    handleInput();
                    break;
            }
        }
    };

    /**
     * With a null view the pad inflates its own layout; otherwise it fills the given layout, which
     * must hold the same child ids.
     */
    public PasswdInputView(Context context, LayoutInflater inflater, int mode, RelativeLayout view) {
        this.context = context;
        this.inflater = inflater;

        this.mode = mode;
        this.input = "";
        this.previousInput = input;

        passwdStore = PrefsHelper.from(this.context);
        this.rootView = view;
        if (rootView == null) {
            rootView = (RelativeLayout) this.inflater.inflate(
                    R.layout.activity_private_pwd_input, null);
        }
        
        // Embedded check mode drops the background and title and moves the pad up; for example, a
        // top margin of 90 px becomes 30.
        if (this.mode == 10002) {
        	rootView.setBackgroundResource(0);
        	rootView.findViewById(R.id.title).setVisibility(View.GONE);
        	RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.rl_private_pwd);
        	RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        	p.topMargin /= 3;
        	rl.setLayoutParams(p);
        }

        shakeAnim = AnimationUtils.loadAnimation(context, R.anim.wrong_pwd_anim);

        // Runs before the keyboard is set up, so the first prompt matches the starting mode.
        updateTip();

        keyboard = (GridView) rootView.findViewById(R.id.digital_keyboard);
        keyboard.requestFocus();
        keyboard.setAdapter(new PasswdKeyboardAdapter(this.context));
    }

    public View getRootView() {
        return rootView;
    }

    public void setVisibility(int visible) {
        rootView.setVisibility(visible);
    }

    public void setListener(PasswdInputListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the key should be swallowed. That happens for LEFT on the grid's children
     * 0, 3, 6 or 9, and for UP on children 1 or 2. UP also moves focus to the TAB_INDEX_MYYUNBO
     * tab, so the context must be a TVCloudActivity or the cast throws.
     */
    public boolean onKeyNavigate(int keyCode, KeyEvent event, View focusView) {
    	boolean intercept = false;
    	if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
    		if ((focusView == keyboard.getChildAt(0)) || 
    				(focusView == keyboard.getChildAt(3)) || 
    				(focusView == keyboard.getChildAt(6)) || 
    				(focusView == keyboard.getChildAt(9))) {
    			intercept = true;
    		}
    	} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
    		if ((focusView == keyboard.getChildAt(1)) || 
    				(focusView == keyboard.getChildAt(2))) {
    			((TVCloudActivity)context).RequestImageViewFocus(TVCloudActivity.TAB_INDEX_MYYUNBO);
    			intercept = true;
    		}
    	}
    	return intercept;
    }

    private void handleInput() {
        boolean isSuccess;

        switch (mode) {
            case 10000:
                // The first completed entry is kept and the boxes are cleared, so updateTip asks
                // for the same digits again.
                if (previousInput == "") {
                    previousInput = input;
                    input = "";
                    clearInput();   
                } else {
                    isSuccess = false;
                    LogUtil.logDebug("passwd", "passwd length:" + input.length() + ",prePwd length:" + previousInput.length());
                    // On a match the password is stored under the key from ToastUtil and the
                    // listener is told; the boxes are not cleared on this path.
                    if (previousInput.equals(input)) {
                        isSuccess = true;
                        LogUtil.logDebug("passwd", "save pwd");
                        String account = ToastUtil.getPasswdKey(); 
                        passwdStore.putString(account, input);
                        ToastUtil.markPasswdSet(account);
                        if (listener != null) {
                            listener.onPasswdResult(mode);
                        }
                    } if (!isSuccess){
                        previousInput = "";
                        input = "";
                        retry = true;
                        clearInput();   
                    }
                }
                break;

            case 10001: //删除密码
                String cur_passwd = passwdStore.getString(ToastUtil.getPasswdKey(), null);
                boolean success = false;
                // The entry must equal the stored password before that password is overwritten
                // with null and marked cleared.
                if (input != "" && (input.equals(cur_passwd))) {
                    LogUtil.logDebug("passwd", "cancel pwd");

                    String account = ToastUtil.getPasswdKey(); 
                    passwdStore.putString(account, null);
                    ToastUtil.markPasswdCleared(account);
                    if (listener != null) {
                        listener.onPasswdResult(mode);
                    }
                    success = true;
                } 
                // The wrong entry goes into previousInput only so that updateTip shows the
                // wrong-password prompt with a shake; input starts empty again.
                if (!success){
                    previousInput = input;
                    input = "";
                    clearInput();   
                }
                break;
            case 10002: //输入密码后查看隐秘云驳
            	// Same check as deletion, but nothing is written: a match only notifies the
            	// listener.
            	cur_passwd = passwdStore.getString(ToastUtil.getPasswdKey(), null);
            	success = false;
                if (input != "" && (input.equals(cur_passwd))) {
                    LogUtil.logDebug("passwd", "input yunbo pwd");
                   	if (listener != null) {
	                     listener.onPasswdResult(mode);
	                }
                    success = true;
                } 
                if (!success){
                    previousInput = input;
                    input = "";
                    clearInput();   
                }
            	break;
        }
    }

    /**
     * Returns null for any index outside 0 to 3. The key handler relies on this when input is
     * empty or holds one digit, where it asks for index -1.
     */
    private TextView getPasswdBox(int index) {
        if (index >= 0 && index < passwdBoxIds.length)
            return (TextView) rootView.findViewById(passwdBoxIds[index]);
        else
            return null;
    }

    private TextView getTipView() {
        return (TextView) rootView.findViewById(R.id.tv_private_pwd_input_tip);
    }

    /**
     * Lets a pad created for another mode be reused for the password check, starting with empty
     * entries and the yunbo prompt.
     */
    public void switchToYunboMode() {
    	input = "";
        previousInput = input;
        mode = 10002;
        clearInput();
    }
    
    /**
     * Refreshes the prompt first, which reads the entry state the caller has just reset, then
     * empties all four boxes.
     */
    private void clearInput() {
        updateTip();

        for (int i = 0; i < passwdBoxIds.length; i++) {
            TextView box = getPasswdBox(i);
            box.setText("");
            box.setBackgroundResource(R.drawable.passwd_input);
        }
    }

    /**
     * Chooses the prompt from the mode and the entry state. For example, in mode 10000 with input
     * empty and previousInput "1234" it shows the enter-again text. Every mode other than 10000
     * and 10001 takes the default branch.
     */
    private void updateTip() {
        boolean isNeedShake = false;
        TextView tv = getTipView();

        int resid = R.string.private_pwd_input_tip;
        switch (mode) {
            case 10000:
                if (input == ""  && previousInput == "") {
                    if (!retry) {
                        resid = R.string.private_pwd_input_tip;
                    } else {
                        retry = false;
                        resid = R.string.private_pwd_input_tip_try_again;
                        isNeedShake = true;
                    }
                } else if (input == "" && previousInput != "") {
                    resid = R.string.private_pwd_input_tip_again;
                } else {
                    resid = R.string.private_pwd_input_tip;
                }
                break;
            case 10001:
                if (previousInput != "") {
                    resid = R.string.private_pwd_wrong_input_again;
                    isNeedShake = true;
                } else {
                    resid = R.string.private_pwd_cancel_tip;
                }
                break;
            default:
                if (previousInput != "") {
                    resid = R.string.private_pwd_wrong_input_again;
                    isNeedShake = true;
                } else {
                    resid = R.string.private_pwd_input_yunbo_tip;
                }
        }
        tv.setText(resid);

        // White is set on every call, so the red colour of an earlier error does not persist.
        tv.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        if (isNeedShake) {
            tv.setTextColor(Color.rgb(0xff, 0, 0));
            tv.startAnimation(shakeAnim);
        }
    }

    /**
     * Keys in grid order: positions 0 to 9 are digits, 10 deletes and 11 is forgot-password. The
     * click and view code tests those last two positions by number.
     */
    private String keys[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
            "删 除", "忘记密码"};

    private class PasswdKeyboardAdapter extends BaseAdapter {

        private Context context;

        public PasswdKeyboardAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return keys.length;
        }

        @Override
        public Object getItem(int position) {
            return keys[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View.OnClickListener onKeyboardClick(final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.logDebug("passwd", "position:" + position);
                    v.setBackgroundResource(R.drawable.keyboard_click_bg);

                    // Delete clears the last filled box and cancels its pending mask. At four
                    // digits it also cancels a queued resetMsg, so no check runs on the shortened
                    // entry. With input empty, getPasswdBox(-1) is null and nothing changes.
                    if (position == 10) {
                        TextView passwdBox = getPasswdBox(input.length() - 1);
                        if (passwdBox != null) {
                            passwdBox.setText("");
                            passwdBox.setBackgroundResource(R.drawable.passwd_input);
                            
                            handler.removeMessages(input.length() - 1);
                            if (input.length() == passwdBoxIds.length) {
                                handler.removeMessages(resetMsg);
                            }
                        }

                        if (input.length() >= 1) {
                            input = input.substring(0, input.length() - 1);
                        }
                    } else if (position == 11) {
                        if (listener != null) {
                            listener.onForgetPasswd();
                        }
                    } else {
                        // Digits beyond the fourth are ignored.
                        if (input.length() + 1 <= passwdBoxIds.length) {
                            input += keys[position];
                            
                            TextView passwdBox = getPasswdBox(input.length() - 1);
                            if (passwdBox != null) {
                                passwdBox.setText(keys[position]);
                                passwdBox.setBackgroundResource(R.drawable.passwd_input_focus);
                                    
                                // Shows the digit now and masks it 1000 ms later through the
                                // message whose code is its box index.
                                handler.sendEmptyMessageDelayed(input.length() - 1, clearDelayMsg);
                            }
                            
                            //上一个
                            TextView passwdBox2 = getPasswdBox(input.length() - 2);
                            if (passwdBox2 != null) {
                                passwdBox2.setText("*");
                                passwdBox2.setBackgroundResource(R.drawable.passwd_input);
                                    
                                handler.removeMessages(input.length() - 2);
                            }
                            
                            //如果输入完毕
                            if (input.length() == passwdBoxIds.length) {
                                LogUtil.logDebug("passwd", "passwd length:" + input.length());
                                
                                handler.removeMessages(input.length() - 1);
                                handler.sendEmptyMessageDelayed(input.length() - 1, clearDelayMsg);
                            }
                        }

                    }
                }
            };
        }

        private View.OnFocusChangeListener onFocusChange() {
            return new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    LogUtil.logDebug("passwd", "passwd focus:" + hasFocus + ",view:" + v);
                    if (hasFocus) {
                        v.setBackgroundResource(R.drawable.keyboard_focus_bg);
                    } else {
                        v.setBackgroundResource(R.drawable.keyboard_bg);
                    }
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            if (convertView == null) {
                view = new TextView(context);
                view.setText(keys[position]);

                int item_width = (int) context.getResources().getDimension(R.dimen.private_pwd_item_width);
                int item_height = (int) context.getResources().getDimension(R.dimen.private_pwd_item_height);
                int item_text_size = (int) context.getResources().getDimension(R.dimen.private_pwd_item_text_size);
                int item_text_size2 = (int) context.getResources().getDimension(R.dimen.private_pwd_item_text_size2);

                LogUtil.logDebug("PasswdInput", "PasswdInput item_width:" + item_width + ",item_height:" + item_height);
                view.setLayoutParams(new AbsListView.LayoutParams(item_width, item_height));
                view.setBackgroundResource(R.drawable.keyboard_bg);
                view.setGravity(Gravity.CENTER);
                view.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, item_text_size);
                view.setFocusable(true);
                view.setClickable(true);

                // The delete key gets the smaller text size. In mode 10000 the forgot-password key
                // is greyed and cannot take focus, though it remains clickable.
                if (position == 10) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, item_text_size2);
                } else if (position == 11 && mode == 10000) {
                	view.setTextColor(Color.rgb(0x4b, 0x4b, 0x4e));
                	view.setFocusable(false);
                }
                view.setOnFocusChangeListener(onFocusChange());
                view.setOnClickListener(onKeyboardClick(position));
            } else {
                view = (TextView) convertView;
            }

            return view;
        }
    }

    /**
     * onPasswdResult receives the mode whose flow just succeeded; onForgetPasswd is called from
     * key position 11.
     */
    public static interface PasswdInputListener {
        public abstract void onPasswdResult(int mode);

        public abstract void onForgetPasswd();
    }
}
