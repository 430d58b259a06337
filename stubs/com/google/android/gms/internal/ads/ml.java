// Stand-in for the ads SDK's internal map from a message method id (1 to 7) to ll's dispatch case.
package com.google.android.gms.internal.ads;

final class ml {
    static final int[] a = {1, 2, 3, 4, 5, 6, 7};
}
