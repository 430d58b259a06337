/*
 * Defines a protocol buffer lite message with one int field, zzdit, read through z(). The static
 * initializer creates the default instance, which A() returns, and registers it with the protobuf
 * runtime. The runtime drives dynamicMethod for new instances, builders, schema info, the default
 * instance and the parser.
 */
package com.google.android.gms.internal.ads;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class ll extends GeneratedMessageLite<ll, ll.Builder> implements MessageLiteOrBuilder {
    private ll() {
    }

    private int zzdit;

    /**
     * The builder always starts from the shared default instance.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<ll, ll.Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(ll.zzdiu);
        }

    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ll();
            case NEW_BUILDER:
                return new ll.Builder();
            case BUILD_MESSAGE_INFO: {
                Object[] fieldNames = {"zzdit"};
                return newMessageInfo(zzdiu, "", fieldNames);
            }
            case GET_DEFAULT_INSTANCE:
                return zzdiu;
            // Builds the parser lazily and locks only the first time; the volatile field makes the
            // published parser visible to every thread.
            case GET_PARSER: {
                Parser<ll> parser = zzakh;
                if (parser == null) {
                    synchronized (ll.class) {
                        parser = zzakh;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(zzdiu);
                            zzakh = parser;
                        }

                    }
                }
                return parser;
            }
            // Reports the message as always initialized, so no required-field check runs.
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public final int z() {
        return zzdit;
    }

    private static final ll zzdiu;
    private static volatile Parser<ll> zzakh;

    public static ll A() {
        return zzdiu;
    }

    static {
        ll defaultInstance = new ll();
        zzdiu = defaultInstance;
        registerDefaultInstance(ll.class, defaultInstance);
    }
}
