// Stand-in for the ads SDK's internal parser type of a message class.
package com.google.android.gms.internal.ads;

public interface us<MessageType> {
}
