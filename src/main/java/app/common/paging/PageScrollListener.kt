package app.common.paging

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

// Reports the adapter position of the snapped (centred) view each time it changes: during the
// scroll, or once the scroll has come to rest, by the mode.
class PageScrollListener(
    private val snapHelper: PagerSnapHelper,
    private val scrollMode: ScrollMode,
    private val listener: PageSelectListener?
) : RecyclerView.OnScrollListener() {
    enum class ScrollMode { NOTIFY_ON_SCROLL, NOTIFY_ON_SCROLL_STATE_IDLE }

    private var page = RecyclerView.NO_POSITION

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (scrollMode == ScrollMode.NOTIFY_ON_SCROLL) notifyPage(recyclerView)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (scrollMode == ScrollMode.NOTIFY_ON_SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_IDLE)
            notifyPage(recyclerView)
    }

    private fun notifyPage(recyclerView: RecyclerView) {
        val view = snapHelper.findSnapView(recyclerView.layoutManager) ?: return
        val position = recyclerView.getChildAdapterPosition(view)
        if (position != page && position != RecyclerView.NO_POSITION) {
            page = position
            listener?.onPageSelected(position)
        }
    }
}
