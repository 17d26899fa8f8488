/*
 * Shows a case's comments newest first, below a fixed add-comment row, and loads and deletes them
 * through CaseManager on worker threads. Each result goes through setComments, which swaps the
 * array and notifies the activity on the UI thread. The loading indicator is turned on before each
 * request.
 */
package com.norrerix.helper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norrerix.helper.CaseManager;
import com.norrerix.helper.Utils;
import com.norrerix.helper.ui.HTTPImageView;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.Results;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsAdapter extends BaseAdapter implements ListAdapter {
	private Context context;
	private Results activity;
	private CaseManager caseManager;
	/**
	 * Reads the row position that getView stored as the button's tag, and turns the item id back
	 * into the hex string passed to the manager.
	 */
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			final String comment_id = Long.toHexString(getItemId(position));
			activity.showLoading(true);
			// The delete runs on a worker thread; the comments field is replaced on the UI thread,
			// together with the notification.
			new Thread(new Runnable() {
				public void run() {
					setComments(caseManager.deleteComment(comment_id));
				}
			}).start();
		}
	};
	private JSONArray comments;
	
	public CommentsAdapter(Results activity, String filename) throws Exception {
		this.context = activity.getApplicationContext();
		this.activity = activity;
		this.caseManager = new CaseManager(this.context, filename);
		loadData();
	}
	
	/**
	 * If loading throws, comments stays as it was and the loading indicator is cleared.
	 */
	public void loadData() {
		activity.showLoading(true);
		new Thread(new Runnable() {
			public void run() {
				try {
					setComments(caseManager.getComments());
				} catch (Exception e) {
					e.printStackTrace();
					activity.showLoading(false);
				}
			}
		}).start();	
	}

	/**
	 * Called from worker threads: the list's data changes on the UI thread, where it is drawn.
	 */
	private void setComments(final JSONArray result) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				comments = result;
				activity.notifyDataChanges();
			}
		});
	}
	
	/**
	 * The extra row is the add-comment row at position 0. Until the first load finishes the count
	 * is 0, so not even that row shows.
	 */
	public int getCount() {
		if(comments != null) {
			return comments.length() + 1;
		}else {
			return 0;
		}
	}

	/**
	 * Rows map to the array in reverse: with 3 comments, position 1 reads index 2 and position 3
	 * reads index 0. Position 0 returns null.
	 */
	public Object getItem(int position) {
		JSONObject object = null;
		if(position == 0) {
			// first is Add Comment text box
		}else {
			try {
				object = comments.getJSONObject(comments.length() - position);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return object;
	}

	/**
	 * The "id" string is parsed as hexadecimal, so "1f" gives 31. Position 0 and unreadable ids
	 * give 0.
	 */
	public long getItemId(int position) {
		long v = 0;
		if(position == 0) {
			// first is Add Comment text box
		}else {
			JSONObject item = (JSONObject) getItem(position);
			try {
				String id = item.getString("id");
				v = Long.decode("0x" + id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return v;
	}
	
	/**
	 * A new row is inflated on every call rather than reusing convertView, so no state from an
	 * earlier row carries over.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		LayoutInflater factory = LayoutInflater.from(context);
		if(position == 0) {
			v = factory.inflate(R.layout.add_comment_row,parent, false);
		}else {
			v = factory.inflate(R.layout.comments_row,parent, false);
			JSONObject comment = (JSONObject) getItem(position);
				
			TextView commentText = (TextView) v.findViewById(R.id.commentText);
			TextView authorName = (TextView) v.findViewById(R.id.authorName);
			TextView commentDate = (TextView) v.findViewById(R.id.commentDate);
			Button deleteButton = (Button) v.findViewById(R.id.deleteButton);
			HTTPImageView profileImage = (HTTPImageView) v.findViewById(R.id.profileImage);
			try {
				commentText.setText(comment.getString("text"));
				authorName.setText(comment.getString("name"));
				
				// "time" is in seconds and is scaled to the milliseconds Date expects.
				Date date = new Date(comment.getLong("time") * 1000);
				commentDate.setText(Utils.dateAgo(date));
				if(comment.optBoolean("canDelete", false)) {
					deleteButton.setVisibility(View.VISIBLE);
				}else {
					deleteButton.setVisibility(View.GONE);
				}
				deleteButton.setTag(position);
				deleteButton.setOnClickListener(deleteClickListener);
				// profile_image_url is a format string that receives the comment's "userid".
				String profileImageURL = String.format(context.getString(R.string.profile_image_url), comment.getString("userid"));
				profileImage.loadHTTPImage(profileImageURL);
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
		}
		return v;
	}
	
	public boolean hasStableIds () {
		return true;	
	}
}
