/*
 * Stand-in for Anko's support-fragment selector (org.jetbrains.anko.support.v4), which no
 * package registry serves: only the member this app calls, shown on the fragment's activity.
 */
package org.jetbrains.anko.support.v4

import android.content.DialogInterface
import android.support.v4.app.Fragment
import org.jetbrains.anko.selector

fun Fragment.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) =
    requireActivity().selector(title, items, onClick)
