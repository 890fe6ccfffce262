/*
 * Builds and migrates the app's local SQLite schema on top of Android's SQLiteOpenHelper. The
 * framework calls onCreate for a new file, which runs the table, trigger and index statements kept
 * in the static strings and then seeds the country and parameter rows. It calls onUpgrade when the
 * stored version is older; there, cumulative version checks run every later migration step in
 * order. The saldo table feeds the per-month totals in valor_impacto through four triggers.
 * regenerateDb drops the tables and reruns onCreate on the same handle, while deleteDatabase
 * removes the whole file through the Context.
 */
package com.cysavik.CysaVik.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cysavik.CysaVik.utils.C2WLog;

/**
 * Constructing the helper opens nothing; the framework creates or opens the file lazily on the
 * first getReadableDatabase or getWritableDatabase call, and that is when onCreate or onUpgrade
 * runs.
 */
public class ChadSqlLiteHelper extends SQLiteOpenHelper {
	/**
	 * Passed to the super constructor; when the version stored in the file is lower, the framework
	 * calls onUpgrade with that stored value and this one. Raising it needs a matching oldVersion
	 * block in onUpgrade and the same change in the CREATE strings, so that fresh and upgraded
	 * installs end with the same columns. The 'versionBD' value seeded into parametros is separate
	 * text, and nothing in this class ties it to this constant.
	 */
	private static final int DATABASE_VERSION = 52;
	/**
	 * Used both by the super constructor and by deleteDatabase, so both always refer to the same
	 * file.
	 */
	private static final String DATABASE_NAME = "CysaVik.db";

	/**
	 * id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid and inserts may
	 * supply their own values. Columns that onUpgrade adds later (rep_dia through videoHMD5) also
	 * appear here, so a new column must be written both here and in a new upgrade block. The
	 * firstDelay and lastDelay defaults, 1500 and 10000, match the ones used in the upgrade for
	 * version 16 and below.
	 */
	static private String createCampanaTable = 
		"CREATE TABLE campana (" +
		"id INTEGER PRIMARY KEY  NOT NULL ," + 
		"tipo INTEGER NOT NULL  DEFAULT (0) ," + 
		"nombre VARCHAR,"+
		"imagen VARCHAR,"+
		"video VARCHAR,"+
		"web VARCHAR,"+
		"descargado INTEGER NOT NULL  DEFAULT (0) ," +
		"version INTEGER NOT NULL  DEFAULT (0) ," + 
		"visualizaciones INTEGER NOT NULL  DEFAULT (0) ," +
		"rep_usuario INTEGER NOT NULL  DEFAULT (0) ," +
		"rep_sesion INTEGER NOT NULL  DEFAULT (0) ,"+
		"calendario VARCHAR NOT NULL  DEFAULT (111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111) ," + 
		"horario VARCHAR NOT NULL  DEFAULT (11111111111111111111111) ," + 
		"posicion INTEGER NOT NULL  DEFAULT (100) , web_ampliada VARCHAR, " +
		"sin_beneficio INTEGER NOT NULL  DEFAULT 0, " +
		"visible INTEGER NOT NULL  DEFAULT 1, "+
		"latitud DOUBLE NOT NULL  DEFAULT 0, "+
		"longitud DOUBLE NOT NULL  DEFAULT 0, "+
		"distancia DOUBLE NOT NULL  DEFAULT 0," +
		"rep_dia INTEGER NOT NULL DEFAULT 0," +
		"fin_ano INTEGER NOT NULL DEFAULT 0," +
		"reintentos INTEGER NOT NULL DEFAULT 0," +
		"firstDelay INTEGER NOT NULL DEFAULT 1500," +
		"lastDelay INTEGER NOT NULL DEFAULT 10000," +
		"consumers VARCHAR, alerts VARCHAR, trackers VARCHAR, " +
		"normal INTEGER DEFAULT (1), " +
		"landings VARCHAR,"+
		"zipMD5 VARCHAR," +
		"bannerMD5 VARCHAR," +
		"bannerHMD5 VARCHAR," +
		"videoMD5 VARCHAR," +
		"videoHMD5 VARCHAR"+	
		")";
	
	/**
	 * idConv uses AUTOINCREMENT, so SQLite never reuses the id of a deleted conversation. alerts
	 * and alertsVibrate have TEXT affinity, so their numeric defaults are stored as the text '0'
	 * and '1', the same as in the upgrade steps for versions 45 and 49.
	 */
	static private String createChatTable = 
		"CREATE TABLE chats (" +
		"idConv INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"+
		"codigo VARCHAR NOT NULL ,"+
		"fecha VARCHAR(20)," +
		"ultimo_mensaje VARCHAR," +
		"estado INTEGER NOT NULL  DEFAULT (0) ," + 
		"secuencial INTEGER NOT NULL  DEFAULT (0) ," +
		" num_mensajes_sin_leer INTEGER NOT NULL  DEFAULT 0," + 
		"tipo INTEGER NOT NULL DEFAULT 0," + 
		"asunto VARCHAR," +
		"adminGrupo VARCHAR," +
		"grupoConfirmado INTEGER NOT NULL  DEFAULT 0, "+
		"idMensaje INTEGER DEFAULT 0, " +
		"alerts VARCHAR NOT NULL DEFAULT 0, " +
		"alertsVibrate VARCHAR NOT NULL DEFAULT 1"+
		")";

	/**
	 * The key idContacto is text, so contacts are identified by a string value. The four flag
	 * columns at the end default to 1 and are the same ones added in the upgrade block for version
	 * 51 and below.
	 */
	static private String createContactoTable = 
		"CREATE TABLE contacto (" +
		"idContacto VARCHAR PRIMARY KEY  NOT NULL ,"+ 
		" codigo VARCHAR NOT NULL," +
		" nombre VARCHAR(20),"+
		" estado VARCHAR NOT NULL  DEFAULT 0,"+
		"personID INTEGER NOT NULL  DEFAULT 0," + 
		" telefono VARCHAR NOT NULL  DEFAULT '',"+
		" estado_app VARCHAR NOT NULL  DEFAULT ''," +
		" fecha_conexion VARCHAR NOT NULL," +
		" phoneLabel VARCHAR,"+  
		" capabilities VARCHAR," +
		" avatar VARCHAR," + 
		"closable INTEGER NOT NULL DEFAULT 1, " +
		"bidirectional INTEGER NOT NULL DEFAULT 1, " + 
		"contactVisible INTEGER NOT NULL DEFAULT 1," + 
		" groupable INTEGER NOT NULL DEFAULT 1" +
		")";  
	
	/**
	 * Links conversations to contacts and has no primary key. Uniqueness of the pair (idConv,
	 * idContacto) comes only from IDX_CONV_CONTACTO. SQLite treats NULLs as distinct in a unique
	 * index, so rows whose idContacto is null are not limited by it.
	 */
	static private String createConvContactoTable =
		"CREATE TABLE conv_contacto ("+
		"idConv INTEGER NOT NULL ,"+
		"idContacto INTEGER, "+ 
		"codigoContacto VARCHAR, "+ 
		"nick VARCHAR, " +
		"activo INTEGER DEFAULT 1"+
		")";
	
