// Stand-in for DataFixerUpper's Codec: turns a value into its saved form and reads it back.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {

    Codec<String> STRING = new Codec<>() {
        @Override
        public Object encode(String value) {
            return value;
        }

        @Override
        public String decode(Object saved) {
            return (String) saved;
        }
    };

    /**
     * The real Codec encodes through DynamicOps into a DataResult, while this stub returns the
     * saved object directly.
     */
    Object encode(A value);

    A decode(Object saved);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> inner = this;
        return new Codec<>() {
            @Override
            public Object encode(S value) {
                return inner.encode(from.apply(value));
            }

            @Override
            public S decode(Object saved) {
                return to.apply(inner.decode(saved));
            }
        };
    }
}
