/*
 * Contact entity keyed by the server user id: equals and hashCode use only idContacto, so two
 * objects with different names or codes but the same id are equal, and all contacts whose id was
 * never set (0) are equal to each other. The jid and codigo are one field, reached through either
 * pair of accessors. Sorting is by name ignoring case, with the id breaking ties.
 */
package com.cysavik.CysaVik.base.entity;

/**
 * An app contact. Its jid is its codigo ("id#phone@domain"), and getId is the server user id
 * (idContacto). Two contacts are equal when they have the same server user id; they sort by name,
 * ignoring case.
 */
public class Contacto extends ChatUser {

	private int idContacto;
	private int personId;
	private String codigo;
	private String nombre;
	private String telefono;
	private String estadoApp;
	private String estadoConexion;
	private String fechaConexion;
	private String phoneLabel;
	private String capabilities;
	private String avatar;
	/**
	 * These flags default to 1; the user chooser lists a contact only when bidirectional and
	 * contactVisible are both non-zero.
	 */
	private int closable = 1;
	private int bidirectional = 1;
	private int contactVisible = 1;
	private int groupable = 1;

	public Contacto() {
		super();
	}

	/**
	 * The jid becomes the codigo, and its part before '#' the server user id when it is a number
	 * (so "-1" gives id -1).
	 */
	public Contacto(String jid) {
		// this() runs first, so the field defaults are set before the jid is stored.
		this();
		setJid(jid);
		if (jid != null) {
			try {
				// For "123#34600" the id becomes 123; with no '#' the whole jid must be a number,
				// and when parsing fails the id stays 0.
				this.idContacto = Integer.parseInt(jid.split("#")[0]);
			} catch (NumberFormatException e) {
				// sin id numérico
			}
		}
	}

	public int getId() {
		return idContacto;
	}

	@Override
	public String getJid() {
		return getCodigo();
	}

	@Override
	public void setJid(String jid) {
		setCodigo(jid);
	}

	@Override
	public int compareTo(C2WBean another) {
		if (!(another instanceof Contacto))
			return 0;
		Contacto other = (Contacto) another;
		String n1 = nombre != null ? nombre : "";
		String n2 = other.nombre != null ? other.nombre : "";
		int res = n1.compareToIgnoreCase(n2);
		// Equal names fall back to the id: "ana" with id 5 and "Ana" with id 3 tie on name, so id
		// 3 sorts first, and 0 comes back only for equal ids.
		if (res == 0)
			res = idContacto < other.idContacto ? -1 : (idContacto == other.idContacto ? 0 : 1);
		return res;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Contacto))
			return false;
		return idContacto == ((Contacto) o).idContacto;
	}

	@Override
	public int hashCode() {
		// The id itself is the hash, matching equals.
		return idContacto;
	}

	public int getIdContacto() {
		return idContacto;
	}

	public void setIdContacto(int idContacto) {
		this.idContacto = idContacto;
	}

	public int getPersonId() {
		return personId;
	}

	public void setPersonId(int personId) {
		this.personId = personId;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getEstadoApp() {
		return estadoApp;
	}

	public void setEstadoApp(String estadoApp) {
		this.estadoApp = estadoApp;
	}

	public String getEstadoConexion() {
		return estadoConexion;
	}

	public void setEstadoConexion(String estadoConexion) {
		this.estadoConexion = estadoConexion;
	}

	public String getFechaConexion() {
		return fechaConexion;
	}

	public void setFechaConexion(String fechaConexion) {
		this.fechaConexion = fechaConexion;
	}

	public String getPhoneLabel() {
		return phoneLabel;
	}

	public void setPhoneLabel(String phoneLabel) {
		this.phoneLabel = phoneLabel;
	}

	public String getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getClosable() {
		return closable;
	}

	public void setClosable(int closable) {
		this.closable = closable;
	}

	public int getBidirectional() {
		return bidirectional;
	}

	public void setBidirectional(int bidirectional) {
		this.bidirectional = bidirectional;
	}

	public int getContactVisible() {
		return contactVisible;
	}

	public void setContactVisible(int contactVisible) {
		this.contactVisible = contactVisible;
	}

	public int getGroupable() {
		return groupable;
	}

	public void setGroupable(int groupable) {
		this.groupable = groupable;
	}

}
