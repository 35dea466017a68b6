/*
 * Shows a camera's recorded events as a list and returns the tapped event to the hosting activity.
 * onCreate restores the saved EventFilter, and each created view or changed filter starts a
 * LoadEventTask that queries the camera's txt_search.cgi over HTTP for the filter's time range.
 * The task parses the JSON reply off the UI thread into its own list, drops events excluded by
 * channel or type, and inserts a date label before each run of events that share a display date.
 * onPostExecute swaps that list into mEvents, which EventAdapter reads by position; tapping a row
 * sets an activity result with the event's channel and date time and finishes the activity.
 */
package com.selvetix.ipcam.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvetix.ipcam.Event;
import com.selvetix.ipcam.EventFilter;
import com.selvetix.ipcam.R;
import com.selvetix.ipcam.model.CameraRecord;
import com.selvetix.ipcam.util.CommonUtils;
import com.selvetix.ipcam.util.PreferenceUtils;
import com.selvetix.ipcam.util.Utils;
import com.tutk.IOTC.TUTK_p2p;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListFragment extends Fragment {
	private static final String TAG = EventListFragment.class.getSimpleName();

	private RecyclerView mRecyclerView;
	private TextView mEmptyView;

	private CameraRecord mDevice;
	/**
	 * Rows shown by EventAdapter, with date labels (event type 0) interleaved with events; each
	 * successful load replaces the whole list rather than editing it in place.
	 */
	private ArrayList<Event> mEvents;
	/**
	 * Current filter; updateEventFilter compares it with equals to decide whether a reload is
	 * needed.
	 */
	private EventFilter mEventFilter;

	/**
	 * Created on the first successful non-empty load and null until then, so the list has no
	 * adapter while loading or when empty.
	 */
	private EventAdapter mAdapter;

	/**
	 * Packs the camera record into the arguments as a Serializable under "device", the key
	 * onCreate reads it back from.
	 */
	public static EventListFragment newInstance(CameraRecord device) {
		EventListFragment fragment = new EventListFragment();
		Bundle args = new Bundle();
		args.putSerializable("device", device);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * A non-empty stored filter string is parsed into an EventFilter, otherwise a default filter
	 * is used; mEvents starts empty so the adapter can count rows before any load finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDevice = (CameraRecord) getArguments().getSerializable("device");

		final String eventFilter = PreferenceUtils.getEventFilter(getActivity());
		if (!TextUtils.isEmpty(eventFilter)) {
			mEventFilter = new EventFilter(eventFilter);
		} else {
			mEventFilter = new EventFilter();
		}

		mEvents = new ArrayList<>();
	}

	/**
	 * Each call starts a fresh load, so events are queried again whenever the view is recreated;
	 * no adapter is attached here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();

		final View view = inflater.inflate(R.layout.fragment_event_list, container, false);

		mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		final RecyclerView.LayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(manager);

		mEmptyView = (TextView) view.findViewById(android.R.id.empty);

		// Initial load
		CommonUtils.executeAsyncTask(new LoadEventTask(context));

		return view;
	}

	public EventFilter getEventFilter() {
		return mEventFilter;
	}

	/**
	 * An equal filter triggers nothing; a different one replaces the current filter before the new
	 * task starts, because the task reads mEventFilter when it builds its request and filters the
	 * reply.
	 */
	public void updateEventFilter(Context context, EventFilter eventFilter) {
		if (!mEventFilter.equals(eventFilter)) {
			mEventFilter = eventFilter;

			// New filter, query again
			CommonUtils.executeAsyncTask(new LoadEventTask(context));
		}
	}

	/**
	 * Two row kinds keyed by event type: type 0 is a date label, any other type is an event row.
	 */
	public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private static final int VIEW_TYPE_LABEL = 0;
		private static final int VIEW_TYPE_EVENT = 1;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder;
			View v;

			if (viewType == VIEW_TYPE_LABEL) {
				v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.list_item_event_label, parent, false);
				holder = new LabelViewHolder(v);
			} else {
				// Only event rows get mOnItemClickListener, so tapping a date label does nothing.
				v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.list_item_event_content, parent, false);
				holder = new EventViewHolder(v);
				((EventViewHolder) holder).mContainer.setOnClickListener(mOnItemClickListener);
			}

			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			Event event = mEvents.get(position);

			// Bind data to views; event type 0 is a date label
			final int type = event.getEventType();
			if (type == 0) {
				((LabelViewHolder) holder).mDate.setText(event.getTitle());
			} else {
				// For a type outside 1 to 4 both ids stay 0, so the icon image is cleared and the
				// background removed; clearing matters because recycled holders would otherwise
				// keep the previous row's background.
				int iconResId = 0;
				int backgroundResId = 0;
				EventViewHolder eventHolder = (EventViewHolder) holder;

				switch (type) {
					case 1: // Recording
						iconResId = R.drawable.ic_play_arrow_w_24dp;
						backgroundResId = R.drawable.circle_event_recording;
						break;
					case 2: // Alarm
						iconResId = R.drawable.ic_warning_24px;
						backgroundResId = R.drawable.circle_event_alram;
						break;
					case 3: // Moving detection
						iconResId = R.drawable.ic_run_24px;
						backgroundResId = R.drawable.circle_event_motion_detection;
						break;
					case 4: // Image lost
						iconResId = R.drawable.ic_error_24dp;
						backgroundResId = R.drawable.circle_event_video_lost;
						break;
				}

				eventHolder.mIcon.setImageResource(iconResId);
				if (backgroundResId != 0) {
					eventHolder.mIcon.setBackgroundResource(backgroundResId);
				} else {
					// setBackground exists from API 16; older releases need setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= 16) {
						eventHolder.mIcon.setBackground(null);
					} else {
						eventHolder.mIcon.setBackgroundDrawable(null);
					}
				}

				eventHolder.mTitle.setText(event.getTitle());
				eventHolder.mTime.setText(event.getDisplayTime());
				// The adapter position is stored as the tag so the click listener can look the
				// event up in mEvents.
				eventHolder.mContainer.setTag(position);
			}
		}

		@Override
		public int getItemCount() {
			return mEvents.size();
		}

		/**
		 * Must agree with the type-0 test in onBindViewHolder, since the holder cast there depends
		 * on the view type chosen here.
		 */
		@Override
		public int getItemViewType(int position) {
			if (mEvents.get(position).getEventType() == 0) {
				return VIEW_TYPE_LABEL;
			} else {
				return VIEW_TYPE_EVENT;
			}
		}

		public class LabelViewHolder extends RecyclerView.ViewHolder {
			private TextView mDate;

			public LabelViewHolder(View v) {
				super(v);

				mDate = (TextView) v.findViewById(R.id.date);
			}
		}

		public class EventViewHolder extends RecyclerView.ViewHolder {
			private View mContainer;
			private ImageView mIcon;
			private TextView mTitle;
			private TextView mTime;

			public EventViewHolder(View v) {
				super(v);

				mContainer = v;
				mIcon = (ImageView) v.findViewById(R.id.icon);
				mTitle = (TextView) v.findViewById(R.id.title);
				mTime = (TextView) v.findViewById(R.id.time);
			}
		}
	}

	/**
	 * Reads the position back from the row's tag and returns channel_id and date_time with
	 * RESULT_OK; nothing happens if the fragment is no longer attached to an activity.
	 */
	private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final int position = (int) view.getTag();
			final Event event = mEvents.get(position);

			final Intent result = new Intent();
			result.putExtra("channel_id", event.getChannel());
			result.putExtra("date_time", event.getDateTime());

			final Activity activity = getActivity();
			if (activity != null) {
				activity.setResult(Activity.RESULT_OK, result);
				activity.finish();
			}
		}
	};

	private class LoadEventTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Connect timeout, in seconds.
		 */
		private static final int DEFAULT_TIMEOUT = 30;
		/**
		 * Single-letter values of the "F" field in the reply, mapped to event types 1 to 4 below.
		 */
		private static final String TYPE_RECORDING = "R";
		private static final String TYPE_MOVING_DETECTION = "M";
		private static final String TYPE_ALARM = "A";
		private static final String TYPE_IMAGE_LOST = "V";

		private Context context;
		// Filled in the background and handed to the list on the UI thread, in onPostExecute
		private final ArrayList<Event> events = new ArrayList<>();

		public LoadEventTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean success = false;

			try {
				OkHttpClient client = new OkHttpClient.Builder()
						.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
						.build();

				// The query key is the MD5 of "account:password:txt_search.cgi"; the same
				// credentials also go out as a Basic AUTHORIZATION header.
				final String key = Utils.md5(mDevice.getUserAccount() + ":"
						+ mDevice.getUserPassword() + ":" + "txt_search.cgi");

				// When the host name is a UID, the request goes to the loopback address on the
				// port TUTK_p2p reports for this device; otherwise it goes straight to the host
				// and its HTTP port.
				boolean isP2P = Utils.isUID(mDevice.getHostName());
                String url_or_tutk_UID = isP2P ? "127.0.0.1" : mDevice.getHostName();
                int port_map_if_needed = isP2P ? TUTK_p2p.getInstance().httpPortForDevice(mDevice) : mDevice.getHttpPort();
				final String url = "http://" + url_or_tutk_UID + ":" + port_map_if_needed
						+ "/txt_search.cgi" + "?start_time="
						+ CommonUtils.formatSimpleDateTime(mEventFilter.getStartTime()) + "&end_time="
						+ CommonUtils.formatSimpleDateTime(mEventFilter.getEndTime()) + "&key=" + key;

				final String authorizationHeaderValue = "Basic " +
						Base64.encodeToString((mDevice.getUserAccount() + ":" +
								mDevice.getUserPassword()).getBytes("UTF-8"), Base64.NO_WRAP);

				final Request okRequest = new Request.Builder()
						.url(url)
						.addHeader("AUTHORIZATION",
								authorizationHeaderValue)
						.build();

				// The key is derived from the credentials, so it is left out of the log
				Log.e(TAG, "Send event request: " + url.substring(0, url.lastIndexOf("&key=")));
				// Blocking call, which is allowed because doInBackground runs off the UI thread;
				// the body is read whole before the status is checked.
				Response okResponse = client.newCall(okRequest).execute();
				final int httpStatusCode = okResponse.code();
				final String bodyString = okResponse.body().string();
				Log.d(TAG, "status: " + httpStatusCode);

				// A non-200 status leaves success false; a 200 with an empty body counts as
				// success with no events.
				if (httpStatusCode == 200) {
					events.clear();

					if (!TextUtils.isEmpty(bodyString)) {
						final ArrayList<Integer> channels = mEventFilter.getChannels();

						JSONObject rootObject = new JSONObject(bodyString);
						// A reply without an "event" array throws outside the per-event try, so
						// the outer catch reports the whole load as failed.
						JSONArray ev = rootObject.getJSONArray("event");
						final int count = ev.length();

						if (count > 0) {
							Event event;
							JSONObject eventObject;
							int channel;
							String type;
							String date = null, dateTime;
							Calendar cal;
							// Example: kept events dated day A, A, B give rows label A, event,
							// event, label B, event; date carries across iterations and is only
							// updated by kept events, so skipped entries never add a label.
							for (int i = 0; i < count; i++) {
								event = new Event();
								// The id is the entry's index in the reply, so kept events can
								// have gaps in their ids; date labels get no id.
								event.setId(i);

								try {
									eventObject = (JSONObject) ev.get(i);
									channel = Integer.parseInt(eventObject.getString("I"));

									// Unless the filter enables all channels, entries whose
									// channel is not in its list are dropped.
									if (!mEventFilter.isAllChannelsEnabled() && !channels.contains(channel)) {
										continue;
									}

									event.setChannel(channel);

									type = eventObject.getString("F");
									// A continue inside this switch skips to the next reply entry,
									// since continue applies to the enclosing for loop.
									switch (type) {
										case TYPE_RECORDING:
											if (!mEventFilter.isRecordingEnabled()) {
												continue;
											}

											event.setEventType(1);
											event.setTitle(getSpannableTitle(context, R.string.event_title_recording, channel));
											break;
										case TYPE_ALARM:
											if (!mEventFilter.isAlarmEnabled()) {
												continue;
											}

											event.setEventType(2);
											event.setTitle(getSpannableTitle(context, R.string.event_title_alarm, channel));
											break;
										case TYPE_MOVING_DETECTION:
											if (!mEventFilter.isMovingDetectionEnabled()) {
												continue;
											}

											event.setEventType(3);
											event.setTitle(getSpannableTitle(context, R.string.event_title_moving_detection, channel));
											break;
										case TYPE_IMAGE_LOST:
											if (!mEventFilter.isImageLostEnabled()) {
												continue;
											}

											event.setEventType(4);
											event.setTitle(getSpannableTitle(context, R.string.event_title_image_lost, channel));
											break;
										// Entries with any other type letter are dropped.
										default:
											continue;
									}

									// "T" holds the date time string kept for the click result and
									// parsed into separate display date and time.
									dateTime = eventObject.getString("T");
									event.setDateTime(dateTime);
									cal = CommonUtils.parseSimpleDateTime(dateTime);
									event.setDisplayDate(CommonUtils.formatDisplayDate(cal));
									event.setDisplayTime(CommonUtils.formatDisplayTime(cal));

									if (TextUtils.isEmpty(date) || !date.equals(event.getDisplayDate())) {
										date = event.getDisplayDate();

										final Event dateLabel = new Event();
										dateLabel.setTitle(date);
										dateLabel.setEventType(0);
										events.add(dateLabel);
									}

									events.add(event);
								} catch (JSONException e) {
									Log.e(TAG, e.getMessage());
								} catch (NumberFormatException e) {
									Log.e(TAG, e.getMessage());
								}
							}
						}
					}

					success = true;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The fragment may have been detached while the request ran; the result is then
			// dropped.
			final Context context = getActivity();
			if (context == null || isDetached()) {
				return;
			}

			if (success) {
				// The adapter reads mEvents through the fragment, so replacing the reference and
				// calling notifyDataSetChanged is enough once an adapter exists.
				mEvents = events;
				if (!mEvents.isEmpty()) {
					mEmptyView.setVisibility(View.GONE);
					mRecyclerView.setVisibility(View.VISIBLE);

					// A new adapter is also made when the recycler has none, as happens after the
					// view is recreated while mAdapter survives.
					if (mAdapter != null && mRecyclerView.getAdapter() != null) {
						mAdapter.notifyDataSetChanged();
					} else {
						mAdapter = new EventAdapter();
						mRecyclerView.setAdapter(mAdapter);
					}
				} else {
					mRecyclerView.setVisibility(View.GONE);
					mEmptyView.setText(R.string.error_no_events);
					mEmptyView.setVisibility(View.VISIBLE);
				}
			} else {
				// Failure shows the download error in place of the list, distinct from the
				// no-events message for an empty success.
				mRecyclerView.setVisibility(View.GONE);
				mEmptyView.setText(R.string.error_unable_to_download_events);
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Formats the channel text, fills it into the title string, and colours its first occurrence
	 * in the title red; the span runs from indexOf to indexOf plus the channel text length.
	 */
	private static CharSequence getSpannableTitle(Context context, int titleResId, int channel) {
		final String eventChannel = context.getString(R.string.event_channel, channel);
		final String title = context.getString(titleResId, eventChannel);

		final SpannableString spannableTitle = new SpannableString(title);
		final int startIndex = title.indexOf(eventChannel);
		final int endIndex = startIndex + eventChannel.length();
		spannableTitle.setSpan(new ForegroundColorSpan(Color.RED),
				startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableTitle;
	}
}
