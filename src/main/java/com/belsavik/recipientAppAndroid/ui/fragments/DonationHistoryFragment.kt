/*
 * Shows the user's donation history in a RecyclerView, filled from the API and refreshed by
 * swipe-down. A fetch starts in onCreate and again on each pull; a success replaces the donations
 * list, sorts it newest first by donatedAt and installs a fresh adapter, while a failure shows an
 * alert. onPause records the first fully visible row and onResume scrolls back to it. The host
 * activity must implement OnListFragmentInteractionListener, whose reference is passed to every
 * adapter so row taps reach it.
 */
package com.belsavik.recipientAppAndroid.ui.fragments

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.belsavik.recipientAppAndroid.API.CopiaApi
import com.belsavik.recipientAppAndroid.API.IApiCallback
import com.belsavik.recipientAppAndroid.Adapters.DonationHistoryRecyclerViewAdapter
import com.belsavik.recipientAppAndroid.Models.Donation
import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils

import org.jetbrains.anko.alert

/**
 * A fragment representing a list of donations.
 * Activities containing this fragment MUST implement the
 * [DonationHistoryFragment.OnListFragmentInteractionListener] interface.
 */
class DonationHistoryFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    private var listState: Parcelable? = null
    private var listener: OnListFragmentInteractionListener? = null
    /**
     * Never changed here, so the list always gets a LinearLayoutManager.
     */
    private var columnCount = 1
    /**
     * Holds a row index only between onPause and onResume; onResume resets it to 0.
     */
    var currentVisiblePosition: Long = 0
    /**
     * Replaced, not changed in place, by each successful fetch, so the adapter built here keeps
     * the old list until a new adapter is set.
     */
    var donations = mutableListOf<Donation>()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_donation_history_list, container, false)


        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the adapter
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = when {
            columnCount <= 1 -> LinearLayoutManager(list.context)
            else -> GridLayoutManager(list.context, columnCount)
        }
        // Uses whatever donations holds now, which may already be filled if the fetch from
        // onCreate answered first.
        list.adapter = DonationHistoryRecyclerViewAdapter(donations, listener)

        view.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { refreshDonationData() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fetch starts before the view exists; its callbacks look the list up through view, so
        // a response that arrives before onViewCreated only keeps the list, which onViewCreated
        // then shows.
        refreshDonationData()
        listState = savedInstanceState?.getParcelable("ListState")
    }

    override fun onPause() {
        super.onPause()
        val recycler = view!!.findViewById<RecyclerView>(R.id.list)
        // The cast also covers GridLayoutManager, which extends LinearLayoutManager.
        val layoutManager = recycler.layoutManager as LinearLayoutManager
        currentVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition().toLong()
        println("currentVisiblePosition $currentVisiblePosition")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            // Fails at attach time so the listener given to adapters is never a wrong type.
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        println("currentVisiblePosition $currentVisiblePosition")
        val list = view!!.findViewById<RecyclerView>(R.id.list)
        // Restores the row saved in onPause, e.g. 12 when row 12 was the first fully shown.
        list.layoutManager.scrollToPosition(currentVisiblePosition.toInt())
        currentVisiblePosition = 0

    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Donation)
    }

    override fun onRefresh() {
        refreshDonationData()
    }

    private fun refreshDonationData() {
        startLoading("Fetching latest data...")
        val api = CopiaApi.getInstance()
        api.getDonationHistory(object : IApiCallback {
            override fun onSuccess(obj: Any) {
                DialogUtils.getInstance().responseDone()
                // The view is missing when the answer comes after the user left the screen.
                view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
                // The callback hands back Any; the API is expected to return a list of Donation
                // here.
                donations = obj as MutableList<Donation>
                // A list of zero or one item needs no sorting.
                if (donations.size > 1) {
                    donations.sortByDescending { it.donatedAt }
                }
                val list = view?.findViewById<RecyclerView>(R.id.list)
                // A new adapter is needed because donations now points to a new list.
                list?.adapter = DonationHistoryRecyclerViewAdapter(donations, listener)
                if (donations.size == 0) view?.findViewById<RecyclerView>(R.id.list)?.removeAllViews()
            }

            override fun onFail(obj: Any) {
                DialogUtils.getInstance().responseDone()
                view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
                // activity is null after detach, and then no alert is shown.
                activity?.alert("It looks like something went wrong, please try your action again.") {
                    title = "Attention"
                    positiveButton(android.R.string.ok) {}
                }?.show()
            }
        })
    }

    private fun startLoading(message: String?) {
        // No dialog is shown when the fragment is not attached; a null message falls back to
        // "Working...".
        if (context != null)
            DialogUtils.getInstance().showWaitProgressDialog(context!!, message ?: "Working...", true)
    }
}
