// Stand-in for ExoPlayer 2.9's media sources (not served here): a progressive media item, known by its
// Uri and the data source it would be read through.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory

class ExtractorMediaSource private constructor(val uri: Uri, val dataSourceFactory: DefaultHttpDataSourceFactory) {

    class Factory(private val dataSourceFactory: DefaultHttpDataSourceFactory) {
        fun createMediaSource(uri: Uri) = ExtractorMediaSource(uri, dataSourceFactory)
    }
}

class TrackGroupArray
