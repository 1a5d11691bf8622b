/*
 * Captures the type argument of a direct subclass, e.g. new TypeReference<List<String>>(){}. A raw
 * subclass fails the ParameterizedType cast.
 */
package com.tapsdk.tapad;

import java.lang.reflect.ParameterizedType;

/**
 * 类型引用
 */
public class TypeReference<T> {
    public final ParameterizedType typeArgument;

    public TypeReference() {
        this.typeArgument = (ParameterizedType) ((ParameterizedType) getClass()
                .getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
