/*
 * Lists the topics passed in the "topicList" intent extra through a DiscoverTopicAdapter. The
 * "tag" extra is shown as the action bar title, and the back button finishes the activity.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import java.util.List;

import unnamed.DiscoverTopicAdapter;

public class ActivityTopicList extends AbstractFragmentActivity {
    public static final String PAGE_NAME = "FragmentMainDiscoverDetail";

    @Override
    protected String getLogTag() {
        return PAGE_NAME;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_topic_list);
        // The Serializable extra is cast to a raw List and passed as-is to addTopics, so the extra
        // is expected to hold a List.
        List topics = (List) getIntent().getSerializableExtra("topicList");
        String tag = getIntent().getStringExtra("tag");
        findViewById(R.id.action_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.action_bar_text_back)).setText(R.string.app_back);
        ((TextView) findViewById(R.id.action_bar_title)).setText(tag);
        ListView listView = (ListView) findViewById(R.id.listView);
        DiscoverTopicAdapter topicAdapter = new DiscoverTopicAdapter(this);
        topicAdapter.addTopics(topics);
        listView.setAdapter(topicAdapter);
    }

}
