/*
 * Activity that shows a column of minute buttons and returns the chosen value to its caller.
 * onCreate reads three extras. When the predvarFlagKey flag is set, it shows a single button with
 * the predvarTimeKey time. Otherwise it adds one button per value in prefs.waitTimes and marks the
 * one chosen by findArrivalIndex in bold between asterisks. A click finishes with RESULT_OK and
 * the minutes in the "minuteTime" extra, and onClickBtnBack finishes with RESULT_CANCELED.
 */
package rhen.taxiandroid.ngui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import app.layout.binding.ButtonRowBinding
import res.AppColors
import res.AppDrawables
import res.AppStyles
import v4.MinuteWordForm
import v4.RussianPluralizer
import java.math.BigDecimal

class frmMinuteList : BaseActivity<ButtonRowBinding>(ButtonRowBinding::inflate) {
    private val wordForms = RussianPluralizer("минута", "минуты", "минут", "минуту")

    companion object {
        // Callers must put the flag as a Boolean and both times as Strings, since onCreate
        // force-unwraps the getString results.
        val predvarFlagKey = "ispredvar"
        val predvarTimeKey = "predvartime"
        val arrivingMinutesKey = "arriving_time_minutes"
    }

    fun createMinuteButton(minuteTime: Int): Button {
        val btn: Button
        // The styled branch takes its look from the theme wrapper. The system branch uses the
        // platform default background and sets the text colour by hand.
        if (!prefs.useSystemButtons) {
            val contextWrapper: Context = ContextThemeWrapper(applicationContext, AppStyles.MinuteButton)
            btn = Button(contextWrapper)
            btn.background = resources.getDrawable(AppDrawables.minute_button_background)
        } else {
            btn = Button(applicationContext)
            btn.background = resources.getDrawable(android.R.drawable.btn_default)
            btn.setTextColor(resources.getColor(AppColors.button_text))
        }

        btn.text =
            "$minuteTime ${wordForms.forCount(minuteTime.toLong(), MinuteWordForm.IMENITEL)}"
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        btn.isAllCaps = false
        // Converts 70 dp to pixels for the screen density, e.g. 210 px at a density of 3.0.
        btn.minimumHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            70f,
            resources.displayMetrics
        ).toInt()

        // Each button captures its own value, so a click returns exactly the number shown on it.
        btn.setOnClickListener {
            returnMinuteTime(minuteTime)
        }

        return btn
    }

    /**
     * Rounds up to the next listed time. With [5, 10, 15], 3 gives index 0, 7 and 10 both give
     * index 1, and 15 or more gives the last index. An empty list gives null.
     */
    fun findArrivalIndex(
        waitTimeList: List<Number>,
        arrivingTimeMinutes: BigDecimal,
    ): Int? {
        var arrivalIndex: Int? = null
        for (waitTime in waitTimeList) {
            val minutes = waitTime.toInt()
            // indexOf returns the first position equal to this Int, so with repeated values the
            // first copy is used.
            val currIndex = waitTimeList.indexOf(minutes)
            val nextIndex = currIndex + 1
            // Reaching the last element ends the loop with lastIndex, which covers arrival times
            // at or above the largest value. A one-element list always gives 0.
            if (waitTimeList.lastIndex > currIndex) {
                val nextMinutes = waitTimeList[nextIndex].toInt()
                if (
                    (currIndex == 0 || arrivingTimeMinutes >= BigDecimal(minutes)) && arrivingTimeMinutes < BigDecimal(
                        nextMinutes
                    )
                ) {
                    // This branch keeps the current index only when the arrival time equals it
                    // exactly, or is below the first listed time.
                    arrivalIndex = if (BigDecimal(minutes) >= arrivingTimeMinutes) {
                        currIndex
                    } else {
                        nextIndex
                    }
                    break
                }
            } else {
                arrivalIndex = waitTimeList.lastIndex
                break
            }
        }
        return arrivalIndex
    }

    fun returnMinuteTime(minute: Int) {
        val returnIntent = Intent()
        returnIntent.putExtra("minuteTime", minute)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    fun onClickBtnBack(view: View) {
        val returnIntent = Intent()
        setResult(RESULT_CANCELED, returnIntent)
        finish()
    }

  protected override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      // A missing extra throws NullPointerException here, and a non-numeric arrival string makes
      // BigDecimal throw NumberFormatException.
      val extras = intent.extras!!
      val isPredvar = extras.getBoolean(predvarFlagKey)
      val predvarTime = extras.getString(predvarTimeKey)!!
      val arrivingTimeMinutesString = extras.getString(arrivingMinutesKey)!!
      var arrivingTimeMinutes = BigDecimal(arrivingTimeMinutesString)

     // Any nonzero value below one, negatives included, is raised to 1, e.g. 0.4 becomes 1.
     // Exactly zero is kept and later means no button is highlighted.
     if (arrivingTimeMinutes.signum() != 0 && arrivingTimeMinutes < BigDecimal.ONE) {
       arrivingTimeMinutes = BigDecimal.ONE
      }

     if (isPredvar) {
        // predvarTime must parse as an Int. The early return skips the wait-time list entirely.
        val predvarButton = createMinuteButton(predvarTime.toInt())
        binding.rightPanel.addView(predvarButton)
         binding.statusText.text =
             "Заказ предварительный, к клиенту необходимо подъехать через указанное время"
        return
      }

      // сообщение при показе страницы выбора времени ожидания
      binding.statusText.text = "Укажите время подъезда к клиенту"

     val arrivalIndex = if (arrivingTimeMinutes.signum() != 0) {
       findArrivalIndex(prefs.waitTimes, arrivingTimeMinutes)
      } else {
         null
      }

      val waitTimeList = prefs.waitTimes
     for (waitTime in waitTimeList) {
       val minuteButton = createMinuteButton(waitTime.toInt())
       if (arrivalIndex != null) {
         // The comparison is by list position, so with duplicate values only the first copy can be
         // highlighted.
         if (prefs.waitTimes.indexOf(waitTime.toInt()) == arrivalIndex) {
            minuteButton.typeface = Typeface.DEFAULT_BOLD
            minuteButton.text = "* ${minuteButton.text} *"
          }
        }
        binding.rightPanel.addView(minuteButton)
      }
    }
}
