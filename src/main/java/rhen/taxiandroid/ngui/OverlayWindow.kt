package rhen.taxiandroid.ngui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Small window over other apps with the order's logo and cost; a tap calls onClick. */
class OverlayWindow(context: Context, onClick: () -> Unit) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val density = context.resources.displayMetrics.density
    private val logo = ImageView(context)
    private val cost = TextView(context).apply { textSize = 18f }
    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0xCC000000.toInt())
        val pad = dp(6)
        setPadding(pad, pad, pad, pad)
        addView(logo, LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = pad })
        addView(cost)
        setOnClickListener { onClick() }
    }
    private var shown = false

    fun setLogo(bitmap: Bitmap?) {
        logo.setImageBitmap(bitmap)
        logo.visibility = if (bitmap == null) View.GONE else View.VISIBLE
    }

    fun setCost(cost: String, color: Int) {
        this.cost.text = cost
        this.cost.setTextColor(color)
    }

    fun show() {
        if (shown) return
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = dp(8)
            y = dp(80)
        }
        windowManager.addView(root, params)
        shown = true
    }

    fun hide() {
        if (!shown) return
        windowManager.removeView(root)
        shown = false
    }

    private fun dp(v: Int) = (v * density).toInt()
}
