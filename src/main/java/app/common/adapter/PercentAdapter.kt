/*
 * Binds an array of labels to a RecyclerView, one item_percent row per entry, and writes each
 * label into that row's tvStt text.
 */
package app.common.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.trihuu.flashlight.R

import kotlinx.android.synthetic.main.item_percent.view.*

class PercentAdapter(private val labels: Array<String>) :
    RecyclerView.Adapter<PercentAdapter.ViewHolder>() {

    // Adds nothing of its own; rows are reached through itemView and the synthetic view accessors.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_percent, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.tvStt.text = labels[position]
    }

    override fun getItemCount() = labels.size
}
