/*
 * Shows the drop-off selected in MenuActionsActivity: its donation time, total weight, bags
 * (payloads) and signature state, and lets the user view or collect a signature. Each fetch
 * through CopiaApi opens a wait dialog. Its callback closes the dialog, fills the weight and
 * replaces the list adapter. It also stores the first task's signature URL and task id in fields,
 * which the signature button, the sign prompt and the launch of SignatureActivity read. The host
 * activity must implement both listener interfaces, and signing reports back under request code 5.
 */
package com.belsavik.recipientAppAndroid.ui.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import com.belsavik.recipientAppAndroid.API.CopiaApi
import com.belsavik.recipientAppAndroid.API.IApiCallback
import com.belsavik.recipientAppAndroid.Adapters.PayloadRecyclerViewAdapter
import com.belsavik.recipientAppAndroid.Models.DonationDetails
import com.belsavik.recipientAppAndroid.Models.Payload
import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils
import com.belsavik.recipientAppAndroid.ui.activities.MenuActionsActivity
import com.belsavik.recipientAppAndroid.ui.activities.SignatureActivity

import java.text.SimpleDateFormat
import java.util.Locale

import org.jetbrains.anko.alert

class DonationDetailsFragment : Fragment() {
  /**
   * Never changed here, so the bags list always gets a LinearLayoutManager; only a value above 1
   * would give a grid.
   */
  private var columnCount = 1
  private var listener: OnFragmentInteractionListener? = null
  private var listListener: OnListFragmentInteractionListener? = null
  /**
   * Shared between onCreateView and the fetch callback; starts empty so the first adapter has
   * nothing to show until data arrives.
   */
  private var payloads: List<Payload> = mutableListOf()
  /**
   * An empty value means unsigned: the button shows the sign prompt and a tap starts signing
   * instead of showing an image.
   */
  private var signatureUrl = ""
  /**
   * Set only from the first task of a fetched answer; an empty value blocks
   * launchSignatureActivity.
   */
  private var taskIdForReceipt = ""

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    val view = inflater.inflate(R.layout.fragment_donation_details, container, false)
    
    // Set the adapter
    with(view.findViewById<RecyclerView>(R.id.bags_recycler_view)) {
      layoutManager = when {
        columnCount <= 1 -> LinearLayoutManager(context)
        else -> GridLayoutManager(context, columnCount)
      }
      adapter = PayloadRecyclerViewAdapter(payloads, listListener)
    }
  
