/*
 * Holder with no bound data or listeners; the row shows its inflated layout unchanged.
 */
package app.chat.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class PlaceholderViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView)
