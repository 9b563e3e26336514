/*
 * Loads one recipient profile from the API, shows it in editable views, and sends the edited
 * profile back on save. onCreateView starts the fetch. On success loadRecipientDataIntoViews swaps
 * in the fetched Recipient, fills every view, wires the food checkboxes and decodes the
 * restrictions integer into restrictionArr. Text watchers, selectors and availability dialogs all
 * write straight into the shared recipient field. Saving packs restrictionArr back into an integer
 * before calling the update, and a successful update finishes the host activity.
 */
package com.belsavik.recipientAppAndroid.ui.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.belsavik.recipientAppAndroid.API.CopiaApi
import com.belsavik.recipientAppAndroid.API.IApiCallback
import com.belsavik.recipientAppAndroid.Constants
import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.Models.Address
import com.belsavik.recipientAppAndroid.Models.Availability
import com.belsavik.recipientAppAndroid.Models.Contact
import com.belsavik.recipientAppAndroid.Models.Recipient
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils
import com.google.gson.Gson

import org.jetbrains.anko.alert
import org.jetbrains.anko.support.v4.selector

class RecipientInfoFragment : Fragment() {
    /**
     * The one object every listener edits. loadRecipientDataIntoViews replaces it, so each
     * listener reads this field when its event fires rather than keeping a reference from when it
     * was registered.
     */
    private var recipient = Recipient()
    /**
     * One '0' or '1' char per food category, most significant bit first. It has six entries after
     * parseFoodCategories and is empty before that.
     */
    private var restrictionArr = charArrayOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        fetchRecipient()
        return inflater.inflate(R.layout.fragment_recipient_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // In each selector, index i indexes the same Constants list that was shown, so the label
        // and the recipient field always get the same string.
        requireView().findViewById<ImageView>(R.id.people_fed_daily_click_box).setOnClickListener {
            selector(
                "People fed daily",
                Constants.peopleFedDaily
            ) { _, i ->
                requireView().findViewById<TextView>(R.id.people_fed_daily_input)
                    .text = Constants.peopleFedDaily[i]
                recipient.peopleFed = Constants.peopleFedDaily[i]
            }
        }
        requireView().findViewById<ImageView>(R.id.fridge_click_box).setOnClickListener {
            selector(
                "Fridge Capacity",
                Constants.fridgeCapacity
            ) { _, i ->
                requireView().findViewById<TextView>(R.id.fridge_input)
                    .text = Constants.fridgeCapacity[i]
                recipient.fridgeCap = Constants.fridgeCapacity[i]
            }
        }
        requireView().findViewById<ImageView>(R.id.state_click_box).setOnClickListener {
            selector(
                "State",
                Constants.states
            ) { _, i ->
                requireView().findViewById<TextView>(R.id.state_content)
                    .text = Constants.states[i]
                // loadRecipientDataIntoViews gives a recipient with no address a blank one, so the
                // selection is kept.
                recipient.address?.state = Constants.states[i]
            }
        }
        requireView().findViewById<ImageView>(R.id.monday_click_box).setOnClickListener {
            // The dialog receives the current value at click time. A null availability shows every
            // box unchecked, and saving then starts a blank one in showAvailabilityDialog.
            showAvailabilityDialog("Monday", recipient.availability?.monday ?: 0)
        }
        requireView().findViewById<ImageView>(R.id.tuesday_click_box).setOnClickListener {
            showAvailabilityDialog("Tuesday", recipient.availability?.tuesday ?: 0)
        }
        requireView().findViewById<ImageView>(R.id.wednesday_click_box).setOnClickListener {
            showAvailabilityDialog("Wednesday", recipient.availability?.wednesday ?: 0)
        }
        requireView().findViewById<ImageView>(R.id.thursday_click_box).setOnClickListener {
            showAvailabilityDialog("Thursday", recipient.availability?.thursday ?: 0)
        }
        requireView().findViewById<ImageView>(R.id.friday_click_box).setOnClickListener {
            showAvailabilityDialog("Friday", recipient.availability?.friday ?: 0)
        }
        requireView().findViewById<ImageView>(R.id.saturday_click_box).setOnClickListener {
            showAvailabilityDialog("Saturday", recipient.availability?.saturday ?: 0)
        }
        requireView().findViewById<ImageView>(R.id.sunday_click_box).setOnClickListener {
            showAvailabilityDialog("Sunday", recipient.availability?.sunday ?: 0)
        }
        // The recipient is logged as JSON before the update. Restrictions are packed inside
        // updateRecipient, so the logged JSON can still hold the old restrictions value.
        requireView().findViewById<Button>(R.id.save_button).setOnClickListener {
            val json = Gson().toJson(recipient)
            println(json)
            updateRecipient()
        }
        // The watchers are registered here, before the fetch returns. The setText calls in
        // loadRecipientDataIntoViews therefore fire them too.
        setTextWatchers()
    }

