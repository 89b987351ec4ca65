/*
 * Maps each index of a TypedArray to a value; getResourceIdList reads every entry as a resource
 * id, using defaultValue where an entry has none.
 */
package jp.sellevio.m.groupapp.extension

import android.content.res.TypedArray

fun TypedArray.getResourceIdList(defaultValue: Int = 0) = (0 until length()).map { getResourceId(it, defaultValue) }

private inline fun <T> TypedArray.toList(action: (index: Int) -> T) = (0 until this.length()).map(action)
