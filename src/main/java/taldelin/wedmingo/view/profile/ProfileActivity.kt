package taldelin.wedmingo.view.profile

import taldelin.wedmingo.view.FragmentHostActivity

/**
 * Hosts ProfileFragment, which reads EVENT_ID and USER_ID from this activity's intent.
 */
class ProfileActivity : FragmentHostActivity({ ProfileFragment.newInstance() })
