package app.core;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A Listener class for a RecyclerView to detect if the RecyclerView is scrolling to bottom
 * with LinearLayoutManager. This class helps to create pagination for RecyclerView,
 * i.e. load data when the RecyclerView scrolls to the bottom.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Method for load more listView items
     */
    protected abstract void loadMore();

    /**
     * This method returns boolean to indicate that,
     * if the RecyclerView is already fetching further items or not
     */
    public abstract boolean isLoading();

    /**
     * This method returns boolean to indicate that,
     * if the loaded list is last list or not
     */
    public abstract boolean isLastPage();

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        // Nothing is requested while a load is running or after the last page, so repeated scroll
        // events near the end do not stack requests.
        if (!isLastPage() && !isLoading()) {
            // Fires when visibleItemCount + firstVisibleItemPosition reaches totalItemCount, for
            // example 5 + 15 >= 20. A negative first position never triggers a load.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount &&
                    firstVisibleItemPosition >= 0) {

                loadMore();
            }
        }
    }
}
