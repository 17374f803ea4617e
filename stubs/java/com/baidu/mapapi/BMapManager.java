// Stand-in for the Baidu map SDK (not served by any registry): only the type of a field the app keeps.
package com.baidu.mapapi;

public class BMapManager {
}
