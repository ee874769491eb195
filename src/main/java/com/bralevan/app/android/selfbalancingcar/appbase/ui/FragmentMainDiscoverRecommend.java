/*
 * Shows one discover category as a pull-to-refresh list of topics, topped by an optional header of
 * banner images and subject thumbnails. onCreateView reads the category from the arguments that
 * newInstance stores, prepares the views and the shared HTTP client, asks for the header data when
 * the category has a name, and requests page 1 of topics. Each topic reply writes the server's
 * currentPage and totalNum back into the fields. Both the pull-down and the load-more gestures
 * compare those values to decide whether another page is asked for. Replies arrive through
 * AjaxCallBack instances that update the views held in fields.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.bingoogolapple.bgabanner.BGABanner;
import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.net.data.Banner;
import com.bralevan.app.android.selfbalancingcar.appbase.net.data.DiscoverCategory;
import com.bralevan.app.android.selfbalancingcar.appbase.net.data.Topic;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.DiscoverTopicAdapter;
import unnamed.Md5Util;
import unnamed.SystemUtils;
import unnamed.TimeUtils;

public class FragmentMainDiscoverRecommend extends AbstractSubDeviceFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {
    public static final String TAG = "FragmentMainDiscoverRecommend";
    private BGARefreshLayout refreshLayout = null;
    private ListView listView = null;
    private ProgressBar progressBar;
    private DiscoverTopicAdapter topicAdapter = null;
    /**
     * Replaced, not filled, by each banner reply; the initializer and the clear in onCreateView
     * leave it empty until a reply comes.
     */
    private List<Banner> banners =new ArrayList<>();
    private List<Banner> subjects = new ArrayList<>();
    private View customHeaderView = null;
    private Context context;
    /**
     * The page the server last reported. initViews sets it to 1 before the first request, and each
     * topic reply overwrites it.
     */
    private int currentPage = 0;
    private final int PAGE_SIZE = 10;
    /**
     * Total topic count from the last topic reply; while it is 0 no further page is requested,
     * since currentPage * PAGE_SIZE < 0 never holds.
     */
    private int totalNum=0;
    private String bannerMessage;
    private String topicMessage;

    private int screenWidth=0;

    private DiscoverCategory category = null;


    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_discover_recommend, container, false);
        context = getContext();
        banners.clear();
        subjects.clear();
        // The category comes only from the arguments set by newInstance; its id is sent with both
        // requests and its name decides whether banners are fetched.
        category = (DiscoverCategory) getArguments().getSerializable("discoverCategory");


        // initViews must run first: it installs a new FinalHttp in ApplicationMain.httpClient and
        // sets currentPage to 1, and the loads below use both.
        initViews(view);


        // A category with a blank name gets no banner request, so its list has no custom header.
        if (!AppUtils.isBlank(category.getName()))
        {
            loadBanners();
        }


        setupRefreshLayout(refreshLayout);

        // currentPage is 1 here, so the first request is page 1 with 10 topics.
        loadTopics(currentPage,PAGE_SIZE);

        topicAdapter = new DiscoverTopicAdapter(getActivity());
        listView.setAdapter(topicAdapter);


        return view;
    }

    private void initViews(View view) {
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.rl_discover);
        listView = (ListView) view.findViewById(R.id.lv_discover);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The client is a static field on ApplicationMain, and each view creation here replaces
        // it.
        ApplicationMain.httpClient = new FinalHttp();
        screenWidth = getScreenWidth();
        currentPage =1;
    }

    private void setupRefreshLayout(BGARefreshLayout refreshLayout) {
        refreshLayout.setDelegate(this);
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(getActivity(), true);
        refreshViewHolder.setReleaseRefreshText(getActivity().getString(R.string.refresh_text_Release));
        refreshViewHolder.setPullDownRefreshText(getActivity().getString(R.string.refresh_text_pull_down));
        refreshViewHolder.setLoadingMoreText(getString(R.string.loading));
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshLayout.setIsShowLoadingMoreView(true);
    }

    /**
     * Stores the category as a Serializable under the key that onCreateView reads back.
     */
    public static FragmentMainDiscoverRecommend newInstance(DiscoverCategory category) {

        FragmentMainDiscoverRecommend fragment = new FragmentMainDiscoverRecommend();
        Bundle bundle = new Bundle();
        bundle.putSerializable("discoverCategory", category);
        fragment.setArguments(bundle);
        return fragment;
        
    }

    @NonNull
    private View createBannerHeader(Context context) {

        View headerView = View.inflate(this.context, R.layout.view_discover_custom_header, null);


        if ((banners!=null) && (banners.size()>0))
        {
            BGABanner banner = (BGABanner) headerView.findViewById(R.id.banner);
                // The carousel is half the screen width tall: a 1080 px wide screen gives 540 px.
                banner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth / 2));

                List<View> views = new ArrayList<>();
                for (int i = 0; i < banners.size(); i++) {
                    final Banner ad = banners.get(i);
                    View item = View.inflate(context, R.layout.view_banner_image, null);
                    ImageView imageView = (ImageView) item.findViewById(R.id.iv_banner_image);
                    Glide
                            .with(getActivity())
                            .load(ad.getImageUrl())
                            .into(imageView);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only banners of theme type 2 with a non-blank URL open the detail
                            // screen, passing their url and title; clicks on other banners do
                            // nothing.
                            if (ad.getThemeType()==2) {
                                if (!AppUtils.isBlank(ad.getUrl())) {
                                    Intent intent = new Intent(FragmentMainDiscoverRecommend.this.context, ActivityDiscoverDetail.class);
                                    intent.putExtra("url", ad.getUrl());
                                    intent.putExtra("title", ad.getTitle());
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                    views.add(item);
                }

                banner.setData(views);


        }


        if ((subjects!=null) && (subjects.size()>0))
        {
            LinearLayout subjectList = (LinearLayout)headerView.findViewById(R.id.ll_object_list);

            Display display = getActivity().getWindowManager().getDefaultDisplay();

            Point size = new Point();

            display.getSize(size);
            int width = size.x;


            for (int i = 0; i < subjects.size(); i++) {
                final Banner subject = subjects.get(i);
                View item = LayoutInflater.from(context).inflate(R.layout.view_object_list_item, null);
                ImageView thumbnail = (ImageView)item.findViewById(R.id.iv_object_image);

                // 宽为屏幕的一半，高为屏幕的四分之一
                thumbnail.setLayoutParams(new LinearLayout.LayoutParams(width / 2, width / 4));

                Glide
                        .with(getActivity())
                        .load(subject.getImageUrl())
                        .into(thumbnail);

                // An 8 px inset on the left and right, in raw pixels, separates neighbouring
                // thumbnails.
                thumbnail.setPadding(8,0,8,0);

                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Subjects open the detail screen only for theme type 4 with a non-blank
                        // URL.
                        if (subject.getThemeType()==4) {
                            if (!AppUtils.isBlank(subject.getUrl())) {
                                Intent intent = new Intent(FragmentMainDiscoverRecommend.this.context, ActivityDiscoverDetail.class);
                                intent.putExtra("url", subject.getUrl());
                                intent.putExtra("title", subject.getTitle());
                                startActivity(intent);
                            }
                        }
                    }
                });

                // Each subject appends a row to the header's list, in the order of the reply.
                subjectList.addView(item);
            }
        }
        return headerView;
    }


    private void loadBanners() {
        // Sends a GET with the common params plus the category id; when the fragment is still
        // added, the reply is parsed into the header.
        String url = SystemUtils.getApiBaseUrl() + "discovery/bannerList";
        AjaxParams params = SystemUtils.buildCommonParams();
        params.put("discoveryType", category.getId());

        ApplicationMain.httpClient.get(url,params,new AjaxCallBack() {

            @Override
            public void onSuccess(Object o) {
                // A reply that comes after the user has left has no screen to build the header on.
                if (isAdded()) {
                    parseBannerResponse(((String)o));
                }
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }

            public void parseBannerResponse(String response)
            {
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.getString("code");
                    // Any code other than the string "200" leaves the banners, the subjects and
                    // the header unchanged.
                    if (code.equals("200"))
                    {
                        bannerMessage = object.getString("message");

                        Gson gson = new Gson();
                        // Gson gives fresh lists that replace the fields, so createBannerHeader
                        // sees only this reply's items. If adList or subjectList is missing, a
                        // JSONException is thrown and no header is built.
                        banners = gson.fromJson(object.getJSONArray("adList").toString(), new TypeToken<List<Banner>>() {   }.getType());
                        subjects = gson.fromJson(object.getJSONArray("subjectList").toString(),  new TypeToken<List<Banner>>() {  }.getType());

                        // 轮播图少于3张时复制一份
                        if (banners.size() <3 && banners.size()>0)
                        {
                            // Appending the list to itself doubles it: banners A and B become A,
                            // B, A, B, and a single banner becomes two.
                            banners.addAll(banners);
                        }

                        customHeaderView =  createBannerHeader(getContext());

                        // Installs the built header above the list in the refresh layout.
                        refreshLayout.setCustomHeaderView(customHeaderView, true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }


    private void loadTopics(int page,int pageSize )
    {
        // The hour timestamp is sent as time and mixed into sign, both in the query string, while
        // the category and paging values go in the POST body.
        String dateTime = TimeUtils.currentHourTimestamp();
        // 签名 = md5(密钥 + 时间)
        String sign = Md5Util.md5(SystemUtils.API_SECRET + dateTime);

        String url = SystemUtils.getApiBaseUrl() + "discovery/threadPageList";
        url = url  .concat("?time=").concat(dateTime);
        url = url  .concat("&").concat("sign=").concat(sign);


        AjaxParams params = new AjaxParams();
        params.put("discoveryType", category.getId());
        params.put("page",  String.valueOf(page));
        params.put("pageSize",  String.valueOf(pageSize));

        ApplicationMain.httpClient.post(url,params,new AjaxCallBack() {



            @Override
            public void onSuccess(Object o) {

                parseTopicResponse(((String) o));
            }


            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                t.printStackTrace();

                // A failure hides the spinner too, so it does not stay up after the first
                // response, and ends a pull or load-more that asked for this page.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
            }

            public void parseTopicResponse(String response) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                // A pull or load-more lasts until its page has come, so it can't ask for it twice.
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.getString("code");
                    if (code.equals("200")) {
                        // The token is read and discarded. If the key is absent, the JSONException
                        // ends the parse before any topic is added or any paging value is updated.
                        object.getString("token");
                        topicMessage = object.getString("message");
                        JSONObject pageResult = object.getJSONObject("result");
                        // The paging gestures test these two values; for example, totalNum 25 with
                        // currentPage 2 still allows page 3.
                        totalNum = pageResult.getInt("totalNum");
                        currentPage = pageResult.getInt("currentPage");

                        Gson gson = new Gson();
                        List<Topic> topics = gson.fromJson(pageResult.getJSONArray("resultPageList").toString(), new TypeToken<List<Topic>>() {   }.getType());

                        // Each page's topics are passed to the adapter through addTopics.
                        topicAdapter.addTopics(topics);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {

        // A pull-down asks for the next page, not page 1, and only while pages remain. With
        // totalNum 25, currentPage 2 gives 20 < 25 and requests page 3, while currentPage 3 gives
        // 30 and ends the refresh at once.
        if ((currentPage * PAGE_SIZE) < totalNum) {
            // The background task only starts the request; loadTopics' callback handles the reply.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    loadTopics((currentPage + 1), PAGE_SIZE);

                    return null;
                }
            }.execute();
        } else {
            refreshLayout.endRefreshing();
        }

    }

    /**
     * Returns true to keep the load-more view, until the page's reply ends it, while a further page
     * exists; false ends it at once.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // The same page test as the pull-down: 20 < 25 loads page 3, and 30 ends the load-more
        // view.
        if ((currentPage * PAGE_SIZE) < totalNum) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    loadTopics((currentPage + 1), PAGE_SIZE);

                    return null;
                }
            }.execute();

            return true;
        }

        refreshLayout.endLoadingMore();
        return false;
    }

    /**
     * Needs the fragment attached to an activity. initViews reads the width once into screenWidth,
     * which sets the banner height.
     */
    private int getScreenWidth() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        return size.x;
    }



}
