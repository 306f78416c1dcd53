/*
 * Base activity with helpers for swapping fragments and for store links. showFragment replaces the
 * container's fragment and can let Back undo that step, while shareApp and openMyApp both use the
 * Play Store page built from the package name.
 */
package com.trihuu.flashlight.ui.activity

import android.content.Intent
import android.net.Uri

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.trihuu.flashlight.R

open class BaseActivity : FragmentActivity() {
    fun showFragment(containerId: Int, fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().replace(containerId, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    fun shareApp() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, storeLink())
        startActivity(Intent.createChooser(send, getString(R.string.share)))
    }

    fun openMyApp() = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeLink())))

    private fun storeLink() = "https://play.google.com/store/apps/details?id=$packageName"
}
