package com.teltalix.pensoutemaqui.appambient;

public class Flags {

	/**
	 * Chave do usuário logado em uma determinada sessão. 0 se não estiver
	 * logado.
	 * */
	public static Integer currentLoggedUser = 0;

	/**
	 * Chave de usuário temporário existente mesmo se nenhum usuário estiver
	 * logado. Este usuário é adicionado no servidor no primeiro acesso do GUID
	 * gerado.
	 * */
	public static String currentTempUserId = "";


	/**
	 * Armazena chave do usuário associada ao chat aberto, para uso como flag no
	 * evento de chegada da nova mensagem via GCM, indicando com qual usuário
	 * está aberto o chat.
	 * */
	public static Integer chatOpenedWithUser = 0;

	/**
     * Armazena chave do usuário temporário associada ao chat aberto, para uso como flag no
     * evento de chegada da nova mensagem via GCM, indicando com qual usuário
     * está aberto o chat.
     */
    public static String chatOpenedWithTempUser = "";
}
