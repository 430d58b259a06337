// Stand-in for the ads SDK's internal base of its generated messages, which ll extends: it keeps
// each message class's default instance, builds message info and gives a builder and a parser
// bound to a default instance.
package com.google.android.gms.internal.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class br<MessageType extends br<MessageType, BuilderType>, BuilderType extends br.a_2<MessageType, BuilderType>> {
    private static final Map<Class<?>, br<?, ?>> defaultInstances = new ConcurrentHashMap<>();

    /** The message's own dispatch: method ids 1 to 7 as mapped by ml.a. */
    protected abstract Object p(int method, Object arg0, Object arg1);

    /** The message info: its default instance, its info string and its field names. */
    protected static Object s(br<?, ?> defaultInstance, String info, Object[] fieldNames) {
        return new Object[]{defaultInstance, info, fieldNames};
    }

    /** Registers the default instance of a message class. */
    protected static <T extends br<?, ?>> void u(Class<T> type, T defaultInstance) {
        defaultInstances.put(type, defaultInstance);
    }

    public static class a_2<MessageType extends br<MessageType, BuilderType>, BuilderType extends a_2<MessageType, BuilderType>> {
        protected final MessageType defaultInstance;

        protected a_2(MessageType defaultInstance) {
            this.defaultInstance = defaultInstance;
        }
    }

    public static class b_2<T extends br<T, ?>> implements us<T> {
        private final T defaultInstance;

        public b_2(T defaultInstance) {
            this.defaultInstance = defaultInstance;
        }
    }
}
