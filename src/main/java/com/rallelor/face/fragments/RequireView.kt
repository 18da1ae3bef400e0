package com.rallelor.face.fragments

import android.support.v4.app.Fragment
import android.view.View

// Support Fragment 28.0.0 has no requireView(): the fragment's view, or IllegalStateException.
fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this has no view")