	/**
	 * fecha defaults to CURRENT_TIMESTAMP, which SQLite writes as UTC text in the form YYYY-MM-DD
	 * HH:MM:SS, so inserts may give only mensaje.
	 */
	static private String createLogMsgTable = 
		"CREATE TABLE logmensajes (" +
		"id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ," +
		" fecha DATETIME NOT NULL  DEFAULT CURRENT_TIMESTAMP," +
		" mensaje VARCHAR(1000) NOT NULL " +
		")";
	
	
	/**
	 * The single-quoted 'tipo' is accepted by SQLite as an identifier in a column definition, so
	 * the column is named tipo. fechaIni replaces the older fechaVis column through the upgrade
	 * for version 35 and below.
	 */
	static private String createMessageTable = 
		"CREATE TABLE message (" +
		"idMessage INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"+
		"idConv INTEGER NOT NULL,"+
		"usuario_origen VARCHAR(20),"+
		"message VARCHAR(1000),"+
		"fecha VARCHAR(20),"+
		"leido INTEGER DEFAULT (1) ," +
		" 'tipo' VARCHAR DEFAULT '0', " +
		"idMessageRemote INTEGER DEFAULT 0," +
		"fechaIni DATETIME, " +
		"md5File VARCHAR, " +
		"md5Thumb VARCHAR"+ 
		")";
	
	
	/**
	 * prefijo has no declared type and so no type affinity, which means the quoted prefixes
	 * inserted later stay text. insertDefaultData gives the values by position, so the column
	 * order id, cod, nombre, prefijo must stay as it is.
	 */
	static private String createPaisTable = 
		"CREATE TABLE pais (" +
		"id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ," + 
		" cod VARCHAR NOT NULL ," +
		" nombre VARCHAR,"+
		" prefijo " +
		")";

	/**
	 * id_parametro is declared INTEGER and is the sole primary key, so it aliases the rowid.
	 * Because nombre is UNIQUE, a plain INSERT of a name that already exists fails. The seed
	 * inserts are positional, so the order of id, name and value is fixed.
	 */
	static private String createParamsTable = 
	"\tCREATE TABLE parametros ( " +
	"id_parametro INTEGER NOT NULL, " +
	"nombre VARCHAR NOT NULL, " +
	"valor VARCHAR NOT NULL, " +
	"PRIMARY KEY (id_parametro) , " +
	"UNIQUE (nombre) " +
	")";


	/**
	 * id_apunte_servidor defaults to -1. The triggers fire only when it is above 0 or equal to -2,
	 * so a row inserted with the default does not change valor_impacto until it is updated to one
	 * of those values.
	 */
	static private String createSaldoTable = 
		"CREATE TABLE saldo (" +
		"idApunte INTEGER PRIMARY KEY  NOT NULL ,"+
		"campana INTEGER NOT NULL  DEFAULT (0) ," +
		"fecha TIMESTAMP DEFAULT (CURRENT_TIMESTAMP) , "+
		"tipo INTEGER NOT NULL  DEFAULT 0, " +
		"id_apunte_servidor INTEGER NOT NULL  DEFAULT -1"+
		")";

	/**
	 * date is UNIQUE, so a second plain INSERT for the same date fails.
	 */
	static private String createRetribucionesTable = 
		"CREATE TABLE retribuciones ( " +
		"id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, " +
		"date DATE  UNIQUE NOT NULL, " +
		"value FLOAT  NOT NULL, " +
		"forced INTEGER NOT NULL DEFAULT 0 " +
		")";

	/**
	 * id is a rowid alias without AUTOINCREMENT. nombre defaults to 'Android' and parametros to 1
	 * when an insert leaves them out.
	 */
	static private String createUserTable = 
		"CREATE TABLE usuario (" +
		"id INTEGER PRIMARY KEY  NOT NULL ,"+
		"codigo VARCHAR NOT NULL ,"+
		"telefono VARCHAR NOT NULL ,"+ 
		"pais VARCHAR NOT NULL ,"+ 
		"estado INTEGER NOT NULL  DEFAULT (0) ,"+
		"cod_pais VARCHAR NOT NULL ,"+ 
		"sonar_caja_reg VARCHAR NOT NULL  DEFAULT (0) ,"+ 
		"nombre VARCHAR NOT NULL  DEFAULT ('Android') ,"+
		"estadoApp VARCHAR NOT NULL  DEFAULT ('') ,"+
		"codigo_validacion VARCHAR,"+ 
		" registrado INTEGER NOT NULL  DEFAULT 0, " +
		"paypal VARCHAR, " +
		"num_cta VARCHAR, "+
		"seq_id VARCHAR, " +
		"user_currency VARCHAR, " +
		"avatar VARCHAR,"+
		"parametros INTEGER NOT NULL DEFAULT 1"+
		")";
	
	/**
	 * There is at most one row per grupo. The saldo triggers match grupo against strftime('%m-%Y',
	 * date(fecha)), so grupo must be written as a two-digit month, a dash and a four-digit year,
	 * or no trigger will ever update its row.
	 */
	static private String createValorImpactoTable = "CREATE TABLE valor_impacto (" +
			"id_valor_impacto INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ," +
			" grupo VARCHAR NOT NULL  UNIQUE ," +
			" valor_publi DOUBLE NOT NULL  DEFAULT 0," +
			" valor_publi_amp DOUBLE NOT NULL  DEFAULT 0," +
			" saldo DOUBLE NOT NULL  DEFAULT 0" +
			")";
	
	/**
	 * After each inserted saldo row with tipo 0 and a qualifying id_apunte_servidor, adds that
	 * month's valor_publi to saldo. For example, with valor_publi 0.05 and saldo 1.00, saldo
	 * becomes 1.05. If no grupo row exists for that month, or fecha cannot be read as a date
	 * (date() gives NULL), the UPDATE matches nothing and the amount is not added anywhere.
	 */
	static private String createSaldoBannerTrigger ="CREATE TRIGGER t_saldo_banner AFTER INSERT ON saldo" +
			" FOR EACH ROW " +
			" WHEN (new.tipo = 0 " +
			" AND (new.id_apunte_servidor>0 OR new.id_apunte_servidor=-2))" +
			" BEGIN" +
			" UPDATE valor_impacto SET saldo = saldo + valor_publi WHERE strftime('%m-%Y', date(new.fecha)) = grupo;" +
			"END";
	
	/**
	 * Same as t_saldo_banner, but for tipo 1 rows, and it adds valor_publi_amp instead of
	 * valor_publi.
	 */
	static private String createSaldoBannerAmpTrigger ="CREATE TRIGGER t_saldo_banner_amp AFTER INSERT ON saldo" +
			" FOR EACH ROW " +
			" WHEN (new.tipo = 1 AND (new.id_apunte_servidor>0 OR new.id_apunte_servidor=-2))" +
			" BEGIN" +
			" UPDATE valor_impacto SET saldo = saldo + valor_publi_amp WHERE strftime('%m-%Y', date(new.fecha)) = grupo;" +
			"END";
	
