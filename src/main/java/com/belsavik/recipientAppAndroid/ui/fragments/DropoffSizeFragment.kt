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
 * A simple [Fragment] subclass.
 * Activities that create an instance of this fragment must implement
 * the [DropoffSizeFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 */
class DropoffSizeFragment : Fragment() {

    private var mListener: OnFragmentInteractionListener? = null
    var choseOption: Boolean = false
    lateinit var fab: FloatingActionButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val inflatedView = inflater.inflate(R.layout.fragment_size, container, false)
        // Every new view clears the shared size and send flag, and the choice with them, so a
        // size picked before does not carry over into this screen.
        DataSingleton.size = ""
        DataSingleton.shouldSend = false
        choseOption = false
        // The button belongs to the host activity, not this fragment's layout, so it is looked up
        // there; it must exist before onResume calls setFab.
        fab = activity!!.findViewById(R.id.floatingActionButton)
        return inflatedView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClickListeners()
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
            // Attaching to a host that does not implement the listener fails at once.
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

    private fun setClickListeners() {
        this.view!!.findViewById<Button>(R.id.small).setOnClickListener {
            // Each size button stores its value in DataSingleton, highlights itself dark green and
            // resets the other two to teal, so exactly one looks picked.
            this.choseOption = true
            DataSingleton.size = "SMALL"
            view!!.findViewById<Button>(R.id.small).setBackgroundResource(R.drawable.roundedcorner_darkgreen)
            view!!.findViewById<Button>(R.id.medium).setBackgroundResource(R.drawable.roundedcorner_teal)
            view!!.findViewById<Button>(R.id.large).setBackgroundResource(R.drawable.roundedcorner_teal)
            setFab()
        }
        this.view!!.findViewById<Button>(R.id.medium).setOnClickListener {
            this.choseOption = true
            DataSingleton.size = "MEDIUM"
            view!!.findViewById<Button>(R.id.medium).setBackgroundResource(R.drawable.roundedcorner_darkgreen)
            view!!.findViewById<Button>(R.id.small).setBackgroundResource(R.drawable.roundedcorner_teal)
            view!!.findViewById<Button>(R.id.large).setBackgroundResource(R.drawable.roundedcorner_teal)
            setFab()
        }
        this.view!!.findViewById<Button>(R.id.large).setOnClickListener {
            this.choseOption = true
            DataSingleton.size = "LARGE"
            view!!.findViewById<Button>(R.id.large).setBackgroundResource(R.drawable.roundedcorner_darkgreen)
            view!!.findViewById<Button>(R.id.medium).setBackgroundResource(R.drawable.roundedcorner_teal)
            view!!.findViewById<Button>(R.id.small).setBackgroundResource(R.drawable.roundedcorner_teal)
            setFab()
        }
    }

    private fun setFab() {
        // The button stays disabled and faded to 25% opacity until a size is chosen. choseOption
        // is cleared in onCreateView together with DataSingleton.size.
        fab.isEnabled = choseOption
        if(choseOption)
            fab.setAlpha(1f)
        else fab.setAlpha(0.25f)
    }
}
