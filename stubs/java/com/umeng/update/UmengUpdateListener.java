// Stand-in for the Umeng update SDK (not served by any registry): the result of an update check.
package com.umeng.update;

public interface UmengUpdateListener {
    /** status 0: an update; 1: none. */
    void onUpdateReturned(int status, UpdateResponse updateInfo);
}
