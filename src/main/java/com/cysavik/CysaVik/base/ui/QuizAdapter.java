package com.cysavik.CysaVik.base.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.Pregunta;
import com.cysavik.CysaVik.base.entity.Respuesta;

import java.util.ArrayList;

/**
 * One row per question of the payout quiz, with its answers as radio buttons. The answer chosen
 * for each question is kept by row position.
 */
public class QuizAdapter extends C2WListAdapter {

	private final int rowLayout;
	private final LayoutInflater inflater;
	/** Chosen answer id by question position */
	private final SparseArray<Integer> respuestas = new SparseArray<Integer>();

	public QuizAdapter(Context context, int textViewResourceId, ArrayList<C2WBean> objects) {
		super(context, textViewResourceId, objects);
		// The resource id given to ArrayAdapter is also the row layout inflated here.
		this.rowLayout = textViewResourceId;
		this.inflater = LayoutInflater.from(context);
	}

	/** @return the id of the answer chosen for the question at that position, or "" if none */
	public String getRespuestaByPosition(int position) {
		Integer id = respuestas.get(position);
		return id == null ? "" : id.toString();
	}

	/** @return the ids of the chosen answers, in question order, separated by commas */
	public String getRespuestas() {
		StringBuilder sb = new StringBuilder();
		// Unanswered questions are skipped, e.g. answers 12, none, 15 give "12,15".
		for (int i = 0; i < getCount(); i++) {
			String respuesta = getRespuestaByPosition(i);
			if (respuesta.length() > 0) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(respuesta);
			}
		}
		return sb.toString();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = inflater.inflate(rowLayout, parent, false);
		}
		TextView textPregunta = (TextView) rowView.findViewById(R.id.textPregunta);
		RadioGroup radioRespuestas = (RadioGroup) rowView.findViewById(R.id.rgRespuestas);

		Pregunta pregunta = (Pregunta) getItem(position);
		textPregunta.setText(pregunta.getPregunta());

		// The group is rebuilt for the question this row shows now
		radioRespuestas.setOnCheckedChangeListener(null);
		radioRespuestas.removeAllViews();
		radioRespuestas.clearCheck();
		final ArrayList<Respuesta> lista = pregunta.getRespuestas();
		Integer elegida = respuestas.get(position);
		if (lista != null) {
			for (int i = 0; i < lista.size(); i++) {
				Respuesta respuesta = lista.get(i);
				RadioButton radio = new RadioButton(getContext());
				// Button ids start at 1 and map back with checkedId - 1; the -1 reported when
				// cleared is ignored by the listener.
				radio.setId(i + 1);
				radio.setText(respuesta.getContenido());
				radioRespuestas.addView(radio);
				// The saved answer is matched by answer id, not by button position.
				if (elegida != null && elegida.intValue() == respuesta.getIdRespuesta()) {
					radioRespuestas.check(radio.getId());
				}
			}
		}
		radioRespuestas.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (lista != null && checkedId > 0 && checkedId <= lista.size()) {
					respuestas.put(position, lista.get(checkedId - 1).getIdRespuesta());
				}
			}
		});
		return rowView;
	}
}
