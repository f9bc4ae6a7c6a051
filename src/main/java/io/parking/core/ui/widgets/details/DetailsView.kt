/*
 * Renders a list of Items as label and amount rows, inflating one view_detail_row per item into
 * the container of view_details. Each call to setDetailItems replaces all previous rows.
 */
package io.parking.core.ui.widgets.details

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ViewIds
import io.parking.core.ui.formatting.FormatUtils

/**
 * A price breakdown: a title row, fee rows (a label and an amount) and a total row.
 */
class DetailsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class Type { TITLE, FEE, TOTAL }

    class Value(val amount: Float, val currency: String)

    /**
     * value is the title String for TITLE, a Pair of label and Value for FEE, and the Value for TOTAL.
     */
    class Item(val type: Type, val value: Any)

    init {
        View.inflate(context, R.layout.view_details, this)
    }

    fun setDetailItems(items: List<Item>) {
        val container = findViewById<LinearLayout>(ViewIds.feesContainer)
        container.removeAllViews()
        // Each type becomes a label and an optional Value. TITLE has no Value, so its amount text
        // is empty, and TOTAL's label is the details_total string.
        items.forEach { item ->
            val (label, value) = when (item.type) {
                Type.TITLE -> Pair(item.value as String, null)
                // A FEE value must be a Pair of a String and a Value, for example Pair(label,
                // Value(1.5f, currency)), or the casts below throw.
                Type.FEE -> item.value as Pair<*, *>
                Type.TOTAL -> Pair(context.getString(R.string.details_total), item.value)
            }
            val row = View.inflate(context, R.layout.view_detail_row, null)
            row.findViewById<TextView>(R.id.detailLabel).text = label as String
            row.findViewById<TextView>(R.id.detailValue).text = (value as Value?)?.let { FormatUtils.formatCurrency(it.amount, it.currency, context) }
            container.addView(row)
        }
    }
}
