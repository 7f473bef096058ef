// Stands in for eu.erikw's PullToRefreshListView library (no registry serves it): a ListView with a
// header row that starts a refresh when the list is pulled down at its top and let go.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener onRefreshListener;
	private final TextView header;
	/** Where a touch started at the top of the list, -1 otherwise. */
	private float downY = -1;
	private boolean refreshing;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, 20, 0, 20);
		// Not selectable, so rows keep counting from 1.
		addHeaderView(header, null, false);
		onRefreshComplete();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setText("Pull down to refresh");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean pulled = downY >= 0 && ev.getY() - downY > 60 * getResources().getDisplayMetrics().density;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = getFirstVisiblePosition() == 0 && !refreshing ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0) header.setText(pulled ? "Release to refresh" : "Pull down to refresh");
			break;
		case MotionEvent.ACTION_UP:
			downY = -1;
			if (pulled) {
				refreshing = true;
				header.setText("Loading...");
				if (onRefreshListener != null) onRefreshListener.onRefresh();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
