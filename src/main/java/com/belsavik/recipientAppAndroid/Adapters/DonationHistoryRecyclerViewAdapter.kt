/*
 * Binds a list of Donation records to RecyclerView cards that show only the donation time, as a
 * US-English date plus a 12-hour clock time. Each bound card stores its Donation in the view tag.
 * One shared click listener reads that tag back and passes the item to the optional listener, so a
 * click does nothing when the listener is null.
 */
package com.belsavik.recipientAppAndroid.Adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.belsavik.recipientAppAndroid.Models.Donation
import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.ui.fragments.DonationHistoryFragment

import java.text.SimpleDateFormat
import java.util.Locale

class DonationHistoryRecyclerViewAdapter(private val mValues: List<Donation>, private val mListener: DonationHistoryFragment.OnListFragmentInteractionListener?) : RecyclerView.Adapter<DonationHistoryRecyclerViewAdapter.DonationCardView>() {
    /**
     * Created once and reused for every card, rather than allocating a listener per bind.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        // Relies on onBindViewHolder having set the tag to a Donation before any click can arrive.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as Donation
            // Notify the active callbacks interface (the activity, if the fragment is attached to
            // one) that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DonationCardView {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.donation_card_item, parent, false)
        return DonationCardView(view)
    }

    override fun onBindViewHolder(holder: DonationCardView, position: Int) {
        val item = mValues[position]
        // A missing donatedAt becomes -1, which formatDonationTimestamp treats as absent and turns
        // into the fallback text.
        holder.mDateView.text = formatDonationTimestamp(item.donatedAt ?: -1)

        with(holder.mView) {
            // Rebinding a recycled card overwrites the tag, so a click always reports the item
            // currently shown.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    private fun formatDonationTimestamp(ts: Long): String {
        // ts is in seconds


        var string = "Donation time could not be found"
        // Zero and negative values skip formatting and keep the fallback message.
        if (ts > 0) {
            println("ts: $ts")


            val dateFormat = SimpleDateFormat("MMMM dd yyyy", Locale.US)
            val timeFormat = SimpleDateFormat("h:mm a", Locale.US)

            // SimpleDateFormat.format needs epoch milliseconds, so a value of 1500000000 seconds
            // becomes 1500000000000 ms. Both formats use the device's default time zone.
            val newTs = ts * 1000

            // Produces text shaped like "<full month> <2-digit day> <year> at 3:05 PM".
            string = dateFormat.format(newTs) + " at " + timeFormat.format(newTs)
        }

        return string

    }

    override fun getItemCount(): Int = mValues.size

    inner class DonationCardView(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mDateView: TextView = mView.findViewById(R.id.date_text_view)
    }
}
