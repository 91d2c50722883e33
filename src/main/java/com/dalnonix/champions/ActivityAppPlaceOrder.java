/*
 * Lets a customer confirm or change a pickup order held as a draft row in the local SQLite table
 * CC_CURRENT_ORDER. The screen shows the draft's address and pickup date, limits date changes by
 * weekly off days, holidays and a maximum day window, and fills a grid of pickup time slots. It
 * also manages applied promotions stored in CC_SELECTED_PROMOS joined with CC_AVAILABLE_PROMOS.
 * Each server call goes through HttpRequestTask, and its reply returns to handleServerResponse
 * with an int request code that decides whether to refill pickup times or promotions, or to finish
 * a create or update. Changing the date writes it to the draft row and refetches slots, and
 * tapping a slot writes the slot back. Confirm posts the order as a create when the draft number
 * is "0" or empty, and as an update otherwise.
 */
package com.dalnonix.champions;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;
import app.core.LoadListener;

public class ActivityAppPlaceOrder extends AppCompatActivity{

	 /**
	  * Handles the two child screens. A successful return from the promotion grid (request 500)
	  * re-reads the applied promotions from the local tables. A successful return from the address
	  * picker reloads the draft order, which redraws the address and date and, when a date is
	  * stored, refetches the pickup times. Cancelled results change nothing on screen.
	  */
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    	 if(requestCode==500)
	    	 {
	    	  if(resultCode==RESULT_OK)
	    	  {
	    		  refreshPromoList();

	    	  }
	    	 }
	    	 //Custom Map Address Picker
	    	 else if(requestCode==requestPickAddress)
	    	 {
	    		 if(resultCode==RESULT_OK)
	    		 {
	    			 loadCurrentOrder();
	    		 }
	    	 }
	 }

	 /**
	  * Wires the add-promotion card to the promotion grid with request code 500, which
	  * onActivityResult matches to refresh the promo list from the local tables on an OK result.
	  */
	 private void bindAddPromoButton()
	 {
		 MaterialCardView rl=(MaterialCardView)findViewById(R.id.mcvAddPromo);

		 rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					Intent ie=new Intent(ActivityAppPlaceOrder.this,ActivityAppPromoGrid.class);
					startActivityForResult(ie,500);
					// Must follow startActivityForResult so the slide-in animation applies to the
					// screen just started, while this screen stays still underneath.
					overridePendingTransition(R.anim.slide_from_right,R.anim.no_movement);


				}
				catch(Exception ex)
				{
					ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());

				}

			}
		});
	 }

	/**
	 * Codes 1000 to 1003 only route HTTP replies in handleServerResponse. 5000 is an activity
	 * request code, checked in onActivityResult.
	 */
	final int requestPickTimes=1000;
     final int requestPromoFetch=1001;
	final int requestOrderCreate=1002;
	final int requestOrderUpdate=1003;
	final int requestPickAddress=5000;

    /**
     * Builds the order JSON from three sources: the date shown in tvDate, the first row of
     * CC_CURRENT_ORDER, and the selected entry in pickTimeSlots. It then posts the JSON to the
     * create or update endpoint. The request code is fixed in a final local before the call so the
     * asynchronous reply is routed to the matching branch of handleServerResponse. Every failure
     * path re-enables the confirm button, which the click handler disabled.
     */
    private void submitOrder()
    {
    	try
    	{
    		String orderNo="";
    		String orderDate="";
    		String pickDate="";
    		String pickTimeSlot="";
    		String addLine1="";
    		String addLine2="";
    		String addRemarks="";
    		String addType="";
    		String areaID="";
    		String latitude="";
    		String longitude="";
    		String allocStatus="";

    		pickDate=((TextView)findViewById(R.id.tvDate)).getText().toString();
    		orderDate=AppUtils.getCurrentDate("dd-MMM-yyyy");


    		//Now load the order
    		SQLiteDatabase db=appSession.getDatabaseFromContext(this);
    		Cursor c=db.rawQuery("SELECT * FROM CC_CURRENT_ORDER", null);
    		// With no draft row every field stays an empty string, so the order number is empty
    		// and the request is built as a new order.
    		if(c.getCount()>0)
    		{
    			c.moveToFirst();
    			orderNo=c.getString(c.getColumnIndexOrThrow("CO_NO"));
    			addLine1=c.getString(c.getColumnIndexOrThrow("CO_ADD1"));
    			addLine2=c.getString(c.getColumnIndexOrThrow("CO_ADD2"));
    			addRemarks=c.getString(c.getColumnIndexOrThrow("CO_REMARKS"));
    			addType=c.getString(c.getColumnIndexOrThrow("CO_ADD_TYPE"));
    			areaID=c.getString(c.getColumnIndexOrThrow("CO_AREA_ID"));
    			latitude=c.getString(c.getColumnIndexOrThrow("CO_LATT"));
    			longitude=c.getString(c.getColumnIndexOrThrow("CO_LONG"));
    			c.getString(c.getColumnIndexOrThrow("CO_GEO_ADDRESS"));
    			allocStatus=c.getString(c.getColumnIndexOrThrow("CO_ALLOC_STATUS"));

    			// A stored number of "0" marks a draft not yet created on the server. Blanking it
    			// sends ORD_NO as "" and makes the branch below pick the create endpoint.
    			if(orderNo.equalsIgnoreCase("0"))
    				orderNo="";
    		}

    		c.close();

    		//Read the time slot;
    		String selectedTimeSlot="";
    		// Takes the first slot flagged as selected. For slots with ids 4, 7 and 9 where 7 is
    		// flagged, the result is "7".
    		for(int i=0;i<pickTimeSlots.size();i++)
    		{
    			if(pickTimeSlots.get(i).isSelected())
    			{
    				selectedTimeSlot=String.valueOf(pickTimeSlots.get(i).getSlotId());
    				break;
    			}
    		}

    		pickTimeSlot=(selectedTimeSlot);

    		// Stops the submit here when no slot in the list is flagged, even if the caller's
    		// check passed.
    		if(pickTimeSlot.length()<1)
    			throw new Exception("Pickup time slot not selected.");

    		JSONObject job=new JSONObject();
    		job.put("ORD_NO",orderNo);
    		job.put("ORD_DATE",orderDate);
    		job.put("ORD_CUST_ID",appSession.getServerSysId());
    		job.put("ORD_PICK_DATE",pickDate);
    		job.put("ORD_PICK_TIME_ID",pickTimeSlot);
    		job.put("ORD_STATUS",0);
    		job.put("ORD_DEV_NAME",deviceName);
    		job.put("ORD_OS_VERSION","API :"+Build.VERSION.SDK_INT+" - OS: "+Build.VERSION.RELEASE +" - APP: "+appSession.getVersionCode());
    		job.put("ORD_CR_DATE",orderDate);
    		job.put("ORD_CUR_LAT",latitude);
    		job.put("ORD_CUR_LONG",longitude);
    		job.put("ORD_REMARKS","");
    		// Only the first character of the stored address type is sent. An empty type makes
    		// substring throw, which the catch below reports before re-enabling the button.
    		job.put("ORD_ADD_TYPE",addType.substring(0, 1));
    		job.put("ORD_ADD1",addLine1);
    		job.put("ORD_ADD2",addLine2);
    		job.put("ORD_ADD3",addRemarks);
    		job.put("AREA_ID",areaID);
    		job.put("ORD_ALLOC_STATUS",allocStatus);
    		job.put("ROW_ISVALID",false);
    		// With org.json, putting a null value removes the key, so ROW_ERROR_STRING is absent
    		// from the posted JSON.
    		job.put("ROW_ERROR_STRING",null);

    		//add the promotion details

    		String httpUrl;
    		final int requestCode;

    		// Only new orders carry a Promotions array. Updates post without that key.
    		if(orderNo.length()<=0)
    		{
    			//New Order
    			//Get Promotion
    				 JSONArray jPromoArray=new JSONArray();
    				db=appSession.getDatabaseFromContext(this);
    				// The inner join keeps only selected promotions that also have a row in
    				// CC_AVAILABLE_PROMOS. A selection without an available row is not sent.
    				Cursor cp=db.rawQuery("SELECT SP_PROMO_ID,SP_PROMO_NAME,AP_IS_REFER,AP_PRC_CODE"
    					 		+" FROM CC_SELECTED_PROMOS,CC_AVAILABLE_PROMOS"
    					 		+" WHERE AP_PROMO_ID = SP_PROMO_ID", null);

    				 if(cp.getCount()>0)
    				 {
    					 cp.moveToFirst();
    					 // The loop walks getCount() rows with moveToNext after moveToFirst, so
    					 // each joined row adds one object to the array.
    					 for(int i=0;i<cp.getCount();i++)
    					 {
    						 JSONObject objPromo=new JSONObject();
    						 objPromo.put("PR_ID", cp.getString(cp.getColumnIndexOrThrow("SP_PROMO_ID")));
    						 objPromo.put("PR_IS_REFER",cp.getString(cp.getColumnIndexOrThrow("AP_IS_REFER")));
    						 objPromo.put("PRC_CODE", cp.getString(cp.getColumnIndexOrThrow("AP_PRC_CODE")));

    						 jPromoArray.put(objPromo);


    						 cp.moveToNext();
    					 }
    				 }

    				 cp.close();

    				 job.put("Promotions", jPromoArray);

    			httpUrl=appSession.getBaseUrl() + appSession.getApiPath()    	+"TbCustomerOrder/TbCustomerOrderCreate";
    			requestCode=requestOrderCreate;
    		}
    		else
    		{
    			//Update order
    			httpUrl=appSession.getBaseUrl() + appSession.getApiPath()    	+"TbCustomerOrder/TbCustomerOrderUpdate";
    			requestCode=requestOrderUpdate;
    		}

    		 // The reply arrives in a callback. On a transport error only the button is re-enabled
    		 // and the message is shown. On a reply, handleServerResponse receives the request
    		 // code captured above.
    		 new HttpRequestTask(ActivityAppPlaceOrder.this,
                     new HttpRequestTask.ResponseListener() {
                         @Override
                         public void onSuccess(String response) {
                             handleServerResponse(response ,requestCode);
                         }

                         @Override
                         public void onError(String message) {
                        	 confirmButton.setEnabled(true);
                        	 ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "", message);                  }
                     },
                     httpUrl,
                     job,HttpRequestTask.defaultRequestType
                     ).execute();


    	}
    	catch(Exception ex)
    	{
    		ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());
    		this.confirmButton.setEnabled(true);
    	}
    }


	/**
	 * Defaults to 10 and is overwritten from the MAXDELDAYS setup each time the date dialog opens.
	 * With 10, the picker allows today plus the nine following days.
	 */
	Integer maxDeliveryDays=10;

	/**
	 * Sent unchanged as ORD_DEV_NAME on every order post.
	 */
	String deviceName="ANDROID";

	TextView addInfoText;

	/**
	 * Disabled while an order post is in flight. It is re-enabled on each error path and after a
	 * successful create.
	 */
	Button confirmButton;
	RecyclerView promoRecycler;
	TextView promoHeadText;
	PromoAdapter promoAdapter;
	LinearLayoutManager layoutManager;

	/**
	 * Set in onCreate and used for the database, URLs, customer id and phone, so every method here
	 * depends on onCreate having run.
	 */
	AppConfig appSession;

	/**
	 * Opens the map address picker with requestPickAddress. An OK result makes onActivityResult
	 * reload the draft row, which holds the picked address.
	 */
	private void bindAddressEdit()
	{
		RelativeLayout rl=(RelativeLayout)findViewById(R.id.rl_address_edit);

		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					Intent ie=new Intent(ActivityAppPlaceOrder.this,ActivityPickAddressMap.class);
					startActivityForResult(ie,requestPickAddress);
				}
				catch(Exception ex)
				{
					ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());

				}

			}
		});
	}
	 /**
	  * Attaches a click handler that opens a DatePickerDialog. The dialog is seeded with the date
	  * in tvDate, or with today when that text is short or unparsable, and is bounded from today
	  * to maxDeliveryDays-1 days ahead. A picked date is rejected when its weekday or its date
	  * text appears in the setup lists. Otherwise it is shown, stored in the draft and followed by
	  * a pickup-time fetch.
	  */
	 private void bindPickDateEdit()
	    {
		 	try
		 	{
		 		RelativeLayout rl=(RelativeLayout)findViewById(R.id.rl_pickdate_edit);

		 		rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try
						{
						    SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM-yyyy",java.util.Locale.US);
							//Get the existing date
							Calendar calNow=Calendar.getInstance();
							int currentYear;
							int currentMonth;
							int currentDay;

							String sCurrentDate=((TextView)findViewById(R.id.tvDate)).getText().toString();

                            try
                            {
								// Text of five characters or fewer, such as an empty label, is
								// treated as no date and leaves calNow at today.
								if(sCurrentDate.length()>5)
                                {
									Date dCurrentDate=new Date();
									dCurrentDate=sdf.parse(sCurrentDate);
									calNow.setTime(dCurrentDate);
                                }
                            }
                            catch(ParseException pex)
                            {
                            	//Keep today's date when the shown date can't be parsed
                            }

							currentYear=calNow.get( Calendar.YEAR );
							currentMonth = calNow.get( Calendar.MONTH );
							currentDay = calNow.get( Calendar.DAY_OF_MONTH );

						    android.app.DatePickerDialog pickDialog; // the dialog's controller


						    // This listener runs later, when the user confirms a date. The bounds
						    // and MAXDELDAYS lookup below run right after show(), before any pick.
						    pickDialog=new DatePickerDialog(ActivityAppPlaceOrder.this, new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {

									try
									{
										SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM-yyyy",java.util.Locale.US);
										Calendar pickCal=Calendar.getInstance();
										// Calendar months are zero-based, the same as DatePicker's
										// monthOfYear, so the values pass through unchanged. Day 5
										// of month index 2 formats with day "05" and month "Mar".
										pickCal.set(year,monthOfYear,dayOfMonth);
										String pickDate=sdf.format(pickCal.getTime());
										// Formatting and parsing back yields the picked day at
										// midnight. It is used only to get the weekday name.
										Date dPickDate=sdf.parse(pickDate);
										
										 SimpleDateFormat sdf1=new SimpleDateFormat("EEEE",java.util.Locale.US);
				        			   		String dayName=sdf1.format(dPickDate);
				        			   		
			        			   		 		SQLiteDatabase 	db=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this);
							    			   	String[] offDays = {};
							    			   	// The WEEKLYOFF value is upper-cased in SQL and
							    			   	// split on commas without trimming. Entries must
							    			   	// therefore be three-letter names such as SUN with
							    			   	// no spaces around the commas.
							    			   	Cursor cv=db.rawQuery("SELECT UPPER(CS_VALUE) FROM CC_SETUP WHERE CS_CODE = 'WEEKLYOFF'", null);
							    			   	if(cv.getCount()>0)
							    			   	{
							    			   		cv.moveToFirst();
							    			   		 offDays=cv.getString(0).split(",");
							    			   	}

							    			   	cv.close();


							    			   	//Read the HOLIDAYS setup and check the visiting date
				        			   			String[] _arrayHolidays = {};

					    			   		   	    // HOLIDAYS entries are upper-cased and compared with
					    			   		   	    // the upper-cased dd-MMM-yyyy text of the pick. Each
					    			   		   	    // entry must use that format, but letter case does
					    			   		   	    // not matter.
					    			   		   	    Cursor cur=db.rawQuery("SELECT UPPER(CS_VALUE) FROM CC_SETUP WHERE CS_CODE = 'HOLIDAYS'", null);
									    		   	if(cur.getCount()>0)
									    		   	{
									    		   		cur.moveToFirst();
									    		   		_arrayHolidays=cur.getString(0).split(",");
									    		   	}

									    		   	cur.close();
				        			   		
				        			   		List<String> arrayOffDays = Arrays.asList(offDays);
				        			   		
				        			   		// The US locale gives English day names, so "Sunday"
				        			   		// becomes "SUN" for the off-day lookup.
				        			   		String _dayName=dayName.toString().substring(0,3).toUpperCase();
				        			   				
				        			   		if(arrayOffDays.contains(_dayName))
				        			   		{
				        			   			throw new Exception("Choosen date is an off day.");
				        			   		}
				        			   		
							    			List<String> arrayHolidays = Arrays.asList(_arrayHolidays);

				        			   		if(arrayHolidays.contains(pickDate.toUpperCase()))
					        			   	{
					        			   			throw new Exception("Choosen date is marked as Holiday.");
					        			   	}
				        			   		
											//Update to the current order
											((TextView)findViewById(R.id.tvDate)).setText(pickDate);
											//Update
											appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).execSQL("UPDATE CC_CURRENT_ORDER SET CO_PICK_DATE='"+pickDate+"'");

											// fetchPickUpTimes reads CO_PICK_DATE from the draft
											// row, so the UPDATE above must run first or the old
											// date would be sent.
											fetchPickUpTimes();

									}
									catch(Exception ex)
									{
										ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "", ex.getMessage());
									}
								}
							}, currentYear , currentMonth,currentDay);

						    // The dialog is shown before its bounds are set. If the MAXDELDAYS
						    // lookup below throws, for example on a non-numeric value, the dialog
						    // stays open without the min/max limits and an error is shown.
						    pickDialog.show();

							SQLiteDatabase db=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this);
							Cursor c=db.rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE = 'MAXDELDAYS'", null);
							if(c.getCount()>0)
							{
								c.moveToFirst();
								maxDeliveryDays=Integer.valueOf(c.getString(0));
							}

							c.close();

                                //The maximum limit for the date selection
                                Date currentDate = new Date();
                                // Date.setDate rolls over month ends. Adding maxDeliveryDays-1
                                // days, nine when the value is 10, sets the last selectable day
                                // counting today as day one.
                                Date maxDate = new Date();
                                //Today counts as the first of the allowed days
                                maxDate.setDate(maxDate.getDate()+(maxDeliveryDays-1));



                                // The minimum is one second before now, so the current day stays
                                // inside the allowed range.
                                pickDialog.getDatePicker().setMinDate(currentDate.getTime()-1000);
                                pickDialog.getDatePicker().setMaxDate(maxDate.getTime());

						}
						catch(Exception ex)
						{
							ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());

						}
					}
				});
		 	}
		 	catch(Exception ex)
		 	{
		 		ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());

		 	}
	    }


	 /**
	  * Shows promoItems, the activity's list that refreshPromoList refills, as rows with the promo
	  * id, the name and a remove icon.
	  */
	 public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.PromoHolder> {

			private List<Promo> promos;
			private Context context;

			/**
			 * Keeps the list reference rather than a copy, so refreshPromoList's changes appear
			 * after notifyDataSetChanged.
			 */
			public PromoAdapter(Context context, List promos) {
				this.context = context;
				this.promos = promos;

			}

			public class PromoHolder extends RecyclerView.ViewHolder
			{
			
				TextView promoCodeText;
				TextView promoNameText;
				ImageView removeIcon;

				public PromoHolder(View v) {
					super(v);
				
					promoCodeText=(TextView)v.findViewById(R.id.tvPromoCode);
					promoNameText=(TextView)v.findViewById(R.id.tvPromoName);
					removeIcon=(ImageView)v.findViewById(R.id.imgRemove);

				}
			}

			@Override
			public void onBindViewHolder(PromoHolder viewHolder, int i) {
				try {
					// The bind position is stored as a tag so the remove listener reads the row's
					// current position when clicked.
					viewHolder.itemView.setTag(i);
					viewHolder.removeIcon.setTag(i);

					//Item position
					Promo promo = this.promos.get(i);
					viewHolder.promoCodeText.setText(promo.promoId);
					viewHolder.promoNameText.setText(promo.promoName);



					// Removal refuses promotions with SP_IS_APPLIED_AUTO 'Y', which
					// handleServerResponse sets for server auto-applied ones. Otherwise it deletes
					// the matching voucher from CC_AVAILABLE_PROMOS and the selection row, then
					// rebuilds the list.
					viewHolder.removeIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								int index = (int) v.getTag();
								Promo promo = promos.get(index);

								//Now check for auto applied Promos
								String query="SELECT 1 FROM CC_SELECTED_PROMOS WHERE SP_IS_APPLIED_AUTO = 'Y' AND SP_PROMO_ID = ?";

								Cursor cs=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).rawQuery(query, new String[]{promo.promoId});
								if(cs.getCount()>0)
								{
									cs.moveToFirst();
									// Closes the cursor before throwing so it is not left open.
									// The message becomes the error dialog's text.
									cs.close();
									throw new Exception("The promotion selected is auto applied, which cannot be removed.");
								}
								cs.close();

								// Only rows of type VOUCHER are dropped. Rows saved as PROMOTION
								// from the server fetch stay available.
								query="DELETE FROM CC_AVAILABLE_PROMOS"
										+" WHERE AP_PROMO_ID = ? AND AP_PROMO_TYPE = 'VOUCHER'";

								appSession.getDatabase().execSQL(query, new Object[]{promo.promoId});


								query="DELETE FROM CC_SELECTED_PROMOS"
										+" WHERE SP_PROMO_ID = ?";

								appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).execSQL(query, new Object[]{promo.promoId});

								refreshPromoList();

							}
							catch(Exception ex)
							{
								ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());

							}
						}
					});



				}
				catch(Exception ex)
				{
					ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "", ex.getMessage());
				}

			}

			@Override
			public PromoHolder onCreateViewHolder(ViewGroup viewGroup,int i) {

				// Inflating with the parent but attach=false gives the row the RecyclerView's
				// layout params and leaves attaching to RecyclerView.
				View itemView = LayoutInflater.
						from(viewGroup.getContext()).
						inflate(R.layout.list_promotion_selected, viewGroup, false);

				return new PromoHolder(itemView);
			}

			@Override
			public int getItemCount() {

				return promos.size();
			}
		}




	 /**
	  * Store the promotion details in the table,
	  * Display the add/remove option
	  */

	 private void loadAppliedPromos()
	 {
		// Hides the promo header and list first; refreshPromoList shows them again when rows
		// exist. When no promotion is selected locally, it asks TbPromoFetchPromotion for the
		// customer's promotions, and the reply is stored under requestPromoFetch. Otherwise it
		// only re-reads the local tables.
		try
		{

			promoHeadText.setText("Applied Promotions");
			promoRecycler.setVisibility(View.GONE);
			promoHeadText.setVisibility(View.GONE);

			//Check if already a promo was selected
		 	Cursor cp=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).rawQuery("SELECT 1 FROM CC_SELECTED_PROMOS",null);
		 	// Any row in CC_SELECTED_PROMOS skips the server call. Server promotions are therefore
		 	// fetched only while the selection is empty.
		 	Boolean srvFetchRequired=true;

		 	if(cp.getCount()>0)
		 	{
		 		srvFetchRequired=false;
		 	}

		 	cp.close();

		 	if(srvFetchRequired)
		 	{

				// The upper-cased current date in dd-MMM-yyyy form is sent as ORD_DATE.
				String currentDate=AppUtils.getCurrentDate("dd-MMM-yyyy").toUpperCase();

				JSONObject json=new JSONObject();

				json.put("APP_promo", "Y");
				json.put("CustomerID", appSession.getServerSysId());
				json.put("CustomerMobile", appSession.getPhone());
				json.put("ORD_DATE", currentDate);

				JSONArray jSelectedPromo=new JSONArray();

				Cursor c=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).rawQuery("SELECT SP_PROMO_ID FROM CC_SELECTED_PROMOS ", null);
				if(c.getCount()>0)
				{
					c.moveToFirst();

					for(int i=0;i<c.getCount();i++)
					{
						String promoId=c.getString(0);
						jSelectedPromo.put(promoId);

						c.moveToNext();
					}
				}

				c.close();

				json.put("SelectedPromo",jSelectedPromo);

				json.put("SelectingPromo", "");

				String apiMethod="TbPromo/TbPromoFetchPromotion";
				String httpUrl=appSession.getBaseUrl() + appSession.getPromotionApiPath()  + apiMethod;

				new HttpRequestTask(this,
	                    new HttpRequestTask.ResponseListener() {
	                        @Override
	                        public void onSuccess(String response) {
	                            handleServerResponse(response,requestPromoFetch);
	                        }

	                        @Override
	                        public void onError(String message) {
	                       	 ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "", message);                  }
	                    },
	                    httpUrl,
	                    json,HttpRequestTask.defaultRequestType
	                    ).execute();

		 	}
		 	else
		 	{
		 		refreshPromoList();
		 	}

		}
		catch(Exception ex)
		{
			ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());

		}
	 }


	/**
	 * Order matters here. Views, appSession and both adapters must exist before loadCurrentOrder,
	 * because it may start a pickup-time fetch whose reply notifies pickTimeAdapter and reads
	 * tvDate. The binders and the promo load follow.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		 	super.onCreate(savedInstanceState);


	        //Load layout
	        setContentView(R.layout.activity_select_pickup_date);

	        // Locks the screen to portrait after the layout is set.
	        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


	   	 	try
	   	 	{
	   	 		addInfoText=(TextView)findViewById(R.id.tvAddInfo);
	   	 		confirmButton=(Button)findViewById(R.id.btnConfirm);
	   	 		promoRecycler=(RecyclerView)findViewById(R.id.rvPromoList);
	   	 		promoHeadText=(TextView)findViewById(R.id.tvPromoHead);

                appSession=AppConfig.getInstance(this);

                // Clears the shared slot list before the grid adapter is built on it.
                pickTimeSlots.clear();
                pickTimeAdapter=new PickTimeAdapter(this,R.layout.list_pick_time,pickTimeSlots);

                ((ExpandableHeightGridView)findViewById(R.id.gdPickSlot)).setAdapter(pickTimeAdapter);
                ((ExpandableHeightGridView)findViewById(R.id.gdPickSlot)).setExpanded(true);

                // The adapter shares promoItems, so refreshPromoList only has to refill that list
                // and notify.
                promoAdapter = new PromoAdapter(this,promoItems);
				promoRecycler.setAdapter(promoAdapter);

				layoutManager = new LinearLayoutManager(ActivityAppPlaceOrder.this, LinearLayoutManager.VERTICAL, false);
				promoRecycler.setLayoutManager(layoutManager);
				promoRecycler.setItemAnimator(new DefaultItemAnimator());
				promoRecycler.addItemDecoration(new DividerItemDecoration(promoRecycler.getContext(),
						layoutManager.getOrientation()));

				//Fetch current order
	   	 		loadCurrentOrder();



                bindPickDateEdit();
                setupHeader();
	   	 		loadAppliedPromos();
	   	 		bindConfirmButton();
	   	 		bindAddressEdit();
	   	 		bindAddPromoButton();

	   	 		// The add-promotion card is shown only when the draft's CO_NO is "0", meaning a
	   	 		// new order. With no draft row, the card keeps its layout default.
	   	 		Cursor c=appSession.getDatabaseFromContext(this).rawQuery("SELECT CO_NO FROM CC_CURRENT_ORDER", null);

				if(c.getCount()>0)
				{
					c.moveToFirst();

					String sCoNo=c.getString(0);
					MaterialCardView addPromoCard=(MaterialCardView)findViewById(R.id.mcvAddPromo);

					//Promotions can only be added to a new order
					addPromoCard.setVisibility(sCoNo.equalsIgnoreCase("0") ? View.VISIBLE : View.GONE);

				}

				c.close();
	   	 	}
	   	 	catch(Exception ex)
	   	 	{
				ActivityDialogs.showErrorDialog(this, "Bluebird Laundry", ex.getMessage());
			}
   }

	/**
	 * Owned by the activity, filled by refreshPromoList and read by PromoAdapter.
	 */
	List<Promo> promoItems = new ArrayList<Promo>();

	/**
	 * Called after a successful create so the button is usable again while the confirmation dialog
	 * shows.
	 */
	private void enableConfirmButton()
	{
		confirmButton.setEnabled(true);
	}


	 /**
	  * Rebuilds promoItems from the selected and available promo join, then sets visibility for
	  * the list, header, card and divider. For two joined rows the header reads "Applied
	  * Promotions (2 Nos)". With none, all four are hidden.
	  */
	 private void refreshPromoList()
	 {
		 try
		 {

			 MaterialCardView promoSection=(MaterialCardView)findViewById(R.id.mcvPromos);

			 promoItems.clear();
			 Cursor cp=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).rawQuery("SELECT SP_PROMO_ID,SP_PROMO_NAME"
				 		+" FROM CC_SELECTED_PROMOS,CC_AVAILABLE_PROMOS"
				 		+" WHERE AP_PROMO_ID = SP_PROMO_ID", null);

			 if(cp.getCount()>0)
			 {
				 promoRecycler.setVisibility(View.VISIBLE);
				 promoHeadText.setVisibility(View.VISIBLE);

				 cp.moveToFirst();
				 for(int i=0;i<cp.getCount();i++)
				 {
					 promoItems.add(new Promo(cp.getString(0),cp.getString(1)));
					 cp.moveToNext();
				 }

				 promoHeadText.setText("Applied Promotions (" + cp.getCount() + " Nos)");


			 }
			 else
			 {
				 promoRecycler.setVisibility(View.GONE);
				 promoHeadText.setVisibility(View.GONE);


			 }

			 cp.close();

			 promoSection.setVisibility(promoItems.size()>0 ? View.VISIBLE : View.GONE);

			 //Horizontal line 1
			 findViewById(R.id.vH1).setVisibility(promoItems.size()>0 ? View.VISIBLE : View.GONE);


			 // Needed after every rebuild, because the list was cleared and refilled in place and
			 // the RecyclerView would otherwise keep stale rows.
			 promoAdapter.notifyDataSetChanged();
		 }
		 catch(Exception ex)
		 {
			 ActivityDialogs.showErrorDialog(this, "Bluebird Laundry", ex.getMessage());
		 }
	 }

    /**
     * Sets the title and makes the back arrow finish with RESULT_CANCELED, the same as the
     * hardware back key.
     */
    private void setupHeader()
    {

		try
		{

			ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

			tvTitle.setText("Pick up");

			imgBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					 finishWithResult(RESULT_CANCELED,"");
				}
			});


		}
		catch(Exception ex)
		{
			ActivityDialogs.showErrorDialog(this, "Bluebird Laundry", ex.getMessage());
		}
    }

    /**
     * Reads the draft row, shows its pickup date and joins the address parts, then fetches slots
     * when a date exists. Column indexes follow the SELECT: 1 is the pick date, 3 and 4 are the
     * address lines, and 6 is the remarks.
     */
    private void loadCurrentOrder()
    {
    	try
    	{

    		  SQLiteDatabase db=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this);
    		  Cursor c=db.rawQuery(" SELECT CO_AREA_ID,CO_PICK_DATE ,CO_PICK_TIME_ID,CO_ADD1 ,CO_ADD2 ,CO_ADD_TYPE ,CO_REMARKS"
    				  							+" FROM CC_CURRENT_ORDER", null);
    		  String address="";


    		  String pickDate="";
    		  if(c.getCount()>0)
    		  {
    			  c.moveToFirst();

    			  String add1="";

    			  if(c.getString(3).length()>0)
    				  add1=c.getString(3);

    			  if(add1.length()>0 && c.getString(4).length()>0)
    				  add1+=("," + c.getString(4));
    			  else if(add1.length()==0)
    				  add1+=c.getString(4);

    				if(add1.length()>0 && c.getString(6).length()>0)
    					add1+=("," + c.getString(6));
    				else if(add1.length()==0)
    					add1+=c.getString(6);

    				address=add1;


    				if(c.getString(1).length()>0)
    				  pickDate=c.getString(1);

    		  }

    		  c.close();

    		  // With no stored date, tvDate keeps its layout text and no slot fetch is made.
    		  if(pickDate.length()>0)
    		  {
    			  ((TextView) findViewById(R.id.tvDate)).setText(pickDate);

    			  fetchPickUpTimes();
    		  }


    		  if(address.length()>0)
    		  {
    			  ((TextView) findViewById(R.id.tvAddress)).setText(address);
    		  }
    	}
    	catch(Exception ex)
    	{
    		ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());

    	}
    }

    /**
     * In-memory slots for the shown date. loadPickTimeSlots refills it, the grid adapter flips its
     * selection flags, and the confirm and submit steps read it.
     */
    List<PickTimeSlot> pickTimeSlots = new ArrayList<PickTimeSlot>();

    /**
     * One grid entry: the server slot id, its display text and whether the user has chosen it.
     */
    public class PickTimeSlot {
		Integer slotId;
		String slotLabel;

		Boolean selected;

		public PickTimeSlot(Integer slotId,String slotLabel,Boolean selected) {
			this.setSlotId(slotId);
			this.setSlotLabel(slotLabel);
			this.setSelected(selected);
		}

		public Boolean isSelected() {
			return selected;
		}
		public Integer getSlotId()
		{
			return slotId;
		}
		public String getSlotLabel()
		{
			return slotLabel;
		}
		public void setSelected(Boolean value)
		{
			selected=value;
		}
		public void setSlotId(Integer value)
		{
			slotId=value;
		}
		public void setSlotLabel(String value)
		{
			slotLabel=value;
		}
	}


	PickTimeAdapter pickTimeAdapter=null;

    /**
     * Grid adapter over the same pickTimeSlots list. Rows are reused through a holder kept in the
     * row tag.
     */
    public class PickTimeAdapter extends ArrayAdapter<PickTimeSlot> {

		List<PickTimeSlot> items = null;
		int layoutResId=0;
		private Context context;

		public PickTimeAdapter(Context context, int layoutResourceId,
				List<PickTimeSlot> objects) {
			super(context, layoutResourceId, objects);
			this.layoutResId = layoutResourceId;
			this.context = context;
			this.items = objects;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row = convertView;
			final PickTimeHolder holder;

			if (row == null) {
				// The context is this activity, passed in onCreate, so the cast is valid here.
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResId, null);
				holder = new PickTimeHolder();

				holder.icon = (ImageView) row.findViewById(R.id.imgIcon);
				holder.label = (TextView) row.findViewById(R.id.tvItem);
				holder.wrapper=(MaterialCardView)row.findViewById(R.id.wrapper);

				// The click handler is attached once per inflated row. It reads the position from
				// the label tag, which is reset on every bind, so a reused row acts on its current
				// position.
				holder.wrapper.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try
						{
							int position=((int) holder.label.getTag());

							for(int i=0;i<items.size();i++)
							{
								// Marks as selected only the entries whose slot id matches the
								// tapped one and clears the rest.
								items.get(i).setSelected(items.get(i).slotId == items.get(position).slotId);
							}

							// Saves the slot id and the shown date into the draft table, so a
							// later loadCurrentOrder or loadPickTimeSlots restores the same
							// choice.
							String sDate=((TextView) findViewById(R.id.tvDate)).getText().toString();
							//Write the time to the sqlite
							appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).execSQL("UPDATE CC_CURRENT_ORDER SET CO_PICK_TIME_ID = '"+items.get(position).getSlotId()+"',CO_PICK_DATE='"+sDate+"'");
							// Redraws the grid so icons, text and stroke colours follow the new
							// flags.
							notifyDataSetChanged();
						}
						catch(Exception ex)
						{
							ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());

						}
					}
				});


				row.setTag(holder);
			} else {
				holder = (PickTimeHolder) row.getTag();
			}

			final PickTimeSlot object = items.get(position);

			holder.label.setText(object.getSlotLabel());
			// Selected slots use the green icon and colour, and all others use grey.
			holder.icon.setImageResource(items.get(position).isSelected() ? R.drawable.png_status : R.drawable.png_status_grey);
			holder.label.setTextColor(getResources().getColor(items.get(position).isSelected() ? R.color.btngreen : R.color.light_grey));
			holder.wrapper.setStrokeColor(getResources().getColor(items.get(position).isSelected() ? R.color.btngreen : R.color.light_grey));

			holder.label.setTag(position);
			return row;
		}

		public class PickTimeHolder {
			MaterialCardView wrapper;
			ImageView icon;
			TextView label;
		}
	}

    /**
     * For date d, lists the draft area's active rows from CC_PICKUP_TIME. It keeps only slots
     * whose start time on d is later than now plus the SKPICKTIME lead in minutes. The slot
     * matching the stored CO_PICK_TIME_ID is pre-selected.
     */
    private void loadPickTimeSlots(Date d)
    {
    	 try
		 {
		    Cursor c;
		    String minMinutes="";
		    c=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='SKPICKTIME'", null);
	   	 	if(c.getCount()>0)
	   		{
	   	 		c.moveToFirst();
	   	 		minMinutes=c.getString(0);
	   		}
	   	 	c.close();

				 String areaCode="";
				 String timeSlotId="";

			 //Read current order setup;
			 c=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).rawQuery("SELECT CO_AREA_ID,IFNULL(CO_PICK_TIME_ID,'') FROM CC_CURRENT_ORDER", null);
			 if(c.getCount()>0)
			 {
				 c.moveToFirst();
				 areaCode=c.getString(0);
				 timeSlotId=c.getString(1);
			 }
			 c.close();

			pickTimeSlots.clear();

			//Fetch the active pick up times of the area
			 String fetchQuery="SELECT CPT_TIME_STRING,CPT_TIME_FROM,CPT_AMPM,CPT_SYS_ID FROM CC_PICKUP_TIME WHERE CPT_IS_ACTIVE = 'Y' AND CPT_AREA_ID = '"+areaCode+"'";
			c=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).rawQuery(fetchQuery, null);

			if(c.getCount()>0)
			{
				c.moveToFirst();

				do {

					 int timeFrom=c.getInt(1);
					 String ampm=c.getString(2);

					  Calendar cal = Calendar.getInstance();
					  cal.setTime(d);
					  // Calendar.HOUR runs 0 to 11, so 12 is mapped to 0. Combined with AM_PM, "12
					  // PM" gives noon and "3 PM" gives 15:00.
					  cal.set(Calendar.HOUR, timeFrom==12? 0: timeFrom);
					  cal.set(Calendar.MINUTE, 0);
					  cal.set(Calendar.SECOND, 0);
					  cal.set(Calendar.AM_PM, ampm.equalsIgnoreCase("PM") ? Calendar.PM : Calendar.AM);

					  //Now compare with the current date
					  Date dStartTime=cal.getTime();

					  Date dCurrentDateTIme=new Date();
					  // The lead time is parsed on every row. An empty SKPICKTIME value throws
					  // NumberFormatException, which the catch reports. With "60" at 14:10, the
					  // cutoff is 15:10, so a 3 PM slot today is dropped and a 4 PM slot is kept.
					  dCurrentDateTIme.setTime(dCurrentDateTIme.getTime()+(Integer.valueOf(minMinutes)*60000));

					  // The comparison is strict, so a slot starting exactly at the cutoff is
					  // dropped. Pre-selection compares CPT_SYS_ID text with the stored slot id,
					  // ignoring case.
					  if(dStartTime.after(dCurrentDateTIme))
					  {
						  //Add to list
						  pickTimeSlots.add(new PickTimeSlot(Integer.valueOf(c.getString(c.getColumnIndexOrThrow("CPT_SYS_ID"))),c.getString(0),timeSlotId.equalsIgnoreCase(c.getString(c.getColumnIndexOrThrow("CPT_SYS_ID"))))) ;
					  }



				} while(c.moveToNext());

			}


		     c.close();
		     // Notifies even when no slot passes the filter, so the grid empties instead of
		     // showing old slots.
		     pickTimeAdapter.notifyDataSetChanged();
		 }
		 catch(Exception ex)
		 {
			 ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());

		 }
    }

    /**
     * Posts the draft's area, its pick date (today upper-cased when none is stored) and the
     * selected promo ids to TbPromoPickUpTime. The reply is handled under requestPickTimes, which
     * rewrites CC_PICKUP_TIME and rebuilds the grid.
     */
    private void fetchPickUpTimes()
    {
    	try
    	{
			String areaCode="";
			String selectedDate="";

			//Read current order setup;
			Cursor c=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).rawQuery("SELECT CO_AREA_ID,CO_PICK_DATE ,CO_PICK_TIME_ID FROM CC_CURRENT_ORDER", null);
			if(c.getCount()>0)
			{
				c.moveToFirst();
				areaCode=c.getString(0);

				if(c.getString(1).length()>0)
				selectedDate=c.getString(1);

			}


			c.close();

			if(selectedDate.length()<=0)
			{
				selectedDate=AppUtils.getCurrentDate("dd-MMM-yyyy").toUpperCase();
			}

			JSONObject json=new JSONObject();
			json.put("APP_promo", "Y");
			json.put("CustomerID", appSession.getServerSysId());
			json.put("CustomerMobile", appSession.getPhone());
			json.put("ORD_DATE", selectedDate);
			json.put("AreaID",areaCode);


			JSONArray jSelectedPromo=new JSONArray();

			Cursor cx=appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).rawQuery("SELECT SP_PROMO_ID FROM CC_SELECTED_PROMOS ", null);
			if(cx.getCount()>0)
			{
				cx.moveToFirst();

				for(int i=0;i<cx.getCount();i++)
				{
					String promoId=cx.getString(0);
					jSelectedPromo.put(promoId);

					cx.moveToNext();
				}
			}

			cx.close();

			json.put("SelectedPromo",jSelectedPromo);

			json.put("SelectingPromo", "");




			String apiMethod="TbPromo/TbPromoPickUpTime";
			String httpUrl=appSession.getBaseUrl()+ appSession.getPromotionApiPath() +   apiMethod;

			new HttpRequestTask(this,
                    new HttpRequestTask.ResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            handleServerResponse(response,requestPickTimes);
                        }

                        @Override
                        public void onError(String message) {
                       	 ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "", message);                  }
                    },
                    httpUrl,
                    json,HttpRequestTask.defaultRequestType
                    ).execute();


    	}
    	catch(Exception ex)
    	{
    		ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());

    	}
    }

    /**
     * Disables the button at once so repeated taps cannot post twice. It then requires a non-empty
     * slot grid and a selected slot before calling submitOrder. The loop has no break, so the last
     * flagged slot in list order is used for the check. "-1" stands for none selected.
     */
    private void bindConfirmButton()
    {

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			 public void onClick(View v) {

				try
				{
					confirmButton.setEnabled(false);
					//Find the selected time slot
					String timeSlot="-1";


					for(int i=0;i<pickTimeSlots.size();i++)
					{
						if(pickTimeSlots.get(i).selected)
						{
							timeSlot=String.valueOf(pickTimeSlots.get(i).getSlotId());
						}
					}



					if(pickTimeAdapter.getCount()<=0)
					{
						throw new Exception("Order can not be posted. Pick up time slots not available...");
					}

					if(timeSlot.equalsIgnoreCase("-1"))
					{
						throw new Exception("Order can not be posted. Pick up time not found...");
					}


					submitOrder();


				}
				catch(Exception ex)
				{
					confirmButton.setEnabled(true);
					ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());

				}

			}
        });

    }

	/**
	 * Expects a JSON reply with ValidationSuccess, ReturnRows or ReturnRow, and ErrorString, and
	 * picks the branch by the request code given by the caller. Any failure, including an
	 * unsuccessful validation, ends in the error dialog. The return value is null in every case.
	 */
	public Void handleServerResponse(final String response, final int requestCode) {

		try {

			JSONObject res=new JSONObject(response);
			Boolean valSuccess=res.getBoolean("ValidationSuccess");

			//validation success
			if(valSuccess)
			{

				if(requestCode==requestPickTimes)
				{
					JSONArray jResponseRows=res.getJSONArray("ReturnRows");


						// Clears the whole pickup-time table, not just one area, and then inserts
						// the reply rows. loadPickTimeSlots later filters them by the draft's
						// area.
						appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).execSQL("DELETE FROM CC_PICKUP_TIME");
						for(int i=0;i<jResponseRows.length();i++)
						{
							JSONObject job=jResponseRows.getJSONObject(i);
							String insQuery="INSERT INTO CC_PICKUP_TIME " +
									" (CPT_SYS_ID " +
									" ,CPT_TIME_FROM " +
									" ,CPT_TIME_TO " +
									" , CPT_IS_ACTIVE " +
									" ,CPT_AMPM " +
									" ,CPT_TIME_STRING," +
									"CPT_AREA_ID" +
									") " +
									"VALUES " +
									"(?,?,?,?,?,?,?)";
							// The display text joins from, to and AM/PM. Reply values 9, 11 and AM
							// give "9-11 AM".
							Object[] insArgs=new Object[]{
									job.getString("PKP_SYS_ID"),
									job.getString("PKP_TIME_FROM"),
									job.getString("PKP_TIME_TO"),
									job.getString("PKP_IS_ACTIVE"),
									job.getString("PKP_AMPM"),
									job.getString("PKP_TIME_FROM")+"-"+job.getString("PKP_TIME_TO")+" "+job.getString("PKP_AMPM"),
									job.getString("PKP_AREA_ID")};
							appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).execSQL(insQuery, insArgs);
						}


						//process the time slot
					    String selectedDate=((TextView) findViewById(R.id.tvDate)).getText().toString();
				    	SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
					    // Parses the date shown in tvDate. Text not in dd-MMM-yyyy form throws
					    // ParseException, and the slot grid is not rebuilt.
					    Date rsdate=sdf.parse(selectedDate);


					    loadPickTimeSlots(rsdate);
				}
				else if(requestCode==requestPromoFetch)
				{
					JSONArray jResponseRows=res.getJSONArray("ReturnRows");

					//Process the promo list;
					for(int i=0;i<jResponseRows.length();i++)
					{
						JSONObject jobPromo=jResponseRows.getJSONObject(i);

						// Deleting by id before inserting makes each reply row replace the stored
						// one. Available promotions missing from the reply are kept.
						String delQuery="DELETE FROM CC_AVAILABLE_PROMOS " +
								" WHERE " +
								" AP_PROMO_ID = ?";

						appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).execSQL(delQuery, new Object[]{jobPromo.getString("PR_ID")});


						//Now insert the master data
						ContentValues cv=new ContentValues();
						cv.put("AP_PROMO_ID", jobPromo.getString("PR_ID"));
						cv.put("AP_IMAGE_BIG", jobPromo.getString("PR_IMAGE_BIG"));
						cv.put("AP_IMAGE_SMALL", jobPromo.getString("PR_IMAGE_SMALL"));
						cv.put("AP_IS_REFER", jobPromo.getString("PR_IS_REFER"));
						cv.put("AP_PROMO_NAME", jobPromo.getString("PR_NAME"));
						cv.put("AP_PROMO_DESC", jobPromo.getString("PR_DESCRIPTION"));
						cv.put("AP_IS_APPLIED_AUTO", jobPromo.getString("PR_IS_APPLIED_AUTO"));
						cv.put("AP_CUST_SPECIFIC", jobPromo.getString("PR_CUST_SPEC"));
						cv.put("AP_PROMO_TYPE", "PROMOTION");
						cv.put("AP_SELECTED_NOT_ADD", jobPromo.getString("PR_SELECT_NOT_ADD"));
						cv.put("AP_IS_SHOW", jobPromo.getString("PR_SHOW"));
						cv.put("AP_PRC_CODE", jobPromo.getString("PRC_CODE"));

						appSession.getDatabase().insert("CC_AVAILABLE_PROMOS", null, cv);


						// Auto-applied promotions are forced into the selection, replacing any
						// existing row for that id. The 'Y' flag later blocks their removal in
						// PromoAdapter.
						if(jobPromo.getString("PR_IS_APPLIED_AUTO").equals("Y"))
						{



							delQuery="DELETE FROM CC_SELECTED_PROMOS " +
									" WHERE " +
									" SP_PROMO_ID = ? ";

							appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).execSQL(delQuery, new Object[]{jobPromo.getString("PR_ID")});




							cv=new ContentValues();
							cv.put("SP_PROMO_ID", jobPromo.getString("PR_ID"));
							cv.put("SP_PROMO_NAME", jobPromo.getString("PR_NAME"));
							cv.put("PROMO_TYPE", "PROMOTION");
							cv.put("PROMO_CODE", jobPromo.getString("PR_VOUCHER_CODE"));
							cv.put("SP_SELECTED_NOT_ADD",jobPromo.getString("PR_SELECT_NOT_ADD"));
							cv.put("SP_IS_APPLIED_AUTO", "Y");
							cv.put("SP_IS_SHOW", jobPromo.getString("PR_SHOW"));


							appSession.getDatabase().insert("CC_SELECTED_PROMOS", null, cv);

						}
					}

					refreshPromoList();

				}
				else if (requestCode == requestOrderCreate)
				{
					//Order created
					JSONObject jOrder=res.getJSONObject("ReturnRow");

					//Read the latitude & longitude and store it
					String latitude=jOrder.getString("ORD_CUR_LAT");
					String longitude=jOrder.getString("ORD_CUR_LONG");
					// The server's creation date is reformatted for the confirmation dialog.
					String createDate=AppUtils.formatDate(jOrder.getString("ORD_CR_DATE"),"dd MMM yyyy hh:mm a");

					String orderId=jOrder.getString("ORD_NO");



					// The address coordinate update and the clearing of both promo tables are
					// committed together.
					appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).beginTransaction();

					//Update location details to CC_PICK_ADDRESS
					String updQuery="UPDATE CC_PICK_ADDRESS" +
									" SET " +
									" PICK_LATT = ? " +
									" , PICK_LONG = ? " +
									" WHERE PICK_USER_PHONE = ?";

					// The stored phone is matched against PICK_USER_PHONE without its first
					// character.
					appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).execSQL(updQuery, new Object[]{latitude, longitude, appSession.getPhone().substring(1)});


					//Delete all the saved promotions
					appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).execSQL("DELETE FROM CC_AVAILABLE_PROMOS ");
					appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).execSQL("DELETE FROM CC_SELECTED_PROMOS ");


					appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).setTransactionSuccessful();
					appSession.getDatabaseFromContext(ActivityAppPlaceOrder.this).endTransaction();


					enableConfirmButton();



					// The dialog's onLoadEnd finishes this screen with RESULT_OK, so the caller
					// sees success only after the dialog closes.
					String msg="Your Bluebird Laundry order is confirmed Ref - "+orderId+". Thank you for choosing Bluebird Laundry.";
					    ActivityDialogs.showOrderSuccessWithBolso(ActivityAppPlaceOrder.this,
							"Order Confirmed", createDate, msg, new LoadListener() {

								@Override
								public void onLoadStart() {

								}

								@Override
								public void onLoadEnd() {

									finishWithResult(RESULT_OK,"Success");

								}
							});


				}
				else if(requestCode==requestOrderUpdate)
				{
					//Update order
					String orderId;
					String createDate;
					String msg;

					//Order modified
					JSONObject jOrder=res.getJSONObject("ReturnRow");

					createDate=AppUtils.formatDate(jOrder.getString("ORD_CR_DATE"),"dd MMM yyyy hh:mm a");
					orderId=jOrder.getString("ORD_NO");

					msg="Your Bluebird Laundry order Ref - "+orderId+" has been modified."
							+" Thank you for choosing Bluebird Laundry.";

					ActivityDialogs.showOrderSuccessWithBolso(ActivityAppPlaceOrder.this,
							"Order Modified", createDate,msg, new LoadListener() {

						@Override
						public void onLoadStart() {

						}

						@Override
						public void onLoadEnd() {

							finishWithResult(RESULT_OK,"Success");
						}
					});


				}

			}
			else
			{
				// On a failed create or update the button is re-enabled and recoloured green. The
				// thrown ErrorString then shows in the error dialog. Failed slot or promo fetches
				// only show the error.
				if(requestCode == requestOrderCreate || requestCode == requestOrderUpdate)
				{
					confirmButton.setEnabled(true);
					confirmButton.setBackgroundColor(getResources().getColor(R.color.btngreen));

				}

				throw new Exception(res.getString("ErrorString"));
			}

		}
		catch(Exception ex)
		{
			ActivityDialogs.showErrorDialog(ActivityAppPlaceOrder.this, "Bluebird Laundry", ex.getMessage());
		}

		return null;
	}

    /**
     * Consumes the back key by finishing with RESULT_CANCELED and returning true. If finishing
     * throws, it returns false. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
        	try
        	{
        		finishWithResult(RESULT_CANCELED,"");
        	}
        	catch(Exception ex)
        	{
        		return false;
        	}
        }
        return keyCode==KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }


    /**
     * Returns the code with a "result" extra holding parName, then plays the slide-out-to-right
     * exit animation.
     */
    public void finishWithResult(int code,String parName)
    {
     	Intent returnIntent = new Intent();
     	returnIntent.putExtra("result",parName);
     	setResult(code,returnIntent);
     	this.finish();

     	overridePendingTransition(0,R.anim.slide_to_right_full);
    }

    /**
     * One row of the applied-promotion list: the id and name from the selected and available promo
     * join.
     */
    public class Promo {
		public String promoId;
		public String promoName;

		public Promo(String promoId,String promoName) {
			this.promoId=promoId;
			this.promoName=promoName;
		}
	}
}
