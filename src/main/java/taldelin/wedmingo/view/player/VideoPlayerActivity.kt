package taldelin.wedmingo.view.player

import taldelin.wedmingo.view.FragmentHostActivity

/**
 * Hosts VideoPlayerFragment, which reads VIDEO_URL and VIDEO_THUMBNAIL_URL from this activity's intent.
 */
class VideoPlayerActivity : FragmentHostActivity({ VideoPlayerFragment.newInstance() })
