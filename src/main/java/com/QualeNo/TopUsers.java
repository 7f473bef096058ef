/*
 * Shows a ranked list of at most 100 users fetched from the server, in one of three modes chosen
 * by sortByMessages, sortByRating and sortByLikes. Each sort method sets sorting, starts a thread
 * that calls jh.getTopUsers(language, mode), and posts message 0 to the handler with the mode in
 * arg1. The handler rebuilds the parallel arrays from the reply and sets a new ItemAdapter on
 * listView. The adapter reads those arrays and sorting to fill each row and loads avatars through
 * Universal Image Loader with options. Tapping a row takes the username from jArray at that
 * position and opens UserProfile with it and language.
 */
package com.QualeNo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopUsers extends Base_TopActivity {

	// --------- Variables ---------
	String[] usernames;
	/**
	 * Parallel arrays indexed by rank position. All three are sized 100 in onCreate; the handler
	 * sizes them again to the entries in jArray, at most 100, and fills them from it.
	 */
	int[] msg_count;
	String[] imageUrls;
	/**
	 * Read from the "language" intent extra, default 0; passed to every getTopUsers call and
	 * forwarded to UserProfile.
	 */
	int language;

	/**
	 * The reply the handler last accepted; the click listener reads it by row position, so it must
	 * stay in step with the arrays the adapter shows, which the handler sets from it at the same
	 * time.
	 */
	private JSONArray jArray;
	private JsonHelper jh;
	DisplayImageOptions options; // display image with custom options for
									// Universal Image Loader
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader;

	/**
	 * Current mode, 1 messages, 2 ratings, 3 likes; each sort method sets it before starting its
	 * thread, the handler compares it with arg1, and getView uses it to pick the count label.
	 */
	private int sorting;

	// --------- Handlers ---------

	private Handler handler = new Handler() {
		// Runs on the main thread, so views can be changed here. Message 0 means a fetch thread
		// has finished; it carries the result (null when the fetch failed) and its mode in arg1.
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				// @------ messages -------

				// A slower fetch of a mode the user has since left is dropped.
				if (msg.arg1 != sorting) break;
				jArray = (JSONArray) msg.obj;
				progressBar.setVisibility(View.INVISIBLE);
				if (jArray == null) Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
				// Caps the rows: a reply of 150 entries gives 100 rows, a null reply gives 0 rows
				// and an empty list.
				int entries = jArray == null ? 0 : Math.min(jArray.length(), 100);
				// Sized afresh, so the list has a row for each entry and none of the previous ranking.
				usernames = new String[entries];
				msg_count = new int[entries];
				imageUrls = new String[entries];
				for (int i = 0; i < entries; i++) {
					try {
						usernames[i] = jArray.getJSONObject(i).getString(
								"username");
						msg_count[i] = jArray.getJSONObject(i).getInt("count");

						// An empty username gets no URL, so imageUrls[i] stays null and the loader
						// shows the showImageForEmptyUri picture.
						if (!usernames[i].equals("")) {
							String usernameReplaced = usernames[i].trim();
							try {
								// Trimmed, URL-encoded and lowercased so the name fits the query
								// string, e.g. " Ann Lee" becomes "Ann+Lee" and then "ann+lee"; if
								// encoding throws, the trimmed name is used as it is.
								usernameReplaced = URLEncoder.encode(
										usernameReplaced, "utf-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							imageUrls[i] = "http://images.example/grods/getImage.php?image="
									+ usernameReplaced.toLowerCase();
						}

					} catch (JSONException e) {

						// Rows after the unreadable entry still exist, since the arrays are
						// already sized, and show a null name and a count of 0.
						e.printStackTrace();
						// stop at the first entry that cannot be read
						break;
					}

				}
				// A fresh adapter rather than a notify, because the arrays were replaced, not
				// changed in place.
				listView.setAdapter(new ItemAdapter());
				break;
			default:
				super.handleMessage(msg);

			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Both caches are emptied on each stop, so avatars are downloaded again when the list is
		// next shown.
		imageLoader.clearMemoryCache();
		imageLoader.clearDiscCache();
	}

	// --------- onCreate ---------

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_list);

		setTitle(" TOP USERS");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(android.R.id.list);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Size 100 is the most the handler reads.
		imageUrls = new String[100];
		usernames = new String[100];
		msg_count = new int[100];

		jh = new JsonHelper();

		language = getIntent().getIntExtra("language", 0);

		// Initialize ImageLoader with configuration
		imageLoader = com.nostra13.universalimageloader.core.ImageLoader
				.getInstance();
		// The loader is a shared singleton from getInstance, configured here with library
		// defaults.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Starts the first fetch in messages mode when the screen opens.
		sortByMessages();

		// Universal Image Loader
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_contact_picture)
				.showImageForEmptyUri(R.drawable.ic_contact_picture)
				.showImageOnFail(R.drawable.ic_contact_picture)
				.cacheInMemory().cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(30)).build(); // (int)
																	// roundedCornerRadius

		// listener for a row in the list
		listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String username = "";
						JSONObject json_data = new JSONObject();
						try {
							// Rows are in jArray order, so position picks the same entry the row
							// shows; if either read throws, username stays "" and UserProfile is
							// still opened with it.
							json_data = jArray.getJSONObject(position);
						} catch (JSONException e) {

							e.printStackTrace();
						}
						try {
							username = json_data.getString("username");
						} catch (JSONException e) {

							e.printStackTrace();
						}

						Intent i = new Intent(getApplicationContext(),
								UserProfile.class);
						i.putExtra("username", username);
						i.putExtra("language", language);
						startActivity(i);
					}
				});

	}

	// @----------------------------------------------------------
	// @ ListView Adapter
	// @----------------------------------------------------------

	class ItemAdapter extends BaseAdapter {
		/**
		 * Each adapter has its own listener, but the list of shown URLs it checks is static and
		 * shared.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public int getCount() {
			// The row count is the length the handler gave the arrays, not the 100 set in
			// onCreate.
			return imageUrls.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;
			// Inflate and look up the row views once per new row view, keep them in the tag, and
			// reuse them when the list recycles a view.
			if (convertView == null) {
				v = getLayoutInflater().inflate(R.layout.top_users_items,
						parent, false);

				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(R.id.text);
				holder.count = (TextView) v.findViewById(R.id.count);
				holder.image = (ImageView) v.findViewById(R.id.image);
				holder.counter = (TextView) v.findViewById(R.id.counter);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			holder.text.setText(usernames[position]);
			// The number is always msg_count; only the label after it changes with the mode.
			if (sorting == 1) {
				holder.count.setText(msg_count[position] + " "
						+ getString(R.string.top_users_msgs));
			} else if (sorting == 2) {
				holder.count.setText(msg_count[position] + " "
						+ getString(R.string.top_users_ratings));
			} else if (sorting == 3) {
				holder.count.setText(msg_count[position] + " "
						+ getString(R.string.top_users_likes));
			}

			// Rank is 1-based: position 0 shows "1".
			holder.counter.setText("" + (position + 1));

			imageLoader.displayImage(imageUrls[position], holder.image,
					options, animateFirstListener);

			return v;
		}

		private class ViewHolder {
			public TextView text;
			public TextView count;
			public ImageView image;
			public TextView counter;
		}
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so it lasts as long as the process: an image fades in only the first time its
		 * URL is displayed, even across new adapters; the synchronized wrapper locks each call.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades the newly loaded image in over 500 ms.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	protected void sortByMessages() {
		TextView tv = (TextView) findViewById(R.id.tv_sorting);
		tv.setText(Html.fromHtml(getString(R.string.sort_by_num_messages)));
		// Set before the thread starts, so a reply from a mode the user switched away from arrives
		// with a different arg1 and the handler drops it.
		sorting = 1;
		// The fetch runs off the main thread. On any exception the handler is still signalled, with
		// no result, so the spinner is always hidden and the failure shown.
		Thread t = new Thread() {
			@Override
			public void run() {
				// --------- Messages Thread---------
				JSONArray result = null;
				try {
					result = jh.getTopUsers(language, 1);
				} catch (Exception e) {
				}
				// what 0, arg1 the mode, arg2 unused, obj the array or null.
				handler.obtainMessage(0, 1, 0, result).sendToTarget();
			}
		};
		t.start();
	}

	@Override
	protected void sortByRating() {
		TextView tv = (TextView) findViewById(R.id.tv_sorting);
		tv.setText(Html.fromHtml(getString(R.string.sort_by_rating_messages)));
		// Same flow as sortByMessages with mode 2.
		sorting = 2;
		Thread t = new Thread() {
			@Override
			public void run() {
				JSONArray result = null;
				try {
					result = jh.getTopUsers(language, 2);
				} catch (Exception e) {
				}
				handler.obtainMessage(0, 2, 0, result).sendToTarget();
			}
		};
		t.start();
	}

	@Override
	protected void sortByLikes() {
		TextView tv = (TextView) findViewById(R.id.tv_sorting);
		tv.setText(Html.fromHtml(getString(R.string.sort_by_likes)));
		// Same flow as sortByMessages with mode 3.
		sorting = 3;
		Thread t = new Thread() {
			@Override
			public void run() {
				JSONArray result = null;
				try {
					result = jh.getTopUsers(language, 3);
				} catch (Exception e) {
				}
				handler.obtainMessage(0, 3, 0, result).sendToTarget();
			}
		};
		t.start();
	}

}
