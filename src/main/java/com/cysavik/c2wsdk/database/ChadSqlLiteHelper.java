/*
 * Creates and migrates the SDK's SQLite database through SQLiteOpenHelper. onCreate runs each
 * table, trigger and index statement and then seeds parametros. onUpgrade applies cumulative steps
 * keyed on the old version. regenerateDb drops tables and triggers and runs onCreate again. The
 * saldo triggers keep valor_impacto.saldo in step with saldo rows by adding the month group's
 * banner or amp value. SQL errors in onCreate and onUpgrade are logged and not rethrown, so later
 * statements in the same method are skipped.
 */
package com.cysavik.c2wsdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cysavik.c2wsdk.utils.C2WLog;

public class ChadSqlLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "CysaVikSDK.db";
	/**
	 * Raising this number makes Android call onUpgrade with the stored old version. A schema
	 * change must go both into onCreate's statements and into an onUpgrade step.
	 */
	private static final int DATABASE_VERSION = 7;
	private Context context;
	
	/**
	 * id has no AUTOINCREMENT, so the caller supplies it. Columns added here also need an ALTER
	 * TABLE step in onUpgrade for existing installs, as webClick, cpdCode and connectionType have.
	 */
	private static String createCampanaTable = "CREATE TABLE campana (" +
											"id INTEGER PRIMARY KEY  NOT NULL ," + //pk, unique , not null
											"tipo INTEGER NOT NULL  DEFAULT (0) ," +
											"nombre VARCHAR," +
											"imagen VARCHAR," +
											"video VARCHAR," +
											"web VARCHAR," +
											"descargado INTEGER NOT NULL  DEFAULT (0) ," +
											"version INTEGER NOT NULL  DEFAULT (0) ," +
											"visualizaciones INTEGER NOT NULL  DEFAULT (0) ," +
											"rep_usuario INTEGER NOT NULL  DEFAULT (0) ," +
											"rep_sesion INTEGER NOT NULL  DEFAULT (0) ," +
											"calendario VARCHAR NOT NULL  DEFAULT (111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111) ," +
											"horario VARCHAR NOT NULL  DEFAULT (11111111111111111111111) ," + 
											"posicion INTEGER NOT NULL  DEFAULT (100) , " +
											"web_ampliada VARCHAR, " +
											"sin_beneficio INTEGER NOT NULL  DEFAULT 0, " +
											"visible INTEGER NOT NULL  DEFAULT 1, " +
											"latitud DOUBLE NOT NULL  DEFAULT 0, " +
											"longitud DOUBLE NOT NULL  DEFAULT 0, " +
											"distancia DOUBLE NOT NULL  DEFAULT 0," +
											"rep_dia INTEGER NOT NULL DEFAULT 0," +
											"fin_ano INTEGER NOT NULL DEFAULT 0," +
											"reintentos INTEGER NOT NULL DEFAULT 0," +
											"firstDelay INTEGER NOT NULL DEFAULT 1500," +
											"lastDelay INTEGER NOT NULL DEFAULT 10000," +
											"consumers VARCHAR, " +
											"alerts VARCHAR, " +
											"trackers VARCHAR, " +
											"normal INTEGER DEFAULT (1), " + //normal campaign
											"landings VARCHAR," +
											"zipMD5 VARCHAR," +
											"bannerMD5 VARCHAR," +
											"bannerHMD5 VARCHAR," +
											"videoMD5 VARCHAR," +
											"videoHMD5 VARCHAR," +
											"webClick INTEGER NOT NULL DEFAULT 0," +
											"cpdCode VARCHAR," +
											"connectionType INTEGER NOT NULL DEFAULT 0)";
																			
	/**
	 * IF NOT EXISTS lets onUpgrade run this from both the <=3 and the <=4 branch without an error.
	 */
	private static String createPendingEventsTable = "CREATE TABLE IF NOT EXISTS pending_events (" +
			"idEvent INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"eventCode VARCHAR NOT NULL , " +
			"campaignId VARCHAR NOT NULL , " +
			"extraData VARCHAR, " +
			"fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
			"attempts INTEGER NOT NULL  DEFAULT 1)";
	
	/**
	 * IF NOT EXISTS makes this a no-op on a database that already has the table, including after
	 * regenerateDb, which does not drop it.
	 */
	private static String createCampanaSDK = "CREATE TABLE IF NOT EXISTS campana_sdk (" +
			"idCampanaSdk INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"id_sdk INTEGER NOT NULL, " +
			"nombre_app VARCHAR NOT NULL, " +
			"id_app VARCHAR NOT NULL, " +
			"estado INTEGER NOT NULL DEFAULT 0, "+
			"fecha_click DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "+
			"fecha_instalada DATETIME)";
	
	
	private static String createLogMsgTable = "CREATE TABLE logmensajes (" +
										"id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
										"fecha DATETIME NOT NULL  DEFAULT CURRENT_TIMESTAMP, " +
										"mensaje VARCHAR(1000) NOT NULL )";
	
	private static String createPaisTable = "CREATE TABLE pais (" +
										"id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " +
										"cod VARCHAR NOT NULL , " +
										"nombre VARCHAR, " +
										"prefijo )";
	
	/**
	 * The leading tab is whitespace to SQLite. The primary key and UNIQUE(nombre) make a second
	 * insert of an existing id or name fail.
	 */
	private static String createParamsTable = "\tCREATE TABLE parametros ( " +
										"id_parametro INTEGER NOT NULL, " +
										"nombre VARCHAR NOT NULL, " +
										"valor VARCHAR NOT NULL, " +
										"PRIMARY KEY (id_parametro) , " +
										"UNIQUE (nombre) " +
										")";
	
	/**
	 * The triggers fire only when id_apunte_servidor is above 0 or exactly -2, so a row left at
	 * the default -1 adds nothing to the balance.
	 */
	private static String createSaldoTable = "CREATE TABLE saldo (" +
										"idApunte INTEGER PRIMARY KEY  NOT NULL ," +
										"campana INTEGER NOT NULL  DEFAULT (0) ," + // 0=ninguna
										"fecha TIMESTAMP DEFAULT (CURRENT_TIMESTAMP) , " +
										"tipo INTEGER NOT NULL  DEFAULT 0, " + 		 // 0= Banner, 1=amp
										"id_apunte_servidor INTEGER NOT NULL  DEFAULT -1)";		
	
	private static String createRetribucionesTable = "CREATE TABLE retribuciones ( id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, date DATE  UNIQUE NOT NULL, value FLOAT  NOT NULL )";

	
	private static String createUserTable = "CREATE TABLE usuario (" +
											"id INTEGER PRIMARY KEY  NOT NULL, " +
											"registrado INTEGER NOT NULL  DEFAULT 0, " +
											"seq_id VARCHAR)";
	
	
	/**
	 * grupo must hold the month key the triggers build with strftime('%m-%Y'): two-digit month, a
	 * dash, then the four-digit year.
	 */
	private static String createValorImpactoTable = "CREATE TABLE valor_impacto (" +
												"id_valor_impacto INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "+
												"grupo VARCHAR NOT NULL  UNIQUE , "+
												"valor_publi DOUBLE NOT NULL  DEFAULT 0, "+
												"valor_publi_amp DOUBLE NOT NULL  DEFAULT 0, "+
												"saldo DOUBLE NOT NULL  DEFAULT 0)";
	
	/*
	 * Triggers
	 */
	private static String createSaldoBannerTrigger = "CREATE TRIGGER t_saldo_banner AFTER INSERT ON saldo FOR EACH ROW " +
												" WHEN (new.tipo = 0  AND (new.id_apunte_servidor>0 OR new.id_apunte_servidor=-2)) " +
												"BEGIN UPDATE valor_impacto SET saldo = saldo + valor_publi WHERE strftime('%m-%Y', date(new.fecha)) = grupo;" +
												"END";
	
	/**
	 * Same as the banner trigger but for tipo 1, adding valor_publi_amp. With valor_publi_amp 0.05
	 * and saldo 1.00 in the matching group, inserting such a row leaves saldo at 1.05.
	 */
	private static String createSaldoBannerAmpTrigger = "CREATE TRIGGER t_saldo_banner_amp AFTER INSERT ON saldo FOR EACH ROW " +
													" WHEN (new.tipo = 1 AND (new.id_apunte_servidor>0 OR new.id_apunte_servidor=-2)) " +
													"BEGIN UPDATE valor_impacto SET saldo = saldo + valor_publi_amp WHERE strftime('%m-%Y', date(new.fecha)) = grupo;" +
													"END";
	
	/**
	 * Fires on every UPDATE of a qualifying row. Moving id_apunte_servidor from -1 to 5 credits
	 * the group once, and a later update of that same row credits it again.
	 */
	private static String createSaldoBannerTriggerUpdate = "CREATE TRIGGER t_saldo_banner_upd AFTER UPDATE ON saldo FOR EACH ROW " +
												" WHEN (new.tipo = 0  AND (new.id_apunte_servidor>0 OR new.id_apunte_servidor=-2)) " +
												"BEGIN UPDATE valor_impacto SET saldo = saldo + valor_publi WHERE strftime('%m-%Y', date(new.fecha)) = grupo;" +
												"END";
	
	private static String createSaldoBannerAmpTriggerUpdate = "CREATE TRIGGER t_saldo_banner_amp_upd AFTER UPDATE ON saldo FOR EACH ROW " +
													" WHEN (new.tipo = 1 AND (new.id_apunte_servidor>0 OR new.id_apunte_servidor=-2)) " +
													"BEGIN UPDATE valor_impacto SET saldo = saldo + valor_publi_amp WHERE strftime('%m-%Y', date(new.fecha)) = grupo;" +
													"END";
	
	/*
	 * Index
	 */
	private static String createRetribucionesIndexDate = "CREATE UNIQUE INDEX IDX_RETRIBUCIONES_DTT ON retribuciones( date  DESC)"; 
	
	public ChadSqlLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Runs only when the database file is new. saldo must exist before its triggers, retribuciones
	 * before its index, and parametros before insertDefaultData.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {		
		// A single try covers every statement, so the first failure stops the rest. Because the
		// exception is caught, SQLiteOpenHelper still records version 7 and will not call onCreate
		// again.
		try{
			C2WLog.d("CysaVik", "Creating database");
			database.execSQL(createCampanaTable);
			database.execSQL(createLogMsgTable);
			database.execSQL(createPaisTable);
			database.execSQL(createParamsTable);
			database.execSQL(createUserTable);
			database.execSQL(createSaldoTable);
			database.execSQL(createValorImpactoTable);
			
			database.execSQL(createSaldoBannerTrigger);
			database.execSQL(createSaldoBannerAmpTrigger);
			
			database.execSQL(createSaldoBannerTriggerUpdate);
			database.execSQL(createSaldoBannerAmpTriggerUpdate);
			
			database.execSQL(createRetribucionesTable);
			database.execSQL(createRetribucionesIndexDate);
			
			database.execSQL(createPendingEventsTable);
			
			database.execSQL(createCampanaSDK);
			
			insertDefaultData(database);
		}
		catch(SQLiteException e){
			C2WLog.e("CysaVik-ChadSqlLiteHelper:onCreate", e.getMessage());
		}
	}
	
	private void insertDefaultData(SQLiteDatabase database){
		// versionBD is an app-level value kept apart from DATABASE_VERSION, which SQLiteOpenHelper
		// tracks itself.
		database.execSQL("INSERT INTO parametros VALUES(1,'versionBD','18')");
		database.execSQL("INSERT INTO parametros VALUES(2,'textoCompartirApp','Hola,<br/>Acabo de descargar CysaVik en mi iPhone.<br/>Es una aplicaci\ufffdn de mensajer\ufffda que se puede usar en vez de SMS y me permite ingresar dinero en mi cuenta visualizando v\ufffddeo publicitarios.<br/>Cysavik est\ufffd disponible para iPhone y Android, funciona igual que los SMS y utiliza su plan de datos e Internet.<br/>Cons\ufffdguelo ahora en http://www.adsdk.example/download/ y ingresar\ufffds dinero en tu cuenta mientras hablas con tus amigos.')");
		database.execSQL("INSERT INTO parametros VALUES(3,'textoCompartirSaldo','Este mes llevo ganado')");
		database.execSQL("INSERT INTO parametros VALUES(4,'saldoMaximoMensual','25')");
		database.execSQL("INSERT INTO parametros VALUES(5,'versionConfiguracion','1')");
		// onUpgrade inserts this same row for databases older than version 7.
		database.execSQL("INSERT INTO parametros VALUES(6,'appsInstalled','0')");
	}

	/**
	 * The <= checks are cumulative. From version 4, the <=4, <=5 and <=6 steps all run, followed
	 * by the campaign reset. A failing statement jumps to the catch and skips every later step,
	 * including that reset.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			C2WLog.d("CysaVik","Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

			// Uses == because only version-1 databases lack webClick and cpdCode.
			if(oldVersion==1){
				db.execSQL("ALTER TABLE campana ADD COLUMN webClick INTEGER NOT NULL DEFAULT 0;");
				db.execSQL("ALTER TABLE campana ADD COLUMN cpdCode VARCHAR;");
			}
			
			if(oldVersion<=2){
				db.execSQL("ALTER TABLE campana ADD COLUMN connectionType INTEGER NOT NULL DEFAULT 0;");
			}
			
			if(oldVersion<=3){
				db.execSQL(createPendingEventsTable);
			}
			
			if(oldVersion<=4){
				db.execSQL(createPendingEventsTable);
			}
			
			if(oldVersion<=5){
				db.execSQL(createCampanaSDK);
			}
			
			if(oldVersion<=6){
				//add the appsInstalled parameter
				db.execSQL("INSERT INTO parametros VALUES(6,'appsInstalled','0')");
			}
			
			//if the version changed, reset retries and lower campaign versions so they are downloaded again
			if(oldVersion!=newVersion){
				// SQLiteOpenHelper calls onUpgrade only when oldVersion is lower than newVersion,
				// so this branch runs on every upgrade.
				db.execSQL("UPDATE campana SET reintentos=0");
				db.execSQL("UPDATE campana SET version=version-1");
			}
		
		} catch (Exception e) {
			C2WLog.e( "CysaVik-ChadSqlLiteHelper:onUpgrade", e.getMessage());
		}
		
	}
	
	/**
	 * Also drops chats, contacto, conv_contacto and message, which onCreate never makes.
	 * pending_events and campana_sdk are not dropped, so their rows survive. Dropping
	 * retribuciones removes its index, and onCreate rebuilds it.
	 */
	public void regenerateDb(SQLiteDatabase db){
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
		// Called directly here, so it runs without the transaction SQLiteOpenHelper opens around
		// its own onCreate call, unless the caller has opened one.
		onCreate(db);

	}

}
