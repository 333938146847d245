package com.ixlezo.ixlezo.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ixlezo.ixlezo.AppointmentCreateActivity;
import com.ixlezo.ixlezo.LoginActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.ReserveCreateActivity;
import com.ixlezo.ixlezo.SQLiteAdapter;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * One fragment builds any of the dialog types listed below, chosen by alertParameters.getDialog();
 * follow-up dialogs reuse the same parameters object.
 */
public class CustomAlertDialogFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener {
	
	public interface CustomAlertDialogInterface {
		void onCustomAlertDialogResult(int which, Object results);
	}
		
	// Dialog identifiers
	final static int ALL_DATA_MESSAGE_DIALOG 		= 0;
	final static int LONG_TOUCH_DIALOG 				= 1;
	final static int APPOINTMENT_RESERVE_SELECTION_DIALOG 	= 2;
	final static int CHANGE_LOCATION_DIALOG 		= 3;
	final static int EMPLOYEE_ROOMS_SELECTION_DIALOG= 4;
	final static int CHANGE_EMPLOYEE_ROOM_DIALOG 	= 5;
	final static int SESSION_TIMED_OUT_DIALOG		= 6;
	final static int CANCEL_CONFIRM_DIALOG			= 7;
	final static int DELETE_PETCHILD_CONFIRMDIALOG	= 8;
	final static int CANCEL_RESERVE_DIALOG= 9;
	
	// RESTTask api actions and tag
	private static final String tag = "CustomAlertDialogFragment";
	private final String updateAppointmentApiAction 	= "com.appointment-plus.appointments.updateAppointment";
	private final String appointmentCancelApiAction 	= "com.appointment-plus.appointments.cancelAppointment";
	private final String deleteCustomerApiAction 		= "com.appointment-plus.customers.deleteCustomer";
	private final String deletePetChildApiAction 		= "com.appointment-plus.petsChildren.deletePetChild";
	private final String cancelReserveApiAction			= "com.appointment-plus.appointments.cancelReserve";
	
	// Alert dialog parameters
	private CustomAlertDialogPrameters alertParameters;
	
	// Database Helper
	private SQLiteAdapter mDbHelper;
	
	// Shared Preferences
	private SharedPreferences loginPreferences;
	private SharedPreferences.Editor loginPreferencesEditor;
	
	// Progress Dialog
	private ProgressDialog progress;
	
	// Cursor behind the dialog's list, closed with the dialog's view
	private Cursor listCursor;
	
	// Interface
	private CustomAlertDialogInterface mInterface;	
	
	/**
	 * Leaves alertParameters unset, so dialogs are created with the parameterized constructor. The
	 * system uses this one only to rebuild a dialog after its process was killed; such a dialog
	 * has no parameters left and closes.
	 */
	public CustomAlertDialogFragment() {
		super();
	}
	
	 /**
	  * The caller keeps a reference to the same parameters object, so changes made here through
	  * setters are visible to the caller.
	  */
	 public CustomAlertDialogFragment(CustomAlertDialogPrameters alertParameters) {
		// Set alert dialog parameters(prams)
		this.alertParameters = alertParameters;				
	}	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Initialize shared preferences
		loginPreferences = this.getSherlockActivity().getSharedPreferences("loginPrefs", Activity.MODE_PRIVATE);
		// One editor is kept and reused by every click handler; commit() writes its changes
		// synchronously.
		loginPreferencesEditor = loginPreferences.edit();
				
