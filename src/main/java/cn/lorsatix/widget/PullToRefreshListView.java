/*
 * Adds a header row that the user pulls down to trigger onRefresh, and a footer "more" text that
 * triggers onLoad when clicked. A touch gesture moves state through DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH and REFRESHING, and changeHeaderView redraws the header to match. The header
 * is shown or hidden only by changing its top padding. The caller must end each refresh or load
 * with onRefreshComplete or onLoadComplete, which return both header and footer to their idle
 * look.
 */
package cn.lorsatix.widget;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorsatix.app.R;

/**
 * 下拉刷新、点击“更多”加载的ListView: 列表首行为下拉刷新头部, 末行为“更多”
 */
public class PullToRefreshListView extends ListView {

	/**
	 * Header states; state holds one of them, and changeHeaderView maps each one to padding,
	 * arrow, spinner and text.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** 实际拉动距离与头部移动距离之比 */
	private static final int RATIO = 2;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar headProgressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * Natural header height, measured once in init; pull distances are compared against it.
	 */
	private int headHeight;

	private View footView;
	private TextView moreTextView;
	private ProgressBar footProgressBar;
	/**
	 * True from a footer click until onLoadComplete, which blocks a second load in the meantime.
	 */
	private boolean isLoading = false;

	private int state = DONE;
	/**
	 * isRecorded and startY mark where the current pull began; they are set only while the first
	 * row is at the top, and are cleared on up or cancel.
	 */
	private boolean isRecorded = false;
	private int startY;

	private OnRefreshListener refreshListener;
	private OnLoadListener loadListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		headProgressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// UNSPECIFIED specs give the header's natural height before the list has laid out.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		// A top padding equal to minus its height pushes the header fully out of view.
		headView.setPadding(0, -headHeight, 0, 0);
		// The header is not selectable and takes list position 0, so item positions passed to
		// click listeners are shifted by one.
		addHeaderView(headView, null, false);

		footView = inflater.inflate(R.layout.pull_to_refresh_footer, this, false);
		moreTextView = (TextView) footView.findViewById(R.id.load_more);
		footProgressBar = (ProgressBar) footView.findViewById(R.id.pull_to_refresh_progress);
		moreTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing without a listener, during a load, or during a refresh, so a
				// load is never started here while a refresh runs.
				if (loadListener != null && !isLoading && state != REFRESHING) {
					isLoading = true;
					moreTextView.setText(R.string.load_data);
					footProgressBar.setVisibility(View.VISIBLE);
					loadListener.onLoad();
				}
			}
		});
		addFooterView(footView, null, false);
		// Puts the header into its DONE look from the start.
		changeHeaderView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a refresh listener the pull gesture is ignored and touches go straight to
		// ListView.
		if (refreshListener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (getFirstVisiblePosition() == 0 && !isRecorded) {
					isRecorded = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int y = (int) event.getY();
				// If the list reaches the top partway through a drag, the pull starts from that
				// point rather than from the finger-down point.
				if (!isRecorded && getFirstVisiblePosition() == 0) {
					isRecorded = true;
					startY = y;
				}
				// Moves during a refresh are ignored, so the header stays fully shown.
				if (isRecorded && state != REFRESHING) {
					// Example: with headHeight 100, a 300 px drag gives distance 150, so
					// RELEASE_TO_REFRESH and padding 50; a 120 px drag gives 60, so
					// PULL_TO_REFRESH and padding -40.
					int distance = (y - startY) / RATIO;
					if (distance <= 0) {
						// Dragging back above the start hides the header again, because DONE
						// restores the negative padding.
						state = DONE;
					} else {
						state = distance >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
						headView.setPadding(0, distance - headHeight, 0, 0);
						// Keeps the header row in view while it grows.
						setSelection(0);
					}
					changeHeaderView();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a release past the full header height starts a refresh. A shorter pull
				// springs back, and DONE or REFRESHING is left as it is.
				if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderView();
					refreshListener.onRefresh();
				} else if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeaderView();
				}
				isRecorded = false;
				break;
			}
		}
		// Always passed on, so normal scrolling and clicks keep working during a pull.
		return super.onTouchEvent(event);
	}

	private void changeHeaderView() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			headProgressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.release_to_refresh);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			headProgressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh);
			break;
		case REFRESHING:
			// Zero padding shows the whole header while refreshing; the two pull states keep the
			// padding that onTouchEvent set.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			headProgressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.load_data);
			break;
		case DONE:
			headView.setPadding(0, -headHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			headProgressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh);
			break;
		}
	}

	/**
	 * Setting this listener is what turns on the pull gesture.
	 */
	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setonLoadListener(OnLoadListener loadListener) {
		this.loadListener = loadListener;
	}

	/**
	 * 显示为正在刷新(数据加载前调用)
	 */
	public void setStateToRefresh() {
		// Shows the spinner header without a gesture and without calling onRefresh; the caller
		// loads on its own and later calls onRefreshComplete.
		state = REFRESHING;
		changeHeaderView();
	}

	/**
	 * 刷新完成; 刷新取消的“更多”也一并结束, 它不会再回调
	 */
	public void onRefreshComplete() {
		// The time stamp uses the device's default locale and time zone.
		lastUpdatedTextView.setText(getContext().getString(R.string.lasttime_refresh)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		// onLoadComplete does the actual reset of the footer, the state and the header.
		onLoadComplete();
	}

	/**
	 * “更多”加载完成; 头部也回到正常状态(调用者加载前可能已显示为正在刷新)
	 */
	public void onLoadComplete() {
		isLoading = false;
		moreTextView.setText(R.string.more_data);
		footProgressBar.setVisibility(View.GONE);
		state = DONE;
		changeHeaderView();
	}

	/**
	 * 隐藏“更多”
	 */
	public void hideMoreView() {
		// Nothing in this class makes the footer visible again.
		footView.setVisibility(View.GONE);
		moreTextView.setVisibility(View.GONE);
	}
}
