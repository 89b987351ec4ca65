/*
 * Private helpers read an Intent extra by key, either requiring a value of the reified type or
 * falling back to a given default or a lazily computed one.
 */
package jp.sellevio.m.groupapp.extension

import android.content.Intent

private inline fun <reified T> Intent.getRequired(name: String): T {
    val value = extras?.get(name)
    // Throws IllegalArgumentException when there are no extras, the key is absent, or the value
    // has another type, unless T is nullable and the value is null.
    require(value is T) { "..." }
    return value
}

private inline fun <reified T> Intent.getOptional(name: String, or: T): T {
    val value = extras?.get(name)
    return if (value != null) value as T else or
}

private inline fun <reified T> Intent.getOptional(name: String, crossinline or: () -> T): T {
    val value = extras?.get(name)
    // The lambda runs only when the extras or the key are absent, or the stored value is null.
    return if (value == null) or() else value as T
}
