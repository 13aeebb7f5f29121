package com.mirafen.view.extra;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 基本功能就是在快要滑动到listview的最下方的时候，自动调用配置好的listener去加载数据
 */
public class ListViewAutoLoadMore extends ListView implements android.widget.AbsListView.OnScrollListener {

    private boolean started = false;
    private int mBeginLoadOffset = 0;
    private OnNeedMoreItem mListener = null;
    private boolean mStateLoading;
    private int page = 0;
    private boolean hasNoMore = false;
    private Object pageLocker = new Object();

    public ListViewAutoLoadMore(Context context) {
        super(context);
        initialize();
    }

    public ListViewAutoLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ListViewAutoLoadMore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
    }

    /**
     * 配置好listener,offset 等相关熟悉。调用这个方法
     *
     * @param page 起始的page
     */
    public synchronized void startLoad(int page) {
        // Only one start is allowed, and a listener must be set before it.
        if (started) {
            throw new IllegalAccessError("ListViewAutoLoadMore started. You cannot restart it");
        }
        if (mListener == null) {
            throw new NullPointerException("Listener is Null. ListViewAutoLoadMore must be have OnNeedMoreItem");
        }
        this.setOnScrollListener(this);
        mListener.OnNeedLoadMore(page);
        this.page = page;
        // This is set last, so onScroll ignores scroll events until the first page has been
        // requested.
        started = true;
    }


    /**
     * 重置页面
     */
    public synchronized void reset(int page) {
        synchronized (pageLocker) {
            this.page = page;
        }
        hasNoMore = false;
        mStateLoading = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires once the last visible position reaches totalItemCount minus the offset. For
        // example, with 20 items and offset 3, first 10 plus visible 7 equals 17 and triggers, as
        // does any later position. Each qualifying scroll event calls the listener again until the
        // loading state or hasNoMore is set.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - mBeginLoadOffset && !mStateLoading && !hasNoMore && started) {
            synchronized (pageLocker) {
                mListener.OnNeedLoadMore(page);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public int getBeginLoadOffset() {
        return mBeginLoadOffset;
    }

    public void setBeginLoadOffset(int beginLoadOffset) {
        this.mBeginLoadOffset = beginLoadOffset;
    }

    /**
     * 没有更多的数据时调用
     */
    public void notifyOnLoadMore() {
        // Setting loading together with hasNoMore stops further requests until reset clears both.
        togleState(true);
        hasNoMore = true;
    }

    /**
     * 数据加载完毕后调用
     */
    public void notifyOnLoadFinished() {
        // This moves to the next page and clears loading, so the next qualifying scroll requests
        // that page.
        ++page;
        togleState(false);
    }

    public synchronized void togleState(boolean state) {
        mStateLoading = state;
    }

    public void notifyHasNoMore() {
        mStateLoading = false;
    }

    /**
     * 设置需要加载更多数据时的回调
     *
     * @param callback 回调
     */
    public void setOnNeedMoreItemListener(OnNeedMoreItem callback) {
        mListener = callback;
    }

    public interface OnNeedMoreItem {

        void OnNeedLoadMore(int currentPage);
    }

}
