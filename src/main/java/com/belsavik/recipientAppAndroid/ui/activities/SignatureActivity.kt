/*
 * Collects a recipient's hand-drawn signature for one task, saves it as a PNG and uploads it,
 * while also fetching a receipt the user can view. onCreate reads the task id and drop-off weight
 * from the launching Intent, picks a random file path, wires the buttons, adds the inner Signature
 * drawing view and starts the receipt request. Touching the drawing enables submit; pressing
 * submit renders the layout into mBitmap, writes it to sigPath, sets an OK result carrying that
 * path and uploads the file, finishing only when the upload succeeds. Progress dialogs go through
 * the shared DialogUtils instance, which each callback dismisses.
 */
package com.belsavik.recipientAppAndroid.ui.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.belsavik.recipientAppAndroid.API.CopiaApi
import com.belsavik.recipientAppAndroid.API.IApiCallback
import com.belsavik.recipientAppAndroid.Models.Error
import com.belsavik.recipientAppAndroid.Models.ReceiptResponse
import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import org.jetbrains.anko.alert

class SignatureActivity : AppCompatActivity() {
    private var mSignature: Signature? = null
    /**
     * Created at the first save with the layout's size at that moment and reused by every later
     * save.
     */
    private var mBitmap: Bitmap? = null
    private var mView: View? = null
    private var signatureFile: File? = null
    /**
     * External-storage folder that prepareDirectory creates and empties; the signature itself is
     * written to the app-private folder behind sigPath.
     */
    private lateinit var tempDir: String
    private lateinit var sigPath: String
    /**
     * Stays empty until getReceipt succeeds with a URL; the receipt button uses emptiness to
     * choose between showing the page and an error dialog.
     */
    private var receiptUrl:String = ""
    /**
     * Task id from the launching Intent, used both to fetch the receipt and to upload the
     * signature.
     */
    private var thisTaskId = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView, because the platform rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_signature)

        // Both extras go unchanged to getReceipt, the weight as its pounds argument.
        thisTaskId = intent.getStringExtra("task_id")
        val weight = intent.getStringExtra("drop_off_weight")

        tempDir = Environment.getExternalStorageDirectory().toString() +
                "/" + resources.getString(R.string.external_dir)  + "/"

        // getDir opens or creates an app-private folder named by the same string resource; the
        // random UUID name gives each attempt its own file.
        val dir = ContextWrapper(applicationContext).getDir(resources.getString(R.string.external_dir), Context.MODE_PRIVATE)
        prepareDirectory()
        val out = UUID.randomUUID().toString() + ".png"
        signatureFile = File(dir, out)
        sigPath = signatureFile!!.absolutePath

        println("tempDir: $tempDir")
        println("thisTaskId: $thisTaskId, weight: $weight")

        setDisclosureText()
        setOnClickListeners()
        setSignatureLayout()
        getReceipt(thisTaskId, weight)
    }

    /**
     * Closes any progress dialog this screen started before the screen goes away.
     */
    public override fun onBackPressed() {
        DialogUtils.getInstance().responseDone()
        super.onBackPressed()
    }

    /**
     * The drawing view fills the layout; submit starts disabled and both buttons grey until
     * Signature.onTouchEvent enables and recolours them.
     */
    private fun setSignatureLayout() {
        mSignature = Signature(this, null)
        mSignature?.setBackgroundColor(Color.WHITE)

        findViewById<LinearLayout>(R.id.linearLayout).addView(mSignature, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<Button>(R.id.getsign).isEnabled = false
        findViewById<Button>(R.id.getsign).setBackgroundColor(Color.parseColor("#dbdbdb"))
        findViewById<Button>(R.id.clear).setBackgroundColor(Color.parseColor("#dbdbdb"))
        // mView is the container, not the Signature view, so a save captures the white background
        // together with the strokes.
        mView = findViewById<LinearLayout>(R.id.linearLayout)

    }

    private fun startLoading(message:String?) {
        // A null message falls back to the default text.
        DialogUtils.getInstance().showWaitProgressDialog(this, message ?: "Working...", true)
    }

    private fun setOnClickListeners(){
        findViewById<ImageButton>(R.id.signature_receipt_button).setOnClickListener {

            // receiptUrl is filled asynchronously by getReceipt, so a tap before that request
            // returns shows the not-found message.
            if (receiptUrl.isNotEmpty()) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Signature")
                val receiptWebView = WebView(this)
                receiptWebView.loadUrl(receiptUrl)
                receiptWebView.zoomOut()
                // Overview mode with a wide viewport fits the whole receipt page to the dialog's
                // width.
                receiptWebView.settings.loadWithOverviewMode = true
                receiptWebView.settings.useWideViewPort = true
                builder.setView(receiptWebView)
                builder.setNegativeButton("Close") { dialog, which ->
                    dialog.dismiss()
                }
                builder.show()
            }else {
                showDialog("A receipt could not be found for this pickup.")
            }
        }

        findViewById<ImageButton>(R.id.signature_close_button).setOnClickListener {
            // Cancelling returns an empty Intent with no signature path.
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        }

        findViewById<ImageView>(R.id.disclosure_click_box).setOnClickListener {
            showDialog(getString(R.string.signature_terms))
        }

        findViewById<Button>(R.id.clear).setOnClickListener {
            // Clearing erases all strokes and returns the buttons to the disabled grey state set
            // in setSignatureLayout.
            mSignature?.clear()
            findViewById<Button>(R.id.getsign).isEnabled = false
            findViewById<Button>(R.id.getsign).setBackgroundColor(Color.parseColor("#dbdbdb"))
            findViewById<Button>(R.id.clear).setBackgroundColor(Color.parseColor("#dbdbdb"))
        }

        findViewById<Button>(R.id.getsign).setOnClickListener {

            mView!!.isDrawingCacheEnabled = true
            // The PNG is written to sigPath before the result is set, so the returned path names
            // the written file; write errors are only logged.
            mSignature?.save(mView!!)
            val b = Bundle()
            b.putString("status", "done")
            b.putString("signature_path", sigPath)

            val intent = Intent()
            intent.putExtras(b)
            // The OK result is set now, but the activity finishes only in the upload's success
            // callback; on failure it stays open with this result pending.
            setResult(Activity.RESULT_OK, intent)

            val file = File(sigPath)
            uploadSignature(file, thisTaskId)
        }
    }

    private fun setDisclosureText(){
        val tosText = "By signing, you agree and acknowledge that the agency receiving the donated food confirms that the food was received and used in compliance with the Terms of Service"
        findViewById<TextView>(R.id.signature_disclosure_text_view).setText(tosText, TextView.BufferType.SPANNABLE)

        val linkTextView = findViewById<TextView>(R.id.signature_disclosure_text_view)
        // The SPANNABLE buffer type set above makes getText return a Spannable, which this cast
        // relies on.
        val str = linkTextView.text as Spannable


        // The blue span starts right after the prefix and covers the 16 characters of Terms of
        // Service, which is where tosText ends; changing either string without the other shifts
        // the highlight.
        val start = "By signing, you agree and acknowledge that the agency receiving the donated food confirms that the food was received and used in compliance with the ".length
        val end = start + "Terms of Service".length
        str.setSpan(ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun prepareDirectory() {
        // Any failure while creating or clearing the folder is printed and ignored, so onCreate
        // always continues.
        try {
            makedirs()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates tempDir if missing and deletes every entry directly inside it; a non-empty subfolder
     * fails to delete and is only reported.
     */
    private fun makedirs() {
        val tempdir = File(tempDir)
        if (!tempdir.exists())
            tempdir.mkdirs()

        if (tempdir.isDirectory) {
            val files = tempdir.listFiles()
            for (file in files!!) {
                if (!file.delete()) {
                    println("Failed to delete $file")
                }
            }
        }
    }

    /**
     * Drawing view that keeps every stroke in one Path drawn with a black, round-joined pen
     * STROKE_WIDTH pixels wide; it reaches into the activity for the buttons, mBitmap and sigPath.
     */
    inner class Signature(context: Context, attrs: AttributeSet?) : View(context, attrs) {

        private val paint = Paint()
        private val path = Path()

        /**
         * Previous touch position, used as one corner of the next dirty rectangle.
         */
        private var lastTouchX: Float = 0f
        private var lastTouchY: Float = 0f
        private val dirtyRect = RectF()


        init {
            paint.isAntiAlias = true
            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeWidth = STROKE_WIDTH
        }

        fun clear() {
            // Resetting the single path removes all strokes at once; there is no per-stroke undo.
            path.reset()
            invalidate()
        }

        fun save(v: View) {
            // The bitmap keeps the container's size from the first save, even if the layout is
            // resized later.
            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(
                        this@SignatureActivity.findViewById<LinearLayout>(R.id.linearLayout).width,
                        this@SignatureActivity.findViewById<LinearLayout>(R.id.linearLayout).height,
                        Bitmap.Config.ARGB_8888
                )
            }
            val canvas = Canvas(mBitmap)

            try {
                val fileOutputStream = FileOutputStream(sigPath)
                v.draw(canvas)
                // PNG is lossless, so the quality argument does not change the output.
                mBitmap!!.compress(Bitmap.CompressFormat.PNG, 5, fileOutputStream)
                fileOutputStream.close()
                fileOutputStream.flush()
            } catch (e: Exception) {
                Log.v("log_tag", e.toString())
            }

        }

        override fun onDraw(canvas: Canvas) {
            // Redraws the whole accumulated path; invalidating only the dirty rectangle limits
            // which pixels are refreshed.
            canvas.drawPath(path, paint)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val eventX = event.x
            val eventY = event.y
            // Any touch, even one whose action is ignored below, enables submit and turns both
            // buttons green.
            this@SignatureActivity.findViewById<Button>(R.id.getsign).isEnabled = true
            this@SignatureActivity.findViewById<Button>(R.id.getsign).setBackgroundColor(Color.parseColor("#00a179"))
            this@SignatureActivity.findViewById<Button>(R.id.clear).setBackgroundColor(Color.parseColor("#00a179"))

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A new subpath draws nothing yet, so this branch returns without
                    // invalidating.
                    path.moveTo(eventX, eventY)
                    lastTouchX = eventX
                    lastTouchY = eventY
                    return true
                }

                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {

                    // Starts the rectangle as the box spanned by the previous and current touch
                    // points.
                    resetDirtyRect(eventX, eventY)
                    val historySize = event.historySize
                    // Batched history points are added before the current point so the line
                    // follows the finger's full movement between events.
                    for (i in 0 until historySize) {
                        val historicalX = event.getHistoricalX(i)
                        val historicalY = event.getHistoricalY(i)
                        expandDirtyRect(historicalX, historicalY)
                        path.lineTo(historicalX, historicalY)
                    }
                    path.lineTo(eventX, eventY)
                }

                else -> {
                    return false
                }
            }

            // Example: last touch (10,20), event (30,5) and one history point (40,12) give left
            // 10, top 5, right 40, bottom 20; padding by 2.5 and truncating invalidates 7, 2, 42,
            // 22.
            invalidate(
                    (dirtyRect.left - HALF_STROKE_WIDTH).toInt(),
                    (dirtyRect.top - HALF_STROKE_WIDTH).toInt(),
                    (dirtyRect.right + HALF_STROKE_WIDTH).toInt(),
                    (dirtyRect.bottom + HALF_STROKE_WIDTH).toInt())

            lastTouchX = eventX
            lastTouchY = eventY

            return true
        }

        private fun expandDirtyRect(historicalX: Float, historicalY: Float) {
            // A point can lie beyond only one side per axis because left never exceeds right, so
            // else-if is enough.
            if (historicalX < dirtyRect.left) {
                dirtyRect.left = historicalX
            } else if (historicalX > dirtyRect.right) {
                dirtyRect.right = historicalX
            }

            if (historicalY < dirtyRect.top) {
                dirtyRect.top = historicalY
            } else if (historicalY > dirtyRect.bottom) {
                dirtyRect.bottom = historicalY
            }
        }

        private fun resetDirtyRect(eventX: Float, eventY: Float) {
            dirtyRect.left = Math.min(lastTouchX, eventX)
            dirtyRect.right = Math.max(lastTouchX, eventX)
            dirtyRect.top = Math.min(lastTouchY, eventY)
            dirtyRect.bottom = Math.max(lastTouchY, eventY)
        }
    }

    /**
     * Shows a progress dialog and hands the file and task id to the API; success closes the
     * activity with the result set by submit, failure shows a reason.
     */
    private fun uploadSignature(signatureFile: File, taskId: String){
        startLoading("Uploading Signature")

        CopiaApi.getInstance().uploadSignature(signatureFile, taskId, object:IApiCallback{
            override fun onSuccess(obj: Any) {
                DialogUtils.getInstance().responseDone()
                finish()
            }

            override fun onFail(obj: Any) {
                DialogUtils.getInstance().responseDone()
                // The cast is safe; anything that is not an Error, or an Error without a reason,
                // falls back to the generic text.
                val error = (obj as? Error)?.error
                val reason = error?.reason ?: "An unknown error occurred, please try your action again or contact Copia."
                showDialog(reason)
            }
        })
    }

    private fun getReceipt(taskId: String, pounds: String) {
        startLoading(null)

        // Failures are ignored, leaving receiptUrl empty, so the receipt button later reports that
        // no receipt exists.
        CopiaApi.getInstance().getReceipt(taskId, pounds, object: IApiCallback {
            override fun onSuccess(obj: Any) {
                val receiptResponse = obj as ReceiptResponse
                // A null URL is stored as empty, which the receipt button treats as missing.
                receiptUrl = receiptResponse.getReceiptURL() ?: ""
                DialogUtils.getInstance().responseDone()
            }

            override fun onFail(obj: Any) {
                DialogUtils.getInstance().responseDone()
            }
        })
    }

    /**
     * Plain message dialog whose OK button only dismisses it.
     */
    private fun showDialog(message:String){
        alert(message){
            positiveButton(android.R.string.ok){}
        }.show()
    }

    companion object {

        private val STROKE_WIDTH = 5f
        /**
         * Padding the invalidated area by half the pen width redraws the stroke edges that extend
         * past the touch points.
         */
        private val HALF_STROKE_WIDTH = STROKE_WIDTH / 2
    }
}
