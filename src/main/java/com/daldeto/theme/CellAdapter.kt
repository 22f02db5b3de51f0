package com.daldeto.theme

import android.view.View

/** The grid: tapping a cell opens the detail screen with the pager moved to that theme. */
class CellAdapter(val main: Main) : HorizontalAdapter(R.layout.layout_cell, {
    main.nextScreen.visibility = View.VISIBLE
    main.pagerView.scrollToPosition(it)
}) {

    /** Opens the theme at position: applies this app's own theme, or shows another's store page. */
    fun updatePosition(position: Int) {
        val cell = cells[position]
        if (cell.packageName == main.activity.packageName) {
            main.onApplyTap()
        } else {
            main.onThemeTap(cell)
        }
    }
}
