/*
 * Shows one customer's pets or children in a custom-drawn list, loads them from a REST API each
 * time the fragment resumes, and passes a tapped entry up to the hosting activity. onAttach reads
 * the display, login and term preferences and binds the activity as both listeners. onResume
 * registers two broadcast receivers, empties the list and starts a RestTask. The pets/children
 * receiver then fills petsChildren and petsChildrenStrings from the stored JSON reply and
 * reconfigures the view. onTouch matches a tap to a row through the view's rectangles, and onPause
 * unregisters the receivers, so replies are handled only between resume and pause.
 */
package com.ixlezo.ixlezo.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.CustomAppointmentsDayActivity;
import com.ixlezo.ixlezo.CustomMAPTSDayActivity;
import com.ixlezo.ixlezo.HelpActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.PetsChildrenCreateUpdateActivity;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomPetsChildrenListView;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomPetsChildrenListFragment extends SherlockFragment implements View.OnTouchListener{
	/**
	 * One map of string fields per pet or child. Entry i lines up with rectangle i in the view and
	 * with entry i of petsChildrenStrings, and onTouch relies on that when it maps a tap to a
	 * record.
	 */
	private List<Map<String, String>> petsChildren;
	private CustomPetsChildrenListView cpclv;
	/**
	 * The hosting activity, cast in onAttach. It is told which pet or child was tapped.
	 */
	OnPetChildSelectedListener petChildSelectedCallback;
	/**
	 * The same activity, told before the fragment navigates elsewhere or starts a refresh.
	 */
	OnOtherViewSelectedListener otherViewSelectedCallback;
	/**
	 * Either "view" or the value from the launching intent. "select" hides three menu items and
	 * makes create start for a result.
	 */
	private String appointmentFunction;
	private String customerId;
	private String petChildId;
	/**
	 * Index of the last tapped row, where -1 means none.
	 */
	private int selected;
	/**
	 * "children" picks the children resource, action and child_id key, and any other value picks
	 * the pets ones.
	 */
	private String petsOrChildren;
	private String petChildTermPlural;
	private String appointmentTermPlural;
	private String staffOrRoomsId;
	/**
	 * Set in onResume. The reply receiver uses it to decide whether a failure also shows the
	 * offline toast.
	 */
	private boolean online = false;
	CustomAlertDialogPrameters alertParameters;

	private SharedPreferences loginPreferences;
	private SharedPreferences apPreferences;
	private SharedPreferences displayPreferences;
	
	private static final String tag = "CustomCustomerListFragment";
	/**
	 * Each RestTask is given one of these two actions and each receiver filters on one, so each
	 * receiver sees only the replies to its own request.
	 */
	private final String refreshAllDataApiAction = "com.appointment-plus.appointments.getAllData";
	private final String getPetsChildrenApiAction = "com.appointment-plus.customers.getMinimalCustomers";
	private ProgressDialog progress;
	/**
	 * Raw JSON text of each record, passed to the listener alongside the id.
	 */
	private ArrayList<String> petsChildrenStrings;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		alertParameters = new CustomAlertDialogPrameters();
		displayPreferences = getActivity().getSharedPreferences("displayPrefs",Context.MODE_PRIVATE);
		// An unset preference counts as children.
		petsOrChildren = displayPreferences.getString("petsChildren", "children");
		apPreferences = getActivity().getSharedPreferences("apPreferences",Context.MODE_PRIVATE);
		appointmentTermPlural = apPreferences.getString("appts_name_plural","");
		petChildTermPlural = apPreferences.getString("pet_name_plural", "");
		loginPreferences =  getActivity().getSharedPreferences("loginPrefs",Context.MODE_PRIVATE);
		staffOrRoomsId = loginPreferences.getString("staffOrRoomsId","");
		try {
			petChildSelectedCallback = (OnPetChildSelectedListener) activity;
		}catch(ClassCastException e){
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString()+ " must implement OnPetChildSelectedListener");
		}
		try{
			otherViewSelectedCallback = (OnOtherViewSelectedListener) activity;
		}catch(ClassCastException e){
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString()+ " must implement OnOtherViewSelectedListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		appointmentFunction = "view";
		Bundle extras = getActivity().getIntent().getExtras();
		// The "view" default holds when the launching intent has no appointmentFunction extra.
		if(extras != null){
			appointmentFunction = extras.getString("appointmentFunction", appointmentFunction);
			customerId = extras.getString("customerId");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.custom_pets_children_list, container, false);
		cpclv = (CustomPetsChildrenListView) view.findViewById(R.id.customPetsChildrenListView);
		cpclv.setOnTouchListener(this);
		return view;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setContinueSessionMillis(60000);	
		// The Flurry session opened here is closed in onStop. A restart within 60000 ms continues
		// the same session.
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(progress!=null){
			progress.dismiss();
			progress = null;
		}
		setHasOptionsMenu(true);
		FlurryAgent.logEvent("petChildList");
		Network net = new Network();
		online = net.isOnline(getActivity());
		getActivity().registerReceiver(refreshAllDataReceiver, new IntentFilter(refreshAllDataApiAction));
		getActivity().registerReceiver(getPetsChildrenReceiver, new IntentFilter(getPetsChildrenApiAction));
		petsChildren = new ArrayList<Map<String,String>>();
		// The view shows the emptied list until the reply fills it, so no row outlives its record.
		cpclv.SetConfig(petsChildren, petsOrChildren);
		cpclv.requestLayout();
		Map<String,String> petsChildrenHttpParams = new HashMap<String,String>();
		if(this.petsOrChildren.equalsIgnoreCase("children")){
			petsChildrenHttpParams.put("resource","children");
			petsChildrenHttpParams.put("action","getchildren");
		}else{
			petsChildrenHttpParams.put("resource","pets");
			petsChildrenHttpParams.put("action","getpets");
		}

		// customerId is null when the launching intent carried no extras.
		petsChildrenHttpParams.put("customer_id",this.customerId);
		// When offline no request is made, so the list stays empty and only the toast appears.
		if(net.isOnline(getActivity())){
			RestTask petsChildrenTask = new RestTask(getActivity(),getPetsChildrenApiAction,null,false);
			petsChildrenTask.execute(petsChildrenHttpParams);
			// The dialog is dismissed by the reply receiver or by the next resume.
			progress = ProgressDialog.show(getActivity(), null, "Fetching "+petChildTermPlural, true);
		}else{
			Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
		}

		selected = -1;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Each unregister pairs with a register in onResume. Unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(refreshAllDataReceiver);
		getActivity().unregisterReceiver(getPetsChildrenReceiver);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.customers_list_menu, menu);
		// Items are taken by position in customers_list_menu. In select mode items 2 to 4 are
		// hidden and disabled; otherwise only item 2 is retitled with the appointment term.
		MenuItem mi2 = menu.getItem(2);
		MenuItem mi3 = menu.getItem(3);
		MenuItem mi4 = menu.getItem(4);
		if(!appointmentFunction.equalsIgnoreCase("select")){
			mi2.setTitle(appointmentTermPlural);
		}else{
			mi2.setEnabled(false);
			mi2.setVisible(false);
			mi3.setEnabled(false);
			mi3.setVisible(false);
			mi4.setEnabled(false);
			mi4.setVisible(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handled items return true; anything else returns false so other handlers can take it.
		switch(item.getItemId()){
		case R.id.refresh:
			this.otherViewSelectedCallback.onOtherViewSelected();
			Map<String, String> flurryParamsRefreshCustomers = new HashMap<String,String>();
			flurryParamsRefreshCustomers.put("accountNumber", loginPreferences.getString("accountNumber", ""));
			FlurryAgent.logEvent("refreshPetsChildren",flurryParamsRefreshCustomers,true);
			// Refresh restarts the screen with its own launching intent, so the same
			// appointmentFunction and customerId extras are reused.
			Intent refreshIntent = getActivity().getIntent();
			getActivity().finish();
			startActivity(refreshIntent);
			return true;
		case R.id.help:
			Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
			startActivity(helpIntent);
			return true;
		case R.id.refreshAllData:
			if(Network.isOnline(this.getActivity())){
				this.otherViewSelectedCallback.onOtherViewSelected();
				Map<String,String> flurryParams = new HashMap<String,String>();
				flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("refreshAllData",flurryParams,true);
				//Fetch fresh data.
				Map<String,String> allDataHttpParams = new HashMap<String,String>();
				allDataHttpParams.put("resource", "alldata");
				allDataHttpParams.put("action", "refreshalldata");
				// Unlike the list request, this passes staffOrRoomsId as the third argument.
				RestTask allDataTask = new RestTask(getActivity(),this.refreshAllDataApiAction,staffOrRoomsId,false);
				allDataTask.execute(allDataHttpParams);
				progress = ProgressDialog.show(getActivity(), null, "Refreshing All Data", true);
			}else{
				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.logout:
			Intent broadcastIntent = new Intent();
			// Logout only sends this broadcast; whatever listens for the action does the work.
			broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
			getActivity().sendBroadcast(broadcastIntent);
			return true;
		case R.id.viewDay:
			this.otherViewSelectedCallback.onOtherViewSelected();
			// appointmentMethod defaults to SAPTS. Any value that is neither SAPTS nor MAPTS opens
			// nothing but still returns true.
			if(loginPreferences.getString("appointmentMethod", "SAPTS").equalsIgnoreCase("SAPTS")){
				Intent singleUserViewIntent = new Intent(getActivity(),CustomAppointmentsDayActivity.class);
				startActivity(singleUserViewIntent);
			}else if(loginPreferences.getString("appointmentMethod", "SAPTS").equalsIgnoreCase("MAPTS")){
				Intent multiUserViewIntent = new Intent(getActivity(),CustomMAPTSDayActivity.class);
				startActivity(multiUserViewIntent);
			}
			return true;
		case R.id.createCustomer:
			if(Network.isOnline(this.getActivity())){
				this.otherViewSelectedCallback.onOtherViewSelected();
				Intent createIntent = new Intent(getActivity(),PetsChildrenCreateUpdateActivity.class);
				createIntent.putExtra("customerId", this.customerId);
				createIntent.putExtra("function", "create");
				// In select mode the create screen is started for a result with request code 1,
				// and the select flag is passed on.
				if(!appointmentFunction.equalsIgnoreCase("select")){
					startActivity(createIntent);
				}else{
					createIntent.putExtra("appointmentFunction", "select");
					startActivityForResult(createIntent,1);
				}
			}else{
				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event){
		int count = 0;
		float x = (int) event.getX();
		float y = (int) event.getY();
		if(event.getAction() == MotionEvent.ACTION_UP){
			// The loop does not stop at a hit, so if rectangles overlap, the last one containing
			// the point wins. A tap that hits nothing leaves selected at -1.
			selected = -1;
			for(RectF rect: cpclv.rectArray){
				if(rect.contains(x,y)){
					selected = count;
				}
				count++;
			}
			// For example, with three rectangles and a tap inside the second, selected is 1, and
			// petsChildren.get(1) and petsChildrenStrings.get(1) give the record.
			if(selected>=0){
				String petChildString;
				Map<String, String> petChild = petsChildren.get(selected);
				petChildString = petsChildrenStrings.get(selected);
				if(this.petsOrChildren.equalsIgnoreCase("children")){
					// The id key follows the pets/children mode. A record without that key yields
					// a null id.
					this.petChildId = petChild.get("child_id");
				}else{
					this.petChildId = petChild.get("pet_id");
				}
				petChildSelectedCallback.onPetChildSelected(petChildId, petChildString, customerId);
			}
		}
		return true;
	}
	
	public interface OnPetChildSelectedListener{
		public void onPetChildSelected(String petChildId, String petChildString, String customerId);
	}
	
	public interface OnOtherViewSelectedListener{
		public void onOtherViewSelected();
	}
	
	//This receiver handles the result of the pets/children API call.
	private BroadcastReceiver getPetsChildrenReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(progress != null){
				progress.dismiss();
				progress = null;
			}
			try{
				String apiResult;
				apiResult = intent.getStringExtra("httpResponse");
				// If the extra is missing, apiResult is null and the NullPointerException falls to
				// the RuntimeException handler below.
				if(apiResult.equalsIgnoreCase("authFirst")){
					showTimedOutAlertDialog();
				}else if(apiResult.equalsIgnoreCase("connectionSucceeded")){
					try{
						apiResult = loginPreferences.getString("apiResult", ""); //retrieve the API result
						JSONObject resultObject = new JSONObject(apiResult);
						// The reply must be an object with a "data" array. Each element is
						// flattened into a string map through getString, so non-string values
						// arrive as strings.
						JSONArray petChildArray = resultObject.getJSONArray("data");

						int petChildCount = 0;
						petsChildrenStrings = new ArrayList<String>();
						petChildCount = petChildArray.length();
						for(int i=0;i<petChildCount;i++){
							Map<String,String> petChild = new HashMap<String,String>();
							JSONObject petChildObject = petChildArray.getJSONObject(i);
							petsChildrenStrings.add(petChildObject.toString());
							Iterator<String> keys = petChildObject.keys();
							while(keys.hasNext()){
								String key = keys.next();
								petChild.put(key, petChildObject.getString(key));
							}
							// Rows are appended to the list created in onResume. A parse error
							// partway through keeps the rows already added, and the view is still
							// redrawn with them.
							petsChildren.add(petChild);
						}
					}catch(JSONException e){
						Log.e(tag,"Couldn't parse JSON result: "+e.getMessage());
						Crashlytics.logException(e);
					}

					cpclv.invalidate();
					cpclv.SetConfig(petsChildren, petsOrChildren);
					cpclv.requestLayout(); //Reload the list view with the new pets/children.
				}
			}catch(RuntimeException re){
				// The offline toast is shown only when onResume found no network; the failure is
				// logged and sent as a Flurry event either way.
				if(!online){
					Toast.makeText(context, R.string.offlineAlert, Toast.LENGTH_LONG).show();
				}
				Log.e(tag,"Could not parse API result: "+re.getMessage());
				Crashlytics.logException(re);
				Map<String,String> flurryParamsRefreshDay = new HashMap<String,String>();
				flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("couldNotParseAPI",flurryParamsRefreshDay,true);			
			}
		}
	};
	
		private BroadcastReceiver refreshAllDataReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				if(progress != null){
					progress.dismiss();
				}
				// Closes the timed Flurry event started when Refresh All Data was chosen.
				FlurryAgent.endTimedEvent("refreshAllData");
				String apiResult = intent.getStringExtra("httpResponse");
				if(apiResult.equalsIgnoreCase("authFirst")){
					showTimedOutAlertDialog();
				}else if(apiResult.equalsIgnoreCase("connectionSucceeded")){
					// A successful refresh only shows a toast; the list itself is not reloaded.
					Toast.makeText(context, "All Data Refreshed", Toast.LENGTH_SHORT).show();
				}
			}
		};
		private void showTimedOutAlertDialog(){
			// The shared parameter object is reset first so nothing from an earlier dialog carries
			// over. Both receivers call this when the session has timed out.
			alertParameters.resetParameters();
			alertParameters.setDialog(CustomAlertDialogFragment.SESSION_TIMED_OUT_DIALOG);
			alertParameters.setCancelable(true);
			alertParameters.setTitle(R.string.timeOutTitle);
			alertParameters.setMessage(R.string.timeOutAlert);
			alertParameters.setNegativeButtonText(R.string.ok);
			CustomAlertDialogFragment sessionTimedOutDialog = new CustomAlertDialogFragment(alertParameters);
			sessionTimedOutDialog.show(getFragmentManager(), "dialog");
		}
}
