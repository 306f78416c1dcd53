/*
 * onLayoutChildren anchors one view, either centred on a pending position or kept at the first
 * child's old offset, and fill grows the row from it on both sides. Scrolling shifts every child
 * and fills again, recycling views that have left. Positions wrap with floorMod, so the same items
 * repeat forever, and computeScrollVectorForPosition picks a direction for smooth scrolls.
 */
package com.trihuu.flashlight.common.looping

import android.content.Context
import android.graphics.PointF
import android.view.View

import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

// Lays the items out in a row that wraps round endlessly both ways; positions stay the adapter's.
class LoopingLayoutManager(context: Context, private val orientation: Int, reverseLayout: Boolean) :
    RecyclerView.LayoutManager(), RecyclerView.SmoothScroller.ScrollVectorProvider {
    private val helper = OrientationHelper.createOrientationHelper(this, orientation)
    // How far on the position of the next view in layout order is.
    private val step = if (reverseLayout) -1 else 1
    // Centred at the next layout.
    private var pendingPosition: Int? = 0

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(-2, -2)

    override fun canScrollHorizontally() = orientation == RecyclerView.HORIZONTAL

    override fun canScrollVertically() = orientation == RecyclerView.VERTICAL

    /**
     * The position is only stored here; the next onLayoutChildren centres it, and add wraps a
     * value past itemCount.
     */
    override fun scrollToPosition(position: Int) {
        pendingPosition = position
        requestLayout()
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        val first = getChildAt(0)
        // Without a pending position, the first child's position and start are kept, so a relayout
        // leaves the row where it was scrolled.
        val position = pendingPosition ?: first?.let { getPosition(it) } ?: 0
        val start = if (pendingPosition == null) first?.let { helper.getDecoratedStart(it) } else null
        pendingPosition = null
        detachAndScrapAttachedViews(recycler)
        // This check must come before add, whose floorMod would divide by zero.
        if (itemCount == 0) return
        val view = add(recycler, position, -1)
        // Example: totalSpace 320, a 64 px view and no padding give start 128, so the view spans
        // 128 to 192 around the middle at 160.
        place(view, start ?: (helper.startAfterPadding + (helper.totalSpace - helper.getDecoratedMeasurement(view)) / 2))
        fill(recycler)
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) =
        scrollBy(dx, recycler)

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) =
        scrollBy(dy, recycler)

    // Towards the target the shorter way round.
    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
        val first = getChildAt(0) ?: return null
        // Example with 11 items, step 1 and the first child at 9: target 2 gives floorMod(-7, 11)
        // = 4, at most 5, so the scroll goes forward; target 6 gives 8, so it goes backward.
        val direction = if (Math.floorMod((targetPosition - getPosition(first)) * step, itemCount) <= itemCount / 2) 1f else -1f
        return if (canScrollHorizontally()) PointF(direction, 0f) else PointF(0f, direction)
    }

    private fun scrollBy(delta: Int, recycler: RecyclerView.Recycler): Int {
        if (childCount == 0) return 0
        // The whole delta is returned, since the ring has no end to stop at.
        helper.offsetChildren(-delta)
        fill(recycler)
        return delta
    }

    // Drops the views that have left, keeping one to go on from, then covers the space at both
    // ends, showing no position twice.
    private fun fill(recycler: RecyclerView.Recycler) {
        // Each trim keeps one child as the anchor that the loops below read positions and edges
        // from.
        while (childCount > 1 && helper.getDecoratedEnd(getChildAt(0)!!) <= helper.startAfterPadding)
            removeAndRecycleViewAt(0, recycler)
        while (childCount > 1 && helper.getDecoratedStart(getChildAt(childCount - 1)!!) >= helper.endAfterPadding)
            removeAndRecycleViewAt(childCount - 1, recycler)
        // Capping at itemCount leaves a gap rather than a repeat when all the items together are
        // shorter than the space.
        while (childCount < itemCount) {
            val last = getChildAt(childCount - 1)!!
            if (helper.getDecoratedEnd(last) >= helper.endAfterPadding) break
            place(add(recycler, getPosition(last) + step, -1), helper.getDecoratedEnd(last))
        }
        while (childCount < itemCount) {
            val first = getChildAt(0)!!
            if (helper.getDecoratedStart(first) <= helper.startAfterPadding) break
            val view = add(recycler, getPosition(first) - step, 0)
            place(view, helper.getDecoratedStart(first) - helper.getDecoratedMeasurement(view))
        }
    }

    private fun add(recycler: RecyclerView.Recycler, position: Int, index: Int): View {
        // For example, -1 with 11 items maps to 10 and 11 maps to 0; measuring here lets place
        // read the view's size.
        val view = recycler.getViewForPosition(Math.floorMod(position, itemCount))
        addView(view, index)
        measureChildWithMargins(view, 0, 0)
        return view
    }

    private fun place(view: View, start: Int) {
        val end = start + helper.getDecoratedMeasurement(view)
        val across = helper.getDecoratedMeasurementInOther(view)
        if (canScrollHorizontally()) layoutDecoratedWithMargins(view, start, paddingTop, end, paddingTop + across)
        else layoutDecoratedWithMargins(view, paddingLeft, start, paddingLeft + across, end)
    }
}
