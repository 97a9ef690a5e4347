package rhen.taxiandroid.ngui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.viewbinding.ViewBinding
import app.notification.AppPreferences

/** Inflates the screen's binding in onCreate and shows it. */
abstract class BaseActivity<VB : ViewBinding>(private val inflate: (LayoutInflater) -> VB) : Activity() {
    lateinit var binding: VB
        protected set
    protected val prefs: AppPreferences
        get() = (application as TaxiApplication).prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflate(layoutInflater)
        setContentView(binding.getRoot())
    }

    /** Hides binding views the screen does not use. */
    protected fun gone(vararg views: View) {
        for (v in views) v.visibility = View.GONE
    }
}
