/*
 * Stand-in for Anko's support-fragment dialog helpers (org.jetbrains.anko.support.v4), which no
 * package registry serves: only the members this app calls, shown on the fragment's activity.
 */
package org.jetbrains.anko.support.v4

import android.content.DialogInterface
import android.support.v4.app.Fragment
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.selector

fun Fragment.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder =
    requireActivity().alert(message, title, init)

fun Fragment.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) =
    requireActivity().selector(title, items, onClick)
