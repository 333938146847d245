/*
 * Carries everything a custom alert dialog needs in one mutable object: int and String forms of
 * the title and message, int button-text values, an int dialog value, a start time and a
 * cancelable flag, plus the record ids, display terms, database adapter and listener callbacks
 * that the dialog's actions work with. Callers fill it through setters, and getters hand the
 * values back unchanged; no accessor checks or converts anything. One instance can serve several
 * dialogs in turn, but resetParameters clears only the title, message and button fields, so every
 * other value carries over to the next dialog until set again.
 */
package com.ixlezo.ixlezo.Objects;

import com.ixlezo.ixlezo.Fragments.CustomAppointmentDetailFragment;
import com.ixlezo.ixlezo.Fragments.CustomAppointmentsDayFragment;
import com.ixlezo.ixlezo.Fragments.CustomCustomerDetailFragment;
import com.ixlezo.ixlezo.Fragments.CustomReserveDetailFragment;
import com.ixlezo.ixlezo.SQLiteAdapter;

/**
 * Holds the parameters and callbacks used to build a custom alert dialog.
 */

public class CustomAlertDialogPrameters {

    /**
     * Has no initializer, so it reads 0 until setDialog is called, and resetParameters leaves it
     * alone.
     */
    private int dialog;
    /**
     * The four int text fields start at 0 and resetParameters puts them back to 0, so 0 is what a
     * reader sees when nothing was set for the current dialog.
     */
    private int title = 0;
    private int message = 0;
    private int positiveButtonText = 0;
    private int negativeButtonText = 0;
    /**
     * String counterparts of title and message start as the empty string rather than null, and
     * resetParameters restores that, so they are non-null unless a caller passes null to the
     * setter.
     */
    private String titleString = "";
    private String messageString = "";
    /**
     * startTime and cancelable default to 0 and false and survive resetParameters, so a value set
     * for one dialog carries into the next unless overwritten.
     */
    private int startTime;
    private boolean cancelable;

    /**
     * Context values for the dialog's actions (ids, names, the date and location) all start null,
     * and none of them is cleared by resetParameters.
     */
    private String staffOrRoomsIdName;
    private String staffOrRoomsScreenName;
    private String currentDate;
    private String roomSharing;
    private String staffOrRoomsId;
    private String appointmentId;
    private String reserveId;
    private String locationName;
    private String locationId;
    private String petsOrChildren;
    private String petChildId;
    /**
     * Supplied by a caller; this class only stores and returns it and never opens or closes it.
     */
    private SQLiteAdapter mDbHelper;
    /**
     * Display terms are held as given, with no default, so each reads null until its setter runs.
     */
    private String roomTerm;
    private String roomTermPlural;
    private String appointmentTerm;
    private String staffTerm;
    private String staffTermPlural;
    /**
     * Starts true, unlike the other booleans, and resetParameters does not touch it, so once set
     * false it stays false for later dialogs on the same instance until set back.
     */
    private boolean customerTerm_OR_AppointmentTerm = true;
    private String customerId;
    private String customerTerm;
    private String petChildTerm;


    /**
     * The callback fields have no access modifier, so classes in the same package can read and
     * assign them directly as well as through the getters and setters; each stays null until set.
     */
    CustomAppointmentsDayFragment.OnAppointmentSelectedListener appointmentSelectedCallback;
    CustomAppointmentsDayFragment.OnReserveSelectedListener reserveSelectedCallback;
    CustomAppointmentsDayFragment.OnOtherViewSelectedListener otherViewSelectedCallback;
    CustomAppointmentDetailFragment.OnAppointmentDeletedListener appointmentDeletedCallback;
    CustomCustomerDetailFragment.OnCustomerDeletedListener customerDeletedCallback;
    CustomReserveDetailFragment.OnReserveDeletedListener reserveDeleteCallback;

    public CustomReserveDetailFragment.OnReserveDeletedListener getReserveDeleteCallback() {
        return reserveDeleteCallback;
    }

    public void setReserveDeleteCallback(CustomReserveDetailFragment.OnReserveDeletedListener reserveDeleteCallback) {
        this.reserveDeleteCallback = reserveDeleteCallback;
    }

    public CustomCustomerDetailFragment.OnCustomerDeletedListener getCustomerDeletedCallback() {
        return customerDeletedCallback;
    }

    public void setCustomerDeletedCallback(CustomCustomerDetailFragment.OnCustomerDeletedListener customerDeletedCallback) {
        this.customerDeletedCallback = customerDeletedCallback;
    }

    public CustomAppointmentDetailFragment.OnAppointmentDeletedListener getAppointmentDeletedCallback() {
        return appointmentDeletedCallback;
    }

    public void setAppointmentDeletedCallback(CustomAppointmentDetailFragment.OnAppointmentDeletedListener appointmentDeletedCallback) {
        this.appointmentDeletedCallback = appointmentDeletedCallback;
    }

    public String getReserveId() {
        return reserveId;
    }

    public void setReserveId(String reserveId) {
        this.reserveId = reserveId;
    }

    public String getPetsOrChildren() {
        return petsOrChildren;
    }

    public void setPetsOrChildren(String petsOrChildren) {
        this.petsOrChildren = petsOrChildren;
    }

