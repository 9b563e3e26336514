/*
 * Lets a recipient type feedback and send it as a Feedback model through CopiaApi.sendFeedback,
 * with a wait dialog open during the call that either callback closes. On success the host
 * activity finishes. On failure an alert appears and the screen stays open, so the same text can
 * be sent again. onAttach requires the host to implement OnFragmentInteractionListener, and the
 * reference to it is held from onAttach until onDetach.
 */
package com.belsavik.recipientAppAndroid.ui.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.belsavik.recipientAppAndroid.API.CopiaApi
import com.belsavik.recipientAppAndroid.API.IApiCallback
import com.belsavik.recipientAppAndroid.Models.Feedback
import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils

import org.jetbrains.anko.alert

/**
 * Sends the recipient's feedback. Activities that contain this fragment must implement the
 * [FeedbackFragment.OnFragmentInteractionListener] interface.
 */
class FeedbackFragment : Fragment() {

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The text is read when the button is tapped, not when the view is built, so each send
        // takes whatever the box holds at that moment. An empty box is sent as an empty string.
        view.findViewById<Button>(R.id.send_feedback_button).setOnClickListener {
            val feedback = Feedback()
            feedback.feedback = view.findViewById<EditText>(R.id.feedback_input).text.toString()
            sendFeedback(feedback)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // A host without the interface makes attaching fail immediately, before any view is
            // created.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    private fun sendFeedback(feedback: Feedback) {
        // The wait dialog is shown with this fragment's context. It stays up until one of the two
        // callbacks below calls responseDone.
        DialogUtils.getInstance().showWaitProgressDialog(requireContext(), "Sending your feedback...", true)
        CopiaApi.getInstance().sendFeedback(feedback, object : IApiCallback {
            override fun onSuccess(obj: Any) {
                DialogUtils.getInstance().responseDone()
                // Closes the screen, as RecipientInfoFragment does after saving.
                activity?.finish()
            }

            override fun onFail(obj: Any) {
                DialogUtils.getInstance().responseDone()
                // If the fragment has been detached by the time the answer arrives, activity is
                // null and the ?. calls show nothing. The dialog has already been closed on the
                // line before either way.
                activity?.alert("It looks like something went wrong, please try your action again.") {
                    title = "Attention"
                    positiveButton(android.R.string.ok) {}
                }?.show()
            }
        })
    }
}
