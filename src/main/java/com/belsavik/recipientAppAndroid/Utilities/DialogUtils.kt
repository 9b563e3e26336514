/*
 * Shows alert dialogs and a full-screen loading dialog through one shared instance reached via
 * instance or getInstance(). Building each dialog is posted to the main looper, so callers may
 * call from any thread, but the dialog appears only later. showWaitProgressDialog marks the helper
 * active and keeps at most one loading dialog at a time. responseDone cancels that dialog and
 * clears the reference so the next request builds a fresh one.
 */
package com.belsavik.recipientAppAndroid.Utilities

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

import com.belsavik.recipientAppAndroid.ApplicationInstance
import com.belsavik.recipientAppAndroid.R

class DialogUtils {

    /**
     * The current loading dialog, or null when none is shown; while it is non-null, a new request
     * builds nothing.
     */
    var sProgressDialog: Dialog? = null
    /**
     * Set true as soon as a loading dialog is requested, before the posted build runs, and set
     * false again in hideProgressDialog.
     */
    var isActive: Boolean = false
    private var isWaitingForResponse: Boolean = false

    /**
     * Private, so instances come only from the companion's instance getter.
     */
    private constructor() {

    }

    fun showDialog(
        context: Context,
        title: String,
        msg: String,
        clickListener: DialogInterface.OnClickListener?
    ) {

        Handler(Looper.getMainLooper()).post {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(msg)
            // The OK button passes the dialog and button id on to the listener, if one was given.
            builder.setPositiveButton(context.getString(android.R.string.ok)) { dialog, which ->
                clickListener?.onClick(dialog, which)
            }
            val dialog = builder.create()
            dialog.show()
            // Not cancelable, so the back key or a touch outside cannot close it; only the OK
            // button does.
            dialog.setCancelable(false)
        }
    }

    fun showErrorDialog(
        context: Context,
        msg: String,
        clickListener: DialogInterface.OnClickListener?
    ) {

    }

    fun showWaitProgressDialog(context: Context, message: String, waitForResponse: Boolean) {
        showProgressDialogAnimated(context, message, waitForResponse)
    }

    private fun showProgressDialogAnimated(
        context: Context,
        message: String,
        waitForResponse: Boolean
    ) {
        isActive = true
        this.isWaitingForResponse = waitForResponse

        // Dialog creation must happen on the UI thread
        Handler(Looper.getMainLooper()).post {
            // A loading dialog is already up, so a repeat request keeps the first one and its
            // message.
            if (sProgressDialog != null)
                return@post

            sProgressDialog = Dialog(context, R.style.full_screen_dialog)
            sProgressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            sProgressDialog!!.setCancelable(false)
            sProgressDialog!!.setContentView(R.layout.layout_loading_dialog)

            val progressBar = sProgressDialog!!.findViewById(R.id.progressBar) as ProgressBar
            // Tints the spinner with colorPrimary, resolved through the application context rather
            // than the dialog's context.
            progressBar.indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(
                    ApplicationInstance.applicationContext(),
                    R.color.colorPrimary
                ), PorterDuff.Mode.SRC_IN
            )

            val messageView = sProgressDialog!!.findViewById(R.id.tvDialogMessage) as TextView
            messageView.text = message

            sProgressDialog!!.show()
        }
    }

    fun responseDone() {
        System.out.println("responseDone")
        isWaitingForResponse = false
        hideProgressDialog()
    }

    private fun hideProgressDialog() {
        // Runs on the calling thread, not posted; a failing cancel is printed and swallowed so the
        // state below is still reset.
        if (null != sProgressDialog) {
            try {
                sProgressDialog!!.cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            System.out.println("FAK")
        }

        isActive = false
        sProgressDialog = null
    }

    companion object {
        private var utils: DialogUtils? = null

        val instance: DialogUtils
            @JvmName("instance")
            get() {
                // Creates the single instance on first access; every later read returns that same
                // object.
                if (utils == null) {
                    utils = DialogUtils()
                }
                return utils as DialogUtils
            }

        fun getInstance(): DialogUtils = instance
    }

}
