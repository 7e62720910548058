/*
 * Holds fragments for a pager in the order addFragment receives them. getItem and getCount read
 * that list, so pages must be added before the pager asks for them.
 */
package taldelin.wedmingo.view.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ViewPagerAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(manager) {
    private val mFragmentList = ArrayList<Fragment>()

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    internal fun addFragment(fragment: Fragment) {
        mFragmentList.add(fragment)
    }
}
