/* Stand-in for the old LibVLC play list: the media addresses a player plays by index. */
package org.videolan.libvlc;

import java.util.ArrayList;

public class MediaList {

    private final ArrayList<String> mrls = new ArrayList<>();

    public MediaList(LibVLC libVLC) {
    }

    public void clear() {
        mrls.clear();
    }

    public void add(String mrl) {
        mrls.add(mrl);
    }

    public int size() {
        return mrls.size();
    }

    String get(int index) {
        return mrls.get(index);
    }
}
