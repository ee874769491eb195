/*
 * Shows a list of teaching videos fetched from the server. onCreate binds the views, wires the
 * click handler, then requests the list. A successful reply with code "200" replaces the videos
 * list with the JSON "result" array and refreshes the adapter. A failed request, another code or a
 * malformed reply shows the network error layout instead, whose reload button hides it, shows the
 * progress bar and requests again. Each row loads a cover image with Glide, and tapping the image
 * opens ActivityDiscoverDetail with that video's url and title.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.net.data.TeachingVideo;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.SystemUtils;
import unnamed.ToastUtils;

public class FragmentMainDeviceHelpVideoGuide extends BaseActivtiy {
	public static final String TAG = "FragmentMainDeviceHelpVideoGuide";
	private Context context;
	private VideoListAdapter adapter = null;
	/**
	 * The adapter reads this field on every call rather than holding its own copy, so
	 * handleResponse can swap the reference as long as notifyDataSetChanged follows.
	 */
	private List<TeachingVideo> videos = new ArrayList<TeachingVideo>();
	private View backButton;
	private View networkErrorLayout;
	private ProgressBar progressBar;
	private ListView listView = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main_device_help_video_guide);
		// Must be set before initViews, because the adapter's inflater and Glide calls use this
		// context.
		context = this;
		initViews();
		initListeners();
		// Runs after initViews and initListeners because the request callbacks touch progressBar,
		// networkErrorLayout and adapter.
		loadVideoList();
	}

	@Override
	protected void initViews() {
		final TextView title = (TextView) findViewById(R.id.action_bar_title);
		title.setText(getString(R.string.label_help_video_guide));
		backButton = findViewById(R.id.action_bar_button_back);
		networkErrorLayout = findViewById(R.id.network_error_layout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		final TextView backText = (TextView) findViewById(R.id.action_bar_text_back);
		listView = (ListView) findViewById(R.id.list_video_guide);
		adapter = new VideoListAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	protected void initListeners() {
		final ClickHandler handler = new ClickHandler();
		backButton.setOnClickListener(handler);
		findViewById(R.id.reload_page).setOnClickListener(handler);
		findViewById(R.id.wifi).setOnClickListener(handler);
	}

	/**
	 * One instance serves the back, reload and wifi views, dispatching on the clicked view's id;
	 * any other id does nothing.
	 */
	class ClickHandler implements View.OnClickListener {

		private ClickHandler() {
		}

		@Override
		public void onClick(final View v) {
			final int viewId = v.getId();
			if (viewId == R.id.action_bar_button_back) {
				FragmentMainDeviceHelpVideoGuide.this.onBackPressed();
			} else if (viewId == R.id.reload_page) {
				// The spinner is shown again before retrying because both handleResponse and
				// onFailure hide it when the request ends.
				networkErrorLayout.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				loadVideoList();
			} else if (viewId == R.id.wifi) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		}

	}

	class VideoListAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(context);

		public VideoListAdapter() {
		}

		@Override
		public int getCount() {
			// getView indexes the same list, so every position below this count is valid for
			// videos.get.
			return videos.size();
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the holder stored in its tag, so findViewById runs only when a
			// row is first inflated.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.list_item_video_guide, null);
				holder.coverImage = (ImageView) convertView
						.findViewById(R.id.iv_video);
				holder.description = (TextView) convertView
						.findViewById(R.id.tv_des);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			// The cover is requested at full screen width and half that height; for a
			// 1080-pixel-wide screen Glide loads it at 1080×540.
			final int widthSize = SystemUtils.getScreenWidth(context);
			Glide.with(context)
			.load(videos.get(position).getImageUrl())
			.override(widthSize, widthSize / 2).into(holder.coverImage);
			// The listener is set again on each bind because recycled rows would otherwise keep a
			// listener for an earlier position; it reads videos when clicked, not when bound.
			holder.coverImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.trackEvent(ApplicationMain.getInstance()
							.getApplicationContext(), "car_click_video_tutorials");
					Intent intent = new Intent(context, ActivityDiscoverDetail.class);
					intent.putExtra("url", videos.get(position).getUrl());
					intent.putExtra("title", videos.get(position).getTitle());
					FragmentMainDeviceHelpVideoGuide.this.startActivity(intent);
				}
			});
			holder.description.setText(videos.get(position).getTitle());
			return convertView;
		}

		class ViewHolder {
			ImageView coverImage;
			TextView description;
		}

	}

	@Override
	protected void initExtras() {
	}

	private void loadVideoList() {
		final String url = SystemUtils.getApiBaseUrl()
				+ "techsupport/videoTeaching";
		// The request carries the app's common parameters on a GET to the base URL plus the
		// videoTeaching path.
		final AjaxParams params = SystemUtils.buildCommonParams();
		ApplicationMain.httpClient.get(url, params, new AjaxCallBack() {

			@Override
			public void onSuccess(final Object t) {
				handleResponse((String) t);
			}

			@Override
			public void onFailure(final Throwable t, final int errorNo,
					final String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				t.printStackTrace();
				progressBar.setVisibility(View.GONE);
				networkErrorLayout.setVisibility(View.VISIBLE);
			}

			public void handleResponse(final String response) {
				progressBar.setVisibility(View.GONE);
				try {
					final JSONObject json = new JSONObject(response);
					// A missing "code" or "result" key makes getString or getJSONArray throw
					// JSONException, which lands in the catch below.
					if (json.getString("code").equals("200")) {
						final Gson gson = new Gson();
						// Gson turns the array text into TeachingVideo objects through the
						// TypeToken, which keeps the generic List type.
						videos = gson.fromJson(json.getJSONArray("result")
								.toString(),
								new TypeToken<List<TeachingVideo>>() {
								}.getType());
						adapter.notifyDataSetChanged();
						networkErrorLayout.setVisibility(View.GONE);
					} else {
						ToastUtils.showShortToast(ApplicationMain.getInstance(),
								R.string.network_error);
						networkErrorLayout.setVisibility(View.VISIBLE);
					}
				} catch (final JSONException e) {
					e.printStackTrace();
					networkErrorLayout.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sent on every resume, so returning from a video detail page counts again.
		Analytics.trackEvent(ApplicationMain.getInstance()
				.getApplicationContext(), "support_video_tutorials");
	}
}
