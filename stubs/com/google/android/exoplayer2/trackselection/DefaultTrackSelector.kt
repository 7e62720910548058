// Stand-in for ExoPlayer 2.9's track selection (not served here): the types the app names; the
// stand-in player has no tracks to select.
package com.google.android.exoplayer2.trackselection

class DefaultTrackSelector

class TrackSelectionArray
