/*
 * Shows a history of payment months grouped under year headers, each month with a status fetched
 * from the server. Every resume starts a RefreshTask that reads the months from the local database
 * and asks the server for their statuses. The task then rebuilds pagos as month rows plus one
 * header row per year, sorted by Pago's own ordering. HistoryAdapter renders headers and months as
 * two row types, and tapping any month except the current one opens IncomeFragment with that
 * month's group and flags. If the server answers but no months come back, a dialog is shown and
 * the screen is popped.
 */
package com.cysavik.CysaVik.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.EstadosPago;
import com.cysavik.CysaVik.base.entity.Pago;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.base.ui.C2WFragmentList;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.MapperManager;
import com.cysavik.CysaVik.utils.C2WAsyncTask;
import com.cysavik.CysaVik.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncomeHistoryFragment extends C2WFragmentList {
	/**
	 * Rows for the list: month entries whose group has the form "MM-yyyy" and year headers whose
	 * group is just the year. RefreshTask replaces this field with a new list, and
	 * getAdapterInstance wraps whatever list the field holds at the moment it is called.
	 */
	private ArrayList<C2WBean> pagos;
	/**
	 * Status table from the server, keyed by status code; filled by RefreshTask and read by
	 * getView.
	 */
	private HashMap<Integer, EstadosPago> estados;
	private View view;
	private RefreshTask refreshTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pagos = new ArrayList<C2WBean>();		

		view = super.onCreateView(inflater, container, savedInstanceState);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ChadApplication.INSTANCE.sendAnalyticsTracker("/Historial");
		// A new task is started on every resume, so statuses are fetched again each time the
		// screen returns.
		refreshTask = new RefreshTask(this, view);
		refreshTask.execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a running refresh so its result is not applied to a destroyed fragment;
		// onPostExecute also checks isCancelled.
		if (refreshTask != null && !refreshTask.isCancelled()) {
			refreshTask.cancel(true);
		}
	}
	
	@Override
	protected C2WListAdapter getAdapterInstance() {
		return new HistoryAdapter(getSherlockActivity().getApplicationContext(), R.layout.income_daily_row, pagos);
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_income_history_layout;
	}

	@Override
	public int getFragmentTitle() {
		return R.string.com_fusiontic_historial;
	}
	
	/**
	 * Renders pagos as year header rows or clickable month rows.
	 */
	class HistoryAdapter extends C2WListAdapter {

		int[] meses = {R.string.com_fusiontic_enero, R.string.com_fusiontic_febrero, R.string.com_fusiontic_marzo, R.string.com_fusiontic_abril,
				R.string.com_fusiontic_mayo, R.string.com_fusiontic_junio, R.string.com_fusiontic_julio, R.string.com_fusiontic_agosto,
				R.string.com_fusiontic_septiembre, R.string.com_fusiontic_octubre, R.string.com_fusiontic_noviembre, R.string.com_fusiontic_diciembre};

		private static final int INCOME_YEAR = 0;
		private static final int INCOME_MONTH = 1;
		
		public HistoryAdapter(Context context, int textViewResourceId,
				ArrayList<C2WBean> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Obtener el viewType para realizar la lógica de inflación en el getView
			return !((Pago) getItem(position)).getGrupo().contains("-") ? INCOME_YEAR : INCOME_MONTH;
		}
		
		/**
		 * Reuses the recycled row and its ViewHolder when convertView is given; otherwise it
		 * inflates the layout and tags the new row with a fresh holder. Reuse relies on the list
		 * passing back a row of the same view type, which getViewTypeCount and getItemViewType
		 * provide.
		 */
		private ViewHolder inflateView(View convertView, ViewGroup parent, int layout){
			ViewHolder vh = null;
	        
	        if (convertView == null) {
	        	View row;
	            LayoutInflater inflater = (LayoutInflater)
	            		getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(layout, parent, false);
	
	            vh = new ViewHolder();
	            row.setTag(vh);
	            vh.row = row;
	        } else {
	            vh = (ViewHolder) convertView.getTag();
	        }
	        
	        return vh;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Pago pago = (Pago) getItem(position);
			ViewHolder vh = null;
			
			switch (getItemViewType(position)) {
				case INCOME_YEAR:
					String year = pago.getGrupo();
					vh = inflateView(convertView, parent, R.layout.fragment_income_history_row_year_layout);
					vh.year = (TextView) vh.row.findViewById(R.id.textYear);
					vh.year.setText(year);					
					break;
				case INCOME_MONTH:
					String month = pago.getMes();
					int numMes = Integer.parseInt(month)-1; //El array de meses empieza en 0 por lo que hay que restar 1 al numero de mes recibido
					// Out-of-range months fall back to the first entry; e.g. "00" gives -1 and
					// "13" gives 12, and both display meses[0].
					if (numMes < 0 || numMes > 11){
						numMes = 0;
					}
					month = getString(meses[numMes]);
					vh = inflateView(convertView, parent, R.layout.fragment_income_history_row_month_layout);
					vh.month = (TextView) vh.row.findViewById(R.id.textMonth);
					vh.status = (TextView) vh.row.findViewById(R.id.textStatus);
					vh.arrow = (ImageView) vh.row.findViewById(R.id.btnIncome);
					// Grey text and an empty status are the starting state, needed because a
					// recycled row may still show another month's text and color.
					int textColor = getResources().getColor(R.color.grey);
					String textStatus = "";
					
					vh.month.setText(month);
					
					vh.status.setTextColor(textColor);
					vh.status.setText(textStatus);
					
					boolean canRequestable = false;
					boolean outInterval = false;
					boolean currentMonth = false;
					
					try{												
						EstadosPago es = estados.get(pago.getEstado());
						
						// Status code 7 marks the month as out of interval; this flag is passed to
						// IncomeFragment as "out_interval".
						if (es != null && es.getCode()==7){
							outInterval = true;
						}
						else{
							outInterval = false;
						}
						
						// Matches today's month and year in "MM" and "yyyy" form; such a row gets
						// the in-progress label, a hidden arrow and no click listener.
						if((pago.getMes().equalsIgnoreCase(DateUtils.dateToString(new Date(), "MM")) && !pago.getAno().equalsIgnoreCase("")
								&& pago.getAno().equalsIgnoreCase(DateUtils.dateToString(new Date(), "yyyy")))){
							currentMonth = true;
							vh.status.setText(getResources().getString(R.string.com_fusiontic_mesEnCurso));
							vh.status.setTextColor(getResources().getColor(android.R.color.darker_gray));
							if(vh.arrow!=null) vh.arrow.setVisibility(View.INVISIBLE);
						}
						else{	
							if(vh.arrow!=null) vh.arrow.setVisibility(View.VISIBLE);
							if(es!=null){
								if(es.getDescription()!=null) vh.status.setText(es.getDescription());
								// The server color is a hex string without "#". An invalid one
								// throws and is caught below, which also skips the requestable
								// check and leaves the row not requestable.
								if(es.getColor()!=null) vh.status.setTextColor(Color.parseColor("#"+es.getColor()));																
							}
						}	
						
						// Only a status with requestable 1 sets the "requestable" flag passed on
						// tap.
						if(es!=null && es.getRequestable()==1){
							canRequestable = true;
						}
					}catch(Exception e) {
						ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
					}
					
					// Copied to finals so the click listener can capture them.
					final boolean canReq = canRequestable; 
					final boolean outInt = outInterval; 
					
					// Clearing the listener matters because a recycled row may still hold another
					// month's listener.
					if(currentMonth)
						vh.row.setOnClickListener(null);
					else{
						vh.row.setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View v) {
						    	Fragment incomeFragment = new IncomeFragment();
						    	
					    		Bundle args = new Bundle();
					    		args.putString("grupo", pago.getGrupo());
					    		args.putBoolean("requestable", canReq);
					    		args.putBoolean("out_interval", outInt);
					    		incomeFragment.setArguments(args);
					    		((C2WActivity)getSherlockActivity()).setFragment(incomeFragment, true);
						    }
						});
					}
		            break;
				default:
					return null;
			}
			
			return vh.row;
		}
		
		class ViewHolder {
	        View row;
	        TextView year;
	        
	        TextView month;
	        TextView status;
	        ImageView arrow;
	    }
		
	}

	private class RefreshTask extends C2WAsyncTask {

		public RefreshTask(Fragment fragment, View button) {
			super(fragment, button);
		}

		DBManager dbManager = DBManager.getInstance();
		
		@Override
		protected Object doInBackground(Object... params) {
			Pago p;
			// The field is replaced with a fresh list on the background thread before any rows are
			// added.
			pagos = new ArrayList<C2WBean>();
			HashMap<String, Integer> pagosMap = new HashMap<String, Integer>();
			HashMap<String, String> year_months = new HashMap<String, String>();
			
			// Months are read from the local database and sent to the server, whose reply supplies
			// both the status table and the per-month statuses.
			HashMap<String, HashMap<String, String>> movimientos = dbManager.getListadoMeses("0");
	
			JSONObject json = ConnectorManager.getEstadosPago2(ChadApplication.INSTANCE, movimientos);
			estados = MapperManager.mapEstados(json);
	        
	        HashMap<String, Integer> estadosPago;
	
	        JSONArray jsonArray = new JSONArray();
	        if (json != null) {
	        	try {
					jsonArray = json.getJSONArray("requestedPayments");
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(e);
				}
				// Maps "requestedPayments" to group and status code; if the array cannot be read,
				// the exception is reported and an empty array is mapped instead.
				estadosPago = MapperManager.mapEstadosPago2(jsonArray);
				if (estadosPago != null && estadosPago.size() > 0) {
				    Set<String> pagosSetRetornados = estadosPago.keySet();
				    for(String grupo : pagosSetRetornados){
				    	if(grupo!=null && !grupo.equals("")){
					        //Porque el grupo es del tipo "MM-yyyy", el divisor es "-", se meten los grupos
					    	p = new Pago(grupo, estadosPago.get(grupo));
					    	
					        pagos.add(p);
				            
				            // Get the year of the group
				            String year = grupo.split("-")[1];
				            
				            // If the year exists let's do nothing
				            if (pagosMap.containsKey(year))
				                continue;
				            
				            // A non-numeric year keeps its month row but gets no header row.
				            try {
				            	int nYear = Integer.parseInt(year);
					            
					            pagosMap.put(year, nYear);
					            
					            p = new Pago(year, 0);
					            
					            pagos.add(p);
				            } catch(NumberFormatException e) {
				            	// Año mal formado; no hacer nada.
				            }
				    	}
				    }
				    
				    // Sort
				    Collections.sort(pagos);
				} 
	        }
			// Returning the raw response lets onPostExecute tell a failed request (null) from an
			// empty result.
			return json;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			try{
				// Applies results only if the task was not cancelled and the fragment is still
				// attached, since getActivity and resources are used below.
				if (!isCancelled() && IncomeHistoryFragment.this.isAdded()) {
					super.onPostExecute(result);
					
					if (result != null) {
						// A reply with no rows shows the dialog and leaves the screen; a null
						// reply does neither.
						if (pagos == null || pagos.size()==0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(getString(R.string.mes_en_curso));
							builder.setPositiveButton(
								getResources().getString(R.string.com_fusiontic_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {									
										dialog.dismiss();
									}
								});
							builder.setCancelable(true);
							AlertDialog ad = builder.create();
							ad.show();
							
							// Go back to the previous screen
							getFragmentManager().popBackStack();
						}
						else
							restartAdapter();
					}
				}
			}catch(Exception e) {
					ConnectorManager.notificarExcepcion(e);
			}
		}
		
	}
	
}
