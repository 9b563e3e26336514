/*
 * Looks up a payload by an ID that is typed in or scanned from a QR code, then shows its pickup
 * and drop-off times, bag weight and category. Tapping the check button sends the text field's
 * contents to getPayloadInfo. The scan button first checks the camera permission, then starts
 * BarcodeCaptureActivity, whose result arrives in onActivityResult and is looked up the same way.
 * The ID is kept in the companion's payloadId, shared by every instance. A successful lookup
 * stores it, a failure clears it, and onResume repeats the lookup while it is non-empty.
 */
package com.belsavik.recipientAppAndroid.ui.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.belsavik.recipientAppAndroid.API.CopiaApi
import com.belsavik.recipientAppAndroid.API.IApiCallback
import com.belsavik.recipientAppAndroid.Models.Error
import com.belsavik.recipientAppAndroid.Models.Payload
import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils
import com.belsavik.recipientAppAndroid.Utilities.QRUtils.BarcodeCaptureActivity

import com.google.android.gms.common.api.CommonStatusCodes

import org.jetbrains.anko.alert

// Request codes for the barcode scan and the camera permission request
private const val RC_BARCODE_CAPTURE = 1
private const val RC_HANDLE_CAMERA_PERMISSION = 2

/**
 *
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [PayloadCheckerFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 *
 */
class PayloadCheckerFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Passing false leaves attaching the view to the fragment manager, which adds it to the
        // container itself.
        return inflater.inflate(R.layout.fragment_payload_checker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The field's text is sent unchanged, so an empty field still triggers a lookup with an
        // empty ID.
        view.findViewById<Button>(R.id.check_payload_button).setOnClickListener{
            val qrEditText = view.findViewById<EditText>(R.id.qr_edit_text)
            getPayloadInfo(qrEditText.text.toString())
        }

        view.findViewById<ImageButton>(R.id.scan_qr_button).setOnClickListener{
            // rc is null when the fragment has no context. Null never equals PERMISSION_GRANTED,
            // so that case falls through to the permission request.
            val rc = context?.let { ActivityCompat.checkSelfPermission(it, Manifest.permission.CAMERA) }
            if (rc == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(context, BarcodeCaptureActivity::class.java)
                startActivityForResult(intent, RC_BARCODE_CAPTURE)
            } else {
                requestCameraPermission()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Check if we returned from a QR code scan and update the texts
        if (payloadId.isNotEmpty()) {
            view?.findViewById<EditText>(R.id.qr_edit_text)?.setText(payloadId)
            this.getPayloadInfo(payloadId)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener makes attachment fail immediately rather
        // than later.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun getPayloadInfo(id: String){
        println("payload Id: $id")
        // The callbacks can arrive after the view is destroyed, and the null-safe view lookups
        // then make the updates do nothing.
        CopiaApi.getInstance().getPayloadInfo(id, object : IApiCallback {

            override fun onSuccess(payload: Any) {
                val payloadInfo = payload as Payload
                // A payload without an ID stores an empty string, which stops onResume from
                // repeating the lookup.
                payloadId = payloadInfo.payloadId?:""
                val payloadText = view?.findViewById<TextView>(R.id.payload_description)
                payloadText?.text = formatPayloadText(payloadInfo)
            }

            override fun onFail(error: Any) {
                val payloadText = view?.findViewById<TextView>(R.id.payload_description)
                payloadText?.text = "Error looking up donation"
                // Cleared so that a later resume does not repeat the failed lookup and its alert.
                payloadId = ""
                DialogUtils.getInstance().responseDone()
                // The generic message is used when the error is not an Error or carries no reason.
                val reason = (error as? Error)?.error?.reason ?: "It looks like something went wrong, please try your action again."
                activity?.alert(reason) {
                    title = "Attention"
                    positiveButton(android.R.string.ok) {

                    }
                }?.show()

            }
        })
    }
    private fun requestCameraPermission() {
        val permissions = arrayOf(Manifest.permission.CAMERA)

        val shouldProvideRationale =
                activity?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA) }

        // A null here means the fragment has no activity, and that case is treated as fatal.
        if (shouldProvideRationale == null) {
            throw NullPointerException()
        }
        // When a rationale should be shown (the user denied the camera before), it is shown first
        // and its OK button makes the request.
        if (!shouldProvideRationale) {
            activity?.let { ActivityCompat.requestPermissions(it, permissions, RC_HANDLE_CAMERA_PERMISSION) }
        } else {
            activity?.alert("The camera is needed to scan a payload's QR code.") {
                title = "Camera"
                positiveButton(android.R.string.ok) {
                    activity?.let { ActivityCompat.requestPermissions(it, permissions, RC_HANDLE_CAMERA_PERMISSION) }
                }
            }?.show()
        }
    }

    private fun formatPayloadText(pinfo: Payload): String {
        // Missing category or weight reads "Not found", and a missing check-in or check-out time
        // reads "N/A". Present values are printed as stored.
        val category = pinfo.categoryId ?: "Not found"
        val weight = pinfo.pounds ?: "Not found"

        val timeIn = pinfo.checkedInAt?.let{ formatTimestamp(it) } ?: "N/A"
        val timeOut = pinfo.checkedOutAt?.let{ formatTimestamp(it) } ?: "N/A"
        return "Food picked up at: $timeIn\n" +
            "Food dropped off at: $timeOut\n" +
                "Bag weight: $weight\n" +
                "Food category: $category"
    }


    @SuppressLint("SimpleDateFormat")
    private fun formatTimestamp(ts: Long): String {
        // The pattern gives a 12-hour clock time with no date, in the device's default time zone.
        val formatter = java.text.SimpleDateFormat("h:mm a")
        // The timestamp is in seconds, so it is scaled to milliseconds. For example, ts = 90
        // becomes 90000 ms, which formats as "12:01 AM" in UTC.
        val dateString = formatter.format(ts * 1000)

        return dateString
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // accept coming result from barcode capture here
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS && data != null) {
                println("got QR code!")
                // A result without the "qr_code" key yields "Not found". That text is then stored
                // and looked up as if it were an ID.
                val code = data.extras!!.getString("qr_code") ?: "Not found"
                payloadId = code
                val qrTextView = view?.findViewById<EditText>(R.id.qr_edit_text)
                qrTextView?.setText(code)
                getPayloadInfo(code)
            }
        } else {
            // Only the barcode request code is handled here; every other code goes to the default
            // handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * A single value per process, so it survives the fragment being recreated and is seen by
         * every instance.
         */
        var payloadId:String = ""
    }
}
