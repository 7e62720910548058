// Stand-in for ExoPlayer 2.9's HTTP data source factory (not served here): it keeps the user agent
// that requests would carry.
package com.google.android.exoplayer2.upstream

class DefaultHttpDataSourceFactory(val userAgent: String)
