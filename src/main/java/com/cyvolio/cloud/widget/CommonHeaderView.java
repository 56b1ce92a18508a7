/*
 * Header bar that inflates common_header and, when built from XML, sets its title from the first
 * attribute of the commonHeader styleable; setTitle changes the title later.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.tvcloud.R;

public class CommonHeaderView extends LinearLayout{

	private TextView titleText;
	/**
	 * This constructor inflates nothing and leaves titleText null, so setTitle works only on
	 * instances made with the attribute constructor.
	 */
	public CommonHeaderView(Context context) {
		super(context);
	}
	
	
	public CommonHeaderView(Context context, AttributeSet attrs) {
		super(context,attrs);
		 LayoutInflater inflater = (LayoutInflater)context  
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
         inflater.inflate(R.layout.common_header, this);  
         
         TypedArray typedArray = context.obtainStyledAttributes(attrs,  
                 R.styleable.commonHeader);  
         String titlename = typedArray.getString(0);  
         titleText = (TextView)findViewById(R.id.common_title);
         titleText.setText(titlename);  
	}
	
    /**
     * Both key handlers pass events straight to LinearLayout.
     */
    @Override  
    public boolean onKeyUp(int keyCode, KeyEvent event) {  
      
        return super.onKeyUp(keyCode, event);
    }
    
    public void setTitle(String title)
    {
    	titleText.setText(title);
    }


	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Only logs the focus change and this view's id; no other focus handling happens here.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		int id = getId();
		Log.d("SettingCustomBtn:","onFocusChanged gainFocus:"+gainFocus+",id:" + id);
	}
}
