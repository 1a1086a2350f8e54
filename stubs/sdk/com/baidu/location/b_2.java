// Stand-in for com.baidu.location.b_2 of the Baidu location SDK, a closed binary that no registry
// serves: the (obfuscated) location listener the client calls with each result.
package com.baidu.location;

public abstract class b_2 {
    public abstract void onReceiveLocation(BDLocation location);
}
