package taldelin.wedmingo.view.events

import taldelin.wedmingo.view.FragmentHostActivity

/**
 * Hosts JoinEventFragment; it returns the scanned link as its result.
 */
class JoinEventActivity : FragmentHostActivity({ JoinEventFragment.newInstance() })
