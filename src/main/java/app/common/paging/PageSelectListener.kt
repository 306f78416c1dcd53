/*
 * Callback that receives the adapter position of a newly selected page.
 */
package app.common.paging

interface PageSelectListener {
    fun onPageSelected(page: Int)
}