	/**
	 * Fires on every UPDATE whose new row qualifies, whatever the old values were. A row inserted
	 * with -1 and then updated to a server id above 0 is therefore counted once, but a row updated
	 * twice while it qualifies is counted twice.
	 */
	static private String createSaldoBannerTriggerUpdate ="CREATE TRIGGER t_saldo_banner_upd AFTER UPDATE ON saldo" +
			" FOR EACH ROW " +
			" WHEN (new.tipo = 0 " +
			" AND (new.id_apunte_servidor>0 OR new.id_apunte_servidor=-2))" +
			" BEGIN" +
			" UPDATE valor_impacto SET saldo = saldo + valor_publi WHERE strftime('%m-%Y', date(new.fecha)) = grupo;" +
			"END";
	
	/**
	 * The UPDATE counterpart of t_saldo_banner_amp, with the same rule for tipo 1 and
	 * valor_publi_amp.
	 */
	static private String createSaldoBannerAmpTriggerUpdate ="CREATE TRIGGER t_saldo_banner_amp_upd AFTER UPDATE ON saldo" +
			" FOR EACH ROW " +
			" WHEN (new.tipo = 1 AND (new.id_apunte_servidor>0 OR new.id_apunte_servidor=-2))" +
			" BEGIN" +
			" UPDATE valor_impacto SET saldo = saldo + valor_publi_amp WHERE strftime('%m-%Y', date(new.fecha)) = grupo;" +
			"END";
		
	/**
	 * A unique index on the same column that is already UNIQUE in the table, stored in descending
	 * date order.
	 */
	static private String createRetribucionesIndexDate = 
		"CREATE UNIQUE INDEX IDX_RETRIBUCIONES_DTT ON retribuciones( " +
		"date  DESC" +
		")";
	
	/**
	 * Makes each (idConv, idContacto) pair unique. Creating it fails if existing rows already
	 * repeat a pair.
	 */
	static private String createConvContactoIndex = 
		"CREATE UNIQUE INDEX IDX_CONV_CONTACTO ON conv_contacto( " +
		"idConv, " +
		"idContacto  DESC)";
	
	/**
	 * Kept only so deleteDatabase can reach Context.deleteDatabase.
	 */
	private Context context;
	
	 

	/**
	 * The null argument selects the default cursor factory; the file name and version come from
	 * the constants above.
	 */
	public ChadSqlLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	
	/**
	 * Removes the database file through the Context. Any exception is discarded and the method
	 * returns nothing, so a caller cannot tell whether the file was removed.
	 */
	public void deleteDatabase() {
		try {
			context.deleteDatabase(DATABASE_NAME);
		} catch (Exception e) {
		}
		
		
	}

