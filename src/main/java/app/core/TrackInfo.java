/*
 * Track metadata with public fields; toString joins six of them with "|".
 */
package app.core;

import android.text.TextUtils;

public final class TrackInfo {
    public int id;
    public String title;
    public String album;
    public String artist;
    public String albumArtist;
    public int trackNumber;
    public long duration;

    @Override
    public final String toString() {
        // Order is id, trackNumber, albumArtist, album, title, duration; artist is left out. For
        // example, id 3 and trackNumber 7 give output starting "3|7|".
        return TextUtils.join("|", new Object[]{id, trackNumber, albumArtist, album, title, duration});
    }
}
