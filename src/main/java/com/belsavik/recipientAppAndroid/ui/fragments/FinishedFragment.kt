package com.belsavik.recipientAppAndroid.ui.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.belsavik.recipientAppAndroid.DataSingleton
import com.belsavik.recipientAppAndroid.R

/**
 * Says the response was sent. Activities that create an instance of this fragment must implement
 * the [FinishedFragment.OnFragmentInteractionListener] interface.
 */
class FinishedFragment : Fragment() {

    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The next tap of the floating action button starts over with NeedDropoffFragment.
        DataSingleton.shouldSend = true
        return inflater.inflate(R.layout.fragment_finished, container, false)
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
}
