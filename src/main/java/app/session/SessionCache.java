/*
 * Process-wide, lazily created singleton holding session state. reset drops the session and the
 * token, then clears the caches: the entries list is emptied in place, tracks is dropped and dirty
 * returns to false.
 */
package app.session;

import java.util.ArrayList;

import app.changerequest.ChangeRequestGroup;
import app.track.RouteTrack;

public class SessionCache {
      private  ChangeRequestGroup session;
      private  String token;

     public ArrayList entries;
     boolean dirty = false;
    private RouteTrack[] tracks;

    private static SessionCache instance;

    private SessionCache() {
    }

    public static SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    public void reset(){
        session = null;
        token = null;
        clearCaches();
    }

    public void clearCaches(){
        if(entries != null){
            // Clearing in place empties the same list object, so any other holder of that list
            // also sees it empty.
            entries.clear();
        }

        if(tracks != null){
            tracks = null;
        }

        dirty = false;
    }
}