    return view
  }
  
  
  override fun onResume() {
    super.onResume()
    // Fetches again on every resume, for example after returning from SignatureActivity, but
    // without the sign prompt.
    getDonationDetails(MenuActionsActivity.selectedDropoff.dropoffId!!)
    
    // The time comes from the selected drop-off, not from the fetch: a null donatedAt gives the
    // text below, while zero or a negative value gets formatDonationTimestamp's own fallback.
    view!!.findViewById<TextView>(R.id.donation_time_content).text =
      MenuActionsActivity.selectedDropoff.donatedAt?.let {
        formatDonationTimestamp(it)
      } ?: "No donation time found"
    
    setSignatureButton()
  }
  
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Only this fetch, at the screen's opening, asks to sign when the answer has no signature.
    getDonationDetails(MenuActionsActivity.selectedDropoff.dropoffId!!, true)
  
    getView()!!.findViewById<Button>(R.id.signaure_button).setOnClickListener {
      showSignature(signatureUrl)
    }
  
    super.onViewCreated(view, savedInstanceState)
  }
  
  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The host must implement both interfaces or attaching fails with a RuntimeException;
    // listListener is handed to every adapter built here.
    if (context is OnFragmentInteractionListener) {
      listener = context
    } else {
      throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }
    if (context is OnListFragmentInteractionListener) {
      listListener = context
    } else {
      throw RuntimeException("$context must implement OnListFragmentInteractionListener")
    }
  }
  
  override fun onDetach() {
    super.onDetach()
    // Only this listener is cleared; listListener keeps its reference.
    listener = null
  }
  
  private fun getDonationDetails(dropoffId: String, askToSign: Boolean = false) {
    startLoading("Fetching latest data...")
    println("coool, dropoffId: $dropoffId")
    // Cleared before the request, so until an answer arrives, or if it fails, the button shows the
    // sign prompt.
    signatureUrl = ""
    CopiaApi.getInstance().getDonationDetails(dropoffId, object :
      IApiCallback {
        @SuppressLint("SetTextI18n")
        override fun onSuccess(response: Any) {
          DialogUtils.getInstance().responseDone()
          // Both fetches at opening may answer after the screen was left (a payload tapped), when
          // there is no view to fill, as in PayloadCheckerFragment.
          if (view == null) return
          val donationDetails = response as DonationDetails
          // Null pounds count as 0, and takeIf skips reduceRight, which throws on an empty list.
          // Example: pounds 5, null, 3 give 8, shown as "8 Lbs"; a null or empty list gives 0.
          val totalWeight = donationDetails.payloads?.takeIf { it.isNotEmpty() }
            ?.map { it.pounds ?: 0 }
            ?.reduceRight { a, b -> a + b } ?: 0
          view!!.findViewById<TextView>(R.id.donation_weight_content)?.apply{
            text = "$totalWeight"+" Lbs"
          }
    
          // A null list falls back to an empty list, so the bags list shows nothing rather than
          // failing.
          payloads = donationDetails.payloads ?: mutableListOf<Payload>()
    
          view!!.findViewById<RecyclerView>(R.id.bags_recycler_view)?.apply{
            // A new adapter is built on each answer instead of notifying the old one, since
            // payloads now refers to a different list.
            adapter = PayloadRecyclerViewAdapter(payloads, listListener)
          }
          // Set last, after the views are updated; the button and the prompt follow the fetched
          // signature, since onResume shows the unsigned state before this callback arrives.
          signatureUrl = getDropoffTaskSignatureUrl(donationDetails)
          setSignatureButton()
          if (askToSign && signatureUrl.isEmpty()) {
            showPleaseSignAlert()
          }
        }
        
        override fun onFail(response: Any) {
          // Closes the wait dialog opened by startLoading; signatureUrl stays empty after a
          // failure.
          DialogUtils.getInstance().responseDone()
          // No alert once the user has left and the fragment is detached.
          activity?.alert("It looks like something went wrong, please try your action again.",null){
            title = "Attention"
  
            positiveButton(android.R.string.ok){
              //nothing
            }
          }?.show()
        }
      })
  }
  
  /**
   * Reads only the first task. As a side effect it stores that task's id for
   * launchSignatureActivity. With null or empty tasks it returns "" and leaves taskIdForReceipt as
   * it was.
   */
  private fun getDropoffTaskSignatureUrl(donationDetails:DonationDetails) : String{
    donationDetails.tasks?.takeIf { it.isNotEmpty() }?.let {
      val task = it.get(0)
      taskIdForReceipt = task.taskId ?: ""
      return task.signature ?: ""
    }
    return ""
  }
  
  /**
   * The timestamp is in seconds and is multiplied by 1000 into milliseconds for SimpleDateFormat;
   * for example, 60 becomes 60000. The pattern gives the full month name, the day, the year and a
   * 12-hour time with AM/PM.
   */
  private fun formatDonationTimestamp(ts: Long) : String {
    return if (ts > 0) {
      println("ts: $ts")

      val sdf = SimpleDateFormat("MMMM dd yyyy h:mm a", Locale.US)
      sdf.format(ts * 1000)
    } else {
      "Donation time could not be found"
    }
  }
  
  private fun startLoading(message: String?) {
    val showMessage =
      if (message == null) "Working..." else message
    // With no context, as after detaching, no dialog is shown, but the callbacks still call
    // responseDone.
    context?.let {
      DialogUtils.getInstance()
        .showWaitProgressDialog(it, showMessage, true)
    }
  }
  
  private fun showSignature(url: String) {
    // A stored URL opens it in a dialog, and an empty one goes straight to signing.
    if (url.length > 0){
      val builder = AlertDialog.Builder(context!!);
      builder.setTitle("Signature");
      val wv = WebView(getContext())
      wv.loadUrl(url)
      wv.zoomOut()
  
      // Overview mode with a wide viewport scales the loaded page to fit the dialog's width.
      wv.getSettings().setLoadWithOverviewMode(true);
      wv.getSettings().setUseWideViewPort(true);
      builder.setView(wv)
      builder.setNegativeButton("Close",
        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
      builder.show()
    }else{
      launchSignatureActivity()
    }
  }
  
  private fun showPleaseSignAlert(){
    // Shown only after the first fetch when the answer has no signature; OK starts signing and
    // Cancel just closes.
    activity!!.alert("It looks like nobody signed this receipt, click ok to sign it now!",null){
      title = "Whoops"
    
      positiveButton(android.R.string.ok){
        launchSignatureActivity()
      }
    
      negativeButton(android.R.string.cancel){
      
      }
    }.show()
  }
  
  private fun setSignatureButton(){
    // Each call reads the current signatureUrl, so it must run after any change to that field to
    // keep the button in step.
    if (signatureUrl.isEmpty()){
      println("SIGN!!")
      view!!.findViewById<Button>(R.id.signaure_button).text = "PLEASE SIGN!!"
      view!!.findViewById<Button>(R.id.signaure_button).setBackgroundResource(R.color.sasquatch_socks)
    }else{
      view!!.findViewById<Button>(R.id.signaure_button).text = "View Signature"
      view!!.findViewById<Button>(R.id.signaure_button).setBackgroundResource(R.color.colorPrimary)
    }
  }
  
  fun launchSignatureActivity(){
    // Signing needs the task id from the last successful fetch; without one, only an alert is
    // shown.
    if (taskIdForReceipt.length > 0) {
      val intent = Intent(context, SignatureActivity::class.java)
      intent.putExtra("task_id", taskIdForReceipt)
      // Passes the weight text as shown, such as "8 Lbs", not a number.
      intent.putExtra("drop_off_weight", view!!.findViewById<TextView>(R.id.donation_weight_content).text.toString())
    
      // Request code 5 is the one onActivityResult checks for.
      startActivityForResult(intent, 5)
    }else{
      activity!!.alert("You cannot sign for this donation, since there are no payloads to sign for.",null){
        title = "Whoops"
      
        positiveButton(android.R.string.ok){
          //nothing
        }
      }.show()
    }
  }
  
  override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
    // See which child activity is calling us back.
    if (requestCode == 5) {
      // A cancelled signing triggers a reload of the details.
      if (resultCode == Activity.RESULT_CANCELED) {
        println("nice!")
        getDonationDetails(MenuActionsActivity.selectedDropoff.dropoffId!!)
      }
    }
    else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }
  
  
  /**
   * The host must implement this for onAttach to succeed; its method is not called here.
   */
  interface OnFragmentInteractionListener {
    fun onFragmentInteraction(uri: Uri)
  }
  
  /**
   * Passed to each PayloadRecyclerViewAdapter so the host can react to a payload in the list.
   */
  interface OnListFragmentInteractionListener {
    fun onListFragmentInteraction(item: Payload)
  }
}
