package taldelin.wedmingo.view.feedback

import taldelin.wedmingo.view.FragmentHostActivity

/**
 * Hosts FeedbackFragment.
 */
class FeedbackActivity : FragmentHostActivity({ FeedbackFragment.newInstance() })