    /**
     * A host activity that does not implement OnFragmentInteractionListener causes a
     * RuntimeException as soon as the fragment attaches.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so the detached fragment holds no activity.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    private fun fetchRecipient() {
        println("fetchRecipient")
        CopiaApi.instance.getRecipient(object : IApiCallback {
            override fun onSuccess(obj: Any) {
                println("cool")
                // Nothing to fill once the user has left the screen.
                if (view == null) return
                // The callback receives Any. A success result that is not a Recipient throws
                // ClassCastException here.
                val r = obj as Recipient
                loadRecipientDataIntoViews(r)
            }

            override fun onFail(obj: Any) {
                println("shit")
                // The failure path calls responseDone and then shows an alert. The alert appears
                // only while an activity is attached, because activity is null after detach.
                DialogUtils.instance.responseDone()
                activity?.alert("It looks like something went wrong, please try your action again.") {
                    title = "Attention"

                    positiveButton(android.R.string.ok) {}
                }?.show()
            }
        })
    }

    private fun updateRecipient() {
        // Convert binary number to a decimal
        val binary = restrictionArr.joinToString("")
        // Each char of restrictionArr is one bit, most significant first. For example "010010"
        // parses to 18. If parseFoodCategories has not run yet, the array is empty, so saving
        // before the fetch succeeds sends nothing.
        val restrictions = binary.toIntOrNull(2) ?: return
        // Only restrictions is rebuilt at save time. Every other field was already written into
        // recipient by the listeners as the user edited.
        recipient.restrictions = restrictions

        CopiaApi.instance.updateRecipient(recipient, object : IApiCallback {
            override fun onSuccess(obj: Any) {
                println("cool")
                // Finishing the host activity closes this screen after a successful save, unless the
                // fragment has already detached.
                activity?.finish()
            }

            override fun onFail(obj: Any) {
                println("shit")
                // This has the same failure handling as fetchRecipient, and the screen stays open
                // so the user can try again.
                DialogUtils.instance.responseDone()
                activity?.alert("It looks like something went wrong, please try your action again.") {
                    title = "Attention"

                    positiveButton(android.R.string.ok) {}
                }?.show()
            }
        })
    }

    private fun setTextWatchers() {
        // Each watcher copies the field's whole text on every change. No trimming or validation
        // happens, so an empty field stores an empty string.
        requireView().findViewById<EditText>(R.id.agency_name_content).afterTextChanged {
            recipient.agency = it
        }
        requireView().findViewById<EditText>(R.id.ein_et).afterTextChanged {
            recipient.ein = it
        }
        requireView().findViewById<EditText>(R.id.main_contact_et).afterTextChanged {
            recipient.name = it
        }
        requireView().findViewById<EditText>(R.id.main_contact_email_et).afterTextChanged {
            recipient.email = it
        }
        requireView().findViewById<EditText>(R.id.main_contact_phone_et).afterTextChanged {
            recipient.mobile = it
        }
        requireView().findViewById<EditText>(R.id.location_notes_input).afterTextChanged {
            recipient.instructions = it
        }
        requireView().findViewById<EditText>(R.id.additional_contact_et).afterTextChanged {
            // The additional contact fields edit only the first contact. The first edit creates a
            // one-element list when contacts is null or empty.
            if (recipient.contacts.isNullOrEmpty()) recipient.contacts = listOf(Contact())
            recipient.contacts?.get(0)?.name = it
        }
        requireView().findViewById<EditText>(R.id.additional_contact_email_et).afterTextChanged {
            if (recipient.contacts.isNullOrEmpty()) recipient.contacts = listOf(Contact())
            recipient.contacts?.get(0)?.email = it
        }
        requireView().findViewById<EditText>(R.id.additional_contact_phone_et).afterTextChanged {
            if (recipient.contacts.isNullOrEmpty()) recipient.contacts = listOf(Contact())
            recipient.contacts?.get(0)?.mobile = it
        }
        // Address edits are dropped while the recipient has no address. loadRecipientDataIntoViews
        // gives a fetched recipient without one a blank Address.
        requireView().findViewById<EditText>(R.id.street_input).afterTextChanged {
            recipient.address?.street = it
        }
        requireView().findViewById<EditText>(R.id.street2_input).afterTextChanged {
            recipient.address?.street2 = it
        }
        requireView().findViewById<EditText>(R.id.city_input).afterTextChanged {
            recipient.address?.city = it
        }
        requireView().findViewById<EditText>(R.id.postal_content).afterTextChanged {
            recipient.address?.postal = it
        }
    }

    private fun showAvailabilityDialog(dayOfTheWeek: String, availability: Int) {
        // This decodes availability into 16 checkbox states, most significant bit first. For
        // example, 5 becomes "101", which is padded to "0000000000000101", so the boxes at indices
        // 13 and 15 start checked.
        var availabilityArr = BooleanArray(16)
        val parsedAvailability = String.format("%16s", Integer.toBinaryString(availability)).replace(' ', '0')
        val originalStringArr = parsedAvailability.toCharArray()

        for (i in originalStringArr.indices) {
            availabilityArr[i] = originalStringArr[i] == '1'
        }

        // This throws if the fragment has no context. The click listeners only run while the view
        // exists, which means the fragment is attached.
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Availability for $dayOfTheWeek")
        builder.setMultiChoiceItems(
            Constants.availabilityOptions,
            availabilityArr
        ) { _, which, isChecked ->
            println("checked a box")
            // Only the local array changes here. The recipient is left alone until Save is
            // pressed.
            availabilityArr[which] = isChecked
        }
        // Cancel discards the toggles because availabilityArr is local to this call.
        builder.setNegativeButton("Cancel") { _, _ -> }
        builder.setPositiveButton("Save") { _, _ ->
            for (i in availabilityArr.indices) {
                // The checked states are written back over the decoded chars and then parsed base
                // 2. For example, checking only index 0 gives "1000000000000000", which is 32768.
                originalStringArr[i] = if (availabilityArr[i]) '1' else '0'
            }
            // Selects the field by the exact title string passed in. A day name that matches no
            // branch saves nothing. A recipient with no availability object gets a blank one.
            if (recipient.availability == null) recipient.availability = Availability()
            when (dayOfTheWeek) {
                "Monday" ->
                    recipient.availability!!.monday = Integer.parseInt(originalStringArr.joinToString(""), 2)

                "Tuesday" ->
                    recipient.availability!!.tuesday = Integer.parseInt(originalStringArr.joinToString(""), 2)

                "Wednesday" ->
                    recipient.availability!!.wednesday = Integer.parseInt(originalStringArr.joinToString(""), 2)

                "Thursday" ->
                    recipient.availability!!.thursday = Integer.parseInt(originalStringArr.joinToString(""), 2)

                "Friday" ->
                    recipient.availability!!.friday = Integer.parseInt(originalStringArr.joinToString(""), 2)

                "Saturday" ->
                    recipient.availability!!.saturday = Integer.parseInt(originalStringArr.joinToString(""), 2)

                "Sunday" ->
                    recipient.availability!!.sunday = Integer.parseInt(originalStringArr.joinToString(""), 2)
            }
        }

        builder.create().show()
    }

    private fun loadRecipientDataIntoViews(recipient: Recipient) {
        val json = Gson().toJson(recipient)
        println(json)
        // The field is assigned before any setText call. The watchers fired by those calls then
        // write the loaded values into this same object rather than into the replaced one.
        this.recipient = recipient
        requireView().findViewById<EditText>(R.id.agency_name_content).setText(recipient.agency)
        requireView().findViewById<EditText>(R.id.ein_et).setText(recipient.ein)
        requireView().findViewById<EditText>(R.id.main_contact_et).setText(recipient.name)
        requireView().findViewById<EditText>(R.id.main_contact_email_et).setText(recipient.email)
        requireView().findViewById<EditText>(R.id.main_contact_phone_et).setText(recipient.mobile)
        // The contact fields are filled only when at least one contact exists. Otherwise they keep
        // any text already typed.
        if (recipient.contacts != null && recipient.contacts!!.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.additional_contact_et)
                .setText(recipient.contacts!!.first().name)
            requireView().findViewById<EditText>(R.id.additional_contact_phone_et)
                .setText(recipient.contacts!!.first().mobile)
            requireView().findViewById<EditText>(R.id.additional_contact_email_et)
                .setText(recipient.contacts!!.first().email)
        }
        requireView().findViewById<TextView>(R.id.people_fed_daily_input).text = recipient.peopleFed
        // TextView.text is set directly, so the selector labels show whatever string the recipient
        // carries, including one that is not in the Constants lists.
        requireView().findViewById<TextView>(R.id.fridge_input).text = recipient.fridgeCap
        requireView().findViewById<EditText>(R.id.location_notes_input).setText(recipient.instructions)
        // The blank Address is stored on the recipient as well. This gives the address watchers
        // and the state selector an object to write into.
        val address = recipient.address ?: Address().also { recipient.address = it }
        requireView().findViewById<EditText>(R.id.street_input).setText(address.street)
        requireView().findViewById<EditText>(R.id.street2_input).setText(address.street2)
        requireView().findViewById<EditText>(R.id.city_input).setText(address.city)
        requireView().findViewById<TextView>(R.id.state_content).text = address.state
        requireView().findViewById<EditText>(R.id.postal_content).setText(address.postal)
        // The checkbox click listeners are attached only here, after a successful fetch. Until
        // then, toggling a box leaves restrictionArr untouched.
        setFoodTypeCheckBoxClickListeners()
        // A null restrictions value is treated as 0. That decodes to "000000", which checks all
        // six boxes.
        parseFoodCategories(recipient.restrictions ?: 0)
    }

    private fun parseFoodCategories(restrictions: Int) {
        // For example, 18 becomes "10010", which is padded to "010010". A '0' means the box is
        // checked, so the frozen, hot, seafood and raw meat boxes are checked, and the cold and
        // dairy boxes are not.
        val bits = String.format("%6s", Integer.toBinaryString(restrictions)).replace(' ', '0')
        restrictionArr = bits.toCharArray()

        // A checked box means the bit is '0'. Setting isChecked here does not trigger the click
        // listeners, so restrictionArr keeps the decoded chars.
        requireView().findViewById<CheckBox>(R.id.frozen_food_checkBox).isChecked = restrictionArr[0] == '0'
        requireView().findViewById<CheckBox>(R.id.cold_prepared_food_checkBox).isChecked = restrictionArr[1] == '0'
        requireView().findViewById<CheckBox>(R.id.hot_prepared_food_checkBox).isChecked = restrictionArr[2] == '0'
        requireView().findViewById<CheckBox>(R.id.seafood_checkBox).isChecked = restrictionArr[3] == '0'
        requireView().findViewById<CheckBox>(R.id.dairy_checkBox).isChecked = restrictionArr[4] == '0'
        requireView().findViewById<CheckBox>(R.id.raw_meat_checkBox).isChecked = restrictionArr[5] == '0'
    }

    private fun setFoodTypeCheckBoxClickListeners() {
        // The click listener runs after the box has toggled, so isChecked is already the new
        // state. Checked stores '0' and unchecked stores '1', the inverse of how
        // parseFoodCategories reads the bits.
        requireView().findViewById<CheckBox>(R.id.frozen_food_checkBox).setOnClickListener {
            val frozenCheckBox = requireView().findViewById<CheckBox>(R.id.frozen_food_checkBox)
            restrictionArr[0] = if (frozenCheckBox.isChecked) '0' else '1'
        }
        requireView().findViewById<CheckBox>(R.id.cold_prepared_food_checkBox).setOnClickListener {
            val coldCheckBox = requireView().findViewById<CheckBox>(R.id.cold_prepared_food_checkBox)
            restrictionArr[1] = if (coldCheckBox.isChecked) '0' else '1'
        }
        requireView().findViewById<CheckBox>(R.id.hot_prepared_food_checkBox).setOnClickListener {
            val hotCheckBox = requireView().findViewById<CheckBox>(R.id.hot_prepared_food_checkBox)
            restrictionArr[2] = if (hotCheckBox.isChecked) '0' else '1'
        }
        requireView().findViewById<CheckBox>(R.id.seafood_checkBox).setOnClickListener {
            val seaFoodCheckBox = requireView().findViewById<CheckBox>(R.id.seafood_checkBox)
            restrictionArr[3] = if (seaFoodCheckBox.isChecked) '0' else '1'
        }
        requireView().findViewById<CheckBox>(R.id.dairy_checkBox).setOnClickListener {
            val dairyCheckBox = requireView().findViewById<CheckBox>(R.id.dairy_checkBox)
            restrictionArr[4] = if (dairyCheckBox.isChecked) '0' else '1'
        }
        requireView().findViewById<CheckBox>(R.id.raw_meat_checkBox).setOnClickListener {
            val rawMeatCheckBox = requireView().findViewById<CheckBox>(R.id.raw_meat_checkBox)
            restrictionArr[5] = if (rawMeatCheckBox.isChecked) '0' else '1'
        }
    }

    /**
     * This wraps TextWatcher so that callers get only the final text. Kotlin's toString on a null
     * Editable yields the string "null".
     */
    private fun EditText.afterTextChanged(onChange: (String) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                onChange(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * This is set in onAttach and cleared in onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null

    /**
     * The view from onCreateView; android.support's Fragment has no requireView of its own.
     */
    private fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
}
