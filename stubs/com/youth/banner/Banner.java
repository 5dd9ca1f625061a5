/** Stand-in for the youth Banner library (not served by any registry): an image carousel view. */
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one image at a time and, once started, moves to the next every delayTime ms while the
 * view is attached to a window. The images are filled by the ImageLoader; a tap on one reports its
 * index to the OnBannerListener.
 */
public class Banner extends FrameLayout {

    private int bannerStyle;
    private int indicatorGravity;
    private int delayTime = 2000;
    private ImageLoader imageLoader;
    private OnBannerListener listener;
    private final List<Object> images = new ArrayList<Object>();
    private final List<ImageView> imageViews = new ArrayList<ImageView>();
    private int currentItem;
    private boolean started;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable flipTask = new Runnable() {
        @Override
        public void run() {
            if (imageViews.size() > 1) {
                showItem((currentItem + 1) % imageViews.size());
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Banner setBannerStyle(int bannerStyle) {
        // The style is only stored in this stub and draws nothing, unlike the library, where it
        // picks the indicator or title shown over the images.
        this.bannerStyle = bannerStyle;
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setIndicatorGravity(int indicatorGravity) {
        // Stored but unused here; the library places its indicator by this gravity.
        this.indicatorGravity = indicatorGravity;
        return this;
    }

    public Banner setImages(List<?> images) {
        this.images.clear();
        if (images != null) {
            this.images.addAll(images);
        }
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    /** Builds one ImageView per image, shows the first and starts flipping. */
    public Banner start() {
        handler.removeCallbacks(flipTask);
        removeAllViews();
        imageViews.clear();
        for (int i = 0; i < images.size(); i++) {
            final int position = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (imageLoader != null) {
                imageLoader.displayImage(getContext(), images.get(i), imageView);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnBannerClick(position);
                    }
                }
            });
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            imageViews.add(imageView);
        }
        showItem(0);
        started = true;
        if (isAttachedToWindow()) {
            startAutoPlay();
        }
        return this;
    }

    /**
     * Flipping is done by showing one child and hiding the rest, so this stub has no swipe or
     * slide animation, unlike the library's ViewPager-based carousel.
     */
    private void showItem(int item) {
        currentItem = item;
        for (int i = 0; i < imageViews.size(); i++) {
            imageViews.get(i).setVisibility(i == item ? VISIBLE : GONE);
        }
    }

    private void startAutoPlay() {
        handler.removeCallbacks(flipTask);
        if (imageViews.size() > 1) {
            handler.postDelayed(flipTask, delayTime);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (started) {
            startAutoPlay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(flipTask);
        super.onDetachedFromWindow();
    }
}
