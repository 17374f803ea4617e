// Stand-in for the Umeng update SDK (not served by any registry): what an update check found.
package com.umeng.update;

public class UpdateResponse {
    public boolean hasUpdate;
}
