/*
 * Asks a remote update service whether hot-music updates exist for a given version, using an
 * authenticated GET, and hands the response to SongParser to build a StatusMessage. Returns null
 * if anything fails.
 */
package com.syrevio.karaoke.update;

import com.syrevio.download.util.StringEncoder;
import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.controller.SongParser;
import com.syrevio.karaoke.model.StatusMessage;

public class UpdateChecker implements MainTabs
{
    /**
     * Assigned in the static block below to the simple class name, "UpdateChecker".
     */
    public static final String TAG;
    
    public static StatusMessage checkHotMusicUpdate(final String s) {
        // Stays null unless every step through parsing succeeds.
        StatusMessage parseResult = null;
        try {
            final HttpRequest httpRequest = new HttpRequest("http://karaoke-updates.example/tv/index.php?services=checkupdate_hotmusic");
            // The caller's string is sent as query parameter "v".
            httpRequest.addParam("v", s);
            httpRequest.addHeader("Authorization", "Basic " + StringEncoder.encode("USERNAME:PASSWORD"));
            httpRequest.execute(HttpRequest.HttpMethod.GET, false);
            parseResult = SongParser.parseResult(httpRequest.getResponse());
        }
        catch (Exception ex) {
            // Request, network and parse errors all end here, so the method returns null instead
            // of throwing.
            ex.printStackTrace();
        }
        return parseResult;
    }
    
    static {
        TAG = UpdateChecker.class.getSimpleName();
    }
}