	/**
	 * The framework runs this inside its own transaction, only when the file has no schema version
	 * yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Any SQLiteException is logged and not rethrown, so the framework ends onCreate normally
		// and records DATABASE_VERSION with only the statements before the failure applied.
		try {
			C2WLog.d("CysaVik","Creating database");
			db.execSQL(createCampanaTable); 
			db.execSQL(createChatTable);
			db.execSQL(createContactoTable);
			db.execSQL(createConvContactoTable);
			db.execSQL(createLogMsgTable);
			db.execSQL(createMessageTable);
			db.execSQL(createPaisTable);
			db.execSQL(createParamsTable); 
			db.execSQL(createUserTable);
			// saldo must exist before the four triggers below, because each is declared ON saldo,
			// and valor_impacto is the table their bodies update.
			db.execSQL(createSaldoTable);
			db.execSQL(createValorImpactoTable);
			// The triggers are created only after both tables they use exist.
			db.execSQL(createSaldoBannerTrigger);
			db.execSQL(createSaldoBannerAmpTrigger);
			db.execSQL(createSaldoBannerTriggerUpdate);
			db.execSQL(createSaldoBannerAmpTriggerUpdate);
			// retribuciones is created before its index, which cannot be built without the table.
			db.execSQL(createRetribucionesTable);
			db.execSQL(createRetribucionesIndexDate);
			// Comes after conv_contacto is created, for the same reason.
			db.execSQL(createConvContactoIndex);
			
			// Insert data
			insertDefaultData(db);
		} catch (SQLiteException e) 
		  { 
			C2WLog.e("CysaVik-ChadSqlLiteHelper:onCreate", e.getMessage());
		  }
	}
	
	/**
	 * Seeds the reference data with positional INSERTs, so these statements must follow the column
	 * order of pais and parametros. Ids are given explicitly: countries run from 2 to 245, and
	 * parameters use 1 to 4 and 9.
	 */
	private void insertDefaultData(SQLiteDatabase db) {
				
		// Each row is (id, cod, nombre, prefijo). cod is not unique and prefijo is shared, for
		// example '1' for ids 41, 64 and 176, so a prefix can match several rows.
		db.execSQL("INSERT INTO pais VALUES(2,'af','Afganistán','93')");
		db.execSQL("INSERT INTO pais VALUES(3,'al','Albania','355')");
		db.execSQL("INSERT INTO pais VALUES(4,'de','Alemania','49')");
		db.execSQL("INSERT INTO pais VALUES(5,'ad','Andorra','376')");
		db.execSQL("INSERT INTO pais VALUES(6,'ao','Angola','244')");
		db.execSQL("INSERT INTO pais VALUES(7,'ai','Anguila','1264')");
		db.execSQL("INSERT INTO pais VALUES(8,'aq','Antártida','672')");
		db.execSQL("INSERT INTO pais VALUES(9,'ag','Antigua y Barbuda','1268')");
		db.execSQL("INSERT INTO pais VALUES(10,'an','Antillas Holandesas','599')");
		db.execSQL("INSERT INTO pais VALUES(11,'sa','Arabia Saudí','966')");
		db.execSQL("INSERT INTO pais VALUES(12,'dz','Argelia','213')");
		db.execSQL("INSERT INTO pais VALUES(13,'ar','Argentina','54')");
		db.execSQL("INSERT INTO pais VALUES(14,'am','Armenia','374')");
		db.execSQL("INSERT INTO pais VALUES(15,'aw','Aruba','297')");
		db.execSQL("INSERT INTO pais VALUES(16,'ac','Ascension Island','247')");
		db.execSQL("INSERT INTO pais VALUES(17,'au','Australia','61')");
		db.execSQL("INSERT INTO pais VALUES(18,'at','Austria','43')");
		db.execSQL("INSERT INTO pais VALUES(19,'az','Azerbaiyán','994')");
		db.execSQL("INSERT INTO pais VALUES(20,'bs','Bahamas','1242')");
		db.execSQL("INSERT INTO pais VALUES(21,'bh','Bahréin','973')");
		db.execSQL("INSERT INTO pais VALUES(22,'bd','Bangladesh','880')");
		db.execSQL("INSERT INTO pais VALUES(23,'bb','Barbados','1246')");
		db.execSQL("INSERT INTO pais VALUES(24,'be','Bélgica','32')");
		db.execSQL("INSERT INTO pais VALUES(25,'bz','Belice','501')");
		db.execSQL("INSERT INTO pais VALUES(26,'bj','Benín','229')");
		db.execSQL("INSERT INTO pais VALUES(27,'bm','Bermudas','1441')");
		db.execSQL("INSERT INTO pais VALUES(28,'bt','Bhután','975')");
		db.execSQL("INSERT INTO pais VALUES(29,'by','Bielorrusia','375')");
		db.execSQL("INSERT INTO pais VALUES(30,'bo','Bolivia','591')");
		db.execSQL("INSERT INTO pais VALUES(31,'ba','Bosnia-Herzegovina','387')");
		db.execSQL("INSERT INTO pais VALUES(32,'bw','Botswana','267')");
		db.execSQL("INSERT INTO pais VALUES(33,'br','Brasil','55')");
		db.execSQL("INSERT INTO pais VALUES(34,'bn','Brunei Darussalam','673')");
		db.execSQL("INSERT INTO pais VALUES(35,'bg','Bulgaria','359')");
		db.execSQL("INSERT INTO pais VALUES(36,'bf','Burkina Faso','226')");
		db.execSQL("INSERT INTO pais VALUES(37,'bi','Burundi','257')");
		db.execSQL("INSERT INTO pais VALUES(38,'cv','Cabo Verde','238')");
		db.execSQL("INSERT INTO pais VALUES(39,'kh','Camboya','855')");
		db.execSQL("INSERT INTO pais VALUES(40,'cm','Camerún','237')");
		db.execSQL("INSERT INTO pais VALUES(41,'ca','Canadá','1')");
		db.execSQL("INSERT INTO pais VALUES(42,'td','Chad','235')");
		db.execSQL("INSERT INTO pais VALUES(43,'cl','Chile','56')");
		db.execSQL("INSERT INTO pais VALUES(44,'cn','China','86')");
		db.execSQL("INSERT INTO pais VALUES(45,'cy','Chipre','357')");
		db.execSQL("INSERT INTO pais VALUES(46,'co','Colombia','57')");
		db.execSQL("INSERT INTO pais VALUES(47,'km','Comores','269')");
		db.execSQL("INSERT INTO pais VALUES(48,'ci','Costa de Marfil','225')");
		db.execSQL("INSERT INTO pais VALUES(49,'cr','Costa Rica','506')");
		db.execSQL("INSERT INTO pais VALUES(50,'hr','Croacia','385')");
		db.execSQL("INSERT INTO pais VALUES(51,'cu','Cuba','53')");
		db.execSQL("INSERT INTO pais VALUES(52,'dk','Dinamarca','45')");
		db.execSQL("INSERT INTO pais VALUES(53,'dj','Djibouti','253')");
		db.execSQL("INSERT INTO pais VALUES(54,'dm','Dominica','1767')");
		db.execSQL("INSERT INTO pais VALUES(55,'ec','Ecuador','593')");
		db.execSQL("INSERT INTO pais VALUES(56,'eg','Egipto','20')");
		db.execSQL("INSERT INTO pais VALUES(57,'sv','El Salvador','503')");
		db.execSQL("INSERT INTO pais VALUES(58,'ae','Emiratos Árabes Unidos','971')");
		db.execSQL("INSERT INTO pais VALUES(59,'er','Eritrea','291')");
		db.execSQL("INSERT INTO pais VALUES(60,'sk','Eslovaquia','421')");
		db.execSQL("INSERT INTO pais VALUES(61,'si','Eslovenia','386')");
		db.execSQL("INSERT INTO pais VALUES(62,'es','España','34')");
		db.execSQL("INSERT INTO pais VALUES(63,'fm','Estados Federados de Micronesia','691')");
		db.execSQL("INSERT INTO pais VALUES(64,'us','Estados Unidos','1')");
		db.execSQL("INSERT INTO pais VALUES(65,'ee','Estonia','372')");
		db.execSQL("INSERT INTO pais VALUES(66,'sj','Esvalbard y Jan Mayen','79')");
		db.execSQL("INSERT INTO pais VALUES(67,'et','Etiopía','251')");
		db.execSQL("INSERT INTO pais VALUES(68,'fj','Fiji','679')");
		db.execSQL("INSERT INTO pais VALUES(69,'ph','Filipinas','63')");
		db.execSQL("INSERT INTO pais VALUES(70,'fi','Finlandia','358')");
		db.execSQL("INSERT INTO pais VALUES(71,'fr','Francia','33')");
		db.execSQL("INSERT INTO pais VALUES(72,'ga','Gabón','241')");
		db.execSQL("INSERT INTO pais VALUES(73,'gm','Gambia','220')");
		db.execSQL("INSERT INTO pais VALUES(74,'ge','Georgia','995')");
		db.execSQL("INSERT INTO pais VALUES(75,'gh','Ghana','233')");
		db.execSQL("INSERT INTO pais VALUES(76,'gi','Gibraltar','350')");
		db.execSQL("INSERT INTO pais VALUES(77,'gd','Granada','1473')");
		db.execSQL("INSERT INTO pais VALUES(78,'gr','Grecia','30')");
		db.execSQL("INSERT INTO pais VALUES(79,'gl','Groenlandia','299')");
		db.execSQL("INSERT INTO pais VALUES(80,'gp','Guadalupe','590')");
		db.execSQL("INSERT INTO pais VALUES(81,'gu','Guam','1671')");
		db.execSQL("INSERT INTO pais VALUES(82,'gt','Guatemala','502')");
		db.execSQL("INSERT INTO pais VALUES(83,'gg','Guernsey','44')");
		db.execSQL("INSERT INTO pais VALUES(84,'gn','Guinea','224')");
		db.execSQL("INSERT INTO pais VALUES(85,'gq','Guinea Ecuatorial','240')");
		db.execSQL("INSERT INTO pais VALUES(86,'gf','Guinea Francesa','594')");
		db.execSQL("INSERT INTO pais VALUES(87,'gw','Guinea-Bisáu','245')");
		db.execSQL("INSERT INTO pais VALUES(88,'gy','Guyana','592')");
		db.execSQL("INSERT INTO pais VALUES(89,'ht','Haití','509')");
		db.execSQL("INSERT INTO pais VALUES(90,'hn','Honduras','504')");
		db.execSQL("INSERT INTO pais VALUES(91,'hk','Hong Kong','852')");
		db.execSQL("INSERT INTO pais VALUES(92,'hu','Hungría','36')");
		db.execSQL("INSERT INTO pais VALUES(93,'in','India','91')");
		db.execSQL("INSERT INTO pais VALUES(94,'id','Indonesia','62')");
		db.execSQL("INSERT INTO pais VALUES(95,'iq','Irak','964')");
		db.execSQL("INSERT INTO pais VALUES(96,'ir','Irán','98')");
		db.execSQL("INSERT INTO pais VALUES(97,'ie','Irlanda','353')");
		db.execSQL("INSERT INTO pais VALUES(98,'cx','Isla Navidad','61')");
		db.execSQL("INSERT INTO pais VALUES(99,'is','Islandia','354')");
		db.execSQL("INSERT INTO pais VALUES(100,'ky','Islas Caimán','1345')");
		db.execSQL("INSERT INTO pais VALUES(101,'cc','Islas Cocos (Keeling)','61')");
		db.execSQL("INSERT INTO pais VALUES(102,'ck','Islas Cook','682')");
		db.execSQL("INSERT INTO pais VALUES(103,'mp','Islas de Norte-Mariana','1670')");
		db.execSQL("INSERT INTO pais VALUES(104,'fo','Islas Faroe','298')");
		db.execSQL("INSERT INTO pais VALUES(105,'fk','Islas Malvinas','500')");
		db.execSQL("INSERT INTO pais VALUES(106,'mh','Islas Marshall','692')");
		db.execSQL("INSERT INTO pais VALUES(107,'nf','Islas Norfolk','672')");
		db.execSQL("INSERT INTO pais VALUES(108,'sb','Islas Salomón','677')");
		db.execSQL("INSERT INTO pais VALUES(109,'tc','Islas Turks y Caicos','1649')");
		db.execSQL("INSERT INTO pais VALUES(110,'um','Islas Ultramarinas de Estados Unidos','808')");
		db.execSQL("INSERT INTO pais VALUES(111,'vg','Islas Vírgenes Británicas','1284')");
		db.execSQL("INSERT INTO pais VALUES(112,'vi','Islas Vírgenes Estadounidenses','1340')");
		db.execSQL("INSERT INTO pais VALUES(113,'im','Isle of Man','44')");
		db.execSQL("INSERT INTO pais VALUES(114,'il','Israel','972')");
		db.execSQL("INSERT INTO pais VALUES(115,'it','Italia','39')");
		db.execSQL("INSERT INTO pais VALUES(116,'jm','Jamaica','1876')");
		db.execSQL("INSERT INTO pais VALUES(117,'jp','Japón','81')");
		db.execSQL("INSERT INTO pais VALUES(118,'je','Jersey','44')");
		db.execSQL("INSERT INTO pais VALUES(119,'jo','Jordania','962')");
		db.execSQL("INSERT INTO pais VALUES(120,'kz','Kazajstán','7')");
		db.execSQL("INSERT INTO pais VALUES(121,'ke','Kenia','254')");
		db.execSQL("INSERT INTO pais VALUES(122,'kg','Kirguistán','996')");
		db.execSQL("INSERT INTO pais VALUES(123,'ki','Kiribati','686')");
		db.execSQL("INSERT INTO pais VALUES(124,'kw','Kuwait','965')");
		db.execSQL("INSERT INTO pais VALUES(125,'ls','Lesoto','266')");
		db.execSQL("INSERT INTO pais VALUES(126,'lv','Letonia','371')");
		db.execSQL("INSERT INTO pais VALUES(127,'lb','Libano','961')");
		db.execSQL("INSERT INTO pais VALUES(128,'lr','Liberia','231')");
		db.execSQL("INSERT INTO pais VALUES(129,'ly','Libia','218')");
		db.execSQL("INSERT INTO pais VALUES(130,'li','Liechtenstein','41')");
		db.execSQL("INSERT INTO pais VALUES(131,'lt','Lituania','370')");
		db.execSQL("INSERT INTO pais VALUES(132,'lu','Luxemburgo','352')");
		db.execSQL("INSERT INTO pais VALUES(133,'mo','Macao','853')");
		db.execSQL("INSERT INTO pais VALUES(134,'mk','Macedonia','389')");
		db.execSQL("INSERT INTO pais VALUES(135,'mg','Madagascar','261')");
		db.execSQL("INSERT INTO pais VALUES(136,'my','Malasia','60')");
		db.execSQL("INSERT INTO pais VALUES(137,'mw','Malawi','265')");
		db.execSQL("INSERT INTO pais VALUES(138,'mv','Maldivas','960')");
		db.execSQL("INSERT INTO pais VALUES(139,'ml','Malí','223')");
		db.execSQL("INSERT INTO pais VALUES(140,'mt','Malta','356')");
		db.execSQL("INSERT INTO pais VALUES(141,'ma','Marruecos','212')");
		db.execSQL("INSERT INTO pais VALUES(142,'mq','Martinica','596')");
		db.execSQL("INSERT INTO pais VALUES(143,'mu','Mauricio','230')");
		db.execSQL("INSERT INTO pais VALUES(144,'mr','Mauritania','222')");
		db.execSQL("INSERT INTO pais VALUES(145,'yt','Mayote','269')");
		db.execSQL("INSERT INTO pais VALUES(146,'mx','México','52')");
		db.execSQL("INSERT INTO pais VALUES(147,'md','Moldavia','373')");
		db.execSQL("INSERT INTO pais VALUES(148,'mc','Mónaco','377')");
		db.execSQL("INSERT INTO pais VALUES(149,'mn','Mongolia','976')");
		db.execSQL("INSERT INTO pais VALUES(150,'ms','Montserrat','1664')");
		db.execSQL("INSERT INTO pais VALUES(151,'mz','Mozambique','258')");
		db.execSQL("INSERT INTO pais VALUES(152,'mm','Myanmar','95')");
		db.execSQL("INSERT INTO pais VALUES(153,'na','Namibia','264')");
		db.execSQL("INSERT INTO pais VALUES(154,'nr','Nauru','674')");
		db.execSQL("INSERT INTO pais VALUES(155,'np','Nepal','977')");
		db.execSQL("INSERT INTO pais VALUES(156,'ni','Nicaragua','505')");
		db.execSQL("INSERT INTO pais VALUES(157,'ne','Níger','227')");
		db.execSQL("INSERT INTO pais VALUES(158,'ng','Nigeria','234')");
		db.execSQL("INSERT INTO pais VALUES(159,'nu','Niue','683')");
		db.execSQL("INSERT INTO pais VALUES(160,'no','Noruega','47')");
		db.execSQL("INSERT INTO pais VALUES(161,'nc','Nueva Caledonia','687')");
		db.execSQL("INSERT INTO pais VALUES(162,'nz','Nueva Zelanda','64')");
		db.execSQL("INSERT INTO pais VALUES(163,'om','Omán','968')");
		db.execSQL("INSERT INTO pais VALUES(164,'nl','Países Bajos','31')");
		db.execSQL("INSERT INTO pais VALUES(165,'pk','Pakistán','92')");
		db.execSQL("INSERT INTO pais VALUES(166,'pw','Palau','680')");
		db.execSQL("INSERT INTO pais VALUES(167,'ps','Palestina','970')");
		db.execSQL("INSERT INTO pais VALUES(168,'pa','Panamá','507')");
		db.execSQL("INSERT INTO pais VALUES(169,'pg','Papúa Nueva Guinea','675')");
		db.execSQL("INSERT INTO pais VALUES(170,'py','Paraguay','595')");
		db.execSQL("INSERT INTO pais VALUES(171,'pe','Perú','51')");
		db.execSQL("INSERT INTO pais VALUES(172,'pn','Pitcairn','872')");
		db.execSQL("INSERT INTO pais VALUES(173,'pf','Polinesia Francesa','689')");
		db.execSQL("INSERT INTO pais VALUES(174,'pl','Polonia','48')");
		db.execSQL("INSERT INTO pais VALUES(175,'pt','Portugal','351')");
		db.execSQL("INSERT INTO pais VALUES(176,'pr','Puerto Rico','1')");
		db.execSQL("INSERT INTO pais VALUES(177,'qa','Qatar','974')");
		db.execSQL("INSERT INTO pais VALUES(178,'gb','Reino Unido','44')");
		// Ids 178 and 179 hold the same name and prefix under two codes, so a lookup by either
		// code finds a row.
		db.execSQL("INSERT INTO pais VALUES(179,'uk','Reino Unido','44')");
		db.execSQL("INSERT INTO pais VALUES(180,'cf','República Centroafricana','236')");
		db.execSQL("INSERT INTO pais VALUES(181,'cz','República Checa','420')");
		db.execSQL("INSERT INTO pais VALUES(182,'kr','República de Corea (Corea del Sur)','82')");
		db.execSQL("INSERT INTO pais VALUES(183,'cg','República del Congo','242')");
		db.execSQL("INSERT INTO pais VALUES(184,'cd','República Democrática del Congo','243')");
		db.execSQL("INSERT INTO pais VALUES(185,'kp','República Democrática Popular de Corea (Corea del Norte)','850')");
		db.execSQL("INSERT INTO pais VALUES(186,'la','República Democrática Popular de Laos','856')");
		db.execSQL("INSERT INTO pais VALUES(187,'do','República Dominicana','1809')");
		db.execSQL("INSERT INTO pais VALUES(188,'re','Reunión','262')");
		db.execSQL("INSERT INTO pais VALUES(189,'rw','Ruanda','250')");
		db.execSQL("INSERT INTO pais VALUES(190,'ro','Rumanía','40')");
		db.execSQL("INSERT INTO pais VALUES(191,'ru','Rusia','7')");
		db.execSQL("INSERT INTO pais VALUES(192,'eh','Sáhara Occidental','212')");
		db.execSQL("INSERT INTO pais VALUES(193,'ws','Samoa','685')");
		db.execSQL("INSERT INTO pais VALUES(194,'as','Samoa Americana','684')");
		db.execSQL("INSERT INTO pais VALUES(195,'sm','San Marino','378')");
		db.execSQL("INSERT INTO pais VALUES(196,'pm','San Pedro y Miquelón','508')");
		db.execSQL("INSERT INTO pais VALUES(197,'vc','San Vincente y Las Granadinas','1784')");
		db.execSQL("INSERT INTO pais VALUES(198,'sh','Santa Elena','290')");
		db.execSQL("INSERT INTO pais VALUES(199,'kn','Santa Kitts y Nevis','1869')");
		db.execSQL("INSERT INTO pais VALUES(200,'lc','Santa Lucía','1758')");
		db.execSQL("INSERT INTO pais VALUES(201,'st','Santo Tomé y Príncipe','239')");
		db.execSQL("INSERT INTO pais VALUES(202,'sn','Senegal','221')");
		db.execSQL("INSERT INTO pais VALUES(203,'cs','Serbia y Montenegro','42')");
		db.execSQL("INSERT INTO pais VALUES(204,'sc','Seychelles','248')");
		db.execSQL("INSERT INTO pais VALUES(205,'sl','Sierra Leona','232')");
		db.execSQL("INSERT INTO pais VALUES(206,'sg','Singapur','65')");
		db.execSQL("INSERT INTO pais VALUES(207,'sy','Siria','963')");
		db.execSQL("INSERT INTO pais VALUES(208,'so','Somalia','252')");
		db.execSQL("INSERT INTO pais VALUES(209,'lk','Sri Lanka','94')");
		db.execSQL("INSERT INTO pais VALUES(210,'sz','Suazilandia','268')");
		db.execSQL("INSERT INTO pais VALUES(211,'za','Sudáfrica','27')");
		db.execSQL("INSERT INTO pais VALUES(212,'sd','Sudán','249')");
		db.execSQL("INSERT INTO pais VALUES(213,'se','Suecia','46')");
		db.execSQL("INSERT INTO pais VALUES(214,'ch','Suiza','41')");
		db.execSQL("INSERT INTO pais VALUES(215,'sr','Surinam','597')");
		db.execSQL("INSERT INTO pais VALUES(216,'th','Tailandia','66')");
		db.execSQL("INSERT INTO pais VALUES(217,'tw','Taiwán','886')");
		db.execSQL("INSERT INTO pais VALUES(218,'tj','Tajikistán','992')");
		db.execSQL("INSERT INTO pais VALUES(219,'tz','Tanzania','255')");
		db.execSQL("INSERT INTO pais VALUES(220,'io','Territorio Oceánico de la India Británica','246')");
		db.execSQL("INSERT INTO pais VALUES(221,'tp','Timor','670')");
		db.execSQL("INSERT INTO pais VALUES(222,'tl','Timor Leste','670')");
		db.execSQL("INSERT INTO pais VALUES(223,'tg','Togo','228')");
		db.execSQL("INSERT INTO pais VALUES(224,'tk','Tokelau','690')");
		db.execSQL("INSERT INTO pais VALUES(225,'to','Tonga','676')");
		db.execSQL("INSERT INTO pais VALUES(226,'tt','Trinidad y Tobago','1868')");
		db.execSQL("INSERT INTO pais VALUES(227,'tn','Túnez','216')");
		db.execSQL("INSERT INTO pais VALUES(228,'tm','Turkmenistán','993')");
		db.execSQL("INSERT INTO pais VALUES(229,'tr','Turquía','90')");
		db.execSQL("INSERT INTO pais VALUES(230,'tv','Tuvalu','688')");
		db.execSQL("INSERT INTO pais VALUES(231,'ua','Ucrania','380')");
		db.execSQL("INSERT INTO pais VALUES(232,'ug','Uganda','256')");
		db.execSQL("INSERT INTO pais VALUES(233,'su','Unión Sovietica','7')");
		db.execSQL("INSERT INTO pais VALUES(234,'uy','Uruguay','598')");
		db.execSQL("INSERT INTO pais VALUES(235,'uz','Uzbekistán','998')");
		db.execSQL("INSERT INTO pais VALUES(236,'vu','Vanuatu','678')");
		db.execSQL("INSERT INTO pais VALUES(237,'va','Vaticano','379')");
		db.execSQL("INSERT INTO pais VALUES(238,'ve','Venezuela','58')");
		db.execSQL("INSERT INTO pais VALUES(239,'vn','Vietnam','84')");
		db.execSQL("INSERT INTO pais VALUES(240,'wf','Wallis y Futuna','681')");
		db.execSQL("INSERT INTO pais VALUES(241,'ye','Yemen','967')");
		db.execSQL("INSERT INTO pais VALUES(242,'yu','Yugoslavia','381')");
		db.execSQL("INSERT INTO pais VALUES(243,'zr','Zaire','243')");
		db.execSQL("INSERT INTO pais VALUES(244,'zm','Zambia','260')");
		db.execSQL("INSERT INTO pais VALUES(245,'zw','Zimbabue','263')");
		
		// Each row is (id_parametro, nombre, valor). Every valor is text, including numbers such
		// as '18' and '25'.
		db.execSQL("INSERT INTO parametros VALUES(1,'versionBD','18')");
		// The value is HTML-marked text with <br/> breaks inside a single-quoted SQL literal, so
		// any apostrophe added to it must be doubled or the INSERT fails.
		db.execSQL("INSERT INTO parametros VALUES(2,'textoCompartirApp','Hola,<br/>Acabo de descargar CysaVik en mi iPhone" +
        		".<br/>Es una aplicación de mensajería que se puede usar en vez de SMS y me permite ingresar dinero en mi cuenta visualizando vídeo publicitarios." +
        		"<br/>Cysavik está disponible para iPhone y Android, funciona igual que los SMS y utiliza su plan de datos e Internet." +
        		"<br/>Consíguelo ahora en http://www.messenger-rewards.example/download/ y ingresarás dinero en tu cuenta mientras hablas con tus amigos.')");
		db.execSQL("INSERT INTO parametros VALUES(3,'textoCompartirSaldo','Este mes llevo ganado')");
		// Stored as the text '25'; a reader has to convert it to a number itself.
		db.execSQL("INSERT INTO parametros VALUES(4,'saldoMaximoMensual','25')");
		db.execSQL("INSERT INTO parametros VALUES(9,'ALERT_INFO','1')");
			
	}
	
	 
	

