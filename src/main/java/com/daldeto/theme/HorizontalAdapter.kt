/*
 * Shows a list of DataCell images, each in a view inflated from layoutRes, and reports a tap as
 * the adapter position of the tapped view through onSelect. Setting cells redraws the whole list,
 * and CellAdapter's grid and the detail pager both load the same catalogue into it.
 */
package com.daldeto.theme

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

/** Shows each theme's image in a view from layoutRes; a tap passes its position to onSelect. */
open class HorizontalAdapter(private val layoutRes: Int, private val onSelect: (Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var cells: List<DataCell> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = cells.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The root of layoutRes must be a SimpleDraweeView, because onBindViewHolder casts
        // itemView to one.
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as SimpleDraweeView).setImageURI(cells[position].imageUrl)
        // The position is read when the tap happens rather than captured at bind time, so it stays
        // current after items move.
        holder.itemView.setOnClickListener { onSelect(holder.bindingAdapterPosition) }
    }
}