		// Initialize Database helper
		if (alertParameters != null)
			mDbHelper = alertParameters.getmDbHelper();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The parameters live only in a field, not in the arguments bundle, so the instance is
		// kept across configuration changes to keep them.
		setRetainInstance(true);
		// Rebuilt without its parameters after the process was killed: nothing to show
		if (alertParameters == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	/**
	 * A title or message resource id takes precedence over the string; 0 means unset. The string
	 * getters must not return null, and if both are unset, nothing is set.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Create the builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Set cancelable
		builder.setCancelable(alertParameters.isCancelable());
		
		// Set title
		if(alertParameters.getTitle() != 0) 
			builder.setTitle(alertParameters.getTitle());
		
		else if(!alertParameters.getTitleString().equals(""))
			builder.setTitle(alertParameters.getTitleString());

		// Set message
		if(alertParameters.getMessage() != 0)
			builder.setMessage(alertParameters.getMessage());
		
		else if(!alertParameters.getMessageString().equals(""))
			builder.setMessage(alertParameters.getMessageString());

		// Create dialog depending on the dialog requested
		switch(alertParameters.getDialog()) {
						
			// Only the first non-null callback runs, checked in this order: appointment, customer,
			// reserve.
			case ALL_DATA_MESSAGE_DIALOG:
				builder.setNegativeButton(alertParameters.getNegativeButtonText(), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Callback
								if(alertParameters.getAppointmentDeletedCallback() != null)
									alertParameters.getAppointmentDeletedCallback().onAppointmentDeleted();
								else if(alertParameters.getCustomerDeletedCallback() != null)
									alertParameters.getCustomerDeletedCallback().onCustomerDeleted();
								else if(alertParameters.getReserveDeleteCallback() != null)
									alertParameters.getReserveDeleteCallback().onReserveDeleted();
								   
								dialog.dismiss();
							}
				});
				break;
						
			// Create the list of appointment status types and their "change status" dialog
			case LONG_TOUCH_DIALOG:
				// Checks if internet connection is available if not gives an error
				if(Network.isOnline(getActivity())) {	
					// Get the list of appointment status types
					mDbHelper.tableName = "appointmentStatusTypes";
					mDbHelper.open();
					// Only rows whose display column is "yes" are listed.
					final Cursor statusTypesCursor = mDbHelper.fetchRecords("display", "yes");
					mDbHelper.close();
					listCursor = statusTypesCursor;

					// Show the status types in the dialog list, labelled by their description
					builder.setCursor(statusTypesCursor, new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int id) {
											  // The click index is the list position, which
											  // matches the cursor row because the list is built
											  // from this cursor in order.
											  statusTypesCursor.moveToPosition(id);
											  
											  String statusId = statusTypesCursor.getString(statusTypesCursor.getColumnIndex("status_id"));
											
											  // Parameters for the status change request
											  Map<String, String> httpParams = new HashMap<String, String>();
											  httpParams.put("resource", "appointments");
											  httpParams.put("action", "updateappointmentstatus");
											  httpParams.put("appt_id", alertParameters.getAppointmentId());
											  httpParams.put("status_id", statusId);
											  httpParams.put("c_id", alertParameters.getLocationId());
														
											  // Start a task to change appointment status
											  RestTask task = new RestTask(getActivity(), updateAppointmentApiAction, null, false);
											  task.execute(httpParams);
											
											  // Show loading icon
											  progress = ProgressDialog.show(getActivity(), null, "Updating "+ alertParameters.getAppointmentTerm() +" Status", true);
											  dismissOnReply(progress, updateAppointmentApiAction);
											
											  // Close dialog
											  dialog.dismiss();
										  }},
										  "description");

				} else {
					// When offline, no list is set, so the dialog shows only its title and
					// message.
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG);
					toast.show();
				}
				break;
			
			// Dialog to allow user to select if they want to create a new reserve or create an appointment
			case APPOINTMENT_RESERVE_SELECTION_DIALOG:
				// The array order must match the switch below: 0 is appointment, 1 is reserve.
				String[] appointmentReserveItems = {alertParameters.getAppointmentTerm(), "Reserve"};
				builder.setItems(appointmentReserveItems,  new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, final int id) {
						// Based on the item selected create either a reserve or an appointment
						switch (id) {
							// Appointment create
							case 0:
								// Create create appointment activity
								Intent createAppointmentIntent = new Intent(getActivity(), AppointmentCreateActivity.class);
								// Pass the time and date
								createAppointmentIntent.putExtra("currentDate", alertParameters.getCurrentDate());
								createAppointmentIntent.putExtra("startTime", alertParameters.getStartTime());
								// Start intent to create new appointment
								startActivity(createAppointmentIntent);
								break;
							
							// Reserve create
							case 1:
								// Create reserve create activity
								Intent createReserveIntent = new Intent(getActivity(), ReserveCreateActivity.class);
								// Pass the time and date
								createReserveIntent.putExtra("currentDate", alertParameters.getCurrentDate());
								createReserveIntent.putExtra("startTime", alertParameters.getStartTime());
								// Start intent to create new reserve
								startActivity(createReserveIntent);
								break;
						}

						dialog.dismiss();
					}
				});
				break;
			
			// Create the list of locations and the appropriate action
			case CHANGE_LOCATION_DIALOG:
				// Get the list of locations
				mDbHelper.tableName = "locations";
				mDbHelper.open();
				final Cursor locationCursor = mDbHelper.fetchAllRecords();
				mDbHelper.close();
				listCursor = locationCursor;

				// Show the locations in the dialog list, labelled by their name
				builder.setCursor(locationCursor, new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int id) {
											  // The index is the row position in locationCursor,
											  // so moving to it gives the chosen location.
											  locationCursor.moveToPosition(id);
											  // Put the location id and name in prams
											  alertParameters.setLocationId(locationCursor.getString(locationCursor.getColumnIndex("c_id")));
											  alertParameters.setLocationName(locationCursor.getString(locationCursor.getColumnIndex("location_name")));
											  
											  // Store   location id and name in shared preferences
											  loginPreferencesEditor.putString("locationId", alertParameters.getLocationId());
											  loginPreferencesEditor.putString("locationName", alertParameters.getLocationName());
											  loginPreferencesEditor.commit();

											  // Depending on the room sharing setting open either one or another dialog
											  if(alertParameters.getRoomSharing().equalsIgnoreCase("yes")) {
												  // Reset parameters to default settings
												  alertParameters.resetParameters();

												  // Set parameters for the new dialog
												  alertParameters.setDialog(EMPLOYEE_ROOMS_SELECTION_DIALOG);
												  alertParameters.setCancelable(true);
												  // The title is built after resetParameters(), so it
												  // depends on the reset keeping the staff and room
												  // terms.
												  alertParameters.setTitleString(alertParameters.getStaffTermPlural() + " or " + alertParameters.getRoomTermPlural());
												  
												  // Create new dialog								
												  CustomAlertDialogFragment employeeRoomsSelectionDialog = new CustomAlertDialogFragment(alertParameters);
												  // Every chained dialog uses the tag "dialog".
												  employeeRoomsSelectionDialog.show(getFragmentManager(), "dialog");						    							
											  } else {
												  // Reset parameters to default settings
												  alertParameters.resetParameters();

												  // Set parameters for the new dialog
												  alertParameters.setStaffOrRoomsIdName("employee_id");
												  // CHANGE_EMPLOYEE_ROOM_DIALOG never sets a table
												  // itself; it queries whatever table was last set on
												  // the helper shared through alertParameters, so this
												  // assignment must come before that dialog is shown.
												  mDbHelper.tableName = "employees";
												  alertParameters.setDialog(CHANGE_EMPLOYEE_ROOM_DIALOG);
												  alertParameters.setCancelable(true);
												  alertParameters.setTitleString(alertParameters.getStaffTerm() + " Selection");
												  
												  // Create new dialog								
												  CustomAlertDialogFragment changeEmployeeDialog = new CustomAlertDialogFragment(alertParameters);
												  changeEmployeeDialog.show(getFragmentManager(), "dialog");								    								    								    								    								    								  
											  }												  
											  
											  dialog.dismiss();
										  }},
										  "location_name");


				break;
			
			// Dialog to choose if you want to change the employee or room you are looking at if the location has room sharing on
			case EMPLOYEE_ROOMS_SELECTION_DIALOG:
				// Index 0 is staff and 1 is rooms, matching the cases in the click handler.
				String[] employeeRoomItems = {alertParameters.getStaffTermPlural(), alertParameters.getRoomTermPlural()};
				builder.setItems(employeeRoomItems,  new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, final int id) {
						// Based on the item selected bring up change employee or change room dialog
						switch (id) {
							// Set up change employee dialog
							case 0:
								// Reset parameters to default settings
								alertParameters.resetParameters();

								// Set parameters for the new dialog
								alertParameters.setStaffOrRoomsIdName("employee_id");
								// Sets the table the next dialog's query reads; without it the
								// list would come from whichever table was used last.
								mDbHelper.tableName = "employees";
								alertParameters.setDialog(CHANGE_EMPLOYEE_ROOM_DIALOG);
								alertParameters.setCancelable(true);
								alertParameters.setTitleString(alertParameters.getStaffTerm() + " Selection");
								
								// Create new dialog								
								CustomAlertDialogFragment changeEmployeeDialog = new CustomAlertDialogFragment(alertParameters);
								changeEmployeeDialog.show(getFragmentManager(), "dialog");
								break;
							// Set up change room dialog
							case 1:
								alertParameters.resetParameters();

								// Set parameters for the new dialog
								alertParameters.setStaffOrRoomsIdName("room_id");
								// Same as the employee branch: the room list depends on this table
								// being set before the dialog is created.
								mDbHelper.tableName = "rooms";
								alertParameters.setDialog(CHANGE_EMPLOYEE_ROOM_DIALOG);
								alertParameters.setCancelable(true);
								alertParameters.setTitleString(alertParameters.getRoomTerm() + " Selection");
								
								// Create new dialog								
								CustomAlertDialogFragment changeRoomDialog = new CustomAlertDialogFragment(alertParameters);
								changeRoomDialog.show(getFragmentManager(), "dialog");
								break;
						}
						dialog.dismiss();
					}
				});
				break;
			
			// Create the list of employees and the appropriate action
			case CHANGE_EMPLOYEE_ROOM_DIALOG:
				// Get the list of rooms or employees
				mDbHelper.open();
				// Filters by the location id set by the location dialog; the table is whichever
				// one the previous dialog chose.
				final Cursor cursor = mDbHelper.fetchByLocationSorted(alertParameters.getLocationId());
				mDbHelper.close();
				listCursor = cursor;

				// Show the employees or rooms in the dialog list, labelled by their screen name
				builder.setCursor(cursor, new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int id) {
											  // Position in the list equals the row in this
											  // cursor.
											  cursor.moveToPosition(id);
											  // Put the employee/room id and screen name in prams
											  alertParameters.setStaffOrRoomsId(cursor.getString(cursor.getColumnIndex("id")));
											  alertParameters.setStaffOrRoomsScreenName(cursor.getString(cursor.getColumnIndex("screen_name")));
											  
											  // Store employee/room id and screen name in shared preferences
											  loginPreferencesEditor.putString("staffOrRoomsId", alertParameters.getStaffOrRoomsId());
											  // The id name is stored with the id so later readers
											  // can tell whether the id is an employee or a room.
											  loginPreferencesEditor.putString("staffOrRoomsIdName", alertParameters.getStaffOrRoomsIdName());
											  loginPreferencesEditor.putString("staffOrRoomsScreenName", alertParameters.getStaffOrRoomsScreenName());
											  loginPreferencesEditor.commit();
												  
											  // Close the dialog, get current intent and start the activity with the updated data
											  dialog.dismiss();
											  // Restarts the current activity with its own intent
											  // so it reloads using the preferences committed
											  // above, and finishes the old one.
											  Intent intent = getActivity().getIntent();
											  getActivity().finish();
											  startActivity(intent);
										  }},
										  "screen_name");

				break;
			
			case SESSION_TIMED_OUT_DIALOG:
				// Action and close for the negative button
				builder.setNegativeButton(alertParameters.getNegativeButtonText(), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Flurry Tracking
								FlurryAgent.logEvent("tokenExpiredLogout");
								
								// Send a broadcast to log users out
								Intent broadcastIntent = new Intent();
								// Receivers must register for this exact action string to log out.
								broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
								getActivity().sendBroadcast(broadcastIntent);
								  
								  // Start loginActivity after intent with extra to notify them of logout
								  Intent i = new Intent(getActivity(), LoginActivity.class);
								  // The extra tells LoginActivity that the user is arriving after
								  // a logout.
								  i.putExtra("logout", 1);
								  startActivity(i);
								  dialog.dismiss(); }
				});
				break;
			
			case CANCEL_CONFIRM_DIALOG:
				// Action for the positive button
				builder.setPositiveButton(alertParameters.getPositiveButtonText(), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancel the appointment or delete the customer, depending on which one the user is dealing with
								if(alertParameters.isCustomerTerm_OR_AppointmentTerm()) {						
									// Parameters to cancel the appointment
									Map<String, String> httpParams = new HashMap<String, String>();
									httpParams.put("resource", "appointments");
									httpParams.put("action", "cancelappointment");
									httpParams.put("appt_id", alertParameters.getAppointmentId());
									
									// Checks if internet connection is available if not gives an error
									if(Network.isOnline(getActivity())) {
										 // Start a task to cancel the appointment
										  RestTask task = new RestTask(getActivity(), appointmentCancelApiAction, null, false);
										  task.execute(httpParams);
										  
										  // Log Cancel Appointment Event
										  FlurryAgent.logEvent("appointmentCancel", true);
										
										  // Show loading icon
										  progress = ProgressDialog.show(getActivity(), null, "Canceling "+ alertParameters.getAppointmentTerm(), true);
										  dismissOnReply(progress, appointmentCancelApiAction);
									} else {
										Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG);
										toast.show();
									}	
									// The dialog closes whether or not the request was sent.
									dialog.dismiss();							
								} else {
									// Parameters to delete the customer
									Map<String, String> httpParams = new HashMap<String, String>();
									httpParams.put("resource", "customers");
									httpParams.put("action", "deletecustomer");
									httpParams.put("customer_id", alertParameters.getCustomerId());
									
									// Checks if internet connection is available if not gives an error
									if(Network.isOnline(getActivity())) {
										 // Start a task to delete the customer
										  RestTask task = new RestTask(getActivity(), deleteCustomerApiAction, null, false);
										  task.execute(httpParams);
										  
										  // Log Customer Delete Event
										  FlurryAgent.logEvent("customerDelete", true);
										
										  // Show loading icon
										  progress = ProgressDialog.show(getActivity(), null, "Deleting "+ alertParameters.getCustomerTerm(), true);
										  dismissOnReply(progress, deleteCustomerApiAction);
									} else {
										Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG);
										toast.show();
									}
									dialog.dismiss();
								}									
							}
						});
					
				// Action for the negative button
				builder.setNegativeButton(alertParameters.getNegativeButtonText(), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss(); }
				});
				break;
			
			case DELETE_PETCHILD_CONFIRMDIALOG:
				// Action for the positive button
				builder.setPositiveButton(alertParameters.getPositiveButtonText(), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Parameters to delete the pet/child
								Map<String, String> httpParams = new HashMap<String, String>();
								
								// Pets or children
								if(alertParameters.getPetsOrChildren().equalsIgnoreCase("children")) {
									httpParams.put("resource", "children");
									httpParams.put("action", "deletechild");
									httpParams.put("child_id", alertParameters.getPetChildId());
								} else {
									httpParams.put("resource", "pets");
									httpParams.put("action", "deletepet");
									httpParams.put("pet_id", alertParameters.getPetChildId());
								}
								
								// Checks if internet connection is available if not gives an error
								if(Network.isOnline(getActivity())) {
									 // Start a task to delete the pet/child
									  RestTask task = new RestTask(getActivity(), deletePetChildApiAction, null, false);
									  task.execute(httpParams);
									  
									  // Log Pet/Child Delete Event
									  FlurryAgent.logEvent("petChildDelete", true);
									
									  // Show loading icon
									  progress = ProgressDialog.show(getActivity(), null, "Deleting "+ alertParameters.getPetChildTerm(), true);
									  dismissOnReply(progress, deletePetChildApiAction);
								} else {
									Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG);
									toast.show();
								}	
								dialog.dismiss();							
							}
						});
					
				// Action for the negative button
				builder.setNegativeButton(alertParameters.getNegativeButtonText(), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss(); }
				});
				break;
					
			case CANCEL_RESERVE_DIALOG:
				// Action for the positive button
				builder.setPositiveButton(alertParameters.getPositiveButtonText(), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {						
								// Parameters to cancel the reserve
								Map<String, String> httpParams = new HashMap<String, String>();
								httpParams.put("resource", "appointments");
								httpParams.put("action", "cancelreserve");
								// The reserve id goes under the same "appt_id" key the appointment
								// actions use.
								httpParams.put("appt_id", alertParameters.getReserveId());
								
								// Checks if internet connection is available if not gives an error
								if(Network.isOnline(getActivity())) {
									 // Start a task to cancel the reserve
									  RestTask task = new RestTask(getActivity(), cancelReserveApiAction, null, false);
									  task.execute(httpParams);
									  
									  // Log Cancel Reserve Event
									  FlurryAgent.logEvent("reserveCancel", true);
									
									  // Show loading icon
									  progress = ProgressDialog.show(getActivity(), null, "Canceling Reserve", true);
									  dismissOnReply(progress, cancelReserveApiAction);
								} else {
									Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG);
									toast.show();
								}	
								dialog.dismiss();															
							}
						});
					
				// Action for the negative button
				builder.setNegativeButton(alertParameters.getNegativeButtonText(), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss(); }
				});
				break;
			
		}

		// Create the AlertDialog object and return it
		return builder.create();
		
	}

	/**
	 * Closes the progress dialog when the reply to the request sent under this action arrives.
	 */
	private void dismissOnReply(final ProgressDialog progress, String action) {
		getActivity().getApplicationContext().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);
				progress.dismiss();
			}
		}, new IntentFilter(action));
	}

	/**
	 * Forwards the button index and the parameters to mInterface, which must be set before this
	 * runs.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		mInterface.onCustomAlertDialogResult(which, alertParameters);	
	}
	
    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when the view is destroyed
        Dialog dialog = getDialog();
        // Without this, a retained dialog would be dismissed when its view is torn down on
        // rotation; getDialog() is null when the fragment is not showing a dialog, and after
        // super.onDestroyView(), which dismisses and drops it.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
        if (listCursor != null)
            listCursor.close();
    }
    

}
