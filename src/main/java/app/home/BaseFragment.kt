/*
 * Common open Fragment base; it adds no behaviour of its own.
 */
package app.home

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment()
