/*
 * Asks the recipient whether they want a drop-off, stores the answer in DataSingleton, and enables
 * the host activity's floating action button only after an answer is picked. choose records the
 * answer, clears what a later step set, restyles both buttons and then calls setFab. setFab only
 * reads choseOption and runs again on every onResume, so the button's state is restored when the
 * screen comes back. fab is looked up in onCreateView, which runs before onResume and before any
 * click can reach choose.
 */
package com.belsavik.recipientAppAndroid.ui.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.belsavik.recipientAppAndroid.DataSingleton
import com.belsavik.recipientAppAndroid.R

/**
 * Asks whether the recipient wants a drop-off. Activities that create an instance of this fragment
 * must implement the [NeedDropoffFragment.OnFragmentInteractionListener] interface.
 */
class NeedDropoffFragment : Fragment() {

    private var mListener: OnFragmentInteractionListener? = null
    /**
     * This is false until either button is tapped. Because it belongs to this instance, a new
     * instance starts with the floating button disabled again.
     */
    var choseOption: Boolean = false
    lateinit var fab: FloatingActionButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val inflatedView = inflater.inflate(R.layout.fragment_need_dropoff, container, false)
        // The floating button belongs to the host activity's layout, not this fragment's.
        // activity!! throws if the fragment has no activity when its view is built.
        fab = activity!!.findViewById(R.id.floatingActionButton)
        return inflatedView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each button passes itself as chosen and the other button as other. Because choose sets
        // both backgrounds on every tap, one button ends dark green and the other teal.
        view.findViewById<Button>(R.id.yes_button).setOnClickListener { choose(true, R.id.yes_button, R.id.no_button) }
        view.findViewById<Button>(R.id.no_button).setOnClickListener { choose(false, R.id.no_button, R.id.yes_button) }
    }

    override fun onResume() {
        super.onResume()
        setFab()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Stores the answer, clears a size and send flag left from before, and highlights the chosen
     * button.
     */
    private fun choose(wantsDonation: Boolean, chosen: Int, other: Int) {
        choseOption = true
        DataSingleton.wantsDonation = wantsDonation
        // Changing the answer here throws away any size picked earlier and the send flag.
        // FinishedFragment sets shouldSend back to true.
        DataSingleton.size = ""
        DataSingleton.shouldSend = false
        // view is set here because choose is only reached from clicks on buttons inside this
        // fragment's view.
        view!!.findViewById<Button>(chosen).setBackgroundResource(R.drawable.roundedcorner_darkgreen)
        view!!.findViewById<Button>(other).setBackgroundResource(R.drawable.roundedcorner_teal)
        setFab()
    }

    private fun setFab() {
        // Disabled and faded until an answer is chosen, as in DropoffSizeFragment.
        fab.isEnabled = choseOption
        // Example: with choseOption false the button is disabled at 0.25 alpha; after a tap it is
        // enabled at alpha 1.
        fab.alpha = if (choseOption) 1f else 0.25f
    }
}
