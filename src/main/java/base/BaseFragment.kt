/*
 * A library fragment that can take the back press before its activity does.
 */
package base

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    /** True when the fragment handled the back press. */
    open fun onBackPressed(): Boolean = false
}
