/*
 * Keeps the app's local SQLite data: the group and state catalogs, each replaced wholesale
 * together with its server update date, the one logged-in user with a per-user token, chat
 * messages, known contact names, and an image cache that expires entries and caps their total
 * size. The data methods take the caller's open database, so the caller owns opening it and any
 * wider transaction; only refresh opens a transaction of its own. Messages are matched by a person
 * key, 'u' plus a user id or 't' plus a temp id, built alike in SQL (FROM_KEY, TO_KEY) and in Java
 * (person), so conversation queries, contact grouping and deletion agree on who is who. Cursors
 * are read by column position, so the column order in TABLES is part of the contract.
 */
package com.teltalix.pensoutemaqui.appambient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.teltalix.pensoutemaqui.businessentities.Group;
import com.teltalix.pensoutemaqui.businessentities.LoginSuccessDetails;
import com.teltalix.pensoutemaqui.businessentities.Message;
import com.teltalix.pensoutemaqui.businessentities.State;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Banco local do aplicativo: grupos e estados sincronizados, usuário logado, tokens,
 * mensagens, nomes dos contatos e cache de imagens. Todo valor entra no SQL como parâmetro.
 */
public class PTADBHelper extends SQLiteOpenHelper {

    /**
     * Each entry is a table name, a space, then its column list: onCreate prefixes it with CREATE
     * TABLE, onUpgrade drops the word before the first space, and the getters read cursor columns
     * by index in this declared order, so reordering columns breaks those reads.
     */
    private static final String[] TABLES = {
            "tb_group (id INTEGER PRIMARY KEY, parentId INTEGER, levelIndex INTEGER, name TEXT, hasChildren INTEGER)",
            "tb_state (id INTEGER PRIMARY KEY, name TEXT, acronym TEXT)",
            "tb_update (item TEXT PRIMARY KEY, date TEXT)",
            "tb_logged_user (id INTEGER PRIMARY KEY, email TEXT, name TEXT, supplierName TEXT, gcmRegId TEXT)",
            "tb_token (userId INTEGER PRIMARY KEY, token TEXT)",
            "tb_message (id TEXT PRIMARY KEY, fromUser TEXT, fromTempUser TEXT, toUser TEXT, toTempUser TEXT, text TEXT, dateCreate TEXT, fromName TEXT, toName TEXT)",
            "tb_name (person TEXT PRIMARY KEY, name TEXT)",
            "tb_image_cache (id INTEGER PRIMARY KEY, thumbnail INTEGER, fileName TEXT, supplierId INTEGER, userId INTEGER, sizeKb INTEGER, created INTEGER, image TEXT)"
    };

    // Chave da pessoa em cada lado da mensagem: 'u' + id do usuário, senão 't' + id do usuário temporário (igual a person())
    private static final String FROM_KEY = "(CASE WHEN trim(ifnull(fromUser,'')) IN ('','0') THEN 't'||trim(ifnull(fromTempUser,'')) ELSE 'u'||trim(fromUser) END)";
    /**
     * For example toUser '0' with toTempUser ' t-x ' gives 'tt-x', and toUser ' 7 ' gives 'u7'; a
     * temp id that itself starts with t keeps that letter after the prefix.
     */
    private static final String TO_KEY = "(CASE WHEN trim(ifnull(toUser,'')) IN ('','0') THEN 't'||trim(ifnull(toTempUser,'')) ELSE 'u'||trim(toUser) END)";
    // Mensagem ainda sem data conta como a mais recente
    private static final String DATE_KEY = "ifnull(nullif(dateCreate,''),'9999')";

