/*
 * Poster tile for one recommendation item: it inflates view_hotplay_movie_item, binds a node's
 * title and poster, and changes the title's selection and color with focus. The caller must pass a
 * loader through setImageLoader before bindNode, otherwise no poster is loaded. The mask drawable
 * comes from the hotplayVideoAttrs styleable, so only the XML constructors set one.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.cloud.model.RecommendationNode;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.tvcloud.R;

public class HotplayVideoView extends FrameLayout {

    private RecommendationNode node;
    private TextView titleView;
    private ImageView posterView;
    private RelativeLayout titleLayout;
    private TextView scoreView;
    private BaseImageLoader imageLoader;
    private Drawable maskDrawable;

    /**
     * Without attributes maskDrawable stays null, and the mask image is given a null drawable.
     */
    public HotplayVideoView(Context c) {
        super(c);
        initView();
    }

    public HotplayVideoView(Context c, AttributeSet attrs) {
        super(c, attrs);
        // Index 0 is the first attribute of hotplayVideoAttrs; it must be read before initView,
        // which puts it on iv_mask.
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.hotplayVideoAttrs);
        maskDrawable = a.getDrawable(0);
        initView();
    }

    public HotplayVideoView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.hotplayVideoAttrs);
        maskDrawable = a.getDrawable(0);
        
        initView();
    }
    
    private void initView(){
        LayoutInflater.from(getContext()).inflate(
                R.layout.view_hotplay_movie_item, this, true);

        posterView = (ImageView) findViewById(R.id.iv_poster);
        titleLayout = (RelativeLayout)findViewById(R.id.tv_title_layout);
        titleView = (TextView) findViewById(R.id.tv_title);
        scoreView = (TextView) findViewById(R.id.tv_score);
        setFocusable(true);
        setClickable(true);
        
        final ImageView iv = (ImageView) findViewById(R.id.iv_mask);
        iv.setImageDrawable(maskDrawable);
        
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        Log.d("HotplayVideoView", "onFocusChanged mTvScore=" + gainFocus);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focused: title selected and white; unfocused: title deselected and set to
        // hotplay_title_color_unfocused.
        if (gainFocus) {
            titleView.setSelected(true);
            titleView.setTextColor(getResources().getColor(R.color.white));
            
        } else {
            titleView.setSelected(false);
            titleView.setTextColor(getResources().getColor(R.color.hotplay_title_color_unfocused));
            
        }
    }


    /**
     * A null node is ignored and the previous binding stays; the poster loads only when an image
     * loader was set beforehand.
     */
    public void bindNode(RecommendationNode node) {
        if (node != null) {
            this.node = node;
            
            titleView.setText(this.node.title);
            if (imageLoader != null) {
                imageLoader.loadImage(this.node.poster,
                        posterView);
            }
        }
    }

    public RecommendationNode getNode(){
        return node;
    }

    public void setImageLoader(BaseImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
}
