package com.google.android.gms.internal.ads;

public final class ll extends br<ll, ll.a_2> implements ks {
    private ll() {
    }

    private int zzdit;

    public static final class a_2 extends br.a_2<ll, ll.a_2> implements ks {
        private a_2() {
            super(ll.zzdiu);
        }

    }

    @Override
    protected final Object p(int i, Object obj, Object obj2) {
        switch (ml.a[i - 1]) {
            case 1:
                return new ll();
            case 2:
                return new ll.a_2();
            case 3: {
                Object[] fieldNames = {"zzdit"};
                return br.s(zzdiu, "", fieldNames);
            }
            case 4:
                return zzdiu;
            case 5: {
                us<ll> parser = zzakh;
                if (parser == null) {
                    synchronized (ll.class) {
                        parser = zzakh;
                        if (parser == null) {
                            parser = new br.b_2<>(zzdiu);
                            zzakh = parser;
                        }

                    }
                }
                return parser;
            }
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public final int z() {
        return zzdit;
    }

    private static final ll zzdiu;
    private static volatile us<ll> zzakh;

    public static ll A() {
        return zzdiu;
    }

    static {
        ll defaultInstance = new ll();
        zzdiu = defaultInstance;
        br.u(ll.class, defaultInstance);
    }
}
