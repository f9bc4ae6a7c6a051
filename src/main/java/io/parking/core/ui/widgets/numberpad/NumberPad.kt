package io.parking.core.ui.widgets.numberpad

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import com.jakewharton.rxbinding2.view.RxView
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.Styleables
import io.parking.core.ViewIds
import io.reactivex.Observable
import java.text.NumberFormat

/**
 * Number pad widget which maps its individual buttons to [PressEvent]s
 */
open class NumberPad : GridLayout {

    /**
     * Both constructors must inflate and label identically. NumberFormat uses the default locale's
     * digits for the label text only; PressEvent values come from each view's tag, not from this
     * text.
     */
    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.view_numberpad, this)
        val nf = NumberFormat.getInstance()
        findViewById<Button>(ViewIds.button0).text = nf.format(0)
        findViewById<Button>(ViewIds.button1).text = nf.format(1)
        findViewById<Button>(ViewIds.button2).text = nf.format(2)
        findViewById<Button>(ViewIds.button3).text = nf.format(3)
        findViewById<Button>(ViewIds.button4).text = nf.format(4)
        findViewById<Button>(ViewIds.button5).text = nf.format(5)
        findViewById<Button>(ViewIds.button6).text = nf.format(6)
        findViewById<Button>(ViewIds.button7).text = nf.format(7)
        findViewById<Button>(ViewIds.button8).text = nf.format(8)
        findViewById<Button>(ViewIds.button9).text = nf.format(9)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_numberpad, this)
        val nf = NumberFormat.getInstance()
        findViewById<Button>(ViewIds.button0).text = nf.format(0)
        findViewById<Button>(ViewIds.button1).text = nf.format(1)
        findViewById<Button>(ViewIds.button2).text = nf.format(2)
        findViewById<Button>(ViewIds.button3).text = nf.format(3)
        findViewById<Button>(ViewIds.button4).text = nf.format(4)
        findViewById<Button>(ViewIds.button5).text = nf.format(5)
        findViewById<Button>(ViewIds.button6).text = nf.format(6)
        findViewById<Button>(ViewIds.button7).text = nf.format(7)
        findViewById<Button>(ViewIds.button8).text = nf.format(8)
        findViewById<Button>(ViewIds.button9).text = nf.format(9)

        // Index 0 is confirm and index 1 is delete; both default to true. recycle() sits in
        // finally so the TypedArray is returned even if a read throws.
        context.theme.obtainStyledAttributes(attrs, Styleables.NumberPad, 0, 0).apply {
            try {
                showDelete = getBoolean(1, true)
                showConfirm = getBoolean(0, true)
            } finally {
                recycle()
            }
        }
    }

    /**
     * Button callback for [NumberPad]
     *
     * The tag is either a digit, which is the pressed value,
     * "delete", which indicates that the user pressed the delete button,
     * or "confirm", which indicates that the user has confirmed whatever value they've
     * entered with the number pad.
     */
    class PressEvent(private val tag: String) {
        enum class ButtonKind {
            VALUE, DELETE, CONFIRM
        }

        /**
         * Any tag other than "delete" or "confirm" counts as VALUE, so a digit button's tag must
         * parse as an Int.
         */
        fun getType(): ButtonKind {
            return when(tag) {
                "delete" -> ButtonKind.DELETE
                "confirm" -> ButtonKind.CONFIRM
                else -> ButtonKind.VALUE
            }
        }

        /**
         * DELETE and CONFIRM return -1. For VALUE, a non-numeric tag makes toInt() throw
         * NumberFormatException.
         */
        fun getValue(): Int {
            return when(getType()) {
                ButtonKind.VALUE -> tag.toInt()
                else -> -1
            }
        }
    }

    /**
     * Whether the delete button should be shown, defaults to true
     */
    private var showDelete: Boolean
        get() = findViewById<ImageButton>(ViewIds.buttonDelete).visibility == View.VISIBLE
        set(value) {
            // INVISIBLE rather than GONE keeps the hidden button's grid cell, so the other keys do
            // not shift. The getter reports true only for VISIBLE.
            findViewById<ImageButton>(ViewIds.buttonDelete).visibility =
                    if(value){
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }
        }

    /**
     * Whether the confirm button should be shown, defaults to true
     */
    private var showConfirm: Boolean
        get() = findViewById<ImageButton>(ViewIds.buttonConfirm).visibility == View.VISIBLE
        set(value) {
            findViewById<ImageButton>(ViewIds.buttonConfirm).visibility =
                    if(value) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }
        }


    /**
     * Observable for various keypad clicks using the tag system
     */
    fun clicks() = Observable.mergeArray(
            findViewById<Button>(ViewIds.button0).mapClicks(),
            findViewById<Button>(ViewIds.button1).mapClicks(),
            findViewById<Button>(ViewIds.button2).mapClicks(),
            findViewById<Button>(ViewIds.button3).mapClicks(),
            findViewById<Button>(ViewIds.button4).mapClicks(),
            findViewById<Button>(ViewIds.button5).mapClicks(),
            findViewById<Button>(ViewIds.button6).mapClicks(),
            findViewById<Button>(ViewIds.button7).mapClicks(),
            findViewById<Button>(ViewIds.button8).mapClicks(),
            findViewById<Button>(ViewIds.button9).mapClicks(),
            findViewById<ImageButton>(ViewIds.buttonDelete).mapClicks(),
            findViewById<ImageButton>(ViewIds.buttonConfirm).mapClicks()
    )

    /**
     * Every item emitted by RxView.clicks(this) becomes a PressEvent built from this view's tag.
     * clicks() repeats this for all twelve buttons on each call and returns a new merged
     * Observable each time.
     */
    private fun View.mapClicks() = RxView.clicks(this)
            .map(ViewTagMapper(this))
}
