/*
 * Shows the questions and answers of one FAQ category, whose id and name arrive as the "id" and
 * "name" extras. onCreate calls initViews first, because setupBackButton and initExtras use the
 * fields it fills; initExtras then sets the title and calls loadFaqs only when an id is present.
 * loadFaqs sends a GET with the category id, and its callback either sets a FaqAdapter over the
 * parsed list or shows the network error layout, whose reload button repeats the request with the
 * same stored id. initListeners is empty; the listeners are set inside initViews and
 * setupBackButton instead.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.net.data.Faq;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SystemUtils;

public class FragmentMainDeviceHelpFaqDetail extends BaseActivtiy {


    private Context context;
    private ListView faqList;
    private View backButton;
    /**
     * Holds the id read from the intent; -2 marks a missing extra, and the value is also sent as
     * "categoriesId" on each load and reload.
     */
    private long categoryId;
    private TextView actionBarTitle;

    private List<Faq> faqs = new ArrayList<Faq>();

    public static final String TAG = "FragmentMainDeviceHelpFaqDetail";
    private ProgressBar progressBar;
    private View networkErrorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main_device_help_faq_detail);
        context = this;
        initViews();
        setupBackButton();
        initExtras();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initExtras() {
        Intent intent = getIntent();
        if (null != intent) {
            // The -2 default lets a missing "id" extra be detected; in that case no request is
            // made and the list stays without an adapter.
            categoryId = intent.getLongExtra("id", -2);
            String categoryName = intent.getStringExtra("name");
            actionBarTitle.setText(categoryName);
            if (categoryId != -2) {
                loadFaqs();
            }
        }
    }

    @Override
    protected void initViews() {
        actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        networkErrorLayout = findViewById(R.id.network_error_layout);
        // Reload hides the error and shows the spinner, then requests again with the categoryId
        // already stored by initExtras.
        findViewById(R.id.reload_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkErrorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadFaqs();
            }
        });
        findViewById(R.id.wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        backButton = findViewById(R.id.action_bar_button_back);
        faqList = (ListView) findViewById(R.id.list_faq);
        TextView backText = (TextView) findViewById(R.id.action_bar_text_back);
        // The back text is labelled with the help menu's title string.
        backText.setText(getString(R.string.label_device_help));
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
    }

    private void loadFaqs() {
        String url = SystemUtils.getApiBaseUrl() + "techsupport/problems";
        AjaxParams params = SystemUtils.buildCommonParams();
        // The id is sent as a decimal string, so an id of 5 goes out as "5".
        params.put("categoriesId", String.valueOf(categoryId));
        ApplicationMain.httpClient.get(url, params,
                new AjaxCallBack() {

                    @Override
                    public void onSuccess(Object t) {
                        parseResponse((String) t);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo,
                                          String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // On failure the stack trace is printed, then the spinner is hidden and
                        // the error layout shown; the list keeps any earlier adapter.
                        t.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        networkErrorLayout.setVisibility(View.VISIBLE);
                    }

                    public void parseResponse(String t) {
                        // The spinner is hidden before parsing, so it ends up hidden on every
                        // path.
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject rootObj = new JSONObject(t);
                            String code = rootObj.getString("code");
                            // Only a "code" string equal to "200" fills the list; any other value
                            // shows the error layout.
                            if (code.equals("200")) {
                                Gson gson = new Gson();
                                JSONArray result = rootObj.getJSONArray("result");
                                // Gson maps the "result" array onto a List<Faq>, which replaces
                                // the activity's faqs field.
                                faqs = gson.fromJson(result.toString(),
                                        new TypeToken<List<Faq>>() {
                                        }.getType());

                                // A new adapter over the freshly parsed list is set on every
                                // successful load.
                                faqList.setAdapter(new FaqAdapter(faqs));
                                networkErrorLayout.setVisibility(View.GONE);
                            } else {
                                networkErrorLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // A malformed body, or a missing "code" or "result", lands here and
                            // shows the error layout.
                            e.printStackTrace();
                            networkErrorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Binds each Faq to one row that shows its question and answer.
     */
    class FaqAdapter extends BaseAdapter {

        /**
         * The empty-list initializer is overwritten by the constructor argument.
         */
        private List<Faq> faqs = new ArrayList<Faq>();

        public FaqAdapter(List<Faq> faqs) {
            this.faqs = faqs;
        }

        /**
         * This field initializer runs during construction, after the outer instance is bound, and
         * it reads the context that onCreate set before any load could start.
         */
        private LayoutInflater inflater = LayoutInflater.from(context);

        @Override
        public int getCount() {
            return faqs.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated only when no recycled view is passed in; the child lookups
            // repeat on every bind because no holder is cached.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_faq, parent, false);
            }
            TextView faqQuestion = (TextView) view.findViewById(R.id.question_text);
            TextView faqAnswer = (TextView) view.findViewById(R.id.answer_text);
            faqQuestion.setText(faqs.get(position).getQuestion());
            faqAnswer.setText(faqs.get(position).getAnswer());
            return view;
        }

    }

}
