// Stand-in for the ads SDK's internal message-or-builder type that ll implements.
package com.google.android.gms.internal.ads;

public interface ks {
}
