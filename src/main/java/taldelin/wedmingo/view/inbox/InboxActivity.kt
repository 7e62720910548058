package taldelin.wedmingo.view.inbox

import taldelin.wedmingo.view.FragmentHostActivity

/**
 * Hosts InboxFragment.
 */
class InboxActivity : FragmentHostActivity({ InboxFragment.newInstance() })
