/*
 * Binds a list of Payload records to RecyclerView cards that show the payload id and its weight in
 * pounds. Each bound card keeps its Payload in the view tag. A single shared click listener casts
 * that tag back and forwards the item to the optional listener, and a click is ignored when the
 * listener is null.
 */
package com.belsavik.recipientAppAndroid.Adapters

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.belsavik.recipientAppAndroid.Models.Payload
import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.ui.fragments.DonationDetailsFragment

 class PayloadRecyclerViewAdapter(private val mValues: List<Payload>, private val mListener: DonationDetailsFragment.OnListFragmentInteractionListener?) :
        RecyclerView.Adapter<PayloadRecyclerViewAdapter.PayloadCardView>() {

    private val mOnClickListener: View.OnClickListener

    init {
        // Only works because onBindViewHolder stores a Payload in every card's tag before the card
        // can be clicked.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as Payload
            // Notify the active callbacks interface (the activity, if the fragment is attached to
            // one) that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayloadCardView {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.payload_card_item, parent, false)
        return PayloadCardView(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: PayloadCardView, position: Int) {
        val item = mValues[position]
        holder.payloadIdView.text = item.payloadId
        // With pounds of 12 the card reads "Weight: 12 Lbs". A null value is concatenated as the
        // text "null".
        holder.weightTextView.text = "Weight: " + item.pounds + " Lbs"

        with(holder.mView) {
            // The tag is replaced on every rebind, so recycled cards report the payload they
            // currently display.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class PayloadCardView(val mView: View) : RecyclerView.ViewHolder(mView) {
        val payloadIdView: TextView = mView.findViewById(R.id.payload_id_tv)
        val  weightTextView: TextView = mView.findViewById(R.id.weight_text_view)
    }
}
