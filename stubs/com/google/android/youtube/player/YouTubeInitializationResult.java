// Stand-in for the YouTube Android Player API's initialization result
// (com.google.android.youtube.player.YouTubeInitializationResult), which is not served here.
// The stand-in player always initialises, so it never hands a failure reason to a listener.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