    /**
     * Version 1 is the schema version; raising it makes onUpgrade drop and recreate every table,
     * losing messages, the logged user, tokens and the cache.
     */
    public PTADBHelper(Context context) {
        super(context, "pensoutemaqui.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file is first created, making every table in TABLES.
        for (String table : TABLES)
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops each table by the name in front of its column list, then recreates it, so no row
        // is carried from one version to the next.
        for (String table : TABLES)
            db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        onCreate(db);
    }

    /**
     * Null until refreshGroups has stored a date, or when the stored text does not parse.
     */
    public Date lastGroupUpdatesOnDatabase(SQLiteDatabase db) {
        return getDateFromString(scalar(db, "SELECT date FROM tb_update WHERE item = ?", "tb_group"));
    }

    public Date lastStateUpdatesOnDatabase(SQLiteDatabase db) {
        return getDateFromString(scalar(db, "SELECT date FROM tb_update WHERE item = ?", "tb_state"));
    }

    /** Converte data no formato do serviço (Globals.DATE_FORMAT); null se inválida. */
    public Date getDateFromString(String date) {
        // A formatter is made per call, so no formatter state is shared between callers; a null or
        // unparsable string throws inside parse and the catch turns it into null.
        try {
            return new SimpleDateFormat(Globals.DATE_FORMAT).parse(date);
        } catch (Exception ex) {
            return null;
        }
    }

    public void refreshGroups(SQLiteDatabase db, Group[] groups, String lastUpdate) {
        // A null array leaves the table and its update date untouched; an empty array still clears
        // the table and records lastUpdate.
        if (groups == null)
            return;
        ContentValues[] rows = new ContentValues[groups.length];
        for (int i = 0; i < groups.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("id", groups[i].id);
            rows[i].put("parentId", groups[i].parentId);
            rows[i].put("levelIndex", groups[i].levelIndex);
            rows[i].put("name", groups[i].name);
            // Stored as 1 or 0 and read back with != 0 in getChildGroups.
            rows[i].put("hasChildren", groups[i].hasChildren ? 1 : 0);
        }
        refresh(db, "tb_group", rows, lastUpdate);
    }

    public void refreshStates(SQLiteDatabase db, State[] states, String lastUpdate) {
        if (states == null)
            return;
        ContentValues[] rows = new ContentValues[states.length];
        for (int i = 0; i < states.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("id", states[i].id);
            rows[i].put("name", states[i].name);
            rows[i].put("acronym", states[i].acronym);
        }
        refresh(db, "tb_state", rows, lastUpdate);
    }

    // Substitui todas as linhas da tabela e guarda a data do servidor, numa transação
    private void refresh(SQLiteDatabase db, String table, ContentValues[] rows, String lastUpdate) {
        // Delete, inserts and the date write share one transaction: if any step throws,
        // endTransaction runs without setTransactionSuccessful and everything rolls back, so the
        // old rows and old date stay together. Duplicate ids within rows collapse to the last one
        // through REPLACE.
        db.beginTransaction();
        try {
            db.delete(table, null, null);
            for (ContentValues row : rows)
                db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
            ContentValues update = new ContentValues();
            update.put("item", table);
            update.put("date", lastUpdate);
            // tb_update is keyed by table name, so each refresh overwrites only that table's
            // previous date, which lastGroupUpdatesOnDatabase and lastStateUpdatesOnDatabase read
            // back.
            db.insertWithOnConflict("tb_update", null, update, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<State> getStates(SQLiteDatabase db) {
        List<State> states = new ArrayList<State>();
        // Sorted by name; indexes 0 to 2 follow tb_state's column order.
        Cursor c = db.query("tb_state", null, null, null, null, null, "name");
        try {
            while (c.moveToNext()) {
                State state = new State();
                state.id = c.getInt(0);
                state.name = c.getString(1);
                state.acronym = c.getString(2);
                states.add(state);
            }
        } finally {
            c.close();
        }
        return states;
    }

    public List<Group> getRootGroups(SQLiteDatabase db) {
        // Root groups are the ones stored with parentId 0.
        return getChildGroups(db, 0);
    }

    public List<Group> getChildGroups(SQLiteDatabase db, int groupId) {
        List<Group> groups = new ArrayList<Group>();
        Cursor c = db.query("tb_group", null, "parentId = ?", new String[]{String.valueOf(groupId)}, null, null, "name");
        try {
            while (c.moveToNext()) {
                Group group = new Group();
                group.id = c.getInt(0);
                group.parentId = c.getInt(1);
                // levelIndex may be NULL in the table and is kept as null rather than read as 0.
                group.levelIndex = c.isNull(2) ? null : c.getInt(2);
                group.name = c.getString(3);
                group.hasChildren = c.getInt(4) != 0;
                groups.add(group);
            }
        } finally {
            c.close();
        }
        return groups;
    }

    /** Um só usuário logado por vez: substitui o anterior. O token do login vira o token do usuário. */
    public void saveLoggedUserDetails(LoginSuccessDetails details, SQLiteDatabase db) {
        // Delete then insert, outside any transaction; a null CryptographyToken keeps whatever
        // token is already stored for this id.
        ContentValues values = new ContentValues();
        values.put("id", details.Id);
        values.put("email", details.Email);
        values.put("name", details.Name);
        values.put("supplierName", details.SupplierName);
        values.put("gcmRegId", details.GcmRegId);
        db.delete("tb_logged_user", null, null);
        db.insert("tb_logged_user", null, values);
        if (details.CryptographyToken != null)
            saveUserCryptographyToken(details.CryptographyToken, details.Id, db);
    }

    public LoginSuccessDetails getLoggedUserDetails(SQLiteDatabase db) {
        LoginSuccessDetails details = null;
        // Reads one row only; the token is looked up in tb_token by id, so it is null if none was
        // ever saved.
        Cursor c = db.query("tb_logged_user", null, null, null, null, null, null, "1");
        try {
            if (c.moveToFirst()) {
                details = new LoginSuccessDetails();
                details.Id = c.getInt(0);
                details.Email = c.getString(1);
                details.Name = c.getString(2);
                details.SupplierName = c.getString(3);
                details.GcmRegId = c.getString(4);
                details.CryptographyToken = getUserCryptographyToken(details.Id, db);
            }
        } finally {
            c.close();
        }
        return details;
    }

    public int getLoggedUserId(SQLiteDatabase db) {
        String id = scalar(db, "SELECT id FROM tb_logged_user LIMIT 1");
        // 0 means no user is logged in.
        return id == null ? 0 : Integer.parseInt(id);
    }

    public void removeLoggedUser(SQLiteDatabase db) {
        // Tokens in tb_token remain after this, and getLoggedUserDetails picks them up again if
        // the same id logs in later.
        db.delete("tb_logged_user", null, null);
    }

    public void saveUserCryptographyToken(String token, int userId, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("token", token);
        // One token per user id; a new one replaces the old.
        db.insertWithOnConflict("tb_token", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getUserCryptographyToken(int userId, SQLiteDatabase db) {
        return scalar(db, "SELECT token FROM tb_token WHERE userId = ?", String.valueOf(userId));
    }

    /** Grava a mensagem; mesma id substitui a anterior. */
    public void insertMessage(Message message, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", message.id);
        values.put("fromUser", message.fromUser);
        values.put("fromTempUser", message.fromTempUser);
        values.put("toUser", message.toUser);
        values.put("toTempUser", message.toTempUser);
        values.put("text", message.text);
        values.put("dateCreate", message.dateCreate);
        values.put("fromName", message.fromName);
        values.put("toName", message.toName);
        // REPLACE on id: a message stored again with the same id overwrites the earlier row
        // instead of adding a second one.
        db.insertWithOnConflict("tb_message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateMessageDate(String id, String dateCreate, SQLiteDatabase db) {
        // Returns early on a null id, which could match no row anyway.
        if (id == null)
            return;
        ContentValues values = new ContentValues();
        values.put("dateCreate", dateCreate);
        db.update("tb_message", values, "id = ?", new String[]{id});
    }

    public List<Message> getMessagesByUser(String userId, SQLiteDatabase db) {
        // A blank or '0' user id yields no key, so the list comes back empty.
        return messages(db, userKey(userId), null);
    }

    public List<Message> getMessagesByUserAfter(String userId, SQLiteDatabase db, String after) {
        // after is compared as text with dateCreate, so it must be written in the same format as
        // the stored dates for the comparison to follow time order.
        return messages(db, userKey(userId), after);
    }

    public List<Message> getMessagesByTempUser(String tempUserId, SQLiteDatabase db) {
        return messages(db, tempKey(tempUserId), null);
    }

    public List<Message> getMessagesByTempUserAfter(String tempUserId, String after, SQLiteDatabase db) {
        return messages(db, tempKey(tempUserId), after);
    }

    public void updateUserName(String userId, String name, SQLiteDatabase db) {
        saveName(userKey(userId), name, db);
    }

    public void updateTempUsername(String tempUserId, String name, SQLiteDatabase db) {
        saveName(tempKey(tempUserId), name, db);
    }

    // Nome vazio não apaga um nome já conhecido
    private void saveName(String person, String name, SQLiteDatabase db) {
        // person is null when userKey or tempKey rejected the id, so nothing is stored.
        if (person == null || blank(name))
            return;
        ContentValues values = new ContentValues();
        values.put("person", person);
        values.put("name", name);
        db.insertWithOnConflict("tb_name", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Conversa com a pessoa (enviadas e recebidas), da mais antiga para a mais recente
    private List<Message> messages(SQLiteDatabase db, String person, String after) {
        List<Message> messages = new ArrayList<Message>();
        // A null person returns an empty list without querying; this is where ids rejected by
        // userKey or tempKey end up.
        if (person == null)
            return messages;
        // Both the order and the after filter compare dateCreate as text, which follows time for
        // fixed-width dates such as '2026-12-01 08:00:00.000', and the filter is strictly greater;
        // rowid breaks ties between equal dates.
        String sql = "SELECT id, fromUser, fromTempUser, toUser, toTempUser, text, dateCreate, fromName, toName FROM tb_message"
                + " WHERE (" + FROM_KEY + " = ? OR " + TO_KEY + " = ?)"
                + (after == null ? "" : " AND " + DATE_KEY + " > ?")
                + " ORDER BY " + DATE_KEY + ", rowid";
        // The person key is bound twice, once for each side, plus after when one is given.
        Cursor c = db.rawQuery(sql, after == null ? new String[]{person, person} : new String[]{person, person, after});
        try {
            while (c.moveToNext())
                messages.add(new Message(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8)));
        } finally {
            c.close();
        }
        return messages;
    }

    /**
     * A row of the conversation list built by contacts(): the id side not used is '', and
     * thumbnail is not filled in here.
     */
    public static class ContactItem {
        public String name;
        public String userId;
        public String tempUserId;
        public String lastMessageText;
        public Bitmap thumbnail;
    }

    public List<ContactItem> getContactListByUser(String userId, SQLiteDatabase db, Context context) {
        return contacts(db, userKey(userId));
    }

    public List<ContactItem> getContactListByTempUser(String tempUserId, SQLiteDatabase db) {
        return contacts(db, tempKey(tempUserId));
    }

    /**
     * Deletes every message with that person on either side; because the key follows the same rule
     * as contacts(), an item it returned maps back to exactly its own messages.
     */
    public void removeMessagesWith(ContactItem contact, SQLiteDatabase db) {
        String person = person(contact.userId, contact.tempUserId);
        db.delete("tb_message", FROM_KEY + " = ? OR " + TO_KEY + " = ?", new String[]{person, person});
    }

    // Um contato por pessoa com quem há mensagens, conversa mais recente primeiro
    private List<ContactItem> contacts(SQLiteDatabase db, String me) {
        // LinkedHashMap keeps first-seen order, so walking messages from newest to oldest puts the
        // newest conversation first and takes lastMessageText from each person's newest message.
        Map<String, ContactItem> contacts = new LinkedHashMap<String, ContactItem>();
        // With a null me, messages() returns empty and the loop never runs.
        List<Message> messages = messages(db, me, null);
        // For example, for t-me with m1 t-me to user 1 at 08:00, m2 t-x to t-me at 09:00 and m3
        // user 1 to t-me at 10:00: m3 adds 'u1', m2 adds 'tt-x', and m1 finds 'u1' already
        // present, giving user 1 then t-x.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            boolean fromMe = me.equals(person(m.fromUser, m.fromTempUser));
            String other = fromMe ? person(m.toUser, m.toTempUser) : person(m.fromUser, m.fromTempUser);
            ContactItem contact = contacts.get(other);
            if (contact == null) {
                contact = new ContactItem();
                boolean isUser = other.startsWith("u");
                // Strips the one-letter prefix; the side not used becomes ''.
                contact.userId = isUser ? other.substring(1) : "";
                contact.tempUserId = isUser ? "" : other.substring(1);
                contact.lastMessageText = m.text;
                // A name saved in tb_name comes first; null when none is saved.
                contact.name = scalar(db, "SELECT name FROM tb_name WHERE person = ?", other);
                contacts.put(other, contact);
            }
            // sem nome gravado: usa o nome mais recente vindo nas mensagens
            if (blank(contact.name))
                contact.name = fromMe ? m.toName : m.fromName;
        }
        return new ArrayList<ContactItem>(contacts.values());
    }

    private static boolean blank(String s) {
        // Null or whitespace-only.
        return s == null || s.trim().length() == 0;
    }

    private static boolean isUser(String userId) {
        // '0' and blank both mean no user id, matching the IN ('','0') check on the trimmed value
        // in the SQL keys.
        return !blank(userId) && !userId.trim().equals("0");
    }

    // Mesma regra de FROM_KEY / TO_KEY
    private static String person(String userId, String tempUserId) {
        return isUser(userId) ? "u" + userId.trim() : "t" + (tempUserId == null ? "" : tempUserId.trim());
    }

    private static String userKey(String userId) {
        // Null for a non-user id, so callers return empty results or skip writes.
        return isUser(userId) ? person(userId, null) : null;
    }

    private static String tempKey(String tempUserId) {
        // Null for a blank temp id, with the same effect as userKey.
        return blank(tempUserId) ? null : person(null, tempUserId);
    }

    public void setImageCache(boolean thumbnail, String imageBase64, String fileName, int supplierId, int userId, int sizeKb, SQLiteDatabase db) {
        // remove expirados e a versão anterior do mesmo arquivo
        db.execSQL("DELETE FROM tb_image_cache WHERE created < ? OR (thumbnail = ? AND fileName = ?)",
                new Object[]{expiredBefore(), thumbnail ? 1 : 0, fileName});
        // An image larger than the whole limit is not stored, but by now the first delete has
        // already removed the expired rows and the earlier copy of this file.
        if (sizeKb > Globals.DEFAULT_DISK_IMAGE_CACHE_MAX_SIZE_IN_KBYTES)
            return;
        // libera espaço removendo as mais antigas primeiro
        db.execSQL("DELETE FROM tb_image_cache WHERE id IN (SELECT a.id FROM tb_image_cache a"
                        + " WHERE (SELECT sum(b.sizeKb) FROM tb_image_cache b WHERE b.id >= a.id) > ?)",
                new Object[]{Globals.DEFAULT_DISK_IMAGE_CACHE_MAX_SIZE_IN_KBYTES - sizeKb});
        // The delete above keeps the newest rows whose running total, summed from the highest id
        // down, stays within the limit minus sizeKb: with a 300 KB limit and rows a, b, c of 100
        // each, adding 100 leaves a budget of 200, so a with a total of 300 goes while b with 200
        // and c with 100 stay, and after the insert below the total is 300.
        ContentValues values = new ContentValues();
        values.put("thumbnail", thumbnail ? 1 : 0);
        values.put("fileName", fileName);
        values.put("supplierId", supplierId);
        values.put("userId", userId);
        values.put("sizeKb", sizeKb);
        // Epoch milliseconds, compared with expiredBefore() on each read and on the next write.
        values.put("created", System.currentTimeMillis());
        values.put("image", imageBase64);
        db.insert("tb_image_cache", null, values);
    }

    public Bitmap getImageCacheByFileName(boolean thumbnail, String fileName, SQLiteDatabase db) {
        // A null file name, supplier 0 or a non-user id is refused without querying.
        return fileName == null ? null : image(db, thumbnail, "fileName", fileName);
    }

    public Bitmap getImageCacheBySupplierId(boolean thumbnail, int supplierId, SQLiteDatabase db) {
        return supplierId == 0 ? null : image(db, thumbnail, "supplierId", String.valueOf(supplierId));
    }

    public Bitmap getImageCacheByUserId(boolean thumbnail, String userId, SQLiteDatabase db) {
        return isUser(userId) ? image(db, thumbnail, "userId", userId.trim()) : null;
    }

    private static long expiredBefore() {
        // Minutes times 60000 gives the cutoff in milliseconds; rows created before it count as
        // expired.
        return System.currentTimeMillis() - Globals.DEFAULT_DISK_IMAGE_CACHE_DURATION_IN_MINUTES * 60000L;
    }

    // Imagem válida mais recente para a chave, decodificada; null se não houver
    private Bitmap image(SQLiteDatabase db, boolean thumbnail, String column, String value) {
        // Among unexpired rows with the same thumbnail flag, the highest id wins; column is always
        // one of the fixed names passed by the three getters, and only the values are bound.
        String base64 = scalar(db, "SELECT image FROM tb_image_cache WHERE thumbnail = ? AND " + column + " = ? AND created >= ?"
                + " ORDER BY id DESC LIMIT 1", thumbnail ? "1" : "0", value, String.valueOf(expiredBefore()));
        try {
            // If no row matches or the text does not decode, the exception is caught and null is
            // returned; decodeByteArray itself returns null for bytes that are not an image.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the first column of the first row as text, or null when there are no rows; the
     * cursor is closed even if reading throws.
     */
    private static String scalar(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
