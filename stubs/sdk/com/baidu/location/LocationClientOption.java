// Stand-in for com.baidu.location.LocationClientOption of the Baidu location SDK, a closed binary
// that no registry serves: the options a client is started with.
package com.baidu.location;

public class LocationClientOption {
    String mAddrType;
    boolean mIsNeedAddress;
    String mProdName;
    String mCoorType;
    int mTimeOut;

    public LocationClientOption() {
    }

    public void setAddrType(String addrType) {
        mAddrType = addrType;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }

    public void setProdName(String prodName) {
        mProdName = prodName;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setTimeOut(int seconds) {
        mTimeOut = seconds;
    }
}
