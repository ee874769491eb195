/*
 * Adapts a list of Topic objects to a list view; addTopics appends more topics and notifies the
 * view. getView reuses or inflates a row, fills in its texts, and rebuilds the picture strip from
 * the topic's image URLs with Glide. It also attaches click handlers that start three activities:
 * the detail page (given the URL and title), the picture viewer (given all the topic's URLs), and
 * a topic list made by filtering the loaded topics on the same tag.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.net.data.Topic;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.ActivityDiscoverDetail;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.ActivityTopicList;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.ActivityTopicShowImages;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of discover topics: title, summary, tag and pictures. A row opens the topic's page, a
 * picture the picture viewer, and the tag the list of the loaded topics with that tag.
 */
public class DiscoverTopicAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The list only grows, because addTopics appends and nothing removes, so positions stay stable
     * and getItemId can return the position itself.
     */
    private final ArrayList<Topic> topics = new ArrayList<Topic>();

    public DiscoverTopicAdapter(Context context) {
        this.context = context;
    }

    public void addTopics(List<Topic> newTopics) {
        // Duplicates are kept, and a null list throws from addAll.
        topics.addAll(newTopics);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the old topic's listeners and pictures, so everything below
        // is set again on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_topic, parent, false);
        }
        final Topic topic = topics.get(position);
        ((TextView) convertView.findViewById(R.id.tv_topic_title)).setText(topic.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_topic_summary)).setText(topic.getSummary());
        TextView tagText = (TextView) convertView.findViewById(R.id.tv_topic_tag);
        tagText.setText(topic.getTag());
        tagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Topic> tagged = new ArrayList<Topic>();
                for (Topic each : topics) {
                    // Matching runs at click time, so it covers every topic loaded by then,
                    // including the clicked topic itself.
                    if (topic.getTag().equals(each.getTag())) {
                        tagged.add(each);
                    }
                }
                context.startActivity(new Intent(context, ActivityTopicList.class)
                        .putExtra("topicList", tagged).putExtra("tag", topic.getTag()));
            }
        });
        LinearLayout images = (LinearLayout) convertView.findViewById(R.id.ll_topic_images);
        // Clears the pictures left from the topic this recycled row showed before, which would
        // otherwise pile up.
        images.removeAllViews();
        // A missing URL list becomes an empty one, so the row shows no pictures.
        final ArrayList<String> imageUrls = topic.getImageUrls() == null
                ? new ArrayList<String>() : topic.getImageUrls();
        for (String imageUrl : imageUrls) {
            ImageView image = (ImageView) LayoutInflater.from(context)
                    .inflate(R.layout.view_topic_image, images, false);
            Glide.with(context).load(imageUrl).into(image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every picture opens the viewer with the whole URL list, not only its own
                    // URL, and without a starting position.
                    context.startActivity(new Intent(context, ActivityTopicShowImages.class)
                            .putStringArrayListExtra("imageUrlList", imageUrls));
                }
            });
            images.addView(image);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, ActivityDiscoverDetail.class)
                        .putExtra("url", topic.getUrl()).putExtra("title", topic.getTitle()));
            }
        });
        return convertView;
    }
}
