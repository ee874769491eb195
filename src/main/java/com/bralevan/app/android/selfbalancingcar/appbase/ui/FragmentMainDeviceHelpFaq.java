/*
 * Loads FAQ categories from the server and shows them as an icon grid; tapping a cell opens the
 * detail screen for that category. onCreate runs initViews before initListeners and initToolbar
 * because both use the views it finds, then initData starts the first request. The HTTP callback
 * hides the spinner, then either fills categories and sets a new FaqGridAdapter, or shows the
 * network error layout, which offers a reload button and a shortcut to wireless settings. The
 * categories field is shared between the parse callback and onItemClick, so clicks index the list
 * that was parsed last.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.net.data.FaqCategory;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.SystemUtils;

public class FragmentMainDeviceHelpFaq extends BaseActivtiy implements AdapterView.OnItemClickListener {


    /**
     * The activity is kept as a Context for the adapter's inflater and Glide calls, which read
     * this outer field.
     */
    private Context context;
    private View backButton;
    private GridView gridView;

    /**
     * Starts empty and is replaced wholesale by each successful parse; until then the grid has no
     * adapter, so no clicks reach onItemClick.
     */
    private List<FaqCategory> categories = new ArrayList<FaqCategory>();

    public static final String TAG = "FragmentMainDeviceHelpFaq";
    private TextView actionBarTitle;
    private ProgressBar progressBar;
    private TextView backText;
    private View networkErrorLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main_device_help_faq);
        context = this;
        initViews();
        initListeners();
        initToolbar();
        initData();
    }

    @Override
    protected void initListeners() {
        gridView.setOnItemClickListener(this);
        findViewById(R.id.reload_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the error and shows the spinner again before the new request,
                // because both callback paths hide the spinner when they finish.
                networkErrorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadCategories();
            }
        });
        findViewById(R.id.wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system wireless settings so the user can reconnect and then press
                // reload.
                startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
    }

    @Override
    protected void initExtras() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, which includes coming back from the detail screen, not only the
        // first show.
        Analytics.trackEvent(ApplicationMain.getInstance()
                .getApplicationContext(), "support_faq");
    }

    @Override
    protected void initViews() {

        TextView faqTitleText = (TextView) findViewById(R.id.tv_title);
        // Sets the fake-bold flag on the text's paint, so the title is drawn bold without needing
        // a bold font.
        faqTitleText.getPaint().setFakeBoldText(true);
        actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        backButton = findViewById(R.id.action_bar_button_back);
        backText = (TextView) findViewById(R.id.action_bar_text_back);
        gridView = (GridView) findViewById(R.id.gridview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        networkErrorLayout = findViewById(R.id.network_error_layout);

    }

    private void initToolbar() {
        actionBarTitle.setText(getString(R.string.label_help_faq));
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void initData() {
        loadCategories();
    }

    private void loadCategories() {
        // The endpoint path is appended to the base URL, and the request carries only the common
        // parameters, with no filter added.
        String url = SystemUtils.getApiBaseUrl() + "techsupport/problemsClass";
        AjaxParams params = SystemUtils.buildCommonParams();

        ApplicationMain.httpClient.get(url, params,
                new AjaxCallBack() {
                    @Override
                    public void onSuccess(Object t) {
                        // The response body is cast to String before parsing; any other object
                        // type would throw a ClassCastException here.
                        parseResponse((String) t);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo,
                                          String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // On failure the spinner is hidden and the error layout shown, while
                        // categories and the grid keep whatever they held before.
                        progressBar.setVisibility(View.GONE);
                        networkErrorLayout.setVisibility(View.VISIBLE);
                    }

                    public void parseResponse(String t) {
                        // The spinner is hidden before parsing, so it ends up hidden on every
                        // path, including a bad code or a parse error.
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject rootObj = new JSONObject(t);
                            // Only a "code" string equal to "200" fills the grid; for example,
                            // {"code":"200","result":[...]} shows categories, while any other code
                            // shows the error layout.
                            String code = rootObj.getString("code");
                            if (code.equals("200")) {
                                Gson gson = new Gson();

                                // getJSONArray throws JSONException when "result" is missing or is
                                // not an array; the catch below turns that into the error layout.
                                JSONArray result = rootObj
                                        .getJSONArray("result");
                                // Gson maps each array element onto a FaqCategory, and the result
                                // replaces the field that onItemClick reads.
                                categories = gson.fromJson(result.toString(),
                                        new TypeToken<List<FaqCategory>>() {
                                        }.getType());

                                // A new adapter is set on every successful load instead of
                                // refreshing the old one.
                                gridView.setAdapter(new FaqGridAdapter(categories, context));
                                networkErrorLayout.setVisibility(View.GONE);
                            } else {
                                networkErrorLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // A malformed body or a missing "code" also ends in the error layout.
                            e.printStackTrace();
                            networkErrorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // position indexes categories directly; the category's id and name travel as extras, and
        // the title is a fixed string.
        openDetail(FragmentMainDeviceHelpFaqDetail.class,
                "FragmentMainDeviceHelpFaqDetail", categories.get(position)
                        .getId(), categories.get(position).getName());
    }

    private void openDetail(Class<?> activity, String title, long id, String name) {
        Intent intent = new Intent(this, activity);
        // The detail screen reads the "id" and "name" extras; "id" is put as a long, which matches
        // its getLongExtra.
        intent.putExtra("title", title);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Renders each category as an icon and a label, inflating cells through the outer activity's
     * context.
     */
    public class FaqGridAdapter extends BaseAdapter {
        private List<FaqCategory> categories;

        public FaqGridAdapter(List<FaqCategory> categories, Context context) {
            this.categories = categories;
        }

        public int getCount() {
            return categories.size();
        }

        /**
         * Returns the position itself rather than the category; getItemId does the same.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // View-holder pattern: child views are inflated and looked up only for a new cell, and
            // recycled cells get them back from the tag.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.grid_item_faq, parent, false);

                holder.icon = (ImageView) convertView.findViewById(R.id.iv_item);
                holder.label = (TextView) convertView.findViewById(R.id.tv_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Glide loads the image URL into the icon on every bind, which also replaces the image
            // left in a recycled cell.
            Glide.with(context).load(categories.get(position).getImageUrl()).into(holder.icon);
            holder.label.setText(categories.get(position).getName());
            return convertView;
        }
    }

    /**
     * Caches a grid cell's two child views so recycled cells skip findViewById.
     */
    static class ViewHolder {
        private ImageView icon;
        private TextView label;
    }
}
