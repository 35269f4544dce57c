package com.teltalix.pensoutemaqui.appambient;

/**
 * Variáveis globais de configuração
 *
 */
public class Globals {

	public final static String GOOGLE_PROJECT_NUMBER_PTA = "YOUR_GCM_SENDER_ID";
	
	//API WEB
	public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String SITE_ADDRESS = "http://app-host.example";
	public final static String API_BASE_ADDRESS = SITE_ADDRESS + "/service/ptaservice.svc/web/";


	//CACHE DE IMAGENS
	public static final int DEFAULT_DISK_IMAGE_CACHE_DURATION_IN_MINUTES = 60 * 24 * 2; //maximo de 2 dias antes de expirar cache em disco
	public static final int DEFAULT_DISK_IMAGE_CACHE_MAX_SIZE_IN_KBYTES = 8000;

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
}
