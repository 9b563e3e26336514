/*
 * Robolectric tests cover the payload checker screen of MenuActionsActivity. A typed ID is looked
 * up and its description shown, and an unknown ID brings an alert and an error text. The scan test
 * goes the whole way: a camera permission request, a rationale on the second tap, and the start of
 * BarcodeCaptureActivity once permission is granted. It then feeds that activity a camera frame
 * holding a QR code and hands the result back to the checker, which shows the scanned payload.
 * qrFrame builds that frame from the camera's own preview size.
 */
package com.belsavik.recipientAppAndroid

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belsavik.recipientAppAndroid.Utilities.QRUtils.BarcodeCaptureActivity
import com.belsavik.recipientAppAndroid.ui.activities.MenuActionsActivity
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat

class PayloadCheckerTest : AppTest() {

    private fun openChecker(): MenuActionsActivity {
        signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), MenuActionsActivity::class.java)
                .putExtra("fragmentToLaunch", "payload_check")
        val activity = Robolectric.buildActivity(MenuActionsActivity::class.java, intent).setup().get()
        // A non-null payload_description means the checker's view has been attached.
        waitFor("the checker") { activity.findViewById<TextView>(R.id.payload_description) != null }
        return activity
    }

    private fun MenuActionsActivity.description() = findViewById<TextView>(R.id.payload_description).text.toString()

    private fun MenuActionsActivity.lookUp(id: String) {
        findViewById<EditText>(R.id.qr_edit_text).setText(id)
        findViewById<TextView>(R.id.check_payload_button).performClick()
    }

    @Test
    fun typedIdShowsTimesWeightAndCategory() {
        val activity = openChecker()
        activity.lookUp("p-101")
        waitFor("the payload") { activity.description().isNotEmpty() }
        // The expected times are formatted at run time, from epoch milliseconds, in the default
        // zone, so the check does not depend on the machine's zone.
        val time = SimpleDateFormat("h:mm a")
        assertEquals("Food picked up at: ${time.format(1699990000_000L)}\n" +
                "Food dropped off at: ${time.format(1699999000_000L)}\n" +
                "Bag weight: 12\nFood category: cat-produce", activity.description())
    }

    @Test
    fun unknownIdSaysSoWithAnAlert() {
        val activity = openChecker()
        activity.lookUp("p-999")
        waitForAlert()
        // Besides the alert, the description falls back to an error text.
        assertEquals("Error looking up donation", activity.description())
    }

    /** An NV21 frame of the camera's preview size: a QR code of [text] in the luminance, grey chroma. */
    private fun qrFrame(camera: Camera, text: String): ByteArray {
        val size = camera.parameters.previewSize
        // The code is square and sized to the shorter side, so it fits inside the frame.
        val side = minOf(size.width, size.height)
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // NV21 is a full-size luminance plane followed by interleaved chroma at a quarter of the
        // resolution. A 640x480 preview thus needs 307200 + 153600 = 460800 bytes, with 128 as
        // neutral chroma.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Dark modules get luminance 0, and everything else, including the strip right of the
            // square, gets 255.
            frame[y * size.width + x] = if (x < code.width && y < code.height && code[x, y]) 0 else 255.toByte()
        }
        return frame
    }

    @Test
    fun scanAsksForCameraThenReturnsTheCodeAndShowsItsPayload() {
        val activity = openChecker()
        val scan = activity.findViewById<View>(R.id.scan_qr_button)
        scan.performClick()
        // Without the permission, the first tap only requests the camera.
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))

        // Denied once: the next tap says why, and its OK asks again.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        scan.performClick()
        waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // An identity check tells a new request from the first one.
        waitFor("the second request") { shadowOf(activity).lastRequestedPermission !== asked }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        scan.performClick()
        // Once the permission is granted, the tap starts the capture activity for a result.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BarcodeCaptureActivity::class.java.name, started.component!!.className)

        val capture = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, started).setup().get()
        val holder = shadowOf(capture.findViewById<SurfaceView>(R.id.camera_preview)).fakeSurfaceHolder
        // Robolectric's fake holder does not call surface callbacks itself, so surfaceCreated is
        // fired by hand.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // The private camera field is read by reflection so that a frame can be pushed into that
        // exact camera.
        val camera = BarcodeCaptureActivity::class.java.getDeclaredField("camera")
                .apply { isAccessible = true }.get(capture) as Camera
        shadowOf(camera).invokePreviewCallback(qrFrame(camera, "p-104"))

        // The preview callback runs synchronously, so the capture has already finished here
        // without any wait.
        assertTrue(capture.isFinishing)
        val result = shadowOf(capture)
        assertEquals(CommonStatusCodes.SUCCESS, result.resultCode)
        assertEquals("p-104", result.resultIntent.getStringExtra("qr_code"))

        // The result is handed back by hand; the checker must put the code into its field and look
        // it up.
        shadowOf(activity).receiveResult(started, result.resultCode, result.resultIntent)
        waitFor("the scanned payload") { activity.description().contains("Bag weight: 20") }
        assertEquals("p-104", activity.findViewById<EditText>(R.id.qr_edit_text).text.toString())
        assertTrue(activity.description().contains("Food category: cat-prepared"))
    }
}
