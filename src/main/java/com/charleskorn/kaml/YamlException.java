/*
 * YAML serialization exception base whose constructor passes a null message, and whose final
 * getCause and getMessage overrides both return null.
 */
package com.charleskorn.kaml;

import kotlinx.serialization.SerializationException;

import kotlin.jvm.JvmClassMappingKt;

public class YamlException extends SerializationException {
    @Override
    public final Throwable getCause() {
        return null;
    }

    @Override
    public final String getMessage() {
        return null;
    }

    @Override
    public final String toString() {
        return JvmClassMappingKt.getKotlinClass(getClass()).getSimpleName();
    }

    protected YamlException() {
        super((String) null);
    }
}
