/*
 * Full-screen pager over the image URLs passed in the "imageUrlList" intent extra. loadImages
 * builds one ImageView per URL up front, starts a Glide load into each, and collects them in
 * imageViews. ImagePagerAdapter then pages those same views, and the page listener keeps the
 * "n/total" index text current. The shared progress bar is hidden when any image loads or fails,
 * and tapping an image acts as Back.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.util.ArrayList;
import java.util.List;

import unnamed.ToastUtils;

public class ActivityTopicShowImages extends AbstractAppCompatActivity {
    public final static String TAG = "ActivityTopicShowImages";

    private List<String> imageUrls;
    private List<ImageView> imageViews;

    private ViewPager viewPager = null;
    private ImagePagerAdapter adapter = null;
    private TextView indexText;
    /**
     * Zero-based index of the selected page, updated by the page listener.
     */
    private int currentPage = 0;
    private ProgressBar progressBar;

    /**
     * onCreate.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_images_show);
        imageUrls  = new  ArrayList<>();
        imageViews = new ArrayList<>();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        indexText = (TextView) findViewById(R.id.tv_index);
        loadImages();
        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Shown one-based: with three images, selecting position 2 displays "3/3".
                indexText.setText((position+1)+"/"+imageViews.size());
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // don't do anything
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // don't do anything
            }
        });
        viewPager.setCurrentItem(0);
    }

    private void loadImages() {
        // The extra replaces the empty list created in onCreate. With no URLs the index text is
        // hidden and the pager has no pages.
        imageUrls = this.getIntent().getStringArrayListExtra("imageUrlList");
        if(imageUrls.size()<1){
            indexText.setVisibility(View.GONE);
        }
        // Initial label before any page change, for example "1/4" for four URLs.
        indexText.setText("1/"+imageUrls.size());
        for (String imageUrl : imageUrls) {
            ImageView imageView = new ImageView(this);
            // Loads start at once for every URL rather than when a page becomes visible. The first
            // load to succeed or fail hides the single progress bar.
            Glide.with(this).load(imageUrl).into(new GlideDrawableImageViewTarget(imageView){
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    super.onResourceReady(resource, glideAnimation);
                    if(progressBar != null){
                        progressBar.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    progressBar.setVisibility(View.GONE);
                    ToastUtils.showShortToast(ApplicationMain.getInstance(),R.string.network_error);
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            imageViews.add(imageView);
        }
    }
    /**
     * The pages are the prebuilt views themselves, so isViewFromObject is an identity check.
     * destroyItem detaches a view but keeps it in imageViews, and the same view is added back when
     * that page is instantiated again.
     */
    class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View currentView = imageViews.get(position);
            if (container.equals(container.getParent())) {
                container.removeView(currentView);
            }
            container.addView(currentView);
            return imageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(imageViews.get(position));
        }
    }
}
