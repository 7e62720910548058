package taldelin.wedmingo.view.attending

import taldelin.wedmingo.view.FragmentHostActivity

/**
 * Hosts AttendingFragment, which reads EVENT_ID from this activity's intent.
 */
class AttendingActivity : FragmentHostActivity({ AttendingFragment.newInstance() })
