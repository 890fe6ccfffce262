package com.cysavik.CysaVik.base.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A daily payout. Its index is the day of the month: set directly or, when not set yet, taken
 * from the date. Two payouts are equal when they have the same index.
 */
public class Retribucion extends C2WBean {

	/** The payout shown beside this one (day + 15) in the income list. */
	public Retribucion link;

	private Integer id;
	private Integer index;
	private String name;
	private Date fecha;
	private Double value;

	public Retribucion() {
		super();
	}

	public Retribucion(int index) {
		this();
		this.index = index;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
		// The index comes from the date only once: a payout that already has one keeps it, e.g.
		// Retribucion(3) with a date on the 20th stays 3.
		if (index == null && fecha != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(fecha);
			index = cal.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * Takes a database date (yyyy-MM-dd HH:mm:ss); one that does not parse is ignored.
	 */
	public void setFecha(String fecha) {
		try {
			// A new SimpleDateFormat per call, as one instance is not safe to share between
			// threads; a date without the time part fails to parse.
			setFecha(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fecha));
		} catch (ParseException e) {
			// fecha no válida
		} catch (NullPointerException e) {
			// sin fecha
		}
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Retribucion))
			return false;
		Integer other = ((Retribucion) o).index;
		// Only the index counts, so payouts on the same day of different months are equal.
		return index == null ? other == null : index.equals(other);
	}

	@Override
	public int hashCode() {
		// Consistent with equals; a null index hashes to 0.
		return index == null ? 0 : index;
	}

}
