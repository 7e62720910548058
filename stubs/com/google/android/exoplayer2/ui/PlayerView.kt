// Stand-in for ExoPlayer 2.9's PlayerView (not served here): a plain FrameLayout holding its player;
// the stand-in player renders no frames.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player

class PlayerView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var player: Player? = null
}
