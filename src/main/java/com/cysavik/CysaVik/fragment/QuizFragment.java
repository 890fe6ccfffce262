/*
 * Loads quiz questions for the current group in the background and shows them in a list, or skips
 * to the collect screen when there are none. The load response also replaces the application-wide
 * foundation list and can name an active foundation, which is passed on to the collect screen. The
 * payment button first checks that every question has a non-empty answer. If so, and a connection
 * is available, it sends the answers and moves to the collect screen on success.
 */
package com.cysavik.CysaVik.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.Pregunta;
import com.cysavik.CysaVik.base.ui.C2WFragmentList;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.base.ui.QuizAdapter;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.MapperManager;
import com.cysavik.CysaVik.utils.C2WAsyncTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class QuizFragment extends C2WFragmentList {
	/**
	 * Mapped questions, null until the load finishes; stays null when the response is null.
	 */
	private ArrayList<Pregunta> preguntas;
	private Button btnPayment;
	private String grupo;
	protected JSONObject jsonTemp;
	private String fundacion;
	private String saldo;
	private String TAG ="QuizFragment";
	
	@Override
	protected C2WListAdapter getAdapterInstance() {
        // Until the load completes there are no questions, so the adapter starts with an empty
        // list instead of failing on null.
        if (preguntas == null)
            preguntas = new ArrayList<Pregunta>();
		//Adapter
        ArrayList<C2WBean> preguntasBean =new ArrayList<C2WBean>();
        // Built from the current questions each time, so the restartAdapter call after loading
        // shows the loaded list.
        preguntasBean.addAll(preguntas);
    	return new QuizAdapter(getSherlockActivity(), R.layout.quiz_row, preguntasBean);
	}

	@Override
	protected int getLayout() {
		return R.layout.quiz;
	}

	@Override
	public int getFragmentTitle() {
		return R.string.collect;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// The same argument Bundle is later handed on to CollectFragment, so these values travel
		// with it.
		grupo = this.getArguments().getString("grupo");		
		saldo = this.getArguments().getString("saldo");	
		
		// load the questions on a worker thread, then show them on the UI thread
		execute(new C2WAsyncTask(this, null) {

			@Override
			protected Object doInBackground(Object... params) {
				// Kept in the field because onPostExecute reads jsonTemp rather than its result
				// parameter.
				jsonTemp = ConnectorManager.getPreguntasFundaciones(ChadApplication.INSTANCE);
				return jsonTemp;
			}

			@Override
			protected void onPostExecute(Object result, Boolean needHideLoading) {
				super.onPostExecute(result, needHideLoading);
				try {
					JSONObject json = jsonTemp;	
					if(json!=null){
						// Replaces the foundation list held on the application instance, which
						// other screens can read.
						if(json.has("fundaciones"))
						  ChadApplication.INSTANCE.fundaciones =  MapperManager.mapFundaciones(json.getJSONArray("fundaciones"));
						
						if(json.has("fundacionActiva"))
							fundacion = json.getString("fundacionActiva");
						
						// Unlike the two optional keys, "preguntas" is read without a has() check:
						// a missing key throws, and the catch below reports it and closes the
						// activity.
						preguntas = MapperManager.mapPreguntas(json.getJSONArray("preguntas"));
						
					}
					
					// A null response also ends here, because preguntas is then still null.
					if(preguntas==null || preguntas.size() ==0){				
						goToCollect();
						
					}else{
						
						restartAdapter();
						
					}
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
					getActivity().finish();
				}
			}
		});
	    
	}
	
	
	
	private void goToCollect(){
		CollectFragment fragment = new CollectFragment();
		
		// This fragment's own arguments are reused, so grupo and saldo reach CollectFragment along
		// with fundacion when it was known.
		Bundle args = this.getArguments();
		
		if(fundacion!=null){
			args.putString("fundacion", fundacion);
		}
		
		fragment.setArguments(args);
                
        // The quiz is replaced inside the collect_fragment container, so back navigation does not
        // return to it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.collect_fragment, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); 
        ft.commit();
                
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		 View view = super.onCreateView(inflater, container, savedInstanceState);
	    
		 btnPayment = (Button)view.findViewById(R.id.btnPayment);
	       if(btnPayment!=null){ 
	    	   btnPayment.setOnClickListener(btnClickListener);
	       }
	    
		return view;
	}
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (v.equals(btnPayment)) {
				boolean isOk = true;
		        
		    	// Stops at the first question whose answer is empty; one gap is enough to block
		    	// sending.
		    	for(int i = 0; i < adapter.getCount(); ++i){
		    		if (((QuizAdapter)adapter).getRespuestaByPosition(i).equalsIgnoreCase("")){
		    			isOk = false;
		    			break;
		    		}
		    	}
		        
		    	if(isOk){
		    		//envia respuestas al backend !!
		    		if(ChadApplication.INSTANCE.isInternet()){
		    			// Sent on a worker thread; the button waits disabled for the answer.
		    			execute(new C2WAsyncTask(QuizFragment.this, btnPayment) {

		    				@Override
		    				protected Object doInBackground(Object... params) {
		    					// Returns true or false for success; onPostExecute casts it to
		    					// Boolean.
		    					return ConnectorManager.enviarRespuestas(ChadApplication.INSTANCE, ((QuizAdapter)adapter).getRespuestas());
		    				}

		    				@Override
		    				protected void onPostExecute(Object ok, Boolean needHideLoading) {
		    					super.onPostExecute(ok, needHideLoading);
		    					// On true the quiz is done and the collect screen follows; on
		    					// false the same disconnected message as the offline case is
		    					// shown.
		    					if((Boolean) ok){
		    						//si ok se cambia de fragment
		    						goToCollect();
		    					}else{
		    						Toast.makeText(getActivity(), getResources()
										.getString(R.string.error_disconnected_from_server), Toast.LENGTH_SHORT).show();
		    					}
		    				}
		    			});
		    		}else{
		    			// Offline is detected before any request is started, so nothing is sent.
		    			Toast.makeText(getActivity(), getResources()
								.getString(R.string.error_disconnected_from_server), Toast.LENGTH_SHORT).show();
		    		}
		        	
		    	}else{
		    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(QuizFragment.this.getResources().getString(R.string.com_fusiontic_camposObligatorios));
					builder.setPositiveButton(QuizFragment.this.getResources().getString(R.string.com_fusiontic_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}
					});
					builder.setCancelable(true);
					
					AlertDialog dialog = builder.create();
					dialog.show();
		    	}
        	}
        	
        }
    };
    
    
    @Override
	public void onResume() {
    	super.onResume();

    	// Reports the screen view each time the fragment becomes visible, not only on first
    	// creation.
    	ChadApplication.INSTANCE.sendAnalyticsTracker("/CobrarCuestionario");
	}
	
	
}
