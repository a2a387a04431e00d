/*
 * Parcelable creator that rebuilds a TestIdentity from a Parcel through its Parcel constructor and
 * makes typed arrays for Android's parcel code.
 */
package com.rallevex.mymedical;

import android.os.Parcel;
import android.os.Parcelable;

final class TestIdentityCreator implements Parcelable.Creator<TestIdentity> {

    @Override
    public TestIdentity createFromParcel(Parcel source) {
        return new TestIdentity(source);
    }

    @Override
    public TestIdentity[] newArray(int size) {
        return new TestIdentity[size];
    }

}
