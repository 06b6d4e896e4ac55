// Stand-in for the platform's Bundle.aidl, so that aidl can compile the billing interface.
package android.os;

parcelable Bundle;
