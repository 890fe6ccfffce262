/*
 * Shows the application's conversations as a sorted list, with a row for each conversation holding
 * its avatar, title, last message or a writing indicator, date, unread count and mute icon. A long
 * press on a row and a tap on a row's more icon both build the same actions through
 * compatibleOnCreateContextMenu. That method also stores the popup's items in
 * optionPopupMenuItems, and every choice goes through compatibleOnContextItemSelected, which opens
 * an activity or asks for confirmation before deleting a chat or leaving a group.
 * MessageBroadcastReceiver is registered on the first resume and removed in onDestroy. It
 * refreshes rows, shows and clears the writing state, removes deleted chats, reloads notification
 * preferences and resumes the external SDK component. windowFocus is true only between onResume
 * and onPause; while it is false, chat updates set needRedraw so the next onResume rebuilds the
 * adapter.
 */
package com.cysavik.CysaVik.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.internal.view.menu.MenuView;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.DetailActivity;
import com.cysavik.CysaVik.GroupActivity;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.SettingsActivity;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.base.ui.C2WFragmentList;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.emoji.Emoji;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.utils.DateUtils;
import com.cysavik.CysaVik.utils.ImageUtils;
import com.cysavik.CysaVik.utils.task.LeaveGroupTask;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.ext.CysaVikComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ChadsFragment extends C2WFragmentList 
{

	protected static ChadsFragment instance;
	// =====================================================
	// Fields
	// =====================================================
	private ChadsListAdapter myListAdapter;
	
	/**
	 * Started when the user confirms leaving a group; the receiver's CHAT_DELETED_RECEIVED branch
	 * clears it once it still has a timer handler.
	 */
	private LeaveGroupTask leaveGroupTask;
	
	/**
	 * Null until the first onResume and again after onDestroy unregisters it; a non-null value
	 * stops a second registration.
	 */
	private BroadcastReceiver msgReceiver;
	
	/**
	 * Set when a chat update arrives while the fragment is not resumed, or when the user opens a
	 * conversation that has unread messages, so the next onResume calls restartAdapter.
	 */
	private boolean needRedraw = false;
	
	/**
	 * Decides whether a CHAT_UPDATED_RECEIVED broadcast redraws the list at once or only sets
	 * needRedraw.
	 */
	private boolean windowFocus = false;
	
	/**
	 * Read with a default of 2 in onCreateView and again on CHAT_CHANGE_NOTIFICATIONS_RECEIVED;
	 * getView shows imgMute for a group row unless this is 1 or 2 or the group's own alerts value
	 * decides.
	 */
	private int notifGroups;
	
	/**
	 * Same rule as notifGroups, applied to every private conversation row.
	 */
	private int notifIndividuals;
	
	// =====================================================
	// Lifecycle methods
	// =====================================================
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Long presses on the list now reach onCreateContextMenu; this comes after super so the
		// list view already exists.
		registerForContextMenu(this.getListView());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The defaults of 2 apply when the keys were never stored, and 2 counts as "notify" in
		// getView's mute logic.
		notifGroups = preferences.getInt("notifGroups",2);		
		notifIndividuals = preferences.getInt("notifIndividuals",2);		
		
		// The component lookup and the returned view both use the inherited view field, so it must
		// be filled by the time super returns; super's return value is not used.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// component may be null, and callPubliSdk and onPause both check for that before calling
		// it.
		component = (CysaVikComponent)view.findViewById(R.id.cysavikComponent);
		
		return view;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
				
        // Inflate the menu; this adds items to the action bar if it is present.
        ((SherlockFragmentActivity)getActivity()).getSupportMenuInflater().inflate(R.menu.main, menu);
        
        // Runs after inflation so the items of R.menu.main are already in the menu.
        initSearchView(menu);
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any exception, including a failed cast of the host to C2WActivity, is reported and then
		// falls back to the base handler's result.
		try {
			C2WActivity act = (C2WActivity)getSherlockActivity();
			if (act != null) {
				switch (item.getItemId()) {
				case R.id.search:
					// search action
					act.onSearchRequested();
					return true;
				case R.id.new_group:
					// "new" set to true opens GroupActivity to create a group; the group_info
					// action passes false plus a conversation code instead.
					Intent intentGroup = new Intent(act, GroupActivity.class);
					intentGroup.putExtra("new", true);
					startActivity(intentGroup);
					return true;
				case R.id.new_chat:
					// Swaps the user picker into the current activity instead of starting a new
					// one.
					act.setFragment(new UsersFragment());
					return true;
				case R.id.settings:
					// settings action
					Intent settingsIntent = new Intent(act, SettingsActivity.class);
					settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(settingsIntent);
					return true;
				default:
					return super.onOptionsItemSelected(item);
				}
			}
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(e);
						
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{		
		// Only the list view registered in onActivityCreated adds entries; long presses on any
		// other view leave the menu empty.
		switch (v.getId())
		{
			case android.R.id.list:
				
				try {
					
					AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
					// The bounds check skips a position that is no longer in the adapter; any
					// other failure, such as a conversation code that cannot be split, is reported
					// instead of thrown.
					if (adapter != null && adapter.getCount() > acmi.position)
					{
						Conversacion conv = (Conversacion) ((ListView)v).getItemAtPosition(acmi.position);
						compatibleOnCreateContextMenu(menu, conv);
					}
					
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(e);
				}
				
				break;
		}
	}
	/**
	 * The ActionBarSherlock overload, which the popup helper's onItemClick calls; the android.view
	 * overload below serves the native context menu, and both pass the item id and the Intent
	 * attached in compatibleOnCreateContextMenu.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		return compatibleOnContextItemSelected(item.getItemId(), item.getIntent());
	}
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		return compatibleOnContextItemSelected(item.getItemId(), item.getIntent());
	}
	
	@SuppressWarnings("unchecked")
	private void compatibleOnCreateContextMenu(Object menu,Conversacion conv) {
		String title = null;
		ArrayList<Intent> lIntent = new ArrayList<Intent>();
		if (conv.isTipo(Conversacion.TIPO.PRIVADO)) 
		{
			if (conv.getContactosMem() != null && conv.getContactosMem().size() != 0 ) 
			{//El contacto existe, se puede editar
				// When members are stored, only the first one supplies the title and the contact
				// extras.
				Contacto cont = conv.getContactosMem().get(0);
				title = cont.getNombre();
				Intent contactSee = new Intent();
				contactSee.putExtra("id", R.string.contact_see);
				contactSee.putExtra("personId", cont.getPersonId());
				contactSee.putExtra("codigo", cont.getCodigo());
				contactSee.putExtra("isPrivado", true);
				contactSee.putExtra("phone", cont.getTelefono());
				lIntent.add(contactSee);
			} 
			else 
			{//El contacto no existe en la agenda del movil. Se puede añadir
				Intent contactAdd = new Intent();
				contactAdd.putExtra("id", R.string.contact_add);
				contactAdd.putExtra("isPrivado", true);
				// The phone is the text after the first '#' and before the next '@'. For example,
				// the code "a#123@b" gives "123"; a code with no '#' throws
				// ArrayIndexOutOfBoundsException.
				contactAdd.putExtra("phone", conv.getCodigo().split("#")[1].split("@")[0]);
				lIntent.add(contactAdd);
			}
		} 
		else {
			title = conv.getAsunto();
			Intent groupInfo = new Intent();
			groupInfo.putExtra("id", R.string.group_info);
			groupInfo.putExtra("codigoConversacion", conv.getCodigo());
			groupInfo.putExtra("isPrivado", false);
			lIntent.add(groupInfo);
		}
		/*Comprobar si el contacto es cerrable*/
		boolean closable = true;
		if (conv.isTipo(Conversacion.TIPO.PRIVADO))
		{
			try
			{
				Contacto contacto = ChadApplication.INSTANCE.getContacto(conv.getCodigo());
				if (contacto != null) {
					closable = !(contacto.getClosable() == 0);
				}
			}
			catch (Exception e)
			{
				ConnectorManager.notificarExcepcion(e,false);
			}
		}
		if (closable) {
			Intent convDelete = new Intent();
			convDelete.putExtra("id", R.string.delete);
			convDelete.putExtra("isPrivado", conv.isTipo(Conversacion.TIPO.PRIVADO));
			convDelete.putExtra("codigoConversacion", conv.getCodigo());
			lIntent.add(convDelete);
		}
		
		// Only the native context menu shows a header, so the popup has no title.
		if (menu instanceof ContextMenu) {
			((ContextMenu)menu).setHeaderTitle(title);
		}
		ArrayList<MenuItemImpl> menuItemList = new ArrayList<MenuItemImpl>();
		// indice sets the order, so the view, add or group-info entry comes first and delete comes
		// last.
		int indice = 0;
		for(Intent itemIntent : lIntent)
		{
			int itemId = itemIntent.getIntExtra("id", -1);
	        if (menu instanceof ContextMenu) {
	        	ContextMenu cmenu = (ContextMenu) menu;
	        	// getString(itemId) works because every "id" extra set above is a string resource.
	        	android.view.MenuItem mitem = cmenu.add(Menu.NONE, itemId, indice++, getString(itemId));
	        	mitem.setIntent(itemIntent);
	        } 
	        else if (menu instanceof Menu) {
	        	Menu cmenu = (Menu) menu;
	        	MenuItem mitem = cmenu.add(Menu.NONE, itemId, indice++, getString(itemId));
	        	mitem.setIntent(itemIntent);
	        	// MenuBuilder creates MenuItemImpl items, so this cast holds on the popup path.
	        	menuItemList.add((MenuItemImpl)mitem);
	        }
		}
		optionPopupMenuItems = menuItemList;
	}
	
	/**
	 * Uses the item id to pick an action and the attached Intent's extras as its data; itemIntent
	 * must not be null. Returns true when the id is handled, and false for an unknown id or when
	 * the conversation to delete no longer exists.
	 */
	private boolean compatibleOnContextItemSelected(int itemId,Intent itemIntent) {
		boolean result = false;
		final Bundle args = itemIntent.getExtras();
		switch (itemId)
		{
			case R.string.contact_see:
				// isPrivado defaults to true when the extra is missing, and contact_see entries
				// always set it to true.
				if (args.getBoolean("isPrivado",true))
				{
					int personId = args.getInt("personId", -1);
					String codigo = args.getString("codigo");
					String phone = args.getString("phone");
					
					Intent intentIndividual = new Intent(getActivity(), GroupActivity.class);
					// NO_HISTORY drops the contact screen from the back stack once the user leaves
					// it.
					intentIndividual.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intentIndividual.putExtra("individual", true);
					intentIndividual.putExtra("personId", personId);
					intentIndividual.putExtra("codigo", codigo);
					intentIndividual.putExtra("phone", phone);
					intentIndividual.putExtra("telefonoActual", phone);
					startActivity(intentIndividual);
				}
				result = true;
				break;
			case R.string.contact_add:
				/*Versión con intent*/
				Intent contactIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + args.getString("phone")));
				startActivity(contactIntent);
				result = true;
				break;
			case R.string.group_info:
				if (!args.getBoolean("isPrivado",true))
				{
					Intent intentGroup = new Intent(getActivity(), GroupActivity.class);
					intentGroup.putExtra("new", false);
					intentGroup.putExtra("codigoConversacion", args.getString("codigoConversacion"));
					startActivity(intentGroup);
				}
				result = true;
				break;
			case R.string.delete:
				// The conversation is looked up again by code, so a chat removed after the menu
				// was built only logs an error and returns false.
				final Conversacion conv = ChadApplication.INSTANCE.getConversacion(args.getString("codigoConversacion"));
				String mensaje;
				if  (conv == null)
				{
					Log.e("CysaVik","Conversaci\ufffdn a borrar inexistente");
					result = false;
				}
				else
				{
					if (args.getBoolean("isPrivado",true))
					{
						// The contact's name fills the prompt; with no contact or no name an empty
						// string is used.
						Contacto con = ChadApplication.INSTANCE.getContacto(args.getString("codigoConversacion"));
						if (con != null && con.getNombre() != null) 
						{
							mensaje = getString(R.string.ask_delete_conversation,con.getNombre());
						}
						else
						{
							mensaje = getString(R.string.ask_delete_conversation,"");
						}
					}
					else
					{
						mensaje = getString(R.string.ask_leave_group,conv.getAsunto());
					}
					
					// Copied to a final local so the anonymous DialogFragment can capture it.
					final String messageAlert = mensaje;
					
					FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
					 
					// On OK, a private chat is removed from the list and then deleted in the
					// application. A group instead starts LeaveGroupTask, and its row is removed
					// later when CHAT_DELETED_RECEIVED arrives.
					DialogFragment dialog = new DialogFragment() 
						{
							
							@Override
							public Dialog onCreateDialog(Bundle savedInstanceState) 
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(getString(R.string.app_name))
											.setMessage(messageAlert)
		            					.setPositiveButton(getString(android.R.string.ok), new Dialog.OnClickListener()
												                {
		
													                    public void onClick(DialogInterface dialog, int id)
													                    {
													                    	if (args.getBoolean("isPrivado",true))
													                    	{
													                    		runOnUiThread(new Runnable() 
													                    		{
													                    			public void run() 
													                    			{
													                    				// The row is removed on the UI thread before the
													                    				// application-level delete runs.
													                    				adapter.remove(conv);
																								adapter.notifyDataSetChanged();
																						
													                    			}
													                    		});
													                    		
													                    		ChadApplication.INSTANCE.deleteConversacion(args.getString("codigoConversacion"));
													                    	}
													                    	else
													                    	{
													                    		
													                    		try
													                    		{
													                    			// The task gets this fragment. If building or
													                    			// starting it throws, the loading indicator is
													                    			// hidden here; otherwise the receiver hides it on
													                    			// CHAT_DELETED_RECEIVED.
													                    			leaveGroupTask = new LeaveGroupTask(ChadsFragment.this, null, conv);
													                    			leaveGroupTask.execute();
													
													                    		}catch(Exception e) {
													                    			closeLoading();
													                    			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE,e,ChadsFragment.class.getName() + ": Se ha producido un error al intentar abandonar un grupo");
													                    		}
													                    	}
													              	  	}
												                })
												        
												        .setNegativeButton(getString(android.R.string.cancel), new Dialog.OnClickListener()
	                						                {
	                					
	                						                    public void onClick(DialogInterface dialog, int id)
	                						                    {
	                						                        // Cancel only closes the dialog, and
	                						                        // setCancelable(true) lets back also close it
	                						                        // without any action.
	                						                        dismiss();
	                						                    }
	                						                });
										          return builder.create();
									        }
							        
						        };
					        
					 dialog.setCancelable(true);
					 
					 dialog.show(fm, "DELETE_DIALOG_FRAGMENT");
					 result = true;
					 } 
		
				break;
			}
		return result;
	}
		
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Each resume sends a "/Chats" analytics hit.
		ChadApplication.INSTANCE.sendAnalyticsTracker("/Chats");
		
		// Arguments holding both "codigo" and "codigoConv" open DetailActivity on the conversation
		// found by "codigo", or by "codigoConv" if that first lookup fails. Both keys are then
		// removed so later resumes do not open it again.
		if(getArguments() != null
				&& (getArguments().containsKey("codigo") && getArguments().containsKey("codigoConv")))
		{
			Conversacion conversacion = ChadApplication.INSTANCE.getConversacion(getArguments().getString("codigo"));
			if (conversacion == null)
			{
				conversacion = ChadApplication.INSTANCE.getConversacion(getArguments().getString("codigoConv"));
			}
			if (conversacion != null && conversacion.getCodigo() != null)
			{
				Intent i = new Intent(getSherlockActivity(),DetailActivity.class);
				i.putExtra("codigo", conversacion.getCodigo());
				i.putExtra("becomeFromNotification", true);
				startActivity(i);
			}
			getArguments().remove("codigo");
			getArguments().remove("codigoConv");
		}
		
		// Catches up on chat updates that arrived while windowFocus was false.
		if (needRedraw)
		{
			restartAdapter();
		}
		
		// One receiver instance is reused across resumes. It is registered once per action, on
		// the first resume, and unregistered in onDestroy.
		if (msgReceiver == null)
		{
			msgReceiver = new MessageBroadcastReceiver();
			getActivity().registerReceiver(msgReceiver, new IntentFilter(IntentConstants.CHAT_UPDATED_RECEIVED));
			getActivity().registerReceiver(msgReceiver, new IntentFilter(IntentConstants.CONTACT_AVATAR_APP_UPDATED));
			getActivity().registerReceiver(msgReceiver, new IntentFilter(IntentConstants.CONTACT_STATUS_CHAT_UPDATED));
			getActivity().registerReceiver(msgReceiver, new IntentFilter(IntentConstants.CHAT_DELETED_RECEIVED));
			getActivity().registerReceiver(msgReceiver, new IntentFilter(IntentConstants.CHAT_CHANGE_NOTIFICATIONS_RECEIVED));
			getActivity().registerReceiver(msgReceiver, new IntentFilter(C2WSDKIntentConstants.SDK_WEB_SERVICES));
		}
		
		//Llamar al sdk de la publi
		callPubliSdk();
		
		// From here until onPause, chat updates redraw the list at once instead of setting
		// needRedraw.
		windowFocus = true;
	}
	/**
	 * Resumes the external SDK component with argument 0. It is called from onResume and when an
	 * SDK broadcast's type is "1111", and its failures are reported, not rethrown.
	 */
	private void callPubliSdk()
	{
		if (component != null)
		{
			try
			{
				component.onResumeExternalSDK(0);
			}
			catch (Exception e)
			{
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE,e);
			}
		}
	}
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Pairs with callPubliSdk in onResume.
		if (component != null)
		{
			try
			{
				component.onPauseExternalSDK();
			}
			catch (Exception e)
			{
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE,e);
			}
		}
		
		windowFocus = false;
	}
	@Override
	public void onDestroy() 
	{
		// Unregistering here rather than in onPause keeps the receiver live while paused, which is
		// how updates set needRedraw in the background.
		try
		{
			if(msgReceiver != null)
			{
				getActivity().unregisterReceiver(msgReceiver);
				msgReceiver = null;
			}
		}
		catch (Exception e)
		{
			ConnectorManager.notificarExcepcion(e,false);
		}
		
		super.onDestroy();
	}

	/**
	 * A single receiver handles all six registered actions, most of which carry a "codigo" extra
	 * naming the conversation. Any exception in onReceive is caught and reported, so one bad
	 * broadcast cannot stop the app.
	 */
	class MessageBroadcastReceiver extends BroadcastReceiver
	{

		private final static String TAG = "CysaVik-ChadsFragment-MessageBroadcastReceiver";

		@Override
		public void onReceive(Context paramContext, Intent paramIntent)
		{
			try 
			{
				String action = paramIntent.getAction();
				final String codigo = paramIntent.getStringExtra("codigo");
				// Clears the chat's writing state, redraws or defers depending on windowFocus, and
				// refreshes the main activity's badge when one exists.
				if (IntentConstants.CHAT_UPDATED_RECEIVED.equals(action))
				{							
					Conversacion conv = ChadApplication.INSTANCE.getConversacion(codigo);
					if (conv != null)
					{
						conv.setWritting(false);
						conv.setHandlerWritting(null);
					}
					
					Log.i(TAG,"Refrescando lista de chats");
					if(windowFocus)
						restartAdapter();
					else
						needRedraw = true;
					
					if (ChadApplication.INSTANCE.getMainActivity() != null){
						ChadApplication.INSTANCE.getMainActivity().updateBadge();
					}
					
				}
				else if (IntentConstants.CONTACT_STATUS_CHAT_UPDATED.equals(action))
				{
					final int status = paramIntent.getIntExtra("status", -1);
					// Only status 3 is handled; any other value, including the default of -1, is
					// ignored.
					if (status == 3)
					{//Conversación activa y mostrar que el contacto está escribiendo
						final Conversacion conv = ChadApplication.INSTANCE.getConversacion(codigo);
						if (conv != null && adapter != null)
						{
							conv.setWritting(true);
							runOnUiThread(new Runnable() 
							{
								public void run() 
								{
									adapter.notifyDataSetChanged();
									
									//Poner en marcha el timer para dejar de aparecer el texto de que el otro usuario está escribiendo
									if (conv.getHandlerWritting() == null)
									{
										conv.setHandlerWritting(new Handler());
										conv.getHandlerWritting().postDelayed(new Runnable() 
										{
											
											public void run()
											{
												conv.setWritting(false);
												conv.setHandlerWritting(null);
												
												if (adapter != null)
												{
													adapter.notifyDataSetChanged();
												}
											}
										}, 2 * 1000); //2 segundos
									}
									
								}
							});
						}
					}
				}
				else if(IntentConstants.CHAT_DELETED_RECEIVED.equals(action))
				{ 
					// With no code, nothing is removed and the loading indicator stays shown.
					if (codigo != null)
					{
						final Conversacion conv = ChadApplication.INSTANCE.getConversacion(codigo);
						if (conv != null)
						{
							if (adapter != null)
							{
								runOnUiThread(new Runnable() {
									public void run() {
										adapter.remove(conv);
										adapter.notifyDataSetChanged();

									}
								});
							}
							
						}
						
						// Only a task that still holds a timer handler is stopped and cleared,
						// while the loading indicator is hidden for every coded broadcast.
						if (leaveGroupTask != null && leaveGroupTask.getTimerHandler() != null)
						{
							leaveGroupTask.deleteTimer();
							leaveGroupTask = null;
						}
						closeLoading();
					}
					
				}
				else if (IntentConstants.CHAT_CHANGE_NOTIFICATIONS_RECEIVED.equals(action)) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					notifGroups = preferences.getInt("notifGroups",2);		
					notifIndividuals = preferences.getInt("notifIndividuals",2);
					restartAdapter();
				}
				else if (IntentConstants.CONTACT_AVATAR_APP_UPDATED.equals(action)) 
				{
					// Only visible rows are searched for the matching code, and the match is
					// updated through its child view at pos - start. For example, if the first
					// visible position is 5 and the match is at 7, child 2 is updated.
					final Conversacion conv = ChadApplication.INSTANCE.getConversacion(codigo);
					if (conv != null)
					{
						try
						{
							final ListView list = getListView();
							final int start = list.getFirstVisiblePosition();
							int fin = list.getLastVisiblePosition();
							for(int i=start;i<=fin;i++)
							{
								final Conversacion c = (Conversacion)list.getItemAtPosition(i);
								if (c != null && c.getCodigo() != null && c.getCodigo().equals(codigo))
								{
										final Contacto contacto = ChadApplication.INSTANCE.getContacto(codigo);
										final int pos = i;
										runOnUiThread(new Runnable() {
											public void run() {
												
												View view =  list.getChildAt(pos - start);

												ImageView avatar = ((ChadsListAdapter.ViewHolder)view.getTag()).avatar;
												ImageUtils.displayImage(c, contacto, avatar);
												// The full refresh afterwards rebinds every row as
												// well.
												if (adapter != null){
													adapter.notifyDataSetChanged();
												}
											}
										});
									break;
								}
							}
						}
						catch (Exception e)
						{
							ConnectorManager.notificarExcepcion(e);
							if (adapter != null){
								runOnUiThread(new Runnable() {
									public void run() {
										adapter.notifyDataSetChanged();
									}
								});
							}
						}
					}
				}
				else if (C2WSDKIntentConstants.SDK_WEB_SERVICES.equals(action))
				{
					// Only a type of "1111" runs callPubliSdk again; other SDK broadcasts are
					// ignored.
					if (paramIntent.hasExtra("type"))
					{
						String type = paramIntent.getStringExtra("type");
						if ("1111".equals(type))
						{
							callPubliSdk();
						}
					}
				}
			}
			catch (Exception e)
			{
				ConnectorManager.notificarExcepcion(e);
			}
		}
	}
	
	@Override
	protected C2WListAdapter getAdapterInstance() 
	{
		// Takes a snapshot of the application's conversation map, sorted in Conversacion's natural
		// order; conversations added later appear only in the next adapter built.
		Collection<Conversacion> convs = ChadApplication.INSTANCE.getHshConv().values();
		ArrayList<Conversacion> lConv = new ArrayList<Conversacion>();
		lConv.addAll(convs);
		Collections.sort(lConv);
		// Copied into a C2WBean list because the adapter constructor takes that type.
		ArrayList<C2WBean> data = new ArrayList<C2WBean>();
		data.addAll(lConv);
		myListAdapter = new ChadsListAdapter(getActivity(), R.layout.row, data);
		return myListAdapter;
	}
	@Override
	protected int getLayout() 
	{
		return R.layout.fragment_chads_layout;
	}
	@Override
	public int getFragmentTitle() 
	{
		return R.string.com_fusiontic_chads;
	}
	
	/*Private methods*/
	private void closeLoading()
	{
		try
		{
			((C2WActivity)getActivity()).hideLoading();
		}
		catch(Exception e)
		{
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE,e,ChadsFragment.class.getName() + ": hideLoading al eliminar grupo");
		}		
	}
	
	/*Contextual menu support*/
	private ArrayList<MenuItemImpl> optionPopupMenuItems; 
	
	// =====================================================
	// CysaVik Component Methods
	// =====================================================
	private CysaVikComponent component;

	// =====================================================
	// Inner and Anonymous Classes
	// =====================================================
	
	private class ChadsListAdapter extends C2WListAdapter
	{

		/**
		 * Resolved when the adapter is built, so the fragment must be attached to an activity at
		 * that point.
		 */
		private LayoutInflater inflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ChadsListAdapter(Context context, int textViewResourceId,ArrayList<C2WBean> objects)
		{
			super(context, textViewResourceId,objects);
		}

		/**
		 * Rows are reused through their ViewHolder tags; a recycled view with no tag is inflated
		 * again.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			ViewHolder holder;
			if(rowView==null || rowView.getTag() == null)
			{
				rowView = inflater.inflate(R.layout.fragment_chads_row_layout, parent, false);	
				
				holder = new ViewHolder();
				holder.avatar = (ImageView)rowView.findViewById(R.id.avatar);
				holder.textTitle = ((TextView) rowView.findViewById(R.id.textTitle));
				holder.textSubject = ((TextView) rowView.findViewById(R.id.textSubject));
				holder.textDate = ((TextView) rowView.findViewById(R.id.textDate));
				holder.textUnread = ((TextView) rowView.findViewById(R.id.textUnread));
				holder.textMore = (android.widget.ImageView) rowView.findViewById(R.id.textMore);
				holder.textMoreLayout = (RelativeLayout) rowView.findViewById(R.id.textMoreLayout);
				holder.imgMute = (ImageView)rowView.findViewById(R.id.imgMute);
				rowView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)rowView.getTag();
			}
			final Conversacion conversacion = (Conversacion) this.getItem(position);
			
			Contacto contacto = ChadApplication.INSTANCE.getContacto(conversacion.getCodigo());
			// A private conversation with no stored contact gets a blank row of its own, so no
			// avatar, date, badge or listener of a recycled row stays on it.
			if (conversacion.getTipo().equals(Conversacion.TIPO.PRIVADO) && contacto == null) //Si no es privado es un grupo
			{
				rowView = inflater.inflate(R.layout.fragment_chads_row_layout, parent, false);
			}
			else
			{
				ImageUtils.displayImage(conversacion, contacto, holder.avatar);
				
				String stringName;
				// contacto is not null here, because a private chat with no contact took the
				// blank-row branch.
				if (conversacion.getTipo().equals(Conversacion.TIPO.PRIVADO)){
					stringName = contacto.getNombre();
				}else{
					stringName = conversacion.getAsunto();
				}
				holder.textTitle.setText(Emoji.replaceEmoji(stringName));
				
				if (conversacion.isWritting())
				{
					holder.textSubject.setTextColor(ChadsFragment.this.getResources().getColor(R.color.green));
					holder.textSubject.setText(getString(R.string.com_fusiontic_escribiendo));
				}
				else
				{
					holder.textSubject.setTextColor(ChadsFragment.this.getResources().getColor(R.color.grey_dark));
					holder.textSubject.setText(Emoji.replaceEmoji(conversacion.getUltimoMensaje()));
				}
				
				// A conversation whose date equals DateUtils.DATE_FAKE shows no date.
				if (DateUtils.DATE_FAKE.equals(conversacion.getFechaMensaje()))
				{
					holder.textDate.setText("");
					holder.textDate.setVisibility(View.INVISIBLE);
				}
				else
				{
					// The formatted time is split at spaces. If the first part is found in today's
					// value the time part is shown, if it is found in yesterday's value the "ayer"
					// string is shown, and otherwise the date part is shown; a missing time part
					// leaves the date blank.
					String[] day = DateUtils.getTimeDBWithoutSeconds(conversacion.getFechaMensaje()).split(" ");
					try
					{
						if (DateUtils.getCurrentTimeDB().contains(day[0]))
						{
							holder.textDate.setText(day[1]);
						}
						else if (DateUtils.getYesterdayDB().contains(day[0]))
						{
							holder.textDate.setText(getString(R.string.ayer));
						}
						else
						{
							holder.textDate.setText(day[0]);
						}
					}
					catch(ArrayIndexOutOfBoundsException ex)
					{
						holder.textDate.setText("");
					}
					holder.textDate.setVisibility(View.VISIBLE);
				}
				
				
				
				// The unread count is a numeric string, and a non-numeric value throws
				// NumberFormatException. At zero the badge is hidden and, from API 11, the more
				// icon opens the popup; above zero the badge shows the count and the more icon is
				// hidden with no listener.
				if (Integer.parseInt(conversacion.getNumMensajesSinLeer()) == 0 )
				{
					final View rowViewMore = holder.textMoreLayout;
					holder.textUnread.setVisibility(View.INVISIBLE);
					if(android.os.Build.VERSION.SDK_INT >= 11){
						holder.textMore.setVisibility(View.VISIBLE);
						holder.textMore.setOnClickListener(new View.OnClickListener() 
						{
							@SuppressWarnings("rawtypes")
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) 
							{
								// A fresh MenuBuilder is filled by compatibleOnCreateContextMenu,
								// which also sets optionPopupMenuItems for MenuAdapter; the row's
								// more layout is both the anchor and rowViewMore.
								MenuBuilder mb = new MenuBuilder(getSherlockActivity());
								compatibleOnCreateContextMenu(mb,conversacion);
								ConversacionPopupHelper mbHelper = new ConversacionPopupHelper(getSherlockActivity(),mb,rowViewMore,inflater, rowViewMore,mb);
								mbHelper.show();
							}
							
						});
					}
					
				}
				else
				{
					holder.textUnread.setText(conversacion.getNumMensajesSinLeer());
					holder.textUnread.setVisibility(View.VISIBLE);
					
					holder.textMore.setVisibility(View.INVISIBLE);
					holder.textMore.setOnClickListener(null);
				}
				
				
				// A new listener on each bind captures this row's conversation. Opening a chat
				// that has unread messages sets needRedraw so the list refreshes on return.
				rowView.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View paramView) 
					{
						try
						{
							if (conversacion != null && conversacion.getCodigo() != null)
							{
								int numM = Integer.parseInt(conversacion.getNumMensajesSinLeer());
								if (numM > 0) 
								{
									needRedraw = true;
								}
								Intent i = new Intent(getSherlockActivity(),DetailActivity.class);
								i.putExtra("codigo", conversacion.getCodigo());
								startActivity(i);
							}
						}
						catch (Exception e)
						{
							ConnectorManager.notificarExcepcion(e);
						}
					}
				});
				// Long-press menus come from the ListView registration, so the row itself keeps no
				// context-menu listener.
				rowView.setOnCreateContextMenuListener(null);
				
				// For groups, alerts of 2 shows imgMute and alerts of 1 hides it; any other value,
				// including -1 when alerts is null, defers to notifGroups being 1 or 2. For
				// example, null alerts with notifGroups of 2 hides imgMute; non-numeric alerts
				// throws NumberFormatException.
				boolean canNotification = false;
				if (conversacion.getTipo() == Conversacion.TIPO.GRUPO)
				{
					String val = conversacion.getAlerts();
					int valor = -1;
					if (val != null) 
					{
						valor = Integer.parseInt(val);
					}
					if (valor != 2) 
					{
						if (valor == 1)
						{
							canNotification = true;
						}
						else
						{
							if (notifGroups == 1 || notifGroups == 2)
							{
								canNotification = true;
							}
						}
					}
				}
				else
				{
					if (notifIndividuals == 1 || notifIndividuals == 2)
					{
						canNotification = true;
					}
				}
				
				if (canNotification)
				{
					holder.imgMute.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.imgMute.setVisibility(View.VISIBLE);
				}
			}
			return rowView;
		}
		
		/**
		 * 
		 * Popup show in ListView Optimizada
		 * 
		 */
		private final class ConversacionPopupHelper extends MenuPopupHelper
		{
			
			/**
			 * mAdapter and mPopup are created in show, so onDismiss and onItemClick rely on show
			 * having run first.
			 */
			private MenuAdapter mAdapter;
			private IcsListPopupWindow mPopup;
			private final LayoutInflater inflater;
			private final View rowViewMore;
			private final MenuBuilder mb;
			private ConversacionPopupHelper(Context context, MenuBuilder menu,
					View anchorView, LayoutInflater inflater,
					View rowViewMore, MenuBuilder mb) {
				super(context, menu, anchorView);
				this.inflater = inflater;
				this.rowViewMore = rowViewMore;
				this.mb = mb;
				
			}
			
			/**
			 * Sends the choice to the fragment's onContextItemSelected, the same handler long
			 * presses use, and then closes the popup.
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				MenuItem itm = mb.getItem(position);
				onContextItemSelected(itm);
				onDismiss();
			}
			
			@Override
			public void onDismiss() {
				// Dismisses the window and then closes the MenuBuilder the popup was built from.
				mPopup.dismiss();
				mb.close();
			}
			
		    /**
		     * Measures the width of the given list adapter's content.
		     */
		    private int measureContentWidth(ListAdapter adapter) {
		        // Menus don't tend to be long, so this is more sane than it looks.
		        int width = 0;
		        View itemView = null;
		        int itemType = 0;
		        final int widthMeasureSpec =
		                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		        final int heightMeasureSpec =
		                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		        final int count = adapter.getCount();
		        // Each item is measured without limits, and an item view is reused only while
		        // consecutive items share a view type.
		        for (int i = 0; i < count; i++) {
		            final int positionType = adapter.getItemViewType(i);
		            if (positionType != itemType) {
		                itemType = positionType;
		                itemView = null;
		            }

		            // A new FrameLayout acts as the measuring parent for each item.
		            ViewGroup measureParent = new FrameLayout(getSherlockActivity());

		            itemView = adapter.getView(i, itemView, measureParent);
		            itemView.measure(widthMeasureSpec, heightMeasureSpec);

		            width = Math.max(width, itemView.getMeasuredWidth());
		        }

		        return width;
		    }
		    
		    @Override
			public void show() 
			{
		        // Builds its own popup, with the content width set to the widest item capped at
		        // the larger of half the screen width and the preferred dialog width. For example,
		        // a 720 px screen and a 320 px dimension give a cap of 360, so 400 px items are
		        // shown 360 px wide.
		        mPopup = new IcsListPopupWindow(getSherlockActivity(), null, R.attr.popupMenuStyle);
		        mPopup.setOnDismissListener(this);
		        mPopup.setOnItemClickListener(this);
		        mAdapter = new ConversacionPopupHelper.MenuAdapter(mb);
		        mPopup.setAdapter(mAdapter);
		        mPopup.setModal(true);
		        mPopup.setAnchorView(rowViewMore);
		        final int mPopupMaxWidth = Math.max(getResources().getDisplayMetrics().widthPixels / 2,
		                getResources().getDimensionPixelSize(R.dimen.abs__config_prefDialogWidth));
		        mPopup.setContentWidth(Math.min(measureContentWidth(mAdapter), mPopupMaxWidth));
		        mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		        mPopup.show();

		        // The key listener is set after show because the popup's list view exists only
		        // then.
		        mPopup.getListView().setOnKeyListener(this);
		    }
		    
		    /**
		     * Items come from optionPopupMenuItems, not from the menu passed in. An expanded item
		     * is hidden: with 3 items and item 1 expanded, getCount returns 2 and position 1 maps
		     * to index 2.
		     */
		    class MenuAdapter extends BaseAdapter {
		        private int mExpandedIndex = -1;

		        public MenuAdapter(MenuBuilder menu) {
		            findExpandedIndex();
		        }

		        public int getCount() {
		            final ArrayList<MenuItemImpl> items =ChadsFragment.this. optionPopupMenuItems;
		            return mExpandedIndex < 0 ? items.size() : items.size() - 1;
		        }

		        public MenuItemImpl getItem(int position) {
		            final ArrayList<MenuItemImpl> items = ChadsFragment.this. optionPopupMenuItems;
		            return items.get(mExpandedIndex >= 0 && position >= mExpandedIndex ? position + 1 : position);
		        }

		        public long getItemId(int position) {
		            return position;
		        }

		        public View getView(int position, View convertView, ViewGroup parent) {
		            if (convertView == null) {
		                convertView = inflater.inflate(R.layout.abs__popup_menu_item_layout, parent, false);
		            }

		            final MenuView.ItemView itemView = (MenuView.ItemView) convertView;
		            itemView.initialize(getItem(position), 0);
		            return convertView;
		        }

		        void findExpandedIndex() {
		            // Compares by identity against mb's expanded item; -1 means that no item is
		            // hidden.
		            final MenuItemImpl expandedItem = mb.getExpandedItem();
		            if (expandedItem != null) {
		                final ArrayList<MenuItemImpl> items = ChadsFragment.this.optionPopupMenuItems;
		                final int count = items.size();
		                for (int i = 0; i < count; i++) {
		                    final MenuItemImpl item = items.get(i);
		                    if (item == expandedItem) {
		                        mExpandedIndex = i;
		                        return;
		                    }
		                }
		            }

		            mExpandedIndex = -1;
		        }
		    }
		}
		
		
		/** Vista optimizada */
	    class ViewHolder {
	        /**
	         * Cached child views of a row, kept as the row's tag; the avatar branch of the
	         * receiver reads avatar from it directly.
	         */
	        TextView textTitle;
	        TextView textSubject;
	        TextView textDate, textUnread;
	        ImageView textMore;
	        RelativeLayout textMoreLayout;
	        ImageView avatar;
	        ImageView imgMute;
	    }
	}

	
}