	/**
	 * The framework calls this inside a transaction when the stored version is lower than
	 * DATABASE_VERSION. Every block tests oldVersion <= N, so the steps add up: a file at version
	 * 44 runs the blocks for 44 through 51 and then the reset at the end, and version 1 runs all
	 * of them. Versions with no block changed nothing here. The outer catch logs the first failure
	 * and skips all later blocks, including the reset, while the framework still records the new
	 * version. onDowngrade is not overridden, so the SQLiteOpenHelper default applies, which
	 * throws.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 
		try {
			C2WLog.d("CysaVik","Upgrading database from version "
					+ oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Uses == rather than <=, so only version 1 files delete all campaign rows before
			// gaining the new columns.
			if (oldVersion == 1) {
				// Borra todas las campañas
				db.execSQL("DELETE FROM campana;");
				
				// Nuevas colummnas de usuarios
				db.execSQL("ALTER TABLE usuario ADD COLUMN paypal VARCHAR;");
				db.execSQL("ALTER TABLE usuario ADD COLUMN num_cta VARCHAR;");
				
				// Nuevas campos para las campañas
				db.execSQL("ALTER TABLE campana ADD COLUMN rep_dia INTEGER NOT NULL DEFAULT 0;");
				db.execSQL("ALTER TABLE campana ADD COLUMN fin_ano INTEGER NOT NULL DEFAULT 0;");
			}
			// Each ALTER sits in its own try because SQLite rejects adding a column that already
			// exists. That error is ignored here instead of ending the whole migration.
			if (oldVersion<=5){
				try {
					// Nuevas campos para las campañas
					db.execSQL("ALTER TABLE campana ADD COLUMN reintentos INTEGER NOT NULL DEFAULT 0;");
				} catch (Exception e) {
				}
				 
				// If the ALTER fails, the UPDATE in the same try is skipped too.
				try {
					// Identificador interno
					db.execSQL("ALTER TABLE usuario ADD COLUMN seq_id INTEGER NOT NULL DEFAULT 0;");
					// Gives every usuario row the id of one row picked by the subquery, which has
					// no ORDER BY. With a single user row, that is the row's own id.
					db.execSQL("UPDATE usuario SET seq_id = (SELECT id from usuario limit 1)");
				} catch (Exception e) {
				}
			}
			// Drops and recreates all four triggers so they match the current definitions, then
			// turns legacy -1 rows into -2.
			if (oldVersion<=15){
				// Borramos los triggers para crearlos:
				db.execSQL("DROP TRIGGER IF EXISTS t_saldo_banner;");
				db.execSQL("DROP TRIGGER IF EXISTS t_saldo_banner_amp;");
				db.execSQL("DROP TRIGGER IF EXISTS t_saldo_banner_upd;");
				db.execSQL("DROP TRIGGER IF EXISTS t_saldo_banner_amp_upd;");
				
				// Creamos los triggers
				db.execSQL(createSaldoBannerTrigger);
				db.execSQL(createSaldoBannerAmpTrigger);
				db.execSQL(createSaldoBannerTriggerUpdate);
				db.execSQL(createSaldoBannerAmpTriggerUpdate);
				// Marcamos los apuntes con id_apunte_servidor=-1 como -2
				db.execSQL("UPDATE saldo SET id_apunte_servidor=-2 where id_apunte_servidor=-1");
			}
			if (oldVersion<=16){
				// SQLite accepts ADD COLUMN ... NOT NULL only when a non-null default is given;
				// every NOT NULL addition in this method has one.
				db.execSQL("ALTER TABLE campana ADD COLUMN firstDelay INTEGER NOT NULL DEFAULT 1500;");
				db.execSQL("ALTER TABLE campana ADD COLUMN lastDelay INTEGER NOT NULL DEFAULT 10000;");
			}
			if (oldVersion<=17){
				// Grupos
				db.execSQL("ALTER TABLE chats ADD COLUMN tipo INTEGER NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE chats ADD COLUMN asunto VARCHAR");
				db.execSQL("ALTER TABLE chats ADD COLUMN adminGrupo VARCHAR");
				
			}
			if (oldVersion<=19){
				// Id del mensaje en el servidor
				db.execSQL("ALTER TABLE message ADD COLUMN idMessageRemote INTEGER NOT NULL DEFAULT 0");
			}
			if (oldVersion<=20){
				// The table is created from the current definition string.
				db.execSQL(createRetribucionesTable);
			}
			if (oldVersion<=21){
				// A separate block, one version after the table it indexes.
				db.execSQL(createRetribucionesIndexDate);
			}
			if (oldVersion<=22){
				// These columns are nullable and have no default, so existing links read NULL.
				db.execSQL("ALTER TABLE conv_contacto ADD COLUMN codigoContacto VARCHAR;");
				db.execSQL("ALTER TABLE conv_contacto ADD COLUMN nick VARCHAR;");
			}
			if (oldVersion<=23){
				db.execSQL("ALTER TABLE chats ADD COLUMN grupoConfirmado INTEGER NOT NULL  DEFAULT 0;");	
			}
			if (oldVersion<=24){
				// Fails if conv_contacto already has repeated (idConv, idContacto) pairs. The
				// outer catch then ends the rest of the migration.
				db.execSQL(createConvContactoIndex);	
			}
			if (oldVersion<=25){
				db.execSQL("ALTER TABLE conv_contacto ADD COLUMN activo INTEGER DEFAULT 1;");
			}
			if (oldVersion<=26){
				// Consumers
				db.execSQL("ALTER TABLE campana ADD COLUMN consumers VARCHAR;");
				db.execSQL("ALTER TABLE campana ADD COLUMN alerts VARCHAR;");
				db.execSQL("ALTER TABLE campana ADD COLUMN trackers VARCHAR;");
			}
			if (oldVersion<=29){
				// Adds fechaVis without a guard, so this runs only when the column does not exist
				// yet.
				db.execSQL("ALTER TABLE message ADD COLUMN fechaVis DATE;");
			}
			if(oldVersion<=30) {
				try {
					// Guarded, because files at 29 or below already got the column in the block
					// above.
					db.execSQL("ALTER TABLE message ADD COLUMN fechaVis DATE;");
				} catch (Exception e) {
				}
				// Rebuilds fecha, read as DD?MM?YYYY?hh?mm?ss with any single-character
				// separators, into YYYY-MM-DD hh:mm:ss. The rebuilt text contains no % codes, so
				// strftime returns it as is. A fecha shorter than 19 characters gives partial
				// pieces.
				db.execSQL("UPDATE message SET fechaVis = strftime(substr(fecha, 7, 4) || '-' || substr(fecha,4,2)  || '-' || substr(fecha, 1,2) || ' ' || substr(fecha, 12,2) || ':' || substr(fecha, 15,2) || ':' || substr(fecha, 18,2));");
			}
			if(oldVersion<=31) {
				try {
					// Guarded again; a file that already has the column skips the error and
					// continues.
					db.execSQL("ALTER TABLE message ADD COLUMN fechaVis DATE;");
				} catch (Exception e) {
				}
			}
			if(oldVersion<=32) {
				// Nullable, so existing contacts read NULL.
				db.execSQL("ALTER TABLE contacto ADD COLUMN capabilities VARCHAR;");
			}
			if(oldVersion<=35){
				// Moves fechaVis values into the new fechaIni column.
				db.execSQL("ALTER TABLE message ADD COLUMN fechaIni DATETIME;");
				db.execSQL("UPDATE message SET fechaIni=fechaVis");
				try {
					// SQLite supports DROP COLUMN only from release 3.35. On older engines this
					// fails, is ignored, and fechaVis stays in the table.
					db.execSQL("ALTER TABLE message DROP COLUMN fechaVis");
				} catch (Exception e) {
				}
			}
			if(oldVersion<=36){
				// Existing campaigns get 1, from the default.
				db.execSQL("ALTER TABLE campana ADD COLUMN normal INTEGER DEFAULT (1);");
			}
			if(oldVersion<=41) {
				// Existing chats read 0 from the default.
				db.execSQL("ALTER TABLE chats ADD COLUMN idMensaje INTEGER DEFAULT 0;");
			}
			if(oldVersion<=42) {
				// Nullable text column; existing campaigns read NULL.
				db.execSQL("ALTER TABLE campana ADD COLUMN landings VARCHAR;");
			}
			if(oldVersion<=43) {
				// The five checksum columns are nullable, so existing campaigns read NULL until
				// they are filled.
				db.execSQL("ALTER TABLE campana ADD COLUMN zipMD5 VARCHAR;");
				db.execSQL("ALTER TABLE campana ADD COLUMN bannerMD5 VARCHAR;");
				db.execSQL("ALTER TABLE campana ADD COLUMN bannerHMD5 VARCHAR;");
				db.execSQL("ALTER TABLE campana ADD COLUMN videoMD5 VARCHAR;");
				db.execSQL("ALTER TABLE campana ADD COLUMN videoHMD5 VARCHAR;");
			}
			if(oldVersion<=44) {
				// Nullable; existing users read NULL.
				db.execSQL("ALTER TABLE usuario ADD COLUMN user_currency VARCHAR;");
			}
			if(oldVersion<=45) {
				// The default 0 is stored as the text '0', because the column is VARCHAR.
				db.execSQL("ALTER TABLE chats ADD COLUMN alerts VARCHAR NOT NULL DEFAULT 0;");
			}
			if(oldVersion<=46) {
				// Both tables gain the same nullable avatar column in one step.
				db.execSQL("ALTER TABLE usuario ADD COLUMN avatar VARCHAR;");
				db.execSQL("ALTER TABLE contacto ADD COLUMN avatar VARCHAR;");
			}
			if(oldVersion<=47) {
				// Existing users get 1, from the default.
				db.execSQL("ALTER TABLE usuario ADD COLUMN parametros INTEGER NOT NULL DEFAULT 1;");
			}
			if(oldVersion<=48) {
                // Both checksum columns are nullable, so existing messages read NULL.
                db.execSQL("ALTER TABLE message ADD COLUMN md5File VARCHAR;");
                db.execSQL("ALTER TABLE message ADD COLUMN md5Thumb VARCHAR;");
			}
			if(oldVersion<=49) {
				// The default 1 is stored as the text '1', as in the chats definition.
				db.execSQL("ALTER TABLE chats ADD COLUMN alertsVibrate VARCHAR NOT NULL DEFAULT 1;");
			}
			if(oldVersion<=50) {
				// Existing payouts get 0, from the default.
				db.execSQL("ALTER TABLE retribuciones ADD COLUMN forced INTEGER NOT NULL DEFAULT 0;");
			}
			if(oldVersion<=51) {
				// All four flags default to 1, so every existing contact starts with them set.
				db.execSQL("ALTER TABLE contacto ADD COLUMN closable INTEGER NOT NULL DEFAULT 1;");
				db.execSQL("ALTER TABLE contacto ADD COLUMN bidirectional INTEGER NOT NULL DEFAULT 1;");
				db.execSQL("ALTER TABLE contacto ADD COLUMN contactVisible INTEGER NOT NULL DEFAULT 1;");
				db.execSQL("ALTER TABLE contacto ADD COLUMN groupable INTEGER NOT NULL DEFAULT 1;");
			}
			// The framework calls onUpgrade only when the versions differ, so this runs on every
			// upgrade that reaches it. Each campaign's reintentos goes to 0 and its version drops
			// by one, for example from 3 to 2, or from 0 to -1.
			if (oldVersion != newVersion){
				// Siempre que la versión de la BD sea distinta, reiniciamos los reintentos y bajamos la versión de las campañas
				db.execSQL("UPDATE campana SET reintentos=0");
				db.execSQL("UPDATE campana SET version=version-1");
			}
		} 	
        catch (Exception e) 
          { 
			// Only logs; no exception reaches the framework, which then records the new version.
			C2WLog.e("CysaVik-ChadSqlLiteHelper:onUpgrade", e.getMessage());
          }

	}
	
	/**
	 * Drops every table (their indexes go with them) and then reruns onCreate to rebuild the
	 * schema and seed it again. Dropping saldo already removes its triggers, so the IF EXISTS
	 * trigger drops that follow do nothing. The helper opens no transaction here, and the stored
	 * version is not changed. The caller must pass a writable handle.
	 */
	public void regenerateDb(SQLiteDatabase db) {
		
		db.execSQL("DROP TABLE IF EXISTS campana;"); 
		db.execSQL("DROP TABLE IF EXISTS chats;");
		db.execSQL("DROP TABLE IF EXISTS contacto;");
		db.execSQL("DROP TABLE IF EXISTS conv_contacto;");
		db.execSQL("DROP TABLE IF EXISTS logmensajes;");
		db.execSQL("DROP TABLE IF EXISTS message;");
		db.execSQL("DROP TABLE IF EXISTS pais;");
		db.execSQL("DROP TABLE IF EXISTS parametros;"); 
		db.execSQL("DROP TABLE IF EXISTS saldo;");
		db.execSQL("DROP TABLE IF EXISTS usuario;");
		db.execSQL("DROP TABLE IF EXISTS valor_impacto;");
		
		db.execSQL("DROP TRIGGER IF EXISTS t_saldo_banner;");
		db.execSQL("DROP TRIGGER IF EXISTS t_saldo_banner_amp;");
		db.execSQL("DROP TRIGGER IF EXISTS t_saldo_banner_upd;");
		db.execSQL("DROP TRIGGER IF EXISTS t_saldo_banner_amp_upd;");
		db.execSQL("DROP TABLE IF EXISTS retribuciones;");
		
		// Runs on the same handle, so any onCreate failure is logged and swallowed there as well.
		this.onCreate(db);
		
	}

}
