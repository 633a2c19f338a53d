/*
 * Turns horizontal swipes on inbox rows into actions and draws the coloured strip shown behind a
 * row while it is swiped. A completed swipe looks up the row's summary in the adapter's current
 * list and passes it to onDelete (right) or onToggleFlag (left). While the row moves, onChildDraw
 * paints a rounded strip with an icon and a label under it, then lets the default behaviour move
 * the row by dX. The three paints are reused across frames, and their colour and text size are
 * reset on every draw.
 */
package com.example.media

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * The drag flags are 0, so rows can only be swiped left or right, never dragged.
 */
class MailInboxSwipeCallback(
        private val context: Context,
        private val adapter: MailInboxAdapter,
        private val onDelete: (MailMessageSummary) -> Unit,
        private val onToggleFlag: (MailMessageSummary) -> Unit
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /**
     * Paint for right-swipe strips. drawBackground sets its colour before each use.
     */
    private val deletePaint =
            Paint().apply {
                isAntiAlias = true
            }
    /**
     * Paint for left-swipe strips. drawBackground sets its colour before each use.
     */
    private val flagPaint =
            Paint().apply {
                isAntiAlias = true
            }
    private val textPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER
                textSize = 36f // Overwritten with a density-scaled size when drawing
            }

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Returning 0 means no swipe can start while the adapter is selecting rows.
        if (adapter.selectionMode) {
            return 0
        }
        return super.getSwipeDirs(recyclerView, viewHolder)
    }

    override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
    ): Boolean {
        return false // We do not support row moving
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position is NO_POSITION when the row is no longer bound to an adapter item, for
        // example after it was removed mid-swipe. In that case neither callback fires.
        val position = viewHolder.bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return

        // getOrNull ignores a position past the end of the list, which can happen if the list
        // changed during the swipe.
        val summary = adapter.currentList.getOrNull(position) ?: return

        // Only the flag path rebinds the row so it slides back into place. The delete path leaves
        // the row swiped away.
        if (direction == ItemTouchHelper.LEFT) {
            onToggleFlag(summary)
            // Reset state back to original visual position
            adapter.notifyItemChanged(position)
        } else if (direction == ItemTouchHelper.RIGHT) {
            onDelete(summary)
        }
    }

    override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
    ) {
        // Only swipes get a custom strip. Any other action state uses the default drawing only.
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            return
        }

        val itemView = viewHolder.itemView
        // The radius is 12dp, so at density 2.0 it is 24px.
        val cornerRadius = 12f * itemView.resources.displayMetrics.density

        // A positive dX means the row moved right. The strip runs from the left edge to left + dX,
        // so it grows with the swipe. When dX is 0, nothing is drawn.
        if (dX > 0) {
            // Swiping right -> Delete
            drawBackground(
                    c,
                    itemView,
                    ContextCompat.getColor(context, R.color.portal_danger),
                    itemView.left.toFloat(),
                    itemView.left.toFloat() + dX,
                    ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete),
                    context.getString(R.string.mail_swipe_delete),
                    true,
                    cornerRadius
            )
        } else if (dX < 0) {
            // Swiping left -> Flag
            drawBackground(
                    c,
                    itemView,
                    ContextCompat.getColor(context, R.color.portal_gold),
                    itemView.right.toFloat() + dX,
                    itemView.right.toFloat(),
                    ContextCompat.getDrawable(context, R.drawable.ic_flag_24),
                    context.getString(R.string.mail_swipe_flag),
                    false,
                    cornerRadius
            )
        }

        // This runs after the strip is painted, so the default behaviour still offsets the row by
        // dX and the row covers the unexposed part.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    private fun drawBackground(
            canvas: Canvas,
            itemView: View,
            color: Int,
            left: Float,
            right: Float,
            icon: Drawable?,
            label: String,
            alignStart: Boolean,
            radius: Float
    ) {
        // alignStart is true only for the delete swipe, so each direction uses its own paint.
        val paint = if (alignStart) deletePaint else flagPaint
        paint.color = color
        // The rectangle spans the full row height but only the exposed width between left and
        // right.
        val rect = RectF(left, itemView.top.toFloat(), right, itemView.bottom.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)

        // Draw icon and label
        val iconSize = 24 * itemView.resources.displayMetrics.density
        val middleVertical = (itemView.top + itemView.bottom) / 2f

        // Padding from the physical sides
        val sidePadding = 48f * itemView.resources.displayMetrics.density
        // The icon and label sit 48dp in from the edge the swipe starts from, independent of dX.
        // At density 2.0 with left = 0, centerX is 96px.
        val centerX = if (alignStart) itemView.left + sidePadding else itemView.right - sidePadding

        // Draw Icon
        icon?.setTint(ContextCompat.getColor(context, R.color.portal_surface))
        icon?.let {
            // Integer division keeps the half-size whole. At density 1.5, 36px gives 18; at
            // density 2.0, 48px gives 24.
            val iconHalf = (iconSize.toInt() / 2).toFloat()
            // The bounds are centred on centerX and raised 8 raw pixels (not density-scaled) to
            // leave room for the label.
            it.setBounds(
                    (centerX - iconHalf).toInt(),
                    (middleVertical - iconHalf - 8f).toInt(),
                    (centerX + iconHalf).toInt(),
                    (middleVertical + iconHalf - 8f).toInt()
            )
            it.draw(canvas)
        }

        // Draw label below the icon
        textPaint.color = ContextCompat.getColor(context, R.color.portal_surface)
        // 11sp via scaledDensity, so the label follows the user's font scale.
        textPaint.textSize = 11f * itemView.resources.displayMetrics.scaledDensity
        // The baseline sits 28 raw pixels below the row's middle. The CENTER alignment centres the
        // text on centerX.
        canvas.drawText(label, centerX, middleVertical + 28f, textPaint)
    }
}