    public String getPetChildId() {
        return petChildId;
    }

    public void setPetChildId(String petChildId) {
        this.petChildId = petChildId;
    }

    public String getPetChildTerm() {
        return petChildTerm;
    }

    public void setPetChildTerm(String petChildTerm) {
        this.petChildTerm = petChildTerm;
    }

    /**
     * Returns only the title, message and button-text fields to their initial values; dialog,
     * startTime, cancelable, the ids, terms, adapter and callbacks keep whatever they held, so a
     * caller reusing this object for a new dialog must set those again or accept the old values.
     */
    public void resetParameters(){
        title = 0;
        message = 0;
        positiveButtonText = 0;
        negativeButtonText = 0;
        titleString = "";
        messageString = "";
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /**
     * Returns the stored adapter as is, which is null if setmDbHelper was never called.
     */
    public SQLiteAdapter getmDbHelper() {
        return mDbHelper;
    }

    public void setmDbHelper(SQLiteAdapter mDbHelper) {
        this.mDbHelper = mDbHelper;
    }

    public CustomAppointmentsDayFragment.OnAppointmentSelectedListener getAppointmentSelectedCallback() {
        return appointmentSelectedCallback;
    }

    public void setAppointmentSelectedCallback(CustomAppointmentsDayFragment.OnAppointmentSelectedListener appointmentSelectedCallback) {
        this.appointmentSelectedCallback = appointmentSelectedCallback;
    }

    public CustomAppointmentsDayFragment.OnReserveSelectedListener getReserveSelectedCallback() {
        return reserveSelectedCallback;
    }

    public void setReserveSelectedCallback(CustomAppointmentsDayFragment.OnReserveSelectedListener reserveSelectedCallback) {
        this.reserveSelectedCallback = reserveSelectedCallback;
    }

    public CustomAppointmentsDayFragment.OnOtherViewSelectedListener getOtherViewSelectedCallback() {
        return otherViewSelectedCallback;
    }

    public void setOtherViewSelectedCallback(CustomAppointmentsDayFragment.OnOtherViewSelectedListener otherViewSelectedCallback) {
        this.otherViewSelectedCallback = otherViewSelectedCallback;
    }

    public String getStaffOrRoomsId() {
        return staffOrRoomsId;
    }

    public void setStaffOrRoomsId(String staffOrRoomsId) {
        this.staffOrRoomsId = staffOrRoomsId;
    }

    public String getStaffOrRoomsIdName() {
        return staffOrRoomsIdName;
    }

    public void setStaffOrRoomsIdName(String staffOrRoomsIdName) {
        this.staffOrRoomsIdName = staffOrRoomsIdName;
    }

    public String getStaffOrRoomsScreenName() {
        return staffOrRoomsScreenName;
    }

    public void setStaffOrRoomsScreenName(String staffOrRoomsScreenName) {
        this.staffOrRoomsScreenName = staffOrRoomsScreenName;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public String getRoomSharing() {
        return roomSharing;
    }

    public void setRoomSharing(String roomSharing) {
        this.roomSharing = roomSharing;
    }

    public String getAppointmentTerm() {
        return appointmentTerm;
    }

    public void setAppointmentTerm(String appointmentTerm) {
        this.appointmentTerm = appointmentTerm;
    }

    public String getRoomTerm() {
        return roomTerm;
    }

    public void setRoomTerm(String roomTerm) {
        this.roomTerm = roomTerm;
    }

    public String getRoomTermPlural() {
        return roomTermPlural;
    }

    public void setRoomTermPlural(String roomTermPlural) {
        this.roomTermPlural = roomTermPlural;
    }

    public String getStaffTerm() {
        return staffTerm;
    }

    public void setStaffTerm(String staffTerm) {
        this.staffTerm = staffTerm;
    }

    public String getStaffTermPlural() {
        return staffTermPlural;
    }

    public void setStaffTermPlural(String staffTermPlural) {
        this.staffTermPlural = staffTermPlural;
    }

    public void setDialog(int dialog) {
        this.dialog = dialog;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    public void setPositiveButtonText(int positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public void setNegativeButtonText(int negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Stored as given, so passing null replaces the empty-string default with null.
     */
    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public int getDialog() {
        return dialog;
    }

    /**
     * Returns 0 when no int title has been set since construction or the last resetParameters.
     */
    public int getTitle() {
        return title;
    }

    public int getMessage() {
        return message;
    }

    public int getPositiveButtonText() {
        return positiveButtonText;
    }

    public int getNegativeButtonText() {
        return negativeButtonText;
    }

    public int getStartTime() {
        return startTime;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public String getTitleString() {
        return titleString;
    }

    public String getMessageString() {
        return messageString;
    }

    public boolean isCustomerTerm_OR_AppointmentTerm() {
        return customerTerm_OR_AppointmentTerm;
    }

    public void setCustomerTerm_OR_AppointmentTerm(boolean customerTerm_OR_AppointmentTerm) {
        this.customerTerm_OR_AppointmentTerm = customerTerm_OR_AppointmentTerm;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerTerm() {
        return customerTerm;
    }

    public void setCustomerTerm(String customerTerm) {
        this.customerTerm = customerTerm;
    }
}
